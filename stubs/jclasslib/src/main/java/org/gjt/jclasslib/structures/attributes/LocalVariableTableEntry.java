// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.LocalVariable;

/**
 * An entry of a LocalVariableTable: a named local variable slot and the code range where it lives.
 */
public class LocalVariableTableEntry {

	private final LocalVariable variable;

	LocalVariableTableEntry(LocalVariable variable) {
		this.variable = variable;
	}

	/**
	 * Returns the code offset where the variable's range starts.
	 *
	 * @return the start offset
	 */
	public int getStartPc() {
		return variable.getStartPC();
	}

	/**
	 * Returns the length of the variable's code range.
	 *
	 * @return the length
	 */
	public int getLength() {
		return variable.getLength();
	}

	/**
	 * Returns the local variable slot.
	 *
	 * @return the slot index
	 */
	public int getIndex() {
		return variable.getIndex();
	}

	/**
	 * Returns the variable's name.
	 *
	 * @return the name
	 */
	public String getName() {
		return variable.getName();
	}

	/**
	 * Returns the variable's type descriptor.
	 *
	 * @return the descriptor
	 */
	public String getDescriptor() {
		return variable.getSignature();
	}
}
