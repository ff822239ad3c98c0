package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSInst;
import de.cyviria.fmi.szs.jmoped.PDSMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableEntry;

/**
 * The coverage information of one method: its instructions, annotated with the transitions that
 * reached them, grouped into the source lines of the method's line number table.
 */
public class CoverageMethod {

	/**
	 * The coverage state of an instruction or a line.
	 */
	public enum State {
		/** Every instruction was reached. */
		COVERED,
		/** Some instructions were reached. */
		PARTIALLY_COVERED,
		/** No instruction was reached. */
		NOT_COVERED,
		/** An assertion failed. */
		ASSERTION_FAILED,
		/** A null pointer was dereferenced. */
		NPE,
		/** An array index was out of bounds. */
		INDEX_OUT_OF_BOUNDS,
		/** An allocation did not fit on the heap. */
		HEAP_OVERFLOW;

		/**
		 * Returns whether this state reports an exception rather than coverage.
		 *
		 * @return {@code true} for the exception states
		 */
		public boolean isException() {
			// Relies on declaration order. Every constant from ASSERTION_FAILED on is an exception
			// state, so a new exception state must be declared after it and a coverage state
			// before it.
			return ordinal() >= ASSERTION_FAILED.ordinal();
		}
	}

	private static final Logger logger = Logger.getLogger(CoverageMethod.class);

	/** The opcode of <code>return</code>. */
	private static final int RETURN = 177;

	/** The opcode of <code>new</code>. */
	private static final int NEW = 187;

	private final PDSMethod method;

	/** The instructions in offset order. */
	private final List<AnnotatedInstruction> instructions = new ArrayList<AnnotatedInstruction>();

	/** The instructions of each line. */
	private final List<List<AnnotatedInstruction>> lineInstructions =
			new ArrayList<List<AnnotatedInstruction>>();

	/** The source line number of each line. */
	private final List<Integer> lineNumbers = new ArrayList<Integer>();

	/** The line of each instruction, in the order of {@link #instructions}. */
	private int[] instructionLines;

	private Line[] lines;

	/**
	 * Creates the coverage information of the given method, nothing covered yet.
	 *
	 * @param method the method
	 */
	public CoverageMethod(PDSMethod method) {
		this.method = method;
		for (AbstractInstruction inst : method.getInstructionList()) {
			instructions.add(new AnnotatedInstruction(inst, this));
		}
		// One line index per instruction, filled by addLine and assignLines below.
		instructionLines = new int[instructions.size()];
		LineNumberTableEntry[] entries = getLineNumberTable();
		// A method without a line number table, or without code, gets one line numbered -1 holding
		// every instruction.
		if (entries.length == 0) {
			addLine(-1);
		} else {
			assignLines(entries);
		}
		for (int i = 0; i < instructions.size(); i++) {
			// Must run after the lines are assigned, since assignLines may drop the last line and
			// move its instruction.
			lineInstructions.get(instructionLines[i]).add(instructions.get(i));
		}
		// Lines are built only after lineInstructions is filled. Each Line takes this method and
		// its index.
		lines = new Line[lineNumbers.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new Line(this, i);
		}
	}

	/**
	 * Returns the line number table sorted by start pc, empty if there is none.
	 */
	private LineNumberTableEntry[] getLineNumberTable() {
		LineNumberTableEntry[] entries = new LineNumberTableEntry[0];
		try {
			CodeAttribute code = (CodeAttribute) method.getMethodInfo().findAttribute(CodeAttribute.class);
			LineNumberTableAttribute table = code == null ? null
					: (LineNumberTableAttribute) code.findAttribute(LineNumberTableAttribute.class);
			if (table != null) {
				// The sort below works on a copy, leaving the attribute's array in its own order.
				entries = table.getLineNumberTable().clone();
			}
		} catch (InvalidByteCodeException e) {
			// An unreadable table is treated like a missing one, giving the single -1 line.
			logger.warn("Cannot read the line number table of " + method.getFormattedName(), e);
		}
		Arrays.sort(entries, new Comparator<LineNumberTableEntry>() {
			public int compare(LineNumberTableEntry a, LineNumberTableEntry b) {
				// Start pcs stay below 65536, so the subtraction cannot overflow.
				return a.getStartPc() - b.getStartPc();
			}
		});
		return entries;
	}

