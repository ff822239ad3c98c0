// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.bytecode;

import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.Const;

/**
 * lookupswitch; all offsets are relative to the instruction's own offset.
 */
public class LookupSwitchInstruction extends AbstractInstruction {

	private final int defaultOffset;

	private final List<MatchOffsetPair> pairs = new ArrayList<MatchOffsetPair>();

	/**
	 * Creates the instruction.
	 *
	 * @param offset the offset in the code
	 * @param defaultOffset the default target
	 * @param matches the keys
	 * @param offsets the targets of the keys
	 * @param size the length in bytes, padding included
	 */
	public LookupSwitchInstruction(int offset, int defaultOffset, int[] matches, int[] offsets, int size) {
		super(Const.LOOKUPSWITCH, offset, size);
		this.defaultOffset = defaultOffset;
		for (int i = 0; i < matches.length; i++) {
			pairs.add(new MatchOffsetPair(matches[i], offsets[i]));
		}
	}

	/**
	 * Returns the default target.
	 *
	 * @return the default offset
	 */
	public int getDefaultOffset() {
		return defaultOffset;
	}

	/**
	 * Returns the keys with their targets, in class-file order.
	 *
	 * @return the pairs
	 */
	public List<MatchOffsetPair> getMatchOffsetPairs() {
		return pairs;
	}
}
