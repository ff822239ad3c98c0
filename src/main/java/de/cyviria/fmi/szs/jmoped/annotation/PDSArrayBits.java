package de.cyviria.fmi.szs.jmoped.annotation;

/**
 * An integer for array variables in symbolic expressions.
 */
public @interface PDSArrayBits {
	/**
	 * Number of bits used for array variables.
	 */
	int value();
}
