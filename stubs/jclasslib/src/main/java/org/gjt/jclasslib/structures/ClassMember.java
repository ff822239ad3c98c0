// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.classfile.FieldOrMethod;

/**
 * A field or method of a class file.
 */
public abstract class ClassMember extends AbstractStructureWithAttributes {

	private final ClassFile classFile;

	private final FieldOrMethod member;

	ClassMember(ClassFile classFile, FieldOrMethod member) {
		this.classFile = classFile;
		this.member = member;
		setAttributes(classFile, member.getAttributes());
	}

	/**
	 * Returns the member's name, e.g. "&lt;init&gt;".
	 *
	 * @return the name
	 */
	public String getName() throws InvalidByteCodeException {
		return member.getName();
	}

	/**
	 * Returns the member's descriptor, e.g. "(I)V".
	 *
	 * @return the descriptor
	 */
	public String getDescriptor() throws InvalidByteCodeException {
		return member.getSignature();
	}

	/**
	 * Returns the access flags as stored in the class file.
	 *
	 * @return the access flags
	 */
	public int getAccessFlags() {
		return member.getAccessFlags();
	}

	/**
	 * Returns the class file that declares this member.
	 *
	 * @return the class file
	 */
	public ClassFile getClassFile() {
		return classFile;
	}
}
