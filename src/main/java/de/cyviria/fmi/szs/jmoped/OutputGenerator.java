package de.cyviria.fmi.szs.jmoped;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.BranchInstruction;
import org.gjt.jclasslib.bytecode.ImmediateByteInstruction;
import org.gjt.jclasslib.bytecode.ImmediateShortInstruction;
import org.gjt.jclasslib.bytecode.IncrementInstruction;
import org.gjt.jclasslib.bytecode.LookupSwitchInstruction;
import org.gjt.jclasslib.bytecode.MatchOffsetPair;
import org.gjt.jclasslib.bytecode.TableSwitchInstruction;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.constants.ConstantClassInfo;
import org.gjt.jclasslib.structures.constants.ConstantIntegerInfo;
import org.gjt.jclasslib.structures.constants.ConstantStringInfo;
import org.gjt.jclasslib.structures.constants.ConstantUtf8Info;

/**
 * Writes a {@link PDS} as Remopla text: the globals (heap, heap pointer, static fields, string
 * constants), an init module that runs the static initializers and then the root method, and one
 * module per included method.
 * <p>
 * Integers are unsigned and {@link PDSInfo#getBits()} wide. A method's operand stack is held in the
 * variables s0, s1, ... where s0 is always the top: each instruction rewrites the stack in one
 * parallel assignment and sets the slots above the new depth back to 0. The first statement of each
 * instruction carries the instruction's label (formatted method name plus offset, the bare name at
 * offset 0) and runs before anything changes, so the configuration at a label shows the
 * instruction's operands. Exceptions jump to sinks labelled with a prefix of {@link PDSInfo} before
 * the instruction's label.
 */
public class OutputGenerator {

	private static Logger logger = Logger.getLogger(OutputGenerator.class);

	/**
	 * The operators of ifeq..ifle and of if_icmpeq..if_icmple, in opcode order.
	 */
	private static final String[] COMPARATORS = { "==", "!=", "<", ">=", ">", "<=" };

	/**
	 * The operators of iadd, isub, imul, idiv and irem, whose opcodes are 4 apart.
	 */
	private static final String[] ARITHMETIC = { "+", "-", "*", "/", "%" };

	/**
	 * The stack slots (digits, from the top) that pop, pop2, dup, dup_x1, dup_x2, dup2, dup2_x1,
	 * dup2_x2 and swap push, top first, after popping the slots of their stack effect.
	 */
	private static final String[] SHUFFLES = { "", "", "00", "010", "0120", "0101", "01201", "012301", "10" };

	private PDS pds;

	private PDSInfo info;

	/**
	 * The included classes by internal name, in class-list order.
	 */
	private Map<String, PDSClass> classes;

	/**
	 * The class id of each included class: its position in the class list plus 1.
	 */
	private Map<String, Integer> classIds;

	/**
	 * Class files of classes outside the model, read when a superclass chain passes them.
	 */
	private Map<String, ClassFile> outsideClassFiles = new HashMap<String, ClassFile>();

	/**
	 * The global of each string constant that an ldc loads, in order of first use.
	 */
	private Map<String, String> stringGlobals;

	/**
	 * The statements of the module being written.
	 */
	private StringBuilder body;

	/**
	 * The exception sinks of the module being written.
	 */
	private Set<String> sinks;

	/**
	 * The class file of the method being written.
	 */
	private ClassFile classFile;

	/**
	 * The method being written.
	 */
	private PDSMethod method;

	/**
	 * The label of the instruction (or init step) being written.
	 */
	private String label;

	/**
	 * The number of statements of the init module written so far.
	 */
	private int initSteps;

	/**
	 * Whether a statement already carries {@link #label}.
	 */
	private boolean labelUsed;

	/**
	 * @param pds the model to translate
	 */
	public OutputGenerator(PDS pds) {
		this.pds = pds;
		info = pds.getInfo();
	}

	/**
	 * Translates the model with the current settings of its {@link PDSInfo} (bits, heap size,
	 * checks).
	 *
	 * @return the Remopla program
	 */
	public String generate() {
		classes = new LinkedHashMap<String, PDSClass>();
		classIds = new HashMap<String, Integer>();
		for (PDSClass pdsClass : pds.getPDSClassList()) {
			classes.put(pdsClass.getName(), pdsClass);
			// Read after the put, so ids run from 1 in class-list order and no class gets 0.
			classIds.put(pdsClass.getName(), classes.size());
		}
		stringGlobals = new LinkedHashMap<String, String>();
		try {
			StringBuilder modules = new StringBuilder();
			for (PDSClass pdsClass : classes.values()) {
				for (PDSMethod method : pdsClass.getMethodList()) {
					// Methods without instructions get no module, and invoke treats a call to one
					// as reaching no code.
					if (!method.getInstructionList().isEmpty()) {
						modules.append(module(method));
					}
				}
			}
			// The modules are written first because their ldc instructions fill stringGlobals, and
			// the header declares those globals. The header is built last, in the return
			// expression.
			String init = initModule();
			return header() + init + modules;
		}
		catch (InvalidByteCodeException e) {
			throw new IllegalStateException("The model can't be translated", e);
		}
		catch (IOException e) {
			throw new IllegalStateException("The model can't be translated", e);
		}
	}

