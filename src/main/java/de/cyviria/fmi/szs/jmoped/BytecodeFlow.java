package de.cyviria.fmi.szs.jmoped;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.BranchInstruction;
import org.gjt.jclasslib.bytecode.ImmediateShortInstruction;
import org.gjt.jclasslib.bytecode.LookupSwitchInstruction;
import org.gjt.jclasslib.bytecode.MatchOffsetPair;
import org.gjt.jclasslib.bytecode.MultianewarrayInstruction;
import org.gjt.jclasslib.bytecode.TableSwitchInstruction;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.constants.ConstantInvokeDynamicInfo;

/**
 * What instructions do to the operand stack (counted in slots: long and double take two) and to
 * the control flow, for {@link OutputGenerator}.
 */
final class BytecodeFlow {

	/**
	 * The operand stack slots that opcodes 0 to 201 pop and push, as two digits at index 3 *
	 * opcode; "??" where they depend on the referenced field, method or dimension count.
	 */
	private static final String STACK_EFFECTS =
		"00 01 01 01 01 01 01 01 01 02 " // 0: nop aconst_null iconst_m1..iconst_5 lconst_0
		+ "02 01 01 01 02 02 01 01 01 01 " // 10: lconst_1 fconst_0..2 dconst_0..1 bipush sipush ldc ldc_w
		+ "02 01 02 01 02 01 01 01 01 01 " // 20: ldc2_w iload lload fload dload aload iload_0..3
		+ "02 02 02 02 01 01 01 01 02 02 " // 30: lload_0..3 fload_0..3 dload_0..1
		+ "02 02 01 01 01 01 21 22 21 22 " // 40: dload_2..3 aload_0..3 iaload laload faload daload
		+ "21 21 21 21 10 20 10 20 10 10 " // 50: aaload..saload istore lstore fstore dstore astore istore_0
		+ "10 10 10 20 20 20 20 10 10 10 " // 60: istore_1..3 lstore_0..3 fstore_0..2
		+ "10 20 20 20 20 10 10 10 10 30 " // 70: fstore_3 dstore_0..3 astore_0..3 iastore
		+ "40 30 40 30 30 30 30 10 20 12 " // 80: lastore..sastore pop pop2 dup
		+ "23 34 24 35 46 22 21 42 21 42 " // 90: dup_x1..dup2_x2 swap iadd ladd fadd dadd
		+ "21 42 21 42 21 42 21 42 21 42 " // 100: isub lsub fsub dsub imul lmul fmul dmul idiv ldiv
		+ "21 42 21 42 21 42 11 22 11 22 " // 110: fdiv ddiv irem lrem frem drem ineg lneg fneg dneg
		+ "21 32 21 32 21 32 21 42 21 42 " // 120: ishl lshl ishr lshr iushr lushr iand land ior lor
		+ "21 42 00 12 11 12 21 21 22 11 " // 130: ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i
		+ "12 12 21 22 21 11 11 11 41 21 " // 140: f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl
		+ "21 41 41 10 10 10 10 10 10 20 " // 150: fcmpg dcmpl dcmpg ifeq..ifle if_icmpeq
		+ "20 20 20 20 20 20 20 00 01 00 " // 160: if_icmpne..if_icmple if_acmpeq if_acmpne goto jsr ret
		+ "10 10 10 20 10 20 10 00 ?? ?? " // 170: tableswitch lookupswitch ireturn..areturn return get/putstatic
		+ "?? ?? ?? ?? ?? ?? ?? 01 11 11 " // 180: getfield putfield invoke* new newarray anewarray
		+ "11 10 11 11 10 10 00 ?? 10 10 " // 190: arraylength athrow checkcast instanceof monitor* wide multianewarray ifnull ifnonnull
		+ "00 01"; // 200: goto_w jsr_w

	private BytecodeFlow() {
	}

	/**
	 * Computes the operand stack depth before each instruction by following the control flow from
	 * the method's entry (depth 0). Code that only exceptions reach (handlers) starts at depth 1, the
	 * exception. A depth never lies below the instruction's pops.
	 */
	static int[] stackDepths(ClassFile classFile, List<AbstractInstruction> instructions)
			throws InvalidByteCodeException {
		// Maps a byte offset to the instruction's list index, because successors are given as
		// offsets.
		Map<Integer, Integer> indexes = new HashMap<Integer, Integer>();
		for (int i = 0; i < instructions.size(); i++) {
			indexes.put(instructions.get(i).getOffset(), i);
		}
		int[] depths = new int[instructions.size()];
		// -1 marks an instruction that no walk has reached yet.
		Arrays.fill(depths, -1);
		Deque<Integer> work = new ArrayDeque<Integer>();
		// Only the first walk starts at depth 0, the method entry. Every later unreached
		// instruction starts a new walk at depth 1.
		int entryDepth = 0;
		for (int start = 0; start < instructions.size(); start++) {
			if (depths[start] != -1) {
				continue;
			}
			depths[start] = entryDepth;
			entryDepth = 1;
			work.push(start);
			while (!work.isEmpty()) {
				int i = work.pop();
				AbstractInstruction inst = instructions.get(i);
				int[] effect = stackEffect(classFile, inst);
				// Raising the depth to the pop count keeps the depth after the instruction from
				// going negative.
				depths[i] = Math.max(depths[i], effect[0]);
				// Example: depth 3 before iadd (pops 2, pushes 1) gives 3 - 2 + 1 = 2.
				int after = depths[i] - effect[0] + effect[1];
				// -1 after the last instruction, and no index maps to -1, so nothing follows it.
				int next = i + 1 < instructions.size() ? instructions.get(i + 1).getOffset() : -1;
				for (int offset : successors(inst, next)) {
					Integer j = indexes.get(offset);
					// Each instruction keeps the depth of the first path that reaches it, and
					// later paths are not compared. A null index is a target outside the list.
					if (j != null && depths[j] == -1) {
						depths[j] = after;
						work.push(j);
					}
				}
			}
		}
		return depths;
	}

