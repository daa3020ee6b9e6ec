package com.obvelor.lisa.remoteproxy.rmi;

import com.obvelor.util.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectManager;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * This class implements the LISA remote object interface that can be exposed through RMI to remote clients.  This class
 * in particular must be bound to the RMI registry on the LISA server to function.  After creating this object you must
 * bind it into the RMI registry.  You need to decide where to run the RMI registry (embedded or not).
 *
 */
public class LISARemoteObjectManagerRMIServer extends UnicastRemoteObject implements LISARemoteObjectManagerRMI {
  /**
   * Default construction, set the manager to be used by this class.
   *
   * @throws RemoteException
   */
  public LISARemoteObjectManagerRMIServer()
      throws RemoteException {
    // UnicastRemoteObject's constructor exports this object for remote calls, which is why this
    // constructor can throw RemoteException.
    super();
    // Each server instance creates its own manager, and every method below delegates to it.
    remoteObjectManager = new RemoteObjectManager();
  }

  /**
   * @see LISARemoteObjectManagerRMI#createObjectFromScript(String)
   */
  @Override
  public Object createObjectFromScript(String beanScript)
      throws RemoteProxyCheckedException {
    // The throws clause is narrower than the interface's. Clients still see RemoteException for
    // transport failures.
    return remoteObjectManager.createRemoteProxyFromScript(beanScript);
  }

  /**
   * @see LISARemoteObjectManagerRMI#createObjectFromTypeName(String)
   */
  @Override
  public RemoteObjectInvocationHandler createObjectFromTypeName(String objectType)
      throws RemoteProxyCheckedException {
    return remoteObjectManager.createRemoteProxyFromTypeName(objectType);
  }

  /**
   * @see LISARemoteObjectManagerRMI#executeCall(RemoteObjectExecuteCall, RemoteObjectInvocationHandler)
   */
  @Override
  public RemoteObjectExecuteCall executeCall(
      RemoteObjectExecuteCall executeCall,
      RemoteObjectInvocationHandler invocationHandler)
      throws RemoteProxyCheckedException {
    // RMI may dispatch calls from several clients on different threads at once, so the manager can
    // receive concurrent calls.
    return remoteObjectManager.executeRemoteProxyCall(executeCall, invocationHandler);
  }

  /**
   * @see LISARemoteObjectManagerRMI#removeObject(GUID)
   */
  @Override
  public boolean removeObject(GUID removeObjectID) {
    return remoteObjectManager.removeObject(removeObjectID);
  }

  /**
   * @see LISARemoteObjectManagerRMI#getClasspath()
   */
  @Override
  public PackageBrowser getClasspath()
      throws RemoteException {
    return remoteObjectManager.getClasspath();
  }

  /**
   * The local manager that does most of the work to manage the remote references.
   */
  private RemoteObjectManager remoteObjectManager;
}
