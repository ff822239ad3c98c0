/*
 * A Line is a view of one line offset within a CoverageMethod, and every query about state,
 * effectiveness or line number is delegated to the method with that offset. The instruction list
 * is fetched once on first use and is handed out only as an unmodifiable view. getTransitions
 * concatenates the per-instruction transitions for one covered or exception state.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Line {
	
	final private CoverageMethod method;
	final private int lineOffset;
	
	/**
	 * A null value means the list has not been fetched yet; after the first getInstructions call,
	 * the cached list is reused.
	 */
	private List<AnnotatedInstruction> instructions = null;
	
	public Line(CoverageMethod method, int lineOffset) {
		this.method = method;
		this.lineOffset = lineOffset;
	}
	
	public List<AnnotatedInstruction> getInstructions() {
		if(instructions == null) {
			instructions = method.getInstructions(lineOffset);
		}
		return Collections.unmodifiableList(instructions);
	}

	/**
	 * Returns an empty list for any state other than COVERED or an exception state. Otherwise it
	 * appends each instruction's transitions in instruction order. The list is only created once
	 * some instruction has transitions, so a line with none returns the immutable shared empty
	 * list. The capacity of 4 or 2 is only an initial size hint.
	 */
	public List<Transition> getTransitions(CoverageMethod.State state) {
		List<Transition> emptyList = Collections.emptyList();
		if (state != CoverageMethod.State.COVERED && ! state.isException())
			return emptyList;
		List<Transition> list = null;
		for (AnnotatedInstruction instruction : getInstructions()) {
			List<Transition> trans = instruction.getTransitions(state);
			if (trans.isEmpty()) continue;
			if(list == null) {
				// two cases: covered or exception
				list = new ArrayList<Transition>(state == CoverageMethod.State.COVERED ? 4 : 2);
			}
			list.addAll(trans);
		}
		return list != null? list : emptyList;
	}

	public boolean isEffectiveLine() {
		return method.isEffectiveLine(lineOffset);
	}

	public CoverageMethod.State getState() {
		return method.getLineState(lineOffset);
	}

	public CoverageMethod getMethod() {
		return method;
	}

	public int getLineNumber() {
		return method.getLineNumber(lineOffset);
	}
	
	@Override
	public String toString() {
		// Only a PARTIALLY_COVERED line gets text, for example "Not covered: A, B" built from the
		// verbose opcodes of its uncovered instructions; every other state yields "".
		CoverageMethod.State state = getState();
		if(state == CoverageMethod.State.PARTIALLY_COVERED) {
			StringBuilder builder = new StringBuilder("Not covered: ");
			String separator = "";
			for(AnnotatedInstruction instruction : getInstructions()) {
				if(! instruction.isCovered()) {
					builder.append(separator);
					builder.append(instruction.getInstruction().getOpcodeVerbose());
					separator = ", ";
				}
			}
			return builder.toString();
		} else 
			return "";
	}

}
