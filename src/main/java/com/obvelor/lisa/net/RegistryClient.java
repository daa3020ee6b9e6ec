/*
 * Client-side proxy that turns each TestRegistry method, except getClient, into one call to the
 * inherited invokeMethod. Each call passes the method's name, an array of parameter type names and
 * a parallel Serializable array of argument values, then casts the reply to the declared return
 * type. The methods cover labs, coordinators, simulators, virtual service environments, users,
 * sessions and audit, metrics, and a key/property map. Some replies go through throwException,
 * throwTestRunException or throwLisaException before the cast, and bringDownCloudLabs checks for a
 * LabException itself. The only field is serialVersionUID; getClient returns this object without a
 * remote call.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.coordinator.ContinuousValidationService;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorBridge;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.IScheduleTask;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.remote.VSERemoteMessageClient;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;
import com.obvelor.util.StringGeneratorPattern;

import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Client-side proxy for a remote TestRegistry; every call goes to the registry, only getName is
 * cached (by ClientBase).
 */
public class RegistryClient extends ServiceManagerSupportClient implements TestRegistry {

    /**
     * Fixed so that a serialized proxy keeps the same stream identity after compatible edits to
     * this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The service name is only handed to the superclass; building the proxy makes no remote call.
     */
    public RegistryClient(ServiceName sn) {
        super(sn);
    }

    @Override
    public String getName() throws RemoteException {
        // Calls without arguments pass just the method name. The reply is cast as it is, so a null
        // reply returns null, and a reply of another type throws ClassCastException here.
        Object o = invokeMethod("getName");
        return (String) o;
    }

    @Override
    public String getKeyName() throws RemoteException {
        // Same shape as getName: the reply is returned as a String without further checks.
        Object o = invokeMethod("getKeyName");
        return (String) o;
    }

