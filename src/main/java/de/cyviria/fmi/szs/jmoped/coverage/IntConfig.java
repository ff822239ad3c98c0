package de.cyviria.fmi.szs.jmoped.coverage;

/**
 * One configuration of a witness: the label about to execute, the number of frames, the top
 * frame's variables and the globals; linked to the configurations before and after it.
 */
public class IntConfig {

	private final String stackSymbol;

	private final int stackLength;

	private final IntVariable[] stackVariables;

	private final IntVariable[] globalVariables;

	/**
	 * Both links are set only through setNextConfig, which keeps the two directions in step.
	 */
	private IntConfig previousConfig;

	private IntConfig nextConfig;

	/**
	 * Creates a configuration.
	 *
	 * @param stackSymbol the label about to execute
	 * @param stackLength the number of frames
	 * @param stackVariables the top frame's variables
	 * @param globalVariables the globals
	 */
	public IntConfig(String stackSymbol, int stackLength, IntVariable[] stackVariables,
			IntVariable[] globalVariables) {
		this.stackSymbol = stackSymbol;
		this.stackLength = stackLength;
		// The arrays are kept as given, not copied.
		this.stackVariables = stackVariables;
		this.globalVariables = globalVariables;
	}

	/**
	 * Returns the label about to execute.
	 *
	 * @return the label
	 */
	public String getStackSymbol() {
		return stackSymbol;
	}

	/**
	 * Returns the number of frames.
	 *
	 * @return the number of frames
	 */
	public int getStackLength() {
		return stackLength;
	}

	/**
	 * Returns the top frame's variables (parameters, locals and operand stack) in declaration order.
	 *
	 * @return the variables
	 */
	public IntVariable[] getStackVariables() {
		return stackVariables;
	}

	/**
	 * Returns the globals in declaration order.
	 *
	 * @return the globals
	 */
	public IntVariable[] getGlobalVariables() {
		return globalVariables;
	}

	/**
	 * Returns the configuration before this one.
	 *
	 * @return the previous configuration, {@code null} for the first
	 */
	public IntConfig getPreviousConfig() {
		return previousConfig;
	}

	/**
	 * Returns the configuration after this one.
	 *
	 * @return the next configuration, {@code null} for the last
	 */
	public IntConfig getNextConfig() {
		return nextConfig;
	}

	/**
	 * Links this configuration before the given one.
	 *
	 * @param next the configuration after this one
	 */
	void setNextConfig(IntConfig next) {
		this.nextConfig = next;
		// A null next throws NullPointerException. Relinking to another next leaves the old next's
		// previous link pointing here.
		next.previousConfig = this;
	}

	@Override
	public String toString() {
		// Shows only the label and the depth, not the variables, e.g. "m12 [2]".
		return stackSymbol + " [" + stackLength + "]";
	}
}
