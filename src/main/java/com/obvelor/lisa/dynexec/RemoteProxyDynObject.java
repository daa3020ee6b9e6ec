/*
 * ComplexObj whose value must be a java.lang.reflect.Proxy backed by a
 * RemoteObjectInvocationHandler. Properties, display text and constructors are all fetched from
 * that handler, and each such accessor returns null when no value is set. getValue failures are
 * rethrown as the unchecked RemoteProxyException.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.remoteproxy.common.RemoteConstructor;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyException;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Dynamically executable object representing an object served up by the remote
 * proxy.
 */
public class RemoteProxyDynObject extends ComplexObj {
    
    private static final long serialVersionUID = -8982608979084827589L;
    
    /**
     * Initialised to 2 and only read through getVersion.
     */
    private int version = 2;
    
    /**
     * @param clazz
     *            the class of the remote object this instance will reference.
     * @param value
     *            the remote object this instance will reference.
     */
    public RemoteProxyDynObject(Class clazz, Object value) {
        super(clazz, value);
    }

    /**
     * @see com.obvelor.lisa.dynexec.DynObject#setValue(java.lang.Object)
     */
    public void setValue(Object value) {
        super.setValue(value);
        //
        // Make sure the new object is a proxy backed by a RemoteObjectInvocationHandler
        //
        if (value == null) {
            // A null value skips the check, so the value can be cleared.
            return;
        }
        // isProxyClass is tested first because Proxy.getInvocationHandler throws
        // IllegalArgumentException for an object that is not a proxy.
        boolean isRemoteInvocationHandler = (
                Proxy.isProxyClass(value.getClass())
                && (Proxy.getInvocationHandler(value) instanceof RemoteObjectInvocationHandler));
        if (!isRemoteInvocationHandler) {
            throw new RemoteProxyException(com.obvelor.lisa.core.ModuleCore.resources.get("autogen.dynexec.RemoteProxyDynObject.str.0"));
        }
    }

    public RemoteObjectInvocationHandler getInvocationHandler() {
        Object javaProxyObject;
        try {
            javaProxyObject = getValue();
        } catch (DynExecEx e) {
            // getInvocationHandler declares no checked exceptions, so the DynExecEx is wrapped in
            // the unchecked RemoteProxyException.
            throw new RemoteProxyException(e);
        }
        if (javaProxyObject != null) {
            return (RemoteObjectInvocationHandler) Proxy
                    .getInvocationHandler(javaProxyObject);
        } else {
            return null;
        }
    }

    public RemoteObjectProperty[] getObjectProperties() {
        RemoteObjectInvocationHandler invocationHandler = getInvocationHandler();
        if (invocationHandler != null) {
            return invocationHandler.getObjectProperties();
        }
        return null;
    }

    public String toDisplayString() {
        RemoteObjectInvocationHandler invocationHandler = getInvocationHandler();
        if (invocationHandler != null) {
            return invocationHandler.toDisplayString();
        }
        return null;
    }

    public Callable[] getAvailableConstructors() throws ClassNotFoundException {
        RemoteObjectInvocationHandler invocationHandler = getInvocationHandler();
        if (invocationHandler != null) {
            RemoteConstructor[] remoteConstructors=invocationHandler.getAvailableConstructors();
            for (int i=0; i < remoteConstructors.length; i++) {
                // Each remote constructor is bound to this object before the array is returned as
                // Callable instances.
                remoteConstructors[i].setForObj(this);
            }
            return remoteConstructors;
        }
        return null;
    }

    /**
     * Example: display text "X" with two calls gives "X,call1,call2"; a null call list puts a
     * resource message after the comma, and a missing handler makes the display part the text
     * "null".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(toDisplayString()).append(",");
        List callsList = getCalls();
        if (callsList == null) {
            buf.append(com.obvelor.lisa.core.ModuleCore.resources.get("autogen.dynexec.RemoteProxyDynObject.str.1"));
        } else {
            for (int i = 0; i < callsList.size(); i++) {
                Call call = (Call) callsList.get(i);
                buf.append(call.toString());
                if ((i + 1) < callsList.size()) {
                    buf.append(",");
                }
            }
        }
        return buf.toString();
    }

    public int getVersion() {
        return version;
    }

}
