package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.util.GUID;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * The container side of remote proxies: it holds the objects created for clients, each under the
 * GUID of the RemoteObjectInvocationHandler sent to the client, and makes the calls clients ask
 * for on them. Values of complex types (see RemoteObjectUtils) never leave the container; the
 * client gets an invocation handler for them instead.
 */
public class RemoteObjectManager {

    private static final Logger logger = Logger.getLogger(RemoteObjectManager.class);

    /**
     * The live objects (or, for type-name proxies, classes) by handler GUID.
     */
    private final Map<GUID, Object> remoteObjects = new ConcurrentHashMap<GUID, Object>();

    /**
     * Runs a BeanShell script and returns its value: a plain value as is, a complex value as the
     * invocation handler of a new remote object.
     *
     * @param beanScript the script
     * @return the value or its handler; null if the script returns nothing
     * @throws RemoteProxyCheckedException if the script fails
     */
    public Object createRemoteProxyFromScript(String beanScript) throws RemoteProxyCheckedException {
        Object value;
        try {
            Interpreter interpreter = new Interpreter();
            // Scripts resolve classes through the calling thread's context class loader.
            interpreter.setClassLoader(Thread.currentThread().getContextClassLoader());
            value = interpreter.eval(beanScript);
        } catch (EvalError e) {
            logger.error("Couldn't evaluate remote object script", e);
            throw new RemoteProxyCheckedException("Couldn't evaluate script: " + e.getMessage(), e);
        }
        return wrapReturnValue(value);
    }

    /**
     * Creates a handler for a class, through which the client can call its constructors.
     *
     * @param typeName the class name
     * @return the handler of the class
     * @throws RemoteProxyCheckedException if the class can't be loaded
     */
    public RemoteObjectInvocationHandler createRemoteProxyFromTypeName(String typeName) throws RemoteProxyCheckedException {
        Class<?> cls;
        try {
            // Initializes the class, so its static initializers run here even if no constructor is
            // ever called.
            cls = Class.forName(typeName, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RemoteProxyCheckedException("Class not found: " + typeName, e);
        }
        RemoteObjectInvocationHandler handler = new RemoteObjectInvocationHandler(cls);
        // The Class itself is held under the GUID. Only constructor calls work on it; a method
        // call would look up a method of java.lang.Class.
        remoteObjects.put(handler.getRemoteObjectGuid(), cls);
        return handler;
    }

    /**
     * Makes a call on the remote object of the handler. What the called method throws is
     * returned in the call (getThrowable), not thrown.
     *
     * @param executeCall the call with its arguments
     * @param invocationHandler the handler of the object to call
     * @return the call with its return value or throwable set
     * @throws RemoteProxyCheckedException if the object or the method can't be found
     */
    public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall executeCall,
            RemoteObjectInvocationHandler invocationHandler) throws RemoteProxyCheckedException {
        Object target = remoteObjects.get(invocationHandler.getRemoteObjectGuid());
        if (target == null) {
            throw new RemoteProxyCheckedException("No remote object " + invocationHandler.getRemoteObjectGuid()
                    + " (" + invocationHandler.getRealValueClassName() + ")");
        }
        RemoteObjectAvailableCall call = executeCall.getAvailableCall();
        // Handlers among the arguments are replaced by the held objects, and null arguments become
        // an empty array.
        Object[] args = unwrapArgs(executeCall.getArgs());
        try {
            Object result;
            if (call.isConstructor()) {
                if (!(target instanceof Class)) {
                    throw new RemoteProxyCheckedException("Constructor call on an object that is not a class: " + target.getClass().getName());
                }
                // getConstructor and getMethod find public members only, matching the parameter
                // types exactly.
                Constructor<?> ctor = ((Class<?>) target).getConstructor(call.getActualParameterTypes());
                result = ctor.newInstance(args);
            } else {
                // The lookup uses the runtime class of the object, so any of its public methods
                // can be called.
                Method m = target.getClass().getMethod(call.getMethodName(), call.getActualParameterTypes());
                // A public method of a non-public class can't be invoked otherwise. If this is
                // refused, invoke reports IllegalAccessException.
                if (!m.isAccessible()) {
                    try {
                        m.setAccessible(true);
                    } catch (RuntimeException e) {
                        // leave it, invoke will report the access problem
                    }
                }
                result = m.invoke(target, args);
            }
            // The result is wrapped like a script value, so a complex result stays here and the
            // client gets a handler.
            executeCall.setReturnValue(wrapReturnValue(result));
        } catch (InvocationTargetException e) {
            // Returns the called method's own exception, taken out of InvocationTargetException.
            executeCall.setThrowable(e.getCause() != null ? e.getCause() : e);
        } catch (NoSuchMethodException e) {
            // A missing method or constructor is a bad request and is thrown, unlike failures of
            // the call itself.
            throw new RemoteProxyCheckedException("No method " + call.getMethodName() + " on " + target, e);
        } catch (InstantiationException e) {
            // Failures while making the call are returned in the call, not thrown.
            executeCall.setThrowable(e);
        } catch (IllegalAccessException e) {
            executeCall.setThrowable(e);
        } catch (IllegalArgumentException e) {
            executeCall.setThrowable(e);
        }
        return executeCall;
    }

