package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.MonitoredRemoteObject;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Provides an interface for starting and managing simulator clients
 */
public interface SimulatorServer extends LisaServerObject, ServiceManagerSupport, MonitoredRemoteObject, LabAware {

  /**
   * Names the system property that can override DEF_TARGET_NAME.
   */
  public static final String DEF_TARGET_PROP_KEY = "lisa.simulatorName";
  /**
   * The property is read once, when the interface is initialized; later changes to it have no
   * effect.
   */
  public static final String DEF_TARGET_NAME =     System.getProperty(DEF_TARGET_PROP_KEY, "Simulator");


  /**
   * Start the simulator client
   */
  SimulatorClient startSimulator(String name) throws RemoteException, TestRunException;


  /**
   * The name this server is registered under.
   */
  public String getName() throws RemoteException;


  /**
   * The start time of this server, as a long value.
   */
  public long getStartTime() throws RemoteException;

  /**
   * Get the version of LISA in use
   */
  public String getLisaVersion() throws RemoteException;


  /**
   * Get the name value reported by ({@link System#getProperty
   * System.getProperty} using the property <code>os.name</code>.
   *
   * @return null if there's an error accessing the system property
   * @see System#getProperty
   */
  public String getOsName() throws RemoteException;


  /**
   * Get the version value reported by ({@link System#getProperty
   * System.getProperty} using the property <code>java.version</code>.
   *
   * @return null if there's an error accessing the system property
   * @see System#getProperty
   */
  public String getJavaVersion() throws RemoteException;


  /*
   * @return Capacity of the JVM running this simulator.
   */
  public int getAvailableCapacity() throws RemoteException;


  /**
   * @return A list of the Clients connected to this SimulatorServer.
   */
  List<SimulatorClient> getSimulators() throws RemoteException;


  /**
   * Send this TestCase node to the this Simulator server to be executed.
   *
   * @param tc     TestCase to execute.
   * @param parentContext  Execution context up until this particular node.
   * @param nodeName Name of node to execute in TestCase.
   * @param dataSetMap Mapped DataSets to use.
   * @return NodeExecResponse
   */
  NodeExecResponse executeNode(TestCase tc, Map<Object, Object> parentContext, String nodeName, Map<String, DataSet> dataSetMap)
          throws java.rmi.RemoteException;


  /**
   * Notification from a child SimulatorClient after it has finished remote execution of
   * a Node.  Upon all Node clients signaling they've completed, clean up any resources
   * used for the Node execution.
   *
   * @param execId  Execution id of the Node.
   */
  public void remoteNodeExecCleanup(String execId) throws RemoteException;

  
  /**
   * Removes the named simulator client.
   * @param name
   * @throws RemoteException
   */
  public void removeSimulator(String name) throws RemoteException;


  /**
   * For discovering attached mobile devices
   */
  @Override
  public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException; 
  
}
