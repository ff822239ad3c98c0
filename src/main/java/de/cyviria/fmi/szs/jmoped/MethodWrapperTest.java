/*
 * Tests coverage runs whose root is an instance, static, array-argument or driver method. Each
 * test builds a CoverageTester with getTester from a fixture class, a method name and a JVM
 * descriptor, and may attach an AssertionCountListener before calling test(). The CoverageMethod
 * array that test() returns is checked by assertInitialMethodCovered: the root, and constructors
 * when requested, must be fully covered, and every other method except static initializers must
 * not be. Where a listener is attached, the expected assert count equals the number of assert
 * statements in the root.
 */
package de.cyviria.fmi.szs.jmoped;

import de.cyviria.fmi.szs.jmoped.coverage.CoverageMethod;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageTester;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageTesterTest.QuickSort;
import de.cyviria.fmi.szs.jmoped.coverage.UndefTest.AssertionCountListener;

import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class MethodWrapperTest extends PDSTestCase {

	/**
	 * An instance root: the analysis needs an object, so the constructor that stores i into k is
	 * part of the run.
	 */
	public static class HasInstanceMethod {
		private int k;
		public HasInstanceMethod(int i) {
			k = i;
		}
		public void other(int i) {
			int j = 2*i;
			assert i!=0;
			assert i!=1;
			assert i!=2;
			assert i!=3;
		}
	}
	/**
	 * Passes true because an instance root runs on a constructed object, so the constructor is
	 * expected to be fully covered as well.
	 */
	public void testInstanceMethod() throws Exception {
		CoverageTester tester = 
				getTester(HasInstanceMethod.class, "other", "(I)V");
		AssertionCountListener listener = 
				new AssertionCountListener();
		tester.addCoverageListener(listener);
		
		assertInitialMethodCovered(tester, tester.test(), true);
		
		// Four, one for each assert statement in other(int).
		assertEquals(4, listener.asserts.size());
	}
	
	/**
	 * The three overloads of other differ only in their descriptors, so the descriptor passed to
	 * getTester decides which one becomes the root.
	 */
	public static class HasStaticVoidMethod {
		public static void other() {
			int i = 2;
			int j = 2*i;
		}
		public static void other(int i) {
			int j = 2*i;
			assert i!=0;
			assert i!=1;
			assert i!=2;
			assert i!=3;
		}
		public static void other(int[] i) {
			assert i.length!=0;
			assert i.length!=1;
			assert i.length!=2;
			assert i.length!=3;
		}
	}
	
	/**
	 * Has no listener because other() contains no asserts; it only checks the coverage split.
	 */
	public void testStaticZeroArgumentsMethod() throws Exception {
		CoverageTester tester = 
				getTester(HasStaticVoidMethod.class, "other", "()V");
		assertInitialMethodCovered(tester, tester.test(), false);
	}
	
	
	/**
	 * With an array argument the four asserts compare i.length with 0 to 3, so each one needs a
	 * different array length.
	 */
	public void testStaticArrayArgumentsMethod() throws Exception {
		CoverageTester tester = 
				getTester(HasStaticVoidMethod.class, "other", "([I)V");
		AssertionCountListener listener = 
				new AssertionCountListener();
		tester.addCoverageListener(listener);
		assertInitialMethodCovered(tester, tester.test(), false);
		assertEquals(4, listener.asserts.size());
	}
	
	public void testStaticNonZeroArgumentsMethod() throws Exception {
		CoverageTester tester = 
				getTester(HasStaticVoidMethod.class, "other", "(I)V");
		AssertionCountListener listener = 
				new AssertionCountListener();
		tester.addCoverageListener(listener);
		
		assertInitialMethodCovered(tester, tester.test(), false);
		
		assertEquals(4, listener.asserts.size());
	}
	
	/**
	 * Each method matches at most one branch: the root, or any constructor when constructorCovered
	 * is true, must be fully covered; other methods must not be, except class initializers, which
	 * are checked by neither branch. For example, in testStaticDriver driver must be fully covered
	 * while sort and nop must not be.
	 */
	private void assertInitialMethodCovered(CoverageTester tester, 
			CoverageMethod[] runMethods, boolean constructorCovered) throws InvalidByteCodeException {
		for (CoverageMethod m : runMethods) {
			if (m.getMethod().equals(tester.getPDS().getInitialMethod()) ||
					(constructorCovered && m.isConstructor()) ) {
				assertTrue(m.isFullyCovered());
			} else if (!m.isClinit()){
				assertFalse(m.isFullyCovered());
			}
		}
	}
	
	public static class HasArrayParametersClass {
		/**
		 * The bound array.length - 1 makes arrays of length 0 or 1 return true without reading any
		 * element.
		 */
		public boolean isSorted(int[] array) {
			for (int i=0; i<array.length -1 ; i++) {
				if (array[i] > array[i+1]) return false;
			}
			return true;
		}
	}
	
	public void testArrayParameters() throws Exception {
		CoverageTester tester = 
				getTester(HasArrayParametersClass.class, "isSorted", "([I)Z");
		PDS pds = tester.getPDS();
		// The filter is set from the root's formatted name before test() runs, so it applies to
		// that run.
		tester.setFilterMethodName(pds.getInitialMethod().getFormattedName());
		CoverageMethod[] list = tester.test();
		getMethod(list, "isSorted");
		assertInitialMethodCovered(tester, list, true);
	}
	
	public static class BubbleSort {
		public static void main(String[] args) {
			int array[] = new int[2];
			for (int i = 0; i < array.length; i++) {
				array[i] = Integer.parseInt(args[0]);
			}
			new BubbleSort().sort(array);
			assert(new BubbleSort().isSorted(array));
			assert(!new BubbleSort().isSorted(array));
		}
		public static void driver() {
			int array[] = new int[2];
			for (int i = 0; i < array.length; i++) {
				array[i] = Integer.parseInt("");
			}
			new BubbleSort().sort(array);
			new BubbleSort().nop();
		}
		public void nop() {}
		
		/**
		 * Runs array.length passes of adjacent swaps; for {3, 1}, j = 0 swaps the pair on the
		 * first pass, giving {1, 3}.
		 */
		public void sort(int array[]) {
			for (int i = 0; i < array.length; i++) {
				for (int j = 0; j < array.length - 1; j++) {
					if (array[j] > array[j + 1]) {
						int tmp = array[j];
						array[j] = array[j + 1];
						array[j + 1] = tmp;
					}
				}
			}
		}
		boolean isSorted(int array[]) {
			for (int i = 0; i < array.length -1 ; i++) {
				if (array[i] > array[i+1]) return false;
			}
			return true;
		}
	}
	
	public void testStaticDriver() throws Exception {
		CoverageTester tester = 
				getTester(BubbleSort.class, "driver", "()V");
		tester.setFilterMethodName(
				tester.getPDS().getInitialMethod().getFormattedName());
		
		assertInitialMethodCovered(tester, tester.test(), false);
	}
	
	/**
	 * One tester is run twice and its settings are changed in between, so the second run uses both
	 * the bit width of 2 and the heap size of 6.
	 */
	public void testQuickSort() throws Exception {
		CoverageTester tester = 
				getTester(QuickSort.class, "sort", "([I)V");
		tester.getInfo().setBits(2);
		assertInitialMethodCovered(tester, tester.test(), true);
		tester.getInfo().setHeapSize(6);
		CoverageMethod[] list = tester.test();
		assertTrue(getMethod(list, "sort", "([I)V").isFullyCovered());
		// Besides sort([I)V, the second run's list is expected to also contain the three-argument
		// sort([III)V.
		getMethod(list, "sort", "([III)V");
	}

	public static class ConcatClass {
		public static void test(int i) {
			String s = "i=" + i;
			assert i != 2;
		}
	}

	/**
	 * The string concatenation is an invokedynamic call site, which is not modelled: its result
	 * is undefined and the code after it still runs.
	 */
	public void testInvokeDynamic() throws Exception {
		CoverageTester tester = getTester(ConcatClass.class, "test", "(I)V");
		AssertionCountListener listener = new AssertionCountListener();
		tester.addCoverageListener(listener);
		tester.test();
		// Exactly one assert must be reported, which shows that the assert after the concatenation
		// is still reached.
		assertEquals(1, listener.asserts.size());
	}
}
