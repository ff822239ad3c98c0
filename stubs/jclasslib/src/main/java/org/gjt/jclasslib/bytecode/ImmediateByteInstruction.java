// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

/**
 * An instruction with one byte operand (two after a wide prefix): ldc, the loads and stores, ret,
 * bipush, newarray.
 */
public class ImmediateByteInstruction extends AbstractInstruction {

	private final boolean wide;

	private final int immediateByte;

	/**
	 * Creates the instruction.
	 *
	 * @param opcode the JVM opcode
	 * @param offset the offset in the code
	 * @param wide whether a wide prefix widens the operand
	 * @param immediateByte the operand (signed for bipush)
	 * @param size the length in bytes
	 */
	public ImmediateByteInstruction(int opcode, int offset, boolean wide, int immediateByte, int size) {
		super(opcode, offset, size);
		this.wide = wide;
		this.immediateByte = immediateByte;
	}

	/**
	 * Returns the operand: the local or constant-pool index, the value for bipush (signed), the
	 * type code for newarray.
	 *
	 * @return the operand
	 */
	public int getImmediateByte() {
		return immediateByte;
	}

	/**
	 * Tells whether a wide prefix widens this instruction.
	 *
	 * @return true after a wide prefix
	 */
	public boolean isWide() {
		return wide;
	}
}
