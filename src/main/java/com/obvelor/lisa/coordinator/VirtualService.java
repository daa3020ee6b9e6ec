package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.ParameterList;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

/**
 * A view of a running service deployed to a VSE.
 * Used to perform administrative functions against the service or retrieve status information about the
 * service.
 *
 */

public interface VirtualService extends MonitoredObject, LisaServerObject
{
	/**
	 * Exists only as an embedded string constant and is never read by this interface.
	 */
	@NonNls @SuppressWarnings("unused")
	String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
	
	/**
	 * Loaded status.
	 */
	int STATUS_LOADED  = 0;
	/**
	 * Starting status.
	 */
	int STATUS_STARTING = 1;
	/**
	 * Running status.
	 */
	int STATUS_RUNNING  = 2;
	/**
	 * Stopping status.
	 */
	int STATUS_STOPPING = 3;
	/**
	 * Ended status.
	 */
	int STATUS_ENDED    = 4;
	/**
	 * Not runnable status.
	 */
	int STATUS_NOT_RUNNABLE = 5;
	
	/**
	 * Property name.
	 */
	String VIRTUAL_SERVICE_PROP_KEY = "LISA_VIRTUAL_SERVICE";
	
	/**
	 * Returns the VSE client that hosts this service.
	 */
	VSEClient getVirtualEnvironment() throws RemoteException;
	
	/**
	 * The name of the virtual service instance.
	 * @return the name
	 * @throws RemoteException remote
	 */
	String getName() throws RemoteException;
	
	/**
	 * Get the name of the model this service was created from.
	 * @return the name
	 * @throws RemoteException remote
	 */
	String getModelName() throws RemoteException;

    /**
     * Name of the configuration the service was deployed with, alongside getModelName.
     */
    String getConfigurationName() throws RemoteException;

	/**
	 * Get the information about this vs run.
	 * @return the info
	 * @throws RemoteException remote
	 */
	RunInfo getRunInfo() throws RemoteException;
	
	/**
	 * Gets statistics about the current service
	 * @throws RemoteException remote
	 * @return stats
	 */
	VirtualServiceStatus getServiceInfo() throws RemoteException;

	/**
	 * Returns the maximum number of clients to allow running concurrently.
	 * @return the number
	 * @throws RemoteException remote
	 */
	int getConcurrentCapacity() throws RemoteException;

	/**
	 * Sets the maximum number of clients to allow running concurrently.
	 * @param userCount the count
	 * @return the new capacity
	 * @throws TestDefException  the test def exception
	 * @throws IllegalArgumentException if the service is not running.
	 * @throws RemoteException remote
	 */
	int setConcurrentCapacity(int userCount) throws RemoteException, TestDefException, IllegalArgumentException;

	/**
	 * Gets the think time scale factor.
	 * @return the factor
	 * @throws RemoteException remote
	 */
	int getThinkTimeScaleFactor() throws RemoteException;

	/**
	 * Sets the think time scale factor.
	 * @param scaleFactor the factor
	 * @throws RemoteException remote
	 */
	void setThinkTimeScaleFactor(int scaleFactor) throws RemoteException;

	/**
	 * Gets the number of operations that have occurred since it was
	 * started.
	 * 
	 * @return the count
	 * @throws RemoteException remote
	 */
	long getTransactionCount() throws RemoteException;
	
	/**
	 * Resets the transaction counts.
	 * @throws RemoteException remote
	 */
	void resetTransactionCounts() throws RemoteException;
	

    /**
     * See if this is an auto-restart service.
     * @return true if enabled
     * @throws RemoteException remote
     */
    boolean isAutoRestartEnabled() throws RemoteException;

    /**
     * See if this has learned something useful.
     * @return true if so
     * @throws RemoteException remote
     */
    boolean isLearnedSomething() throws RemoteException;

    /**
     * @param b true to enable auto-restart
     * @throws RemoteException remote
     */
    void setAutoRestartEnabled(boolean b) throws RemoteException;


    /**
     * Group tag property.
     *
     * @return the tag
     * @throws RemoteException remote
     */
    String getGroupTag() throws RemoteException;

    /**
     * Set the tag.
     *
     * @param string the tag
     * @throws IllegalArgumentException illegal arg
     * @throws RemoteException remote
     */
    void setGroupTag(String string) throws IllegalArgumentException, RemoteException;