	/**
	 * Assigns each instruction the line of the last entry starting at or before it. A last entry
	 * holding only the closing <code>return</code> of a void method joins the line before it.
	 */
	private void assignLines(LineNumberTableEntry[] entries) {
		int[] entryLines = new int[entries.length];
		boolean lastOwnsLine = false;
		for (int e = 0; e < entries.length; e++) {
			// Several entries can share a source line, e.g. a loop condition compiled after its
			// body. They all map to one line index.
			int index = lineNumbers.indexOf(entries[e].getLineNumber());
			// After the loop this reflects only the last entry: true when its source line was new
			// and got its own index.
			lastOwnsLine = index < 0;
			entryLines[e] = lastOwnsLine ? addLine(entries[e].getLineNumber()) : index;
		}
		int e = 0;
		int lastEntryCount = 0;
		for (int i = 0; i < instructions.size(); i++) {
			int offset = instructions.get(i).getOffset();
			// Advances to the last entry starting at or before this offset. Instructions before
			// the first entry's start pc fall into the first entry's line.
			while (e + 1 < entries.length && entries[e + 1].getStartPc() <= offset) {
				e++;
			}
			instructionLines[i] = entryLines[e];
			// Once e reaches the last entry it stays there, because instructions are in offset
			// order. This counts the trailing instructions under the last entry.
			lastEntryCount = (e == entries.length - 1) ? lastEntryCount + 1 : 0;
		}
		int last = entries.length - 1;
		int lastIndex = instructions.size() - 1;
		// Example: a void method whose table ends with an entry that covers only its final return.
		// That return joins the previous entry's line. last > 0 leaves a one-entry method intact.
		if (last > 0 && lastOwnsLine && lastEntryCount == 1
				&& instructions.get(lastIndex).getInstruction().getOpcode() == RETURN) {
			// The last entry created the last line, and only the return used it, so removing it
			// leaves no instruction on a missing line.
			lineNumbers.remove(lineNumbers.size() - 1);
			lineInstructions.remove(lineInstructions.size() - 1);
			// The previous entry's index is below the removed one, so it stays a valid line.
			instructionLines[lastIndex] = entryLines[last - 1];
		}
	}

	/**
	 * Adds a line and returns its index.
	 */
	private int addLine(int lineNumber) {
		lineNumbers.add(lineNumber);
		lineInstructions.add(new ArrayList<AnnotatedInstruction>());
		return lineNumbers.size() - 1;
	}

	/**
	 * Returns the lines of this method in the order of their first instruction.
	 *
	 * @return the lines
	 */
	public Line[] getLines() {
		// A copy, so callers cannot replace lines in this method's array.
		return lines.clone();
	}

	/**
	 * Returns the index of the line owning the given offset.
	 *
	 * @param pc a bytecode offset
	 * @return the line index, or -1 if the offset precedes every instruction
	 */
	public int getLineOffset(int pc) {
		int line = -1;
		// Stops at the first instruction past pc, so a pc inside an instruction's operands gets
		// that instruction's line.
		for (int i = 0; i < instructions.size() && instructions.get(i).getOffset() <= pc; i++) {
			line = instructionLines[i];
		}
		return line;
	}

	/**
	 * Returns the source line number of the given line.
	 *
	 * @param lineOffset a line index
	 * @return the source line number, -1 if the method has no line number table
	 */
	public int getLineNumber(int lineOffset) {
		return lineNumbers.get(lineOffset);
	}

	/**
	 * Returns the instructions of the given line in offset order.
	 *
	 * @param lineOffset a line index
	 * @return the instructions
	 */
	public List<AnnotatedInstruction> getInstructions(int lineOffset) {
		return Collections.unmodifiableList(lineInstructions.get(lineOffset));
	}

	/**
	 * Returns the instruction at the given offset.
	 *
	 * @param pc a bytecode offset
	 * @return the instruction, or {@code null} if none starts there
	 */
	@SuppressWarnings("unchecked")
	public AnnotatedInstruction getInstruction(int pc) {
		// The binary search depends on instructions being in offset order and on
		// AnnotatedInstruction.compareTo accepting an Integer. A pc inside an instruction's
		// operands finds nothing.
		int index = Collections.binarySearch((List) instructions, Integer.valueOf(pc));
		return index >= 0 ? instructions.get(index) : null;
	}

