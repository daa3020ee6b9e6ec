/*
 * Implements the DradisServer interface on the client side by forwarding each call to the remote
 * service through inherited invoke helpers, doing no work locally. Each forwarding method passes
 * the remote method name as a string, a one-element array holding its parameter type's fully
 * qualified class name, and a one-element Serializable array holding the argument. The method
 * names, type names and argument order must therefore match the server's signatures. The five
 * receive methods go through invokeMethodAsync and return nothing, while verifyRegistryActivation
 * goes through invokeMethod and casts the result.
 */
package com.obvelor.lisa.dradis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.net.ServiceManagerSupportClient;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client to the Dradis server, with boiler-plate methods to get the appropriate data over the wire.
 */
public class DradisClient extends ServiceManagerSupportClient implements DradisServer {

	private static final long serialVersionUID = 1L;
@NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Binds this client to the given service name through the superclass constructor.
     */
    public DradisClient(ServiceName sn) {
        super(sn);
    }

    /**
     * Wraps the plain string in a ServiceName before delegating, so both constructors reach the
     * same superclass state.
     */
    public DradisClient(String serviceNameString) {
        super(new ServiceName(serviceNameString));
    }

    /** {@inheritDoc} */
    public DradisClient getClient() throws RemoteException { return this; }
    
    /** {@inheritDoc} */
    public void shutdown() throws RemoteException { invokeMethodAsync("shutdown"); }

    @Override
	public void receiveRegistryMetaData(RegistryBean rb)
			throws RemoteException {
    	// The parameter type name comes from RegistryBean.class.getName(), so renaming or moving
    	// that class changes the signature string sent with the call.
    	invokeMethodAsync("receiveRegistryMetaData", new String[] { RegistryBean.class.getName() }, (new Serializable[] { rb }));
	}

	@Override
	public void receiveComponentMetaData(ComponentBeanEx cb)
			throws RemoteException {
		invokeMethodAsync("receiveComponentMetaData", new String[] { ComponentBeanEx.class.getName() }, (new Serializable[] { cb }));
	}

	@Override
	public void receiveRegistryEvents(RegistryEventsBean reb)
			throws RemoteException {
		invokeMethodAsync("receiveRegistryEvents", new String[] { RegistryEventsBean.class.getName() }, (new Serializable[] { reb }));
	}	

	@Override
	public void receiveComponentAccessEvent(ComponentAccessEventBean caeb)
			throws RemoteException {
		invokeMethodAsync("receiveComponentAccessEvent", new String[] { ComponentAccessEventBean.class.getName() }, (new Serializable[] { caeb }));		
	}

	@Override
	public void receiveRegistryMetrics(RegistryMetricsBean rmb)
			throws RemoteException {
		invokeMethodAsync("receiveRegistryMetrics", new String[] { RegistryMetricsBean.class.getName() }, (new Serializable[] { rmb }));
	}
	
	@Override
	public RegistryActivationResponseBean verifyRegistryActivation(RegistryActivationBean rab) throws RemoteException {
		// The cast on the next line throws ClassCastException if the returned object is of another
		// type, and a null result passes through the cast and is returned as null.
		Object o = invokeMethod("verifyRegistryActivation", new String[] { RegistryActivationBean.class.getName() }, (new Serializable[] { rab }));
		return (RegistryActivationResponseBean)o;
	}
}
