package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingStatus;
import com.obvelor.lisa.vse.VSRecordingTransportProtocol;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.MonitoredRemoteObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for managing the virtualized services
 *
 */
@SuppressWarnings("RedundantThrows")
public interface VirtualServiceEnvironment extends ServiceManagerSupport, MonitoredRemoteObject, Adaptable
{
	/**
	 * Fixed target name; unlike DEF_VSE_NAME, it cannot be overridden by a system property.
	 */
	@NonNls @SuppressWarnings("unused")
	String TARGET_NAME = "vse";
	
	/**
	 * Read once when the interface is initialized from the lisa.vseName system property, falling
	 * back to "VSE"; later changes to the property are not seen.
	 */
	@SuppressWarnings("StringConcatenationArgumentToLogCall")
	String DEF_VSE_NAME = System.getProperty("lisa.vseName", "VSE");

    /**
     * Unknown (possibly indicative of ENDED).
     */
    int STATUS_UNKNOWN = -1;

    /*
     * Starting status.
     */
	int STATUS_STARTING    = 1;
	/*
	 * Running status.
	 */
	int STATUS_RUNNING     = 2;
	/*
	 * Stopping status.
	 */
	int STATUS_STOPPING    = 3;
	
	/**
	 * Gets info about the Virtual Service Environment.
	 * @return The Environment Name.
	 * @throws RemoteException remote
	 */
	String getName() throws RemoteException;	
	
	/**
	 * Gets the number of milliseconds since the start of the epoch when
	 * this Virtual Service Environment was started.
	 * @return the ticks
	 * @throws RemoteException remote
	 */
	public long getStartTime() throws RemoteException;

    /**
     *
     * @return version
     * @throws RemoteException remote
     */
    String getLisaVersion() throws RemoteException;

    /**
     *
     * @return name
     * @throws RemoteException remote
     */
    String getOsName() throws RemoteException;

    /**
     *
     * @return version
     * @throws RemoteException remote
     */
    public String getJavaVersion() throws RemoteException;

    //////////////////////////////////////////////////////////
	// Virtual Service Related
	/////////////////////////////////////////////////////////
	
	/**
	 * Gets list of services running in the virtual service environment
	 * @return The Set of strings
	 * @throws RemoteException remote
	 */
	Set<String> getServiceNames() throws RemoteException;
	
	
	/**
	 * Gets the services by name.
	 * @return The services
	 * @throws RemoteException remote
	 */
	public Map<String,VirtualServiceCoordClient> getServices() throws RemoteException;

	/**
	 * Gets the status of all the services running in this virtual service environment
	 * @return The map
	 * @throws RemoteException remote
	 */
	Map<String,VirtualServiceStatus> getServiceInfo() throws RemoteException;

    /**
     * Gets the status of all the recording running in this virtual service environment
     * 
     * @return The map
     * @throws RemoteException remote
     */
    Map<String,VSRecordingStatus> getRecordingInfo() throws RemoteException;

    /**
     * Gets recording details
     * 
     * @param recordingId Recording id
     * @return The recording details
     * @throws IOException Cannot read recording
     * @throws RemoteException remote
     */
    VSRecordingDetails getRecordingDetails(String recordingId) throws IOException, RemoteException;
    
    /**
     * Gets all recording details
     * 
     * @return The recording details
     * @throws IOException Cannot read recording
     * @throws RemoteException remote
     */
    Collection<VSRecordingDetails> getRecordingDetails() throws IOException, RemoteException;

    /**
     * @param recodrId the recording id
     * @param details the details
     * @throws IllegalArgumentException iae
     * @throws IOException ioe
     * @throws RemoteException remote
     */
    void setRecordingDetails(String recodrId, VSRecordingDetails details) throws IllegalArgumentException, IOException, RemoteException;

    /**
	 * Gets a service that has already been launched
	 * @param name The service name
	 * @return The service
	 * @throws IllegalArgumentException if the service is not running
	 * @throws RemoteException remote
	 */
	VirtualService getService(String name) throws IllegalArgumentException, RemoteException;

	/**
	 * Get the model archive.
	 * @param name model name
	 * @return the mar
	 * @throws RemoteException remote
	 * @throws IllegalArgumentException iae
	 */
	ModelArchive getModelArchive(String name) throws RemoteException, IllegalArgumentException;
	
	/**
	 * Starts a service and runs it within the context of the virtual service environment
	 * @param modelArchive The service model archive. The service name is taken from here.
	 * @throws Exception exp
	 */
	void addService(ModelArchive modelArchive) throws Exception;

