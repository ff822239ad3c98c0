/*
 * Straight-line main for listener tests: the first assert holds, a branch on args.length sets i to
 * 0 or 1, and then i is reset to 1, so assert i != 1 fails whenever assertions are on. The final
 * if compares i, which is 1 at that point, with another constant, so its body cannot run.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

public class ListenerTestClass {
	public static void main(String[] args) {
		int i = 1;
		
		assert i == 1;
		if(args.length == 0)
			i = 0;
		else
			i = 1;
		
		i = 1;
		
		assert i != 1;
		
		if(i == 70000345) {
			i = 3;
		}
	}
}