    /**
     * Gets the CoordinatorClient that is controlling this service.
	 * @return the client
	 * @throws RemoteException remote
	 */
	CoordinatorClient getCoordinator() throws RemoteException;

   /**
    * Get the metric controller
    * @return the controller
	 * @throws RemoteException remote
	 */
	MetricControllerClient getMetricController() throws RemoteException;
	
	/**
	 * Gets the current status of this virtual service i.e. one of STATUS_LOADED, STATUS_STARTING, STATUS_RUNNING, STATUS_STOPPING, STATUS_ENDED & STATUS_NOT_RUNNABLE
	 * @return the status
	 * @throws RemoteException remote
	 */
	int getStatus() throws RemoteException;
	
	/**
	 * Gets the current status as a human readable string.
	 * @return the description
	 * @throws RemoteException remote
	 */
	String getStatusDescription() throws RemoteException;
	
	/**
	 * Gets the reason why this service is not runnable.
	 * @return the reason
	 * @throws RemoteException remote
	 */
	String getNotRunnableReason() throws RemoteException;
	
	/**
	 *  Gets the start time of this virtual service.
	 * @return start time in milliseconds
	 * @throws RemoteException remote
	 */
	long getStartTime() throws RemoteException;
	
	/**
	 * Gets the stop time of this virtual service.
	 * @return ticks
	 * @throws RemoteException remote
	 */
	long getStopTime() throws RemoteException;
	
	/**
	 * Gets the up time of this virtual service.
	 * @return the time
	 * @throws RemoteException remote
	 */
	long getUpTime() throws RemoteException;

	/**
	 * Gets the up time of the virtual service as a string suitable for displaying to the user.
	 * @return The up time string.
	 * @throws RemoteException remote
	 */
	String getUpTimeAsString() throws RemoteException;
	
	
    /**
     * The resource under test.
     *
     * @return name
     * @throws RemoteException remote
     */
    String getResourceName() throws RemoteException;
	
    /**
     * The driver class name.
     *
     * @return name
     * @throws RemoteException remote
     */
    String getDriverClassName() throws RemoteException;
    
    /**
     * The current execution mode set for this service if any e.g. static/simulate
     *
     * @return the mode
     * @throws RemoteException        remote
     * @throws IllegalArgumentException iae
	 * @throws TestDefException if there is no suitable execution mode for the service.
     */
    ExecutionMode getExecutionMode() throws IllegalArgumentException, TestDefException, RemoteException;

    /**
     * The current execution mode set for this service.
     *
     * @param executionMode valid execution mode
     * @throws RemoteException        remote
     * @throws TestDefException the test def exception
     */
    void setExecutionMode(ExecutionMode executionMode) throws TestDefException, RemoteException;
    
    /**
     * Get the list of supported execution modes defined for this service.
     *
     * @return the modes
     * @throws RemoteException remote
     */
    ExecutionMode[] getSupportedExecutionModes() throws RemoteException;

    /**
     * Audit information from the model archive this service was deployed from.
     */
    ModelArchiveAuditInfo getAuditInfo() throws RemoteException;

    /**
     * Extra parameters attached to the service, returned as a ParameterList.
     */
    ParameterList getExtraInfo() throws RemoteException;

    /**
     * Events that matched requests, returned as a flat list.
     */
    List<TestEvent> getMatchingEvents() throws RemoteException;

    /**
     * Each inner list holds the events for one request; the nested LinkedList types are part of
     * the remote signature, so changing them alters what callers deserialize.
     */
    LinkedList<LinkedList<TestEvent>> getRequestEventSets() throws RemoteException;

    /**
     * Number of errors, reported separately from the detail in getErrorEventSets.
     */
    int getErrorCount() throws RemoteException;

    /**
     * Grouped the same way as getRequestEventSets, with one inner list for each failed request.
     */
    LinkedList<LinkedList<TestEvent>> getErrorEventSets() throws RemoteException;

    /**
     * Highest rate observed, measured in the same unit as getCurrentTransactionsPerSecond.
     */
    long getPeakTransactionsPerSecond() throws RemoteException;

    /**
     * Current transactions-per-second rate, as opposed to the peak from
     * getPeakTransactionsPerSecond.
     */
    long getCurrentTransactionsPerSecond() throws RemoteException;
}
