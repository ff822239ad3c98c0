package de.cyviria.fmi.szs.jmoped;

import de.cyviria.fmi.szs.jmoped.annotation.PDSAnnotationUtils;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.LocalVariableTableAttribute;
import org.gjt.jclasslib.structures.attributes.LocalVariableTableEntry;
import org.gjt.jclasslib.structures.elementvalues.ElementValue;

/**
 * A local variable slot of a method.
 */
public class PDSLocalVar {

	private PDSMethod method;

	private int index;

	/**
	 * @param method the method
	 * @param index the local variable slot
	 */
	public PDSLocalVar(PDSMethod method, int index) {
		this.method = method;
		this.index = index;
	}

	/**
	 * A declared parameter takes its @PDSParameterBits value, else its named @PDSBits entry.
	 *
	 * @return the variable's number of bits, or 0 for the default of
	 *         {@link PDSInfo#getBits()}
	 * @throws InvalidByteCodeException if the method can't be read
	 */
	public int getBits() throws InvalidByteCodeException {
		int parameter = method.getParameterIndex(index);
		MethodInfo info = method.getMethodInfo();
		ElementValue[] values = PDSAnnotationUtils.getBits(info);
		// Only declared parameters carry bits here. Any other slot, or a method with neither
		// annotation, falls back to the default 0.
		if (parameter < 0 || values == null) {
			return 0;
		}
		// The positional @PDSParameterBits value wins. The named @PDSBits entry is consulted only
		// when that gives 0, and only if the slot has a source name.
		int bits = PDSAnnotationUtils.getBit(values, info.getClassFile(), "", parameter);
		String name = getName();
		if (bits == 0 && name != null) {
			bits = PDSAnnotationUtils.getBit(values, info.getClassFile(), name, -1);
		}
		return bits;
	}

	/**
	 * @return the source name of the slot at the method's entry, from the local variable table,
	 *         or null
	 * @throws InvalidByteCodeException if the method can't be read
	 */
	public String getName() throws InvalidByteCodeException {
		CodeAttribute code = (CodeAttribute) method.getMethodInfo().findAttribute(CodeAttribute.class);
		if (code == null) {
			return null;
		}
		LocalVariableTableAttribute table =
				(LocalVariableTableAttribute) code.findAttribute(LocalVariableTableAttribute.class);
		if (table == null) {
			return null;
		}
		for (LocalVariableTableEntry entry : table.getLocalVariableTable()) {
			// Requiring start pc 0 picks the entry that is live at the method's entry, which for a
			// parameter is the parameter itself. Later locals that reuse the slot are skipped.
			if (entry.getIndex() == index && entry.getStartPc() == 0) {
				return entry.getName();
			}
		}
		return null;
	}
}
