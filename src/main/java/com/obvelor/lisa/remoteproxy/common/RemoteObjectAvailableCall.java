package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains information about a method that can return an object
 * with a Remote Proxy.
 * <p/>
 *
 */
public class RemoteObjectAvailableCall implements Serializable, Cloneable {

    /**
     * Transient Class fields are rebuilt lazily from the stored names after deserialization,
     * because Class objects from another JVM cannot be relied on.
     */
    private static final Logger  logger =
        Logger.getLogger(RemoteObjectAvailableCall.class.getPackage().getName());

    private static final long serialVersionUID = -1723615742053894942L;

    /**
     * The version of LISA that corresponds to this class.
     */
    private int version = 3;

    /**
     * The name of the method.
     */
    private String methodName;

    /**
     * The actual parameter types of the method.
     */
    private transient Class[] actualParameterTypes;
    private String[] actualParameterTypeNames;

    /**
     * The parameter types of the method. Any primitive parameter types are
     * converted to the corresponding wrapper classes.
     */
    private transient Class[] parameterTypesNoPrimitives;
    private String[] parameterTypeNoPrimitivesNames;

    /**
     * The possible exception that can be thrown by this method.
     */
    private transient Class[] exceptionTypes;
    private String[] exceptionTypeNames;

    /**
     * This is the return class where primitives are converted to other classes.
     */
    private transient Class returnClassNotPrimitive;
    private String returnClassNotPrimitiveName;

    /**
     * This is the actual return class that could be something like int or other
     * primitive.
     */
    private transient Class actualReturnClass;
    private String actualReturnClassName;

    /**
     * true if this is a constructor call.
     */
    private boolean constructor;

    // /////////////////////
    // Constructors
    // /////////////////////

    public RemoteObjectAvailableCall() {
    }

    public RemoteObjectAvailableCall(Method method) {
        methodName = method.getName();

        actualParameterTypes = method.getParameterTypes();
        actualParameterTypeNames = new String[actualParameterTypes.length];
        for (int i = 0; i < actualParameterTypes.length; i++) {
            actualParameterTypeNames[i] = actualParameterTypes[i].getName();
        }

        Class returnType = method.getReturnType();

        if (returnType.isPrimitive()) {
            returnClassNotPrimitive =
                getWrapperClassForPrimitiveType(returnType);
        } else {
            returnClassNotPrimitive = returnType;
        }

        returnClassNotPrimitiveName = returnClassNotPrimitive.getName();

        actualReturnClass = returnType;
        actualReturnClassName = returnType.getName();

        parameterTypesNoPrimitives = getParameterTypesNoPrimitives(method);
        parameterTypeNoPrimitivesNames =
            new String[parameterTypesNoPrimitives.length];
        for (int i = 0; i < parameterTypesNoPrimitives.length; i++) {
            parameterTypeNoPrimitivesNames[i] =
                parameterTypesNoPrimitives[i].getName();
        }

        exceptionTypes = method.getExceptionTypes();
        exceptionTypeNames = new String[exceptionTypes.length];
        for (int i = 0; i < exceptionTypes.length; i++) {
            exceptionTypeNames[i] = exceptionTypes[i].getName();
        }
    }

    public RemoteObjectAvailableCall(Constructor constructor) {
        // For a constructor this is the declaring class name, which RemoteConstructor uses to load
        // the proxy interface.
        methodName = constructor.getName();

        // Constructors have no return type, so both return class fields stay null; getReturnClass
        // then returns null via forName.
        setConstructor(true);

        actualParameterTypes = constructor.getParameterTypes();
        actualParameterTypeNames = new String[actualParameterTypes.length];
        for (int i = 0; i < actualParameterTypes.length; i++) {
            actualParameterTypeNames[i] = actualParameterTypes[i].getName();
        }

        parameterTypesNoPrimitives =
            getParameterTypesNoPrimitives(constructor);
        parameterTypeNoPrimitivesNames =
            new String[parameterTypesNoPrimitives.length];
        for (int i = 0; i < parameterTypesNoPrimitives.length; i++) {
            parameterTypeNoPrimitivesNames[i] =
                parameterTypesNoPrimitives[i].getName();
        }

        exceptionTypes = constructor.getExceptionTypes();
        exceptionTypeNames = new String[exceptionTypes.length];
        for (int i = 0; i < exceptionTypes.length; i++) {
            exceptionTypeNames[i] = exceptionTypes[i].getName();
        }

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (RemoteObjectAvailableCall) super.clone();
    }

    /**
     * This method prepares to create an executable call for this method
     * available object. This will ready the methodName, actualParameterTypes
     * and the parameters to execute a remote call.
     *
     * @return a RemoteObjectExecuteCall that can be filled with other data to
     *         make a remote execution.
     */
    public RemoteObjectExecuteCall makeExecutableCall() {
        return new RemoteObjectExecuteCall(this);
    }

