package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.BytecodeUtils;
import de.cyviria.fmi.szs.jmoped.PDSInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.bytecode.BranchInstruction;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * This class tries toguess the comparison statements that are used for assertion.
 * <p>
 * 
 * Currently we expect an assertion to either use only one comparison ( assert i < 0) (return IRETURN
 * / ARETURN) or multiple comparisons ( assert i < 0 || i == i && i > 0 ) (return * ICONST_0 /
 * ICONST_1 IRETURN)
 * 
 */
public class JavaAssertionExpressionResolver {

	/**
	 * Guess the assertion expression from the given transition.
	 * <p>
	 * This method may inverse the original comparison statement because we do not only have the
	 * variable assignments from the PDS, but also a branch decision of the last conditional
	 * instruction on the current line.
	 * 
	 * @param result
	 * @param transition
	 */
	public static String getFailedAssertionExpression(CoverageResult result,
			Transition transition) throws InvalidByteCodeException {

		// get the last config
		IntConfig config = getLastConfig(result, transition);
		// The stack symbol of the last config names the method, and extractOffset reads the
		// program counter from it, so the config must lie in the method where the assertion
		// failed.
		CoverageMethod method = CoverageUtils.getMethod(result.getMethods(), config.getStackSymbol());

		// start on line with last conditional instruction
		InstructionConfigPair[] pairs = getComparisons(config, method);
		// pairs come from the executed trace and carry the values, while comparisons come from the
		// static code of the line and only supply the jump structure, so the two arrays can differ
		// in length.
		BranchInstruction[] comparisons = getBranchInstructions(config, method);

		PDSInfo info = result.getPDS().getInfo();

		// No comparison besides the assertionsDisabled check was recorded, as with assert false.
		if (pairs.length == 0) {
			return Boolean.FALSE.toString();
		} else if (pairs.length == 1) {
			// isOr is true for zero or one element, so a line with a single comparison prints it
			// without negation, and isAnd is never reached with an empty array.
			if (isOr(comparisons)) {
				return getComparison(pairs[0], false, info);
			} else if (isAnd(comparisons)) {
				return getComparison(pairs[0], true, info);
			} else {
				return createMixedExpression(pairs, comparisons, info);
			}
		}
		// if we have only AND compares, all but the last comparison are inverted,
		// the last one is taken as it is
		// assert i < 5 && i != 5 && i > 5
		else if (isAnd(comparisons)) {
			// Negating all but the last comparison reproduces the source operators: test1's assert
			// i != 5 && i != 5 && i < 0 yields "0 != 5 && 0 != 5 && 0 < 0".
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < pairs.length - 1; i++) {
				b.append(getComparison(pairs[i], true, info));
				b.append(" && ");
			}
			b.append(getComparison(pairs[pairs.length - 1], false, info));
			return b.toString();
		}
		// if we have only OR compares, every comparison is taken as it is
		// assert i < 5 || i != 5 || i > 5
		else if (isOr(comparisons)) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < pairs.length - 1; i++) {
				b.append(getComparison(pairs[i], false, info));
				b.append(" || ");
			}
			b.append(getComparison(pairs[pairs.length - 1], false, info));
			return b.toString();
		}
		// we have a mix of AND and OR conditions:
		// assert i !=5 || i < 5 && i != 5 || i > 5
		else {
			return createMixedExpression(pairs, comparisons, info);
		}

	}

	private static String createMixedExpression(InstructionConfigPair[] pairs,
			BranchInstruction[] comparisons, PDSInfo info) {
		// if node is true, we need the inverse expressions but with different
		// operators than standard (AND instead of OR)
		StringBuilder expr = new StringBuilder();
		// the last expression already jumps to the next part of the expression
		int maxJumpTarget = getMaxJumpTarget(comparisons);

		// A comparison jumping short of the farthest target stays inside the expression and is
		// printed negated. One reaching the farthest target is printed as it is and joined with
		// ||.
		for (int i = 0; i < pairs.length; i++) {
			BranchInstruction b = pairs[i].instruction;
			int branchTarget = b.getOffset() + b.getBranchOffset();
			if (branchTarget < maxJumpTarget) {
				expr.append(getComparison(pairs[i], true, info));
				// a || is only needed, if we are not in the last statement
				// and if the next statement jumps to the location AFTER
				// THIS then this is an And
				if (i < pairs.length - 1) {
					// or
					if (branchTarget < pairs[i + 1].instruction.getOffset()) {
						expr.append(" || ");
					}
					// and
					else {
						expr.append(" && ");
					}
				}
			} else {
				expr.append(getComparison(pairs[i], false, info));
				// a || is needed, if we are not in the last statement
				if (i < pairs.length - 1) {
					expr.append(" || ");
				}
			}
		}
		return expr.toString();
	}

	private static int getMaxJumpTarget(BranchInstruction[] comparisons) {
		// -1 is the result for an empty array.
		int maxJumpTarget = -1;
		for (BranchInstruction b : comparisons) {
			maxJumpTarget = Math.max(maxJumpTarget, b.getOffset() + b.getBranchOffset());
		}
		return maxJumpTarget;
	}

	/**
	 * Printed as "stack+1 op stack+0", or "stack+0 op 0" for a zero comparison, using the values
	 * of the config in which the branch executed.
	 */
	private static String getComparison(InstructionConfigPair pair, boolean negate, PDSInfo info) {
		IntConfig config = pair.config;
		BranchInstruction instruction = pair.instruction;
		IntVariable s0 = JavaMethodArgumentsResolver.findVariable(config.getStackVariables(), info
				.getStackName()
				+ 0);
		IntVariable s1 = JavaMethodArgumentsResolver.findVariable(config.getStackVariables(), info
				.getStackName()
				+ 1);
		int value1;
		int value2;
		if (isZeroComparison(instruction)) {
			value2 = 0;
			value1 = s0.intValue();
		} else {
			value2 = s0.intValue();
			value1 = s1.intValue();
		}
		StringBuilder s = new StringBuilder();
		s.append(value1);
		s.append(' ');
		s.append(negate ? getInverseComparator(instruction) : getComparator(instruction));
		s.append(' ');
		s.append(value2);
		return s.toString();

	}

	/**
	 * comparisons must not be empty. It counts as AND when the last comparison jumps farther than
	 * every earlier one. With one element the maximum stays 0, so any target above 0 counts as
	 * AND.
	 */
	private static boolean isAnd(BranchInstruction[] comparisons) {
		// get last statement
		BranchInstruction last = comparisons[comparisons.length - 1];
		int lastJumpTarget = last.getOffset() + last.getBranchOffset();

		// if all jump before this, then this leads to an And
		int maxJumpTarget = 0;
		for (int i = 0; i < comparisons.length - 1; i++) {
			BranchInstruction b = comparisons[i];
			maxJumpTarget = Math.max(maxJumpTarget, b.getOffset() + b.getBranchOffset());
		}
		return maxJumpTarget < lastJumpTarget;
	}

	/**
	 * It counts as OR when every comparison branches to the same target. An empty or
	 * single-element array counts as OR.
	 */
	private static boolean isOr(BranchInstruction[] comparisons) {
		int jumpTarget = -1;
		for (BranchInstruction b : comparisons) {
			if (jumpTarget == -1)
				jumpTarget = b.getOffset() + b.getBranchOffset();
			else if (jumpTarget != b.getOffset() + b.getBranchOffset())
				return false;
		}
		return true;

	}

	/**
	 * The failing instruction is in the final config, found by following the next links to the end
	 * of the trace.
	 */
	public static IntConfig getLastConfig(CoverageResult result, Transition transition) {
		IntConfig config = TraceGenerator.getTraceConfig(result, transition);

		while (config.getNextConfig() != null) {
			config = config.getNextConfig();
		}
		return config;
	}

	/**
	 * The method scans the source line of the last executed instruction up to that instruction,
	 * excluding it. If the instruction is not on the list, the whole line is scanned.
	 */
	private static BranchInstruction[] getBranchInstructions(IntConfig config,
			CoverageMethod method) throws InvalidByteCodeException {
		AnnotatedInstruction lastInst = getInstruction(method, config);

		ClassFile classFile = method.getClassFile();
		int lineNumber = method.getLineOffset(lastInst.getOffset());
		List<AnnotatedInstruction> instructionList = method.getInstructions(lineNumber);

		List<BranchInstruction> branches = new ArrayList<BranchInstruction>();

		// skip the first comparison after we read the $assertionsDisabled field;
		// this one will always return true and is not interesting
		boolean skipNextComparison = true;

		for (AnnotatedInstruction inst : instructionList) {
			if (inst == lastInst) {
				break;
			}
			// clear all branch conditions before the field assertionsDisabled was
			// read
			if (BytecodeUtils.getsAssertionsDisabledField(classFile, inst.getInstruction())) {
				branches.clear();
				skipNextComparison = true;
			}

			// The first comparison after the flag read tests the flag itself.
			if (isComparison(inst.getInstruction())) {
				if (skipNextComparison) {
					skipNextComparison = false;
					continue;
				}
				branches.add((BranchInstruction) inst.getInstruction());
			}
		}

		return branches.toArray(new BranchInstruction[branches.size()]);
	}

	/**
	 * The method walks the trace backwards and prepends each pair, so the result is in program
	 * order.
	 */
	private static InstructionConfigPair[] getComparisons(IntConfig config, CoverageMethod method)
			throws InvalidByteCodeException {

		ClassFile classFile = method.getClassFile();
		String methodName = method.getMethod().getFormattedName();
		int stackLength = config.getStackLength();

		// skip configs that happen in another stack context
		List<InstructionConfigPair> pairs = new LinkedList<InstructionConfigPair>();
		while (config != null) {
			// Configs with another stack length or a symbol from another method belong to called
			// code. They are skipped, so comparisons inside a callee are never collected.
			if (config.getStackLength() != stackLength
					|| !config.getStackSymbol().startsWith(methodName)) {
				config = config.getPreviousConfig();
				continue;
			}

			AnnotatedInstruction ainst = getInstruction(method, config);
			// Reaching a config without an instruction in this method ends the search with what
			// was collected so far.
			if (ainst == null) {
				return pairs.toArray(new InstructionConfigPair[pairs.size()]);
			}

			AbstractInstruction instruction = ainst.getInstruction();
			if (isComparison(instruction)) {

				IntConfig previous = config.getPreviousConfig();
				// A comparison whose previous config lies in another context, such as right after
				// returning from fails() in test9, is kept without looking for the flag read.
				if (previous.getStackLength() != stackLength
						|| !previous.getStackSymbol().startsWith(methodName)) {
					pairs.add(0, new InstructionConfigPair((BranchInstruction) instruction, config));
					config = previous;
					continue;
				}

				AnnotatedInstruction pinst = getInstruction(method, previous);
				if (pinst != null) {
					// check if we read the $assertionsDisabled field
					AbstractInstruction pinstr = pinst.getInstruction();
					// The comparison directly after the flag read is the assertionsDisabled check.
					// It and everything before it are excluded.
					if (BytecodeUtils.getsAssertionsDisabledField(classFile, pinstr)) {
						break;
					}

					// getting here means we want to add the comparison but not
					// directly after
					// an BytecodeUtils.getsAssertionsDisabledField instruction
					// prepend, because the assertion FAILED
					pairs.add(0, new InstructionConfigPair((BranchInstruction) instruction, config));
				}
			}
			config = config.getPreviousConfig();
		}
		return pairs.toArray(new InstructionConfigPair[pairs.size()]);
	}

	private static AnnotatedInstruction getInstruction(CoverageMethod method, IntConfig config) {
		int pc = CoverageUtils.extractOffset(config.getStackSymbol());
		return method.getInstruction(pc);
	}

	/**
	 * Returns true, if the given instruction is a branch condition that
	 * compares the top value on the stack with 0.
	 * 
	 * Examples: IFNE or IFLT
	 */
	public static boolean isZeroComparison(AbstractInstruction instruction) {
		return isZeroComparison(instruction.getOpcode());
	}

	/**
	 * Returns true, if the opcode maps to a branch condition that
	 * compares the top value on the stack with 0.
	 */
	public static boolean isZeroComparison(int opcode) {
		// 153 to 158 are IFEQ to IFLE, which compare one value with zero. 198 and 199 are IFNULL
		// and IFNONNULL, which compare one reference with null, and null is 0 in the model.
		return (opcode >= 153 && opcode <= 158) || opcode == 198 || opcode == 199;
	}

	/**
	 * Returns true, if the given instruction is a comparison between two values in the program.
	 * 
	 * Examples: IF_ICMPEQ or IFNE
	 */
	public static boolean isComparison(AbstractInstruction instruction) {
		return BytecodeUtils.isComparison(instruction.getOpcode());
	}

	/**
	 * Returns a human readable representation of the $lt;, $ge;, $eq; ... byte codes.
	 */
	public static String getComparator(AbstractInstruction inst) {
		return getComparator(inst.getOpcode());
	}

	/**
	 * Returns a human readable representation of the $lt;, $ge;, $eq; ... byte codes.
	 */
	public static String getComparator(int opcode) {
		// 153 to 158 compare with zero, 159 to 164 are IF_ICMP*, 165 and 166 are IF_ACMP*, and 198
		// and 199 are IFNULL and IFNONNULL. Any other opcode yields a single space.
		switch (opcode) {
		case 153:
			return "==";
		case 154:
			return "!=";
		case 155:
			return "<";
		case 156:
			return ">=";
		case 157:
			return ">";
		case 158:
			return "<=";
		case 159:
			return "==";
		case 160:
			return "!=";
		case 161:
			return "<";
		case 162:
			return ">=";
		case 163:
			return ">";
		case 164:
			return "<=";
		case 165:
			return "==";
		case 166:
			return "!=";
		case 198:
			return "==";
		case 199:
			return "!=";
		default:
			return " ";
		}
	}

	/**
	 * Returns a human readable representation of the inversed $lt;, $ge;, $eq; ... byte codes
	 */
	public static String getInverseComparator(AbstractInstruction inst) {
		return getInverseComparator(inst.getOpcode());
	}

	/**
	 * Returns a human readable representation of the inversed $lt;, $ge;, $eq; ... byte codes
	 */
	public static String getInverseComparator(int opcode) {
		// Each case returns the logical complement, so < maps to >= and not to >.
		switch (opcode) {
		// compare with zero
		case 153:
			return "!=";
		case 154:
			return "==";
		case 155:
			return ">=";
		case 156:
			return "<";
		case 157:
			return "<=";
		case 158:
			return ">";
			// compare instructions
		case 159:
			return "!=";
		case 160:
			return "==";
		case 161:
			return ">=";
		case 162:
			return "<";
		case 163:
			return "<=";
		case 164:
			return ">";
		case 165:
			return "!=";
		case 166:
			return "==";
		case 198:
			return "!=";
		case 199:
			return "==";
		default:
			return " ";
		}
	}

	/**
	 * The config is the one in which the branch executed, and it supplies the stack values printed
	 * for it.
	 */
	private static class InstructionConfigPair {

		BranchInstruction instruction;
		IntConfig config;

		public InstructionConfigPair(BranchInstruction i, IntConfig c) {
			instruction = i;
			config = c;

		}

	}
}