    /**
     *
     * @param modelArchive ma
     * @throws IllegalArgumentException iae
     * @throws RemoteException r
     * @throws Exception exp
     */
    void updateService(ModelArchive modelArchive) throws IllegalArgumentException, RemoteException, Exception;

    /**
     * Removes the virtual service by name. If it was running it will be forced to shut down first.
     * @param name The name of the services
     * @throws RemoteException remote
     * @throws IllegalArgumentException if the service is not found
     */
    void removeService(String name) throws IllegalArgumentException, RemoteException;
    
    /**
     * Adds a recording session to be run against this VSE
     * 
     * @param details The recording details 
     * @return Recording id
     * @throws RemoteException remote
     * @throws IllegalArgumentException if the service is not valid
     * @throws Exception exception
     */
    String addRecording(VSRecordingDetails details) throws IllegalArgumentException, RemoteException, Exception;    
    
    /**
     * Removes a recording session by name. If it was running it will be forced to shut down first.
     * @param id The id of the recording
     * @throws RemoteException remote
     * @throws IllegalArgumentException if the service is not found
     * @throws IllegalStateException illegal state
     */
    void removeRecording(String id) throws IllegalArgumentException, IllegalStateException, RemoteException;

    /**
	 * Starts the service if it isn't running
	 * @param name The service name
	 * @throws RemoteException remote
	 * @throws IllegalArgumentException if the service is not found
	 * @throws IllegalStateException if the service is in any state other than STATUS_LOADED
	 * @throws Exception the exception
	 */
	void startService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception;
	
	/**
	 * Stops the service if it is running
	 * @param name the service name
	 * @throws RemoteException remote
	 * @throws IllegalArgumentException if the service is not found
	 * @throws IllegalStateException if the service is in any state other than STATUS_RUNNING
	 * @throws Exception exception
	 */
	void stopService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception;

	/**
	 * Stops all the services running in this virtual service environment and
	 * terminates them. 
	 * @throws RemoteException remote
	 */
	void stopEnvironment() throws RemoteException;

    /**
     * Gets the transaction counts for the '$internal$/Rolling/TotalThroughput' metric stream which is maintained across periods and resets.
     * @throws RemoteException remote
     * @return the count
     */
    long getRollingTransactionCount() throws RemoteException;

    /**
     * Gets the transaction counts for the internal '$internal$/Lifetime/TotalThroughput' metric stream which is maintained since this server was started
     * @throws RemoteException remote
     * @return the count
     */
    long getLifetimeTransactionCount() throws RemoteException;

    /**
     * Updates the exec mode on the named service.
     */
    void setExecutionMode(String serviceName, ExecutionMode mode) throws IllegalArgumentException, IllegalStateException, TestDefException, RemoteException;

    /**
     * Returns the time between runs of the delete sweep thread, in milliseconds.
     */
    long getDeleteCyclePeriod() throws RemoteException;

    /**
     * Returns the age of the data, in milliseconds, that it will delete.
     */
    long getDeleteDataAge() throws RemoteException;

    /**
     * Configure the delete sweep thread.  This will ensure the currently running
     * thread (if any) is stopped, and start the thread's period with that currently specified.
     * Data is collected when it is timestamped with a date older than the dataAge specified to this call.
     * Pass 0 in as the period, and/or dataAge will result in the value never being altered.
     * @param period the time between sweeps, in milliseconds, or 0 for no change
     * @param age the age of data to delete, in milliseconds, or 0 for no change
     * @throws RemoteException remote
     */
    void configureDeleteSweepThread(long period, long age) throws RemoteException;

    /**
     * Gets the current status of this virtual service environment i.e. one of STATUS_STARTING, STATUS_RUNNING or STATUS_STOPPING
     * @return The status
     * @throws RemoteException remote
     */
    int getStatus() throws RemoteException;
    
    /**
     * Gets the current status as a human readable string.
     * @return The description
     * @throws RemoteException remote
     */
    String getStatusDescription() throws RemoteException;

	/**
	 * Whether or not the virtual service environment can deploy a resource to this server.
     * @param resourceURI the URI
	 * @return true if possible
	 * @throws RemoteException remote
	 */
	boolean canDeployResource(URI resourceURI) throws RemoteException;
	
	/**
	 * Get the groups that have been tagged into this VSE.  These groups will be all of the group tags used by
	 * all of the running VirtualServices, as well as the tag assigned to this VSE on launch.
	 * @return the groups
	 * @throws RemoteException remote
	 */
	public Set<String> getGroupTags() throws RemoteException;
	

    /**
     * What recording protocols do we have
     * @return the protocols
     * @throws RemoteException remote
     */
    Collection<VSRecordingTransportProtocol> getRecordingTransportProtocols() throws RemoteException;

