package de.cyviria.fmi.szs.jmoped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.MethodInfo;

/**
 * The pushdown-system model of the code reachable from a root method: one {@link PDSClass} per
 * included class, root first, in the order the classes were reached.
 */
public class PDS {

	private PDSInfo info;

	private List<PDSClass> classes = new ArrayList<PDSClass>();

	private PDSMethod initialMethod;

	/**
	 * Models the code reachable from the class's main method, or from all its methods when it has
	 * no main.
	 *
	 * @param c the root class
	 * @throws Exception if a class can't be read
	 */
	public PDS(Class c) throws Exception {
		this(c, null, null);
	}

	/**
	 * Models the code reachable from a method of a class.
	 *
	 * @param c the root class
	 * @param methodName the root method, or null for main
	 * @param descriptor the root method's descriptor
	 * @throws Exception if a class can't be read or the method is absent
	 */
	public PDS(Class c, String methodName, String descriptor) throws Exception {
		this(c.getName(), null, methodName, descriptor);
	}

	/**
	 * Models the code reachable from a method of a class.
	 *
	 * @param className the root class as a/b/C or a.b.C
	 * @param searchPaths directories searched for class files before the class path, or null
	 * @param methodName the root method, or null for main
	 * @param descriptor the root method's descriptor
	 * @throws Exception if a class can't be read or the method is absent
	 */
	public PDS(String className, String[] searchPaths, String methodName, String descriptor)
			throws Exception {
		// Lookup tries the given directories before the class path. A missing root fails here with
		// the class name, not later as a null.
		ClassFile root = BytecodeUtils.findClassFile(className, searchPaths);
		if (root == null) {
			throw new IllegalArgumentException("Class file of " + className + " not found");
		}
		// PDSInfo runs the reachability analysis and fixes the class order. It must come before
		// the loop below, which reads both that order and the analyzer's included methods.
		info = new PDSInfo(root, searchPaths, methodName, descriptor);
		for (ClassFile classFile : info.getClassFileList()) {
			// Each PDSClass keeps only the methods the analyzer included, and the list keeps
			// PDSInfo's order with the root first.
			classes.add(new PDSClass(classFile, info));
		}
		MethodInfo rootMethod = info.getAnalyzer().getRootMethodInfo();
		// With no named method and no main there is no root method, and initialMethod stays null.
		if (rootMethod != null) {
			// Can still be null: getMethod returns null for a method that is absent or not
			// included.
			initialMethod = getRootPDSClass().getMethod(rootMethod.getName(), rootMethod.getDescriptor());
		}
	}

	/**
	 * @return the model's settings and names
	 */
	public PDSInfo getInfo() {
		return info;
	}

	/**
	 * @return the root class
	 */
	public PDSClass getRootPDSClass() {
		// The list is never empty after construction, because PDSInfo always adds the root class
		// first.
		return classes.get(0);
	}

	/**
	 * @return the root method (main when none was named), or null if the root class has no main
	 *         and none was named
	 */
	public PDSMethod getInitialMethod() {
		return initialMethod;
	}

	/**
	 * @return the included classes, root first, in the order they were reached
	 */
	public List<PDSClass> getPDSClassList() {
		// A read-only view, so callers can't add or remove classes behind the model's back.
		return Collections.unmodifiableList(classes);
	}

	/**
	 * @return the model as Remopla text
	 */
	public String toRemopla() {
		return new OutputGenerator(this).generate();
	}

	/**
	 * @return the label reached when an assertion fails
	 */
	public String getLabelAssertError() {
		return info.getLabelAssertError();
	}

	/**
	 * @return the prefix of the labels reached when an allocation does not fit
	 */
	public String getLabelHeapOverflow() {
		return info.getLabelHeapOverflow();
	}

	/**
	 * @return the prefix of the labels reached when a null reference is used
	 */
	public String getLabelNPE() {
		return info.getLabelNPE();
	}

	/**
	 * @return the name of the module where execution starts
	 */
	public String getInitModuleName() {
		return "init";
	}
}
