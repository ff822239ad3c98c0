package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSClass;
import de.cyviria.fmi.szs.jmoped.PDSInfo;
import de.cyviria.fmi.szs.jmoped.PDSMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mopedcoverage.Checker;

import org.gjt.jclasslib.bytecode.AbstractInstruction;

/**
 * Measures the instruction coverage of the model's methods and finds their failed assertions,
 * null pointers, array indexes out of bounds and heap overflows.
 */
public class CoverageTester extends Coverage {

	/**
	 * Creates a tester for the model of the given class.
	 *
	 * @param jclass the root class
	 * @throws Exception if the classes cannot be read
	 */
	public CoverageTester(Class<?> jclass) throws Exception {
		super(new PDS(jclass));
	}

	/**
	 * Creates a tester for the model rooted at the given method.
	 *
	 * @param jclass the root class
	 * @param methodName the root method
	 * @param descriptor the root method's descriptor
	 * @throws Exception if the classes cannot be read
	 */
	public CoverageTester(Class<?> jclass, String methodName, String descriptor) throws Exception {
		super(new PDS(jclass, methodName, descriptor));
	}

	/**
	 * Computes the coverage of the included methods (only the filter method's, if one is set).
	 *
	 * @return the methods with their coverage
	 */
	public CoverageMethod[] test() {
		return test(new NullProgressMonitor());
	}

	/**
	 * Computes the coverage of the included methods (only the filter method's, if one is set).
	 *
	 * @param monitor the monitor that may cancel the check
	 * @return the methods with their coverage
	 */
	public CoverageMethod[] test(ProgressMonitor monitor) {
		clearMethodsMap();
		PDSInfo info = getInfo();
		String filter = getFilterMethodName();
		List<String> labels = new ArrayList<String>();
		Set<String> wanted = new HashSet<String>();
		for (PDSClass pdsClass : getPDS().getPDSClassList()) {
			for (PDSMethod method : pdsClass.getMethodList()) {
				// A null filter includes every method. Otherwise only a method whose formatted
				// name equals the filter exactly is included.
				if (filter != null && !filter.equals(method.getFormattedName())) {
					continue;
				}
				for (AbstractInstruction inst : method.getInstructionList()) {
					// Each instruction is wanted in four forms: its bare label, and the label
					// behind the heap overflow, null pointer and index-out-of-bounds prefixes.
					// Only bare labels go into labels, so the returned methods are built from
					// instructions and never from the error labels.
					String label = method.getLabel(inst.getOffset());
					labels.add(label);
					wanted.add(label);
					wanted.add(info.getLabelHeapOverflow() + label);
					wanted.add(info.getLabelNPE() + label);
					wanted.add(info.getLabelIndexOutOfBounds() + label);
				}
			}
		}
		// Reaches are fired while the check runs, so listeners see them before the result event
		// below.
		Checker checker = CoverageUtils.check(this, wanted, monitor);
		CoverageMethod[] methods = getMethods(labels.toArray(new String[labels.size()]));
		// Fired even when the check was cancelled or stopped early, so listeners may receive
		// incomplete coverage.
		getListenerSupport().coverageFinished(new CoverageResult(getPDS(), methods, checker));
		return methods;
	}
}
