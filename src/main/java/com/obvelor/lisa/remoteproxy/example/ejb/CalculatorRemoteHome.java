package com.obvelor.lisa.remoteproxy.example.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home interface for our example calculator remote EJB.
 */
public interface CalculatorRemoteHome extends EJBHome {
  /**
   * Returns a new remote reference; CreateException means the container could not create one.
   */
  CalculatorRemote create()
      throws CreateException, RemoteException;
}
