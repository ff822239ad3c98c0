// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * A CONSTANT_Integer entry.
 */
public class ConstantIntegerInfo extends CPInfo {

	private final int value;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param value the constant
	 */
	public ConstantIntegerInfo(ClassFile classFile, int value) {
		super(classFile);
		this.value = value;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_Integer;
	}

	/** {@inheritDoc} */
	public String getVerbose() {
		return String.valueOf(value);
	}

	/**
	 * Returns the constant.
	 *
	 * @return the constant
	 */
	public int getInt() {
		return value;
	}
}
