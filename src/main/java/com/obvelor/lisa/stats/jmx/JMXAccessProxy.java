package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.coordinator.JMXAgentConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Forwards calls on the proxy interface to a same-named public method of an object from another
 * class loader.
 */
public class JMXAccessProxy implements InvocationHandler {
	private Object remote;		//real remote object
	private ClassLoader cl;
	
	private JMXAccessProxy(Object remote, ClassLoader cl) {
		this.remote = remote;
		this.cl = cl;
	}

	public Object invoke(Object proxy, Method invoked, Object[] args) throws Throwable {

        Class serverClass = remote.getClass();  

		//find the method on the local class
		Method method = serverClass.getMethod(invoked.getName(), invoked.getParameterTypes());
		
		ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();		//save it, and set the custom loader to be the context
        try {
            // Code inside the remote call that resolves classes through the context loader then
            // sees the connector's loader.
            Thread.currentThread().setContextClassLoader(cl);  	//must set context loader so all is SEEN
            return method.invoke(remote, args);			//On proxy method use remote
        }
        catch (InvocationTargetException te) {
        	// Unwraps so callers see the remote method's own exception, not the reflection
        	// wrapper.
        	throw te.getTargetException();
        } catch (Throwable e) {
        	throw e;
        } finally {
        	// Restored even on failure so the caller's thread keeps its original loader.
        	Thread.currentThread().setContextClassLoader(ctxLoader);
        }
	}
	
	
	public static Object makeConnectionProxy(Object server, ClassLoader cl) {
        
        Object proxy = Proxy.newProxyInstance(
        		cl, new Class[] { JMXConnection.class }, new JMXAccessProxy(server, cl));

		return proxy;
	}
	
	public static Object makeAgentProxy(Object server, ClassLoader cl) {
		
        Object proxy = Proxy.newProxyInstance(
        		cl, new Class[] { JMXAgentConnection.class }, new JMXAccessProxy(server, cl));

		return proxy;
	}
	
}
