// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.elementvalues;

/**
 * An element of an annotation: its name and value.
 */
public class ElementValuePair {

	private final String name;

	private final ElementValue elementValue;

	ElementValuePair(String name, ElementValue elementValue) {
		this.name = name;
		this.elementValue = elementValue;
	}

	/**
	 * Returns the element's name, e.g. "value".
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the element's value.
	 *
	 * @return the value
	 */
	public ElementValue getElementValue() {
		return elementValue;
	}
}
