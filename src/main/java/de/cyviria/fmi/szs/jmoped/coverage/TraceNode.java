package de.cyviria.fmi.szs.jmoped.coverage;

import java.util.ArrayList;
import java.util.List;

/**
 * A call in a call trace tree, with the calls made inside it as children.
 */
public class TraceNode {

	private final MethodCall methodCall;

	private final List<TraceNode> children = new ArrayList<TraceNode>();

	/**
	 * Creates a node without children.
	 * 
	 * @param methodCall the call
	 */
	public TraceNode(MethodCall methodCall) {
		this.methodCall = methodCall;
	}

	/**
	 * @return the call of this node
	 */
	public MethodCall getMethodCall() {
		return methodCall;
	}

	/**
	 * @return the calls made inside this call, in order
	 */
	public TraceNode[] getChildren() {
		// Returns a copy, so changing the array leaves the node's children unchanged.
		return children.toArray(new TraceNode[children.size()]);
	}

	/**
	 * @return true if calls were made inside this call
	 */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * Package-private, so only code in this package builds the tree. Children keep the order they
	 * were added in.
	 */
	void addChild(TraceNode child) {
		children.add(child);
	}

	/**
	 * @return the call, e.g. "Class.method(5, [1, 2])"
	 */
	@Override
	public String toString() {
		return methodCall.toString();
	}
}
