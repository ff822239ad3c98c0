// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

/**
 * A jump: the if* instructions, goto, jsr, goto_w, jsr_w.
 */
public class BranchInstruction extends AbstractInstruction {

	private final int branchOffset;

	/**
	 * Creates the instruction.
	 *
	 * @param opcode the JVM opcode
	 * @param offset the offset in the code
	 * @param branchOffset the target relative to offset
	 * @param size the length in bytes
	 */
	public BranchInstruction(int opcode, int offset, int branchOffset, int size) {
		super(opcode, offset, size);
		this.branchOffset = branchOffset;
	}

	/**
	 * Returns the jump target relative to this instruction's offset.
	 *
	 * @return the branch offset
	 */
	public int getBranchOffset() {
		return branchOffset;
	}
}
