package de.cyviria.fmi.szs.jmoped;

import de.cyviria.fmi.szs.jmoped.coverage.CoverageMethod;
import de.cyviria.fmi.szs.jmoped.coverage.CoverageTester;

import java.io.File;

import junit.framework.TestCase;

/**
 * Base class of the tests: builds models and testers for fixture classes.
 */
public abstract class PDSTestCase extends TestCase {

	/**
	 * Returns the model of the given class, rooted at its main method or at all its methods.
	 */
	protected PDS getPDS(Class clazz) throws Exception {
		return new PDS(clazz);
	}

	/**
	 * Returns the root class of the model of the given class.
	 */
	protected PDSClass getPDSClass(Class clazz) throws Exception {
		return getPDS(clazz).getRootPDSClass();
	}

	/**
	 * Returns the class file of the given class on the class path.
	 */
	protected File findClassFile(Class clazz) throws Exception {
		String name = clazz.getName().replace('.', '/') + ".class";
		// The File(URI) constructor accepts only file URIs, so the class must be loaded from a
		// directory rather than a jar.
		return new File(clazz.getClassLoader().getResource(name).toURI());
	}

	/**
	 * Returns whether the EMMA coverage runtime is loaded.
	 */
	protected boolean isRunUnderEmma() {
		try {
			// Only the presence of the EMMA runtime class is checked. Nothing is initialised
			// beyond loading it.
			Class.forName("com.vladium.emma.rt.RT");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns a coverage tester rooted at the given method.
	 */
	protected CoverageTester getTester(Class clazz, String methodName, String descriptor)
			throws Exception {
		return new CoverageTester(clazz, methodName, descriptor);
	}

	/**
	 * Returns the method of the given name, and fails if there is none.
	 */
	protected CoverageMethod getMethod(CoverageMethod[] methods, String name) {
		// Takes the first method of that name, whatever its descriptor.
		return getMethod(methods, name, null);
	}

	/**
	 * Returns the method of the given name and descriptor (any descriptor for null), and fails if
	 * there is none.
	 */
	protected CoverageMethod getMethod(CoverageMethod[] methods, String name, String descriptor) {
		for (CoverageMethod method : methods) {
			PDSMethod m = method.getMethod();
			if (m.getName().equals(name)
					&& (descriptor == null || m.getDescriptor().equals(descriptor))) {
				return method;
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("No method " + name);
		return null;
	}
}
