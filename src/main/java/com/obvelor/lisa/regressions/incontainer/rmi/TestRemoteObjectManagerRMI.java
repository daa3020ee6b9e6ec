/*
 * Regression tests for an RMI remote object manager, located by an rmi URL built from the hostname
 * and port fields with a fixed binding name. Each test fetches its own manager, then creates
 * objects from a script, from a type name, or by executing a constructor call on the server. One
 * script test expects a String back directly. The other expects an invocation handler that needs
 * an RMI client attached before its proxy value can be read and called through reflection.
 */
package com.obvelor.lisa.regressions.incontainer.rmi;

import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerRMIClient;
import com.obvelor.lisa.remoteproxy.common.RemoteConstructor;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMI;

import java.lang.reflect.Method;

import junit.framework.TestCase;

public class TestRemoteObjectManagerRMI
    extends TestCase {

    private String hostname = "localhost";
    private int port = 1099;

    /**
     * Tests the feature of creating an object from script.
     *
     * @throws Exception
     */
    public void testCreateObjectFromScript() throws Exception {

        LISARemoteObjectManagerRMI remoteObjectManager = getRemoteObjectManagerRMI();

        Object object = remoteObjectManager.createObjectFromScript(
            "new String(\"This is a test\")");
        assertNotNull(object);

        String string = (String) object;
        assertEquals("This is a test", string);
    }

    public void testCreateObjectFromScript2() throws Exception {

        LISARemoteObjectManagerRMI remoteObjectManager = getRemoteObjectManagerRMI();

        long currentTime = System.currentTimeMillis();

        // The L suffix keeps the millisecond value a long literal in the script, so 1000 becomes
        // new Date(1000L).
        Object object = remoteObjectManager.createObjectFromScript(
            "new Date(" + currentTime + "L)");
        assertNotNull(object);

        RemoteObjectInvocationHandler invocationHandler = null;
        try {
            // If this cast fails, invocationHandler stays null and the finally block skips
            // removal.
            invocationHandler = (RemoteObjectInvocationHandler) object;
            RemoteObjectManagerRMIClient remoteObjectClient = new
                RemoteObjectManagerRMIClient(remoteObjectManager);

            invocationHandler.setRemoteObjectClient(remoteObjectClient);

            Object proxyObject = invocationHandler.getValue();
            assertNotNull(proxyObject);

            // Reflection boxes the primitive long returned by getTime into a Long, hence the cast.
            Long time = (Long) invokeMethod(proxyObject, "getTime", null,
                                            null);
            assertEquals(currentTime, time.longValue());
        }
        finally {
            // Removes the server-side object by its guid and asserts that the manager reports the
            // removal succeeded.
            if (invocationHandler != null) {
                assertTrue(remoteObjectManager.removeObject(
                    invocationHandler.getRemoteObjectGuid()));
            }
        }
    }

    public void testCreateFromConstructor() throws Exception {

        LISARemoteObjectManagerRMI remoteObjectManager = getRemoteObjectManagerRMI();

        RemoteObjectInvocationHandler invocationHandler = remoteObjectManager.
            createObjectFromTypeName("java.util.Date");
        // Uses whichever constructor comes first in the handler's array; the call it builds is run
        // by the manager against the same handler.
        RemoteConstructor constructor = invocationHandler.
            getAvailableConstructors()[0];

        RemoteObjectExecuteCall result = remoteObjectManager.executeCall(constructor.makeRemoteObjectExecutableCall(), invocationHandler);

        // A successful call carries a return value and no throwable.
        assertNotNull(result.getReturnValue());
        assertNull(result.getThrowable());
    }

    /**
     * Looks up a public method by name and parameter types on the proxy's class and invokes it;
     * null types and null arguments mean a no-argument method.
     */
    private Object invokeMethod(Object proxyObject, String methodName, Class[] parameterTypes, Object[] arguments) throws Exception {

        Class clazz = proxyObject.getClass();
        Method method = clazz.getMethod(methodName, parameterTypes);
        return method.invoke(proxyObject, arguments);
    }

    /**
     * Tests the feature of creating an object from a type name.
     *
     * @throws Exception
     */
    public void testCreateObjectFromTypeName() throws Exception {

        LISARemoteObjectManagerRMI remoteObjectManager = getRemoteObjectManagerRMI();

        RemoteObjectInvocationHandler invocationHandler = remoteObjectManager.
            createObjectFromTypeName("java.util.Date");

        RemoteConstructor[] constructors = invocationHandler.
            getAvailableConstructors();
        assertEquals(6, constructors.length);
    }

    private LISARemoteObjectManagerRMI getRemoteObjectManagerRMI() throws Exception {

        return RemoteObjectManagerClientHelper.
            getRMIRemoteObjectManager(null, "rmi://" + hostname + ":" + port + "/LISARemoteObjectManager");
    }
}