	/**
	 * Returns whether all, some or none of the line's instructions are covered.
	 *
	 * @param lineOffset a line index
	 * @return COVERED, PARTIALLY_COVERED or NOT_COVERED
	 */
	public State getRawLineState(int lineOffset) {
		int covered = 0;
		List<AnnotatedInstruction> list = lineInstructions.get(lineOffset);
		for (AnnotatedInstruction inst : list) {
			if (inst.isCovered()) {
				covered++;
			}
		}
		// A line without instructions also ends here as NOT_COVERED.
		if (covered == 0) {
			return State.NOT_COVERED;
		}
		return covered == list.size() ? State.COVERED : State.PARTIALLY_COVERED;
	}

	/**
	 * Returns the first exception state that an instruction of the line has transitions under,
	 * else the raw state.
	 *
	 * @param lineOffset a line index
	 * @return the state of the line
	 */
	public State getLineState(int lineOffset) {
		// Exception states are checked in declaration order. When several are present
		// ASSERTION_FAILED wins, then NPE, INDEX_OUT_OF_BOUNDS and HEAP_OVERFLOW.
		for (State state : State.values()) {
			if (state.isException()) {
				for (AnnotatedInstruction inst : lineInstructions.get(lineOffset)) {
					if (!inst.getTransitions(state).isEmpty()) {
						return state;
					}
				}
			}
		}
		return getRawLineState(lineOffset);
	}

	/**
	 * Returns whether the line has instructions.
	 *
	 * @param lineOffset a line index
	 * @return {@code true} if the line has instructions
	 */
	public boolean isEffectiveLine(int lineOffset) {
		return !lineInstructions.get(lineOffset).isEmpty();
	}

	/**
	 * Registers a transition that reached the instruction at the given offset.
	 *
	 * @param pc the instruction's offset
	 * @param transition the transition
	 * @param state the state it is registered under
	 */
	public void addTransition(int pc, Transition transition, State state) {
		AnnotatedInstruction inst = getInstruction(pc);
		// A pc at which no instruction starts is ignored without notice.
		if (inst != null) {
			inst.addTransition(transition, state);
		}
	}

	/**
	 * Returns whether the instruction at the given offset is the <code>new
	 * java/lang/AssertionError</code> of an assertion.
	 *
	 * @param pc a bytecode offset
	 * @return {@code true} for the failed-assertion instruction
	 */
	public boolean isFailedAssertionInstruction(int pc) {
		AnnotatedInstruction inst = getInstruction(pc);
		// Checking the opcode first avoids reading the constant pool for any other instruction.
		if (inst == null || inst.getInstruction().getOpcode() != NEW) {
			return false;
		}
		try {
			// The class name is compared in its internal form with slashes, as class files store
			// it.
			return "java/lang/AssertionError".equals(
					PDSInst.getNewedClassName(getClassFile(), inst.getInstruction()));
		} catch (InvalidByteCodeException e) {
			logger.warn("Cannot read the class of new at " + pc, e);
			return false;
		}
	}

	/**
	 * Returns whether every instruction of this method is covered.
	 *
	 * @return {@code true} if every instruction is covered
	 */
	public boolean isFullyCovered() {
		// A method without instructions counts as fully covered.
		for (AnnotatedInstruction inst : instructions) {
			if (!inst.isCovered()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether this method is a constructor.
	 *
	 * @return {@code true} for <code>&lt;init&gt;</code>
	 */
	public boolean isConstructor() {
		return "<init>".equals(method.getName());
	}

	/**
	 * Returns whether this method is a class initializer.
	 *
	 * @return {@code true} for <code>&lt;clinit&gt;</code>
	 */
	public boolean isClinit() {
		return "<clinit>".equals(method.getName());
	}

	/**
	 * Returns the method.
	 *
	 * @return the method
	 */
	public PDSMethod getMethod() {
		return method;
	}

	/**
	 * Returns the class file that declares the method.
	 *
	 * @return the class file
	 */
	public ClassFile getClassFile() {
		return method.getMethodInfo().getClassFile();
	}
}
