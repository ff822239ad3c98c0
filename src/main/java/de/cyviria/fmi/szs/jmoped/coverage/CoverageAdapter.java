package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * A coverage listener that ignores every event; subclasses override what they need.
 */
public abstract class CoverageAdapter implements CoverageListener {

	/**
	 * Does nothing.
	 *
	 * @param label the reached label
	 */
	public void labelReached(String label) {
	}

	/**
	 * Does nothing.
	 *
	 * @param method the method
	 * @param lineOffset the index of the instruction's line
	 * @param bcIndex the instruction's offset
	 * @param state the state
	 * @param transition the reach
	 */
	public void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
			CoverageMethod.State state, Transition transition) {
	}

	/**
	 * Does nothing.
	 *
	 * @param result the result of the run
	 */
	public void coverageFinished(CoverageResult result) {
	}
}
