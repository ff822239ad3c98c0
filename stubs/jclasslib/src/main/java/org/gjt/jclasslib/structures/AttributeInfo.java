// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

/**
 * An attribute; attributes this stand-in does not look into are plain instances.
 */
public class AttributeInfo extends AbstractStructureWithAttributes {
}
