/*
 * Common view of a method or constructor that the call table lists and the call tree tooltips
 * describe. It can be turned into an executable call, and that step may fail with DynExecEx.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.util.javadoc.MethodDoc;

public interface Callable {

	public Class getReturnClass();
	
	public String toDisplayString();
	
	public String getMethodName();

	public int getNumParameters();
	
	public Class getParameterType(int idx);
	
	public MethodDoc getMethodInfo() throws NoSuchMethodException, ClassNotFoundException;

  public CallCtorCommon makeExecutableCall() throws DynExecEx;
}
