package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.remote.VSERemoteMessageClient;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;
import com.obvelor.util.StringGeneratorPattern;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Tracks server components and offers main services to other remote objects.
 * Public API over RMI.
 * 
 */
@SuppressWarnings("RedundantThrows")
public interface TestRegistry extends ServiceManagerSupport, LisaServerObject, PersistentMap
{
	/**
	 * Exists only as an embedded string constant; nothing in this interface reads it, hence the
	 * unused suppression.
	 */
	@com.obvelor.lisa.annotations.NonNls @SuppressWarnings("unused")
	String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	/**
	 * Read once when the interface is initialized, so changing the lisa.registryName system
	 * property later has no effect; falls back to "Registry" when the property is unset.
	 */
	@SuppressWarnings("StringConcatenationArgumentToLogCall") String DEF_REGISTRY_TARGET = System.getProperty("lisa.registryName","Registry");

    /**
     * Name of this registry.
     *
     * @return name
     * @throws RemoteException remote
     */
    String getName() throws RemoteException;
    
    /**
     * Key name used in the registry store.
     *
     * @return key
     * @throws RemoteException remote
     */
    String getKeyName() throws RemoteException;

    ////////////////////////////////////////////////////////////////////////////
    // Test Registry
    ////////////////////////////////////////////////////////////////////////////

    /**
	 * Get an RMI client for this store. Follows pattern for RMI access from
	 * {@link com.obvelor.lisa.net.RegistryClient}. For remote usage. Reduces
	 * service needed on proxy.
	 *
	 * @return client
	 * @throws RemoteException remote
	 */
    RegistryClient getClient() throws RemoteException;

	////////////////////////////////////////////////////////////////////////////
	// Coordinators
	////////////////////////////////////////////////////////////////////////////

    /**
	 * Get the coordinator servers.
	 *
     * @param user user name
	 * @return servers
	 * @throws RemoteException remote
	 */
	Map<String, CoordinatorServer> getCoordinatorServers(String user) throws RemoteException;

    /**
	 * Gets all the {@link Lab}s in the registry.
	 *
	 * @return labs
	 * @throws RemoteException remote
	 */
    List<Lab> getLabs() throws RemoteException;

    /**
	 * Get all the currently registered lab names.
	 *
	 * @return names
	 * @throws RemoteException remote
	 */
    List<String> getLabNames() throws RemoteException;

    /**
     * Gets the labs that can be run.
     *
     * @return the coordLabs this testRegistry can see
     * @throws RemoteException remote
     */
    Collection<Lab> getRunnableLabList() throws RemoteException;

    /**
     * Send runnable test to server for execution.
     *
     * @param lab lab key
     * @return instance
     * @throws RemoteException remote
     */
    Lab startRunnableLab(LabKey lab) throws RemoteException;

    /**
     * Send a kill request on a running coordinator.
     *
     * @param lab lab key
     * @throws RemoteException remote
     */
    void killRunnableLab(LabKey lab) throws RemoteException;

    /**
	 * Gets the {@link Lab} for the specified key.
	 *
	 * @param LabKey the key of the {@link Lab} to find.
	 *
	 * @return the {@link Lab} for the specified {@link LabKey}
	 * @throws RemoteException remote
	 */
	Lab getLab(LabKey LabKey) throws RemoteException;

    /**
     * See if cloudenabled
     *
     * @return true if sending to cloud vm
     * @throws RemoteException remote
     */
    boolean isCloudEnabled() throws RemoteException;

    /**
	 * Adds/Updates the coordLab definition in the test registry
	 *
	 * @param Lab {@link Lab} to put into the test registry
	 * @throws RemoteException remote
     */
    void putLab(Lab Lab) throws RemoteException;
    
    /**
     * Look up by name
     *
     * @param name lab name
     * @return instance
     * @throws RemoteException remote
     */
    Lab getLab(String name) throws RemoteException;
    
    /**
     * Remove a specific lab
     *
     * @param name lab name
     * @throws RemoteException remote
     */
    void removeLab(String name) throws RemoteException;
    /**
     * Remove specific lab
     *
     * @param lab lab key
     * @throws RemoteException remote
     */
    void removeLab(LabKey lab) throws RemoteException;

