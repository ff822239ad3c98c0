// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.Annotations;
import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.elementvalues.AnnotationElementValue;

/**
 * An attribute holding annotations.
 */
public abstract class RuntimeAnnotationsAttribute extends AttributeInfo {

	private final AnnotationElementValue[] annotations;

	/**
	 * Wraps BCEL's annotations attribute.
	 *
	 * @param bcelAnnotations the attribute read by BCEL
	 */
	protected RuntimeAnnotationsAttribute(Annotations bcelAnnotations) {
		annotations = new AnnotationElementValue[bcelAnnotations.getAnnotationEntries().length];
		for (int i = 0; i < annotations.length; i++) {
			annotations[i] = new AnnotationElementValue(bcelAnnotations.getAnnotationEntries()[i]);
		}
	}

	/**
	 * Returns the annotations in class-file order.
	 *
	 * @return the annotations
	 */
	public AnnotationElementValue[] getRuntimeAnnotations() {
		return annotations;
	}
}
