// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * A CONSTANT_Float entry.
 */
public class ConstantFloatInfo extends CPInfo {

	private final float value;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param value the constant
	 */
	public ConstantFloatInfo(ClassFile classFile, float value) {
		super(classFile);
		this.value = value;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_Float;
	}

	/** {@inheritDoc} */
	public String getVerbose() {
		return String.valueOf(value);
	}
}
