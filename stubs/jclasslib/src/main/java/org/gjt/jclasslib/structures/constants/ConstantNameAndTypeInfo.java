// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A CONSTANT_NameAndType entry.
 */
public class ConstantNameAndTypeInfo extends CPInfo {

	private final int nameIndex;

	private final int descriptorIndex;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param nameIndex the pool index of the name's CONSTANT_Utf8 entry
	 * @param descriptorIndex the pool index of the descriptor's CONSTANT_Utf8 entry
	 */
	public ConstantNameAndTypeInfo(ClassFile classFile, int nameIndex, int descriptorIndex) {
		super(classFile);
		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_NameAndType;
	}

	/** {@inheritDoc} */
	public String getVerbose() throws InvalidByteCodeException {
		return getName() + getDescriptor();
	}

	/**
	 * Returns the member name.
	 *
	 * @return the name
	 */
	public String getName() throws InvalidByteCodeException {
		return entry(nameIndex, ConstantUtf8Info.class).getString();
	}

	/**
	 * Returns the member descriptor.
	 *
	 * @return the descriptor
	 */
	public String getDescriptor() throws InvalidByteCodeException {
		return entry(descriptorIndex, ConstantUtf8Info.class).getString();
	}
}
