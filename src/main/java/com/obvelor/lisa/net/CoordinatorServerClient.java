package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.test.TestDefException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Client proxy for a coordinator server; every call is forwarded by method name to the server
 * object for this service name.
 */
public class CoordinatorServerClient extends ServiceManagerSupportClient implements CoordinatorServer {
 
    private static final long serialVersionUID = 1L;

    public CoordinatorServerClient(ServiceName sn) {
        super(sn);
    }

    /**
     * The proxy is its own client, so no remote call is made.
     */
    public CoordinatorServerClient getClient() throws RemoteException {
        return this;
    }

    /**
     * start a test coordinator on the server
     * 
     * @return the test coordinator
     */
    public TestCoordinator startTestCoordinator() throws RemoteException, TestDefException {
        // The returned coordinator is whatever the server serialized back, usually a client proxy
        // for the new coordinator.
        return (TestCoordinator) invokeMethod("startTestCoordinator");
    }

    /**
     * start a suite coordinator on the server
     * 
     * @return the suite coordinator
     */
    public SuiteCoordinator startSuiteCoordinator() throws RemoteException, TestDefException {
        return (SuiteCoordinator) invokeMethod("startSuiteCoordinator");
    }

    /**
     * get our name
     */
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    /**
     * get the time the server started
     */
    public long getStartTime() throws RemoteException {
        return ((Long) invokeMethod("getStartTime")).longValue();
    }

    /**
     * get the full application version.
     */
    public String getLisaVersion() throws RemoteException {
        return (String) invokeMethod("getLisaVersion");
    }

    /**
     * get the runner's OS name for reports
     */
    public String getOsName() throws RemoteException {
        return (String) invokeMethod("getOsName");
    }

    /**
     * get the runner's Java version for reports
     */
    public String getJavaVersion() throws RemoteException {
        return (String) invokeMethod("getJavaVersion");
    }

    /**
     * get the lab name
     */
    public String getLabName() throws RemoteException {
        return (String) invokeMethod("getLabName");
    }

    /**
     * get the load we can still handle
     * 
     * @return int available capacity
     */
    public int getAvailableCapacity() throws Exception {
        // A null result from the server makes the unboxing throw NullPointerException.
        Object result = invokeMethod("getAvailableCapacity");
        return ((Integer) result).intValue();
    }

    /**
     * get a hashtable of our coordinators.
     * 
     * @return Hashtable a name by coordinator
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Coordinator> getCoordinators() throws RemoteException {
        return (Hashtable<String, Coordinator>) invokeMethod("getCoordinators");
    }

    /**
     * return the report DB info used by the engine
     * 
     * @return the connection info
     */
    public String[] getHistoryDBConnectInfo() throws RemoteException {
        return (String[]) invokeMethod("getHistoryDBConnectInfo");
    }

    /**
     * remove a coordinator from the server
     * 
     * @param coordName
     *                the name of the coordinator to remove.
     */
    public void removeCoordinator(String coordName) throws RemoteException {
        invokeMethod("removeCoordinator",
                new String[] { String.class.getName() }, new Serializable[] { coordName });
    }

    @SuppressWarnings("unchecked")
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException {
        return (Map<String, MobileDeviceInfo>) invokeMethod("getAttachedMobileDevices");
    }

}
