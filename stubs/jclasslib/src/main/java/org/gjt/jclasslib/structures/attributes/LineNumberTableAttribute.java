// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.LineNumberTable;
import org.gjt.jclasslib.structures.AttributeInfo;

/**
 * The LineNumberTable attribute of a Code attribute.
 */
public class LineNumberTableAttribute extends AttributeInfo {

	private final LineNumberTableEntry[] entries;

	/**
	 * Wraps BCEL's table.
	 *
	 * @param table the table read by BCEL
	 */
	public LineNumberTableAttribute(LineNumberTable table) {
		entries = new LineNumberTableEntry[table.getLineNumberTable().length];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new LineNumberTableEntry(table.getLineNumberTable()[i]);
		}
	}

	/**
	 * Returns the entries in class-file order.
	 *
	 * @return the entries
	 */
	public LineNumberTableEntry[] getLineNumberTable() {
		return entries;
	}
}
