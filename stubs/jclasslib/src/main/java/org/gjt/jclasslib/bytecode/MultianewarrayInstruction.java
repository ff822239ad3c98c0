// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import org.apache.bcel.Const;

/**
 * multianewarray: the immediate short is the array class's constant-pool index.
 */
public class MultianewarrayInstruction extends ImmediateShortInstruction {

	private final int dimensions;

	/**
	 * Creates the instruction.
	 *
	 * @param offset the offset in the code
	 * @param index the constant-pool index of the array class
	 * @param dimensions the number of dimensions to allocate
	 */
	public MultianewarrayInstruction(int offset, int index, int dimensions) {
		super(Const.MULTIANEWARRAY, offset, index, 4);
		this.dimensions = dimensions;
	}

	/**
	 * Returns the number of dimensions to allocate (the count of sizes popped).
	 *
	 * @return the dimensions
	 */
	public int getDimensions() {
		return dimensions;
	}
}
