package de.cyviria.fmi.szs.jmoped.annotation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gjt.jclasslib.structures.AbstractStructureWithAttributes;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.ClassMember;
import org.gjt.jclasslib.structures.FieldInfo;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.RuntimeInvisibleAnnotationsAttribute;
import org.gjt.jclasslib.structures.elementvalues.AnnotationElementValue;
import org.gjt.jclasslib.structures.elementvalues.ArrayElementValue;
import org.gjt.jclasslib.structures.elementvalues.ConstElementValue;
import org.gjt.jclasslib.structures.elementvalues.ElementValue;
import org.gjt.jclasslib.structures.elementvalues.ElementValuePair;

/**
 * Reads the bit annotations ({@link PDSBits}, {@link PDSParameterBits}, {@link PDSFieldBits},
 * {@link PDSArrayBits}) from the class file, where their class retention keeps them
 * (RuntimeInvisibleAnnotations). A result of 0 always means "use the default".
 */
public final class PDSAnnotationUtils {

	/**
	 * A @PDSBits entry: an optional name (an array's with "[]"), an optional "=" or ":=", and the
	 * number of bits, e.g. "k = 3", "j=2", "l:=1", "m 3", "a[] 2" or just "2".
	 */
	private static final Pattern ENTRY =
			Pattern.compile("\\s*([A-Za-z_$][\\w$]*(?:\\[\\])?)?\\s*(?::?=)?\\s*(\\d+)\\s*");

	private PDSAnnotationUtils() {
	}

	/**
	 * Returns the entries of a member's @PDSBits (strings) followed by those of its
	 * @PDSParameterBits (integers).
	 *
	 * @param member a method or field
	 * @return the entries, or null if the member has neither annotation
	 * @throws InvalidByteCodeException if the annotations can't be read
	 */
	public static ElementValue[] getBits(ClassMember member) throws InvalidByteCodeException {
		ElementValue bits = getValue(member, PDSBits.class);
		ElementValue parameterBits = getValue(member, PDSParameterBits.class);
		if (bits == null && parameterBits == null) {
			return null;
		}
		List<ElementValue> values = new ArrayList<ElementValue>();
		// String entries come first and integer entries after. getBit tells them apart by type,
		// not by position.
		for (ElementValue value : new ElementValue[] {bits, parameterBits}) {
			if (value != null) {
				// The value element of both annotations is an array, so the cast holds.
				for (ElementValue entry : ((ArrayElementValue) value).getElementValueEntries()) {
					values.add(entry);
				}
			}
		}
		return values.toArray(new ElementValue[values.size()]);
	}

