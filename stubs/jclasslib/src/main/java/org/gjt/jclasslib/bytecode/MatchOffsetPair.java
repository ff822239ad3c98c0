// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

/**
 * A key of a lookupswitch and its target relative to the switch's offset.
 */
public class MatchOffsetPair {

	private final int match;

	private final int offset;

	MatchOffsetPair(int match, int offset) {
		this.match = match;
		this.offset = offset;
	}

	/**
	 * Returns the key.
	 *
	 * @return the key
	 */
	public int getMatch() {
		return match;
	}

	/**
	 * Returns the target relative to the switch's offset.
	 *
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}
}
