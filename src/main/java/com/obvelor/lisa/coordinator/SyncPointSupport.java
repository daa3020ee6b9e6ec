package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;

/**
 * Synchronization support between coordinators.
 */
public interface SyncPointSupport {

  /**
   * Register a new synch point coordinators must always call this
   * before calling waitForSyncPoint()
   */
  public void registerSyncPoint(String syncPointName) throws RemoteException;

  /**
   * Wait for a synch point if no threads are at the sync
   * point, that thread will just go on.
   *
   * @param syncPointName --looks up a Synch Manager inside the coordinator
   * @param maxWaitFor --a timeout in milliseconds
   */
  public void waitForSyncPoint(String syncPointName, long maxWaitFor) throws RemoteException;


}
