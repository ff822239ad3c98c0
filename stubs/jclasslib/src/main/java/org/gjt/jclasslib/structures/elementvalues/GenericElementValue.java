// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.elementvalues;

/**
 * An enum constant or class element value; only its tag ('e' or 'c') is kept.
 */
public class GenericElementValue extends ElementValue {

	GenericElementValue(char tag) {
		super(tag);
	}
}
