// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import org.apache.bcel.Const;

/**
 * invokeinterface: the immediate short is the method's constant-pool index.
 */
public class InvokeInterfaceInstruction extends ImmediateShortInstruction {

	private final int count;

	/**
	 * Creates the instruction.
	 *
	 * @param offset the offset in the code
	 * @param index the constant-pool index of the method
	 * @param count the argument slots, receiver included
	 */
	public InvokeInterfaceInstruction(int offset, int index, int count) {
		super(Const.INVOKEINTERFACE, offset, index, 5);
		this.count = count;
	}

	/**
	 * Returns the count operand: the argument slots, receiver included.
	 *
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
}