	/**
	 * Returns the offsets where control can go after an instruction; next is the offset of the
	 * following instruction.
	 */
	private static List<Integer> successors(AbstractInstruction inst, int next) {
		List<Integer> offsets = new ArrayList<Integer>();
		int opcode = inst.getOpcode();
		int offset = inst.getOffset();
		if (inst instanceof TableSwitchInstruction) {
			TableSwitchInstruction table = (TableSwitchInstruction) inst;
			offsets.add(offset + table.getDefaultOffset());
			for (int jump : table.getJumpOffsets()) {
				offsets.add(offset + jump);
			}
			return offsets;
		}
		if (inst instanceof LookupSwitchInstruction) {
			LookupSwitchInstruction lookup = (LookupSwitchInstruction) inst;
			offsets.add(offset + lookup.getDefaultOffset());
			for (MatchOffsetPair pair : lookup.getMatchOffsetPairs()) {
				offsets.add(offset + pair.getOffset());
			}
			return offsets;
		}
		if (inst instanceof BranchInstruction) {
			offsets.add(offset + ((BranchInstruction) inst).getBranchOffset());
		}
		// goto (167), goto_w (200), athrow (191) and the returns (172 to 177) never fall through
		// to the next instruction. Both switch instructions already returned above.
		boolean endsBlock = opcode == 167 || opcode == 200 || opcode == 191 || (opcode >= 172 && opcode <= 177);
		if (!endsBlock) {
			offsets.add(next);
		}
		return offsets;
	}

	/**
	 * Returns the operand stack slots that an instruction pops and pushes.
	 */
	static int[] stackEffect(ClassFile classFile, AbstractInstruction inst) throws InvalidByteCodeException {
		int opcode = inst.getOpcode();
		if (opcode >= 178 && opcode <= 181) {
			// Index 2 is the field descriptor, so a long or double field counts 2 slots.
			int size = slots(BytecodeUtils.getReferencedName(classFile, inst)[2]);
			switch (opcode) {
			case 178: // getstatic
				return new int[] { 0, size };
			case 179: // putstatic
				return new int[] { size, 0 };
			case 180: // getfield
				return new int[] { 1, size };
			default: // putfield
				return new int[] { 1 + size, 0 };
			}
		}
		if (opcode >= 182 && opcode <= 186) {
			String descriptor = opcode == 186 ? getInvokeDynamicDescriptor(classFile, inst)
					: BytecodeUtils.getReferencedName(classFile, inst)[2];
			// invokestatic (184) and invokedynamic (186) have no receiver to pop.
			int receiver = opcode == 184 || opcode == 186 ? 0 : 1;
			return new int[] { argumentSlots(descriptor) + receiver, returnSlots(descriptor) };
		}
		if (opcode == 197) {
			// Pops one count per dimension and pushes the new array.
			return new int[] { ((MultianewarrayInstruction) inst).getDimensions(), 1 };
		}
		// Every "??" opcode returned above, so this only reads digit pairs. Example: iadd is 96,
		// index 288 holds "21", so it pops 2 and pushes 1. An opcode above 201 indexes past the
		// string and throws.
		return new int[] { STACK_EFFECTS.charAt(3 * opcode) - '0', STACK_EFFECTS.charAt(3 * opcode + 1) - '0' };
	}

	/**
	 * Returns the descriptor of an invokedynamic call site.
	 */
	private static String getInvokeDynamicDescriptor(ClassFile classFile, AbstractInstruction inst)
			throws InvalidByteCodeException {
		// The two-byte operand is the call site's constant-pool index. Only its name-and-type
		// descriptor is read.
		CPInfo site = classFile.getConstantPool()[((ImmediateShortInstruction) inst).getImmediateShort()];
		return ((ConstantInvokeDynamicInfo) site).getNameAndTypeInfo().getDescriptor();
	}

	/**
	 * Returns the operand stack slots of a value of a type: 2 for long and double, 0 for void.
	 */
	static int slots(String type) {
		if (type.equals("V")) {
			return 0;
		}
		// Every other descriptor, object and array types included, takes one slot.
		return type.equals("J") || type.equals("D") ? 2 : 1;
	}

	/**
	 * Returns the operand stack slots of a method descriptor's parameters.
	 */
	static int argumentSlots(String descriptor) {
		int slots = 0;
		// Example: "(IJ)V" gives 1 + 2 = 3.
		for (String type : BytecodeUtils.getParameterTypes(descriptor)) {
			slots += slots(type);
		}
		return slots;
	}

	/**
	 * Returns the operand stack slots of a method descriptor's return value.
	 */
	static int returnSlots(String descriptor) {
		// Example: "(I)J" gives "J", so 2 slots.
		return slots(descriptor.substring(descriptor.indexOf(')') + 1));
	}
}
