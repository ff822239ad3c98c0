// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.classfile.Field;

/**
 * A field of a class file.
 */
public class FieldInfo extends ClassMember {

	FieldInfo(ClassFile classFile, Field field) {
		super(classFile, field);
	}
}
