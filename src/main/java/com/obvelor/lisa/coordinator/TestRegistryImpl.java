/*
 * Runs the registry server: coordinator servers, simulator servers and virtual service
 * environments attach to it under a lab, and clients look them up through it. Each kind lives in a
 * map from lab name to a map from service name to server, watched by its own Monitor. putServer
 * and removeServer keep those maps and the lab membership list in step, and lookups go through
 * serversIn (keys of the form "url@lab") or findServer. With security on,
 * authenticateAndAuthorizeUser records each user who passes in authenticatedUserIds, and
 * sessionUser consumes that record when a session is created, taking the grants from the ACL
 * manager. Dashboard forwarding happens only when a dashboard URL is configured. main builds the
 * service name, constructs the registry (user cache, default lab, pulse, registration), installs
 * the shutdown hook and only then starts the database, validation service and web server.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.ACLHelperImpl;
import com.obvelor.lisa.acl.internal.ITKOAuthenticationModule;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.dradis.DradisClient;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.net.CTSClient;
import com.obvelor.lisa.net.CoordinatorBridgeClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.report.db.InternalDatabase;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.lisa.utils.PersistentMapImpl;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.vse.remote.VSERemoteMessageClient;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.Monitor;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.Utilities;
import com.obvelor.util.license.ILicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The registry server: coordinator servers, simulator servers and virtual service environments
 * register with it (by lab), and clients (workstations, test runners, service managers) find them
 * through it. It also holds the user sessions of the security layer, the site properties, the
 * continuous validation service and the forwarding to the Enterprise Dashboard.
 * <p>
 * Started with {@link #main(String[])} like CoordinatorServerImpl and SimulatorServerImpl; its
 * service name defaults to {@link TestRegistry#DEF_REGISTRY_TARGET}.
 */
public class TestRegistryImpl extends LisaServerObjectImpl implements TestRegistry, PulseCallback, LisaServerObject {

    static final Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.TestRegistryImpl");

    /**
     * Audit entries go to their own log category, so logging configuration can route them apart
     * from the registry's log.
     */
    private static final Log auditLog = LogFactory.getLog("com.obvelor.lisa.acl.AuditLog");

    private static final String APP_NAME_REGISTRY = "Registry";

    /**
     * Passed to Environment, to RemoteInitServerImpl.checkForRemoteInit and to
     * NetConstants.getDefaultPort, so the same id selects the registry's settings and default
     * port.
     */
    private static final int APP_ID_REGISTRY = 3;

    /** Service name of the continuous validation service, a child of the registry's name. */
    private static final String CVS_SERVICE_NAME = "CVS";

    private static final String REGISTRY_MAX_USER_LIFETIME_SECONDS = "registry.max.user.lifetime.seconds";
    /**
     * In seconds; the constructor turns it into milliseconds, so the default of 1200 becomes
     * 1,200,000 ms.
     */
    private static final int DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS = 1200;

    /** Service name (URL) of the Enterprise Dashboard the registry forwards to; unset for none. */
    private static final String DRADIS_URL_PROP = "lisa.enterprisedashboard.url";

    /** The authentication module clients use; the standard one checks the registry's users. */
    private static final String AUTH_MODULE_CLASS_PROP = "lisa.acl.auth.module.class";
    /** Comma separated class path (URLs) of the authentication module. */
    private static final String AUTH_MODULE_CLASSPATH_PROP = "lisa.acl.auth.module.classpath";
    /**
     * getAuthenticationConfigProperties hands clients every property starting with this prefix.
     * That includes the module class and class path properties above, since they share the prefix.
     */
    private static final String AUTH_CONFIG_PREFIX = "lisa.acl.auth.";

    /** Activity name of authentication attempts in the audit log. */
    private static final String AUTHENTICATE_ACTIVITY = "AUTHENTICATE";

    /**
     * With security on, the runtime user (see LisaSecurityManager.authenticateDefaultRuntimeUser)
     * may open sessions without a password only if the registry also sets lisa.acl.use.runtime;
     * its grants are still those of the registry's users file.
     */
    private static final String USE_RUNTIME_USER_PROP = "lisa.acl.use.runtime";
    /**
     * The id given to a caller who names no user while security is off. With security on it is the
     * one id that sessionUser may let through without authentication.
     */
    private static final String RUNTIME_USER_ID = ACLHelperImpl.DEFAULT_RUNTIME_USER_ID;

