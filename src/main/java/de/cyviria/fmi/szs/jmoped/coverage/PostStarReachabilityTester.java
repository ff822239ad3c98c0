package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDS;

import java.util.Arrays;
import java.util.HashSet;

import mopedcoverage.Checker;

/**
 * Finds out which of given labels the model can reach (forward reachability, post*).
 */
public class PostStarReachabilityTester extends Coverage {

	/**
	 * Creates a tester for the model of the given class.
	 *
	 * @param jclass the root class
	 * @throws Exception if the classes cannot be read
	 */
	public PostStarReachabilityTester(Class<?> jclass) throws Exception {
		super(new PDS(jclass));
	}

	/**
	 * Creates a tester for the model rooted at the given method.
	 *
	 * @param className the root class
	 * @param searchPaths where to look for class files besides the class path
	 * @param methodName the root method
	 * @param descriptor the root method's descriptor
	 * @throws Exception if the classes cannot be read
	 */
	public PostStarReachabilityTester(String className, String[] searchPaths, String methodName,
			String descriptor) throws Exception {
		super(new PDS(className, searchPaths, methodName, descriptor));
	}

	/**
	 * Checks which of the labels are reachable and tells the listeners.
	 *
	 * @param labels the labels to look for
	 */
	public void test(String... labels) {
		// Runs with no way to cancel.
		test(labels, new NullProgressMonitor());
	}

	/**
	 * Checks which of the labels are reachable and tells the listeners.
	 *
	 * @param labels the labels to look for
	 * @param monitor the monitor that may cancel the check
	 */
	public void test(String[] labels, ProgressMonitor monitor) {
		// Duplicate labels collapse in the set, so each is checked once. A null labels array
		// throws here.
		Checker checker = CoverageUtils.check(this, new HashSet<String>(Arrays.asList(labels)), monitor);
		// Fires once check returns. The result's methods are looked up from the labels as passed,
		// duplicates included.
		getListenerSupport().coverageFinished(new CoverageResult(getPDS(), getMethods(labels), checker));
	}
}
