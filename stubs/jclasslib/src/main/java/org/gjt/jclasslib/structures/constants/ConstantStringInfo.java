// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A CONSTANT_String entry.
 */
public class ConstantStringInfo extends CPInfo {

	private final int stringIndex;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param stringIndex the pool index of the string's CONSTANT_Utf8 entry
	 */
	public ConstantStringInfo(ClassFile classFile, int stringIndex) {
		super(classFile);
		this.stringIndex = stringIndex;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_String;
	}

	/** {@inheritDoc} */
	public String getVerbose() throws InvalidByteCodeException {
		return entry(stringIndex, ConstantUtf8Info.class).getString();
	}

	/**
	 * Returns the pool index of the string's CONSTANT_Utf8 entry.
	 *
	 * @return the index
	 */
	public int getStringIndex() {
		return stringIndex;
	}
}
