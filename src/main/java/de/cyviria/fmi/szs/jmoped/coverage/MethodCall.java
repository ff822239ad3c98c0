/*
 * A resolved call: its PDS method, its arguments, its receiver instance, and the configuration it
 * was read from, whose stack length gives the call depth.
 */
package de.cyviria.fmi.szs.jmoped.coverage;

import de.cyviria.fmi.szs.jmoped.PDSMethod;

public interface MethodCall {
	public MethodArgument[] getArguments();
	public MethodArgument getInstance();
	public IntConfig getConfig();
	public PDSMethod getMethod();
}
