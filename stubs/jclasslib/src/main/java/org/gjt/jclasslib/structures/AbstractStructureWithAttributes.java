// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.RuntimeInvisibleAnnotations;
import org.apache.bcel.classfile.RuntimeVisibleAnnotations;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;
import org.gjt.jclasslib.structures.attributes.LocalVariableTableAttribute;
import org.gjt.jclasslib.structures.attributes.RuntimeInvisibleAnnotationsAttribute;
import org.gjt.jclasslib.structures.attributes.RuntimeVisibleAnnotationsAttribute;

/**
 * A class-file structure that carries attributes.
 */
public abstract class AbstractStructureWithAttributes {

	private AttributeInfo[] attributes = new AttributeInfo[0];

	/**
	 * Returns the attributes in class-file order.
	 *
	 * @return the attributes
	 */
	public AttributeInfo[] getAttributes() {
		return attributes;
	}

	/**
	 * Returns the first attribute that is an instance of the given class.
	 *
	 * @param attributeClass the wanted attribute class
	 * @return the attribute, or null
	 */
	public AttributeInfo findAttribute(Class<?> attributeClass) throws InvalidByteCodeException {
		for (AttributeInfo attribute : attributes) {
			if (attributeClass.isInstance(attribute)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Wraps BCEL's attributes; the ones not used here become plain AttributeInfos.
	 *
	 * @param classFile the class file the attributes belong to
	 * @param bcelAttributes the attributes read by BCEL
	 */
	protected void setAttributes(ClassFile classFile, Attribute[] bcelAttributes) {
		attributes = new AttributeInfo[bcelAttributes.length];
		for (int i = 0; i < bcelAttributes.length; i++) {
			Attribute a = bcelAttributes[i];
			if (a instanceof Code) {
				attributes[i] = new CodeAttribute(classFile, (Code) a);
			} else if (a instanceof LineNumberTable) {
				attributes[i] = new LineNumberTableAttribute((LineNumberTable) a);
			} else if (a instanceof LocalVariableTable) {
				attributes[i] = new LocalVariableTableAttribute((LocalVariableTable) a);
			} else if (a instanceof RuntimeVisibleAnnotations) {
				attributes[i] = new RuntimeVisibleAnnotationsAttribute((RuntimeVisibleAnnotations) a);
			} else if (a instanceof RuntimeInvisibleAnnotations) {
				attributes[i] = new RuntimeInvisibleAnnotationsAttribute((RuntimeInvisibleAnnotations) a);
			} else {
				// Any other attribute becomes an empty AttributeInfo with no name or content,
				// unlike jclasslib, which reads each standard attribute into its own class.
				attributes[i] = new AttributeInfo();
			}
		}
	}
}
