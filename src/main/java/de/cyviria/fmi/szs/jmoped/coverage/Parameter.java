package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * A formal parameter of a method: its name, its type descriptor and its local variable slot.
 */
public class Parameter {

	private final String name;

	private final String descriptor;

	/**
	 * A slot, not a position. In bytecode, long and double take two slots, and an instance
	 * method's receiver takes slot 0.
	 */
	private final int index;

	/**
	 * Creates a parameter.
	 * 
	 * @param name the name (from the LocalVariableTable when present)
	 * @param descriptor the type descriptor, e.g. "I" or "[I"
	 * @param index the local variable slot
	 */
	public Parameter(String name, String descriptor, int index) {
		this.name = name;
		this.descriptor = descriptor;
		this.index = index;
	}

	/**
	 * @return the parameter's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the parameter's type descriptor
	 */
	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * @return the parameter's local variable slot
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the descriptor and the name, e.g. "[I array"
	 */
	@Override
	public String toString() {
		// A parameter without a name prints as its descriptor followed by "null".
		return descriptor + " " + name;
	}
}
