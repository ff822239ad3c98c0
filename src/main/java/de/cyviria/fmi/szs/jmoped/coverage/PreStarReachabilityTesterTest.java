package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * Holds the listener that counts covered offsets.
 */
public class PreStarReachabilityTesterTest {

	/**
	 * Counts every covered offset reported.
	 */
	public static class CoverageCountListener extends CoverageAdapter {
		public int count;

		@Override
		public void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
				CoverageMethod.State state, Transition transition) {
			// Counts every report whatever its state, so one offset reported twice counts twice.
			count++;
		}
	}
}
