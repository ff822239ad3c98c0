// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import org.apache.bcel.Const;

/**
 * An instruction of a method's bytecode.
 */
public abstract class AbstractInstruction {

	private final int opcode;

	private final int offset;

	private final int size;

	/**
	 * Creates the instruction.
	 *
	 * @param opcode the JVM opcode
	 * @param offset the offset in the code
	 * @param size the length in bytes, wide prefix and operands included
	 */
	protected AbstractInstruction(int opcode, int offset, int size) {
		this.opcode = opcode;
		this.offset = offset;
		this.size = size;
	}

	/**
	 * Returns the JVM opcode, e.g. 0xA7 for goto (for a wide instruction: the opcode it widens).
	 *
	 * @return the opcode
	 */
	public int getOpcode() {
		return opcode;
	}

	/**
	 * Returns the mnemonic, e.g. "iload_0".
	 *
	 * @return the mnemonic
	 */
	public String getOpcodeVerbose() {
		return Const.getOpcodeName(opcode);
	}

	/**
	 * Returns the offset of the instruction in the code.
	 *
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Returns the length of the instruction in bytes.
	 *
	 * @return the size
	 */
	public int getSize() {
		return size;
	}
}