    ////////////////////////////////////////////////////////////////////////////
	// Local Runs
	////////////////////////////////////////////////////////////////////////////
    
    /**
     * Add local run
     *
     * @param runName run name
     * @return bridge bridge
     * @throws RemoteException Remote
     */
    CoordinatorBridge registerLocalRun(String runName) throws RemoteException;
    
    /**
     * Remove specific local run
     * @param runName run name
     * @throws RemoteException Remote
     */
    void unregisterLocalRun(String runName) throws RemoteException;
    
    /**
     * Looks up a coordinator by id; the result may be absent, so callers should be prepared for
     * null rather than assume every id resolves.
     */
    Coordinator findCoordinator(String id) throws RemoteException;

    /**
     * Check for available coordinators
     *
     * @param user user name
     * @return names
     * @throws RemoteException remote
     */
    List<String> getCoordinatorServersAvailableToStage(String user) throws RemoteException;
    
    /**
	 * Tries to find a coordinator on which a test can be
	 * deployed.
	 *
	 * @param CoordKey coordinator key; there may be several coordinators registered
	 *
	 * @return coordinator or null
	 * @throws Exception remote
	 */
	CoordinatorServer getCoordinatorServer(String CoordKey) throws Exception;

    /**
     * Get which coordinator to send test to
     *
     * @param CoordKey coord key
     * @param metadata archive info
     * @return instance
     * @throws Exception remote
     */
    CoordinatorServer getCoordinatorServer(String CoordKey, ModelArchiveInfo metadata) throws Exception;

    /**
     * May have multiple coordinators.
     *
     * @param CoordKey key
     * @param client coordinator server client
     * @throws RemoteException remote
     * @throws TestRunException test
     */
    void putCoordinatorServer(String CoordKey, CoordinatorServerClient client) throws RemoteException, TestRunException;

    /**
     * Removes a coordinator link from the test registry
     *
     * @param CoordKey       name associated with the cons definition in the coordinator server client
     * @param coordinatorKey name associated with the coord (itself and the simulators)
     * @throws RemoteException remote
     */
    void removeCoordinatorServer(String CoordKey, ServiceName coordinatorKey) throws RemoteException;

    /**
     * Removes a coordinator link from the test registry
     *
     * @param CoordKey         cord key
     * @param coordinatorKey   coord key
     * @param coordinatorValue coord value
     * @throws RemoteException remote
     */
    void removeCoordinatorServer(String CoordKey, ServiceName coordinatorKey, ComponentMetricsBean coordinatorValue) throws RemoteException;

    ////////////////////////////////////////////////////////////////////////////
	// Simulators
	////////////////////////////////////////////////////////////////////////////

    /**
	 * Get the {@link SimulatorServer}s.
	 *
	 * @param CoordKey which simulator(s)
	 * @return simulators
	 * @throws RemoteException remote
	 */
	Map<String, SimulatorServer> getSimulators(String CoordKey) throws RemoteException;

    /**
	 * Gets a simulator for the given key.
	 *
	 * @return instance
	 * @throws RemoteException remote
	 */
	SimulatorServer getSimulator(String CoordKey) throws RemoteException;
	
	/**
	 * Adds/Updates the simulatorclient link in the test registry
	 * 
	 * @throws RemoteException remote
	 * @throws TestRunException test
	 */
	void putSimulator(String CoordKey, SimulatorServerClient simServerClient)
	throws RemoteException, TestRunException;
	
	/**
	 * Removes a link to a simulator from the test registry
	 * 
	 * @param CoordKey simKey
	 * @param CoordKey2 name associated with the coord (itself and the simulators)
	 * @throws RemoteException remote
	 */
	void removeSimulator(String CoordKey, ServiceName CoordKey2) throws RemoteException;
	
	/**
	 * Removes a link to a simulator from the test registry
	 * 
	 * @param CoordKey simKey
	 * @param CoordKey2 name associated with the coord (itself and the simulators)
	 * @param value metrics
	 * @throws RemoteException remote
	 */
	void removeSimulator(String CoordKey, ServiceName CoordKey2, ComponentMetricsBean value) throws RemoteException;
	
