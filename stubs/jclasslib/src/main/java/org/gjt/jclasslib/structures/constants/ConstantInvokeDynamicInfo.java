// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.Const;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A CONSTANT_InvokeDynamic entry: a call site's bootstrap method and its name and type.
 */
public class ConstantInvokeDynamicInfo extends CPInfo {

	private final int bootstrapMethodAttrIndex;

	private final int nameAndTypeIndex;

	/**
	 * Creates the entry.
	 *
	 * @param classFile the class file
	 * @param bootstrapMethodAttrIndex the index into the BootstrapMethods attribute
	 * @param nameAndTypeIndex the pool index of the CONSTANT_NameAndType entry
	 */
	public ConstantInvokeDynamicInfo(ClassFile classFile, int bootstrapMethodAttrIndex, int nameAndTypeIndex) {
		super(classFile);
		this.bootstrapMethodAttrIndex = bootstrapMethodAttrIndex;
		this.nameAndTypeIndex = nameAndTypeIndex;
	}

	/** {@inheritDoc} */
	public int getTag() {
		return Const.CONSTANT_InvokeDynamic;
	}

	/** {@inheritDoc} */
	public String getVerbose() throws InvalidByteCodeException {
		return "#" + bootstrapMethodAttrIndex + ":" + getNameAndTypeInfo().getVerbose();
	}

	/**
	 * Returns the CONSTANT_NameAndType entry of the call site.
	 *
	 * @return the name-and-type entry
	 */
	public ConstantNameAndTypeInfo getNameAndTypeInfo() throws InvalidByteCodeException {
		return entry(nameAndTypeIndex, ConstantNameAndTypeInfo.class);
	}
}
