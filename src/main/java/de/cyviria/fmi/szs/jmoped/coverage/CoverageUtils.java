package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSClass;
import de.cyviria.fmi.szs.jmoped.PDSMethod;

import java.util.Set;

import mopedcoverage.Checker;

import org.apache.log4j.Logger;

/**
 * Helpers for the labels of the model: an instruction label is a method's formatted name followed
 * by the instruction's offset (the bare name at offset 0).
 */
public class CoverageUtils {

	private static final Logger logger = Logger.getLogger(CoverageUtils.class);

	/**
	 * Returns the label without its trailing offset digits, i.e. the method's formatted name.
	 *
	 * @param label an instruction label
	 * @return the method label, {@code null} for {@code null}
	 */
	public static String getMethodLabel(String label) {
		if (label == null) {
			return null;
		}
		// Every trailing digit belongs to the offset: "m12" gives "m". A label without digits is
		// returned whole.
		return label.substring(0, digitsStart(label));
	}

	/**
	 * Returns the offset at the end of the label: its trailing digits, 0 if there are none.
	 *
	 * @param label an instruction label
	 * @return the offset, -1 for a {@code null} or empty label
	 */
	public static int extractOffset(String label) {
		if (label == null || label.length() == 0) {
			return -1;
		}
		int start = digitsStart(label);
		// No trailing digits means offset 0, so "m" gives 0 and "m12" gives 12. A digit run beyond
		// the int range makes parseInt throw NumberFormatException.
		return start == label.length() ? 0 : Integer.parseInt(label.substring(start));
	}

	/**
	 * Returns the index where the trailing digits of the label start.
	 */
	private static int digitsStart(String label) {
		int start = label.length();
		// The scan stops at index 0, so an all-digit label yields 0, which gives an empty method
		// label.
		while (start > 0 && Character.isDigit(label.charAt(start - 1))) {
			start--;
		}
		return start;
	}

	/**
	 * Returns the label without the given prefix.
	 *
	 * @param label a label
	 * @param prefix the prefix to remove
	 * @return the label without the prefix, the label itself if it does not start with it
	 */
	public static String stripLabelPrefix(String label, String prefix) {
		// An empty prefix leaves the label unchanged. A null label throws NullPointerException.
		return label.startsWith(prefix) ? label.substring(prefix.length()) : label;
	}

	/**
	 * Creates the coverage information of the included method that the label belongs to.
	 *
	 * @param pds the model
	 * @param label an instruction label
	 * @return a new method, or {@code null} if no included method has the label's method name
	 */
	public static CoverageMethod createMethod(PDS pds, String label) {
		String methodLabel = getMethodLabel(label);
		for (PDSClass pdsClass : pds.getPDSClassList()) {
			for (PDSMethod method : pdsClass.getMethodList()) {
				// When formatted names repeat, the first method in class and list order wins.
				if (method.getFormattedName().equals(methodLabel)) {
					return new CoverageMethod(method);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the method that the stack symbol belongs to.
	 *
	 * @param methods the methods
	 * @param stackSymbol an instruction label
	 * @return the method, or {@code null} if none has the symbol's method name
	 */
	public static CoverageMethod getMethod(CoverageMethod[] methods, String stackSymbol) {
		String methodLabel = getMethodLabel(stackSymbol);
		for (CoverageMethod method : methods) {
			// The first match wins here too. A null symbol matches nothing, because equals(null)
			// is false.
			if (method.getMethod().getFormattedName().equals(methodLabel)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Checks the coverage object's model for the given labels and fires each reach through
	 * {@link Coverage#fireCoveredLabel(String, int, int, int)}.
	 *
	 * @param coverage the coverage object
	 * @param labels the labels to look for
	 * @param monitor the monitor that may cancel the check
	 * @return the checker, which gives the witnesses of the reaches
	 */
	static Checker check(final Coverage coverage, Set<String> labels, final ProgressMonitor monitor) {
		// Each call builds a new checker, and nothing is reused between runs.
		Checker checker = new Checker(coverage.getPDS().toRemopla());
		boolean finished = checker.run(labels, new Checker.Listener() {
			public void reached(String label, int id0, int id1, int id2) {
				coverage.fireCoveredLabel(label, id0, id1, id2);
			}

			public boolean isCanceled() {
				return monitor.isCanceled();
			}
		});
		// run returns false when it did not finish. Any stop not caused by cancellation is logged
		// as the memory bound.
		if (!finished) {
			if (monitor.isCanceled()) {
				logger.info("The check was cancelled");
			} else {
				logger.warn("The check stopped at the memory bound; the coverage is incomplete");
			}
		}
		// Returned even when unfinished, so witnesses remain available for the labels reached
		// before the stop.
		return checker;
	}
}
