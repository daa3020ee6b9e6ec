package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.NodeExecResponse;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRunException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class SimulatorServerClient extends ServiceManagerSupportClient implements SimulatorServer {

	private static final long serialVersionUID = 1L;

	public SimulatorServerClient(ServiceName sn) {
    	super(sn);
    }
    
    @Override
    public SimulatorServerClient getClient() throws RemoteException {
        return this;
    }
    
    @Override
    public String getName() throws RemoteException {
        return (String)invokeMethod("getName");
    }

    @Override
    public long getStartTime() throws RemoteException {
        // The reply arrives boxed as a Long and is unboxed here.
        Long l = (Long) invokeMethod("getStartTime");
        return l.longValue();
    }

    @Override
    public String getLisaVersion() throws RemoteException {
    	return (String) invokeMethod("getLisaVersion");
    }
    
    @Override
    public String getOsName() throws RemoteException {
    	return (String) invokeMethod("getOsName");
    }
    
    @Override
    public String getJavaVersion() throws RemoteException {
    	return (String) invokeMethod("getJavaVersion");
    }
    
    @Override
    public SimulatorClient startSimulator(String stgUniqueId) throws RemoteException, TestRunException {
        // The reply is cast to a SimulatorClient, which callers then use to drive the started
        // simulator.
        return (SimulatorClient)invokeMethod("startSimulator", new String[] { String.class.getName() }, new Serializable[] { stgUniqueId });
    }

    @Override
    public int getAvailableCapacity() throws RemoteException {
        Integer i = (Integer)invokeMethod("getAvailableCapacity");
        return i.intValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SimulatorClient> getSimulators() throws RemoteException {
        // Unchecked cast: the element types are not checked until the elements are used.
        return (List<SimulatorClient>) invokeMethod("getSimulators");
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public NodeExecResponse executeNode(TestCase test, Map<Object, Object> ctx, String nodeName, Map<String, DataSet> tables)  throws RemoteException {
        // Both map parameters are named by the Map interface rather than their runtime class. The
        // maps must be Serializable, since the casts below throw ClassCastException otherwise.
        return (NodeExecResponse) invokeMethod(
                "executeNode", 
                new String[] {
                    TestCase.class.getName(), 
                    Map.class.getName(), 
                    String.class.getName(), 
                    Map.class.getName(), 
                }, 
                new Serializable[] {
                    test, 
                    (Serializable) ctx, 
                    nodeName, 
                    (Serializable) tables 
                });
    }

    @Override
    public void remoteNodeExecCleanup(String remoteId) throws RemoteException {
    	// Sent with invokeMethodAsync, so the caller does not wait for the cleanup to finish.
    	invokeMethodAsync("remoteNodeExecCleanup", new String[] {String.class.getName()}, new Serializable[] { remoteId });
    }    
    
    @Override
    public String getLabName() throws RemoteException {
        return (String)invokeMethod("getLabName");
    }
    
    
    /**
     * call to remove a simulator from being tracked
     * @param uid unique id
     */
    @Override
    public void removeSimulator(String uid) throws RemoteException {
        // Unlike remoteNodeExecCleanup, this waits for the remote call to return, though the reply
        // is ignored.
        invokeMethod("removeSimulator", new String[] {String.class.getName()}, new Serializable[] { uid });
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException {
        return (Map<String, MobileDeviceInfo>) invokeMethod("getAttachedMobileDevices");
    }
}
