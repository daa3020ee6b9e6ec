/*
 * Runs in-container regression tests against a remote object manager reached through JNDI. Before
 * each test, setUp builds naming properties from the server name and port, looks up the manager
 * and wraps it in an EJB client. Tests then ask the manager for local EJB names, local home
 * objects or objects built from a type name. Where a test reads a value, it attaches the client to
 * the returned invocation handler first and then reads the handler's value. The manager and client
 * fields are replaced on every setUp call, so no state carries from one test to the next.
 */
package com.obvelor.lisa.regressions.incontainer.ejb.jboss;

import com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerEJBClient;
import com.obvelor.lisa.remoteproxy.common.RemoteConstructor;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;

import junit.framework.TestCase;

public class TestRemoteObjectManagerEJB extends TestCase {

    private String jndiServerName = "localhost";
    private int jndiPort = 1099;

    private LISARemoteObjectManagerEJB remoteObjectManager;
    private IRemoteObjectManagerClient remoteObjectManagerClient;

    public void testRemoteObjectManagerEJB() throws Exception {
        assertNotNull("Expected non-null remoteObjectManager instance.",
            this.remoteObjectManager);
    }

    public void testListEJBLocalInterfaces() throws Exception {
        getCalculatorEJBJNDIName();
    }

    /**
     * Scans the manager's local EJB interface list for a name containing the calculator marker.
     * The loop has no break, so when several names match, the last one wins. An empty list or no
     * match fails the assertion before getName is reached.
     */
    private String getCalculatorEJBJNDIName() throws Exception {

        NameClassPair[] nameClassPairs = this.remoteObjectManager.listEJBLocalInterfaces();

        NameClassPair calculatorLocal = null;

        for (int i = 0; i < nameClassPairs.length; i++) {
            if (nameClassPairs[i].getName().indexOf("CalculatorLocalEJB") > -1) {
                calculatorLocal = nameClassPairs[i];
            }
        }

        assertNotNull(calculatorLocal);

        return calculatorLocal.getName();
    }

    /**
     * Test for loading the EJB local interface.
     *
     * @throws Exception
     */
    public void testCreateEJBLocalRemoteProxy() throws Exception {

        String jndiName = getCalculatorEJBJNDIName();

        RemoteObjectInvocationHandler invocationHandler = this.remoteObjectManager.createEJBLocalHomeObject(jndiName);
        assertNotNull(invocationHandler);

        // The client is attached before getValue is called, the same order every value-reading
        // test in these files uses.
        invocationHandler.setRemoteObjectClient(this.remoteObjectManagerClient);
        Object localEJBHomeObject = invocationHandler.getValue();
        assertNotNull(localEJBHomeObject);

        // A null parameter type array is treated as an empty one, so this finds the no-argument
        // create method; invoking it with null arguments calls it with none.
        Method method = localEJBHomeObject.getClass().getMethod("create", (Class[]) null);
        Object localEJBObject = method.invoke(localEJBHomeObject, (Object[]) null);
        assertNotNull(localEJBObject);
    }

    /**
     * Test for using invalid JNDI name.
     *
     * @throws Exception
     */
    public void testCreateEJBLocalRemoteProxy2() throws Exception {

        // Declared as the wider RemoteException but assigned only on ServerException, so any other
        // exception type propagates and fails the test.
        RemoteException e = null;
        try {
            this.remoteObjectManager.createEJBLocalHomeObject("java:comp/env/ejb/xxxbad");
        } catch (ServerException se) {
            e = se;
        }

        assertNotNull("Expected a ServerException because JNDI name is invalid.", e);
    }

    /**
     * Test for valid JNDI name of non-EJB local home interface.
     *
     * @throws Exception
     */
    public void testCreateEJBLocalRemoteProxy3() throws Exception {

        RemoteException e = null;
        try {
            this.remoteObjectManager.createEJBLocalHomeObject("java:comp/env/ejb");
        } catch (ServerException se) {
            e = se;
        }

        assertNotNull("Expected a ServerException because JNDI name isn't a local home interface.", e);
    }

    /**
     * Test for loading a non-EJB local interface.
     *
     * @throws Exception
     */
    public void testCreateRemoteProxyFromType() throws Exception {

        RemoteObjectInvocationHandler invocationHandler = this.remoteObjectManager.createObjectFromTypeName("java.util.Date");
        assertNotNull(invocationHandler);

        RemoteConstructor[] constructors = invocationHandler.getAvailableConstructors();
        assertNotNull(constructors);
        // Six matches the number of public constructors that java.util.Date declares.
        assertTrue(constructors.length == 6);

        invocationHandler.setRemoteObjectClient(this.remoteObjectManagerClient);
        Object remoteProxyObject = invocationHandler.getValue();

        assertNotNull(remoteProxyObject);
    }

    /**
     * The manager must be looked up before the client is built, because the client is constructed
     * around the manager reference.
     */
    protected void setUp() throws Exception {
        setJndiServerName("localhost");
        setJndiPort(1099);

        lookupAndCreate();
        this.remoteObjectManagerClient = new RemoteObjectManagerEJBClient(this.remoteObjectManager);
    }

    private void lookupAndCreate() throws Exception {

        Properties properties = getJndiProperties();
        Context initialContext = new InitialContext(properties);

        this.remoteObjectManager = RemoteObjectManagerClientHelper.getEJBRemoteObjectManager(
            null, initialContext);
    }

    private Properties getJndiProperties(){

        Properties properties = new Properties();

        // Selects the JNP naming context factory and URL package prefixes, so lookups go to the
        // host and port in the provider URL.
        properties.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        properties.setProperty("java.naming.provider.url", "jnp://" + getJndiServerName() + ":" + getJndiPort());
        properties.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");

        return properties;
    }

    public int getJndiPort() {
        return jndiPort;
    }

    public void setJndiPort(int jndiPort) {
        this.jndiPort = jndiPort;
    }

    public String getJndiServerName() {
        return jndiServerName;
    }

    public void setJndiServerName(String jndiServerName) {
        this.jndiServerName = jndiServerName;
    }
}