    // /////////////////////
    // Getters&Setters
    // /////////////////////

    public String getMethodName() {
        return methodName;
    }

    public int getNumParameters() {
    	Class[] actualParameterTypes = getActualParameterTypes();
    	
        return actualParameterTypes.length;
    }

    public Class[] getExceptionTypes() {
        // Lazy rebuild after deserialization; a class that cannot be loaded leaves a null entry
        // instead of failing.
        if (exceptionTypes == null) {
            exceptionTypes = new Class[exceptionTypeNames.length];
            for (int i = 0; i < exceptionTypeNames.length; i++) {
                exceptionTypes[i] = forName(exceptionTypeNames[i]);
            }
        }
        return exceptionTypes;
    }

    public String[] getExceptionTypeNames() {
        return exceptionTypeNames;
    }

    public Class[] getActualParameterTypes() {
        if (actualParameterTypes == null) {
            actualParameterTypes = new Class[actualParameterTypeNames.length];
            for (int i = 0; i < actualParameterTypeNames.length; i++) {
                actualParameterTypes[i] = forName(actualParameterTypeNames[i]);
            }
        }
        return actualParameterTypes;
    }

    public String[] getActualParameterTypeNames() {
        return actualParameterTypeNames;
    }

    public Class[] getParameterTypesNoPrimitives() {
        if (parameterTypesNoPrimitives == null) {
            parameterTypesNoPrimitives = new Class[parameterTypeNoPrimitivesNames.length];
            for (int i = 0; i < parameterTypeNoPrimitivesNames.length; i++) {
                parameterTypesNoPrimitives[i] = forName(parameterTypeNoPrimitivesNames[i]);
            }
        }
        return parameterTypesNoPrimitives;
    }

    public String[] getParameterTypeNoPrimitivesNames() {
        return parameterTypeNoPrimitivesNames;
    }

    public Class getActualParameterType(int index) {
    	Class[] actualParameterTypes = getActualParameterTypes();
    	
        return actualParameterTypes[index];
    }

    public String getActualParameterTypeName(int index) {
        return getActualParameterTypeNames()[index];
    }

    public Class getParameterType(int index) {
    	Class[] parameterTypesNoPrimitives = getParameterTypesNoPrimitives();
    	
        return parameterTypesNoPrimitives[index];
    }

    public Class getReturnClass() {
        if (returnClassNotPrimitive == null) {
            returnClassNotPrimitive = forName(returnClassNotPrimitiveName);
        }
        return returnClassNotPrimitive;
    }

    public String getReturnClassName() {
        return returnClassNotPrimitiveName;
    }

    public Class getActualReturnClass() {
        if (actualReturnClass == null) {
            actualReturnClass = forName(actualReturnClassName);
        }
        return actualReturnClass;
    }

    public String getActualReturnClassName() {
        return actualReturnClassName;
    }

    /**
     * Primitive names are tried first because Class.forName does not resolve names such as int; an
     * unknown class is logged and null is returned.
     */
    private Class forName(String className) {
    	Class clazz = getClassForPrimitiveName(className);
    	
        if (clazz == null && className != null) {
            try {
                // Uses the loader of this class, not the test environment loader, so classes seen
                // only by that loader come back null.
                clazz = Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                logger.log(Level.FINE, ModuleCore.resources.get("autogen.remoteproxy.common.RemoteObjectAvailableCall.str.0", new String[]{className}), cnfe);
            }
        }
        return clazz;
    }

    /**
     * @return true if this is the call of a constructor.
     */
    public boolean isConstructor() {
        return constructor;
    }

    /**
     * @param constructor true if this available call is a call of a constructor.
     */
    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    /**
     * Returns a String describing the remote method.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName()).append("[");

        buf.append("call=[");

        String returnTypeName = getActualReturnClassName();
        String methodName = getMethodName();
        String[] actualParameterTypeNames =
            getActualParameterTypeNames();

        if (!isConstructor()) {
            buf.append(returnTypeName).append(" ");
        }
        buf.append(methodName).append("(");
        for (int i = 0; i < actualParameterTypeNames.length; i++) {
            buf.append(actualParameterTypeNames[i]);
            if (i + 1 < actualParameterTypeNames.length) {
                buf.append(", ");
            }
        }
        buf.append(")]");

        buf.append("]");
        return buf.toString();
    }

    /**
     * @param method the original reflection Method.
     * @return the parameter types for the given method but the primitive types
     *         are replaced by the corresponding wrapper class. The returned
     *         types are never the primitive types.
     */
    private static Class[] getParameterTypesNoPrimitives(Method method) {
    	// getParameterTypes returns a fresh array, so replacing entries in place does not affect
    	// the Method.
    	Class[] parameterTypesNoPrimitives = method.getParameterTypes();
    	
        for (int i = 0; i < parameterTypesNoPrimitives.length; i++) {
            if (parameterTypesNoPrimitives[i].isPrimitive()) {
                parameterTypesNoPrimitives[i] =
                    getWrapperClassForPrimitiveType(parameterTypesNoPrimitives[i]);
            }
        }
        return parameterTypesNoPrimitives;
    }