	/**
	 * Get the properties of the site. Includes host, etc
	 *
	 * @return props
	 * @throws	RemoteException also includes any Exception type for client
	 */
	Properties getSiteProperties() throws RemoteException;
    
    /**
     * Finds simulators for the given load.
     * @param Load load
     * @param simKey key
     * @param config cfg
     * @return simulator names mapped to their load
     * @throws RemoteException remote
     * @throws TestRunException test
     */
	@SuppressWarnings({"BooleanParameter", "StringConcatenationArgumentToLogCall"})
	Map<String, Integer> findSimulatorsForLoad(Integer Load, String simKey, Configuration config) throws RemoteException, TestRunException;

	/**
     * Check for simulator room, if not exception.
     *
     * @param numRequested number requested
     * @throws RemoteException remote
     * @throws TestRunException test
     */
    void confirmLicenseRoom(int numRequested) throws RemoteException, TestRunException;
 
    /**
     * @return registry service for continuous validation config maint
     * @throws RemoteException remote
     */
    ContinuousValidationService getContinuousValidationService() throws RemoteException;
    
	//////////////////////////////////////////////////
	// Virtual Service Environment
	//////////////////////////////////////////////////

    /**
     * Get the virtual service environments.
     *
     * @param simKey key
     * @return environments
     * @throws RemoteException remote
     */
    Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(String simKey) throws RemoteException;

    /**
     * Unlike getVirtualServiceEnvironments(String), this takes no key and returns every
     * environment the registry maps, keyed by name.
     */
    Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab() throws RemoteException;
    
    /**
     * Get a virtual service environment.
     *
     * @param simKey key
     * @return environment
     * @throws RemoteException remote
     */
    VirtualServiceEnvironment getVirtualServiceEnvironment(String simKey) throws RemoteException;

    /**
     * Adds/Updates a virtual service environment link in the test registry.
     *
     * @param simKey key
     * @param vm client
     * @throws RemoteException remote
     * @throws TestRunException test
     */
    void putVirtualServiceEnvironment(String simKey, VSEClient vm) throws RemoteException, TestRunException;

    /**
     * Removes a virtual service environment link from the test registry.
     *
     * @param vseKey key
     * @param vm service name
     * @throws RemoteException remote
     */
    void removeVirtualServiceEnvironment(String vseKey, ServiceName vm) throws RemoteException;

    /**
     * Removes a virtual service environment link from the test registry.
     * @param vseKey key
     * @param vm service name
     * @param vr metrics
     * @throws RemoteException remote
     */
    void removeVirtualServiceEnvironment(String vseKey, ServiceName vm, ComponentMetricsBean vr) throws RemoteException;

    //////////////////////////////////////////////////
	// Other
	//////////////////////////////////////////////////
	
	/**
	 * Checks if test registry and coordinator is running on the same machine 
	 *
	 * @return true / false
	 * @throws RemoteException remote
	 */
	boolean isLocal() throws RemoteException;
	
	/**
	 * Shut down the Server and do clean up tasks
	 *
	 * @throws	RemoteException also includes any Exception type for client
	 */
	void shutdown() throws RemoteException;
	
	/**
     * Authenticate a user with a user name and password
     *
  	 * @param userName 	User name
	 * @param password Password
	 * 
	 * @return User object
	 * 
	 * @throws RemoteException remote
     * @throws AuthenticationException Authentication Exception
     *
	 * @deprecated  Use {@link #authenticateAndAuthorizeUser(String, String)} instead.
     */
    @Deprecated
	User authenticateUser(String userName, String password)
	throws RemoteException, AuthenticationException;
	
	/**
     * Authenticate a user with a user name and password and then this
     * automatically increments the InvocationCount for this user in the LMS
     *
  	 * @param userName 	User name
	 * @param password Password
	 *
	 * @return User object
	 *
	 * @throws RemoteException remote
     * @throws AuthenticationException Authentication Exception
	 */
	User authenticateAndAuthorizeUser(String userName, String password)
		throws RemoteException, AuthenticationException;
	
