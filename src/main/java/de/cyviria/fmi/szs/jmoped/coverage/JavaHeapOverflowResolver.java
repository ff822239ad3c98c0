package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSInfo;
import de.cyviria.fmi.szs.jmoped.PDSInst;

import org.apache.log4j.Logger;
import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.ImmediateByteInstruction;
import org.gjt.jclasslib.bytecode.MultianewarrayInstruction;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.constants.ConstantStringInfo;
import org.gjt.jclasslib.structures.constants.ConstantUtf8Info;

/**
 * This class can compute the number of missing heap fields, if a heap overflow occured.
 */
public class JavaHeapOverflowResolver {

	private static Logger logger = Logger.getLogger(JavaHeapOverflowResolver.class);

	/**
	 * Missing fields are the size of the failing allocation minus the free space h.length - ptr.
	 */
	public static int getMissingHeapFields(CoverageResult result, Transition t)
			throws InvalidByteCodeException {
		IntConfig config = TraceGenerator.getTraceConfig(result, t);
		PDSInfo info = result.getPDS().getInfo();

		// get the last config
		while (config.getNextConfig() != null) {
			config = config.getNextConfig();
		}

		// The heap overflow label prefix must be stripped before the method lookup. extractOffset
		// below works on the full symbol.
		CoverageMethod method = CoverageUtils.getMethod(result.getMethods(), CoverageUtils
				.stripLabelPrefix(config.getStackSymbol(), info.getLabelHeapOverflow()));

		int pc = CoverageUtils.extractOffset(config.getStackSymbol());
		AbstractInstruction inst = method.getInstruction(pc).getInstruction();

		// get current heap pointer
		IntVariable ptr = JavaMethodArgumentsResolver.findVariable(config.getGlobalVariables(), info
				.getHeapPtrName());
		IntVariable heap = JavaMethodArgumentsResolver.findVariable(config.getGlobalVariables(), info
				.getHeapName());

		// get size of instruction
		ClassFile classFile = method.getMethod().getMethodInfo().getClassFile();
		int size = getSize(classFile, inst, config, info);

		// With heap.length = 10 and ptr = 8, a new object of size 4 misses 4 - (10 - 8) = 2 cells.
		int freeSpace = heap.arrayValue().length - ptr.intValue();
		return size - freeSpace;
	}

	private static int getSize(ClassFile classFile, AbstractInstruction inst, IntConfig config,
			PDSInfo info) throws InvalidByteCodeException {
		int size;
		// The opcodes are 187 NEW, 188 NEWARRAY, 189 ANEWARRAY, 197 MULTIANEWARRAY and 18 LDC.
		// Every size includes one field for the object id, and any other instruction throws
		// IllegalStateException.
		if (inst.getOpcode() == 187) {
			String className = PDSInst.getNewedClassName(classFile, inst);
			size = info.getClassSize(className) + 1; // add 1 for object id;
		} else if (inst.getOpcode() == 188 || inst.getOpcode() == 189) {

			// size = arraysize (top of stack at this config) + 1 for
			// object id
			IntVariable s0 = JavaMethodArgumentsResolver.findVariable(config.getStackVariables(),
					info.stackIndex(0));
			// The element count is read from stack index 0, so new int[6] needs 6 + 1 = 7 fields.
			size = s0.intValue() + 1;
		} else if (inst.getOpcode() == 197) {
			MultianewarrayInstruction ma = (MultianewarrayInstruction) inst;
			int dim = ma.getDimensions();
			int[] sizes = new int[dim];
			// get the sizes defined in stack; it's the last n values on the
			// stack where n = dim
			for (int i = 0; i < dim; i++) {
				IntVariable stackVariable = JavaMethodArgumentsResolver.findVariable(
						config.getStackVariables(), info.stackIndex(i));
				sizes[i] = stackVariable.intValue();
			}
			size = getMultiArraySize(sizes);
		} else if (inst.getOpcode() == 18) {
			// string constant: its characters plus 1 for the object id
			ImmediateByteInstruction instruction = (ImmediateByteInstruction) inst;
			// LDC carries a one-byte index, and that constant pool entry must be a string
			// constant.
			int index = instruction.getImmediateByte();
			CPInfo[] constants = classFile.getConstantPool();
			ConstantStringInfo cinfo = (ConstantStringInfo) constants[index];
			ConstantUtf8Info cuInfo = (ConstantUtf8Info) constants[cinfo.getStringIndex()];
			logger.debug("cuInfo.getString(): " + cuInfo.getString());
			int length = cuInfo.getString().length();
			logger.debug("cuInfo.getString().length(): " + cuInfo.getString().length());
			size = length + 1; // same as with object id for objects
		} else {
			throw new IllegalStateException(
					"No size could be determinted for instruction of type "
							+ inst.getOpcodeVerbose());
		}
		return size;
	}

	/**
	 * Each level costs its length plus one id, times the number of arrays at that level. For
	 * {2,2}: i=1 gives 1*(2+1) = 3 and i=0 gives 2*(2+1) = 6, 9 in total.
	 */
	static int getMultiArraySize(int[] sizes) {
		int dim = sizes.length;

		int size = 0;
		for (int i = dim - 1; i >= 0; i--) {

			int product = 1;
			for (int j = dim - 1; j > i; j--) {
				product = product * sizes[j];
			}
			size = size + product * (sizes[i] + 1);
		}
		return size;
	}
}
