package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * Holds the two-path fixture.
 */
public class TraceMinimizerTest {

	/**
	 * One branch: its target, its fall-through and the join give three branch labels.
	 */
	public static class TwoPathsClass {
		public static void test(int i) {
			int j;
			// j is never read. The branch only gives the method two paths.
			if (i == 0) j = 1;
			else j = 2;
		}
	}
}
