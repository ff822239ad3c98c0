package de.cyviria.fmi.szs.jmoped;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gjt.jclasslib.bytecode.AbstractInstruction;
import org.gjt.jclasslib.io.ByteCodeReader;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;

/**
 * An included method of a model, with its instructions.
 */
public class PDSMethod {

	private MethodInfo methodInfo;

	private PDSClass pdsClass;

	private String name;

	private String descriptor;

	private String formattedName;

	private List<AbstractInstruction> instructions = Collections.emptyList();

	/**
	 * The local variable slot of each declared parameter.
	 */
	private List<Integer> parameterSlots = new ArrayList<Integer>();

	private int parameterCount;

	/**
	 * Reads the method's names and instructions.
	 *
	 * @param methodInfo the method
	 * @param pdsClass the class it belongs to
	 * @throws Exception if the method can't be read
	 */
	public PDSMethod(MethodInfo methodInfo, PDSClass pdsClass) throws Exception {
		this.methodInfo = methodInfo;
		this.pdsClass = pdsClass;
		name = methodInfo.getName();
		descriptor = methodInfo.getDescriptor();
		// Including the descriptor keeps overloads of the same name apart before formatting.
		formattedName = PDSField.formatFieldName(pdsClass.getName() + "_" + name + descriptor);
		CodeAttribute code = (CodeAttribute) methodInfo.findAttribute(CodeAttribute.class);
		// Abstract and native methods have no Code attribute and keep the empty list.
		if (code != null) {
			instructions = Collections.unmodifiableList(ByteCodeReader.readByteCode(code.getCode()));
		}
		// Slot 0 of an instance method holds this, so its parameters start at slot 1.
		int first = isStatic() ? 0 : 1;
		int slot = first;
		for (String type : BytecodeUtils.getParameterTypes(descriptor)) {
			parameterSlots.add(slot);
			// long and double take two slots. For a static method "(JD)V", J sits at slot 0 and D
			// at slot 2, giving a count of 4.
			slot += type.equals("J") || type.equals("D") ? 2 : 1;
		}
		// Counts slots, not parameters, and excludes this.
		parameterCount = slot - first;
	}

	/**
	 * @return the method
	 */
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/**
	 * @return the method's name, e.g. "sort"
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the method's descriptor, e.g. "([I)V"
	 */
	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * @return the class the method belongs to
	 */
	public PDSClass getPDSClass() {
		return pdsClass;
	}

	/**
	 * @return the class name, "_", the method name and the descriptor, made a Remopla identifier
	 *         by {@link PDSField#formatFieldName(String)}
	 */
	public String getFormattedName() {
		return formattedName;
	}

	/**
	 * @param offset an instruction's offset
	 * @return the instruction's label: the formatted name followed by the offset, the bare name at
	 *         offset 0
	 */
	public String getLabel(int offset) {
		return offset == 0 ? formattedName : formattedName + offset;
	}

	/**
	 * @return the instructions in order; empty for a method without code
	 */
	public List<AbstractInstruction> getInstructionList() {
		return instructions;
	}

	/**
	 * @param index a local variable slot
	 * @return the local variable of that slot
	 */
	public PDSLocalVar getPDSLocalVar(int index) {
		// A new object on each call, holding only this method and the slot.
		return new PDSLocalVar(this, index);
	}

	/**
	 * @return whether the method is static
	 */
	public boolean isStatic() {
		return (methodInfo.getAccessFlags() & Modifier.STATIC) != 0;
	}

	/**
	 * @return the number of local variable slots of the declared parameters, without this
	 */
	public int getParameterCount() {
		return parameterCount;
	}

	/**
	 * @param index a local variable slot
	 * @return the Remopla variable of the slot: "l" + index
	 */
	public String getLocalName(int index) {
		return "l" + index;
	}

	/**
	 * @return the index of the declared parameter held in a local slot, or -1
	 */
	int getParameterIndex(int slot) {
		// Only a parameter's first slot matches. The second slot of a long or double gives -1.
		return parameterSlots.indexOf(slot);
	}
}
