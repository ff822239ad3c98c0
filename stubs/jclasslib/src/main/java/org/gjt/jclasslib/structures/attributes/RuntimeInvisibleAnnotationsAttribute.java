// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.RuntimeInvisibleAnnotations;

/**
 * The RuntimeInvisibleAnnotations attribute (class-retention annotations).
 */
public class RuntimeInvisibleAnnotationsAttribute extends RuntimeAnnotationsAttribute {

	/**
	 * Wraps BCEL's attribute.
	 *
	 * @param bcelAnnotations the attribute read by BCEL
	 */
	public RuntimeInvisibleAnnotationsAttribute(RuntimeInvisibleAnnotations bcelAnnotations) {
		super(bcelAnnotations);
	}
}
