package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDS;

import mopedcoverage.Checker;

/**
 * The outcome of a coverage run: the model, the methods with their coverage, and the checker that
 * can still give the witness of each reported transition.
 */
public class CoverageResult {

	/**
	 * The model whose labels the methods and the checker's witnesses refer to.
	 */
	private final PDS pds;

	private final CoverageMethod[] methods;

	private final Checker checker;

	/**
	 * Creates a result.
	 *
	 * @param pds the checked model
	 * @param methods the methods with their coverage
	 * @param checker the checker that ran
	 */
	public CoverageResult(PDS pds, CoverageMethod[] methods, Checker checker) {
		this.pds = pds;
		// The array is stored and returned as given, so a caller's changes to it show in this
		// result.
		this.methods = methods;
		this.checker = checker;
	}

	/**
	 * Returns the checked model.
	 *
	 * @return the model
	 */
	public PDS getPDS() {
		return pds;
	}

	/**
	 * Returns the methods with their coverage.
	 *
	 * @return the methods
	 */
	public CoverageMethod[] getMethods() {
		return methods;
	}

	/**
	 * Returns the checker that ran.
	 *
	 * @return the checker
	 */
	public Checker getChecker() {
		return checker;
	}
}