    /**
     * -n / --name. main passes the value through TestExec.lookupLisaPropsValue before using it as
     * the registry's name.
     */
    private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", "the name of this registry");
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
        new CmdLineArgument.Help(), NAME
    });

    /**
     * Set once by the constructor and also published as the lisa.registryName system property.
     */
    private ServiceName name;
    /**
     * The moment this object was built. getRegistryUptime counts from here, while getStartTime
     * reports the JVM's start, so the two can differ.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * A synchronized list still needs its lock held while it is iterated or searched, so every
     * compound use below is wrapped in synchronized (labs).
     */
    private final List<Lab> labs = Collections.synchronizedList(new ArrayList<Lab>());

    /** lab name -> (service name -> server), one map per kind of server */
    private final Map<String, Map<ServiceName, LisaServerObject>> coordServers = new ConcurrentHashMap<String, Map<ServiceName, LisaServerObject>>();
    private final Map<String, Map<ServiceName, LisaServerObject>> simServers = new ConcurrentHashMap<String, Map<ServiceName, LisaServerObject>>();
    private final Map<String, Map<ServiceName, LisaServerObject>> vseServers = new ConcurrentHashMap<String, Map<ServiceName, LisaServerObject>>();

    /**
     * One Monitor per kind of server, built over the same map and lab list that putServer,
     * removeServer and serviceReset change.
     */
    private final Monitor coordMonitor = new Monitor(new LabServerMonitor(coordServers, labs, this), 16);
    private final Monitor simMonitor = new Monitor(new LabServerMonitor(simServers, labs, this), 16);
    private final Monitor vseMonitor = new Monitor(new LabServerMonitor(vseServers, labs, this), 16);

    /** component name -> live workstation */
    private final Map<String, LiveWorkstationMonitoredObject> liveWorkstations = new ConcurrentHashMap<String, LiveWorkstationMonitoredObject>();
    /**
     * Workstations are watched with 60000 ms in putLiveWorkstation, not the 30000 ms used for
     * servers.
     */
    private final Monitor workstationMonitor = new Monitor(new LiveWorkstationMonitor(liveWorkstations, this), 16);

    private final Map<String, VSERemoteMessageClient<? extends VSERemotePayload>> vseRemoteMessageServers =
        new ConcurrentHashMap<String, VSERemoteMessageClient<? extends VSERemotePayload>>();
    /**
     * Remote message servers are kept outside the lab maps: they are keyed by the caller's string
     * and have no lab membership.
     */
    private final Monitor vseRemoteMessageMonitor = new Monitor(new HashMonitor(vseRemoteMessageServers), 16);

    /** run name -> receiver of a test run staged locally in a workstation */
    private final Map<String, CoordinatorDataReceiver> localRuns = new ConcurrentHashMap<String, CoordinatorDataReceiver>();

    /**
     * Two threads run every task given to scheduleTask; shutdownRegistry stops them.
     */
    private final ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(2);

    private final ACLManager aclManager = new ACLManager();

    /** Ids of the users who passed authentication with this registry and have opened no session since. */
    private final java.util.Set<String> authenticatedUserIds = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Null until startServices creates it, and null again if that fails, so
     * getContinuousValidationService may return null.
     */
    private CTSClient cvs;

    /**
     * Stays null unless lisa.enterprisedashboard.url is set, and each send method returns at once
     * when it is null.
     */
    private DradisClient dradis;

    public TestRegistryImpl(ServiceName name) throws RemoteException {
        super();
        this.name = name;
        // Published so that code in this JVM reading lisa.registryName sees this registry.
        System.setProperty("lisa.registryName", name.toString());

        int userCacheMaxLifetime = StrUtil.safeIntValue(Environment.getProperty(REGISTRY_MAX_USER_LIFETIME_SECONDS),
                DEFAULT_REGISTRY_MAX_USER_LIFETIME_SECONDS);
        cat.info("user cache initialized with timeout seconds " + userCacheMaxLifetime);
        // Sessions depend on this cache; userCache() throws RemoteException if it was never set
        // up.
        LisaSecurityManager.initializeUserCache(userCacheMaxLifetime * 1000L);

        // Gives the lab list a default lab before any server attaches. labOf maps an empty lab
        // name to that lab.
        LabUtils.createAndAddLab(Lab.DEFAULT, labs);

        String dradisUrl = Environment.getProperty(DRADIS_URL_PROP);
        if (!StrUtil.isEmpty(dradisUrl)) {
            dradis = new DradisClient(dradisUrl);
        }

        // pulse() is called at the interval from lisa.registry.pulseInterval, falling back to 30.
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.registry.pulseInterval"), 30));

        // Registration happens last, after the fields, cache and default lab are ready;
        // ScheduleManager then gets this instance through its static field.
        register();
        ScheduleManager.registry = this;
    }

    // ------------------------------------------------------------------ identity

    @Override
    public String getName() {
        return name.getFullURL();
    }

    @Override
    public String getKeyName() {
        String host = name.getHost();
        try {
            // InetAddress throws UnknownHostException, an IOException, when the name can't be
            // resolved, and the host is then kept as given. The key reads "name@host:port" with
            // the port taken from the service name.
            host = InetAddress.getByName(host).getCanonicalHostName();
        } catch (IOException e) {
            // keep the host as given
        }
        return name.getName() + "@" + host + ":" + name.getPort();
    }

    @Override
    public ServiceName getServiceName() throws RemoteException {
        return name;
    }

    @Override
    public RegistryClient getClient() throws RemoteException {
        return new RegistryClient(getServiceName());
    }

    @Override
    public ServiceName getRegistry() throws RemoteException {
        return getServiceName();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    // ------------------------------------------------------------------ labs

    @Override
    public List<Lab> getLabs() {
        synchronized (labs) {
            // A copy is returned, so callers can iterate it without holding the lock while servers
            // attach or leave.
            return new ArrayList<Lab>(labs);
        }
    }

    @Override
    public List<String> getLabNames() {
        List<String> names = new ArrayList<String>();
        for (Lab lab : getLabs()) {
            // Names are added depth first, each lab before its children: a lab A with child B
            // gives A's fully qualified name, then B's.
            addLabNames(lab, names);
        }
        return names;
    }

    private static void addLabNames(Lab lab, List<String> names) {
        names.add(lab.getFullyQualifiedName());
        for (Lab child : lab.getChildLabs()) {
            addLabNames(child, names);
        }
    }

    @Override
    public Lab getLab(LabKey labKey) {
        synchronized (labs) {
            return LabUtils.getLab(labKey, labs);
        }
    }

    @Override
    public Lab getLab(String name) {
        synchronized (labs) {
            return LabUtils.getLab(name, labs);
        }
    }

    @Override
    public void putLab(Lab lab) {
        synchronized (labs) {
            LabUtils.putLab(lab, labs);
        }
    }

    @Override
    public void removeLab(String name) {
        synchronized (labs) {
            LabUtils.removeLab(name, labs);
        }
    }

    @Override
    public void removeLab(LabKey lab) {
        synchronized (labs) {
            LabUtils.removeLab(lab, labs);
        }
    }

    /**
     * No cloud provider is configured in this registry, so there are no runnable (cloud) labs.
     */
    @Override
    public boolean isCloudEnabled() {
        return false;
    }

    @Override
    public Collection<Lab> getRunnableLabList() {
        return new ArrayList<Lab>();
    }

    @Override
    public Lab startRunnableLab(LabKey lab) throws RemoteException {
        throw new RemoteException("No cloud provider is configured in registry " + getName() + "; can't start lab " + lab);
    }

    @Override
    public void killRunnableLab(LabKey lab) throws RemoteException {
        throw new RemoteException("No cloud provider is configured in registry " + getName() + "; can't kill lab " + lab);
    }

    @Override
    public void bringDownCloudLabs(String user, String password) throws LabException, RemoteException {
        // The credentials are still checked, so a bad password raises AuthenticationException even
        // though nothing is brought down.
        authenticateAndAuthorizeUser(user, password);
        cat.info("No cloud labs to bring down");
    }

    @Override
    public void expandLab(String userName, String password, int proposedMinSize, int proposedMaxSize, int proposedSize, Lab requestor, String provider)
            throws RemoteException {
        User user = authenticateAndAuthorizeUser(userName, password);
        // The activity check comes first, so an unauthorized user gets a SecurityException rather
        // than the no-provider error. The audit entry carries the requesting lab and the provider.
        if (!user.canPerformActivity(ITKOActivity.CLOUD_EXPAND_LABS, AuditLog.getAuditLog(user, ITKOActivity.CLOUD_EXPAND_LABS, String.valueOf(requestor), provider))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.CLOUD_EXPAND_LABS));
        }
        throw new RemoteException("No cloud provider " + provider + " is configured in registry " + getName());
    }

    // ------------------------------------------------------------------ servers by lab

    private static String key(ServiceName sn, String lab) {
        // A server with full URL u attached in lab "QA" gets the key "u@QA". Within one lab the
        // URL is unique, so the key is too.
        return sn.getFullURL() + "@" + lab;
    }

    private static String labOf(String labName) {
        // Null or empty lab names map to the default lab, so servers that attach and later leave
        // without naming a lab meet in the same map entry.
        return StrUtil.isEmpty(labName) ? Lab.DEFAULT : labName;
    }

    /**
     * Returns the servers of a kind, keyed by "url@lab".
     *
     * @param labName the lab, or null for all labs
     */
    private static Map<String, LisaServerObject> serversIn(Map<String, Map<ServiceName, LisaServerObject>> servers, String labName) {
        Map<String, LisaServerObject> result = new LinkedHashMap<String, LisaServerObject>();
        for (Map.Entry<String, Map<ServiceName, LisaServerObject>> lab : servers.entrySet()) {
            // labName is compared as given, not passed through labOf, and null means every lab.
            if (labName != null && !labName.equals(lab.getKey())) {
                continue;
            }
            for (Map.Entry<ServiceName, LisaServerObject> e : lab.getValue().entrySet()) {
                result.put(key(e.getKey(), lab.getKey()), e.getValue());
            }
        }
        return result;
    }

    /**
     * Finds a server by "url@lab", by URL or by short name (optionally with @lab). A URL naming
     * this host by another name than the server registered under (localhost, 127.0.0.1 or the
     * host's name) finds the same server.
     */
    private static LisaServerObject findServer(Map<String, Map<ServiceName, LisaServerObject>> servers, String key) {
        if (key == null) {
            return null;
        }
        // A lab is picked out only when the key holds "@"; otherwise every lab is searched.
        String lab = key.contains("@") ? LabUtils.getOrMakeLabName(key) : null;
        String server = LabUtils.parseServerName(key);
        // A key given as a URL is parsed, so it can also match by protocol, port, name and same
        // host.
        ServiceName named = server.contains("://") ? new ServiceName(server) : null;
        for (Map.Entry<String, Map<ServiceName, LisaServerObject>> e : servers.entrySet()) {
            if (lab != null && !lab.equals(e.getKey())) {
                continue;
            }
            for (Map.Entry<ServiceName, LisaServerObject> s : e.getValue().entrySet()) {
                ServiceName sn = s.getKey();
                // The first server that matches wins. Without a lab, two servers with the same
                // short name in different labs are decided by the map's iteration order.
                if (sn.getFullURL().equals(server) || sn.getName().equals(server) || sn.toString().equals(server)
                        || (named != null && named.getProtocol().equals(sn.getProtocol()) && named.getPort() == sn.getPort()
                            && named.getName().equals(sn.getName()) && sameHost(named.getHost(), sn.getHost()))) {
                    return s.getValue();
                }
            }
        }
        return null;
    }

    /** Whether two host names name the same host: alike, or both this host. */
    private static boolean sameHost(String a, String b) {
        // The case-insensitive check runs first, so "LOCALHOST" and "localhost" match without
        // asking NetConstants.
        return a.equalsIgnoreCase(b) || (NetConstants.isThisHost(a) && NetConstants.isThisHost(b));
    }

    private void putServer(Map<String, Map<ServiceName, LisaServerObject>> servers, Monitor monitor, String labName,
                           LisaServerObject client, int appId) throws RemoteException {
        String lab = labOf(labName);
        ServiceName sn = client.getServiceName();
        // one atomic step, so servers attaching at the same moment share the lab's map
        Map<ServiceName, LisaServerObject> inLab = servers.computeIfAbsent(lab, k -> new ConcurrentHashMap<ServiceName, LisaServerObject>());
        // A server attaching again under the same service name replaces its old client, and the
        // old client is taken off the monitor so only the current one is watched.
        LisaServerObject old = inLab.put(sn, client);
        if (old != null) {
            monitor.unMonitorObject(old);
        }
        // Every client passed here has to be a com.obvelor.util.MonitoredObject, or the cast
        // throws ClassCastException.
        monitor.monitorObject((com.obvelor.util.MonitoredObject) client, 30000L);

        synchronized (labs) {
            Lab theLab = LabUtils.getLab(lab, labs);
            // An unknown lab name creates the lab, so attaching is also how new labs appear.
            if (theLab == null) {
                theLab = LabUtils.createAndAddLab(lab, labs);
            }
            LabMemberImpl member = new LabMemberImpl();
            member.setName(sn.getName());
            member.setServiceName(sn);
            member.setIp(sn.getHost());
            member.setPort(sn.getPort());
            // appId is whatever the caller passes: 2 for coordinator servers, 1 for simulators and
            // 8 for virtual service environments.
            member.setAppId(appId);
            theLab.addLabMember(member);
        }
        cat.info("Attached " + key(sn, lab) + " to registry " + getName());
    }

    private void removeServer(Map<String, Map<ServiceName, LisaServerObject>> servers, Monitor monitor, String labName, ServiceName sn) {
        String lab = labOf(labName);
        Map<ServiceName, LisaServerObject> inLab = servers.get(lab);
        LisaServerObject old = inLab == null ? null : inLab.remove(sn);
        // If nothing was attached under that name, only a warning is logged; the monitor and the
        // lab members are left as they are.
        if (old == null) {
            cat.warn("Asked to remove " + key(sn, lab) + ", which isn't attached");
            return;
        }
        monitor.unMonitorObject(old);
        synchronized (labs) {
            Lab theLab = LabUtils.getLab(lab, labs);
            if (theLab != null) {
                // The member list is copied so members can be removed while it is walked. Matching
                // is by short name only, so every member of the lab with that name is dropped.
                for (LabMember member : new ArrayList<LabMember>(theLab.getLabMembers())) {
                    if (member.getName().equals(sn.getName())) {
                        theLab.removeLabMember(member);
                    }
                }
            }
        }
        cat.info("Removed " + key(sn, lab) + " from registry " + getName());
    }

    /**
     * The resources of a type a user may use, or null if he isn't restricted (or security is off).
     */
    private List<IResource> resourcesOf(String userId, IResource.ResourceTypes type) {
        // Null means no filtering: either no user was named or security is off.
        if (userId == null || !isSecurityEnabled()) {
            return null;
        }
        try {
            return aclManager.getAuthorizations(userId).getGrantedResourcesByType(type);
        } catch (AuthenticationException e) {
            // A user whose grants can't be read gets an empty list rather than null, so he isn't
            // treated as unrestricted.
            return new ArrayList<IResource>();
        }
    }

    // ------------------------------------------------------------------ coordinator servers

    @Override
    public Map<String, CoordinatorServer> getCoordinatorServers(String user) {
        List<IResource> resources = resourcesOf(user, IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
        Map<String, CoordinatorServer> result = new LinkedHashMap<String, CoordinatorServer>();
        for (Map.Entry<String, LisaServerObject> e : serversIn(coordServers, null).entrySet()) {
            String key = e.getKey();
            // Each "url@lab" key is split into its server and lab parts so the user's granted
            // resources can be checked against both.
            if (LisaSecurityManager.isResourceAuthorized(LabUtils.parseServerName(key), LabUtils.getOrMakeLabName(key), resources)) {
                result.put(key, (CoordinatorServer) e.getValue());
            }
        }
        return result;
    }

    @Override
    public List<String> getCoordinatorServersAvailableToStage(String user) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, CoordinatorServer> e : getCoordinatorServers(user).entrySet()) {
            try {
                // A server counts as available only with capacity above zero. A server whose
                // capacity can't be read is left out with a warning.
                if (e.getValue().getAvailableCapacity() > 0) {
                    result.add(e.getKey());
                }
            } catch (Exception ex) {
                cat.warn("Couldn't get the capacity of " + e.getKey(), ex);
            }
        }
        return result;
    }

    /**
     * With no server named (null, empty or "auto"), a coordinator server with room for a test, or
     * null if there is none.
     */
    @Override
    public CoordinatorServer getCoordinatorServer(String coordKey) {
        // With no server named, the first key in iteration order with free capacity is used. The
        // null user means no resource filtering.
        if (StrUtil.isEmpty(coordKey) || CoordinatorServer.AUTO_CS_NAME.equals(coordKey)) {
            List<String> available = getCoordinatorServersAvailableToStage(null);
            return available.isEmpty() ? null : getCoordinatorServers(null).get(available.get(0));
        }
        return (CoordinatorServer) findServer(coordServers, coordKey);
    }

    /**
     * The archive's metadata doesn't narrow the choice: the server is the one named.
     */
    @Override
    public CoordinatorServer getCoordinatorServer(String coordKey, ModelArchiveInfo metadata) {
        return getCoordinatorServer(coordKey);
    }

    @Override
    public void putCoordinatorServer(String labName, CoordinatorServerClient client) throws RemoteException, TestRunException {
        putServer(coordServers, coordMonitor, labName, client, 2);
    }

    @Override
    public void removeCoordinatorServer(String labName, ServiceName coordinatorKey) {
        removeServer(coordServers, coordMonitor, labName, coordinatorKey);
    }

    @Override
    public void removeCoordinatorServer(String labName, ServiceName coordinatorKey, ComponentMetricsBean coordinatorValue) {
        removeCoordinatorServer(labName, coordinatorKey);
        // The server is removed first, then its final metrics are sent stamped with the current
        // time as the last end time.
        sendFinalMetrics(coordinatorValue);
    }

    private void sendFinalMetrics(ComponentMetricsBean bean) {
        // A null bean sends nothing.
        if (bean != null) {
            bean.setLastEndTime(DradisDateUtils.format(new Date()));
            List<ComponentMetricsBean> beans = new ArrayList<ComponentMetricsBean>();
            beans.add(bean);
            sendMetricsToDradis(beans);
        }
    }

    // ------------------------------------------------------------------ simulators

    @Override
    public Map<String, SimulatorServer> getSimulators(String labName) {
        Map<String, SimulatorServer> result = new LinkedHashMap<String, SimulatorServer>();
        for (Map.Entry<String, LisaServerObject> e : serversIn(simServers, labName).entrySet()) {
            result.put(e.getKey(), (SimulatorServer) e.getValue());
        }
        return result;
    }

    @Override
    public SimulatorServer getSimulator(String simKey) {
        return (SimulatorServer) findServer(simServers, simKey);
    }

    @Override
    public void putSimulator(String labName, SimulatorServerClient simServerClient) throws RemoteException, TestRunException {
        putServer(simServers, simMonitor, labName, simServerClient, 1);
    }

    @Override
    public void removeSimulator(String labName, ServiceName sn) {
        removeServer(simServers, simMonitor, labName, sn);
    }

    @Override
    public void removeSimulator(String labName, ServiceName sn, ComponentMetricsBean value) {
        removeSimulator(labName, sn);
        sendFinalMetrics(value);
    }

    /**
     * Spreads a load over the simulators of the coordinator server's lab, filling the ones with
     * the most free capacity first.
     *
     * @param load the number of virtual users
     * @param csKey the coordinator server as "url@lab"
     * @param config the configuration of the test (its resource groups may narrow the simulators)
     * @return simulator URL -> number of virtual users
     * @throws TestRunException if the lab's simulators haven't room for the load
     */
    @Override
    public Map<String, Integer> findSimulatorsForLoad(Integer load, String csKey, Configuration config) throws TestRunException {
        // The lab comes from the coordinator server's key, so only simulators in that lab are
        // considered.
        String lab = LabUtils.getOrMakeLabName(csKey);
        List<IResource> resources = null;
        try {
            resources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, config, false);
        } catch (Exception e) {
            // If the resource groups can't be read, resources stays null, the value that
            // resourcesOf uses for an unrestricted user.
            cat.warn("Couldn't read the resource groups of the configuration", e);
        }
        List<Map.Entry<String, Integer>> free = new ArrayList<Map.Entry<String, Integer>>();
        for (Map.Entry<String, SimulatorServer> e : getSimulators(lab).entrySet()) {
            // Result keys are simulator names without "@lab", since every one of them is in the
            // same lab.
            String sim = LabUtils.parseServerName(e.getKey());
            if (!LisaSecurityManager.isResourceAuthorized(sim, lab, resources)) {
                continue;
            }
            try {
                int capacity = e.getValue().getAvailableCapacity();
                if (capacity > 0) {
                    free.add(new java.util.AbstractMap.SimpleEntry<String, Integer>(sim, Integer.valueOf(capacity)));
                }
            } catch (RemoteException ex) {
                cat.warn("Couldn't get the capacity of simulator " + e.getKey(), ex);
            }
        }
        // Sorted by free capacity, largest first. The sort is stable, so ties keep getSimulators
        // order.
        Collections.sort(free, new java.util.Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        // A null load counts as zero and gives an empty map without error.
        int left = load == null ? 0 : load.intValue();
        for (Map.Entry<String, Integer> e : free) {
            if (left <= 0) {
                break;
            }
            // For a load of 10 with capacities B=8 and A=4, B takes 8 and A takes 2, giving {B=8,
            // A=2}. For a load of 15, 3 would be left over and the exception below is thrown.
            int take = Math.min(left, e.getValue().intValue());
            result.put(e.getKey(), Integer.valueOf(take));
            left -= take;
        }
        if (left > 0) {
            throw new TestRunException("Not enough simulator capacity in lab " + lab + " for " + load + " virtual users ("
                    + left + " more needed)", null);
        }
        return result;
    }

    /**
     * Checks that the licence allows the number of resources requested, counting those the
     * attached simulators already run. Without a licence there is no room.
     */
    @Override
    public void confirmLicenseRoom(int numRequested) throws TestRunException {
        ILicense license = Environment.getLicense(false);
        if (license == null) {
            throw new TestRunException("No licence is loaded in registry " + getName(), null);
        }
        int max = license.getMaxResources();
        // A negative maximum means the licence sets no limit.
        if (max < 0) {
            return;
        }
        int inUse = 0;
        for (SimulatorServer sim : getSimulators(null).values()) {
            try {
                // Every non-null simulator client on every attached simulator server counts as one
                // resource in use, whatever its lab. An unreachable server adds nothing.
                for (com.obvelor.lisa.net.SimulatorClient s : sim.getSimulators()) {
                    if (s != null) {
                        inUse++;
                    }
                }
            } catch (RemoteException e) {
                cat.warn("Couldn't count the simulators running in " + sim, e);
            }
        }
        // With a maximum of 10 and 7 in use, a request for 3 passes (exactly 10) and a request for
        // 4 fails (11).
        if (inUse + numRequested > max) {
            throw new TestRunException("The licence allows " + max + " " + license.getMaxResourcesLabel() + "; "
                    + inUse + " are in use and " + numRequested + " more were requested", null);
        }
    }

    // ------------------------------------------------------------------ virtual service environments

    @Override
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(String labName) {
        Map<String, VirtualServiceEnvironment> result = new LinkedHashMap<String, VirtualServiceEnvironment>();
        for (Map.Entry<String, LisaServerObject> e : serversIn(vseServers, labName).entrySet()) {
            // Keys lose their "@lab", so with labName null, two environments with the same URL in
            // different labs share one key and the later one wins.
            result.put(LabUtils.parseServerName(e.getKey()), (VirtualServiceEnvironment) e.getValue());
        }
        return result;
    }

    @Override
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab() {
        // Keeps the "url@lab" keys, so environments with the same URL in different labs stay
        // apart.
        Map<String, VirtualServiceEnvironment> result = new LinkedHashMap<String, VirtualServiceEnvironment>();
        for (Map.Entry<String, LisaServerObject> e : serversIn(vseServers, null).entrySet()) {
            result.put(e.getKey(), (VirtualServiceEnvironment) e.getValue());
        }
        return result;
    }

    @Override
    public VirtualServiceEnvironment getVirtualServiceEnvironment(String vseKey) {
        return (VirtualServiceEnvironment) findServer(vseServers, vseKey);
    }

    @Override
    public void putVirtualServiceEnvironment(String labName, VSEClient vm) throws RemoteException, TestRunException {
        putServer(vseServers, vseMonitor, labName, vm, 8);
    }

    @Override
    public void removeVirtualServiceEnvironment(String labName, ServiceName vm) {
        removeServer(vseServers, vseMonitor, labName, vm);
    }

    @Override
    public void removeVirtualServiceEnvironment(String labName, ServiceName vm, ComponentMetricsBean vr) {
        removeVirtualServiceEnvironment(labName, vm);
        sendFinalMetrics(vr);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends VSERemotePayload> VSERemoteMessageServer<T> getVSERemoteMessageServer(String key) {
        // The stored client is handed back as the server type the caller asks for, and its payload
        // type is not checked.
        return (VSERemoteMessageServer<T>) vseRemoteMessageServers.get(key);
    }

    @Override
    public void putVSERemoteMessageServer(String key, VSERemoteMessageClient<? extends VSERemotePayload> vclient) {
        // Putting under a key that is already used replaces the client and takes the old one off
        // the monitor.
        VSERemoteMessageClient<? extends VSERemotePayload> old = vseRemoteMessageServers.put(key, vclient);
        if (old != null) {
            vseRemoteMessageMonitor.unMonitorObject(old);
        }
        vseRemoteMessageMonitor.monitorObject(vclient, 30000L);
    }

    @Override
    public void removeVSERemoteMessageServer(String key, ServiceName vclient) {
        // Removal is by key alone; the service name argument plays no part.
        VSERemoteMessageClient<? extends VSERemotePayload> old = vseRemoteMessageServers.remove(key);
        if (old != null) {
            vseRemoteMessageMonitor.unMonitorObject(old);
        }
    }

    // ------------------------------------------------------------------ local runs

    @Override
    public CoordinatorBridge registerLocalRun(String runName) throws RemoteException {
        CoordinatorDataReceiver receiver = new CoordinatorDataReceiver(getServiceName(), runName);
        localRuns.put(runName, receiver);
        // The returned bridge points at the receiver's own service name, which runs alongside this
        // registry's name.
        return new CoordinatorBridgeClient(receiver.getServiceName());
    }

    @Override
    public void unregisterLocalRun(String runName) throws RemoteException {
        CoordinatorDataReceiver receiver = localRuns.remove(runName);
        // An unknown run name does nothing. A known one is removed from the map before its
        // receiver is deregistered.
        if (receiver != null) {
            receiver.deregister();
        }
    }

    /**
     * Finds a running coordinator by its name (run id), among the local runs and the coordinators
     * of every coordinator server.
     */
    @Override
    public Coordinator findCoordinator(String id) throws RemoteException {
        CoordinatorDataReceiver receiver = localRuns.get(id);
        if (receiver != null) {
            // A local run takes precedence over any coordinator server's run with the same id.
            return receiver.getCoordinator();
        }
        for (CoordinatorServer cs : getCoordinatorServers(null).values()) {
            try {
                Coordinator c = cs.getCoordinators().get(id);
                if (c != null) {
                    return c;
                }
            } catch (RemoteException e) {
                cat.warn("Couldn't list the coordinators of " + cs, e);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ properties and services

    /**
     * @return LISA_HOME/site.properties (empty if there is none)
     */
    @Override
    public Properties getSiteProperties() throws RemoteException {
        Properties props = new Properties();
        File f = new File(Environment.getLisaHomeFile("site.properties"));
        // A missing file gives empty properties, while a file that can't be read raises
        // RemoteException. The stream is closed in either case.
        if (f.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                props.load(in);
            } catch (IOException e) {
                throw new RemoteException("Couldn't read " + f, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return props;
    }

    @Override
    public ContinuousValidationService getContinuousValidationService() {
        return cvs;
    }

    @Override
    public void scheduleTask(IScheduleTask task) {
        // The task supplies its own first delay, period and unit, and it keeps running in this
        // two-thread pool until shutdownRegistry stops the scheduler.
        taskScheduler.scheduleAtFixedRate(task, task.getInitialDelay(), task.getFrequency(), task.getTimeUnit());
    }

    @Override
    public void logMessage(ServiceName serviceKey, String messageText) {
        cat.info("[" + serviceKey + "] " + messageText);
    }

    /**
     * Tells a server waiting for remote initialization (see RemoteInitServerImpl) which registry
     * to attach to, and starts it.
     */
    @Override
    public void remoteInitThisServer(RemoteInitServerClient remoteInitServer) throws RemoteException {
        // The property is set before the start, so the server being started attaches to this
        // registry.
        remoteInitServer.setSystemProperty("lisa.registryName", getName());
        remoteInitServer.startServer();
    }

    @Override
    public Integer getBrokerPort() {
        return PathfinderSupport.getBrokerPort();
    }

    @Override
    public String[] getPathfinderDbInfo() {
        // The "broker" and "reporting" pools of the connection pool manager supply these two
        // connection infos.
        return ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
    }

    @Override
    public String[] getHistoryDBConnectInfo() {
        return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting");
    }

    /**
     * The patterns of the test data the string generator can produce out of the box.
     */
    @Override
    public List<StringGeneratorPattern> getBuiltInPatterns() {
        List<StringGeneratorPattern> patterns = new ArrayList<StringGeneratorPattern>();
        // Each pattern has a display name, a generator pattern and a category, in that order.
        patterns.add(new StringGeneratorPattern("SSN", "[0-9]{3}-[0-9]{2}-[0-9]{4}", "Identity"));
        patterns.add(new StringGeneratorPattern("Zip Code", "[0-9]{5}", "Address"));
        patterns.add(new StringGeneratorPattern("Telephone", "[0-9]{3}-[0-9]{3}-[0-9]{4}", "Contact"));
        patterns.add(new StringGeneratorPattern("Email", "[a-z]{8}@[a-z]{6}\\.com", "Contact"));
        patterns.add(new StringGeneratorPattern("Credit Card", "4[0-9]{15}", "Finance"));
        patterns.add(new StringGeneratorPattern("CC Verification Code", "[0-9]{3}", "Finance"));
        return patterns;
    }

    /**
     * @return the Selenium browser types named by lisa.selenium.browsers (comma separated)
     */
    @Override
    public List<String> getAvailableSeBrowserTypes() throws LisaException {
        List<String> result = new ArrayList<String>();
        // Entries are trimmed and blank ones skipped, so " a, ,b" gives ["a", "b"].
        for (String b : StrUtil.safeString(Environment.getProperty("lisa.selenium.browsers")).split(",")) {
            if (b.trim().length() > 0) {
                result.add(b.trim());
            }
        }
        return result;
    }

    /**
     * This registry keeps no resource groups.
     */
    @Override
    public List<IResourceGroup> getAvailableResourceGroups() {
        return new ArrayList<IResourceGroup>();
    }

    @Override
    public List<IResource> getResourcesForGroups(List<String> resourceGroups, IResource.ResourceTypes resourceType) {
        return new ArrayList<IResource>();
    }

    // ------------------------------------------------------------------ persistent map

    @Override
    public String getMapValue(String key, String property) {
        return PersistentMapImpl.get(key, property);
    }

    @Override
    public String putMapValue(String key, String property, String value) {
        return PersistentMapImpl.put(key, property, value);
    }

    @Override
    public String removeMapValue(String key, String property) {
        return PersistentMapImpl.remove(key, property);
    }

    @Override
    public Map<String, String> getAllMapValues(String key) {
        return PersistentMapImpl.getAll(key);
    }

    // ------------------------------------------------------------------ security

    @Override
    public boolean isSecurityEnabled() {
        return ACLManager.isAclEnabledInThisRegistry();
    }

    @Override
    public String getAuthenticationModuleClassName() {
        // The standard module is named when the property is unset.
        return Environment.getProperty(AUTH_MODULE_CLASS_PROP, ITKOAuthenticationModule.class.getName());
    }

    @Override
    public URL[] getAuthenticationModuleURLs() throws RemoteException {
        String cp = Environment.getProperty(AUTH_MODULE_CLASSPATH_PROP);
        if (StrUtil.isEmpty(cp)) {
            // Unset or empty gives null, not an empty array.
            return null;
        }
        List<URL> urls = new ArrayList<URL>();
        for (String u : cp.split(",")) {
            if (u.trim().length() == 0) {
                continue;
            }
            try {
                // "file:/a.jar, file:/b.jar" gives two URLs. A single malformed entry fails the
                // whole call with RemoteException.
                urls.add(new URL(u.trim()));
            } catch (MalformedURLException e) {
                throw new RemoteException("Bad authentication module class path entry " + u, e);
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    @Override
    public Properties getAuthenticationConfigProperties() {
        Properties props = new Properties();
        for (Map.Entry<String, String> e : Environment.propsStartingWith(AUTH_CONFIG_PREFIX).entrySet()) {
            // Null values are skipped because Properties can't hold them: setProperty would throw
            // NullPointerException.
            if (e.getValue() != null) {
                props.setProperty(e.getKey(), e.getValue());
            }
        }
        return props;
    }

    @Override
    @Deprecated
    public User authenticateUser(String userName, String password) throws AuthenticationException {
        return authenticateAndAuthorizeUser(userName, password);
    }

    /**
     * Checks the password with the registry's users (when security is on); the attempt is written
     * to the audit log.
     * A user who passed may then open a session (createUserSession), and more while one lives.
     */
    @Override
    public User authenticateAndAuthorizeUser(String userName, String password) throws AuthenticationException {
        User user;
        // With security off there is no password check and no audit entry. The id isn't recorded
        // either, because sessionUser doesn't check it in that mode.
        if (!isSecurityEnabled()) {
            // Without security every user may do everything; a caller who gave no name is the
            // runtime user.
            user = new User(userName == null ? RUNTIME_USER_ID : userName);
            user.grantAllActivities();
            return user;
        }
        try {
            user = aclManager.authenticate(userName, password);
        } catch (AuthenticationException e) {
            // A failed attempt is audited and the exception is then rethrown to the caller.
            createAuditLogEntry(userName, getName(), AUTHENTICATE_ACTIVITY, false, null);
            throw e;
        }
        // The id is recorded before returning, so the user's next createUserSession call passes
        // sessionUser.
        authenticatedUserIds.add(user.getUniqueId());
        createAuditLogEntry(userName, getName(), AUTHENTICATE_ACTIVITY, true, null);
        return user;
    }

    @Override
    public User getAuthorizations(String userName, String domainName, boolean invokeAuthSource, String... actions)
            throws AuthenticationException {
        // Only the user name is used; the domain, invokeAuthSource and actions play no part.
        return aclManager.getAuthorizations(userName);
    }

    @Override
    public void createAuditLogEntry(String userId, String resource, IActivity activity, boolean result) {
        createAuditLogEntry(userId, resource, activity == null ? null : activity.getName(), result, null);
    }

    private void createAuditLogEntry(String userId, String resource, String activity, boolean result, String details) {
        AuditLog entry = new AuditLog(userId, activity, resource, details);
        entry.setResult(result);
        createAuditLogEntry(entry);
    }

    @Override
    public void createAuditLogEntry(AuditLog entry) {
        auditLog.info(entry);
    }

    /**
     * With security on, the grants the session gets are the registry's own for the user, not
     * those the client sent; a user gets a session once after each authentication, and more while
     * one of his sessions lives; else none.
     */
    private User sessionUser(User user) throws RemoteException {
        // A session needs a user with an id whether or not security is on.
        if (user == null || user.getUniqueId() == null) {
            throw new AuthenticationException("No user given for the session");
        }
        if (isSecurityEnabled()) {
            String id = user.getUniqueId();
            // The runtime user skips authentication only when its id matches and
            // lisa.acl.use.runtime is "true"; the property defaults to false.
            boolean runtimeUser = RUNTIME_USER_ID.equals(id)
                    && Boolean.parseBoolean(Environment.getProperty(USE_RUNTIME_USER_PROP, "false"));
            // remove() consumes one pending authentication and is tried before the cache. If a
            // user authenticates once and creates session S1, a second session still passes while
            // S1 lives. Once S1 is gone and there is no new authentication, the request is audited
            // as failed and refused.
            if (!runtimeUser && !authenticatedUserIds.remove(id) && !userCache().hasUserSession(user)) {
                createAuditLogEntry(id, getName(), AUTHENTICATE_ACTIVITY, false, "session without authentication");
                throw new AuthenticationException("User " + id + " has not authenticated with registry " + getName());
            }
            // The session gets the registry's own grants for the id, read again from the ACL
            // manager.
            return aclManager.getAuthorizations(id);
        }
        // With security off, the client's User object is used as it was sent.
        return user;
    }

    private UserCache userCache() throws RemoteException {
        UserCache cache = LisaSecurityManager.getUserCache();
        if (cache == null) {
            throw new RemoteException("The registry's user cache isn't set up");
        }
        return cache;
    }

    @Override
    public String createUserSession(User user) throws RemoteException {
        return userCache().createUserSession(sessionUser(user));
    }

    @Override
    public String createUserSession(User user, String userName, String userIp, String userDomain) throws RemoteException {
        User u = sessionUser(user);
        String token = userCache().createUserSession(u);
        // In the access event the user's IP fills the resource (host name) slot, the userName
        // argument fills the action (component name) slot, and the domain becomes the component
        // host name.
        sendAccessEventToDradis(token, u.getUniqueId(), userDomain, userIp, userName, null, When.CREATE);
        return token;
    }

    @Override
    public void updateUserSession(User user, String... securityTokenInfo) throws RemoteException {
        // The user is checked once, before the loop, so one pending authentication covers all
        // tokens; it is consumed even when no token is given.
        User u = sessionUser(user);
        for (String token : securityTokenInfo) {
            if (token != null) {
                userCache().establishUserSession(u, token);
            }
        }
    }

    @Override
    public User getSessionUser(String securityToken) throws RemoteException {
        // No security check is made here: any holder of the token gets its user.
        return userCache().getUser(securityToken);
    }

    @Override
    public void destroyUserSession(String securityToken) throws RemoteException {
        userCache().destroyUserSession(securityToken);
    }

    // ------------------------------------------------------------------ live workstations and agents

    @Override
    public ComponentBeanEx getLiveWorkstation(String key) {
        LiveWorkstationMonitoredObject o = liveWorkstations.get(key);
        return o == null ? null : o.getComponentBean();
    }

    @Override
    public void putLiveWorkstation(ComponentBeanEx liveServerWorkstation) {
        String key = liveServerWorkstation.getComponentName();
        // The update time is stamped on every put, so WorkstationInfo can report when the
        // workstation was last seen.
        liveServerWorkstation.setLastUpdateTime(DradisDateUtils.format(new Date()));
        LiveWorkstationMonitoredObject o = liveWorkstations.get(key);
        // Only the first sighting starts monitoring and sends the workstation to the dashboard.
        // Later puts just replace the bean.
        if (o == null) {
            o = new LiveWorkstationMonitoredObject();
            o.setComponentBean(liveServerWorkstation);
            liveWorkstations.put(key, o);
            workstationMonitor.monitorObject(o, 60000L);
            sendComponentToDradis(liveServerWorkstation);
        } else {
            o.setComponentBean(liveServerWorkstation);
        }
    }

    @Override
    public void removeLiveWorkstation(ComponentBeanEx liveServerWorkstation) {
        LiveWorkstationMonitoredObject o = liveWorkstations.remove(liveServerWorkstation.getComponentName());
        // Only a workstation that was present gets an end time and a final send to the dashboard.
        if (o != null) {
            workstationMonitor.unMonitorObject(o);
            liveServerWorkstation.setLastEndTime(DradisDateUtils.format(new Date()));
            sendComponentToDradis(liveServerWorkstation);
        }
    }

    @Override
    public List<ComponentBeanEx> getLiveWorkstations() {
        List<ComponentBeanEx> result = new ArrayList<ComponentBeanEx>();
        for (LiveWorkstationMonitoredObject o : liveWorkstations.values()) {
            result.add(o.getComponentBean());
        }
        return result;
    }

    /**
     * No agents register with this registry.
     */
    @Override
    public List<ComponentBeanEx> getLiveAgents() {
        return new ArrayList<ComponentBeanEx>();
    }

    @Override
    public Map<String, IAgentInfo> getWorkstations() {
        Map<String, IAgentInfo> result = new LinkedHashMap<String, IAgentInfo>();
        for (Map.Entry<String, LiveWorkstationMonitoredObject> e : liveWorkstations.entrySet()) {
            // Each workstation becomes a snapshot of its bean at the time of the call.
            result.put(e.getKey(), new WorkstationInfo(e.getValue().getComponentBean()));
        }
        return result;
    }

    /**
     * No agents register with this registry.
     */
    @Override
    public Map<String, IAgentInfo> getAgents() {
        return new HashMap<String, IAgentInfo>();
    }

    /**
     * A live workstation as an IAgentInfo.
     */
    private static final class WorkstationInfo implements IAgentInfo, Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final String host;
        private final long lastSeen;

        WorkstationInfo(ComponentBeanEx cb) {
            name = cb.getComponentName();
            host = cb.getHostName();
            long t = 0;
            try {
                // A missing or unparsable update time leaves lastSeen at 0.
                Date d = DradisDateUtils.parse(cb.getLastUpdateTime());
                t = d == null ? 0 : d.getTime();
            } catch (Exception e) {
                // leave 0
            }
            lastSeen = t;
        }

        public String getName() {
            return name;
        }

        public String getHost() {
            return host;
        }

        public long getLastSeen() {
            return lastSeen;
        }
    }

    // ------------------------------------------------------------------ Enterprise Dashboard

    /**
     * Forwards a component's metadata to the Enterprise Dashboard, if one is configured
     * (lisa.enterprisedashboard.url). Failures are logged: the dashboard is optional.
     */
    @Override
    public void sendComponentToDradis(Object bean) {
        // Anything other than a ComponentBeanEx is ignored.
        if (dradis == null || !(bean instanceof ComponentBeanEx)) {
            return;
        }
        ComponentBeanEx cb = (ComponentBeanEx) bean;
        // The registry's key name is filled in only when the bean names no registry.
        if (cb.getRegistryName() == null) {
            cb.setRegistryName(getKeyName());
        }
        try {
            dradis.receiveComponentMetaData(cb);
        } catch (Exception e) {
            cat.warn("Couldn't send component " + cb.getComponentName() + " to the Enterprise Dashboard", e);
        }
    }

    @Override
    public void sendEventsToDradis(List<ComponentEventsBean> eventsBeans) {
        if (dradis == null || eventsBeans == null) {
            return;
        }
        RegistryEventsBean reb = new RegistryEventsBean();
        reb.setRegistryName(getKeyName());
        // The component type is sent as the text of the enum's database value; the metrics and
        // access-event wrappers do the same.
        reb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        reb.setComponentUrl(getName());
        reb.getComponentEvents().addAll(eventsBeans);
        try {
            dradis.receiveRegistryEvents(reb);
        } catch (Exception e) {
            cat.warn("Couldn't send events to the Enterprise Dashboard", e);
        }
    }

    @Override
    public void sendMetricsToDradis(List<ComponentMetricsBean> metricsBeans) {
        if (dradis == null || metricsBeans == null) {
            return;
        }
        RegistryMetricsBean rmb = new RegistryMetricsBean();
        rmb.setRegistryName(getKeyName());
        rmb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        rmb.setComponentUrl(getName());
        rmb.getComponentMetrics().addAll(metricsBeans);
        try {
            dradis.receiveRegistryMetrics(rmb);
        } catch (Exception e) {
            cat.warn("Couldn't send metrics to the Enterprise Dashboard", e);
        }
    }

    @Override
    public void sendAccessEventToDradis(String securityToken, String username, String userDomain, String resource,
                                        String action, List<String> applications, When when) {
        if (dradis == null) {
            return;
        }
        AccessEventLogBeanEx bean = new AccessEventLogBeanEx();
        bean.setAccessEventUuid(securityToken);
        bean.setUserId(username);
        bean.setHostName(resource);
        bean.setRegistryName(getKeyName());
        bean.setComponentName(action);
        bean.setComponentHostName(userDomain);
        bean.setLicenseTypes(applications);
        String now = DradisDateUtils.format(new Date());
        // Only DESTROY sets an end time; every other When sets a start time.
        if (when == When.DESTROY) {
            bean.setEndTime(now);
        } else {
            bean.setStartTime(now);
        }
        sendAccessEventToDradis(bean);
    }

    @Override
    public void sendAccessEventToDradis(AccessEventLogBeanEx bean) {
        if (dradis == null || bean == null) {
            return;
        }
        ComponentAccessEventBean caeb = new ComponentAccessEventBean();
        caeb.setRegistryName(getKeyName());
        caeb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        caeb.setComponentUrl(getName());
        caeb.setAccessEventLogBeanEx(bean);
        try {
            dradis.receiveComponentAccessEvent(caeb);
        } catch (Exception e) {
            cat.warn("Couldn't send an access event to the Enterprise Dashboard", e);
        }
    }

    // ------------------------------------------------------------------ information

    @Override
    public String getLisaVersion() {
        return Environment.getVersionString();
    }

    /**
     * @return the URL of the web console served by this registry's host
     */
    @Override
    public String getLisaConsoleUrl() {
        return "http://" + NetConstants.getOurHostName() + ":"
                + StrUtil.safeIntValue(Environment.getProperty("lisa.webserver.port"), 1505) + "/";
    }

    @Override
    public String getOsName() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    @Override
    public String getIPAddress() {
        try {
            // Falls back to the host name as given when it can't be resolved.
            return InetAddress.getByName(name.getHost()).getHostAddress();
        } catch (IOException e) {
            return name.getHost();
        }
    }

    @Override
    public String getRegistryPort() {
        return String.valueOf(name.getPort());
    }

    @Override
    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    @Override
    public long getRegistryUptime() {
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public long getStartTime() {
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    @Override
    public RegistryBean getMetaData() {
        RegistryBean rb = new RegistryBean(null, getName(), getKeyName());
        rb.setComponentType("" + ComponentTypeEnum.REGISTRY.getDatabaseValue());
        rb.setComponentName(name.getName());
        rb.setDisplayName(name.getName());
        rb.setLisaVersion(getLisaVersion());
        rb.setHostName(name.getHost());
        rb.setOsName(getOsName());
        rb.setJavaVersion(getJavaVersion());
        // Security is reported as the strings "1" and "0", not as a boolean.
        rb.setIsSecurityEnabled(isSecurityEnabled() ? "1" : "0");
        rb.setConsoleUrl(getLisaConsoleUrl());
        rb.setLastStartTime(DradisDateUtils.format(new Date(startTime)));
        rb.setIsRunning(Boolean.TRUE);
        List<ComponentBeanEx> labBeans = new ArrayList<ComponentBeanEx>();
        for (String lab : getLabNames()) {
            // Lab beans carry no URL or host, and their lab name is their own name.
            labBeans.add(componentBean(lab, null, ComponentTypeEnum.LAB, lab));
        }
        rb.setLabs(labBeans);
        rb.setCoordinators(componentBeans(coordServers, ComponentTypeEnum.COORDINATOR));
        rb.setSimulators(componentBeans(simServers, ComponentTypeEnum.SIMULATOR));
        rb.setVses(componentBeans(vseServers, ComponentTypeEnum.VSE));
        rb.setWorkstations(getLiveWorkstations());
        rb.setAgents(getLiveAgents());
        return rb;
    }

    private List<ComponentBeanEx> componentBeans(Map<String, Map<ServiceName, LisaServerObject>> servers, ComponentTypeEnum type) {
        List<ComponentBeanEx> beans = new ArrayList<ComponentBeanEx>();
        for (Map.Entry<String, Map<ServiceName, LisaServerObject>> lab : servers.entrySet()) {
            for (ServiceName sn : lab.getValue().keySet()) {
                // One bean per attached server, with its lab taken from the outer map key.
                beans.add(componentBean(sn.getName(), sn, type, lab.getKey()));
            }
        }
        return beans;
    }

    private ComponentBeanEx componentBean(String componentName, ServiceName sn, ComponentTypeEnum type, String lab) {
        ComponentBeanEx cb = new ComponentBeanEx();
        cb.setRegistryName(getKeyName());
        cb.setComponentName(componentName);
        cb.setDisplayName(componentName);
        cb.setComponentType("" + type.getDatabaseValue());
        cb.setLabName(lab);
        if (sn != null) {
            cb.setComponentUrl(sn.getFullURL());
            cb.setHostName(sn.getHost());
        }
        return cb;
    }

    @Override
    public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics() {
        // -1 selects the all-time metrics rather than a window of minutes.
        return collectMetrics(-1);
    }

    @Override
    public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics(int lastMinutes) {
        return collectMetrics(lastMinutes);
    }

    /**
     * Metrics of the registry and of every attached server, by kind of server.
     */
    private Map<String, Map<ServiceName, Map<String, Number>>> collectMetrics(int lastMinutes) {
        Map<String, Map<ServiceName, Map<String, Number>>> all = new LinkedHashMap<String, Map<ServiceName, Map<String, Number>>>();
        Map<ServiceName, Map<String, Number>> own = new LinkedHashMap<ServiceName, Map<String, Number>>();
        // The registry's own metrics are listed under its service name and the REGISTRY enum name,
        // followed by each kind of server.
        own.put(name, lastMinutes < 0 ? getMetrics() : getMetrics(lastMinutes));
        all.put(ComponentTypeEnum.REGISTRY.name(), own);
        all.put(ComponentTypeEnum.COORDINATOR.name(), metricsOf(coordServers, lastMinutes));
        all.put(ComponentTypeEnum.SIMULATOR.name(), metricsOf(simServers, lastMinutes));
        all.put(ComponentTypeEnum.VSE.name(), metricsOf(vseServers, lastMinutes));
        return all;
    }

    private static Map<ServiceName, Map<String, Number>> metricsOf(Map<String, Map<ServiceName, LisaServerObject>> servers, int lastMinutes) {
        Map<ServiceName, Map<String, Number>> result = new LinkedHashMap<ServiceName, Map<String, Number>>();
        // The result is keyed by service name alone, so one name in two labs keeps only the last
        // metrics read. Unreachable servers are left out.
        for (Map<ServiceName, LisaServerObject> inLab : servers.values()) {
            for (Map.Entry<ServiceName, LisaServerObject> e : inLab.entrySet()) {
                try {
                    result.put(e.getKey(), lastMinutes < 0 ? e.getValue().getMetrics() : e.getValue().getMetrics(lastMinutes));
                } catch (RemoteException ex) {
                    cat.warn("Couldn't get the metrics of " + e.getKey(), ex);
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ service management

    private void checkActivity(ITKOActivity activity) {
        // The current user is checked against this registry's name as the resource; a refusal
        // becomes a SecurityException.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(activity, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(activity));
        }
    }

    @Override
    public void serviceStop() {
        checkActivity(ITKOActivity.STOP_REGISTRY);
        // Returns at once; the JVM exits about a second later through sharedServiceStop.
        sharedServiceStop();
    }

    @Override
    public void shutdown() {
        // Goes through serviceStop, so shutting down needs the same STOP_REGISTRY grant.
        serviceStop();
    }

    /**
     * Forgets every attached server; they attach again on their next pulse.
     */
    @Override
    public void serviceReset() {
        checkActivity(ITKOActivity.RESET_REGISTRY);
        cat.info("Resetting registry " + getName());
        for (Map<String, Map<ServiceName, LisaServerObject>> servers : allServers()) {
            // Each kind's lab maps are emptied, then each lab loses its members. The labs
            // themselves are kept.
            servers.clear();
        }
        synchronized (labs) {
            for (Lab lab : labs) {
                LabUtils.clearMembers(lab);
            }
        }
    }

    private List<Map<String, Map<ServiceName, LisaServerObject>>> allServers() {
        List<Map<String, Map<ServiceName, LisaServerObject>>> all = new ArrayList<Map<String, Map<ServiceName, LisaServerObject>>>();
        all.add(coordServers);
        all.add(simServers);
        all.add(vseServers);
        return all;
    }

    @Override
    public String serviceStatus() {
        checkActivity(ITKOActivity.MONITOR_REGISTRY);
        // Counts are taken from the flattened maps, so each server in each lab counts once.
        return "Registry " + getName() + ": " + serversIn(coordServers, null).size() + " coordinator servers, "
                + serversIn(simServers, null).size() + " simulator servers, " + serversIn(vseServers, null).size()
                + " virtual service environments, " + liveWorkstations.size() + " workstations. "
                + Utilities.getJvmHeapInfo() + ' ' + Utilities.getCpuInfo();
    }

    @Override
    public String dumpThreads(String tag) throws RemoteException {
        checkActivity(ITKOActivity.MONITOR_REGISTRY);
        return super.dumpThreads(tag);
    }

    @Override
    public String dumpHeap(String tag) throws RemoteException {
        checkActivity(ITKOActivity.MONITOR_REGISTRY);
        return super.dumpHeap(tag);
    }

    @Override
    public String gc() {
        checkActivity(ITKOActivity.MONITOR_REGISTRY);
        return super.gc();
    }

    @Override
    public byte[] getDiagnosticZip() throws RemoteException {
        checkActivity(ITKOActivity.MONITOR_REGISTRY);
        return super.getDiagnosticZip();
    }

    /**
     * Dumps the threads of the registry and of every attached server.
     */
    @Override
    public void dumpAllServerThreads(String reason) throws RemoteException {
        cat.info("Dumping the threads of all servers: " + reason);
        // The registry's own dump goes through dumpThreads, so a caller without MONITOR_REGISTRY
        // gets a SecurityException before any server is dumped.
        cat.info(dumpThreads(reason));
        for (Map<String, Map<ServiceName, LisaServerObject>> servers : allServers()) {
            for (LisaServerObject server : serversIn(servers, null).values()) {
                try {
                    // A server that fails to dump is logged, and the others are still dumped.
                    cat.info(server.dumpThreads(reason));
                } catch (Exception e) {
                    cat.warn("Couldn't dump the threads of " + server, e);
                }
            }
        }
    }

    /**
     * The stop shared by the servers: the JVM exits (running the shutdown hooks that detach the
     * server) after the remote call that asked for it has been answered.
     */
    public static void sharedServiceStop() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // The delay lets the remote call that asked for the stop return before the JVM
                    // exits.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // exit anyway
                }
                // Exiting runs the shutdown hooks, including the one main installs to call
                // shutdownRegistry.
                System.exit(0);
            }
        }, "service stop");
        // A non-daemon thread, so the JVM can't end before it reaches System.exit.
        t.setDaemon(false);
        t.start();
    }

    public void pulse() {
        // Only logs the server counts at debug level.
        if (cat.isDebugEnabled()) {
            cat.debug("Registry " + getName() + ": " + serversIn(coordServers, null).size() + " coordinator servers, "
                    + serversIn(simServers, null).size() + " simulators, " + serversIn(vseServers, null).size() + " VSEs");
        }
    }

    private void startServices() {
        try {
            // A failed database start is logged, and startup continues.
            InternalDatabase.start(InternalDatabase.Mode.LOCAL);
        } catch (Exception e) {
            cat.error("Couldn't start the internal database", e);
        }
        try {
            // The validation service's name is derived from the registry's own name; on failure it
            // is left null.
            cvs = new CTSClient(name.makeServiceNameFromParent(CVS_SERVICE_NAME));
            new ScheduleManager(cvs);
        } catch (Exception e) {
            cat.error("Couldn't start the continuous validation service", e);
            cvs = null;
        }
        // The web server is launched only when LISA_HOME holds webserver/webapps.
        if (new File(Environment.getLisaHomeFile("webserver" + File.separator + "webapps")).isDirectory()) {
            EmbeddedWebServer.launch();
        } else {
            cat.warn("No webserver/webapps in " + Environment.LISA_HOME + "; the web consoles are not served");
        }
    }

    private void shutdownRegistry() {
        cat.info("Stopping registry " + getName());
        // shutdownNow interrupts running tasks. Each later step catches its own failure so
        // deregistration, the last step, still runs.
        taskScheduler.shutdownNow();
        try {
            EmbeddedWebServer.shutdown();
        } catch (Exception e) {
            cat.debug("Stopping the web server", e);
        }
        try {
            InternalDatabase.stop();
        } catch (Exception e) {
            cat.debug("Stopping the internal database", e);
        }
        try {
            deregister(true);
        } catch (Exception e) {
            cat.error("Couldn't deregister the registry", e);
        }
    }

    public static void main(String[] args) {
        // The Environment comes first because the code after it reads its properties and banner.
        new Environment(APP_NAME_REGISTRY, APP_ID_REGISTRY, true);
        Environment.banner("Registry");

        // May rewrite the arguments before they are parsed.
        args = RemoteInitServerImpl.checkForRemoteInit(APP_ID_REGISTRY, args);
        LisaProductInfo.welcome();
        System.out.println("");
        String registryName = DEF_REGISTRY_TARGET;

        try {
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, false);
            if (commandLineArgs.isAllOk()) {
                for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                    CmdLineArgument spec = arg.getArgument();
                    if (NAME.equals(spec)) {
                        registryName = TestExec.lookupLisaPropsValue(arg.getValueAsString());
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        // The version argument ends the process with status 0 before any registry
                        // is built.
                        System.exit(0);
                    }
                }
            } else {
                cat.fatal("Exiting due to bad param.");
                // Bad arguments end the process with status 255.
                System.exit(255);
            }

            ServiceName sn = new ServiceName(registryName, NetConstants.getDefaultPort(APP_ID_REGISTRY));
            // A name without "://" is rebuilt from the default protocol, this host's name and the
            // default registry port, so "-n MyReg" yields a service name for MyReg on this host.
            if (registryName.indexOf("://") < 0) {
                sn = new ServiceName(NetConstants.getDefaultProto(), NetConstants.getOurHostName(),
                        NetConstants.getDefaultPort(APP_ID_REGISTRY), registryName);
            }
            // The primary name and registry URL are set before the registry is built, so
            // everything created from here on sees them.
            NetConstants.setOurPrimaryName(sn);
            NetConstants.setRegistryUrl(sn.getFullURL());
            cat.info("Creating a Registry, name=" + sn);

            final TestRegistryImpl registry = new TestRegistryImpl(sn);
            Environment.setTestRegistry(registry);

            // The hook is installed before startServices, so any exit from here on, including
            // sharedServiceStop, runs shutdownRegistry.
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    registry.shutdownRegistry();
                }
            });

            registry.startServices();
            System.out.println("Registry " + sn.getFullURL() + " ready.");
            cat.info("Registry Ready.");
        } catch (Exception ex) {
            cat.error("We had an error starting up the Registry. Error: " + ex.getMessage(), ex);
            System.out.println("Couldn't start the registry: " + ex);
            // Any startup failure is logged, printed and ends the process with status 255.
            System.exit(255);
        }
    }
}
