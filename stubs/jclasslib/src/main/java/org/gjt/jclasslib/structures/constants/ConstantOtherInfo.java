// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * Any other entry: MethodHandle, MethodType, Dynamic, InvokeDynamic, Module or Package.
 */
public class ConstantOtherInfo extends CPInfo {

	private final int tag;

	private final String verbose;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param tag the entry's tag
	 * @param verbose the entry in readable form
	 */
	public ConstantOtherInfo(ClassFile classFile, int tag, String verbose) {
		super(classFile);
		this.tag = tag;
		this.verbose = verbose;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return tag;
	}

	/** {@inheritDoc} */
	public String getVerbose() {
		return verbose;
	}
}
