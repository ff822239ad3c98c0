// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

/**
 * An instruction with a two-byte operand: a constant-pool index, or the value for sipush.
 */
public class ImmediateShortInstruction extends AbstractInstruction {

	private final int immediateShort;

	/**
	 * Creates the instruction.
	 *
	 * @param opcode the JVM opcode
	 * @param offset the offset in the code
	 * @param immediateShort the operand (signed for sipush)
	 * @param size the length in bytes
	 */
	public ImmediateShortInstruction(int opcode, int offset, int immediateShort, int size) {
		super(opcode, offset, size);
		this.immediateShort = immediateShort;
	}

	/**
	 * Returns the operand: the constant-pool index, or the value for sipush (signed).
	 *
	 * @return the operand
	 */
	public int getImmediateShort() {
		return immediateShort;
	}
}