	/**
	 * Looks up a number of bits in the entries returned by {@link #getBits(ClassMember)}.
	 *
	 * @param values the entries
	 * @param classFile the class the entries belong to (their constants are already resolved)
	 * @param name null for the unnamed default entry, "" for the index-th @PDSParameterBits
	 *        value, else the variable whose entry is wanted ("a[]" for an array's)
	 * @param index the parameter index when name is ""
	 * @return the number of bits, or 0 if no entry matches
	 */
	public static int getBit(ElementValue[] values, ClassFile classFile, String name, int index) {
		// Counts only Integer entries, so the index-th integer is the index-th declared parameter
		// however many string entries precede it.
		int parameter = 0;
		for (ElementValue value : values) {
			Object constant = ((ConstElementValue) value).getValue();
			if (constant instanceof Integer) {
				// The post-increment compares before counting, so index 0 matches the first
				// integer.
				if ("".equals(name) && parameter++ == index) {
					return ((Integer) constant).intValue();
				}
			}
			else if (!"".equals(name)) {
				Matcher matcher = ENTRY.matcher(constant.toString());
				// matches requires the whole string. "k = 3" gives group 1 "k" and group 2 "3". A
				// bare "2" has a null group 1 and is the entry found for a null name.
				if (matcher.matches()
						&& (name == null ? matcher.group(1) == null : name.equals(matcher.group(1)))) {
					// The first matching entry wins. Entries that do not fit the pattern are
					// passed over.
					return Integer.parseInt(matcher.group(2));
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the number of bits of an array's elements: its "name[]" entry, else
	 * {@link #getDefaultArrayBits(MethodInfo)}.
	 *
	 * @param values the method's entries, or null
	 * @param methodInfo the method
	 * @param name the array variable
	 * @return the number of bits, or 0 for the default
	 * @throws InvalidByteCodeException if the annotations can't be read
	 */
	public static int getArrayBits(ElementValue[] values, MethodInfo methodInfo, String name)
			throws InvalidByteCodeException {
		// Without annotations the named lookup is skipped and only the default applies.
		int bits = values == null ? 0 : getBit(values, methodInfo.getClassFile(), name + "[]", -1);
		return bits != 0 ? bits : getDefaultArrayBits(methodInfo);
	}

	/**
	 * @param methodInfo a method
	 * @return the method's @PDSArrayBits, else its class's, else 0
	 * @throws InvalidByteCodeException if the annotations can't be read
	 */
	public static int getDefaultArrayBits(MethodInfo methodInfo) throws InvalidByteCodeException {
		int bits = getInt(methodInfo, PDSArrayBits.class);
		// A method's @PDSArrayBits overrides its class's. A value of 0 at either level counts as
		// absent.
		return bits != 0 ? bits : getInt(methodInfo.getClassFile(), PDSArrayBits.class);
	}

	/**
	 * @param field a field
	 * @return 0 for a reference field; else the unnamed @PDSBits entry, else @PDSFieldBits, else 0
	 * @throws InvalidByteCodeException if the field can't be read
	 */
	public static int getFieldBits(FieldInfo field) throws InvalidByteCodeException {
		char type = field.getDescriptor().charAt(0);
		// Object and array fields hold references, whose width is not set here.
		if (type == 'L' || type == '[') {
			return 0;
		}
		ElementValue[] values = getBits(field);
		// The index is unused for a null name. Only the unnamed @PDSBits entry is looked up.
		int bits = values == null ? 0 : getBit(values, field.getClassFile(), null, 0);
		return bits != 0 ? bits : getInt(field, PDSFieldBits.class);
	}

	/**
	 * Returns the int value of an annotation, or 0 if it is absent.
	 */
	private static int getInt(AbstractStructureWithAttributes structure, Class<?> type)
			throws InvalidByteCodeException {
		ElementValue value = getValue(structure, type);
		// The value element is a single int for the annotations passed here.
		return value == null ? 0 : ((Integer) ((ConstElementValue) value).getValue()).intValue();
	}

	/**
	 * Returns the "value" element of an annotation, or null if it is absent.
	 */
	private static ElementValue getValue(AbstractStructureWithAttributes structure, Class<?> type)
			throws InvalidByteCodeException {
		// The annotations keep the default class retention, so they appear in
		// RuntimeInvisibleAnnotations, the only attribute searched.
		RuntimeInvisibleAnnotationsAttribute attribute = (RuntimeInvisibleAnnotationsAttribute) structure
				.findAttribute(RuntimeInvisibleAnnotationsAttribute.class);
		if (attribute == null) {
			return null;
		}
		// Annotation type names are stored as field descriptors, e.g.
		// "Lde/cyviria/fmi/szs/jmoped/annotation/PDSBits;".
		String typeName = "L" + type.getName().replace('.', '/') + ";";
		for (AnnotationElementValue annotation : attribute.getRuntimeAnnotations()) {
			if (annotation.getTypeName().equals(typeName)) {
				for (ElementValuePair pair : annotation.getElementValuePairEntries()) {
					if (pair.getName().equals("value")) {
						return pair.getElementValue();
					}
				}
			}
		}
		return null;
	}
}