    /**
     * Forgets a remote object.
     *
     * @return true if the object was held
     */
    public boolean removeObject(GUID removeObjectID) {
        // An unknown GUID, or one already removed, gives false.
        return remoteObjects.remove(removeObjectID) != null;
    }

    /**
     * @return the class path of this container
     */
    public PackageBrowser getClasspath() {
        return PackageBrowser.getDefaultInstance();
    }

    /**
     * Replaces the handlers among the arguments by the objects they stand for.
     */
    private Object[] unwrapArgs(Object[] args) throws RemoteProxyCheckedException {
        if (args == null) {
            // Null and no arguments both mean a call without parameters.
            return new Object[0];
        }
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // A handler whose object was removed fails the whole call, naming the argument index.
            if (args[i] instanceof RemoteObjectInvocationHandler) {
                RemoteObjectInvocationHandler h = (RemoteObjectInvocationHandler) args[i];
                Object o = remoteObjects.get(h.getRemoteObjectGuid());
                if (o == null) {
                    throw new RemoteProxyCheckedException("No remote object " + h.getRemoteObjectGuid()
                            + " (" + h.getRealValueClassName() + ") for argument " + i);
                }
                result[i] = o;
            } else {
                // Plain values and nulls are passed as they are.
                result[i] = args[i];
            }
        }
        return result;
    }

    /**
     * Keeps complex values here and returns their handlers; arrays of complex values become
     * arrays of handlers of the same shape.
     */
    private Object wrapReturnValue(Object value) {
        // Null and plain values go back unchanged. RemoteObjectUtils.isComplexType decides what
        // counts as complex.
        if (value == null || !RemoteObjectUtils.isComplexType(value.getClass())) {
            return value;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            // Nested arrays get Object[] elements to hold the inner handler arrays, while flat
            // arrays become handler arrays. A complex Foo[2][3] gives an Object[][] of length 2
            // holding two RemoteObjectInvocationHandler[3].
            Class<?> component = value.getClass().getComponentType().isArray()
                    ? Object[].class : RemoteObjectInvocationHandler.class;
            Object handlers = Array.newInstance(component, length);
            for (int i = 0; i < length; i++) {
                // Each element is wrapped on its own with its own GUID, and null elements stay
                // null.
                Array.set(handlers, i, wrapReturnValue(Array.get(value, i)));
            }
            return handlers;
        }
        RemoteObjectInvocationHandler handler = new RemoteObjectInvocationHandler(value);
        // Every wrap registers a new handler, even for an object already held, so one object can
        // sit under several GUIDs.
        remoteObjects.put(handler.getRemoteObjectGuid(), value);
        return handler;
    }
}
