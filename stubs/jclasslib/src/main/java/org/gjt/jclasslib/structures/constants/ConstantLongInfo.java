// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * A CONSTANT_Long entry.
 */
public class ConstantLongInfo extends CPInfo {

	private final long value;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param value the constant
	 */
	public ConstantLongInfo(ClassFile classFile, long value) {
		super(classFile);
		this.value = value;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_Long;
	}

	/** {@inheritDoc} */
	public String getVerbose() {
		return String.valueOf(value);
	}
}
