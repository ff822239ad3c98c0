package de.cyviria.fmi.szs.jmoped;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.FieldInfo;
import org.gjt.jclasslib.structures.MethodInfo;

/**
 * An included class of a model: its included methods and its fields.
 */
public class PDSClass {

	private ClassFile classFile;

	private String name;

	private List<PDSMethod> methods = new ArrayList<PDSMethod>();

	private List<PDSField> staticFields = new ArrayList<PDSField>();

	private List<PDSField> nonStaticFields = new ArrayList<PDSField>();

	/**
	 * Wraps the class's included methods, in class-file order, and its fields, in declaration
	 * order.
	 *
	 * @param classFile the class
	 * @param info the model whose analyzer tells the included methods
	 * @throws Exception if the class can't be read
	 */
	public PDSClass(ClassFile classFile, PDSInfo info) throws Exception {
		this.classFile = classFile;
		name = classFile.getThisClassName();
		// Methods the analyzer did not include are left out, so getMethod treats them like absent
		// ones.
		for (MethodInfo method : classFile.getMethods()) {
			if (info.getAnalyzer().isIncludedMethod(name, method.getName(), method.getDescriptor())) {
				methods.add(new PDSMethod(method, this));
			}
		}
		for (FieldInfo field : classFile.getFields()) {
			// The static flag alone decides the list. Every field lands in exactly one list, and
			// each list keeps declaration order.
			if (PDSField.isStatic(field.getAccessFlags())) {
				staticFields.add(new PDSField(field));
			}
			else {
				nonStaticFields.add(new PDSField(field));
			}
		}
	}

	/**
	 * @return the class file
	 */
	public ClassFile getClassFile() {
		return classFile;
	}

	/**
	 * @return the class's internal name, e.g. "a/b/C"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param methodName the method's name
	 * @param descriptor the method's descriptor
	 * @return the included method, or null if the method is absent or not included
	 */
	public PDSMethod getMethod(String methodName, String descriptor) {
		for (PDSMethod method : methods) {
			// Overloads share a name, so the descriptor is needed to pick one. The first match in
			// class-file order wins.
			if (method.getName().equals(methodName) && method.getDescriptor().equals(descriptor)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * @return the included methods in class-file order
	 */
	public List<PDSMethod> getMethodList() {
		return Collections.unmodifiableList(methods);
	}

	/**
	 * @return the included <code>public static void main(String[])</code>, or null
	 */
	public PDSMethod getMethodMain() {
		PDSMethod main = getMethod("main", "([Ljava/lang/String;)V");
		// A method matching name and descriptor still counts only when it is both static and
		// public.
		if (main == null || !main.isStatic()
				|| (main.getMethodInfo().getAccessFlags() & Modifier.PUBLIC) == 0) {
			return null;
		}
		return main;
	}

	/**
	 * @return the included static initializer, or null
	 */
	public PDSMethod getMethodClinit() {
		return getMethod("<clinit>", "()V");
	}

	/**
	 * @return the number of the class's own instance fields
	 */
	public int size() {
		// Inherited instance fields are not counted here; PDSInfo.getClassSize adds those of
		// included superclasses.
		return nonStaticFields.size();
	}

	/**
	 * @return the static fields in declaration order
	 */
	public List<PDSField> getStaticFieldList() {
		return Collections.unmodifiableList(staticFields);
	}

	/**
	 * @return the instance fields in declaration order
	 */
	public List<PDSField> getNonStaticFieldList() {
		return Collections.unmodifiableList(nonStaticFields);
	}
}
