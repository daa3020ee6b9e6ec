package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.ParameterList;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Public interface for a coordinator.
 * 
 * This coordinator represents the user-level view of a coordinator. It is
 * always assumed that <i>this</i> side of the interface represents code running
 * on a client machine.
 * 
 * Multiple threads may call methods on a coordinator. It is up to individual
 * implementations to determine whether or not those calls should be permitted.
 * 
 * For all implementations, creation methods (of synctables, datasets, etc...)
 * should always be called before starting the test, or the results are
 * undefined.
 */
public interface Coordinator extends MonitoredObject, SyncPointSupport,
		LisaServerObject {

	/**
	 * Constant indicating the coordinator has not yet been initialized
	 */
	int STATUS_NOINIT = 0;

	/**
	 * Constant indicating the coordinator has been initialized but has not yet
	 * started running.
	 */

	int STATUS_INIT = 1;

	/**
	 * Constant indicating the coordinator is running.
	 */

	int STATUS_RUNNING = 2;

	/**
	 * Constant indicating the test is completed.
	 */
	int STATUS_ENDED = 3;

	/**
	 * Status of a test being set up (same value as STATUS_INIT).
	 */
	int TEST_SETUP = STATUS_INIT;

	/**
	 * Status of a running test (same value as STATUS_RUNNING).
	 */
	int TEST_STARTED = STATUS_RUNNING;

	/**
	 * Status of an ended test (same value as STATUS_ENDED).
	 */
	int TEST_ENDED = STATUS_ENDED;

	/**
	 * The local simulator name
	 */
	@NonNls
	public static final String LOCAL_SIMULATOR = "local";

	/**
	 * Simulator name for automatic selection
	 */
	@NonNls
	public static final String AUTO_SIMULATOR = "auto";

	/**
	 * Returns the name of this coordinator for this session.
	 * 
	 * @return Coordinator name as a String instance
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	public String getName() throws RemoteException;

	/**
	 * Returns the client for this coordinator.
	 * 
	 * @return CoordinatorClient instance of this Coordinator
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	public CoordinatorClient getClient() throws RemoteException;

	/**
	 * Returns the server locator for this coordinator.
	 * 
	 * @return a String representing the locator
	 * @throws RemoteException
	 *             on a comm failure
	 */
	public String getLocator()  throws RemoteException;
	
	/**
	 * The CoordinatorClient parent for this server.
	 * 
	 * @return a CoordinatorClient for the parent
	 * @throws RemoteException
	 *             on a comm failure
	 */
	public CoordinatorClient getParent() throws RemoteException;

	/**
	 * Set the parent client.
	 * 
	 * @param parent is the CoordinatorClient to set
	 * @throws RemoteException
	 *             on a comm failure
	 */
	public void setParent( CoordinatorClient parent ) throws RemoteException;

	/**
	 * Stages a model archive on the Coordinator server for test execution.
	 * 
	 * @param mar
	 *            The ModelArchive to stage.
	 * @throws RemoteException
	 *             thrown if some network error or remote exception occured
	 * @throws LisaException
	 *             on remote end, if errors occur
	 */
	public void stageModelArchive(ModelArchive mar) throws RemoteException,
			LisaException;

	/**
	 * Gets back the ModelArchive that was staged by the Coordinator server
	 * 
	 * @return ModelArchive instance of the staged model archive
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public ModelArchive getModelArchive() throws RemoteException;

	/**
	 * Returns the name of the test run
	 * 
	 * @return the test run name as a String instance
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public String getRunName() throws RemoteException;

	/**
	 * unique id, normally associated with an individual test run, returned from
	 * the coordinator server
	 * 
	 * @return A string representing the unique id
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public String getUniqueId() throws RemoteException;


	/**
	 * returns the current internal status, one of: STATUS_NOINIT,
	 *                                              STATUS_INIT,
	 *                                              STATUS_RUNNING,
	 *                                              STATUS_ENDED.
	 * 
	 * @return the status ID for this coordinator
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public int getStatus() throws RemoteException;

	/**
	 * Returns the run info for this coordinator.
	 * 
	 * @return the RunInfo instance
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public RunInfo getRunInfo() throws RemoteException;

	/**
	 * Returns the CoordinatorServerClient instance under which this coordinator
	 * was created.
	 * 
	 * @return CoordinatorServerClient instance under which this coordinator was
	 *         created.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public CoordinatorServerClient getCoordinatorServer()  throws RemoteException;

	/**
	 * Adds a listener to be notified whenever an event is raised during the
	 * test.
	 * 
	 * For non-RMI test event listeners, please see
	 * {@link #notifyOfRemoteEventListener(String, int[])}
	 * 
	 * @param listener
	 *            The test event listener to notify
	 * @param eventIds
	 *            array of event ids to notify about
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void addTestEventListener(TestEventListener listener, int[] eventIds)
			throws RemoteException;

	/**
	 * when removed, the coordinator server no longer pushes data to the
	 * TestEventListener
	 * 
	 * @param listener
	 *            The test event listener to remove
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void removeTestEventListener(TestEventListener listener)
			throws RemoteException;

	/**
	 * get the meta data that will have the default values for a report
	 * generation.
	 * 
	 * @return ParameterList instance of the default report parameters
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public ParameterList getDefaultReportHistoryParameters()
			throws RemoteException;

	/**
	 * Add a non-RMI remote listener.
	 * 
	 * @param serverUid
	 *            UID of the remote server listener
	 * @param eventIds
	 *            array of event ids to notify about
	 * @return RemoteListener server's ServiceName instance as a string
	 * @throws RemoteException
	 *             if an exception occurred
	 * @throws TestRunException
	 *             if the listener could not be added
	 */
	public String notifyOfRemoteEventListener(String serverUid, int[] eventIds)
			throws RemoteException, TestRunException;

	/**
	 * Update an existing notifier with new event ids.
	 * 
	 * @param serverUid
	 *            UID of the remote server notifier
	 * @param eventIds
	 *            array of event ids to notify about
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void updateRemoteEventListener(String serverUid, int[] eventIds)
			throws RemoteException;

	/**
	 * Stops all messages going to this notifier.
	 * 
	 * @param serverUid
	 *            UID of the remote server notifier
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void removeRemoteEventListener(String serverUid)
			throws RemoteException;

	/**
	 * Returns the MetricController that allows for the capture and historical
	 * querying of metric data from a running test.
	 * 
	 * @return MetricController instance
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public MetricController getMetricController() throws RemoteException;

	/**
	 * Initializes and and executes the test. Clients should check the test
	 * status before calling this method. See {@link #getStatus()}.
	 * 
	 * @throws RemoteException
	 *             if an exception occurred
	 * @throws TestRunException
	 *             if the test could not be started
	 */
	public void startTest() throws RemoteException, TestRunException;

	/**
	 * Gets the time that the test started.
	 * 
	 * @return The time the test started.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public long getStartTime() throws RemoteException;

	/**
	 * Gets the estimated end time for the test.
	 * 
	 * @return The estimated end time.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public long getEstimatedEndTime() throws RemoteException;

	/**
	 * Returns the actual time that the test took. If the test is not yet
	 * complete, this is the time that the test has run so far.
	 * 
	 * @return The time that the test took to run, so far.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public long getActualTestTime() throws RemoteException;

	/**
	 * Get access to test event statistics.
	 * 
	 * @return a {@link com.obvelor.lisa.stats.TestRunInfo} object, which can be
	 *         used to query the TestEvent statistics.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public TestRunInfo getTestStats() throws RemoteException;

	/**
	 * Get access to the stat keeper for this coordinator.
	 * 
	 * @return a StatKeeper object, which can be used to query statistics
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public StatKeeper getStats() throws RemoteException;

	/**
	 * Get the final statistics for a test run.
	 * 
	 * @param forTestRun
	 *            the test run to get the statistics for
	 * @return a StatKeeper object containing the final statistics
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public StatKeeper getFinalStats(String forTestRun) throws RemoteException;

	/**
	 * Queries whether or not the test run managed by this object experienced at
	 * least one error during its execution.
	 * 
	 * @return <code>true</code> if an error event fired during the test,
	 *         <code>false</code> otherwise.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public boolean hasTestErrorFired() throws RemoteException;

	/**
	 * Returns by value a list of TestEvent instances that were fired during the
	 * test. The list will contain only those test events considered to be
	 * errors (exceptions, error conditions, etc.).
	 * 
	 * @return a List object containing TestEvent instances that are error
	 *         events
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public List<TestEvent> getErrorEvents()  throws RemoteException;
	
	/**
	 * Returns the number of error events.
	 *
	 * @return zero if none, otherwise the size of the list of error events
	 * @throws RemoteException if an exception occurred
	 */
	public int getErrorEventListSize() throws RemoteException;

	/**
	 * Returns a String instance containing the messages of the error events
	 * of the test.
	 * 
	 * @return a String containing concatenated error messages
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public String makeMessageFromErrorEvents() throws RemoteException;

	/**
	 * Ends the test. This method should be called when a test is forcefully
	 * ended. Normally, the test will end by reaching an exit step.
	 * 
	 * @param serverIsShuttingDown
	 *            set to true if the server is shutting down.
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void endTest(boolean serverIsShuttingDown) throws RemoteException;

	/**
	 * This method allows a client to change the name of the test run.
	 *
	 * @param name - Name to set
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void setRunName(String name) throws RemoteException;


	/**
	 * Fire a test event on the model manager's event listener. Listeners will
	 * be notified with the given TestEvent (so make sure to set data members to
	 * valid values).
	 * 
	 * If the event is an Error event then it will be added to the list of
	 * errors that can be returned by {@link Coordinator#getErrorEvents()} or
	 * {@link Coordinator#makeMessageFromErrorEvents()}.
	 * 
	 * @param te
	 *            - The test event to fire.
	 * @exception RemoteException
	 *                if an exception occurred
	 */
	public void fireTestEvent(TestEvent te) throws RemoteException;

	/**
	 * Fire a series of test events on the model manager's event listener.
	 * Listeners will be notified with the given TestEvent (so make sure to set
	 * data members to valid values).
	 * 
	 * If an event is an Error event then it will be added to the list of
	 * errors that can be returned by {@link Coordinator#getErrorEvents()} or
	 * {@link Coordinator#makeMessageFromErrorEvents()}.
	 * 
	 * @param tes
	 *            - An array all the test events to fire.
	 * @exception RemoteException
	 *                if an exception occurred
	 */
	public void fireTestEvents(TestEvent[] tes) throws RemoteException;

	/**
	 * Raise an exception when a non-LISA exception occurs (like in a load test
	 * error or a batch test).
	 * 
	 * If the event is an Error event then it will be added to the list of
	 * errors that can be returned by {@link Coordinator#getErrorEvents()} or
	 * {@link Coordinator#makeMessageFromErrorEvents()}.
	 * 
	 * @param trex
	 *            - Exception that would be caught by the TestEngine if it was
	 *            thrown locally.
	 * @exception RemoteException
	 *                when an exception occurs
	 */
	public void raiseException(TestRunException trex) throws RemoteException;

	/**
	 * Destroys this coordinator.
	 * 
	 * @exception RemoteException
	 *                if an exception occurred
	 */
	public void destroy() throws RemoteException;

	/**
	 * Get a list of names of the current running tests.
	 * 
	 * @return a list of Strings, each the name of a
	 *         currently-running test
	 *         
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public List<?> getCurrentTests() throws RemoteException;

	/**
	 * Gets a list of all the test names in this coordinator.
	 * @return a list of Strings, each the name of a test
	 *
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public List<?> getAllTests() throws RemoteException;

	
	/**
	 * Returns the data set manager used by this coordinator. To only read the
	 * data sets, see {@link #getDataSets()}.
	 * 
	 * @return the data set manager used by this coordinator
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public IDataSetManager getDataSetManager() throws RemoteException;
	
	/**
	 * Returns a map of data sets used by this coordinator. To add or remove
	 * data sets, see {@link #getDataSetManager()}.
	 * 
	 * @return a map of data sets used by this coordinator
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public Map<String, DataSet> getDataSets() throws RemoteException;
	
	/**
	 * Configure the metric controller for load testing purposes.
	 * 
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public void configureForLoadTest() throws RemoteException;
	
	/**
	 * True if this is a Load Test Coordinator
	 * 
	 * @throws RemoteException
	 *             if an exception occurred
	 */
	public boolean isLoadTesting() throws RemoteException;
}