	/**
	 * Writes the bit width and the globals: heap, heap pointer, static fields, string constants.
	 */
	private String header() throws InvalidByteCodeException {
		StringBuilder out = new StringBuilder();
		out.append("define DEFAULT_INT_BITS ").append(info.getBits()).append(";\n\n");
		out.append("int ").append(heap(String.valueOf(info.getHeapSize()))).append(";\n");
		out.append("int ").append(info.getHeapPtrName()).append(";\n");
		for (PDSClass pdsClass : classes.values()) {
			for (PDSField field : pdsClass.getStaticFieldList()) {
				out.append("int ").append(variable(field.getGlobalName(), field.getBits())).append(";\n");
			}
		}
		for (String global : stringGlobals.values()) {
			out.append("int ").append(global).append(";\n");
		}
		out.append("\ninit ").append(pds.getInitModuleName()).append(";\n\n");
		return out.toString();
	}

	/**
	 * Writes the init module: the heap pointer starts at 1, the static initializers run in class
	 * list order, then the root method: main with null arguments, or any other method as
	 * {@link #start} starts it. Without a root method, it chooses nondeterministically one method
	 * with code of the root class (but its static initializer) and starts it. A constructor runs
	 * once, on its new object.
	 */
	private String initModule() throws InvalidByteCodeException {
		body = new StringBuilder();
		initSteps = 0;
		List<String> locals = new ArrayList<String>();
		// Allocation starts at 1, so no object or array gets address 0, the value that null
		// references hold.
		initStatement(info.getHeapPtrName() + " = 1;");
		for (PDSClass pdsClass : classes.values()) {
			PDSMethod clinit = pdsClass.getMethodClinit();
			if (clinit != null && !clinit.getInstructionList().isEmpty()) {
				initStatement(clinit.getFormattedName() + "();");
			}
		}
		PDSMethod root = pds.getInitialMethod();
		List<PDSMethod> starts = new ArrayList<PDSMethod>();
		for (PDSMethod method : pds.getRootPDSClass().getMethodList()) {
			// Candidates are collected only when there is no root method.
			if (root == null && !method.getInstructionList().isEmpty() && !method.getName().equals("<clinit>")) {
				starts.add(method);
			}
		}
		if (root != null && root == root.getPDSClass().getMethodMain()) {
			// main's String[] argument is passed as null.
			initStatement(root.getFormattedName() + "(0);");
		}
		else if (root != null) {
			start(root, locals);
		}
		else if (!starts.isEmpty()) {
			String choice = "m";
			// The choice gets enough bits to tell the starts apart: 3 starts give 32 - nlz(2) = 2
			// bits, 5 give 3, and a single start still gets 1.
			locals.add(variable(choice, Math.max(1, 32 - Integer.numberOfLeadingZeros(starts.size() - 1))));
			initStatement(choice + " = undef;");
			// The choice jumps to the starts, so it is written in front of them once their labels
			// are known.
			int at = body.length();
			String dispatch = pds.getInitModuleName() + initSteps++ + ": if ";
			for (int i = 0; i < starts.size(); i++) {
				dispatch += ":: " + choice + " == " + i + " -> goto " + pds.getInitModuleName() + initSteps + "; ";
				start(starts.get(i), locals);
				// Ends the init module after one start, so a chosen start does not run on into the
				// next.
				statement("return;");
			}
			// Written by hand with its own label, because statement() can only append, not insert.
			body.insert(at, "\t" + dispatch + "fi;\n");
		}
		StringBuilder out = new StringBuilder();
		out.append("module void ").append(pds.getInitModuleName()).append("() {\n");
		if (!locals.isEmpty()) {
			out.append("\tint ").append(String.join(", ", locals)).append(";\n");
		}
		out.append(body).append("}\n\n");
		return out.toString();
	}

	/**
	 * Starts a method in the init module: a static method with nondeterministic arguments, an
	 * instance method on a new object of its class, made by its included constructor with the
	 * fewest parameters, and a constructor alone on its new object.
	 *
	 * @param locals the init module's locals, to which the object and arrays are added
	 */
	private void start(PDSMethod root, List<String> locals) {
		if (root.isStatic()) {
			initStatement(call(root.getFormattedName(), initArguments(root, locals)));
			return;
		}
		PDSClass rootClass = root.getPDSClass();
		String object = "obj";
		if (!locals.contains(object)) {
			locals.add(object);
		}
		String ptr = info.getHeapPtrName();
		// One cell holds the class id and the rest hold the fields.
		int size = info.getClassSize(rootClass.getName()) + 1;
		initStatement("if :: " + size + " <= " + free() + " -> " + heap(ptr) + " = "
				+ classIds.get(rootClass.getName()) + ", " + object + " = " + ptr + ", " + ptr + " = "
				+ ptr + " + " + size + "; fi;");
		PDSMethod constructor = null;
		for (PDSMethod method : rootClass.getMethodList()) {
			// A constructor root gets no second constructor call. Ties keep the first constructor
			// in method-list order.
			if (!root.getName().equals("<init>") && method.getName().equals("<init>")
					&& !method.getInstructionList().isEmpty()
					&& (constructor == null || method.getParameterCount() < constructor.getParameterCount())) {
				constructor = method;
			}
		}
		if (constructor != null) {
			List<String> arguments = initArguments(constructor, locals);
			// The new object is the receiver and is passed first.
			arguments.add(0, object);
			initStatement(call(constructor.getFormattedName(), arguments));
		}
		List<String> arguments = initArguments(root, locals);
		arguments.add(0, object);
		initStatement(call(root.getFormattedName(), arguments));
	}

	/**
	 * Writes one labelled statement of the init module: init0, init1, ...
	 */
	private void initStatement(String text) {
		label = pds.getInitModuleName() + initSteps;
		labelUsed = false;
		initSteps++;
		statement(text);
	}

