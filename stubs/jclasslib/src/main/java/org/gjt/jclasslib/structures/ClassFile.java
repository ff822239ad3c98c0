// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantDouble;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantFloat;
import org.apache.bcel.classfile.ConstantInteger;
import org.apache.bcel.classfile.ConstantInterfaceMethodref;
import org.apache.bcel.classfile.ConstantInvokeDynamic;
import org.apache.bcel.classfile.ConstantLong;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantString;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;
import org.gjt.jclasslib.structures.constants.ConstantClassInfo;
import org.gjt.jclasslib.structures.constants.ConstantDoubleInfo;
import org.gjt.jclasslib.structures.constants.ConstantFieldrefInfo;
import org.gjt.jclasslib.structures.constants.ConstantFloatInfo;
import org.gjt.jclasslib.structures.constants.ConstantIntegerInfo;
import org.gjt.jclasslib.structures.constants.ConstantInterfaceMethodrefInfo;
import org.gjt.jclasslib.structures.constants.ConstantInvokeDynamicInfo;
import org.gjt.jclasslib.structures.constants.ConstantLongInfo;
import org.gjt.jclasslib.structures.constants.ConstantMethodrefInfo;
import org.gjt.jclasslib.structures.constants.ConstantNameAndTypeInfo;
import org.gjt.jclasslib.structures.constants.ConstantOtherInfo;
import org.gjt.jclasslib.structures.constants.ConstantStringInfo;
import org.gjt.jclasslib.structures.constants.ConstantUtf8Info;

/**
 * A parsed class file.
 */
public class ClassFile extends AbstractStructureWithAttributes {

	private final JavaClass javaClass;

	private final CPInfo[] constantPool;

	private final MethodInfo[] methods;

	private final FieldInfo[] fields;

	/**
	 * Wraps a class that BCEL has parsed.
	 *
	 * @param javaClass the parsed class
	 */
	public ClassFile(JavaClass javaClass) {
		this.javaClass = javaClass;
		Constant[] constants = javaClass.getConstantPool().getConstantPool();
		constantPool = new CPInfo[constants.length];
		for (int i = 1; i < constants.length; i++) {
			if (constants[i] != null) {
				constantPool[i] = toCPInfo(constants[i]);
			}
		}
		methods = new MethodInfo[javaClass.getMethods().length];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = new MethodInfo(this, javaClass.getMethods()[i]);
		}
		fields = new FieldInfo[javaClass.getFields().length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new FieldInfo(this, javaClass.getFields()[i]);
		}
		setAttributes(this, javaClass.getAttributes());
	}

	private CPInfo toCPInfo(Constant c) {
		if (c instanceof ConstantUtf8) {
			return new ConstantUtf8Info(this, ((ConstantUtf8) c).getBytes());
		} else if (c instanceof ConstantString) {
			return new ConstantStringInfo(this, ((ConstantString) c).getStringIndex());
		} else if (c instanceof ConstantClass) {
			return new ConstantClassInfo(this, ((ConstantClass) c).getNameIndex());
		} else if (c instanceof ConstantFieldref) {
			return new ConstantFieldrefInfo(this, ((ConstantCP) c).getClassIndex(), ((ConstantCP) c).getNameAndTypeIndex());
		} else if (c instanceof ConstantMethodref) {
			return new ConstantMethodrefInfo(this, ((ConstantCP) c).getClassIndex(), ((ConstantCP) c).getNameAndTypeIndex());
		} else if (c instanceof ConstantInterfaceMethodref) {
			return new ConstantInterfaceMethodrefInfo(this, ((ConstantCP) c).getClassIndex(), ((ConstantCP) c).getNameAndTypeIndex());
		} else if (c instanceof ConstantNameAndType) {
			ConstantNameAndType nat = (ConstantNameAndType) c;
			return new ConstantNameAndTypeInfo(this, nat.getNameIndex(), nat.getSignatureIndex());
		} else if (c instanceof ConstantInvokeDynamic) {
			ConstantInvokeDynamic site = (ConstantInvokeDynamic) c;
			return new ConstantInvokeDynamicInfo(this, site.getBootstrapMethodAttrIndex(), site.getNameAndTypeIndex());
		} else if (c instanceof ConstantInteger) {
			return new ConstantIntegerInfo(this, ((ConstantInteger) c).getBytes());
		} else if (c instanceof ConstantFloat) {
			return new ConstantFloatInfo(this, ((ConstantFloat) c).getBytes());
		} else if (c instanceof ConstantLong) {
			return new ConstantLongInfo(this, ((ConstantLong) c).getBytes());
		} else if (c instanceof ConstantDouble) {
			return new ConstantDoubleInfo(this, ((ConstantDouble) c).getBytes());
		}
		// Method handles, method types and any other tag become one generic entry holding BCEL's
		// text, unlike jclasslib, which has a class for each tag.
		return new ConstantOtherInfo(this, c.getTag(), c.toString());
	}

	/**
	 * Returns the name of this class in internal form, e.g. "java/util/StringTokenizer".
	 *
	 * @return the class name
	 */
	public String getThisClassName() throws InvalidByteCodeException {
		return getConstantPoolEntryName(javaClass.getClassNameIndex());
	}

	/**
	 * Returns the name of the superclass in internal form.
	 *
	 * @return the superclass name, or null for java/lang/Object
	 */
	public String getSuperClassName() throws InvalidByteCodeException {
		int index = javaClass.getSuperclassNameIndex();
		return index == 0 ? null : getConstantPoolEntryName(index);
	}

	/**
	 * Returns the constant-pool indexes of the CONSTANT_Class entries of the direct interfaces.
	 *
	 * @return the interface indexes
	 */
	public int[] getInterfaces() {
		return javaClass.getInterfaceIndices();
	}

	/**
	 * Returns the methods in class-file order.
	 *
	 * @return the methods
	 */
	public MethodInfo[] getMethods() {
		return methods;
	}

	/**
	 * Looks a method up by name and descriptor.
	 *
	 * @param name the method name
	 * @param descriptor the method descriptor
	 * @return the method, or null if the class declares none such
	 */
	public MethodInfo getMethod(String name, String descriptor) throws InvalidByteCodeException {
		for (MethodInfo method : methods) {
			if (method.getName().equals(name) && method.getDescriptor().equals(descriptor)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Returns the fields in declaration order.
	 *
	 * @return the fields
	 */
	public FieldInfo[] getFields() {
		return fields;
	}

	/**
	 * Returns the constant pool; index 0 and the index after each long or double are null.
	 *
	 * @return the constant pool
	 */
	public CPInfo[] getConstantPool() {
		return constantPool;
	}

	/**
	 * Returns the string of a CONSTANT_Utf8 entry or the name of a CONSTANT_Class entry.
	 *
	 * @param index the pool index
	 * @return the string or class name
	 */
	public String getConstantPoolEntryName(int index) throws InvalidByteCodeException {
		CPInfo entry = index > 0 && index < constantPool.length ? constantPool[index] : null;
		if (entry instanceof ConstantUtf8Info) {
			return ((ConstantUtf8Info) entry).getString();
		} else if (entry instanceof ConstantClassInfo) {
			return ((ConstantClassInfo) entry).getName();
		}
		throw new InvalidByteCodeException("constant pool entry " + index + " has no name", null);
	}

	/**
	 * Returns the access flags of the class.
	 *
	 * @return the access flags
	 */
	public int getAccessFlags() {
		return javaClass.getAccessFlags();
	}
}
