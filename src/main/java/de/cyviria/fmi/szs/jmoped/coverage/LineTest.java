/*
 * Tests Line.getTransitions on a method that fails in several ways, and tests which methods a
 * tester starts when there is no main or when a constructor is the root. For each transition,
 * getMethodCall builds a trace configuration and resolves the call, so every failure can be traced
 * back to the input i that caused it.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSTestCase;

public class LineTest extends PDSTestCase {
	/**
	 * Takes the method call of the second root of the call-trace tree, so the tree must have at
	 * least two roots.
	 */
	private MethodCall getMethodCall(Transition transition, TraceGeneratorTest.InputValueClassCoverageListener listener) {
		IntConfig config = TraceGenerator.getTraceConfig(listener.result, transition);
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		return resolver.resolveMethodCallTraceTree(config, listener.result.getPDS())[1].getMethodCall();
	}
	
	public static class TestTransitionsClass {
		boolean n;
		
		public TestTransitionsClass(boolean n) {
			this.n = n;
		}
		
		public boolean nop() {
			return n;
		}
		
		public static void test(int i) {
			TestTransitionsClass[] instance = null;
			if (i == 0) { instance = new TestTransitionsClass[1]; }
			else if (i == 1) { instance = new TestTransitionsClass[2]; }
			else if (i == 2) { instance = new TestTransitionsClass[2]; instance[1] = new TestTransitionsClass(true); }
			else if (i == 3) { instance = new TestTransitionsClass[2]; instance[1] = new TestTransitionsClass(false); }
			// For each input, this line fails as follows: i = 0 leaves a one-element array, so
			// index 1 is out of bounds; i = 1 leaves instance[1] null; i = 2 passes because nop
			// returns true; i = 3 fails the assert; any other i, such as 4, leaves instance null.
			assert instance[1].nop();
			instance = new TestTransitionsClass[5];
		}
	}

	public void testGetTransitions() throws Exception {
		CoverageTester tester = getTester(TestTransitionsClass.class, "test", "(I)V");
		TraceGeneratorTest.InputValueClassCoverageListener listener = new TraceGeneratorTest.InputValueClassCoverageListener();
		tester.addCoverageListener(listener);
		// Both checks are switched on before test() runs, so that the INDEX_OUT_OF_BOUNDS and NPE
		// transitions counted below are recorded.
		tester.getInfo().setCheckForIndexOutOfBounds(true);
		tester.getInfo().setCheckForNullPointerExceptions(true);
		
		CoverageMethod test = getMethod(tester.test(), "test");
		
		Line[] lines = test.getLines();
		Line line = lines[lines.length-2];
		// The counts follow the cases of the assert line: one assertion failure (i = 3), one
		// out-of-bounds access (i = 0) and two null dereferences (i = 1, and i outside 0 to 3).
		assertEquals(1, line.getTransitions(CoverageMethod.State.ASSERTION_FAILED).size());
		assertEquals(1, line.getTransitions(CoverageMethod.State.INDEX_OUT_OF_BOUNDS).size());
		assertEquals(2, line.getTransitions(CoverageMethod.State.NPE).size());
		
		MethodCall call = getMethodCall(line.getTransitions(CoverageMethod.State.ASSERTION_FAILED).get(0), listener);
		assertEquals(3, call.getArguments()[0].getVariable().intValue());
		
		call = getMethodCall(line.getTransitions(CoverageMethod.State.INDEX_OUT_OF_BOUNDS).get(0), listener);
		assertEquals(0, call.getArguments()[0].getVariable().intValue());
		
		// The two NPE transitions are expected in the order that resolves first to 4 and then to
		// 1.
		call = getMethodCall(line.getTransitions(CoverageMethod.State.NPE).get(0), listener);
		assertEquals(4, call.getArguments()[0].getVariable().intValue());

		call = getMethodCall(line.getTransitions(CoverageMethod.State.NPE).get(1), listener);
		assertEquals(1, call.getArguments()[0].getVariable().intValue());

	}

	public static class NoMainClass {
		int k;
		public int get() { return k; }
		public static int twice(int i) { return i + i; }
	}

	/**
	 * Without main or a named method, the model starts each method of the class.
	 */
	public void testNoMainStartsEveryMethod() throws Exception {
		// Neither method is called from anywhere in the class, yet both are expected to be fully
		// covered.
		CoverageMethod[] methods = new CoverageTester(NoMainClass.class).test();
		assertTrue(getMethod(methods, "get").isFullyCovered());
		assertTrue(getMethod(methods, "twice").isFullyCovered());
	}

	public static class TwoConstructorsClass {
		int v;
		public TwoConstructorsClass() { v = 1; }
		public TwoConstructorsClass(int k) { v = k; }
	}

	/**
	 * A constructor named as the root runs alone, on its new object.
	 */
	public void testConstructorRootRunsAlone() throws Exception {
		CoverageMethod[] methods = getTester(TwoConstructorsClass.class, "<init>", "(I)V").test();
		assertTrue(getMethod(methods, "<init>", "(I)V").isFullyCovered());
		// Only the first instruction of the no-argument constructor is checked, and it must be
		// uncovered.
		assertFalse(getMethod(methods, "<init>", "()V").getInstruction(0).isCovered());
	}
}
