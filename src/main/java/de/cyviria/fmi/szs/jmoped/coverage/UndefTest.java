package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listener that counts failed assertions.
 */
public class UndefTest {

	/**
	 * Collects the transition of every failed assertion.
	 */
	public static class AssertionCountListener extends CoverageAdapter {
		public List<Transition> asserts = new ArrayList<Transition>();

		@Override
		public void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
				CoverageMethod.State state, Transition transition) {
			if (state == CoverageMethod.State.ASSERTION_FAILED) {
				// Every failed assertion is kept, in report order and with duplicates, unlike the
				// trace listener, which keeps only the first.
				asserts.add(transition);
			}
		}
	}
}