	/**
	 * Makes the init module's arguments for the declared parameters of a method: undef for
	 * integers, null for objects, and for each array a new array of nondeterministic length and
	 * elements (a path on which it does not fit blocks).
	 *
	 * @param locals the init module's locals, to which the array addresses are added
	 */
	private List<String> initArguments(PDSMethod method, List<String> locals) {
		List<String> arguments = new ArrayList<String>();
		String length = "len";
		String ptr = info.getHeapPtrName();
		for (String type : BytecodeUtils.getParameterTypes(method.getDescriptor())) {
			if (type.startsWith("[")) {
				// Named after the current locals count, so every array argument gets its own
				// local, while len is shared.
				String array = "a" + locals.size();
				locals.add(array);
				if (!locals.contains(length)) {
					locals.add(length);
				}
				initStatement(length + " = undef;");
				// One cell holds the length and the elements follow it. heap[ptr] takes the
				// length, and the old ptr becomes the array.
				initStatement("if :: " + length + " + 1 <= " + free() + " -> " + heap(ptr) + " = " + length + ", "
						+ array + " = " + ptr + ", " + ptr + " = " + ptr + " + " + length + " + 1; fi;");
				// Cell 0 and the length cell leave room for at most heapSize - 2 elements. With
				// heapSize 6, cells a + 1 to a + 4 may get undef.
				for (int k = 0; k < info.getHeapSize() - 2; k++) {
					initStatement("if :: " + k + " < " + length + " -> " + heap(array + " + " + (k + 1))
							+ " = undef; :: else -> skip; fi;");
				}
				arguments.add(array);
			}
			else if (type.startsWith("L")) {
				arguments.add("0");
			}
			else {
				// One undef per stack slot of the type.
				for (int k = 0; k < BytecodeFlow.slots(type); k++) {
					arguments.add("undef");
				}
			}
		}
		return arguments;
	}

	/**
	 * Writes the module of a method with code.
	 */
	private String module(PDSMethod method) throws InvalidByteCodeException, IOException {
		classFile = method.getPDSClass().getClassFile();
		this.method = method;
		body = new StringBuilder();
		sinks = new LinkedHashSet<String>();
		CodeAttribute code = (CodeAttribute) method.getMethodInfo().findAttribute(CodeAttribute.class);
		List<AbstractInstruction> instructions = method.getInstructionList();
		int[] depths = BytecodeFlow.stackDepths(classFile, instructions);
		int stackSize = code.getMaxStack();
		for (int i = 0; i < instructions.size(); i++) {
			AbstractInstruction inst = instructions.get(i);
			int[] effect = BytecodeFlow.stackEffect(classFile, inst);
			// Declares an s-variable for every depth reached before or after an instruction, even
			// where that goes beyond max_stack.
			stackSize = Math.max(stackSize, Math.max(depths[i], depths[i] - effect[0] + effect[1]));
			label = method.getLabel(inst.getOffset());
			// Resetting this lets each instruction's first statement carry its label.
			labelUsed = false;
			translate(inst, depths[i], effect);
		}
		for (String sink : sinks) {
			// A sink jumps to itself, so a path that reaches it stays there.
			body.append('\t').append(sink).append(": goto ").append(sink).append(";\n");
		}

		StringBuilder out = new StringBuilder();
		String descriptor = method.getDescriptor();
		out.append("module ").append(BytecodeFlow.returnSlots(descriptor) == 0 ? "void " : "int ");
		out.append(method.getFormattedName()).append('(');
		// Instance methods take the receiver as local 0.
		int parameters = method.getParameterCount() + (method.isStatic() ? 0 : 1);
		for (int i = 0; i < parameters; i++) {
			out.append(i == 0 ? "int " : ", int ");
			out.append(variable(method.getLocalName(i), method.getPDSLocalVar(i).getBits()));
		}
		out.append(") {\n");
		List<String> locals = new ArrayList<String>();
		for (int i = parameters; i < code.getMaxLocals(); i++) {
			locals.add(variable(method.getLocalName(i), method.getPDSLocalVar(i).getBits()));
		}
		for (int i = 0; i < stackSize; i++) {
			locals.add(stack(i));
		}
		if (!locals.isEmpty()) {
			out.append("\tint ").append(String.join(", ", locals)).append(";\n");
		}
		out.append(body).append("}\n\n");
		return out.toString();
	}

