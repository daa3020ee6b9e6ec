package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.javadoc.MethodDoc;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Class with enough information to bind to a method, but with no actual parameter instances.
 * Implementing the {@link Callable} interface means it can be used polymorphically; an executable
 * {@link Call} is made from it via {@link #makeExecutableCall()}.
 */
public class CallAvailable implements Callable
{
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.CallAvailable");	
  DynObject on;
  Method m;
  String methodName;
  // name of the return type, primitives replaced by their wrapper
  String returnClassName;
  // names of the parameter types, primitives replaced by their wrapper
  String[] paramClassNames;
  // names of the declared parameter types
  String[] actParamClassNames;
  // the declared parameter types
  private Class[] actParamClasses;
  // the parameter types, primitives replaced by their wrapper
  private Class[] paramClasses;
  private Class returnClass;
  // lazily built method documentation
  private transient MethodDoc methodInfo;
  
  /** Bind to the given method. The return type and parameter types are
   * passed thru Call.primToProper so primitives become their wrapper classes.
   */
  public CallAvailable(DynObject on, Method m) throws DynExecEx
  {
    try
    {
      this.on = on;
      this.m = m;
      this.methodName = m.getName();

      this.actParamClasses = m.getParameterTypes();
      this.actParamClassNames = calcNames(actParamClasses);

      // The return type is mapped through the declaring class's loader, so a primitive becomes its
      // wrapper and void becomes Void.
      this.returnClass = Call.primToProper(m.getReturnType().getName(),m.getDeclaringClass().getClassLoader());
      this.returnClassName = returnClass.getName();

      // paramTypes have primitives replaced by their wrapper classes
      this.paramClasses = getParamTypes(m);
      this.paramClassNames = calcNames(paramClasses);
    }
    catch(ClassNotFoundException e)
    { throw new DynExecEx(e.getMessage(),e); }
  }  

  public CallAvailable() { ; }

  /** Make an executable call on the same object and method.
   * @see com.obvelor.lisa.dynexec.Callable#makeExecutableCall()
   */
  public CallCtorCommon makeExecutableCall() throws DynExecEx
  {
    // The new Call binds the same target and method but starts with no parameter values.
    return new Call(this.on,this.m);
  }

  public String getMethodName()
  {
    return methodName;
  }

  public int getNumParameters()
  {
    // Counts the declared parameters, which matches the wrapped list one for one.
    return actParamClasses.length;
  }
  
  public Class[] getActualParameters()
  {
    return actParamClasses;
  }

  public Class getActualParameterType(int i)
  {
    return actParamClasses[i];
  }

    public Class getParameterType(int i) {
        return paramClasses[i];
    }

    public Class getReturnClass() {
        return returnClass;
    }

    public Method getReflectMethod() {
        return m;
    }

    public MethodDoc getMethodInfo()
	{
		// Built once on first use and not serialized, so it is rebuilt after deserialization.
		if (methodInfo==null) methodInfo = new MethodDoc(getReflectMethod());		
		return methodInfo;
	}

	public String getNiceParamType(int argn)
	{
		try
		{
			MethodDoc mi = getMethodInfo();
			return mi.getParamType(argn);
		}
		catch(Throwable tw)
		{
			cat.debug("Error getting type info", tw);
		}
		// Falls back to the wrapped class name, e.g. "java.lang.Integer" for an int parameter.
		return this.getParameterType(argn).getName();
	}

	public String getNiceParamName(int argn)
	{
		try
		{
			MethodDoc mi = getMethodInfo();
			return mi.getParamName(argn);
		}
		catch(Throwable tw)
		{
			cat.debug("Error getting type info", tw);
		}
		// Falls back to a localized prefix followed by the zero-based index.
		return ModuleLegacy.resources.get("dynexec.call.argMsg")+argn;
	}


    /**
     * <p>Calculate the name of the property (if any) for which this method might be a setter.
     * The method must take one parameter, have a void result, be named "set..." (or be at most
     * 3 characters long) and have a primitive return class.</p>
     * @return the JavaBean attribute (sans prefix "set") or null.
     */  
  public String getSetterJavaBeanFieldName()
  {
    // returnClass comes from primToProper, so it is a wrapper such as Void; the primitive check
    // therefore uses the declared return type of the method.
    if (!StrUtil.isEmpty(methodName)
    && getNumParameters()==1
    && isVoidResult()
    && (methodName.startsWith("set") || methodName.length()<=3)
    && m.getReturnType().isPrimitive()
    )
    {
      // For a name of three characters or fewer this yields an empty string.
      return methodName.substring(3);
    }
    return null;
  }


  public boolean isVoidResult()
  {
    // Compares with the wrapper name because the constructor already mapped void to Void.
    return getReturnClass().getName().equals("java.lang.Void");
  }

  public String toString() { return toDisplayString(); }
  public String toDisplayString()
  {
    try {
      MethodDoc mi = getMethodInfo();
      return mi.getFullSignature();
    }
    catch (Exception ex) {
      cat.debug("Couldn't build nice display string", ex);
      return ModuleLegacy.resources.get("dynexec.call.badDisplayStringMsg");
    }
  }


  /** Get the parameterTypes from the method object
   * and replace with primitive wrapper any prims in
   * the list. */
  private static Class[] getParamTypes(Method m)
    throws ClassNotFoundException
  {
    Class all[] = m.getParameterTypes();
    // getParameterTypes returns a new array each time, so replacing entries here leaves
    // actParamClasses untouched.
    for (int i=0; i<all.length; i++)
      if (all[i].isPrimitive())
        all[i] = Call.primToProper(all[i].getName(),m.getDeclaringClass().getClassLoader());
    return all;
  }


  private static String[] calcNames(Class classes[])
  {
    String names[] = new String[classes.length];
    for (int i=0; i<classes.length; i++)
      names[i]=classes[i].getName();
    return names;
  }


  /** Return true if the given class has a public method with this name and the declared parameter types.
   *  You do not need to pass an instance of that class.
   */
  public boolean isCompatibleWith(Class aClass)
  {
    try
    {
      // Uses the declared parameter types, so an int parameter does not match an Integer one; only
      // public methods, inherited ones included, are found.
      Method m = aClass.getMethod(this.getMethodName(), this.actParamClasses);
    	return m!=null;    	
    }
    catch (Throwable nsm)
    {}
    return false;
  }

}
