/*
 * Forwards each call made on a Java dynamic proxy to a wrapped local object. It looks up a public
 * method with the same name and parameter types on that object's class and invokes it
 * reflectively. The wrapped object must never be null.
 */
package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.lisa.core.ModuleCore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class handles the invocation of local methods for a remote proxy.
 * <p/>
 * 
 */
public class LocalObjectInvocationHandler implements InvocationHandler {

    private Object realObject;

    public LocalObjectInvocationHandler(Object realObject) {
        setRealObject(realObject);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {

        // getMethod only finds public methods, inherited ones included; if the real object's class
        // has no matching public method, NoSuchMethodException propagates to the proxy caller.
        Method realMethod = realObject.getClass().getMethod(method.getName(), 
                method.getParameterTypes());

        try {
            return realMethod.invoke(realObject, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the exception the target method
            // itself threw.
            throw e.getCause();
        }
    }

    public Object getRealObject() {
        return realObject;
    }

    public void setRealObject(Object realObject) {
        // The constructor also goes through this setter, so the non-null rule holds from creation
        // onward.
        if (realObject == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.remoteproxy.common.LocalObjectInvocationHandler.str.0"));
        }
        this.realObject = realObject;
    }
}
