// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.elementvalues;

import org.apache.bcel.classfile.AnnotationEntry;

/**
 * An annotation: the entry of an annotations attribute, or an annotation nested as element value.
 */
public class AnnotationElementValue extends ElementValue {

	private final String typeName;

	private final ElementValuePair[] pairs;

	/**
	 * Wraps an annotation read by BCEL.
	 *
	 * @param entry the annotation
	 */
	public AnnotationElementValue(AnnotationEntry entry) {
		super('@');
		typeName = entry.getAnnotationType();
		org.apache.bcel.classfile.ElementValuePair[] bcelPairs = entry.getElementValuePairs();
		pairs = new ElementValuePair[bcelPairs.length];
		for (int i = 0; i < bcelPairs.length; i++) {
			pairs[i] = new ElementValuePair(bcelPairs[i].getNameString(),
				create(bcelPairs[i].getValue(), entry.getConstantPool()));
		}
	}

	/**
	 * Returns the annotation type as a descriptor, e.g. "Lde/cyviria/fmi/szs/jmoped/annotation/PDSBits;".
	 *
	 * @return the type descriptor
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Returns the elements given in the class file (defaults are not included).
	 *
	 * @return the name-value pairs
	 */
	public ElementValuePair[] getElementValuePairEntries() {
		return pairs;
	}
}
