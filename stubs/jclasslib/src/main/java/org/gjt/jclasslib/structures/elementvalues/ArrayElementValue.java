// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.elementvalues;

import org.apache.bcel.classfile.ConstantPool;

/**
 * An array element value.
 */
public class ArrayElementValue extends ElementValue {

	private final ElementValue[] entries;

	ArrayElementValue(org.apache.bcel.classfile.ArrayElementValue array, ConstantPool pool) {
		super('[');
		org.apache.bcel.classfile.ElementValue[] values = array.getElementValuesArray();
		entries = new ElementValue[values.length];
		for (int i = 0; i < values.length; i++) {
			entries[i] = create(values[i], pool);
		}
	}

	/**
	 * Returns the array's elements.
	 *
	 * @return the elements
	 */
	public ElementValue[] getElementValueEntries() {
		return entries;
	}
}
