// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.LocalVariableTable;
import org.gjt.jclasslib.structures.AttributeInfo;

/**
 * The LocalVariableTable attribute of a Code attribute (present for classes compiled with -g).
 */
public class LocalVariableTableAttribute extends AttributeInfo {

	private final LocalVariableTableEntry[] entries;

	/**
	 * Wraps BCEL's table.
	 *
	 * @param table the table read by BCEL
	 */
	public LocalVariableTableAttribute(LocalVariableTable table) {
		entries = new LocalVariableTableEntry[table.getLocalVariableTable().length];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new LocalVariableTableEntry(table.getLocalVariableTable()[i]);
		}
	}

	/**
	 * Returns the entries in class-file order.
	 *
	 * @return the entries
	 */
	public LocalVariableTableEntry[] getLocalVariableTable() {
		return entries;
	}
}
