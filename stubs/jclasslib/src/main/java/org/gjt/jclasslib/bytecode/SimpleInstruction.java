// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

/**
 * An instruction without operands.
 */
public class SimpleInstruction extends AbstractInstruction {

	/**
	 * Creates the instruction.
	 *
	 * @param opcode the JVM opcode
	 * @param offset the offset in the code
	 */
	public SimpleInstruction(int opcode, int offset) {
		super(opcode, offset, 1);
	}
}