	/**
	 * Writes the statements of one instruction, the first carrying {@link #label}.
	 *
	 * @param depth the operand stack depth before the instruction
	 * @param effect the slots it pops and pushes
	 */
	private void translate(AbstractInstruction inst, int depth, int[] effect)
			throws InvalidByteCodeException, IOException {
		int opcode = inst.getOpcode();
		String ptr = info.getHeapPtrName();
		switch (opcode) {
		// These leave the value unchanged, and checkcast checks nothing.
		case 0: case 145: case 146: case 147: case 192: // nop, i2b, i2c, i2s, checkcast
			statement("skip;");
			break;
		case 1: // aconst_null
			change(depth, 0, "0");
			break;
		case 2: case 3: case 4: case 5: case 6: case 7: case 8: // iconst_m1..iconst_5
			// iconst_m1 is opcode 2, so this pushes -1 to 5. With 4 bits, -1 is written as 15.
			change(depth, 0, number(opcode - 3));
			break;
		case 16: // bipush
			change(depth, 0, number(((ImmediateByteInstruction) inst).getImmediateByte()));
			break;
		case 17: // sipush
			change(depth, 0, number(((ImmediateShortInstruction) inst).getImmediateShort()));
			break;
		case 18: // ldc
			ldc(inst, ((ImmediateByteInstruction) inst).getImmediateByte(), depth, effect);
			break;
		case 19: // ldc_w
			ldc(inst, ((ImmediateShortInstruction) inst).getImmediateShort(), depth, effect);
			break;
		case 21: case 22: case 23: case 24: case 25: // iload, lload, fload, dload, aload
		case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35:
		case 36: case 37: case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45: {
			// Opcodes 26 to 45 are the _0 to _3 forms, four per type, so (opcode - 26) % 4 is the
			// local: aload_2 (44) gives 2.
			int index = opcode <= 25 ? ((ImmediateByteInstruction) inst).getImmediateByte() : (opcode - 26) % 4;
			String[] values = new String[effect[1]];
			for (int k = 0; k < values.length; k++) {
				// A two-slot load puts local index in s0 and index + 1 in s1.
				values[k] = method.getLocalName(index + k);
			}
			change(depth, 0, values);
			break;
		}
		case 54: case 55: case 56: case 57: case 58: // istore, lstore, fstore, dstore, astore
		case 59: case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68:
		case 69: case 70: case 71: case 72: case 73: case 74: case 75: case 76: case 77: case 78: {
			// The same scheme for 59 to 78: istore_1 (60) gives 1.
			int index = opcode <= 58 ? ((ImmediateByteInstruction) inst).getImmediateByte() : (opcode - 59) % 4;
			List<String> parts = new ArrayList<String>();
			for (int k = 0; k < effect[0]; k++) {
				// Mirrors the load: s0 goes to local index and s1 to index + 1.
				parts.add(method.getLocalName(index + k) + " = " + stack(k));
			}
			parts.addAll(stackChange(depth, effect[0]));
			statement(assignment(parts));
			break;
		}
		// laload (47) and daload (49) are not listed, so they go to unsupported. Elements sit at
		// heap[ref + 1 + index], after the length cell.
		case 46: case 48: case 50: case 51: case 52: case 53: // iaload, faload, aaload, baload, caload, saload
			guarded(nullCheck(stack(1)) + indexCheck(stack(1), stack(0)),
					assignment(stackChange(depth, 2, heap(stack(1) + " + 1 + " + stack(0)))));
			break;
		case 79: case 81: case 83: case 84: case 85: case 86: { // iastore, fastore, aastore..sastore
			List<String> parts = new ArrayList<String>();
			parts.add(heap(stack(2) + " + 1 + " + stack(1)) + " = " + stack(0));
			parts.addAll(stackChange(depth, 3));
			guarded(nullCheck(stack(2)) + indexCheck(stack(2), stack(1)), assignment(parts));
			break;
		}
		case 87: case 88: case 89: case 90: case 91: case 92: case 93: case 94: case 95: { // pop..swap
			// For example, dup_x1 (90) pops 2 and pushes "010", which is old s0, s1, s0 with the
			// top first.
			String shuffle = SHUFFLES[opcode - 87];
			String[] values = new String[shuffle.length()];
			for (int k = 0; k < values.length; k++) {
				values[k] = stack(shuffle.charAt(k) - '0');
			}
			change(depth, effect[0], values);
			break;
		}
		case 96: case 100: case 104: case 108: case 112: // iadd, isub, imul, idiv, irem
			// The opcodes are 4 apart, so (opcode - 96) / 4 picks the operator: irem (112) gives
			// %. s1 is the left operand.
			change(depth, 2, stack(1) + " " + ARITHMETIC[(opcode - 96) / 4] + " " + stack(0));
			break;
		case 126: case 128: case 130: // iand, ior, ixor
			change(depth, 2, stack(1) + " " + (opcode == 126 ? "&" : opcode == 128 ? "|" : "^") + " " + stack(0));
			break;
		case 120: case 122: case 124: // ishl, ishr, iushr: values are unsigned, so both right shifts are logical
			// Only the low 5 bits of the shift count are used.
			change(depth, 2, stack(1) + (opcode == 120 ? " << (" : " >> (") + stack(0) + " & 31)");
			break;
		case 116: // ineg
			change(depth, 1, "-" + stack(0));
			break;
		case 132: { // iinc
			IncrementInstruction increment = (IncrementInstruction) inst;
			String local = method.getLocalName(increment.getImmediateByte());
			int constant = increment.getIncrementConst();
			// A negative increment is written as a subtraction: -1 gives local = local - 1.
			statement(local + " = " + local + (constant < 0 ? " - " + -constant : " + " + constant) + ";");
			break;
		}
		case 153: case 154: case 155: case 156: case 157: case 158: // ifeq..ifle
			branch(depth, effect, stack(0) + " " + COMPARATORS[opcode - 153] + " 0", (BranchInstruction) inst);
			break;
		case 159: case 160: case 161: case 162: case 163: case 164: case 165: case 166: // if_icmpeq..if_acmpne
			// The % 6 makes if_acmpeq (165) and if_acmpne (166) reuse == and !=.
			branch(depth, effect, stack(1) + " " + COMPARATORS[(opcode - 159) % 6] + " " + stack(0),
					(BranchInstruction) inst);
			break;
		case 198: case 199: // ifnull, ifnonnull
			branch(depth, effect, stack(0) + (opcode == 198 ? " == 0" : " != 0"), (BranchInstruction) inst);
			break;
		case 167: case 200: // goto, goto_w
			statement("goto " + target(inst, ((BranchInstruction) inst).getBranchOffset()) + ";");
			break;
		case 170: case 171: // tableswitch, lookupswitch
			tableSwitch(inst, depth);
			break;
		case 173: case 175: // lreturn, dreturn
			logger.warn("Unsupported instruction " + inst.getOpcodeVerbose() + " at " + label
					+ ": returns an undefined value");
			statement("return " + stack(0) + ";");
			break;
		case 172: case 174: case 176: // ireturn, freturn, areturn
			statement("return " + stack(0) + ";");
			break;
		case 177: // return
			statement("return;");
			break;
		case 178: case 179: case 180: case 181: // getstatic, putstatic, getfield, putfield
			field(inst, depth, effect);
			break;
		case 182: case 183: case 184: case 185: // invokevirtual, invokespecial, invokestatic, invokeinterface
			invoke(inst, depth, effect);
			break;
		case 187: { // new
			String className = PDSInst.getNewedClassName(classFile, inst);
			// An object of a class outside the model is never allocated, and null is pushed
			// instead.
			if (!classes.containsKey(className)) {
				change(depth, 0, "0");
				break;
			}
			// One header cell holds the class id, and the fields follow it.
			int size = info.getClassSize(className) + 1;
			List<String> parts = new ArrayList<String>();
			parts.add(heap(ptr) + " = " + classIds.get(className));
			parts.addAll(stackChange(depth, 0, ptr));
			parts.add(ptr + " = " + ptr + " + " + size);
			guarded(heapCheck(String.valueOf(size)), assignment(parts));
			break;
		}
		case 188: case 189: // newarray, anewarray
			newArray(depth);
			break;
		case 197: // multianewarray
			// Only one- and two-dimensional multianewarray instructions are modelled; other
			// dimension counts go to unsupported.
			if (effect[0] == 1) {
				newArray(depth);
			}
			else if (effect[0] == 2) {
				newMultiArray(depth);
			}
			else {
				unsupported(inst, depth, effect);
			}
			break;
		case 190: // arraylength
			guarded(nullCheck(stack(0)), assignment(stackChange(depth, 1, heap(stack(0)))));
			break;
		case 191: // athrow
			// Exception handlers are not consulted, so every athrow ends in the general sink.
			statement("goto " + sink(info.getLabelGeneralException()) + ";");
			break;
		case 193: // instanceof
			instanceOf(inst, depth);
			break;
		default:
			unsupported(inst, depth, effect);
			break;
		}
	}

