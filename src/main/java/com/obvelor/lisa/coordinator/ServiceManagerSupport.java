package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.stats.jmx.StatisticsData;

import java.rmi.RemoteException;
import java.util.EmptyStackException;
import java.util.Map;

/**
 * API for managing support methods for the service manager, for use by the monitoring, or other infrastructure.
 */
public interface ServiceManagerSupport {
    public void serviceStop() throws RemoteException;

    public void serviceReset() throws RemoteException;

    public String serviceStatus() throws RemoteException;

    public StatisticsData getPerformanceStats() throws RemoteException;

    /**
     * The filename says where the dump goes; the returned string reports the outcome.
     */
    public String dumpThreads(String filename) throws RemoteException;

    public String dumpHeap(String filename) throws RemoteException;

    public String gc() throws RemoteException;

    /**
     * The whole diagnostic archive comes back in one byte array.
     */
    public byte[] getDiagnosticZip() throws RemoteException;

    /**
     * Returns the service name of the registry this service is attached to.
     */
    public ServiceName getRegistry() throws RemoteException;

    public void pushLogging(String s) throws RemoteException;

    /**
     * Throws EmptyStackException when there is no pushed logging state left to pop.
     */
    public void popLogging() throws RemoteException, EmptyStackException;

    /**
     * Returns a map of all connected mobile devices.
     *
     * @return mobile device info objects
     * @throws RemoteException
     *             if it can't talk to the CTS
     * @throws UnsupportedOperationException
     *             if mobile devices are not supported
     */
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException,
            UnsupportedOperationException;
}
