package de.cyviria.fmi.szs.jmoped;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.ImmediateShortInstruction;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Reads the operands of single instructions. Member references are read by
 * {@link BytecodeUtils#getReferencedName(ClassFile, AbstractInstruction)}.
 */
public final class PDSInst {

	private PDSInst() {
	}

	/**
	 * Returns the internal name of the class that a <code>new</code> instruction instantiates.
	 *
	 * @param classFile the class file the instruction belongs to
	 * @param inst a <code>new</code> instruction
	 * @return the class's internal name, e.g. "java/lang/AssertionError"
	 * @throws InvalidByteCodeException if the constant pool entry is not a class
	 */
	public static String getNewedClassName(ClassFile classFile, AbstractInstruction inst)
			throws InvalidByteCodeException {
		// The cast suits a new instruction, whose operand is a two-byte constant-pool index. An
		// instruction object of another type throws ClassCastException.
		return classFile.getConstantPoolEntryName(((ImmediateShortInstruction) inst).getImmediateShort());
	}
}
