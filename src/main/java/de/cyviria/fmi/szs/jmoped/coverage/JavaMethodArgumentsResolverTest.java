/*
 * Tests that read method arguments and call traces back out of a pushdown-system configuration
 * found by a coverage run. Each test wraps a small nested program class in a tester and calls
 * getMethodsAndConfig. That helper runs the tester with a listener attached and turns one recorded
 * transition into a start configuration through TraceGenerator.getTraceConfig. A
 * JavaMethodArgumentsResolver then maps the configuration to calls, argument values, arrays or
 * call trees. The tests compare these with the literals that the nested main methods pass, and
 * some tests only print the trace.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSInfoTest;
import de.cyviria.fmi.szs.jmoped.PDSTestCase;

import java.awt.event.ComponentAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaMethodArgumentsResolverTest extends PDSTestCase {
	
	/**
	 * main passes two literals and the local k, so the resolved arguments of test should be 5, 7
	 * and 3; the assert false in test gives the run a failing assertion to reach.
	 */
	static public class StaticIntArgumentsClass {
		public static void main(String[] args) {
			int k = 3;
			test(5, 7, k);
		}
		
		public static void test(int i, int j, int k) {
			assert false;
		}
	}
	
	public void testRetrieveStaticIntArguments() throws Exception {
		CoverageTester tester = new CoverageTester(StaticIntArgumentsClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
			
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		// resolveMethodCalls is given the configuration, the PDS method object of test and the
		// tester's PDS, and returns the calls of that method.
		MethodCall[] methodCalls = resolver.resolveMethodCalls(pair.startConfig, getMethod(pair.methods, "test").getMethod(), tester.getPDS());
		
		// The last element of the returned calls is taken, and its arguments come back in
		// declaration order i, j, k.
		MethodArgument[] args = methodCalls[methodCalls.length - 1].getArguments();
		assertEquals(3, args.length);
		assertEquals(5, args[0].getVariable().intValue());
		assertEquals(7, args[1].getVariable().intValue());
		assertEquals(3, args[2].getVariable().intValue());
	}

	/**
	 * The listener must be added before tester.test(), because its result, transitions and map are
	 * filled during that run. Any of the assertNotNull checks fails the calling test if the run
	 * recorded no result, no transition or no configuration.
	 */
	private MethodsAndConfig getMethodsAndConfig(CoverageTester tester) {
		TraceGeneratorTest.InputValueClassCoverageListener listener = new TraceGeneratorTest.InputValueClassCoverageListener();
		tester.addCoverageListener(listener);
		MethodsAndConfig pair = new MethodsAndConfig();
		pair.methods = tester.test();
		
		CoverageResult result = listener.result;
		assertNotNull(result);
		
		// Slot 0 of the listener's transitions is preferred; when it is null, the first value of
		// the listener's map is used instead, and an empty map throws NoSuchElementException from
		// next().
		Transition transition = listener.transitions[0];
		if(transition == null) {
			transition = listener.map.values().iterator().next();
		}
		assertNotNull(transition);
		
		IntConfig startConfig = TraceGenerator.getTraceConfig(result, transition);
		assertNotNull(startConfig);
		
		pair.startConfig = startConfig;
		return pair;
	}
	
	/**
	 * Holder that lets getMethodsAndConfig return both the covered methods and the start
	 * configuration from one run.
	 */
	private static class MethodsAndConfig {
		public CoverageMethod[] methods;
		public IntConfig startConfig;
	}
	
	/**
	 * main passes an empty array, a three-element array and a one-element local array, so each
	 * argument should resolve to exactly those contents.
	 */
	public static class StaticArrayArgumentsClass {
		public static void main(String[] args) {
			int[] k = { 1 };
			test(new int[0], new int[]{1, 2, 3}, k);
		}
		
		public static void test(int[] i, int[] j, int[] k) {
			assert false;
		}
	}
	
	public void testStaticArrayArguments() throws Exception {
		CoverageTester tester = new CoverageTester(StaticArrayArgumentsClass.class);
		// The heap size has to be set before getMethodsAndConfig, because that helper is where the
		// tester actually runs.
		tester.getInfo().setHeapSize(15);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
			
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		MethodCall[] methodCalls = resolver.resolveMethodCalls(pair.startConfig, getMethod(pair.methods, "test").getMethod(), tester.getPDS());
		
		MethodArgument[] args = methodCalls[methodCalls.length - 1].getArguments();
		assertEquals(3, args.length);
		// int arrays are compared by content with Arrays.equals, since assertEquals on two int[]
		// objects would compare references.
		assertTrue(Arrays.equals(new int[0], args[0].getArray()));
		assertTrue(Arrays.equals(new int[]{1, 2, 3}, args[1].getArray()));
		assertTrue(Arrays.equals(new int[] {1}, args[2].getArray()));
	}
	
	/**
	 * Runs a post-star reachability tester on the array class and checks that the given label was
	 * reported during test(label).
	 */
	public void testReachable() throws Exception {
		PostStarReachabilityTester tester = new PostStarReachabilityTester(StaticArrayArgumentsClass.class);
		tester.getInfo().setHeapSize(15);
		LabelReachedListener listener = new LabelReachedListener(tester, "de_cyviria_fmi_szs_jmoped_coverage_JavaMethodArgumentsResolverTest_StaticArrayArgumentsClass_test_AIAIAI_V6");
		tester.test(listener.label);
		
		assertTrue(listener.reachedLabel());
	}
	
	/**
	 * The constructor registers the listener and turns on label notifications on the given
	 * Coverage, so building it is the only setup needed. Every reported label is stored,
	 * duplicates included, and reachedLabel checks whether the target label is among them.
	 */
	public static class LabelReachedListener extends CoverageAdapter {
		public String label;
		public List<String> reachedLabels = new ArrayList<String>();
		
		public LabelReachedListener(Coverage coverage, String label) {
			this.label = label;
			coverage.addCoverageListener(this);
			coverage.setEnabledNotifyofReachedLabels(true);
		}

		@Override
		public void labelReached(String label) {
			reachedLabels.add(label);
		}
		
		public boolean reachedLabel() {
			return reachedLabels.contains(label);
		}
	}

	/**
	 * main calls test, and test calls test2 with the same ints plus a fresh two-element array,
	 * which gives a trace of three nested calls.
	 */
	static public class StaticCallTraceClass {
		public static void main(String[] args) {
			test(1, 3, 5);
		}
		
		public static void test(int i, int j, int k) {
			test2(i, j, k, new int[] {1, 2});
		}
		
		public static void test2(int i, int j, int k, int[] l) {
			assert false;
		}
	}
	
	public void testStaticCallTrace() throws Exception {
		CoverageTester tester = new CoverageTester(StaticCallTraceClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
		IntConfig config = pair.startConfig;
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		// resolveMethodCallTrace takes only the configuration and the PDS and returns the whole
		// chain of calls, not the calls of a single method.
		MethodCall[] callTrace = resolver.resolveMethodCallTrace(config, tester.getPDS());
		
		printCallTrace(callTrace);
	}
	
	/**
	 * Indent depth is the call's stack length minus one: a call with stack length 1 prints flush
	 * left, and each deeper frame adds one tab. A stack length of 0 would give a negative array
	 * size and throw.
	 */
	void printCallTrace(MethodCall[] callTrace) {
		for(MethodCall call: callTrace) {
			int stackLength = call.getConfig().getStackLength()-1;
			char[] indent = new char[stackLength];
			Arrays.fill(indent, '\t');
			System.out.println(new String(indent) + call);
		}
	}
	
	public static class BubbleSort {
		/**
		 * Derived from the outer test class's desired assertion status, so the explicit throw
		 * statements below run only when assertions are enabled for it.
		 */
		private static final boolean $assertionsOff = !JavaMethodArgumentsResolverTest.class.desiredAssertionStatus();
		
		public static void main(String[] args) {
			int[] array = new int[2];
			for (int i = 0; i < array.length; i++)
				array[i] = Integer.parseInt(args[0]);	//non-deterministic
			sort(array);
			//verify result using a non-static method
			if (!$assertionsOff && !new BubbleSort().isSorted(array))
				throw new AssertionError();
		}
		
		/**
		 * Makes up to array.length passes, swapping adjacent out-of-order pairs, and stops after
		 * the first pass with no swap. For example, [3, 1] becomes [1, 3] in pass one, and pass
		 * two swaps nothing and breaks. The final check then throws for [1, 3], because 3 > 1,
		 * whenever assertions are on.
		 */
		public static void sort(int[] array) {
			outer: for(int i = 0; i < array.length; i++) {
				boolean changed = false;
				for(int j = 0; j < array.length-1; j++) {
					if(array[j] > array[j+1]) {
						int tmp = array[j];
						array[j] = array[j+1];
						array[j+1] = tmp;
						changed = true;
					}
				}
				// finish, if nothing was swapped in this pass
				if(! changed) break outer;
			}
			// check the overall invariant for verification
			if (array.length >= 2 && !$assertionsOff && array[1] > array[0])
				throw new AssertionError();
		}
		
		/**
		 * Returns false at the first decreasing neighbour pair; empty and one-element arrays
		 * return true because the loop never runs.
		 */
		boolean isSorted(int[] array) {
			for(int i = 0; i < array.length-1; i++)
				if(array[i] > array[i+1])
					return false;
			return true;
		}
	}
	
	public void testBubbleSortAssertionTrace() throws Exception {
		// The tester is rooted at sort, selected by its name and the descriptor ([I)V, with a heap
		// of size 4 set before the run.
		CoverageTester tester = getTester(BubbleSort.class, "sort", "([I)V");
		tester.getInfo().setHeapSize(4);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
		IntConfig config = pair.startConfig;
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		MethodCall[] callTrace = resolver.resolveMethodCallTrace(config, tester.getPDS());
		
		printCallTrace(callTrace);
	}
	
	/**
	 * Same sorting as BubbleSort but as an instance method. The assert fails exactly when the sort
	 * leaves the array sorted.
	 */
	public static class BubbleInstanceSort {
		
		public static void main(String[] args) {
			int[] array = new int[2];
			for (int i = 0; i < array.length; i++)
				array[i] = Integer.parseInt(args[0]);	//non-deterministic
			new BubbleInstanceSort().sort(array);
		}
		
		public void sort(int[] array) {
			outer: for(int i = 0; i < array.length; i++) {
				boolean changed = false;
				for(int j = 0; j < array.length-1; j++) {
					if(array[j] > array[j+1]) {
						int tmp = array[j];
						array[j] = array[j+1];
						array[j+1] = tmp;
						changed = true;
					}
				}
				// finish, if nothing was swapped in this pass
				if(! changed) break outer;
			}
			// check the overall invariant for verification
			assert(! isSorted(array));
		}
		
		boolean isSorted(int[] array) {
			for(int i = 0; i < array.length-1; i++)
				if(array[i] > array[i+1])
					return false;
			return true;
		}
	}
	
	public void testBubbleSortConstructor() throws Exception {
		CoverageTester tester = getTester(BubbleInstanceSort.class, "sort", "([I)V");
		tester.getInfo().setHeapSize(4);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
		IntConfig config = pair.startConfig;
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		// resolveMethodCallTraceTree returns the top-level trace nodes; the last root is expected
		// to hold the sort call.
		TraceNode[] roots = resolver.resolveMethodCallTraceTree(config, tester.getPDS());
		
		TraceNode current = roots[roots.length - 1];
		MethodCall sortCall = current.getMethodCall();
		assertEquals("sort", sortCall.getMethod().getName());
		MethodArgument instance = sortCall.getInstance();
		assertNotNull(instance);
		// The receiver of sort is resolved, but the test expects no constructor call to be
		// attached to it.
		MethodCall constructor = instance.getConstructorCall();
		assertNull(constructor);
	}
	
	public void testBooleans() throws Exception {
		CoverageTester tester = new CoverageTester(BooleanMethodArgsClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
			
		CoverageMethod method = getMethod(pair.methods, "test");
		assertNotNull(method);
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		MethodCall[] calls = resolver.resolveMethodCalls(pair.startConfig, method.getMethod(), tester.getPDS());
		
		MethodArgument[] args = calls[calls.length - 1].getArguments();
		assertEquals(3, args.length);
		// Booleans are read back with booleanValue, while the boolean[] argument comes back from
		// getArray as ints, so k = {false, true} is expected as {0, 1}.
		assertEquals(true, args[0].getVariable().booleanValue());
		assertEquals(false, args[1].getVariable().booleanValue());
		assertTrue(Arrays.equals(new int[] {0, 1}, args[2].getArray()));
	}
	
	public static class BooleanMethodArgsClass {
		public static void main(String[] args) {
			boolean[] k = new boolean[2];
			k[1] = true;
			test(true, false, k);
		}
		
		public static void test(boolean i, boolean j, boolean[] k) {
			assert false;
		}
	}
	
	public void testMultiCallsAndRecursionTrace() throws Exception {
		CoverageTester tester = getTester(MultiCallsAndRecursionClass.class, "other", "(I)V");
		MethodsAndConfig pair = getMethodsAndConfig(tester);
		IntConfig config = pair.startConfig;
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		MethodCall[] callTrace = resolver.resolveMethodCallTrace(config, tester.getPDS());
		
		printCallTrace(callTrace);
	}
	
	
	/**
	 * other(0) recurses into other(1), and any nonzero i calls test(i + 1) and then test(i + 2).
	 * Starting from 0, the calls are other(0) → other(1) → test(2), test(3), and test(3) fails its
	 * assert i != 3.
	 */
	public static class MultiCallsAndRecursionClass {
		public static void main(String[] args) {
			other(Integer.parseInt(""));
		}
		
		public static void other(final int i) {
			// multiple call traces
			if(i == 0) {
				// recursion
				other(i+1);
			} else {
				test(i+1);
				test(i+2);
			}
		}
		
		public static void test(int i) {
			assert i != 3;
		}
	}

	
	/**
	 * Both a run from main and a run rooted at other (descriptor (I)V) are expected to yield
	 * exactly two roots.
	 */
	public void testResolveMethodCallTraceTree() throws Exception {
		CoverageTester tester = new CoverageTester(MultiCallsAndRecursionClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
			
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		TraceNode[] roots = resolver.resolveMethodCallTraceTree(pair.startConfig, tester.getPDS());
		
		assertEquals(2, roots.length);
		
		tester = getTester(MultiCallsAndRecursionClass.class, "other", "(I)V");
		pair = getMethodsAndConfig(tester);
		
		roots = resolver.resolveMethodCallTraceTree(pair.startConfig, tester.getPDS());
		assertEquals(2, roots.length);
	}
	
	void printCallTraceTree(TraceNode[] roots) {
		printCallTraceTree(roots, 0);
	}

	/**
	 * Prints depth-first with one more tab per level, and the recursion ends at nodes whose
	 * children array is empty.
	 */
	void printCallTraceTree(TraceNode[] roots, int indent) {
		char[] space = new char[indent];
		Arrays.fill(space, '\t');
		
		for(TraceNode root: roots) {
			System.out.println(new String(space) + root);
			printCallTraceTree(root.getChildren(), indent+1);
		}
	}
	
	public static class RecursiveClass {
		public static void main(String[] args) {
			recurse(1);
		}
		
		/**
		 * recurse has no base case; starting from 1, it reaches i = 4 at the fourth call, where
		 * the assert fails when assertions are on.
		 */
		public static void recurse(int i) {
			assert i != 4;
			recurse(i+1);
		}
	}

	public void testRecursion() throws Exception {
		CoverageTester tester = new CoverageTester(RecursiveClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		// Only checks that building the tree for this recursive trace finishes without throwing.
		resolver.resolveMethodCallTraceTree(pair.startConfig, tester.getPDS());
	}

	/**
	 * The AssertionError is thrown only if every instanceof test in the nested chain takes the
	 * branch written, and assertions are enabled for the outer test class.
	 */
	private static class InstanceOfClass {
		private static final boolean $assertionsOff = !JavaMethodArgumentsResolverTest.class.desiredAssertionStatus();
		
		public static void main(String[] args) {
			PDSInfoTest.SubSubTestClass instance = new PDSInfoTest.SubSubTestClass();
			if(instance instanceof PDSInfoTest.SubTestClass) {	
				if(instance instanceof PDSInfoTest.TestClass) {
					if(! (instance instanceof Comparable)) {
						PDSInfoTest.InterfaceImplementerClass impl = new PDSInfoTest.InterfaceImplementerClass();
						if(impl instanceof Comparable) {
							Comparable delayed = impl;
							if(delayed instanceof Comparable) {
								if(impl instanceof ComponentAdapter) {
									if(! (impl instanceof Iterable)) {
										if(! $assertionsOff)
											throw new AssertionError();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	public void testConstructorCalls() throws Exception {
		CoverageTester tester = new CoverageTester(InstanceOfClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		TraceNode[] roots = resolver.resolveMethodCallTraceTree(pair.startConfig, tester.getPDS());
		
		// Expected shape of the tree: three roots, two children under the third root, and further
		// children under that root's first grandchild.
		assertEquals(3, roots.length);
		assertEquals(2, roots[2].getChildren().length);
		assertTrue(roots[2].getChildren()[0].getChildren()[0].hasChildren());
	}
	
	/**
	 * main builds an instance with the constructor argument 3 and passes it to test, where assert
	 * false gives a failing assertion.
	 */
	public static class ResolveConstructorCallClass {
		private int i;
		
		public ResolveConstructorCallClass(int i) {
			this.i = i;
		}
		
		public static void main(String[] args) {
			ResolveConstructorCallClass instance = new ResolveConstructorCallClass(3);
			test(instance);
		}
		
		public static void test(ResolveConstructorCallClass instance) {
			assert false;
		}
	}
	
	public void testResolveConstructorCall() throws Exception {
		CoverageTester tester = new CoverageTester(ResolveConstructorCallClass.class);
		MethodsAndConfig pair = getMethodsAndConfig(tester);
			
		CoverageMethod method = getMethod(pair.methods, "test");
		assertNotNull(method);
		
		JavaMethodArgumentsResolver resolver = new JavaMethodArgumentsResolver();
		MethodCall[] calls = resolver.resolveMethodCalls(pair.startConfig, method.getMethod(), tester.getPDS());
		
		// Unlike the other tests, the first returned call is used here; its only argument should
		// carry the constructor call, and that call's single argument should be 3.
		MethodCall constructor = calls[0].getArguments()[0].getConstructorCall();
		assertNotNull(constructor);
		
		MethodArgument[] args = constructor.getArguments();
		assertEquals(1, args.length);
		assertEquals(3, args[0].getVariable().intValue());
	}
}