	/**
	 * Pushes an int constant, a string constant (allocated by its first ldc, its global holding
	 * the address after that) or, for a class constant, 0.
	 */
	private void ldc(AbstractInstruction inst, int index, int depth, int[] effect)
			throws InvalidByteCodeException {
		CPInfo[] pool = classFile.getConstantPool();
		CPInfo constant = pool[index];
		if (constant instanceof ConstantIntegerInfo) {
			change(depth, 0, number(((ConstantIntegerInfo) constant).getInt()));
		}
		else if (constant instanceof ConstantClassInfo) {
			change(depth, 0, "0");
		}
		else if (constant instanceof ConstantStringInfo) {
			String value = ((ConstantUtf8Info) pool[((ConstantStringInfo) constant).getStringIndex()]).getString();
			String global = stringGlobals.get(value);
			if (global == null) {
				// Equal string values share one global. The globals are named str0, str1, ... in
				// order of first ldc.
				global = "str" + stringGlobals.size();
				stringGlobals.put(value, global);
			}
			String ptr = info.getHeapPtrName();
			// Only the length cell is written, and the character cells are just reserved.
			int size = value.length() + 1;
			List<String> allocation = new ArrayList<String>();
			allocation.add(heap(ptr) + " = " + value.length());
			allocation.add(global + " = " + ptr);
			allocation.add(ptr + " = " + ptr + " + " + size);
			allocation.addAll(stackChange(depth, 0, ptr));
			// A global of 0 means the string is not allocated yet. Once it is set, every later ldc
			// of the same value pushes the same address.
			statement("if :: " + global + " == 0 && " + size + " > " + free() + " -> goto "
					+ sink(info.getLabelHeapOverflow()) + "; :: " + global + " == 0 -> " + assignment(allocation)
					+ " :: else -> " + assignment(stackChange(depth, 0, global)) + " fi;");
		}
		else {
			unsupported(inst, depth, effect);
		}
	}

	/**
	 * Writes a conditional branch: the label's configuration still holds the operands, both ways
	 * pop them.
	 */
	private void branch(int depth, int[] effect, String condition, BranchInstruction inst) {
		// The guard reads the operands before either branch's assignment pops them.
		String pop = assignment(stackChange(depth, effect[0]));
		statement("if :: " + condition + " -> " + pop + " goto " + target(inst, inst.getBranchOffset())
				+ "; :: else -> " + pop + " fi;");
	}

	/**
	 * Writes a tableswitch or lookupswitch as a chain of guards on the popped key.
	 */
	private void tableSwitch(AbstractInstruction inst, int depth) {
		String pop = assignment(stackChange(depth, 1));
		StringBuilder out = new StringBuilder("if ");
		int defaultOffset;
		if (inst instanceof TableSwitchInstruction) {
			TableSwitchInstruction table = (TableSwitchInstruction) inst;
			int[] jumps = table.getJumpOffsets();
			for (int k = 0; k < jumps.length; k++) {
				// Keys are reduced modulo 2^bits like every other constant.
				out.append(":: ").append(stack(0)).append(" == ").append(number(table.getLowByte() + k))
						.append(" -> ").append(pop).append(" goto ").append(target(inst, jumps[k])).append("; ");
			}
			defaultOffset = table.getDefaultOffset();
		}
		else {
			LookupSwitchInstruction lookup = (LookupSwitchInstruction) inst;
			for (MatchOffsetPair pair : lookup.getMatchOffsetPairs()) {
				out.append(":: ").append(stack(0)).append(" == ").append(number(pair.getMatch()))
						.append(" -> ").append(pop).append(" goto ").append(target(inst, pair.getOffset()))
						.append("; ");
			}
			defaultOffset = lookup.getDefaultOffset();
		}
		out.append(":: else -> ").append(pop).append(" goto ").append(target(inst, defaultOffset)).append("; fi;");
		statement(out.toString());
	}