	/**
     * Get authorizations for a user if invokeAuthSource flag is passed as false, 
     * user details are returned from the cache (or) loaded into the cache if 
     * they don't exist in the cache. User authorization details are retrieved
     * from the authorization source if invokeAuthSource flag is passed as true.	 
     * 
     * This method will not increment the InvocationCount for this user in the LMS
     *
  	 * @param userName 			User name
	 * @param domainName		Domain name
	 * @param invokeAuthSource	Flag to denote if authentication and authorization source needs to be invoked
	 * @param actions 			Variable number of actions
	 * 
	 * @return User object
	 * 
	 * @throws RemoteException remote
     * @throws AuthenticationException Authentication Exception
	 */

    User getAuthorizations(String userName, String domainName,
            boolean invokeAuthSource, @SuppressWarnings( {"TypeMayBeWeakened"} ) String... actions)
    throws RemoteException, AuthenticationException;
	
	/**
     * Writes an entry to the AuditLog.
     *
     * @param userId user id
  	 * @param resource resource name
  	 * @param activity activity
  	 * @param result The result to be logged
  	 *
  	 * @throws RemoteException remote
     */
	void createAuditLogEntry(String userId,
				String resource,
				IActivity activity,
				boolean result)
		throws RemoteException;

    /**
     * Store this AuditLog in to persistent storage.
     * @param auditLog entry
     * @throws RemoteException remote
     */
    void createAuditLogEntry(AuditLog auditLog) throws RemoteException;


    /**
     * Create a user session for subsequent access checks via session ID
     *
     * @param user user object
     * @return security token for this user session
     * @throws RemoteException remote
     */
    String createUserSession(User user) throws RemoteException;

    /**
     * Create a security token for this user
     *
     * @param user user
     * @param userName name
     * @param userIp ip
     * @param userDomain domain
     * @return security token
     * @throws RemoteException remote
     */
    String createUserSession(User user, String userName, String userIp, String userDomain) throws RemoteException;

    /**
     * Update the user session state based on information sent by client
     * @param user user object
     * @param securityTokenInfo info
     * @throws RemoteException remote
     */
    void updateUserSession(User user, String... securityTokenInfo) throws RemoteException;

    /**
     * Returns the user associated with the given session.
     *
     * @param securityToken security token
     * @return user
     * @throws RemoteException remote
     */
    User getSessionUser(String securityToken) throws RemoteException;

    /**
     * Destroy the given user session
     *
     * @param securityToken security token
     * @throws RemoteException remote
     */
	void destroyUserSession(String securityToken) throws RemoteException;

    /**
     * Dump the current state of all threads to the log or stderr.
     *
     * @param reason a text message to add to the thread dump as to why
     * @throws RemoteException remote
     */
    void dumpAllServerThreads(String reason) throws RemoteException;

    /**
     * Get if we have security service running on the server
     *
     * @return true/false
     * @throws RemoteException remote
     */
    boolean isSecurityEnabled() throws RemoteException;

    /**
     * @return the fully-qualified name of the authentication module implementation
     * @throws RemoteException remote
     */
	String getAuthenticationModuleClassName() throws RemoteException;

    /**
     * @return A list of Urls on the test registry of
     * the server-side jars associated with the authentication module
     *
     * @throws RemoteException remote
     */
	URL[] getAuthenticationModuleURLs() throws RemoteException;

    /**
     * @return The list of configuration properties used by the authentication module
     *
     * @throws RemoteException remote
     */
	Properties getAuthenticationConfigProperties() throws RemoteException;

    //----------------------------------------------------------------------
    // Cloud commands
    //----------------------------------------------------------------------


    /**
     * Send terminate message to server.
     *
     * @param user user name
     * @param password password
     * @throws LabException lab
     * @throws RemoteException remote
     */
    void bringDownCloudLabs(String user, String password) throws LabException, RemoteException;

    /**
     * Used to expand a lab externally.
     *
     * @param userName user name
     * @param password password
     * @param proposedMinSize proposed minimum size
     * @param proposedMaxSize proposed maximum size
     * @param proposedSize proposed size
     * @param requestor requesting lab
     * @param provider provider
     * @throws RemoteException remote
     */
    void expandLab(String userName, String password, int proposedMinSize, int proposedMaxSize, int proposedSize, Lab requestor, String provider) throws RemoteException;

