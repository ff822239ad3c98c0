// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.RuntimeVisibleAnnotations;

/**
 * The RuntimeVisibleAnnotations attribute (runtime-retention annotations).
 */
public class RuntimeVisibleAnnotationsAttribute extends RuntimeAnnotationsAttribute {

	/**
	 * Wraps BCEL's attribute.
	 *
	 * @param bcelAnnotations the attribute read by BCEL
	 */
	public RuntimeVisibleAnnotationsAttribute(RuntimeVisibleAnnotations bcelAnnotations) {
		super(bcelAnnotations);
	}
}
