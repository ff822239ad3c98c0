package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * Lets the user cancel a running check.
 */
public interface ProgressMonitor {

	/**
	 * Returns whether the check should stop.
	 *
	 * @return {@code true} to stop
	 */
	boolean isCanceled();
}
