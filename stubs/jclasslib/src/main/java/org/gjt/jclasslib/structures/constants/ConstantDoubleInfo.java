// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * A CONSTANT_Double entry.
 */
public class ConstantDoubleInfo extends CPInfo {

	private final double value;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param value the constant
	 */
	public ConstantDoubleInfo(ClassFile classFile, double value) {
		super(classFile);
		this.value = value;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_Double;
	}

	/** {@inheritDoc} */
	public String getVerbose() {
		return String.valueOf(value);
	}
}
