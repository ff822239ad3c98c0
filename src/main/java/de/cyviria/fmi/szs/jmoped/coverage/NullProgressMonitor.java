package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * A progress monitor that never cancels.
 */
public class NullProgressMonitor implements ProgressMonitor {

	/**
	 * Never cancels.
	 *
	 * @return {@code false}
	 */
	public boolean isCanceled() {
		// A check given this monitor is never stopped early.
		return false;
	}
}
