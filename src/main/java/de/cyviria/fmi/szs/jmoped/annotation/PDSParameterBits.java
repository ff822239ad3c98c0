package de.cyviria.fmi.szs.jmoped.annotation;

/**
 * The numbers of bits of a method's declared parameters, in declaration order (this not counted).
 * They take precedence over the named entries of {@link PDSBits}.
 */
public @interface PDSParameterBits {
	/**
	 * Number of bits for each declared parameter.
	 */
	int[] value();
}
