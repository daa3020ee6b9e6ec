package com.obvelor.lisa.dradis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.net.LisaServerObject;

import java.rmi.RemoteException;

/**
 * Specifies the remoting service used to upload registry and component data
 *
 */
public interface DradisServer extends LisaServerObject
{
	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	/**
	 * The target name is read once, when the interface is initialised; the property key is spelled
	 * exactly as written, and "EnterpriseDashboard" applies when it is unset.
	 */
	public static final String DEF_DRADIS_TARGET = System.getProperty("lisa.entrpriseDashboardName", "EnterpriseDashboard");

	
	/**
	 * Convenience method to fetch the stub and return it.
	 *
	 * @throws RemoteException on RMI issues
	 */
	DradisClient getClient() throws RemoteException;

	/**
	 * Tell this service to shut down.
	 *
	 * @throws RemoteException on RMI issues
	 */
	void shutdown() throws RemoteException;

	/**
	 * Each receive method on the client is sent asynchronously, so a RemoteException here reflects
	 * only sending, not how the server handled the data.
	 */
	void receiveRegistryMetaData(RegistryBean rb) throws RemoteException;
	
	void receiveComponentMetaData(ComponentBeanEx cb) throws RemoteException;
	
	void receiveRegistryEvents(RegistryEventsBean reb) throws RemoteException;
	
	void receiveComponentAccessEvent(ComponentAccessEventBean caeb) throws RemoteException;
	
	void receiveRegistryMetrics(RegistryMetricsBean rmb) throws RemoteException;	
	
	/**
	 * This is a request and response call; the caller blocks until the server answers.
	 */
	RegistryActivationResponseBean verifyRegistryActivation(RegistryActivationBean rab) throws RemoteException;
}
