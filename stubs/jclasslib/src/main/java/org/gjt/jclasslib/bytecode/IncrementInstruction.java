// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import org.apache.bcel.Const;

/**
 * iinc: the local index is the immediate byte.
 */
public class IncrementInstruction extends ImmediateByteInstruction {

	private final int incrementConst;

	/**
	 * Creates the instruction.
	 *
	 * @param offset the offset in the code
	 * @param wide whether a wide prefix widens the operands
	 * @param index the local variable index
	 * @param incrementConst the signed increment
	 * @param size the length in bytes
	 */
	public IncrementInstruction(int offset, boolean wide, int index, int incrementConst, int size) {
		super(Const.IINC, offset, wide, index, size);
		this.incrementConst = incrementConst;
	}

	/**
	 * Returns the increment (signed).
	 *
	 * @return the increment
	 */
	public int getIncrementConst() {
		return incrementConst;
	}
}
