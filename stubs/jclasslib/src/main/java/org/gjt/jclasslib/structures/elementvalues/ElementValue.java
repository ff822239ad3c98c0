// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.elementvalues;

import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.SimpleElementValue;

/**
 * The value of an annotation element.
 */
public abstract class ElementValue {

	private final char tag;

	ElementValue(char tag) {
		this.tag = tag;
	}

	/**
	 * Returns the tag of the value's kind, e.g. 's' for a String, 'I' for an int, '[' for an array.
	 *
	 * @return the tag
	 */
	public char getTag() {
		return tag;
	}

	static ElementValue create(org.apache.bcel.classfile.ElementValue value, ConstantPool pool) {
		char tag = (char) value.getElementValueType();
		if (value instanceof SimpleElementValue) {
			return new ConstElementValue(tag, ((SimpleElementValue) value).getIndex(), pool);
		} else if (value instanceof org.apache.bcel.classfile.ArrayElementValue) {
			return new ArrayElementValue((org.apache.bcel.classfile.ArrayElementValue) value, pool);
		} else if (value instanceof org.apache.bcel.classfile.AnnotationElementValue) {
			return new AnnotationElementValue(((org.apache.bcel.classfile.AnnotationElementValue) value).getAnnotationEntry());
		}
		return new GenericElementValue(tag);
	}
}
