// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.Const;

/**
 * An entry of the constant pool.
 */
public abstract class CPInfo {

	/** The class file whose pool holds this entry; entries that refer to others resolve there. */
	protected final ClassFile classFile;

	/**
	 * Creates an entry of the given class file's pool.
	 *
	 * @param classFile the class file
	 */
	protected CPInfo(ClassFile classFile) {
		this.classFile = classFile;
	}

	/**
	 * Returns the tag of this entry (a CONSTANT_* value of the JVM specification).
	 *
	 * @return the tag
	 */
	public abstract int getTag();

	/**
	 * Returns the name of the tag, e.g. "CONSTANT_Utf8_info".
	 *
	 * @return the tag's name
	 */
	public String getTagVerbose() {
		return Const.getConstantName(getTag()) + "_info";
	}

	/**
	 * Returns the entry's value in readable form.
	 *
	 * @return the value
	 */
	public abstract String getVerbose() throws InvalidByteCodeException;

	/**
	 * Returns the pool entry at index, cast to the expected kind.
	 *
	 * @param index the pool index
	 * @param kind the expected class of the entry
	 * @return the entry
	 */
	protected <T extends CPInfo> T entry(int index, Class<T> kind) throws InvalidByteCodeException {
		CPInfo[] pool = classFile.getConstantPool();
		if (index <= 0 || index >= pool.length || !kind.isInstance(pool[index])) {
			throw new InvalidByteCodeException("constant pool entry " + index + " is not a " + kind.getSimpleName(), null);
		}
		return kind.cast(pool[index]);
	}
}
