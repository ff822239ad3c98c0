/*
 * Builds the PDS for TestOutput and prints its Remopla text; it asserts nothing, so it fails only
 * if building or rendering throws.
 */
package de.cyviria.fmi.szs.jmoped;

public class OutputGeneratorTest extends PDSTestCase {

	public static class TestOutput {
		private int i;
		private int j=1;
		public TestOutput(int i, int j) {
			this.i = i;
			this.j = j;
		}
		public TestOutput() {}
		
		public static void test(int[] k) { }
		
		/**
		 * Fills a three-element array with {0, 1, 2} and passes it to the empty test method.
		 */
		public static void main(String[] args) {
			int[] array = new int[3];
			for (int i =0; i<array.length; i++) {
				array[i] = i;
			}
			test(array);
		}
	}
	
	public void testOutput() throws Exception {
		PDS pds = getPDS(TestOutput.class);
		System.out.println(pds.toRemopla());
	}
}
