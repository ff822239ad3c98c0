package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSTestCase;

public class JavaHeapOverflowResolverTest extends PDSTestCase {
	/**
	 * The heap size is set before test() so the overflow happens at the chosen size. Exactly one
	 * overflow transition is expected.
	 */
	private int getMissing(Class clazz, int heapSize) throws Exception {
		CoverageTester t = new CoverageTester(clazz);
		TraceGeneratorTest.InputValueClassCoverageListener l = new TraceGeneratorTest.InputValueClassCoverageListener();
		t.addCoverageListener(l);
		t.getInfo().setHeapSize(heapSize);
		t.test();

		assertNotNull(l.result);
		assertEquals(1, l.overflowMap.size());
		Transition trans = (Transition) l.overflowMap.values().iterator().next();
		assertNotNull(trans);
		return JavaHeapOverflowResolver.getMissingHeapFields(l.result, trans);
	}

	/**
	 * Heap overflow: new Object needs more space than available - this test case
	 * shows if the size is correctly determined and that r (a session ID) is also considered
	 * 
	 * with heap == 7 2 missing objects
	 * with heap == 6 1 more missing objects
	 */
	public void testHeapOverFlowSizeOfNew() throws Exception {

		assertEquals(2, getMissing(HeapOverflowTest.AllocatorClass.class, 7));
		assertEquals(1, getMissing(HeapOverflowTest.AllocatorClass.class, 6));
	}

	/**
	 * Heap overflow: new int[6] needs more space than available - this test case shows if the
	 * size is correctly determined
	 * 
	 * with heap == 7 what will take place 1 missing entry
	 * 
	 */
	public void testHeapOverFlowSizeOfNewArray() throws Exception {
		// int[6] needs 7 fields, and the result grows by one per smaller heap, so ptr is 1 at this
		// allocation: 7 - (7 - 1) = 1.
		assertEquals(1, getMissing(ArrayInstantiationClass.class, 7));
		assertEquals(2, getMissing(ArrayInstantiationClass.class, 6));
		assertEquals(3, getMissing(ArrayInstantiationClass.class, 5));
		assertEquals(4, getMissing(ArrayInstantiationClass.class, 4));
		assertEquals(5, getMissing(ArrayInstantiationClass.class, 3));
		assertEquals(6, getMissing(ArrayInstantiationClass.class, 2));
		assertEquals(7, getMissing(ArrayInstantiationClass.class, 1));
	}

	public static class ArrayInstantiationClass {

		public static void main(String[] args) {
			int[] array = new int[6];
		}

	}

	/**
	 * Test sizes of multi array:
	 * 
	 * new int[2][2] will use 9 fields of memory (2+1)+(2+1)+(2+1)
	 */
	public void testHeapOverFlowSizeOfMultiNewArray() throws Exception {
		// new int[2][2] needs 9 fields, so with heap 7 the result is 9 - (7 - 1) = 3, and with
		// heap 1 it is 9 - (1 - 1) = 9.
		assertEquals(3, getMissing(MultiArrayInstantionClass.class, 7));
		assertEquals(4, getMissing(MultiArrayInstantionClass.class, 6));
		assertEquals(8, getMissing(MultiArrayInstantionClass.class, 2));
		assertEquals(9, getMissing(MultiArrayInstantionClass.class, 1));
	}

	public static class MultiArrayInstantionClass {
		public static void main(String[] args) {
			int[][] array = new int[2][2];
		}
	}

	public void testGetMultiArraySize() {
		assertEquals(9, JavaHeapOverflowResolver.getMultiArraySize(new int[] { 2, 2 }));
		assertEquals(5, JavaHeapOverflowResolver.getMultiArraySize(new int[] { 2, 1 }));
		// For {3,2,1}: 1*(1+1) + 1*(2+1) + 2*(3+1) = 2 + 3 + 8 = 13.
		assertEquals(13, JavaHeapOverflowResolver.getMultiArraySize(new int[] { 3, 2, 1 }));
	}
}
