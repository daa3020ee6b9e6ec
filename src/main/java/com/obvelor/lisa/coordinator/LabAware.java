package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;

/**
 * LabAware interface for LAB operations
 */
public interface LabAware {
  /**
   * @return the associated lab name
   * @throws RemoteException
   */
  public String getLabName() throws RemoteException;
}
