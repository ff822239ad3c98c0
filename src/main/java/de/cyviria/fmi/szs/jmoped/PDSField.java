package de.cyviria.fmi.szs.jmoped;

import de.cyviria.fmi.szs.jmoped.annotation.PDSAnnotationUtils;

import java.lang.reflect.Modifier;

import org.gjt.jclasslib.structures.FieldInfo;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A field of an included class.
 */
public class PDSField {

	private FieldInfo fieldInfo;

	private String name;

	private String descriptor;

	private String globalName;

	/**
	 * @param fieldInfo the field
	 * @throws InvalidByteCodeException if the field can't be read
	 */
	public PDSField(FieldInfo fieldInfo) throws InvalidByteCodeException {
		this.fieldInfo = fieldInfo;
		name = fieldInfo.getName();
		descriptor = fieldInfo.getDescriptor();
		// The owner's internal name and the field name are joined first, then formatted as a
		// whole. For example, "a/b/C" and "x" give "a_b_C_x".
		globalName = formatFieldName(fieldInfo.getClassFile().getThisClassName() + "_" + name);
	}

	/**
	 * @param accessFlags a member's access flags
	 * @return whether they hold the static flag
	 */
	public static boolean isStatic(int accessFlags) {
		// Modifier.STATIC has the same bit value as the class-file static access flag, so raw
		// flags can be tested with it.
		return (accessFlags & Modifier.STATIC) != 0;
	}

	/**
	 * Makes a Remopla identifier of a name: '[' becomes 'A' and every other character that is not
	 * a letter, digit or '_' becomes '_'. Formatting twice changes nothing.
	 *
	 * @param name any name
	 * @return the formatted name
	 */
	public static String formatFieldName(String name) {
		StringBuilder out = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			// '[' maps to 'A' rather than '_', so "[I" becomes "AI". Since 'A' and '_' both map to
			// themselves, a second pass changes nothing.
			if (c == '[') {
				out.append('A');
			}
			else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				out.append(c);
			}
			else {
				// Only ASCII letters and digits are kept; '_' and every other character become
				// '_'.
				out.append('_');
			}
		}
		return out.toString();
	}

	/**
	 * @return the field
	 */
	public FieldInfo getFieldInfo() {
		return fieldInfo;
	}

	/**
	 * @return the field's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the name of the Remopla global of a static field: the formatted class name, "_" and
	 *         the field name
	 */
	public String getGlobalName() {
		return globalName;
	}

	/**
	 * @return whether the field is a boolean
	 */
	public boolean isBoolean() {
		// Only the descriptor "Z" counts, so a boolean array ("[Z") is not a boolean here.
		return descriptor.equals("Z");
	}

	/**
	 * @return the field's number of bits, or 0 for the default of {@link PDSInfo#getBits()}
	 * @throws InvalidByteCodeException if the field can't be read
	 */
	public int getBits() throws InvalidByteCodeException {
		return PDSAnnotationUtils.getFieldBits(fieldInfo);
	}
}