    @Override
    public RegistryClient getClient() throws RemoteException {
        // Returns this proxy itself, so callers that ask for the client keep forwarding through
        // the same invokeMethod.
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, CoordinatorServer> getCoordinatorServers(String user) throws RemoteException {
        // The type-name array and the value array run in parallel, one entry per declared
        // parameter. A null user is sent as a null value, with its String type name still in
        // place.
        Object o = invokeMethod("getCoordinatorServers", new String[] { String.class.getName() }, new Serializable[] { user });
        return (Map<String, CoordinatorServer>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Lab> getLabs() throws RemoteException {
        // The unchecked cast checks only that the reply is a List; a wrong element type fails
        // later, when an element is read as a Lab.
        Object o = invokeMethod("getLabs");
        return (List<Lab>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getLabNames() throws RemoteException {
        Object o = invokeMethod("getLabNames");
        return (List<String>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Lab> getRunnableLabList() throws RemoteException {
        // The reply only has to be some Collection; its concrete type is whatever the registry
        // sends back.
        Object o = invokeMethod("getRunnableLabList");
        return (Collection<Lab>) o;
    }

    @Override
    public Lab startRunnableLab(LabKey lab) throws RemoteException {
        // Putting lab straight into the Serializable array compiles only because LabKey is
        // Serializable, so no cast is needed here, unlike the interface-typed arguments further
        // down.
        Object o = invokeMethod("startRunnableLab", new String[] { LabKey.class.getName() }, new Serializable[] { lab });
        return (Lab) o;
    }

    @Override
    public void killRunnableLab(LabKey lab) throws RemoteException {
        // The reply is discarded, so nothing the registry returns for this call is examined,
        // unlike the put methods that check theirs.
        invokeMethod("killRunnableLab", new String[] { LabKey.class.getName() }, new Serializable[] { lab });
    }

    @Override
    public Lab getLab(LabKey LabKey) throws RemoteException {
        // The parameter shares its type's name, but LabKey.class is a class literal and still
        // names the type. Both getLab methods send the same method name and differ only in this
        // type name.
        Object o = invokeMethod("getLab", new String[] { LabKey.class.getName() }, new Serializable[] { LabKey });
        return (Lab) o;
    }

    @Override
    public boolean isCloudEnabled() throws RemoteException {
        Object o = invokeMethod("isCloudEnabled");
        // Unboxing the reply means a null reply throws NullPointerException and a non-Boolean
        // reply throws ClassCastException.
        return ((Boolean) o).booleanValue();
    }

    @Override
    public void putLab(Lab Lab) throws RemoteException {
        // Lab.class again names the type despite the parameter called Lab. The reply is ignored.
        invokeMethod("putLab", new String[] { Lab.class.getName() }, new Serializable[] { Lab });
    }

    @Override
    public Lab getLab(String name) throws RemoteException {
        // The String-keyed getLab differs on the wire from the LabKey one only by the type name
        // java.lang.String.
        Object o = invokeMethod("getLab", new String[] { String.class.getName() }, new Serializable[] { name });
        return (Lab) o;
    }

    @Override
    public void removeLab(String name) throws RemoteException {
        // Removal by name; the reply is ignored.
        invokeMethod("removeLab", new String[] { String.class.getName() }, new Serializable[] { name });
    }

    @Override
    public void removeLab(LabKey lab) throws RemoteException {
        // Removal by key, with the same method name as the String overload and a LabKey type name
        // instead.
        invokeMethod("removeLab", new String[] { LabKey.class.getName() }, new Serializable[] { lab });
    }

    @Override
    public CoordinatorBridge registerLocalRun(String runName) throws RemoteException {
        // The reply is cast to CoordinatorBridge, and a null reply passes through as null.
        Object o = invokeMethod("registerLocalRun", new String[] { String.class.getName() }, new Serializable[] { runName });
        return (CoordinatorBridge) o;
    }

    @Override
    public void unregisterLocalRun(String runName) throws RemoteException {
        invokeMethod("unregisterLocalRun", new String[] { String.class.getName() }, new Serializable[] { runName });
    }

    @Override
    public Coordinator findCoordinator(String id) throws RemoteException {
        // The id travels as a String, and the reply is cast to Coordinator without a null check.
        Object o = invokeMethod("findCoordinator", new String[] { String.class.getName() }, new Serializable[] { id });
        return (Coordinator) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getCoordinatorServersAvailableToStage(String user) throws RemoteException {
        // The unchecked cast does not verify that the list holds Strings.
        Object o = invokeMethod("getCoordinatorServersAvailableToStage", new String[] { String.class.getName() }, new Serializable[] { user });
        return (List<String>) o;
    }

    @Override
    public CoordinatorServer getCoordinatorServer(String CoordKey) throws Exception {
        Object o = invokeMethod("getCoordinatorServer", new String[] { String.class.getName() }, new Serializable[] { CoordKey });
        // The reply goes to throwException before the cast. This method declares Exception, wider
        // than the RemoteException of the plain getters.
        throwException(o);
        return (CoordinatorServer) o;
    }

    @Override
    public CoordinatorServer getCoordinatorServer(String CoordKey, ModelArchiveInfo metadata) throws Exception {
        // The two-argument overload adds the ModelArchiveInfo after the key, in the same position
        // in both arrays.
        Object o = invokeMethod("getCoordinatorServer", new String[] { String.class.getName(), ModelArchiveInfo.class.getName() }, new Serializable[] { CoordKey, metadata });
        throwException(o);
        return (CoordinatorServer) o;
    }

    @Override
    public void putCoordinatorServer(String CoordKey, CoordinatorServerClient client) throws RemoteException, TestRunException {
        // The type name sent is that of the CoordinatorServerClient class, not of the
        // CoordinatorServer interface. The reply goes to throwTestRunException, and nothing is
        // returned.
        Object o = invokeMethod("putCoordinatorServer", new String[] { String.class.getName(), CoordinatorServerClient.class.getName() }, new Serializable[] { CoordKey, client });
        throwTestRunException(o);
    }

    @Override
    public void removeCoordinatorServer(String CoordKey, ServiceName coordinatorKey) throws RemoteException {
        // The two- and three-argument removeCoordinatorServer calls share one method name and
        // differ only by the trailing ComponentMetricsBean type name and value.
        invokeMethod("removeCoordinatorServer", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { CoordKey, coordinatorKey });
    }

    @Override
    public void removeCoordinatorServer(String CoordKey, ServiceName coordinatorKey, ComponentMetricsBean coordinatorValue) throws RemoteException {
        // The metrics bean is sent as a third value after the key and service name.
        invokeMethod("removeCoordinatorServer", new String[] { String.class.getName(), ServiceName.class.getName(), ComponentMetricsBean.class.getName() }, new Serializable[] { CoordKey, coordinatorKey, coordinatorValue });
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, SimulatorServer> getSimulators(String CoordKey) throws RemoteException {
        // The unchecked cast does not check the map's key or value types.
        Object o = invokeMethod("getSimulators", new String[] { String.class.getName() }, new Serializable[] { CoordKey });
        return (Map<String, SimulatorServer>) o;
    }

    @Override
    public SimulatorServer getSimulator(String CoordKey) throws RemoteException {
        // The single-simulator lookup sends the same one String argument as getSimulators.
        Object o = invokeMethod("getSimulator", new String[] { String.class.getName() }, new Serializable[] { CoordKey });
        return (SimulatorServer) o;
    }

    @Override
    public void putSimulator(String CoordKey, SimulatorServerClient simServerClient) throws RemoteException, TestRunException {
        // Same pattern as putCoordinatorServer, with the SimulatorServerClient class name as the
        // second type.
        Object o = invokeMethod("putSimulator", new String[] { String.class.getName(), SimulatorServerClient.class.getName() }, new Serializable[] { CoordKey, simServerClient });
        throwTestRunException(o);
    }

    @Override
    public void removeSimulator(String CoordKey, ServiceName CoordKey2) throws RemoteException {
        // CoordKey2 is a ServiceName despite its name, so the type order is String then
        // ServiceName.
        invokeMethod("removeSimulator", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { CoordKey, CoordKey2 });
    }

    @Override
    public void removeSimulator(String CoordKey, ServiceName CoordKey2, ComponentMetricsBean value) throws RemoteException {
        // The three-argument form appends the metrics bean, just as removeCoordinatorServer does.
        invokeMethod("removeSimulator", new String[] { String.class.getName(), ServiceName.class.getName(), ComponentMetricsBean.class.getName() }, new Serializable[] { CoordKey, CoordKey2, value });
    }

    @Override
    public Properties getSiteProperties() throws RemoteException {
        Object o = invokeMethod("getSiteProperties");
        return (Properties) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Integer> findSimulatorsForLoad(Integer Load, String simKey, Configuration config) throws RemoteException, TestRunException {
        // Load is already an Integer, so it is sent without boxing, and a null load arrives as
        // null under the Integer type name. The reply is checked by throwTestRunException before
        // the map cast.
        Object o = invokeMethod("findSimulatorsForLoad", new String[] { Integer.class.getName(), String.class.getName(), Configuration.class.getName() }, new Serializable[] { Load, simKey, config });
        throwTestRunException(o);
        return (Map<String, Integer>) o;
    }

    @Override
    public void confirmLicenseRoom(int numRequested) throws RemoteException, TestRunException {
        // The value is boxed with Integer.valueOf, while the type array names the primitive. For
        // example, 5 is sent as Integer 5 under the type name "int".
        Object o = invokeMethod("confirmLicenseRoom", new String[] { int.class.getName() }, new Serializable[] { Integer.valueOf(numRequested) });
        throwTestRunException(o);
    }

    @Override
    public ContinuousValidationService getContinuousValidationService() throws RemoteException {
        // The reply is cast to ContinuousValidationService, and null passes through.
        Object o = invokeMethod("getContinuousValidationService");
        return (ContinuousValidationService) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(String simKey) throws RemoteException {
        // The simulator key is the only argument; the map cast is unchecked.
        Object o = invokeMethod("getVirtualServiceEnvironments", new String[] { String.class.getName() }, new Serializable[] { simKey });
        return (Map<String, VirtualServiceEnvironment>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab() throws RemoteException {
        // Takes no argument, unlike getVirtualServiceEnvironments, so the two are told apart by
        // method name alone.
        Object o = invokeMethod("getVirtualServiceEnvironmentsWithLab");
        return (Map<String, VirtualServiceEnvironment>) o;
    }

    @Override
    public VirtualServiceEnvironment getVirtualServiceEnvironment(String simKey) throws RemoteException {
        Object o = invokeMethod("getVirtualServiceEnvironment", new String[] { String.class.getName() }, new Serializable[] { simKey });
        // The single lookup takes the same String key as the map query.
        return (VirtualServiceEnvironment) o;
    }

    @Override
    public void putVirtualServiceEnvironment(String simKey, VSEClient vm) throws RemoteException, TestRunException {
        // The VSEClient class name is sent as the type, and the reply goes through
        // throwTestRunException.
        Object o = invokeMethod("putVirtualServiceEnvironment", new String[] { String.class.getName(), VSEClient.class.getName() }, new Serializable[] { simKey, vm });
        throwTestRunException(o);
    }

    @Override
    public void removeVirtualServiceEnvironment(String vseKey, ServiceName vm) throws RemoteException {
        // The same arguments as the other remove methods: the String key first, then the
        // ServiceName.
        invokeMethod("removeVirtualServiceEnvironment", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { vseKey, vm });
    }

    @Override
    public void removeVirtualServiceEnvironment(String vseKey, ServiceName vm, ComponentMetricsBean vr) throws RemoteException {
        // The three-argument form adds the metrics bean last.
        invokeMethod("removeVirtualServiceEnvironment", new String[] { String.class.getName(), ServiceName.class.getName(), ComponentMetricsBean.class.getName() }, new Serializable[] { vseKey, vm, vr });
    }

    @Override
    public boolean isLocal() throws RemoteException {
        Object o = invokeMethod("isLocal");
        // Unboxed like isCloudEnabled, so a null reply throws NullPointerException here.
        return ((Boolean) o).booleanValue();
    }

    @Override
    public void shutdown() throws RemoteException {
        // Fire-and-forget from the caller's view: the reply is ignored.
        invokeMethod("shutdown");
    }

    @Override
    public User authenticateUser(String userName, String password) throws RemoteException, AuthenticationException {
        // The user name and password go as two String values in that order, and the reply is cast
        // to User.
        Object o = invokeMethod("authenticateUser", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { userName, password });
        return (User) o;
    }

    @Override
    public User authenticateAndAuthorizeUser(String userName, String password) throws RemoteException, AuthenticationException {
        // Same arguments as authenticateUser under a different method name.
        Object o = invokeMethod("authenticateAndAuthorizeUser", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { userName, password });
        return (User) o;
    }

    @Override
    public User getAuthorizations(String userName, String domainName, boolean invokeAuthSource, String... actions) throws RemoteException, AuthenticationException {
        // The varargs arrive as one String[] and are sent as a single value under the type name
        // String[].class.getName(), which is "[Ljava.lang.String;". The boolean is boxed but typed
        // as "boolean".
        Object o = invokeMethod("getAuthorizations", new String[] { String.class.getName(), String.class.getName(), boolean.class.getName(), String[].class.getName() }, new Serializable[] { userName, domainName, Boolean.valueOf(invokeAuthSource), actions });
        return (User) o;
    }

    @Override
    public void createAuditLogEntry(String userId, String resource, IActivity activity, boolean result) throws RemoteException {
        // The cast to Serializable throws ClassCastException before any remote call if the
        // activity's class is not Serializable. The boolean result is boxed under the type name
        // "boolean".
        invokeMethod("createAuditLogEntry", new String[] { String.class.getName(), String.class.getName(), IActivity.class.getName(), boolean.class.getName() }, new Serializable[] { userId, resource, (Serializable) activity, Boolean.valueOf(result) });
    }

    @Override
    public void createAuditLogEntry(AuditLog auditLog) throws RemoteException {
        // This overload is distinguished from the four-argument one by its single AuditLog type
        // name.
        invokeMethod("createAuditLogEntry", new String[] { AuditLog.class.getName() }, new Serializable[] { auditLog });
    }

    @Override
    public String createUserSession(User user) throws RemoteException {
        // The reply is cast to String, the session value the caller keeps.
        Object o = invokeMethod("createUserSession", new String[] { User.class.getName() }, new Serializable[] { user });
        return (String) o;
    }

    @Override
    public String createUserSession(User user, String userName, String userIp, String userDomain) throws RemoteException {
        // The four-argument overload sends the user followed by three Strings, in parameter order.
        Object o = invokeMethod("createUserSession", new String[] { User.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { user, userName, userIp, userDomain });
        return (String) o;
    }

    @Override
    public void updateUserSession(User user, String... securityTokenInfo) throws RemoteException {
        // Calling with no token strings still sends an empty String[], not null.
        invokeMethod("updateUserSession", new String[] { User.class.getName(), String[].class.getName() }, new Serializable[] { user, securityTokenInfo });
    }

    @Override
    public User getSessionUser(String securityToken) throws RemoteException {
        // The token is the only argument, and the reply is cast to User without a null check.
        Object o = invokeMethod("getSessionUser", new String[] { String.class.getName() }, new Serializable[] { securityToken });
        return (User) o;
    }

    @Override
    public void destroyUserSession(String securityToken) throws RemoteException {
        // The reply is ignored.
        invokeMethod("destroyUserSession", new String[] { String.class.getName() }, new Serializable[] { securityToken });
    }

    @Override
    public void dumpAllServerThreads(String reason) throws RemoteException {
        // The reason text is the only argument, and nothing is returned.
        invokeMethod("dumpAllServerThreads", new String[] { String.class.getName() }, new Serializable[] { reason });
    }

    @Override
    public boolean isSecurityEnabled() throws RemoteException {
        // Unboxing again: a null reply throws NullPointerException.
        Object o = invokeMethod("isSecurityEnabled");
        return ((Boolean) o).booleanValue();
    }

    @Override
    public String getAuthenticationModuleClassName() throws RemoteException {
        Object o = invokeMethod("getAuthenticationModuleClassName");
        // The class name comes back as a plain String; this proxy loads nothing.
        return (String) o;
    }

    @Override
    public URL[] getAuthenticationModuleURLs() throws RemoteException {
        Object o = invokeMethod("getAuthenticationModuleURLs");
        // The reply is cast to a URL array, which can be serialized because arrays of Serializable
        // URL objects are.
        return (URL[]) o;
    }

    @Override
    public Properties getAuthenticationConfigProperties() throws RemoteException {
        Object o = invokeMethod("getAuthenticationConfigProperties");
        // The reply is cast to Properties, and null passes through.
        return (Properties) o;
    }

    @Override
    public void bringDownCloudLabs(String user, String password) throws LabException, RemoteException {
        // A reply that is a LabException is thrown here. Any other reply, null included, is
        // ignored and the method returns normally.
        Object o = invokeMethod("bringDownCloudLabs", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { user, password });
        if (o instanceof LabException) {
            throw (LabException) o;
        }
    }

    @Override
    public void expandLab(String userName, String password, int proposedMinSize, int proposedMaxSize, int proposedSize, Lab requestor, String provider) throws RemoteException {
        // Three ints are boxed while their type names stay "int", in the order min, max, proposed,
        // matching the parameters; the requestor Lab and the provider follow.
        invokeMethod("expandLab", new String[] { String.class.getName(), String.class.getName(), int.class.getName(), int.class.getName(), int.class.getName(), Lab.class.getName(), String.class.getName() }, new Serializable[] { userName, password, Integer.valueOf(proposedMinSize), Integer.valueOf(proposedMaxSize), Integer.valueOf(proposedSize), requestor, provider });
    }

    @Override
    public void logMessage(ServiceName serviceKey, String messageText) throws RemoteException {
        // The ServiceName comes first, then the text.
        invokeMethod("logMessage", new String[] { ServiceName.class.getName(), String.class.getName() }, new Serializable[] { serviceKey, messageText });
    }

    @Override
    public void remoteInitThisServer(RemoteInitServerClient remoteInitThisServer) throws RemoteException {
        // The client object itself is sent under the RemoteInitServerClient type name.
        invokeMethod("remoteInitThisServer", new String[] { RemoteInitServerClient.class.getName() }, new Serializable[] { remoteInitThisServer });
    }

    @Override
    public Integer getBrokerPort() throws RemoteException {
        Object o = invokeMethod("getBrokerPort");
        // Returned boxed, so a null reply reaches the caller as null instead of failing here as it
        // would in isLocal.
        return (Integer) o;
    }

    @Override
    public String[] getPathfinderDbInfo() throws RemoteException {
        Object o = invokeMethod("getPathfinderDbInfo");
        // The reply is cast to a String array with no length check.
        return (String[]) o;
    }

    @Override
    public String[] getHistoryDBConnectInfo() throws RemoteException {
        Object o = invokeMethod("getHistoryDBConnectInfo");
        // Same as getPathfinderDbInfo: a String array is cast and returned as is.
        return (String[]) o;
    }

    @Override
    public void scheduleTask(IScheduleTask task) throws RemoteException {
        // The cast to Serializable requires the task's class to be Serializable, or
        // ClassCastException is thrown before the call.
        invokeMethod("scheduleTask", new String[] { IScheduleTask.class.getName() }, new Serializable[] { (Serializable) task });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends VSERemotePayload> VSERemoteMessageServer<T> getVSERemoteMessageServer(String key) throws RemoteException {
        Object o = invokeMethod("getVSERemoteMessageServer", new String[] { String.class.getName() }, new Serializable[] { key });
        // The type parameter T is picked by the caller and is not checked against the server's
        // payload type.
        return (VSERemoteMessageServer<T>) o;
    }

    @Override
    public void putVSERemoteMessageServer(String key, VSERemoteMessageClient<? extends VSERemotePayload> vclient) throws RemoteException {
        // The type name is the raw VSERemoteMessageClient class name; the generic argument is not
        // part of it. The client must be Serializable for the cast.
        invokeMethod("putVSERemoteMessageServer", new String[] { String.class.getName(), VSERemoteMessageClient.class.getName() }, new Serializable[] { key, (Serializable) vclient });
    }

    @Override
    public void removeVSERemoteMessageServer(String key, ServiceName vclient) throws RemoteException {
        // The client is identified here by ServiceName, not by the client object passed to
        // putVSERemoteMessageServer.
        invokeMethod("removeVSERemoteMessageServer", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { key, vclient });
    }

    @Override
    public ComponentBeanEx getLiveWorkstation(String key) throws Exception {
        Object o = invokeMethod("getLiveWorkstation", new String[] { String.class.getName() }, new Serializable[] { key });
        // Like getCoordinatorServer, the reply goes to throwException before the cast, and the
        // method declares Exception.
        throwException(o);
        return (ComponentBeanEx) o;
    }

    @Override
    public void putLiveWorkstation(ComponentBeanEx liveServerWorkstation) throws RemoteException, TestRunException {
        // The bean is the only argument, and the reply goes through throwTestRunException.
        Object o = invokeMethod("putLiveWorkstation", new String[] { ComponentBeanEx.class.getName() }, new Serializable[] { liveServerWorkstation });
        throwTestRunException(o);
    }

    @Override
    public void removeLiveWorkstation(ComponentBeanEx liveServerWorkstation) throws RemoteException {
        // Removal sends the whole bean rather than a key, and the reply is ignored.
        invokeMethod("removeLiveWorkstation", new String[] { ComponentBeanEx.class.getName() }, new Serializable[] { liveServerWorkstation });
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<StringGeneratorPattern> getBuiltInPatterns() throws RemoteException {
        Object o = invokeMethod("getBuiltInPatterns");
        // The unchecked cast does not check the element type.
        return (List<StringGeneratorPattern>) o;
    }

    @Override
    public String getLisaVersion() throws RemoteException {
        // This and the following String getters each send only a method name and cast the reply.
        Object o = invokeMethod("getLisaVersion");
        return (String) o;
    }

    @Override
    public String getLisaConsoleUrl() throws RemoteException {
        Object o = invokeMethod("getLisaConsoleUrl");
        return (String) o;
    }

    @Override
    public String getOsName() throws RemoteException {
        Object o = invokeMethod("getOsName");
        return (String) o;
    }

    @Override
    public String getIPAddress() throws RemoteException {
        Object o = invokeMethod("getIPAddress");
        return (String) o;
    }

    @Override
    public String getRegistryPort() throws RemoteException {
        Object o = invokeMethod("getRegistryPort");
        return (String) o;
    }

    @Override
    public String getJavaVersion() throws RemoteException {
        Object o = invokeMethod("getJavaVersion");
        return (String) o;
    }

    @Override
    public long getRegistryUptime() throws RemoteException {
        Object o = invokeMethod("getRegistryUptime");
        // Unboxing the Long: a null reply throws NullPointerException.
        return ((Long) o).longValue();
    }

    @Override
    public long getStartTime() throws RemoteException {
        Object o = invokeMethod("getStartTime");
        // Same unboxing as getRegistryUptime.
        return ((Long) o).longValue();
    }

    @Override
    public RegistryBean getMetaData() throws RemoteException {
        Object o = invokeMethod("getMetaData");
        // The reply is cast to RegistryBean.
        return (RegistryBean) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics() throws RemoteException {
        Object o = invokeMethod("getAllMetrics");
        // The nested map is String to ServiceName to metric name to Number; the unchecked cast
        // checks none of these levels.
        return (Map<String, Map<ServiceName, Map<String, Number>>>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics(int intkey) throws RemoteException {
        // The int key is boxed and typed "int". That type name is the only thing telling this call
        // apart from the no-argument getAllMetrics.
        Object o = invokeMethod("getAllMetrics", new String[] { int.class.getName() }, new Serializable[] { Integer.valueOf(intkey) });
        return (Map<String, Map<ServiceName, Map<String, Number>>>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<IResourceGroup> getAvailableResourceGroups() throws RemoteException {
        // The list cast is unchecked.
        Object o = invokeMethod("getAvailableResourceGroups");
        return (List<IResourceGroup>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<IResource> getResourcesForGroups(List<String> resourceGroups, IResource.ResourceTypes resourceType) throws RemoteException {
        // The caller's list must be Serializable (an ArrayList is), or the cast fails before the
        // call. The type name sent is the List interface name, not the list's class.
        Object o = invokeMethod("getResourcesForGroups", new String[] { List.class.getName(), IResource.ResourceTypes.class.getName() }, new Serializable[] { (Serializable) resourceGroups, resourceType });
        return (List<IResource>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getAvailableSeBrowserTypes() throws RemoteException, LisaException {
        Object o = invokeMethod("getAvailableSeBrowserTypes");
        // The reply goes through throwLisaException before the unchecked cast, which is why
        // LisaException is declared.
        throwLisaException(o);
        return (List<String>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ComponentBeanEx> getLiveWorkstations() throws RemoteException {
        // The unchecked list cast is the same as in getLiveAgents.
        Object o = invokeMethod("getLiveWorkstations");
        return (List<ComponentBeanEx>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ComponentBeanEx> getLiveAgents() throws RemoteException {
        Object o = invokeMethod("getLiveAgents");
        return (List<ComponentBeanEx>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, IAgentInfo> getWorkstations() throws RemoteException {
        // The map cast is unchecked; the keys are Strings.
        Object o = invokeMethod("getWorkstations");
        return (Map<String, IAgentInfo>) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, IAgentInfo> getAgents() throws RemoteException {
        Object o = invokeMethod("getAgents");
        return (Map<String, IAgentInfo>) o;
    }

    @Override
    public void sendComponentToDradis(Object bean) throws RemoteException {
        // Whatever the bean's class, the type name sent is java.lang.Object, and the bean must be
        // Serializable for the cast.
        invokeMethod("sendComponentToDradis", new String[] { Object.class.getName() }, new Serializable[] { (Serializable) bean });
    }

    @Override
    public void sendEventsToDradis(List<ComponentEventsBean> eventsBeans) throws RemoteException {
        // The list is cast to Serializable and typed as java.util.List.
        invokeMethod("sendEventsToDradis", new String[] { List.class.getName() }, new Serializable[] { (Serializable) eventsBeans });
    }

    @Override
    public void sendMetricsToDradis(List<ComponentMetricsBean> metricsBeans) throws RemoteException {
        // Same as sendEventsToDradis, for metrics beans.
        invokeMethod("sendMetricsToDradis", new String[] { List.class.getName() }, new Serializable[] { (Serializable) metricsBeans });
    }

    @Override
    public void sendAccessEventToDradis(String securityToken, String username, String userDomain, String resource, String action, List<String> applicatons, When when) throws RemoteException {
        // Seven values in parameter order. The application list is cast to Serializable, and the
        // When value needs no cast, so it is Serializable by its declared type.
        invokeMethod("sendAccessEventToDradis", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), List.class.getName(), When.class.getName() }, new Serializable[] { securityToken, username, userDomain, resource, action, (Serializable) applicatons, when });
    }

    @Override
    public void sendAccessEventToDradis(AccessEventLogBeanEx bean) throws RemoteException {
        // The one-bean overload, told apart from the seven-argument one by its
        // AccessEventLogBeanEx type name.
        invokeMethod("sendAccessEventToDradis", new String[] { AccessEventLogBeanEx.class.getName() }, new Serializable[] { bean });
    }

    @Override
    public String getMapValue(String key, String property) throws RemoteException {
        // The map methods all take the key first and the property second.
        Object o = invokeMethod("getMapValue", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { key, property });
        return (String) o;
    }

    @Override
    public String putMapValue(String key, String property, String value) throws RemoteException {
        // The value is the third String, and the registry's String reply is returned as is.
        Object o = invokeMethod("putMapValue", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { key, property, value });
        return (String) o;
    }

    @Override
    public String removeMapValue(String key, String property) throws RemoteException {
        Object o = invokeMethod("removeMapValue", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { key, property });
        // Takes the same two arguments as getMapValue, under a different method name.
        return (String) o;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getAllMapValues(String key) throws RemoteException {
        Object o = invokeMethod("getAllMapValues", new String[] { String.class.getName() }, new Serializable[] { key });
        // Returns every property under the key; the map cast is unchecked.
        return (Map<String, String>) o;
    }
}
