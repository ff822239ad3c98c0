// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ClassParser;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Reads class files.
 */
public class ClassFileReader {

	/**
	 * Reads a class file from disk.
	 *
	 * @param file the class file
	 * @return the parsed class file
	 */
	public static ClassFile readFromFile(File file) throws InvalidByteCodeException, IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readFromInputStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a class file from a stream, which is left open.
	 *
	 * @param in the bytes of the class file
	 * @return the parsed class file
	 */
	public static ClassFile readFromInputStream(InputStream in) throws InvalidByteCodeException, IOException {
		try {
			return new ClassFile(new ClassParser(in, "class file").parse());
		} catch (ClassFormatException e) {
			throw new InvalidByteCodeException(e.getMessage(), e);
		}
	}
}
