package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.List;

import mopedcoverage.Checker;

/**
 * Turns the witness of a reported transition into linked configurations.
 */
public class TraceGenerator {

	/**
	 * Returns the first configuration of the witness of the given transition; the others follow
	 * through {@link IntConfig#getNextConfig()}.
	 *
	 * @param result the result of the run that reported the transition
	 * @param transition the transition
	 * @return the first configuration, {@code null} for an empty witness
	 */
	public static IntConfig getTraceConfig(CoverageResult result, Transition transition) {
		List<Checker.Config> witness = result.getChecker().getWitness(transition.getEntryorig(),
				transition.getCaptrule(), transition.getEntrydest());
		IntConfig first = null;
		IntConfig previous = null;
		// Witness order is kept. Each config links to the next, and only the first is returned.
		for (Checker.Config c : witness) {
			IntConfig config = new IntConfig(c.label, c.frames,
					toVariables(c.localNames, c.localValues), toVariables(c.globalNames, c.globalValues));
			if (previous == null) {
				first = config;
			} else {
				previous.setNextConfig(config);
			}
			previous = config;
		}
		return first;
	}

	/**
	 * Pairs the names with their values.
	 */
	private static IntVariable[] toVariables(String[] names, int[][] values) {
		// Names and values are paired by index, so values must hold at least as many entries as
		// names.
		IntVariable[] variables = new IntVariable[names.length];
		for (int i = 0; i < names.length; i++) {
			variables[i] = new IntVariable(names[i], values[i]);
		}
		return variables;
	}
}
