// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.classfile.Method;

/**
 * A method of a class file.
 */
public class MethodInfo extends ClassMember {

	MethodInfo(ClassFile classFile, Method method) {
		super(classFile, method);
	}
}
