package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Holds the interface representation of a low level object. The api for this is 
 * very similar to an InterfaceObj but this is meant to allow us to create an
 * object based around an interface.
 */
public class InterfaceFacade implements InvocationHandler {
    // the interfaces in this object
    private Class[] of;
    // our complex object holding the interface and implementation.
    private ComplexObj co;

    /**
     * Builds the proxy at once, so an array that Proxy rejects fails the constructor.
     */
    public InterfaceFacade(Class[] of) {
        super();
        this.of = of;
        // The proxy passes this handler, so it must be built after the interfaces are stored; the
        // ComplexObj then wraps the proxy's generated class rather than any interface in the
        // array.
        Object v = makeProxy();
        this.co = new ComplexObj(v.getClass(), v);
    }
    
    /**
     * We do not support invoking the methods on the interface as we expect the interface
     * object will be doctored by setting or getting properties through the ComplexObj. 
     */
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        // Every call on the proxy, including toString, equals and hashCode, ends here and throws.
        throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.docviewer.MethodWrapper.str.0"), null);
    }
    
    /**
     * Creates a dynamic proxy object holding our interface.
     * 
     * @return a dynamic proxy object holding our interface.
     */
    private Object makeProxy() {
        Object proxy;
        // create a new dyn proxy that uses our interface and classloader.
        proxy = Proxy.newProxyInstance(Environment.getClassLoader(), // load from our context cl
            of, // impl our service interface
            this); // include our InvocationHandler
        return proxy;
    }
}
