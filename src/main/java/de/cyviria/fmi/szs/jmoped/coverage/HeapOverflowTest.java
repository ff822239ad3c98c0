package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * Holds the heap overflow fixture.
 */
public class HeapOverflowTest {

	/**
	 * Allocates itself (6 cells), then a Cell (2 cells): with heap 7 the Cell lacks 2 cells, with
	 * heap 6 the first allocation lacks 1.
	 */
	public static class AllocatorClass {
		int a, b, c, d, e;

		public static void main(String[] args) {
			// The allocation order decides which of the two allocations overflows for a given heap
			// size.
			new AllocatorClass();
			new Cell();
		}
	}

	public static class Cell {
		int value;
	}
}