    //----------------------------------------------------------------------
    // Server
    //----------------------------------------------------------------------

    /**
     * @param serviceKey service that sends the message
     * @param messageText printable and parseable
     * @throws RemoteException remote
     */
    void logMessage(ServiceName serviceKey, String messageText) throws RemoteException;

    /**
     * Remote initialization of a server component.
     *
     * @param remoteInitThisServer server client
     * @throws RemoteException remote
     */
    void remoteInitThisServer(RemoteInitServerClient remoteInitThisServer) throws RemoteException;

    /**
     * Get jms port registry shares with proc services.
     *
     * @return port
     * @throws RemoteException remote
     */
    Integer getBrokerPort() throws RemoteException;
    
    /**
     * Pathfinder database connection info.
     *
     * @return connection info
     * @throws RemoteException remote
     */
    String[] getPathfinderDbInfo() throws RemoteException;
    
    /**
     * History database connection info.
     *
     * @return connection info
     * @throws RemoteException remote
     */
    String[] getHistoryDBConnectInfo() throws RemoteException;
    
    //----------------------------------------------------------------------
	// VSE Remote Control Tunnel Capabilities
    //----------------------------------------------------------------------
    /**
     * Schedule Task
     * @param task task
     * @throws RemoteException remote
     */
    void scheduleTask(IScheduleTask task) throws RemoteException;
    
    /**
     * Get a remote message server (might tunnel).
     *
     * @param key virtual environment name
     * @return msg server
     * @param <T> payload type
     * @throws RemoteException remote
     */
    <T extends VSERemotePayload> VSERemoteMessageServer<T> getVSERemoteMessageServer(String key) throws RemoteException;
    
    /**
     * Registers a remote message server.
     *
     * @param key virtual environment name
     * @param vclient client
     * @throws RemoteException remote
     */
    void putVSERemoteMessageServer(String key, VSERemoteMessageClient<? extends VSERemotePayload> vclient) throws RemoteException;
    
    /**
     * Drop from registry
     *
     * @param key virtual environment name
     * @param vclient service name
     * @throws RemoteException remote
     */
    void removeVSERemoteMessageServer(String key, ServiceName vclient) throws RemoteException;

	//----------------------------------------------------------------------
	// Live Agent Capabilities
	//----------------------------------------------------------------------

	/**
	 * Get a live workstation.
	 *
	 * @param key workstation key
	 * @return workstation
	 * @throws Exception remote
	 */
	ComponentBeanEx getLiveWorkstation(String key) throws Exception;

	/**
	 * Registers a live workstation.
	 *
	 * @param liveServerWorkstation client
	 * @throws RemoteException remote
	 * @throws TestRunException test
	 */
	void putLiveWorkstation(ComponentBeanEx liveServerWorkstation) throws RemoteException, TestRunException;

	/**
	 * Drop from registry
	 *
	 * @param liveServerWorkstation client
	 * @throws RemoteException remote
	 */
	void removeLiveWorkstation(ComponentBeanEx liveServerWorkstation) throws RemoteException;
	//----------------------------------------------------------------------
    // JMX
    //----------------------------------------------------------------------
    
    /**
     * Built-in string generator patterns.
     *
     * @return patterns
     * @throws RemoteException remote
     */
    List<StringGeneratorPattern> getBuiltInPatterns() throws RemoteException;
    
    /**
     * LISA version.
     *
     * @return version
     * @throws RemoteException remote
     */
    String getLisaVersion() throws RemoteException;

    /**
     * Console URL.
     *
     * @return console
     * @throws RemoteException remote
     */
    String getLisaConsoleUrl() throws RemoteException;


    /**
     * Operating system name.
     *
     * @return name
     * @throws RemoteException remote
     */
    String getOsName() throws RemoteException;
    
    /**
     * IP address.
     *
     * @return address
     * @throws RemoteException remote
     */
    String getIPAddress() throws RemoteException;