    /**
	 * Start recording session for the given recordings
	 * @param recordingName id
	 * @throws RemoteException remote
     * @throws FileNotFoundException fnf
	 */
	public void startRecordingSession(String recordingName) throws RemoteException, FileNotFoundException;
    
    /**
     * Get all of the available protocols that can be used in recording mode for the transport layer.  These
     * represent what protocol stacks are available if recording.
     *
     * @return the configs
     * @throws RemoteException remote
     */
     List<DataProtocolConfig> getRecordingRequestDataProtocols() throws RemoteException;

    /**
     * Get all of the available for the response protocols.
     *
     * @return the configs.
     * @throws RemoteException remote
     */
    List<DataProtocolConfig> getRecordingResponseDataProtocols() throws RemoteException;
    
    /**
	 * Stop recording session for the given recordings
	 * @param recordingName id
	 * @throws RemoteException remote
	 * @throws FileNotFoundException fnf
     * @throws Exception exception
	 */
	public void stopRecordingSession(String recordingName) throws RemoteException, FileNotFoundException, Exception;

	/**
	 * Gets the periodic data (if any) for the particular service
	 * identified by serviceName and for the metric within the service.
	 * @param serviceName The service
	 * @param metricName The specific metric (if null returns data for all the metrics within a service)
	 * @param baseMetricCollectionUnit The metric collection unit (milliseconds, seconds, minutes, hours)
	 * @param intervalStart The interval start
	 * @param intervalEnd The interval end
	 * @throws RemoteException remote
	 * @return the periodic data
	 */
	public Collection<PeriodicMetricDTO> getPeriodicMetric(String serviceName, String metricName, String baseMetricCollectionUnit,
		Date intervalStart, Date intervalEnd) throws RemoteException;

    /**
	 * Gets the transaction count data (if any) for the particular service
	 * identified by serviceName and for the metric within the service.
	 * @param serviceName The service
	 * @param transactionName The specific transaction (if null returns data for all the transactions within a service)
	 * @param baseMetricCollectionUnit The metric collection unit (milliseconds, seconds, minutes, hours)
	 * @param intervalStart The interval start
	 * @param intervalEnd The interval end
	 * @throws RemoteException remote
	 * @return the data
	 */
	public Collection<TransactionCountsDTO> getTransactionCounts(String serviceName, String transactionName,
		String baseMetricCollectionUnit, Date intervalStart, Date intervalEnd) throws RemoteException;
	
	/**
	 * Gets the port used by this virtual service environment
	 * @return The port
	 * @throws RemoteException remote
	 */
	int getPort() throws RemoteException;
	
	/**
	 * If registered with a lab, get the lab name it has.
	 * @return the labname
	 * @throws RemoteException remote
	 */
	public String getLabName() throws RemoteException;

    /**
     * Retreive all of the non loopback ip addresses this has network with.
     *
     * @return the list
     * @throws RemoteException remote
     * @throws SocketException sock
     */
    public List<InetAddress> getInetAddresses() throws RemoteException, SocketException;

    /**
     * @param vmName the vm
     * @param numRecodrs how many records
     * @param offset the offset
     * @param includeDetails we want data
     * @return the list of them
     * @throws IOException   the exception
     */
    List<VSRecordedTransaction> getTransactionList(String vmName, Integer numRecodrs, Integer offset,  boolean includeDetails)
            throws IOException;

    /**
     * @param vmName  the vm
     * @param recordId the rec
     * @param includeDetails we want data
     * @return the Recorded transaction
     * @throws IOException   the exception
     */
    VSRecordedTransaction getTransaction(String vmName, Integer recordId, boolean includeDetails) throws IOException;

    /**
     * @param vmName  the vm
     * @return the Recorded transaction
     * @throws IOException   the exception
     */
    List<VSRecordedTransaction> clearTransactionList(String vmName) throws IOException;

    /**
     * Finishes an asynchronous recording session, returning the resultant MAR.
     *
     * @param marKey the Mar key
     * @return the generated MAR
     * @throws RemoteException remote
     */
    ModelArchive finishRecordingSession(String marKey) throws RemoteException;

    /**
     * Enables or disables the performance VSE mode.
     *
     * @param performanceVSE true to enable network performance VSE
     * @throws RemoteException remote
     */
    void setPerformanceVSE(boolean performanceVSE) throws RemoteException;
    
    /**
     * 
     * @return true if the VSE is operating in network performance VSE mode
     * @throws RemoteException remote
     */
    boolean isPerformanceVSE() throws RemoteException;
}
