// Stands in for jclasslib (the class-file library, which no registry here serves);
// the parsing of class files is handed on to BCEL.
package org.gjt.jclasslib.structures;

/**
 * Thrown when a class file cannot be read or does not hold what was asked for.
 */
public class InvalidByteCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param message what went wrong
	 * @param cause the underlying error, or null
	 */
	public InvalidByteCodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
