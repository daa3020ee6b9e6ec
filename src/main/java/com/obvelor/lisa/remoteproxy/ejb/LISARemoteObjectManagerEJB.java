package com.obvelor.lisa.remoteproxy.ejb;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.util.GUID;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.naming.NameClassPair;

/**
 * Remote interface of the remote object manager deployed as an EJB in an application server
 * (JNDI name LISARemoteObjectManagerEJB). Besides the calls of the RMI manager, it can create
 * proxies for the container's EJB local home objects.
 */
public interface LISARemoteObjectManagerEJB extends EJBObject {

    /**
     * Runs a BeanShell script in the container.
     *
     * @return a plain value, or the RemoteObjectInvocationHandler of a complex value
     */
    public Object createObjectFromScript(String beanScript)
        throws RemoteException, RemoteProxyCheckedException;

    /**
     * @return the handler of the class of the given name, for calling its constructors
     */
    public RemoteObjectInvocationHandler createObjectFromTypeName(String typeName)
        throws RemoteException, RemoteProxyCheckedException;

    /**
     * Looks up the EJB local home object of the JNDI name in the container.
     *
     * @return the handler of the local home object
     */
    public RemoteObjectInvocationHandler createEJBLocalHomeObject(String jndiName)
        throws RemoteException, RemoteProxyCheckedException;

    /**
     * @return the EJB local interfaces bound in the container's JNDI
     */
    public NameClassPair[] listEJBLocalInterfaces()
        throws RemoteException;

    /**
     * Like every method of an EJBObject remote interface, this declares RemoteException for
     * failures of the remote call itself.
     */
    public RemoteObjectExecuteCall executeCall(RemoteObjectExecuteCall executeCall,
                                               RemoteObjectInvocationHandler invocationHandler)
        throws RemoteException, RemoteProxyCheckedException;

    /**
     * Unlike the calls above, this one declares no RemoteProxyCheckedException; the boolean result
     * carries the outcome.
     */
    public boolean removeObject(GUID removeObjectID)
        throws RemoteException;

    public PackageBrowser getClasspath()
        throws RemoteException;
}
