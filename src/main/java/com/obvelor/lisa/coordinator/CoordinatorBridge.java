package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class acts as a "bridge" between CoordinatorServer and Coordinator That
 * is, an instance of this interface communicates with an instance registered
 * within a Coordinator bean.
 * 
 */
public interface CoordinatorBridge extends LisaServerObject {
	/**
	 * Set various informational parameters for this receiver.
	 * 
	 * @param curPath
	 *            a String containing the locator for this test
	 * @param tc
	 *            the TestCase object that describes the test
	 * @param info
	 *            the RunInfo object for this test
	 * @param unid
	 *            the run name
	 * @param mar
	 *            a {@link com.obvelor.lisa.model.mar.ModelArchive} object
	 * @throws RemoteException
	 *             on a comm failure
	 */
	void setStaticInfo( String curPath, TestCase tc, RunInfo info,
			String unid, ModelArchive mar ) throws RemoteException;

	/**
	 * Changes the internal status, etc and returns a list of Strings.
	 * 
	 * @param status
	 *            an integer indicating the status of the test. Values can be one
	 *            of STATUS_NOINIT, STATUS_INIT, STATUS_RUNNING, STATUS_ENDED
	 * @param startTime
	 *            a long indicating the test start time
	 * @param endTime
	 *            a long indicating the estimated test end time
	 * @param actualTime
	 *            a long indicating the measured (actual) test time
	 * @return a List containing Strings
	 * @throws RemoteException
	 *             on a comm failure
	 */
	List<String> pushStatusInfo( int status, long startTime, long endTime,
			long actualTime ) throws RemoteException;

	/**
	 * Sets up the basic metric controller parameters for this receiver.
	 * 
	 * @param intervalSize
	 *            the size of the time interval
	 * @param sampleRate
	 *            the sample rate
	 * @param paused
	 *            whether or not the metric controller is paused
	 * @throws RemoteException
	 *             on a comm failure
	 */
	void pushBasicMCInfo( int intervalSize, int sampleRate,
			boolean paused ) throws RemoteException;

	/**
	 * Update statuses of metrics
	 * 
	 * @param mmsiList
	 *            an <code>ArrayList</code> instance of MetricStatusInfo
	 *            instances
	 * @throws RemoteException
	 *             on a comm failure
	 */
	void pushMetricStatuses( ArrayList<MetricStatusInfo> mmsiList )
			throws RemoteException;

	/**
	 * local to remote, please feed a new data point
	 * 
	 * @param data
	 *            {@link com.obvelor.lisa.stats.MetricData} object representing the
	 *            metric data push
	 * @throws RemoteException
	 *             on a comm failure
	 */
	void pushMetricData( MetricData data ) throws RemoteException;

	/**
	 * Forwards an event to the local coordinator, because an event has been
	 * raised on the remote end.
	 * 
	 * @param t
	 *            a {@link com.obvelor.lisa.test.TestEvent} instance to be
	 *            forwarded
	 * @throws RemoteException
	 *             on a comm failure
	 */
	void forwardEvent( TestEvent t ) throws RemoteException;
}
