/*
 * Receives status, metric and event pushes through the bridge interface and hands each one to a
 * CoordinatorProxy, which it exposes as the local Coordinator. The constructor derives a child
 * service name, builds the proxy with a reference back to this receiver, and registers last.
 * Metric calls go through the proxy's metric-controller proxy, and events are re-fired on the
 * proxy. destroy deregisters the receiver.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorBridgeClient;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class acts as a "bridge" between CoordinatorServer and Coordinator That
 * is, an instance of this interface is contained within a Coordinator bean.
 */
public final class CoordinatorDataReceiver extends LisaServerObjectImpl
		implements CoordinatorBridge {
	private ServiceName name;
	private CoordinatorProxy proxy;
	/**
	 * Starts false and is set by markEventListeningChanged; the atomic type lets any thread set it
	 * without locking.
	 */
	private AtomicBoolean eventListeningChanged;

	public CoordinatorDataReceiver( ServiceName sn, String name )
			throws RemoteException {
		// For name run1, the child service name is made from "CoordinatorProxy-run1".
		String n = "CoordinatorProxy-" + name + "";
		this.name = sn.makeServiceNameFromParent( n );
		proxy = new CoordinatorProxy( this, name );
		eventListeningChanged = new AtomicBoolean( false );
		// Registration comes after name and proxy are set, so incoming bridge calls find a proxy
		// to forward to.
		register();
	}

	/**
	 * Get handle to the coordinator.
	 * 
	 * @return the actual remote coordinator (proxy)
	 */
	public Coordinator getCoordinator() {
		return proxy;
	}

	/**
	 * set to say the event listening configuration has changed.
	 */
	void markEventListeningChanged() {
		eventListeningChanged.set( true );
	}

	public void setStaticInfo( String path, TestCase tc, RunInfo info,
			String unid, ModelArchive mar ) {
		proxy.setStaticInfo( path, tc, info, unid, mar );
	}

	public List<String> pushStatusInfo( int status, long start, long end,
			long actual ) {
		return proxy.pushStatusInfo( status, start, end, actual );
	}

	public void pushBasicMCInfo( int intervalSize, int sampleRate,
			boolean paused ) {
		proxy.getMCProxy().pushBasicMCInfo( intervalSize, sampleRate,
				paused );
	}

	public void pushMetricStatuses( ArrayList<MetricStatusInfo> mmsiList ) {
		proxy.getMCProxy().pushMetricStatuses( mmsiList );
	}

	public void pushMetricData( MetricData data ) throws RemoteException {
		proxy.getMCProxy().pushMetricData( data );
	}

	public void forwardEvent( TestEvent t ) {
		proxy.fireTestEvent( t );
	}

	public void destroy() {
		try {
			deregister();
		} catch ( RemoteException e ) {
			// A deregistration RemoteException is rethrown unchecked, because destroy declares no
			// checked exception.
			throw new RuntimeException( e );
		}
	}

	@Override
	public ServiceName getServiceName() {
		return name;
	}

	@Override
	public CoordinatorBridgeClient getClient() {
		// Each call builds a new client from this receiver's service name.
		return new CoordinatorBridgeClient( name );
	}
}
