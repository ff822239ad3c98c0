// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.attributes;

import org.apache.bcel.classfile.Code;
import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * The Code attribute of a method; its own attributes are the line and local variable tables.
 */
public class CodeAttribute extends AttributeInfo {

	private final Code code;

	/**
	 * Wraps BCEL's Code attribute.
	 *
	 * @param classFile the class file
	 * @param code the attribute read by BCEL
	 */
	public CodeAttribute(ClassFile classFile, Code code) {
		this.code = code;
		setAttributes(classFile, code.getAttributes());
	}

	/**
	 * Returns the bytecode.
	 *
	 * @return the code bytes
	 */
	public byte[] getCode() {
		return code.getCode();
	}

	/**
	 * Returns the maximum depth of the operand stack.
	 *
	 * @return the maximum stack depth
	 */
	public int getMaxStack() {
		return code.getMaxStack();
	}

	/**
	 * Returns the number of local variable slots.
	 *
	 * @return the number of locals
	 */
	public int getMaxLocals() {
		return code.getMaxLocals();
	}
}
