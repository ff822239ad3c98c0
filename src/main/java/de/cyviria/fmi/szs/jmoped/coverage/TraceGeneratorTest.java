package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the listener that the trace tests use to get at a run's result and transitions.
 */
public class TraceGeneratorTest {

	/**
	 * Keeps the result of a run, its first failed assertion, every transition by label and the
	 * heap overflows by label.
	 */
	public static class InputValueClassCoverageListener extends CoverageAdapter {
		public CoverageResult result;
		public Transition[] transitions = new Transition[1];
		public Map<String, Transition> map = new HashMap<String, Transition>();
		public Map<String, Transition> overflowMap = new HashMap<String, Transition>();

		@Override
		public void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
				CoverageMethod.State state, Transition transition) {
			// The key is the formatted method name with the bytecode index appended. A later
			// report at the same offset replaces the earlier one in map.
			String label = method.getMethod().getFormattedName() + bcIndex;
			map.put(label, transition);
			// Only the first failed assertion is kept here. Later ones still go into map.
			if (state == CoverageMethod.State.ASSERTION_FAILED && transitions[0] == null) {
				transitions[0] = transition;
			} else if (state == CoverageMethod.State.HEAP_OVERFLOW) {
				overflowMap.put(label, transition);
			}
		}

		@Override
		public void coverageFinished(CoverageResult result) {
			this.result = result;
		}
	}
}
