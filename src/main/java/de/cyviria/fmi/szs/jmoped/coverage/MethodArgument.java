/*
 * A resolved argument: a scalar variable, an int array or a reference, together with its formal
 * parameter; the constructor call of a reference may be null.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

public interface MethodArgument {
	public boolean isValue();
	public IntVariable getVariable();
	public boolean isArray();
	public int[] getArray();
	public boolean isReference();
	public MethodCall getConstructorCall();
	public Parameter getFormalParameter();
}
