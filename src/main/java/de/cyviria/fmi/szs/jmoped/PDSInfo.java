package de.cyviria.fmi.szs.jmoped;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.FieldInfo;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * The settings of a model and the classes it includes: the root class first, then the classes in
 * the order the {@link InvokeAnalyzer} reached them. Also names the variables and labels of the
 * Remopla translation.
 */
public class PDSInfo {

	private InvokeAnalyzer analyzer;

	private List<ClassFile> classFiles = new ArrayList<ClassFile>();

	/**
	 * The defaults agree with each other: 3 bits reach 2^3 - 1 = 7, which is the default heap
	 * size.
	 */
	private int bits = 3;

	private int heapSize = 7;

	private boolean checkNullPointer;

	private boolean checkIndexOutOfBounds;

	/**
	 * Builds the model's class list from the root class's main method, or from all its methods
	 * when it has no main.
	 *
	 * @param root the root class
	 * @throws Exception if a class can't be read
	 */
	public PDSInfo(ClassFile root) throws Exception {
		this(root, null, null, null);
	}

	/**
	 * Builds the model's class list from a root method.
	 *
	 * @param root the root class
	 * @param searchPaths directories searched for class files before the class path, or null
	 * @param methodName the root method, or null for main
	 * @param descriptor the root method's descriptor
	 * @throws Exception if a class can't be read or the method is absent
	 */
	public PDSInfo(ClassFile root, String[] searchPaths, String methodName, String descriptor)
			throws Exception {
		// The analyzer decides which classes and methods are included. The root is added
		// explicitly below so that it is always at index 0.
		analyzer = new InvokeAnalyzer(root, null, methodName, descriptor, searchPaths);
		classFiles.add(root);
		for (ClassFile classFile : analyzer.getClassFiles()) {
			// The reference comparison skips the root if the analyzer lists it too, so it is never
			// added twice.
			if (classFile != root) {
				classFiles.add(classFile);
			}
		}
	}

	/**
	 * Reads a class file from the class path.
	 *
	 * @param name the class name as a/b/C or a.b.C
	 * @return the class file, or null if there is none
	 * @throws InvalidByteCodeException if the class file is malformed
	 * @throws IOException if it can't be read
	 */
	public static ClassFile findClassFile(String name) throws InvalidByteCodeException, IOException {
		return BytecodeUtils.findClassFile(name, null);
	}

	/**
	 * @return the analyzer that found the included classes and methods
	 */
	public InvokeAnalyzer getAnalyzer() {
		return analyzer;
	}

	/**
	 * @param i the index in the class list
	 * @return the i-th included class; 0 is the root class
	 */
	public ClassFile getClassFile(int i) {
		return classFiles.get(i);
	}

	/**
	 * @return the included classes, root first, in the order they were reached
	 */
	public List<ClassFile> getClassFileList() {
		return Collections.unmodifiableList(classFiles);
	}

	/**
	 * @return the default number of bits of integer variables
	 */
	public int getBits() {
		return bits;
	}

	/**
	 * Sets the default number of bits and cuts the heap size to the largest that they address.
	 *
	 * @param bits the number of bits
	 */
	public void setBits(int bits) {
		this.bits = bits;
		// The heap size is capped at 2^bits - 1. Bits 3 allows 7 cells and bits 1 allows 1. The
		// size only shrinks here; raising bits later does not bring an old size back.
		heapSize = Math.min(heapSize, (1 << bits) - 1);
	}

	/**
	 * @return the number of heap cells
	 */
	public int getHeapSize() {
		return heapSize;
	}

	/**
	 * Sets the number of heap cells and widens the bits until they address it.
	 *
	 * @param heapSize the number of heap cells
	 */
	public void setHeapSize(int heapSize) {
		this.heapSize = heapSize;
		// Bits grow one at a time until 2^bits - 1 reaches the heap size. With 4 bits, 15 fits; 16
		// needs 5 bits. Bits never shrink here.
		while (heapSize > (1 << bits) - 1) {
			bits++;
		}
	}

	/**
	 * @return whether null references are checked before they are used
	 */
	public boolean isCheckForNullPointerExceptions() {
		return checkNullPointer;
	}

	/**
	 * @param check whether null references are checked before they are used
	 */
	public void setCheckForNullPointerExceptions(boolean check) {
		checkNullPointer = check;
	}

	/**
	 * @return whether array indexes are checked against the array length
	 */
	public boolean isCheckForIndexOutOfBounds() {
		return checkIndexOutOfBounds;
	}

	/**
	 * @param check whether array indexes are checked against the array length
	 */
	public void setCheckForIndexOutOfBounds(boolean check) {
		checkIndexOutOfBounds = check;
	}

	/**
	 * @param className a class's internal name
	 * @return the interfaces that the class and its superclasses implement, with their
	 *         super-interfaces
	 */
	public Set<String> getImplementedInterfaces(String className) {
		return analyzer.getImplementedInterfaces(className);
	}

	/**
	 * @param names the field's class internal name and the field name
	 * @return whether the field belongs to an ignored class
	 */
	public boolean isIgnoredField(String[] names) {
		// Only names[0], the owner class, is checked. Every field of an ignored class therefore
		// counts as ignored, whatever its name.
		return analyzer.isIgnoredClass(names[0]);
	}

	/**
	 * @param className an included class's internal name
	 * @return the number of instance fields of the class and its included superclasses
	 */
	public int getClassSize(String className) {
		int size = 0;
		// The walk follows superclasses for as long as the analyzer has a class file for them.
		// Fields of classes it doesn't have are not counted.
		ClassFile classFile = analyzer.getClassFile(className);
		try {
			while (classFile != null) {
				for (FieldInfo field : classFile.getFields()) {
					if (!PDSField.isStatic(field.getAccessFlags())) {
						size++;
					}
				}
				String superName = classFile.getSuperClassName();
				// A null superclass name ends the walk.
				classFile = superName == null ? null : analyzer.getClassFile(superName);
			}
		}
		catch (InvalidByteCodeException e) {
			// Wrapped unchecked so the method needs no throws clause; callers see an
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
		return size;
	}

	/**
	 * @return the name prefix of the operand stack variables
	 */
	public String getStackName() {
		return "s";
	}

	/**
	 * @param i the depth below the top of the operand stack
	 * @return the name of the operand stack variable; s0 is the top
	 */
	public String stackIndex(int i) {
		// The name is plain concatenation, so depth 2 gives "s2".
		return getStackName() + i;
	}

	/**
	 * @return the name of the global heap array
	 */
	public String getHeapName() {
		return "heap";
	}

	/**
	 * @return the name of the global pointer to the first free heap cell
	 */
	public String getHeapPtrName() {
		return "ptr";
	}

	/**
	 * @return the prefix of the labels reached when an allocation does not fit
	 */
	public String getLabelHeapOverflow() {
		return "heapoverflow_";
	}

	/**
	 * @return the prefix of the labels reached when a null reference is used
	 */
	public String getLabelNPE() {
		return "npe_";
	}

	/**
	 * @return the prefix of the labels reached when an array index is out of bounds
	 */
	public String getLabelIndexOutOfBounds() {
		return "ioob_";
	}

	/**
	 * @return the prefix of the labels reached when an exception is thrown
	 */
	public String getLabelGeneralException() {
		return "exception_";
	}

	/**
	 * @return the label reached when an assertion fails
	 */
	public String getLabelAssertError() {
		return "asserterror";
	}
}
