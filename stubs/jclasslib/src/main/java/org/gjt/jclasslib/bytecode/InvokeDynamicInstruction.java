// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import org.apache.bcel.Const;

/**
 * invokedynamic: the immediate short is the CONSTANT_InvokeDynamic entry's index.
 */
public class InvokeDynamicInstruction extends ImmediateShortInstruction {

	/**
	 * Creates the instruction.
	 *
	 * @param offset the offset in the code
	 * @param index the constant-pool index of the call site
	 */
	public InvokeDynamicInstruction(int offset, int index) {
		super(Const.INVOKEDYNAMIC, offset, index, 5);
	}
}
