package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.util.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;

import java.rmi.RemoteException;

/**
 * <p/>
 * A Enterprise Java Bean implementation of the IRemoteObjectManagerClient
 * interface used to abstract the client from the remote object manager.
 *
 */
public class RemoteObjectManagerEJBClient implements IRemoteObjectManagerClient {

    /**
     * An EJB stub; remote exceptions from it reach the caller unchanged.
     */
    private LISARemoteObjectManagerEJB lisaRemoteObjectManager;

    /**
     * <p/>
     * Create an instant of the Enterprise Java Bean implementation of
     * the interface used to communicate with the remote object manager
     * on the server.
     *
     * @param remoteObjectManager
     *            A stub implementation of the
     *            <code>LISARemoteObjectManagerEJB</code> interface for
     *            communication with the LISA server.
     */
    public RemoteObjectManagerEJBClient(LISARemoteObjectManagerEJB remoteObjectManager) {
        // Null is accepted here; the calls below would then throw a NullPointerException.
        setLISARemoteObjectManager(remoteObjectManager);
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient#createRemoteProxyFromTypeName(java.lang.String)
     */
    public RemoteObjectInvocationHandler createRemoteProxyFromTypeName(String typeName) throws RemoteException, RemoteProxyCheckedException {
        return lisaRemoteObjectManager.createObjectFromTypeName(typeName);
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient#executeRemoteProxyCall(com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall, com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler)
     */
    public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall executeCall, RemoteObjectInvocationHandler remoteObjectInvocationHanlder) 
            throws RemoteException, RemoteProxyCheckedException {
        return lisaRemoteObjectManager.executeCall(executeCall, remoteObjectInvocationHanlder);
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient#removeObject(com.obvelor.lisa.remoteproxy.common.GUID)
     */
    public boolean removeObject(GUID remoteObjectGUID) throws RemoteException {
        return lisaRemoteObjectManager.removeObject(remoteObjectGUID);
    }
    
    /**
     * <p/>
     * Get the stub implementation for the <code>LISARemoteObjectManagerEJB</code> interface for
     * communication with the LISA server.
     *
     * @return the stub implementation of the interface.
     */
    public LISARemoteObjectManagerEJB getLISARemoteObjectManager() {
        return lisaRemoteObjectManager;
    }
    /**
     * <p/>
     * Set the stub implementation for the <code>LISARemoteObjectManagerEJB</code> interface for
     * communication with the LISA server.
     *
     * @param lisaRemoteObjectManager the stub to the remote implementation.
     */
    public void setLISARemoteObjectManager(LISARemoteObjectManagerEJB lisaRemoteObjectManager) {
        this.lisaRemoteObjectManager = lisaRemoteObjectManager;
    }
}
