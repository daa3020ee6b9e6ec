package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceManagerSupport;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.mobile.MobileDeviceInfo;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * client side proxy for the service management calls of a service
 *
 */
public class ServiceManagerSupportClient extends ClientBase implements ServiceManagerSupport {
    private static final long serialVersionUID = 1L;


    /**
     * The name selects which registered server target receives these calls.
     */
    public ServiceManagerSupportClient(ServiceName sn) {
        setServiceName(sn);
    }
    
    /**
     * Stop/Kill the service
     */
    public void serviceStop() throws RemoteException {
        invokeMethod("serviceStop");
    }

    /**
     * Reset the service
     */
    public void serviceReset() throws RemoteException {
        invokeMethod("serviceReset");
    }
    
    /**
     * Get the service status.  What that is depends on the service.
     */
    public String serviceStatus() throws RemoteException {
        // Each call is sent by method name and its result cast unchecked, so a different return
        // type shows up here as ClassCastException.
        return (String) invokeMethod("serviceStatus");
    }
    
    /**
     * get an attached device map for this service.
     */
    public Map<String,MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException {
        // Only the map type is cast; its keys and values are not checked here.
        return (Map<String,MobileDeviceInfo>) invokeMethod("getAttachedMobileDevices");
    }
    
    /**
     * get the address of the host
     */
    public String getHostAddress() throws RemoteException {
        return (String) invokeMethod("getHostAddress");
    }
}
