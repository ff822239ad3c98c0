/*
 * Fixture of members with known shapes: two constructors, two pairs of methods with identical
 * bodies (two assignments, or one return), one method that assigns and then returns null, and two
 * empty private methods, which @SuppressWarnings("unused") keeps from being flagged.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

@SuppressWarnings("unused")
public class LineCountClass {
	private int i;
	public LineCountClass() {}
	public LineCountClass(int j) {
		i = j;
	}
	
	public void twolines() {
		i = 2;
		i/= 2;
	}

	public void braceTwolines() {
		i = 2;
		i/= 2;
	}
	
	public int nonvoid() {
		return i;
	}

	public int braceNonvoid() {
		return i;
	}
	
	public Object nonvoidtwolines() {
		i = 2;
		return null;
	}
	
	private void empty() {}
	
	private void braceEmpty() {}
}
