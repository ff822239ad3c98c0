package de.cyviria.fmi.szs.jmoped;

/**
 * Defaults of the model: the line separator of generated text and the classes and methods whose
 * code is never translated (calls to them are skipped and their results are nondeterministic).
 */
public final class PDSDefault {

	/**
	 * The line separator of generated text.
	 */
	public static final String NEWLINE = "\n";

	/**
	 * Internal names of the classes whose code is ignored.
	 */
	public static final String[] IGNORED_CLASS = {
		"java/lang/Object", "java/lang/String", "java/lang/StringBuilder", "java/lang/StringBuffer",
		"java/lang/System", "java/lang/Integer", "java/lang/Long", "java/lang/Short",
		"java/lang/Byte", "java/lang/Character", "java/lang/Boolean", "java/lang/Float",
		"java/lang/Double", "java/lang/Number", "java/lang/Math", "java/lang/Class",
		"java/lang/Throwable", "java/lang/Exception", "java/lang/Error",
		"java/lang/AssertionError", "java/lang/RuntimeException", "java/io/PrintStream"
	};

	/**
	 * Ignored methods as flat pairs: a class's internal name at each even index, the method's
	 * name followed by its descriptor at the next index.
	 */
	public static final String[] IGNORED_METHOD = {};

	/**
	 * Private because the class only holds constants and is never instantiated.
	 */
	private PDSDefault() {
	}
}