	/**
	 * Reads or writes a static field (a global) or an instance field (heap[ref + 1 + offset]).
	 * Fields of classes outside the model read as undef and are not written.
	 */
	private void field(AbstractInstruction inst, int depth, int[] effect) throws InvalidByteCodeException {
		int opcode = inst.getOpcode();
		String[] names = BytecodeUtils.getReferencedName(classFile, inst);
		boolean isStatic = opcode == 178 || opcode == 179;
		String global = isStatic ? staticFieldGlobal(names) : null;
		int offset = isStatic ? -1 : fieldOffset(names);
		// A field that no included class declares reads as undef, and a write to it only pops.
		if (global == null && offset < 0) {
			undefined(depth, effect);
		}
		else if (BytecodeFlow.slots(names[2]) == 2) {
			unsupported(inst, depth, effect);
		}
		else if (opcode == 178) {
			change(depth, 0, global);
		}
		else if (opcode == 179) {
			List<String> parts = new ArrayList<String>();
			parts.add(global + " = " + stack(0));
			parts.addAll(stackChange(depth, 1));
			statement(assignment(parts));
		}
		else if (opcode == 180) {
			// The + 1 skips the class id cell.
			guarded(nullCheck(stack(0)), assignment(stackChange(depth, 1, heap(stack(0) + " + " + (offset + 1)))));
		}
		else {
			List<String> parts = new ArrayList<String>();
			parts.add(heap(stack(1) + " + " + (offset + 1)) + " = " + stack(0));
			parts.addAll(stackChange(depth, 2));
			guarded(nullCheck(stack(1)), assignment(parts));
		}
	}

	/**
	 * Returns the global of a static field, looked up from the referenced class through its
	 * included superclasses, or null if no included class declares it.
	 */
	private String staticFieldGlobal(String[] names) throws InvalidByteCodeException {
		PDSClass pdsClass = classes.get(names[0]);
		while (pdsClass != null) {
			for (PDSField field : pdsClass.getStaticFieldList()) {
				if (field.getName().equals(names[1])) {
					return field.getGlobalName();
				}
			}
			pdsClass = classes.get(pdsClass.getClassFile().getSuperClassName());
		}
		return null;
	}

	/**
	 * Returns the index of an instance field among the instance fields of its object (superclass
	 * fields first), or -1 if no included class declares it.
	 */
	private int fieldOffset(String[] names) throws InvalidByteCodeException {
		PDSClass pdsClass = classes.get(names[0]);
		while (pdsClass != null) {
			List<PDSField> fields = pdsClass.getNonStaticFieldList();
			for (int k = 0; k < fields.size(); k++) {
				if (fields.get(k).getName().equals(names[1])) {
					// Superclass fields come first. With 2 inherited fields and 3 own fields, own
					// field k = 1 sits at 5 - 3 + 1 = 3.
					return info.getClassSize(pdsClass.getName()) - pdsClass.size() + k;
				}
			}
			pdsClass = classes.get(pdsClass.getClassFile().getSuperClassName());
		}
		return -1;
	}

	/**
	 * Writes a method call. Static and special calls go to the named included method; virtual and
	 * interface calls dispatch on the receiver's class id over the included classes that can
	 * receive them. Calls that reach no included code pop their arguments and push undef.
	 */
	private void invoke(AbstractInstruction inst, int depth, int[] effect)
			throws InvalidByteCodeException, IOException {
		int opcode = inst.getOpcode();
		String[] names = BytecodeUtils.getReferencedName(classFile, inst);
		int pops = effect[0];
		int pushes = effect[1];
		String[] arguments = new String[pops];
		for (int k = 0; k < pops; k++) {
			// The deepest popped slot is the first argument: with 3 slots, the arguments are s2,
			// s1, s0.
			arguments[k] = stack(pops - 1 - k);
		}
		// The result goes straight into s0 inside the call statement.
		String result = pushes > 0 ? stack(0) + " = " : "";
		String call;
		if (opcode == 183 || opcode == 184) {
			PDSClass pdsClass = classes.get(names[0]);
			PDSMethod target = pdsClass == null ? null : pdsClass.getMethod(names[1], names[2]);
			if (target == null || target.getInstructionList().isEmpty()) {
				undefined(depth, effect);
				return;
			}
			call = result + call(target.getFormattedName(), Arrays.asList(arguments));
			// Constructor calls are not null-checked, but other invokespecial calls are.
			if (opcode == 183 && !names[1].equals("<init>")) {
				call = guard(nullCheck(arguments[0]), call);
			}
		}
		else {
			StringBuilder dispatch = new StringBuilder();
			for (PDSClass pdsClass : classes.values()) {
				PDSMethod target = implementation(pdsClass, names[1], names[2]);
				// Only included classes that are instances of the referenced type and run included
				// code get a branch. A receiver with any other id takes the else branch.
				if (target != null && isInstanceOf(pdsClass.getName(), names[0])) {
					dispatch.append(":: ").append(heap(arguments[0])).append(" == ")
							.append(classIds.get(pdsClass.getName())).append(" -> ").append(result)
							.append(call(target.getFormattedName(), Arrays.asList(arguments))).append(' ');
				}
			}
			if (dispatch.length() == 0) {
				undefined(depth, effect);
				return;
			}
			call = "if " + nullCheck(arguments[0]) + dispatch + ":: else -> "
					+ (pushes > 0 ? stack(0) + " = undef;" : "skip;") + " fi;";
		}
		if (pops == 0) {
			// With nothing popped, the stack is shifted up first, so writing the result to s0 does
			// not destroy the old top.
			List<String> room = stackChange(depth, 0, new String[pushes]);
			if (!room.isEmpty()) {
				statement(assignment(room));
			}
			statement(call);
		}
		else {
			// With arguments, the call comes first because it reads them from the stack. The slots
			// below the arguments then move down under the result.
			statement(call);
			String[] results = new String[pushes];
			if (pushes > 0) {
				results[0] = stack(0);
			}
			List<String> rest = stackChange(depth, pops, results);
			if (!rest.isEmpty()) {
				statement(assignment(rest));
			}
		}
	}

