// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.LineNumber;

/**
 * An entry of a LineNumberTable: the code offset where a source line starts.
 */
public class LineNumberTableEntry {

	private final LineNumber lineNumber;

	LineNumberTableEntry(LineNumber lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * Returns the code offset where the line starts.
	 *
	 * @return the offset
	 */
	public int getStartPc() {
		return lineNumber.getStartPC();
	}

	/**
	 * Returns the source line.
	 *
	 * @return the line number
	 */
	public int getLineNumber() {
		return lineNumber.getLineNumber();
	}
}
