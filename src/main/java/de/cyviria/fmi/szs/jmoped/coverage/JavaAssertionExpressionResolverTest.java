/*
 * Runs each testN method of the nested class through the coverage tester with an int argument,
 * takes the first transition the listener recorded, and checks that the resolver rebuilds the
 * failing assertion as the expected string at the same index.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSTestCase;

public class JavaAssertionExpressionResolverTest extends PDSTestCase {

	/**
	 * Test a couple of expressions
	 */
	public void testGetFailedAssertionComparison() throws Exception {

		// Entry i is the expected expression for method testi, so the loop bound, the array order
		// and the method names must stay aligned.
		String[] results = { "0 != 0", "0 != 5 && 0 != 5 && 0 < 0", "5 == 5 && 5 != 5",
				"4 != 4 || 4 != 4", "5 != 5 || 5 == 5 && 5 < 0", "5 == 5 && 5 != 5 || 5 < 0",
				"3 != 3 || 3 != 3", "4 != 4", "3 < 3", "0 != 0", "false", "5 != 5", "5 != 5", "0 == 0 && 5 == 4" };

		for (int i = 0; i < results.length; i++) {
			CoverageTester t = getTester(FailedAssertionsClass.class, "test" + i, "(I)V");
			TraceGeneratorTest.InputValueClassCoverageListener l = new TraceGeneratorTest.InputValueClassCoverageListener();
			t.addCoverageListener(l);
			t.test();
			assertEquals(results[i], JavaAssertionExpressionResolver.getFailedAssertionExpression(
					l.result, l.transitions[0]));
		}
	}

	public static class FailedAssertionsClass {

		public static void test0(int i) {
			assert i != 0;
		}

		public static void test1(int i) {
			assert i != 5 && i != 5 && i < 0;
		}

		public static void test2(int i) {
			assert i == i && i != 5;
		}

		public static void test3(int i) {
			assert (i != i) || (i != 4);
		}

		public static void test4(int i) {
			assert (i != 5) || (i == 5) && (i < 0);
		}

		public static void test5(int i) {
			assert i == i && i != 5 || i < 0;
		}

		public static void test6(int i) {
			assert (i != i && i != 5) || (i != 3);
		}

		public static void test7(int i) {
			// Both assertions run only for positive input; the expected "4 != 4" shows the second
			// assertion is the one reported.
			if (i > 0) {
				assert i != 0;
				assert i != 4;
			}
		}

		public static void test8(int i) {
			assert i < 3;
		}

		public static void test9(int i) {
			assert fails();
		}

		public static void test10(int i) {
			// No comparison follows the disabled-assertions check, so the resolver finds none and
			// returns "false".
			assert false;
		}

		public static void test11(int i) {
			assert i != 5 && i == i;
		}
		
		public static void test12(int i) {
			assert i != 5 && (i == i || i == i);
		}

		public static void test13(int i) {
			// The null check runs with 5 below o on the stack, and compares o alone.
			Object o = null;
			assert 5 == (o == null ? 4 : 5);
		}

		public static boolean fails() {
			return false;
		}

	}

}