	/**
	 * Returns the included method that a virtual call on an object of a class runs: the class's own
	 * or inherited declaration, or null if that declaration is not included, has no code, or lies
	 * outside the model.
	 */
	private PDSMethod implementation(PDSClass pdsClass, String name, String descriptor)
			throws InvalidByteCodeException {
		while (pdsClass != null) {
			// The nearest declaration decides, even if it is not included or has no code, and the
			// search stops there.
			if (pdsClass.getClassFile().getMethod(name, descriptor) != null) {
				PDSMethod method = pdsClass.getMethod(name, descriptor);
				return method == null || method.getInstructionList().isEmpty() ? null : method;
			}
			// Only included superclasses are searched.
			pdsClass = classes.get(pdsClass.getClassFile().getSuperClassName());
		}
		return null;
	}

	/**
	 * Tells whether objects of a class are instances of a class or interface: the class itself, a
	 * superclass or an implemented interface.
	 */
	private boolean isInstanceOf(String className, String type) throws InvalidByteCodeException, IOException {
		if (info.getImplementedInterfaces(className).contains(type)) {
			return true;
		}
		String name = className;
		while (name != null) {
			if (name.equals(type)) {
				return true;
			}
			name = getSuperClassName(name);
		}
		return false;
	}

	/**
	 * Returns the superclass of a class, reading the class file of a class outside the model once.
	 */
	private String getSuperClassName(String className) throws InvalidByteCodeException, IOException {
		PDSClass pdsClass = classes.get(className);
		if (pdsClass != null) {
			return pdsClass.getClassFile().getSuperClassName();
		}
		// Uses containsKey rather than get, so a class file that can't be found is also looked up
		// only once.
		if (!outsideClassFiles.containsKey(className)) {
			outsideClassFiles.put(className, PDSInfo.findClassFile(className));
		}
		ClassFile outside = outsideClassFiles.get(className);
		return outside == null ? null : outside.getSuperClassName();
	}

	/**
	 * Pushes 1 if the popped reference is not null and its class id belongs to an included class
	 * that is an instance of the instruction's type, else 0.
	 */
	private void instanceOf(AbstractInstruction inst, int depth) throws InvalidByteCodeException, IOException {
		String type = classFile.getConstantPoolEntryName(((ImmediateShortInstruction) inst).getImmediateShort());
		List<String> tests = new ArrayList<String>();
		for (PDSClass pdsClass : classes.values()) {
			if (isInstanceOf(pdsClass.getName(), type)) {
				tests.add(heap(stack(0)) + " == " + classIds.get(pdsClass.getName()));
			}
		}
		// A null reference gives 0 because of the s0 != 0 test.
		change(depth, 1, tests.isEmpty() ? "0" : stack(0) + " != 0 && (" + String.join(" || ", tests) + ")");
	}

	/**
	 * Allocates an array of s0 elements: heap[ptr] holds the length, ptr is pushed and advanced.
	 */
	private void newArray(int depth) {
		String ptr = info.getHeapPtrName();
		List<String> parts = new ArrayList<String>();
		parts.add(heap(ptr) + " = " + stack(0));
		parts.addAll(stackChange(depth, 1, ptr));
		// In the parallel assignment, heap[ptr] and s0 take the old ptr, and ptr then moves past
		// length + 1 cells.
		parts.add(ptr + " = " + ptr + " + " + stack(0) + " + 1");
		guarded(heapCheck(stack(0) + " + 1"), assignment(parts));
	}

	/**
	 * Allocates a two-dimensional array of s1 arrays of s0 elements: the outer array at ptr, then
	 * the inner arrays, each outer cell pointing at its inner array.
	 */
	private void newMultiArray(int depth) {
		String ptr = info.getHeapPtrName();
		String outer = stack(1);
		String inner = stack(0);
		// For example, outer 2 and inner 3 give 2 + 1 + 2 * 4 = 11 cells.
		String size = outer + " + 1 + " + outer + " * (" + inner + " + 1)";
		// Only this first statement checks the heap, and ptr stays at the outer array until the
		// last statement.
		guarded(heapCheck(size), heap(ptr) + " = " + outer + ";");
		// The loop bound caps the outer cells written at heapSize - 2.
		for (int k = 0; k < info.getHeapSize() - 2; k++) {
			// Inner array k starts after the outer array's outer + 1 cells and k * (inner + 1)
			// further cells. For outer 2 and inner 3, that is ptr + 3 and ptr + 7.
			String address = ptr + " + " + outer + " + 1" + (k == 0 ? "" : " + " + k + " * (" + inner + " + 1)");
			statement("if :: " + k + " < " + outer + " -> " + heap(ptr + " + " + (k + 1)) + " = " + address + ", "
					+ heap(address) + " = " + inner + "; :: else -> skip; fi;");
		}
		List<String> parts = stackChange(depth, 2, ptr);
		parts.add(ptr + " = " + ptr + " + " + size);
		statement(assignment(parts));
	}

