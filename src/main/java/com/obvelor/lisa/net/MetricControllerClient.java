/*
 * Client side of MetricController: each interface method becomes a remote call, by method name, to
 * the server set in the constructor. Void setters and control calls go through invokeMethodAsync
 * and return nothing to the caller. Queries go through invokeMethod, and the returned Object is
 * cast to the interface's type. Calls with arguments send the parameter type names together with
 * the boxed values.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Client classes do only two things:
 * <ul>
 * <li>remote methods to the proper server with the proper calls</li>
 * <li>return the server's result as the proper object</li>
 * </ul>
 * 
 */
public class MetricControllerClient extends ClientBase implements MetricController {

	/**
	 * A fixed version id keeps serialized clients of this class compatible while its fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new instance of MetricControllerClient
	 * 
	 * @param sn
	 * @throws RemoteException
	 */
	public MetricControllerClient(ServiceName sn) throws RemoteException {
		// Only the target is recorded. Every later call is addressed to this service name.
		setServiceName(sn);
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#setIntervalSize(int)
	 */
	public void setIntervalSize(int intervalSize) throws RemoteException {
	    // int.class.getName() is "int", so the primitive parameter type is named even though the
	    // value travels boxed as Integer.
	    invokeMethodAsync("setIntervalSize",new String[] {int.class.getName()}, new Serializable[] {Integer.valueOf(intervalSize)});
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#getIntervalSize()
	 */
	public int getIntervalSize() throws RemoteException {
    		// The result is unboxed from Integer, so a null result throws NullPointerException.
    		return (Integer) invokeMethod("getIntervalSize");
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#setSampleRate(int)
	 */
	public void setSampleRate(int newSamp) throws RemoteException {
		invokeMethodAsync("setSampleRate",new String[] {int.class.getName()}, new Serializable[] {Integer.valueOf(newSamp)});
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#getSampleRate()
	 */
	public int getSampleRate() throws RemoteException {
		return (Integer) invokeMethod("getSampleRate");
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#setCollectTimeout(int)
	 */
	public void setCollectTimeout(int timeoutSeconds) throws RemoteException {
		invokeMethodAsync("setCollectTimeout",new String[] {int.class.getName()}, new Serializable[] {Integer.valueOf(timeoutSeconds)});
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#getMetricData()
	 */
	public MetricData getMetricData() throws RemoteException {
		return (MetricData)invokeMethod("getMetricData");
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#getMSIList()
	 */
	public List<MetricStatusInfo> getMSIList() throws RemoteException {
		// Unchecked cast: the list elements are not checked to be MetricStatusInfo.
		return (List) invokeMethod("getMSIList");
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#getMetric(java.lang.String)
	 */
	public MetricStatusInfo getMetric(String shortName) throws RemoteException {
		return (MetricStatusInfo) invokeMethod("getMetric",new String[] {String.class.getName()}, new Serializable[] {shortName});
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#addCollector(com.obvelor.lisa.stats.MetricCollector)
	 */
	public MetricStatusInfo addCollector(MetricCollector mc) throws RemoteException {
		// The collector is sent as an argument, so it must be Serializable.
		return (MetricStatusInfo) invokeMethod("addCollector",new String[] {MetricCollector.class.getName()}, new Serializable[] {mc});
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#removeCollector(java.lang.String)
	 */
	public void removeCollector(String shortName) throws RemoteException {
		invokeMethodAsync("removeCollector",new String[] {String.class.getName()}, new Serializable[] {shortName});
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#modifyScaleLive(java.lang.String, double)
	 */
	public void modifyScaleLive(String shortName, double scale) throws RemoteException {
		// The type names and values are positional; both arrays must keep the same order as the
		// server method's parameters.
		invokeMethodAsync("modifyScaleLive",new String[] {String.class.getName(), double.class.getName()}, new Serializable[] {shortName, Double.valueOf(scale)});
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#startCollecting()
	 */
	public void startCollecting() throws RemoteException {
		invokeMethodAsync("startCollecting");
	}

	
	public void pauseCollecting() throws RemoteException {
        invokeMethodAsync("pauseCollecting");		
	}

	public boolean isPaused() throws RemoteException {
		// Like the int getters, a null result fails on unboxing.
		return (Boolean)invokeMethod("isPaused");
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricController#stopCollecting()
	 */
	public void stopCollecting() throws RemoteException {
		invokeMethodAsync("stopCollecting");
	}

}
