package com.obvelor.lisa.remoteproxy.rmi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This is the interface that defines how you must interact with the LISA remote object manager in order to create remote
 * proxies and execute commands against remote objects.  Think of this as a factory class that knows how to create
 * new remote proxies and implements methods to invoke various operations against those instances.
 *
 */
public interface LISARemoteObjectManagerRMI extends Remote {
  /**
   * Only reaches a manager on the local host, bound under this name on port 1099 as ExampleServer
   * does.
   */
  @NonNls
  public static final String DEFAULT_RMI_URL = "rmi://localhost:1099/LISARemoteObjectManager";

  /**
   * Creates a remote object from a script that defines how to build it.  Objects that are no longer in use
   * should be removed.
   *
   * @param beanScript the script that defines how to create a remote object
   * @return Object instance of the remote object
   * @throws RemoteException          if RMI has trouble
   * @throws RemoteProxyCheckedException if LISARemoteProxy has trouble
   */
  public Object createObjectFromScript(String beanScript)
      throws RemoteException, RemoteProxyCheckedException;

  /**
   * Creates a remote object of the given type and returns an invocation handler through which the issuer can
   * invoke the object's methods as if it were present in the local VM.  Objects that are no longer in use
   * should be removed.
   *
   * @param typeName the fully qualified type name of the class to create a remote proxy for
   * @return RemoteObjectInvocationHandler an invocation handler
   * @throws RemoteException          if RMI has trouble
   * @throws RemoteProxyCheckedException if LISARemoteProxy has trouble
   */
  public RemoteObjectInvocationHandler createObjectFromTypeName(
      String typeName)
      throws RemoteException, RemoteProxyCheckedException;

  /**
   * This is the method that actually sends a command to the remote VM to execute (this is the actual RMI invocation).
   * The objects that are bound must be java.io.Serializable.
   *
   * @param executeCall       the object that defines what method you are invoking and what values to bind against it
   * @param invocationHandler the handler that knows how to reference the actual object in memory on the remote VM.
   * @return RemoteObjectExecuteCall the object that defines the results of invoking the actual call on the server.
   * @throws RemoteException          if RMI has a problem
   * @throws RemoteProxyCheckedException if LISARemoteProxy has a problem
   */
  public RemoteObjectExecuteCall executeCall(
      RemoteObjectExecuteCall executeCall,
      RemoteObjectInvocationHandler invocationHandler)
      throws RemoteException, RemoteProxyCheckedException;

  /**
   * Once you are done with a remote object you may invoke this method to remove the object.  The return value will be
   * true if the object was found and disposed of, or false if the object was not found.
   *
   * @param removeObjectID the identifier of the object that you want to remove
   * @return boolean true if the object was found and disposed of
   * @throws RemoteException if RMI has a problem
   */
  public boolean removeObject(GUID removeObjectID)
      throws RemoteException;

  /**
   * Gets the classpath of this LISA engine.  This can be used by a client to show the server-side classpath.
   *
   * @return the PackageBrowser representing the current classpath.
   * @throws RemoteException
   */
  public PackageBrowser getClasspath()
      throws RemoteException;
}
