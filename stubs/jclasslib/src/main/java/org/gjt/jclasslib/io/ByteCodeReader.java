// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.util.ByteSequence;
import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.BranchInstruction;
import org.gjt.jclasslib.bytecode.ImmediateByteInstruction;
import org.gjt.jclasslib.bytecode.ImmediateShortInstruction;
import org.gjt.jclasslib.bytecode.IncrementInstruction;
import org.gjt.jclasslib.bytecode.LookupSwitchInstruction;
import org.gjt.jclasslib.bytecode.MultianewarrayInstruction;
import org.gjt.jclasslib.bytecode.SimpleInstruction;
import org.gjt.jclasslib.bytecode.TableSwitchInstruction;

/**
 * Decodes the bytes of a Code attribute.
 */
public class ByteCodeReader {

	/**
	 * Decodes bytecode into its instructions, in order, each with its offset. A wide prefix is
	 * folded into the instruction it widens (at the prefix's offset, isWide() true).
	 *
	 * @param code the bytes of a Code attribute
	 * @return the instructions
	 */
	public static List<AbstractInstruction> readByteCode(byte[] code) throws IOException {
		List<AbstractInstruction> instructions = new ArrayList<AbstractInstruction>();
		ByteSequence in = new ByteSequence(code);
		// Java evaluates arguments left to right, so "in.getIndex() - offset" as the last argument
		// is the size after the operands before it were read.
		while (in.available() > 0) {
			int offset = in.getIndex();
			int opcode = in.readUnsignedByte();
			boolean wide = opcode == Const.WIDE;
			if (wide) {
				opcode = in.readUnsignedByte();
			}
			AbstractInstruction inst;
			if (opcode == Const.BIPUSH) {
				inst = new ImmediateByteInstruction(opcode, offset, false, in.readByte(), in.getIndex() - offset);
			} else if (opcode == Const.LDC || opcode == Const.NEWARRAY) {
				inst = new ImmediateByteInstruction(opcode, offset, false, in.readUnsignedByte(), in.getIndex() - offset);
			} else if (opcode >= Const.ILOAD && opcode <= Const.ALOAD || opcode >= Const.ISTORE && opcode <= Const.ASTORE
				|| opcode == Const.RET) {
				inst = new ImmediateByteInstruction(opcode, offset, wide, wide ? in.readUnsignedShort() : in.readUnsignedByte(),
					in.getIndex() - offset);
			} else if (opcode == Const.IINC) {
				int index = wide ? in.readUnsignedShort() : in.readUnsignedByte();
				inst = new IncrementInstruction(offset, wide, index, wide ? in.readShort() : in.readByte(), in.getIndex() - offset);
			} else if (opcode == Const.SIPUSH) {
				inst = new ImmediateShortInstruction(opcode, offset, in.readShort(), 3);
			} else if (opcode == Const.LDC_W || opcode == Const.LDC2_W || opcode >= Const.GETSTATIC && opcode <= Const.INVOKESTATIC
				|| opcode == Const.NEW || opcode == Const.ANEWARRAY || opcode == Const.CHECKCAST || opcode == Const.INSTANCEOF) {
				inst = new ImmediateShortInstruction(opcode, offset, in.readUnsignedShort(), 3);
			} else if (opcode == Const.INVOKEINTERFACE || opcode == Const.INVOKEDYNAMIC) {
				// The index is followed by the count and a zero byte, or by two zero bytes.
				inst = new ImmediateShortInstruction(opcode, offset, in.readUnsignedShort(), 5);
				// Reads the count and zero byte and drops them, unlike jclasslib, which keeps
				// invokeinterface's count in an InvokeInterfaceInstruction.
				in.readUnsignedShort();
			} else if (opcode == Const.MULTIANEWARRAY) {
				inst = new MultianewarrayInstruction(offset, in.readUnsignedShort(), in.readUnsignedByte());
			} else if (opcode >= Const.IFEQ && opcode <= Const.JSR || opcode == Const.IFNULL || opcode == Const.IFNONNULL) {
				inst = new BranchInstruction(opcode, offset, in.readShort(), 3);
			} else if (opcode == Const.GOTO_W || opcode == Const.JSR_W) {
				inst = new BranchInstruction(opcode, offset, in.readInt(), 5);
			} else if (opcode == Const.TABLESWITCH || opcode == Const.LOOKUPSWITCH) {
				while (in.getIndex() % 4 != 0) {
					in.readByte();
				}
				int defaultOffset = in.readInt();
				if (opcode == Const.TABLESWITCH) {
					int low = in.readInt();
					int high = in.readInt();
					int[] jumps = new int[high - low + 1];
					for (int i = 0; i < jumps.length; i++) {
						jumps[i] = in.readInt();
					}
					inst = new TableSwitchInstruction(offset, defaultOffset, low, jumps, in.getIndex() - offset);
				} else {
					int[] matches = new int[in.readInt()];
					int[] targets = new int[matches.length];
					for (int i = 0; i < matches.length; i++) {
						matches[i] = in.readInt();
						targets[i] = in.readInt();
					}
					inst = new LookupSwitchInstruction(offset, defaultOffset, matches, targets, in.getIndex() - offset);
				}
			} else {
				inst = new SimpleInstruction(opcode, offset);
			}
			instructions.add(inst);
		}
		return instructions;
	}
}
