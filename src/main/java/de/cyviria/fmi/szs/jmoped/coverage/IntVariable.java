package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.Arrays;

/**
 * A variable of a configuration with its value: a scalar holds one value, an array one per element.
 */
public class IntVariable {

	private final String name;

	private final int[] values;

	/**
	 * Creates a variable.
	 *
	 * @param name the variable's name in the model
	 * @param values its value (one element for a scalar)
	 */
	public IntVariable(String name, int[] values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * Returns the variable's name in the model.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of a scalar (the first element of an array).
	 *
	 * @return the value
	 */
	public int intValue() {
		// An empty values array throws ArrayIndexOutOfBoundsException here.
		return values[0];
	}

	/**
	 * Returns the value of a scalar as a boolean.
	 *
	 * @return {@code true} for a nonzero value
	 */
	public boolean booleanValue() {
		return intValue() != 0;
	}

	/**
	 * Returns the values of an array (one element for a scalar).
	 *
	 * @return the values
	 */
	public int[] arrayValue() {
		// Returns the stored array itself, so writes to it change this variable.
		return values;
	}

	@Override
	public String toString() {
		// A one-element array prints like a scalar, e.g. "x=3".
		return name + "=" + (values.length == 1 ? String.valueOf(values[0]) : Arrays.toString(values));
	}
}
