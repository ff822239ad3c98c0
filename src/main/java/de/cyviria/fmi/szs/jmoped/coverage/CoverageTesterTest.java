package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * Holds the quick sort fixture of the coverage tests.
 */
public class CoverageTesterTest {

	/**
	 * Sorts in place. Arrays of fewer than two elements never reach the partition.
	 */
	public static class QuickSort {
		public static void sort(int[] a) {
			sort(a, 0, a.length);
		}

		public static void sort(int[] a, int lo, int hi) {
			// hi is exclusive.
			if (hi - lo < 2) return;
			int pivot = a[hi - 1];
			int i = lo;
			for (int j = lo; j < hi - 1; j++) {
				if (a[j] < pivot) {
					int t = a[i];
					a[i] = a[j];
					a[j] = t;
					i++;
				}
			}
			// Elements before i are below the pivot. The pivot takes index i and stays out of both
			// recursive ranges.
			a[hi - 1] = a[i];
			a[i] = pivot;
			sort(a, lo, i);
			sort(a, i + 1, hi);
		}
	}
}
