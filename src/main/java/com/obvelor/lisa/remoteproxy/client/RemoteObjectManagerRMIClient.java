package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.util.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMI;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * A RMI implementation of the <code>IRemoteObjectManagerClient</code> 
 * interface to manage and abstract the client from the remote object manager.
 *
 */
public class RemoteObjectManagerRMIClient implements IRemoteObjectManagerClient {
    /**
     * The RMI client handles remote failures itself instead of passing them to the caller, unlike
     * the EJB client.
     */
    private static final Log logger =
        LogFactory.getLog("com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerRMIClient");
    
    private LISARemoteObjectManagerRMI lisaRemoteObjectManager;

    /**
     * <p/>
     * Create an instant of the RMI implementation of the interface used
     * to communicate with the remote object manager on the server.
     *
     * @param remoteObjectManager
     *            A reference to the remote object manager in LISA.
     */
    public RemoteObjectManagerRMIClient(LISARemoteObjectManagerRMI remoteObjectManager) {
        lisaRemoteObjectManager = remoteObjectManager;
    }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient#createRemoteProxyFromTypeName(java.lang.String)
   */
    public RemoteObjectInvocationHandler createRemoteProxyFromTypeName(String typeName) {
        // Returns null when no manager is set or when the remote call fails; the failure is only
        // logged.
        RemoteObjectInvocationHandler ret = null;
        if (lisaRemoteObjectManager != null) {
            try {
                ret = lisaRemoteObjectManager.createObjectFromTypeName(typeName);
            } catch (Exception e) {
                logger.error("Couldn't create remote proxy from type name, typeName=" + typeName, e);
            }
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient#executeRemoteProxyCall(com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall, com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler)
     */
    public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall executableCall, RemoteObjectInvocationHandler invocationHandler) {
        // Unlike the other methods, there is no null check, so with no manager set the
        // NullPointerException is caught here and reported through the call.
        try {
            return lisaRemoteObjectManager.executeCall(executableCall, invocationHandler);
        } catch (Exception e) {
            logger.info("A remote exception occurred invoking a remote object method.", e);
            // The failure goes back inside the call object, so callers must check its throwable
            // and cannot rely on an exception.
            executableCall.setThrowable(e);
            return executableCall;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient#removeObject(com.obvelor.lisa.remoteproxy.common.GUID)
     */
    public boolean removeObject(GUID remoteObjectGUID) {
        // Returns false when no manager is set or when the remote call fails, just as it does when
        // the object is not found.
        boolean ret = false;
        if (lisaRemoteObjectManager != null) {
            try {
                ret = lisaRemoteObjectManager.removeObject(remoteObjectGUID);
            } catch (RemoteException re) {
                logger.error("Couldn't remove remote object, remoteObjectGUID="
                             + remoteObjectGUID, re);
            }
        }
        return ret;
    }

    /**
     * <p/>
     * Get the stub implementation for the remote object manager interface for
     * communication with the LISA server.
     *
     * @return the stub implementation of the interface.
     */
    public LISARemoteObjectManagerRMI getLISARemoteObjectManager() {
        return lisaRemoteObjectManager;
    }

    /**
     * <p/>
     * Set the stub implementation for the remote object ranager interface for
     * communication with the LISA server.
     *
     * @param lisaRemoteObjectManager
     *            the stub to the remote implementation.
     */
    public void setLISARemoteObjectManager(LISARemoteObjectManagerRMI lisaRemoteObjectManager) {
        this.lisaRemoteObjectManager = lisaRemoteObjectManager;
    }


}
