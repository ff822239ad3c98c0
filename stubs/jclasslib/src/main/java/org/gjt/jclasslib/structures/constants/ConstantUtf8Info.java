// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * A CONSTANT_Utf8 entry.
 */
public class ConstantUtf8Info extends CPInfo {

	private final String string;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param string the string
	 */
	public ConstantUtf8Info(ClassFile classFile, String string) {
		super(classFile);
		this.string = string;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_Utf8;
	}

	/** {@inheritDoc} */
	public String getVerbose() {
		return string;
	}

	/**
	 * Returns the string.
	 *
	 * @return the string
	 */
	public String getString() {
		return string;
	}
}
