package com.obvelor.lisa.remoteproxy.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the remote object manager EJB.
 */
public interface LISARemoteObjectManagerHome extends EJBHome {

    /**
     * EJB home create methods must declare CreateException alongside RemoteException.
     */
    public LISARemoteObjectManagerEJB create() throws RemoteException, CreateException;
}
