// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A CONSTANT_Class entry.
 */
public class ConstantClassInfo extends CPInfo {

	private final int nameIndex;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param nameIndex the pool index of the name's CONSTANT_Utf8 entry
	 */
	public ConstantClassInfo(ClassFile classFile, int nameIndex) {
		super(classFile);
		this.nameIndex = nameIndex;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_Class;
	}

	/** {@inheritDoc} */
	public String getVerbose() throws InvalidByteCodeException {
		return getName();
	}

	/**
	 * Returns the pool index of the name's CONSTANT_Utf8 entry.
	 *
	 * @return the index
	 */
	public int getNameIndex() {
		return nameIndex;
	}

	/**
	 * Returns the class name in internal form (a/b/C), or an array descriptor.
	 *
	 * @return the name
	 */
	public String getName() throws InvalidByteCodeException {
		return entry(nameIndex, ConstantUtf8Info.class).getString();
	}
}
