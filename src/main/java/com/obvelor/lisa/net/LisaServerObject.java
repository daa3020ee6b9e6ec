package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.mobile.MobileDeviceInfo;

import java.rmi.RemoteException;
import java.util.EmptyStackException;
import java.util.Map;

/**
 * <p>Interface for server objects that supply a client that
 * works both locally AND in a remote context.</p>
 * 
 */
public interface LisaServerObject {
	
	/**
	 * Diagnostic operations. Each takes or returns only strings or bytes, so the caller gets the
	 * result whether the server runs in this VM or elsewhere.
	 */
	public String dumpThreads(String dirName) throws RemoteException;
	public String dumpHeap(String dirName) throws RemoteException;
	public String gc() throws RemoteException;
	public byte[] getDiagnosticZip() throws RemoteException;

	/**
	 * @return ServiceName our name in the ServiceRegistry
	 * @throws RemoteException
	 */
	public ServiceName getServiceName() throws RemoteException;
	/**
	 * @return ClientBase a client for this server
	 * @throws RemoteException
	 */
	public ClientBase getClient() throws RemoteException;
	
	/**
	 * @return map of statistics for the current sample
	 * @throws RemoteException
	 */
	public Map<String,Number> getMetrics() throws RemoteException;
	/**
	 * @return map of statistics for the specified sample
	 * @throws RemoteException
	 */
	public Map<String,Number> getMetrics(int size) throws RemoteException;
	/**
	 * @return map of statistics for the specified sample
	 * @throws RemoteException
	 */
	public Map<String,Number> getMetrics(int size,boolean lastComplete) throws RemoteException;
	
	
	/**
	 * Pushes and pops pair up. Calling popLogging with nothing pushed may throw
	 * EmptyStackException, which is declared here alongside RemoteException.
	 */
	public void pushLogging(String log) throws RemoteException;
	public void popLogging() throws RemoteException,EmptyStackException;
	
	/**
	 * <p>Gets a Map of information on the attached mobile devices</p>
	 * @return Map<String,MobileDeviceInfo>
	 * @throws RemoteException
	 */
	public Map<String,MobileDeviceInfo>getAttachedMobileDevices() throws RemoteException;
}
