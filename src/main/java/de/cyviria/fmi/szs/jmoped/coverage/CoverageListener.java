package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.EventListener;

/**
 * Is told about the progress of a coverage run.
 */
public interface CoverageListener extends EventListener {

	/**
	 * A label was reached (only sent when {@link Coverage#setEnabledNotifyofReachedLabels(boolean)}
	 * turned it on).
	 *
	 * @param label the reached label
	 */
	void labelReached(String label);

	/**
	 * An instruction of a method was reached, or raised an exception.
	 *
	 * @param method the method
	 * @param lineOffset the index of the instruction's line
	 * @param bcIndex the instruction's offset
	 * @param state the line's coverage state or the exception state
	 * @param transition the reach, from which the witness can be had
	 */
	void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
			CoverageMethod.State state, Transition transition);

	/**
	 * The run is over.
	 *
	 * @param result the result of the run
	 */
	void coverageFinished(CoverageResult result);
}
