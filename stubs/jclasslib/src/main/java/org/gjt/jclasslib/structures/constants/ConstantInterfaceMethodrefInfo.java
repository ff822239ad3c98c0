// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * A CONSTANT_InterfaceMethodref entry: a reference to a interface method.
 */
public class ConstantInterfaceMethodrefInfo extends ConstantReferenceInfo {

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param classIndex the pool index of the CONSTANT_Class entry
	 * @param nameAndTypeIndex the pool index of the CONSTANT_NameAndType entry
	 */
	public ConstantInterfaceMethodrefInfo(ClassFile classFile, int classIndex, int nameAndTypeIndex) {
		super(classFile, classIndex, nameAndTypeIndex);
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_InterfaceMethodref;
	}
}
