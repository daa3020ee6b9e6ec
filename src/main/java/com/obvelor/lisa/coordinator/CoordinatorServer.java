/*
 * Defines the remote contract of a coordinator server. It starts test and suite coordinators,
 * removes or lists them by string key, and reports its name, start time, version, operating
 * system, Java version and free capacity. Every method declares RemoteException except
 * getAvailableCapacity, which declares the broader Exception.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.test.TestDefException;

import java.rmi.RemoteException;
import java.util.Hashtable;

public interface CoordinatorServer extends LisaServerObject, ServiceManagerSupport, LabAware {
    /**
     * Read once when the interface is initialized, from the lisa.coordName system property,
     * defaulting to "Coordinator".
     */
    public static final String DEF_CS_TARGET = System.getProperty("lisa.coordName", "Coordinator");

    /**
	 * indicates if auto protocols should be used to find a service
	 * 
	 */
    @NonNls
    public static final String AUTO_CS_NAME = "auto";

    public CoordinatorServerClient getClient() throws RemoteException;

    public TestCoordinator startTestCoordinator() throws RemoteException, TestDefException;

    public SuiteCoordinator startSuiteCoordinator() throws RemoteException, TestDefException;

    public void removeCoordinator(String key) throws RemoteException;

    public String getName() throws RemoteException;

    public long getStartTime() throws RemoteException;

    public String getLisaVersion() throws RemoteException;

    public String getOsName() throws RemoteException;

    public String getJavaVersion() throws RemoteException;

    /**
     * Declares plain Exception, so callers must handle failures wider than remote ones.
     */
    public int getAvailableCapacity() throws Exception;

    /**
     * The map is keyed by the same kind of string key that removeCoordinator accepts.
     */
    public Hashtable<String, Coordinator> getCoordinators() throws RemoteException;

    public String[] getHistoryDBConnectInfo() throws RemoteException;
}
