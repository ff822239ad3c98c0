package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.BytecodeUtils;
import de.cyviria.fmi.szs.jmoped.PDS;
import de.cyviria.fmi.szs.jmoped.PDSClass;
import de.cyviria.fmi.szs.jmoped.PDSMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Reads the method calls and their arguments from a witness, a list of configurations from the
 * start of the init module. A call shows as a configuration one frame deeper than the one before
 * it (the caller's configuration at the call): the callee's entry, which holds its parameters
 * (l0, l1, ...) and the heap.
 */
public class JavaMethodArgumentsResolver {

	private static Logger logger = Logger.getLogger(JavaMethodArgumentsResolver.class);

	/**
	 * Finds a variable by name.
	 * 
	 * @param variables the variables of a configuration
	 * @param name the name
	 * @return the variable, or null if absent
	 */
	public static IntVariable findVariable(IntVariable[] variables, String name) {
		// This is a linear scan, so with duplicate names the first one wins. A null name never
		// matches.
		for (IntVariable variable : variables) {
			if (variable.getName().equals(name)) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Resolves the calls of one method.
	 * 
	 * @param start the first configuration of the witness
	 * @param method the called method
	 * @param pds the model the witness belongs to
	 * @return the calls of the method, in order
	 */
	public MethodCall[] resolveMethodCalls(IntConfig start, PDSMethod method, PDS pds) {
		List<MethodCall> calls = new ArrayList<MethodCall>();
		// Calls are matched by formatted name, so every call whose target has the same formatted
		// name is kept, in trace order.
		for (MethodCall call : resolve(start, pds, new ArrayList<TraceNode>())) {
			if (call.getMethod().getFormattedName().equals(method.getFormattedName())) {
				calls.add(call);
			}
		}
		return calls.toArray(new MethodCall[calls.size()]);
	}

	/**
	 * Resolves every call.
	 * 
	 * @param start the first configuration of the witness
	 * @param pds the model the witness belongs to
	 * @return the calls, in order
	 */
	public MethodCall[] resolveMethodCallTrace(IntConfig start, PDS pds) {
		List<Call> calls = resolve(start, pds, new ArrayList<TraceNode>());
		return calls.toArray(new MethodCall[calls.size()]);
	}

	/**
	 * Resolves the calls as a tree.
	 * 
	 * @param start the first configuration of the witness
	 * @param pds the model the witness belongs to
	 * @return the calls made by the init module, each with the calls made inside it as children
	 */
	public TraceNode[] resolveMethodCallTraceTree(IntConfig start, PDS pds) {
		List<TraceNode> roots = new ArrayList<TraceNode>();
		resolve(start, pds, roots);
		return roots.toArray(new TraceNode[roots.size()]);
	}

	/**
	 * Collects the calls in order and adds the tree of calls to roots.
	 */
	private List<Call> resolve(IntConfig start, PDS pds, List<TraceNode> roots) {
		// Entry configurations are recognised by a stack symbol equal to a formatted method name.
		// With duplicate names, the later method replaces the earlier one.
		Map<String, PDSMethod> methods = new HashMap<String, PDSMethod>();
		for (PDSClass pdsClass : pds.getPDSClassList()) {
			for (PDSMethod method : pdsClass.getMethodList()) {
				methods.put(method.getFormattedName(), method);
			}
		}
		String heapName = pds.getInfo().getHeapName();
		List<Call> calls = new ArrayList<Call>();
		// open.get(d) is the call that made frame d + 2 (frame 1 is the init module)
		List<TraceNode> open = new ArrayList<TraceNode>();
		// Each configuration is paired with its successor. The last one has none and ends the
		// loop.
		for (IntConfig config = start; config != null && config.getNextConfig() != null; config = config.getNextConfig()) {
			IntConfig entry = config.getNextConfig();
			PDSMethod method = methods.get(entry.getStackSymbol());
			int depth = config.getStackLength();
			// Returns, steps inside a method and pushes of a non-method symbol are not calls. The
			// stack must grow by exactly one frame into a method entry.
			if (method == null || entry.getStackLength() != depth + 1) {
				continue;
			}
			// The call is built before it is added, so its arguments search only earlier calls for
			// constructors.
			Call call = new Call(method, config, entry, heapName, calls);
			calls.add(call);
			// Calls that made frames deeper than the caller's have returned. Padding with null
			// covers frames whose call was never seen.
			while (open.size() > depth - 1) {
				open.remove(open.size() - 1);
			}
			while (open.size() < depth - 1) {
				open.add(null);
			}
			TraceNode node = new TraceNode(call);
			// A caller at depth 1 is the init module, so its calls become roots. A null slot also
			// makes a root.
			TraceNode parent = depth >= 2 ? open.get(depth - 2) : null;
			if (parent == null) {
				roots.add(node);
			} else {
				parent.addChild(node);
			}
			// The node now sits at index depth - 1, as the call that made frame depth + 1.
			open.add(node);
		}
		return calls;
	}

	/**
	 * Returns the name of a local variable slot from the LocalVariableTable, or its Remopla name.
	 */
	private static String getParameterName(PDSMethod method, int slot) {
		try {
			String name = method.getPDSLocalVar(slot).getName();
			if (name != null) {
				return name;
			}
		} catch (InvalidByteCodeException e) {
			logger.warn("cannot read the local variable table of " + method.getFormattedName(), e);
		}
		return method.getLocalName(slot);
	}

	/**
	 * Returns the simple name of an internal class name; a trailing ';' is dropped.
	 */
	private static String getSimpleName(String name) {
		// "java/util/Map$Entry;" gives "Entry". With no '/' or '$', the whole name is kept.
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('$')) + 1).replace(";", "");
	}

	/**
	 * A call: the caller's configuration at the call and the arguments read from the callee's entry.
	 */
	private static class Call implements MethodCall {

		private final PDSMethod method;

		private final IntConfig config;

		private final Argument instance;

		private final List<Argument> arguments = new ArrayList<Argument>();

		Call(PDSMethod method, IntConfig config, IntConfig entry, String heapName, List<Call> earlier) {
			this.method = method;
			this.config = config;
			String className = method.getPDSClass().getName();
			// The receiver takes slot 0, so declared parameters start at slot 1.
			instance = method.isStatic() ? null : new Argument(new Parameter("this", "L" + className + ";", 0),
					method, entry, heapName, earlier);
			int slot = method.isStatic() ? 0 : 1;
			for (String type : BytecodeUtils.getParameterTypes(method.getDescriptor())) {
				Parameter parameter = new Parameter(getParameterName(method, slot), type, slot);
				arguments.add(new Argument(parameter, method, entry, heapName, earlier));
				slot += type.equals("J") || type.equals("D") ? 2 : 1;
			}
		}

		public MethodArgument[] getArguments() {
			return arguments.toArray(new MethodArgument[arguments.size()]);
		}

		public MethodArgument getInstance() {
			return instance;
		}

		public IntConfig getConfig() {
			return config;
		}

		public PDSMethod getMethod() {
			return method;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			if (method.getName().equals("<init>")) {
				b.append("new ").append(getSimpleName(method.getPDSClass().getName()));
			} else {
				b.append(instance == null ? getSimpleName(method.getPDSClass().getName()) : instance.toString());
				b.append('.').append(method.getName());
			}
			b.append('(');
			for (int i = 0; i < arguments.size(); i++) {
				b.append(i == 0 ? "" : ", ").append(arguments.get(i));
			}
			return b.append(')').toString();
		}
	}

	/**
	 * An argument: a value, an array read from the heap, or a reference with its constructor call.
	 */
	private static class Argument implements MethodArgument {

		private final Parameter parameter;

		private final IntVariable variable;

		private int[] array;

		private Call constructorCall;

		Argument(Parameter parameter, PDSMethod method, IntConfig entry, String heapName, List<Call> earlier) {
			this.parameter = parameter;
			variable = findVariable(entry.getStackVariables(), method.getLocalName(parameter.getIndex()));
			// An absent variable and address 0 both count as null, leaving array and
			// constructorCall null.
			int address = variable == null ? 0 : variable.intValue();
			if (address == 0) {
				return;
			}
			if (isArray()) {
				int[] heap = findVariable(entry.getGlobalVariables(), heapName).arrayValue();
				if (address < heap.length) {
					// The cell at address is read as the length and the elements follow, so
					// heap[5] = 3 copies heap[6..8]. The copy is cut at the heap end, and an
					// address past the heap leaves array null.
					array = Arrays.copyOfRange(heap, address + 1, Math.min(heap.length, address + 1 + heap[address]));
				}
			} else if (isReference()) {
				// the object's first constructor call is the one of its "new"; later ones are super(...) calls
				for (Call call : earlier) {
					if (call.getMethod().getName().equals("<init>") && call.getInstance().getVariable() != null
							&& call.getInstance().getVariable().intValue() == address) {
						// A constructor called from a configuration with fewer than two frames is
						// matched but not reported. The search stops either way.
						constructorCall = call.getConfig().getStackLength() >= 2 ? call : null;
						return;
					}
				}
			}
		}

		public boolean isValue() {
			return !isArray() && !isReference();
		}

		public IntVariable getVariable() {
			return variable;
		}

		public boolean isArray() {
			return parameter.getDescriptor().startsWith("[");
		}

		public int[] getArray() {
			return array;
		}

		public boolean isReference() {
			return parameter.getDescriptor().startsWith("L");
		}

		public MethodCall getConstructorCall() {
			return constructorCall;
		}

		public Parameter getFormalParameter() {
			return parameter;
		}

		@Override
		public String toString() {
			if (variable == null) {
				return "?";
			} else if (isValue()) {
				// "Z" values print as true or false, and every other value type prints as an int.
				return parameter.getDescriptor().equals("Z") ? String.valueOf(variable.booleanValue())
						: String.valueOf(variable.intValue());
			} else if (variable.intValue() == 0) {
				return "null";
			} else if (isArray()) {
				return Arrays.toString(array);
			}
			return constructorCall != null ? constructorCall.toString()
					: getSimpleName(parameter.getDescriptor().substring(1)) + "@" + variable.intValue();
		}
	}
}
