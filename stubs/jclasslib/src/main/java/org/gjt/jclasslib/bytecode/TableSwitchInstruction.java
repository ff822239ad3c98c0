// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import org.apache.bcel.Const;

/**
 * tableswitch; all offsets are relative to the instruction's own offset.
 */
public class TableSwitchInstruction extends AbstractInstruction {

	private final int defaultOffset;

	private final int low;

	private final int[] jumpOffsets;

	/**
	 * Creates the instruction.
	 *
	 * @param offset the offset in the code
	 * @param defaultOffset the default target
	 * @param low the lowest key
	 * @param jumpOffsets the targets of the keys low..high
	 * @param size the length in bytes, padding included
	 */
	public TableSwitchInstruction(int offset, int defaultOffset, int low, int[] jumpOffsets, int size) {
		super(Const.TABLESWITCH, offset, size);
		this.defaultOffset = defaultOffset;
		this.low = low;
		this.jumpOffsets = jumpOffsets;
	}

	/**
	 * Returns the default target.
	 *
	 * @return the default offset
	 */
	public int getDefaultOffset() {
		return defaultOffset;
	}

	/**
	 * Returns the lowest key.
	 *
	 * @return the low key
	 */
	public int getLowByte() {
		// No getHighByte here, unlike jclasslib; high is low + jumpOffsets.length - 1.
		return low;
	}

	/**
	 * Returns the targets of the keys low..high.
	 *
	 * @return the jump offsets
	 */
	public int[] getJumpOffsets() {
		return jumpOffsets;
	}
}
