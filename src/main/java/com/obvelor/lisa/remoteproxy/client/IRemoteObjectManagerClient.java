package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.util.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * <p/>
 * An interface used by the client to interface with the remote object manager in LISA.
 *
 */
public interface IRemoteObjectManagerClient extends Serializable {
    /**
     * <p/>
     * Create a <code>RemoteObjectInvocationHandler</code> from the passed type name converted to a java.lang.Class.
     * The returned value is used by the client to create the Java dynamic proxy object.
     *
     * @param typeName the string for the qualified name of the java.lang.Class.
     * @return the populated <code>RemoteObjectInvocationHandler</code> for the typeName passed in.
     * @throws RemoteException
     */
    public RemoteObjectInvocationHandler createRemoteProxyFromTypeName(String typeName)
            throws RemoteException, RemoteProxyCheckedException;

    /**
     * <p/>
     * Execute the method and arguments specified in the <code>RemoteObjectExecuteCall</code> for the remote proxy
     * specified by the <code>remoteObjectInvocationHandler</code>. The return value is the populated
     * <code>RemoteObjectExecuteCall</code> at the end of the method invocation.
     *
     * @param executeCall the populated <code>RemoteObjectExecuteCall</code> with an executable method.
     * @param remoteObjectInvocationHanlder
     *                    the <code>RemoteObjectInvocationHandler</code> associated with the remote object.
     * @return the populated <code>RemoteObjectExecuteCall</code> after the method complete execution.
     * @throws RemoteException
     */
    public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall executeCall,
                                                          RemoteObjectInvocationHandler remoteObjectInvocationHanlder)
            throws RemoteException, RemoteProxyCheckedException;

    /***
     * <p/>
     * Remove the remote object associated with the <code>GUID</code>.
     *
     * @param remoteObjectGUID the <code>GUID</code> for the remote object.
     * @return true if the remote object was be found and removed, false otherwise
     * @throws RemoteException
     */
    public boolean removeObject(GUID remoteObjectGUID) throws RemoteException;

}
