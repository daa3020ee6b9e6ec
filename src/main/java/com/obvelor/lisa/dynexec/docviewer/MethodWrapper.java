/*
 * Adapts a reflected Method to Callable so it can be documented, not run. Name, parameter types,
 * return type and display text come straight from the Method, and a MethodDoc is built on first
 * request and cached. makeExecutableCall always throws DynExecEx.
 */
package com.obvelor.lisa.dynexec.docviewer;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.CallCtorCommon;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.util.javadoc.MethodDoc;

import java.lang.reflect.Method;

public class MethodWrapper implements Callable {

  private Method m;
  /**
   * Built on first request; stays null after a failure, so the next call tries again.
   */
  private MethodDoc methodInfo;

  public MethodWrapper(Method m) {
    this.m = m;
  }

  /**
   * @see com.obvelor.lisa.dynexec.Callable#getMethodInfo()
   */
  public MethodDoc getMethodInfo() {
    // Any Throwable while building the MethodDoc, including Errors, is turned into a null return.
    try {
      if (methodInfo == null) {
        methodInfo = new MethodDoc(m);
      }
      return methodInfo;
    } catch (Throwable tw) {
      return null;
    }
  }

  /**
   * @see com.obvelor.lisa.dynexec.Callable#getReturnClass()
   */
  public Class getReturnClass() {
    return m.getReturnType();
  }

  /**
   * @see com.obvelor.lisa.dynexec.Callable#toDisplayString()
   */
  public String toDisplayString() {
    return m.toString();
  }

  /**
   * @see com.obvelor.lisa.dynexec.Callable#getMethodName()
   */
  public String getMethodName() {
    return m.getName();
  }

  /**
   * @see com.obvelor.lisa.dynexec.Callable#getNumParameters()
   */
  public int getNumParameters() {
    return m.getParameterTypes().length;
  }

  /**
   * @see com.obvelor.lisa.dynexec.Callable#getParameterType(int)
   */
  public Class getParameterType(int index) {
    // An index outside the parameter count throws ArrayIndexOutOfBoundsException.
    return m.getParameterTypes()[index];
  }

  /**
   * @throws DynExecEx always
   * @see com.obvelor.lisa.dynexec.Callable#makeExecutableCall()
   */
  public CallCtorCommon makeExecutableCall() throws DynExecEx {
    throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.docviewer.MethodWrapper.str.0"), null);
  }

}
