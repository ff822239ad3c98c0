// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.elementvalues;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantObject;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;

/**
 * A constant element value: a primitive or a String.
 */
public class ConstElementValue extends ElementValue {

	private final Object value;

	ConstElementValue(char tag, int constValueIndex, ConstantPool pool) {
		super(tag);
		Constant c = pool.getConstant(constValueIndex);
		value = c instanceof ConstantUtf8 ? ((ConstantUtf8) c).getBytes() : ((ConstantObject) c).getConstantValue(pool);
	}

	/**
	 * Returns the value: a String, or an Integer (Long, Float, Double for those types).
	 *
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
}
