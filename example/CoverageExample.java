/*
 * Loads a class from a folder through its own class loader, builds a coverage tester for the whole
 * class or for one method, and prints each method's covered lines with their states. A listener
 * registered before test() collects failed assertions and heap overflows and keeps the final
 * result. After the run, resolvers use that result to explain each finding. When asked for, the
 * model is printed before the test runs.
 */
import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageAdapter;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageMethod;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageResult;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageTester;
import de.cyviria.fmi.szs.jmoped.coverage.JavaAssertionExpressionResolver;
import de.cyviria.fmi.szs.jmoped.coverage.JavaHeapOverflowResolver;
import de.cyviria.fmi.szs.jmoped.coverage.JavaMethodArgumentsResolver;
import de.cyviria.fmi.szs.jmoped.coverage.Line;
import de.cyviria.fmi.szs.jmoped.coverage.MethodCall;
import de.cyviria.fmi.szs.jmoped.coverage.TraceGenerator;
import de.cyviria.fmi.szs.jmoped.coverage.Transition;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Example: checks a class compiled outside this project and prints its coverage, its failed
 * assertions and its heap overflows.
 * <p>
 * Arguments: the folder that holds the class files, the class name, optionally a method name and
 * descriptor, and optionally --remopla to print the model first.
 */
public class CoverageExample {

	/**
	 * Remembers each failed assertion and heap overflow with its method and offset.
	 */
	static class Findings extends CoverageAdapter {
		CoverageResult result;
		/**
		 * Each entry holds method, line offset, state and transition in that order; main casts
		 * them back by index.
		 */
		List<Object[]> failures = new ArrayList<Object[]>();

		@Override
		public void coveredMethodOffset(CoverageMethod method, int lineOffset, int bcIndex,
				CoverageMethod.State state, Transition transition) {
			if (state == CoverageMethod.State.ASSERTION_FAILED
					|| state == CoverageMethod.State.HEAP_OVERFLOW) {
				failures.add(new Object[] { method, lineOffset, state, transition });
			}
		}

		@Override
		public void coverageFinished(CoverageResult result) {
			// Kept for the resolvers in main, which read it only after test() has returned.
			this.result = result;
		}
	}

	/**
	 * Runs the check; see the class comment for the arguments.
	 */
	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<String>();
		boolean remopla = false;
		for (String arg : args) {
			if (arg.equals("--remopla")) {
				remopla = true;
			} else {
				rest.add(arg);
			}
		}
		// Once --remopla is removed, two arguments mean the whole class and four name one method;
		// "dir Foo --remopla" leaves two, and three arguments are rejected.
		if (rest.size() != 2 && rest.size() != 4) {
			System.err.println("usage: CoverageExample FOLDER CLASS [METHOD DESCRIPTOR] [--remopla]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		ClassLoader loader = new URLClassLoader(new URL[] { new File(rest.get(0)).toURI().toURL() },
				CoverageExample.class.getClassLoader());
		// Code that looks classes up through the thread's context loader then finds the folder's
		// classes too.
		Thread.currentThread().setContextClassLoader(loader);
		// False means the class is loaded but not initialized, so its static initializers do not
		// run here.
		Class<?> clazz = Class.forName(rest.get(1), false, loader);
		CoverageTester tester = rest.size() == 4
				? new CoverageTester(clazz, rest.get(2), rest.get(3)) : new CoverageTester(clazz);
		Findings findings = new Findings();
		// Registered before test() so that the run's findings reach the listener.
		tester.addCoverageListener(findings);
		if (remopla) {
			System.out.println(tester.getPDS().toRemopla());
		}

		for (CoverageMethod method : tester.test()) {
			System.out.println(method.getMethod().getPDSClass().getName().replace('/', '.') + "."
					+ method.getMethod().getName() + method.getMethod().getDescriptor());
			for (Line line : method.getLines()) {
				if (line.getState() != CoverageMethod.State.NOT_COVERED) {
					System.out.println("  line " + line.getLineNumber() + ": " + line.getState());
				}
			}
		}

		PDS pds = tester.getPDS();
		for (Object[] failure : findings.failures) {
			CoverageMethod method = (CoverageMethod) failure[0];
			// The listener stored a line offset; the method maps it to a source line number.
			int line = method.getLineNumber((Integer) failure[1]);
			Transition transition = (Transition) failure[3];
			if (failure[2] == CoverageMethod.State.HEAP_OVERFLOW) {
				System.out.println("heap overflow at line " + line + ": "
						+ JavaHeapOverflowResolver.getMissingHeapFields(findings.result, transition)
						+ " cells missing");
				// Overflows report only the missing cell count; what follows is for failed
				// assertions alone.
				continue;
			}
			// The last resolved call, if there is one, is printed as the context of the failed
			// assertion.
			MethodCall[] calls = new JavaMethodArgumentsResolver().resolveMethodCalls(
					TraceGenerator.getTraceConfig(findings.result, transition), method.getMethod(), pds);
			System.out.println("failed assertion at line " + line + ": "
					+ JavaAssertionExpressionResolver.getFailedAssertionExpression(findings.result, transition)
					+ (calls.length > 0 ? " in " + calls[calls.length - 1] : ""));
		}
	}
}