    /**
     * Registry port.
     *
     * @return port
     * @throws RemoteException remote
     */
    String getRegistryPort() throws RemoteException;
    
    /**
     * Java version.
     *
     * @return version
     * @throws RemoteException remote
     */
    String getJavaVersion() throws RemoteException;
    
    /**
     * Registry uptime.
     *
     * @return uptime
     * @throws RemoteException remote
     */
    long getRegistryUptime() throws RemoteException;
    
    /**
     * Start time.
     *
     * @return start time
     * @throws RemoteException remote
     */
    long getStartTime() throws RemoteException;
    
    /**
     * Registry metadata.
     *
     * @return metadata
     * @throws RemoteException remote
     */
    RegistryBean getMetaData() throws RemoteException;
    
    /**
     * All metrics.
     *
     * @return metrics
     * @throws RemoteException remote
     */
    Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics() throws RemoteException;
    
    /**
     * All metrics.
     *
     * @param intkey maxhist
     * @return metrics
     * @throws RemoteException remote
     */
    Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics(int intkey) throws RemoteException;

    /**
     * @return  List of IResourceGroup
     *
     * @throws RemoteException   remote
     */
    List<IResourceGroup> getAvailableResourceGroups()
    throws RemoteException;

    /**
     *
     * @param resourceGroups Resource groups for which availble resources needs to be fetched.
     * @param resourceType   The expected resource types
     * @return  List of Resources available for the given group
     *
     * @throws RemoteException   remote
     */
    List<IResource> getResourcesForGroups(List<String> resourceGroups, IResource.ResourceTypes resourceType)
    throws RemoteException;

    /**
     * Get Available types of browsers of selenium
     *
     * @return List of SeBrowserType names
     * @throws RemoteException    Exception
     * @throws LisaException     Exception
     */
    List<String> getAvailableSeBrowserTypes()
    throws RemoteException, LisaException;
    
    /**
     * Get all of the live workstations.
     *
     * @return workstations
     * @throws RemoteException remote
     */
    List<ComponentBeanEx> getLiveWorkstations() throws RemoteException;
    
    /**
     * Get all of the live Agents.
     *
     * @return agents
     * @throws RemoteException remote
     */
    List<ComponentBeanEx> getLiveAgents() throws RemoteException;
    
    /**
     * All registered workstations.
     *
     * @return workstations
     * @throws RemoteException remote
     */
    Map<String, IAgentInfo> getWorkstations() throws RemoteException;
    
    /**
     * All connected agents to lvas
     *
     * @return agents
     * @throws RemoteException remote
     */
    Map<String, IAgentInfo> getAgents() throws RemoteException;
    
    //-----------------------------------------------------------
    // Proxy bean stuff
    //----------------------------------------------------------
    
    void sendComponentToDradis(Object bean) throws RemoteException;
	
	/**
	 * Forwards a batch of component events; an empty list carries nothing, and each call crosses
	 * RMI, so batching keeps remote round trips down.
	 */
	void sendEventsToDradis(List<ComponentEventsBean> eventsBeans) throws RemoteException;

	/**
	 * Forwards a batch of component metrics in one remote call, following the same batching
	 * pattern as sendEventsToDradis.
	 */
	void sendMetricsToDradis(List<ComponentMetricsBean> metricsBeans) throws RemoteException;

	/**
	 * Records a session access event; UserCache calls this with only the token and When.DESTROY,
	 * passing null for every other field, so implementations must accept nulls there.
	 */
	void sendAccessEventToDradis(
		String securityToken,
		String username,
		String userDomain,
		String resource,
		String action,
		List<String> applicatons,
		When when) throws RemoteException;
	
	/**
	 * Bean form of the access event, for callers that already hold an AccessEventLogBeanEx instead
	 * of separate fields.
	 */
	void sendAccessEventToDradis(AccessEventLogBeanEx bean) throws RemoteException;
	
	/**
	 * Lifecycle stage of a user session reported with an access event; UserCache sends DESTROY
	 * when a session expires.
	 */
	@SuppressWarnings("PublicInnerClass")
	enum When {CREATE,UPDATE,DESTROY}

}