    /**
     * @param constructor the original reflection Constructor.
     * @return the parameter types for the given constructor but the primitive
     *         types are replaced by the corresponding wrapper class. The
     *         returned types are never the primitive types.
     */
    private static Class[] getParameterTypesNoPrimitives(
            Constructor constructor) {
        
    	Class[] parameterTypesNoPrimitives = constructor.getParameterTypes();
    	
        for (int i = 0; i < parameterTypesNoPrimitives.length; i++) {
            if (parameterTypesNoPrimitives[i].isPrimitive()) {
                parameterTypesNoPrimitives[i] =
                    getWrapperClassForPrimitiveType(parameterTypesNoPrimitives[i]);
            }
        }
        return parameterTypesNoPrimitives;
    }

    /**
     * @param primitiveClass a primitive such as Boolean.TYPE
     *                       (which is "boolean" for example).
     * @return the corresponding wrapper class (such as java.lang.Boolean) for
     *         the primitive, or the given class if it is not a primitive.
     */
    @NonNls
    private static Class getWrapperClassForPrimitiveType(Class primitiveClass) {
    	String primitiveClassName = primitiveClass.getName();
    	
        if (primitiveClassName.equals("boolean")) {
            return Boolean.class;
        }

        if (primitiveClassName.equals("byte")) {
            return Byte.class;
        }
        if (primitiveClassName.equals("char")) {
            return Character.class;
        }
        if (primitiveClassName.equals("short")) {
            return Short.class;
        }
        if (primitiveClassName.equals("int")) {
            return Integer.class;
        }
        if (primitiveClassName.equals("long")) {
            return Long.class;
        }
        if (primitiveClassName.equals("double")) {
            return Double.class;
        }
        if (primitiveClassName.equals("float")) {
            return Float.class;
        }
        if (primitiveClassName.equals("void")) {
            return Void.class;
        }
        return primitiveClass;    
    }

    /**
     * @return the primitive class for the given primitive name.
     */
    @NonNls
    private static Class getClassForPrimitiveName(String primitiveClassName) {
    	
    	if (primitiveClassName == null) { 		
    		return null;
    	}
    	
        if (primitiveClassName.equals("boolean")) {
            return Boolean.TYPE;
        }

        if (primitiveClassName.equals("byte")) {
            return Byte.TYPE;
        }
        if (primitiveClassName.equals("char")) {
            return Character.TYPE;
        }
        if (primitiveClassName.equals("short")) {
            return Short.TYPE;
        }
        if (primitiveClassName.equals("int")) {
            return Integer.TYPE;
        }
        if (primitiveClassName.equals("long")) {
            return Long.TYPE;
        }
        if (primitiveClassName.equals("double")) {
            return Double.TYPE;
        }
        if (primitiveClassName.equals("float")) {
            return Float.TYPE;
        }
        if (primitiveClassName.equals("void")) {
            // Void.TYPE is not returned here, so the name void maps to the wrapper class rather
            // than the primitive.
            return Void.class;
        }
            
        return null;
    }

    /**
     * @return the version of LISA for this class
     */
    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        
        if (object instanceof RemoteObjectAvailableCall) {
            RemoteObjectAvailableCall another = (RemoteObjectAvailableCall) object;

            // A call without a method name, such as one made by the no-argument constructor,
            // throws a NullPointerException here.
            if (!getMethodName().equals(another.getMethodName())) {
                return false;
            }
            
            String[] actualParameterTypeNames = getActualParameterTypeNames();
            
            if (actualParameterTypeNames == null) {
            	if (another.getActualParameterTypeNames() != null) {
                    return false;
                }
            } else {
                if (another.getActualParameterTypeNames() == null) {
                    return false;
                }
                String[] anotherActualParameterTypeNames = another.getActualParameterTypeNames();
                if (actualParameterTypeNames.length != anotherActualParameterTypeNames.length) {
                    return false;
                }
                for (int i = 0; i < actualParameterTypeNames.length; i++) {
                    if (!actualParameterTypeNames[i].equals(anotherActualParameterTypeNames[i])) {
                        return false;
                    }
                }
            }

            // Return type, exception types and the constructor flag are not compared, matching
            // hashCode, which also uses only the name and parameter names.
            return true; 
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = (methodName != null) ? methodName.hashCode() : 0;
        result = 31 * result + ((actualParameterTypeNames != null) ? Arrays.hashCode(actualParameterTypeNames) : 0);
        
        return result;
    }
}