	/**
	 * Logs an instruction that the translation does not model and gives its results undef.
	 */
	private void unsupported(AbstractInstruction inst, int depth, int[] effect) {
		logger.warn("Unsupported instruction " + inst.getOpcodeVerbose() + " at " + label
				+ ": its result is undefined");
		undefined(depth, effect);
	}

	/**
	 * Pops an instruction's operands and pushes undef for its results.
	 */
	private void undefined(int depth, int[] effect) {
		String[] values = new String[effect[1]];
		Arrays.fill(values, "undef");
		change(depth, effect[0], values);
	}

	/**
	 * Writes the stack change of {@link #stackChange(int, int, String...)} as one statement.
	 */
	private void change(int depth, int pops, String... pushed) {
		statement(assignment(stackChange(depth, pops, pushed)));
	}

	/**
	 * Returns the parallel assignments that pop slots from a stack of the given depth and then push
	 * values, the first one ending on top (a null value stands for 0). The values read the stack as
	 * it was; slots above the new depth are set to 0. Assignments that change nothing are left out.
	 */
	private List<String> stackChange(int depth, int pops, String... pushed) {
		List<String> parts = new ArrayList<String>();
		int newDepth = depth - pops + pushed.length;
		// Runs up to the larger depth so that slots freed above the new depth are zeroed too.
		for (int j = 0; j < Math.max(depth, newDepth); j++) {
			String value;
			if (j < pushed.length) {
				value = pushed[j] == null ? "0" : pushed[j];
			}
			else if (j < newDepth) {
				// For example, with depth 3, 2 pops and one push x: s0 = x, s1 = s2, s2 = 0.
				value = stack(j - pushed.length + pops);
			}
			else {
				value = "0";
			}
			// Assignments of a slot to itself are dropped.
			if (!value.equals(stack(j))) {
				parts.add(stack(j) + " = " + value);
			}
		}
		return parts;
	}

	/**
	 * Writes a statement; it carries the current label if no statement has carried it yet.
	 */
	private void statement(String text) {
		body.append('\t');
		if (!labelUsed) {
			body.append(label).append(": ");
			labelUsed = true;
		}
		body.append(text).append('\n');
	}

	/**
	 * Writes an action behind checks (guards that jump to sinks); without checks, just the action.
	 */
	private void guarded(String checks, String action) {
		statement(guard(checks, action));
	}

	/**
	 * Returns an action behind checks (guards that jump to sinks); without checks, just the action.
	 */
	private static String guard(String checks, String action) {
		return checks.isEmpty() ? action : "if " + checks + ":: else -> " + action + " fi;";
	}

	/**
	 * Returns a guard that jumps to the sink of the current label with the given prefix.
	 */
	private String check(String condition, String prefix) {
		return ":: " + condition + " -> goto " + sink(prefix) + "; ";
	}

	/**
	 * Returns the guard of an allocation of the given size that does not fit.
	 */
	private String heapCheck(String size) {
		return check(size + " > " + free(), info.getLabelHeapOverflow());
	}

	/**
	 * Returns the guard of a null reference, or nothing if null pointers are not checked.
	 */
	private String nullCheck(String reference) {
		return info.isCheckForNullPointerExceptions() ? check(reference + " == 0", info.getLabelNPE()) : "";
	}

	/**
	 * Returns the guard of an array index out of bounds, or nothing if indexes are not checked.
	 */
	private String indexCheck(String array, String index) {
		return info.isCheckForIndexOutOfBounds()
				? check(index + " >= " + heap(array), info.getLabelIndexOutOfBounds()) : "";
	}

	/**
	 * Returns the sink with the given prefix before the current label, adding it to the module.
	 */
	private String sink(String prefix) {
		// Gives one sink per kind and instruction, and the set makes each one written only once.
		String sink = prefix + label;
		sinks.add(sink);
		return sink;
	}

	/**
	 * Returns the free heap cells as an expression.
	 */
	private String free() {
		return info.getHeapSize() + " - " + info.getHeapPtrName();
	}

	private String heap(String index) {
		return info.getHeapName() + "[" + index + "]";
	}

	private String stack(int i) {
		return info.stackIndex(i);
	}

	/**
	 * Returns an int value reduced modulo 2^bits.
	 */
	private String number(long value) {
		// floorMod keeps negative values in range: -1 with 4 bits gives 15.
		return String.valueOf(Math.floorMod(value, 1L << info.getBits()));
	}

	/**
	 * Returns the label of the instruction at an offset relative to another instruction.
	 */
	private String target(AbstractInstruction inst, int relativeOffset) {
		return method.getLabel(inst.getOffset() + relativeOffset);
	}

	/**
	 * Returns parallel assignments as one statement, or skip if there are none.
	 */
	private static String assignment(List<String> parts) {
		return parts.isEmpty() ? "skip;" : String.join(", ", parts) + ";";
	}

	private static String call(String module, List<String> arguments) {
		return module + "(" + String.join(", ", arguments) + ");";
	}

	/**
	 * Returns a variable declaration: the name and, unless it is 0 (the default), the bit width.
	 */
	private static String variable(String name, int bits) {
		return bits == 0 ? name : name + "(" + bits + ")";
	}
}
