/*
 * Declares remote access to a map whose entries are looked up by a key plus a property name. Every
 * method may throw RemoteException.
 */
package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;
import java.util.Map;

public interface PersistentMap {
  public String getMapValue(String key, String property) throws RemoteException;

  public String putMapValue(String key, String property, String value) throws RemoteException;

  public String removeMapValue(String key, String property) throws RemoteException;

  public Map<String, String> getAllMapValues(String key) throws RemoteException;
}
