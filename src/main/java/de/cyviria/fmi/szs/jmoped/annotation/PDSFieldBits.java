package de.cyviria.fmi.szs.jmoped.annotation;

/**
 * The number of bits of a field's value, used when the field has no unnamed {@link PDSBits}
 * entry.
 */
public @interface PDSFieldBits {
	/**
	 * Number of bits used for the field.
	 */
	int value();
}
