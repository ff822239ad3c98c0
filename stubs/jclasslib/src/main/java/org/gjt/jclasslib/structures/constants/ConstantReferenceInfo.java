// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A reference to a field or method: its class and its name and type.
 */
public abstract class ConstantReferenceInfo extends CPInfo {

	private final int classIndex;

	private final int nameAndTypeIndex;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param classIndex the pool index of the CONSTANT_Class entry
	 * @param nameAndTypeIndex the pool index of the CONSTANT_NameAndType entry
	 */
	protected ConstantReferenceInfo(ClassFile classFile, int classIndex, int nameAndTypeIndex) {
		super(classFile);
		this.classIndex = classIndex;
		this.nameAndTypeIndex = nameAndTypeIndex;
	}

	/** {@inheritDoc} */
	public String getVerbose() throws InvalidByteCodeException {
		ConstantNameAndTypeInfo nat = getNameAndTypeInfo();
		return getClassInfo().getName() + "." + nat.getName() + nat.getDescriptor();
	}

	/**
	 * Returns the pool index of the CONSTANT_Class entry.
	 *
	 * @return the index
	 */
	public int getClassIndex() {
		return classIndex;
	}

	/**
	 * Returns the pool index of the CONSTANT_NameAndType entry.
	 *
	 * @return the index
	 */
	public int getNameAndTypeIndex() {
		return nameAndTypeIndex;
	}

	/**
	 * Returns the CONSTANT_Class entry of the referenced member's class.
	 *
	 * @return the class entry
	 */
	public ConstantClassInfo getClassInfo() throws InvalidByteCodeException {
		return entry(classIndex, ConstantClassInfo.class);
	}

	/**
	 * Returns the CONSTANT_NameAndType entry of the referenced member.
	 *
	 * @return the name-and-type entry
	 */
	public ConstantNameAndTypeInfo getNameAndTypeInfo() throws InvalidByteCodeException {
		return entry(nameAndTypeIndex, ConstantNameAndTypeInfo.class);
	}
}
