package com.obvelor.lisa.remoteproxy.example.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * A very simple example remote EJB.  It contains a simple 2 argument method that adds together two integers
 * and a method that returns a greeting.
 */
public interface CalculatorRemote extends EJBObject {

  /**
   * Every remote method must declare RemoteException, as EJBObject interfaces require.
   */
  int add(int a, int b)
      throws RemoteException;

  String helloWorld()
      throws RemoteException;
}
