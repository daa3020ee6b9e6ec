/*
 * Runs a simulator server process that hosts simulators, executes remotely requested test steps,
 * and reports its capacity and metrics to a test registry. main parses the command line, builds
 * the server, attaches it to the registry under name@lab and installs a shutdown hook that calls
 * shutdown. Two pulse callbacks keep it going. The status pulse logs JVM state, prunes and reports
 * simulators and re-attaches to the registry. The 60-second metrics pulse schedules event and
 * metric sends on a small thread pool and retries failed sends from dradis_sfcache. The simulators
 * list and the static holdOverState map are shared across threads and are always locked on
 * themselves.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricTypeEnum;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.HistogramEx;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.NodeExecEngine;
import com.obvelor.lisa.test.SlidingHourWindowReservoir;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.Utilities;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts both as the remote server object and as its own pulse callback, so pulse below is the
 * periodic status and registry-check entry point.
 */
public class SimulatorServerImpl extends LisaServerObjectImpl implements SimulatorServer, PulseCallback, LisaServerObject {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.SimulatorServerImpl");
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor. All rights reserved";

    /**
     * Supplies the JVM start time, in milliseconds since the epoch, for getStartTime and for the
     * lastStartTime sent with every metrics bean.
     */
    private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    /**
     * Holds event and metric beans whose send failed, keyed by their formatted event time plus an
     * "_events" or "_metrics" suffix. A second failure with the same key replaces the earlier
     * bean. The map is concurrent because scheduled send tasks add entries while the drain task
     * iterates and removes them.
     */
    private Map<String, Object> dradis_sfcache =  new ConcurrentHashMap<String, Object>();
    /**
     * Created lazily on the first metrics pulse with two threads, and shared by the cache-drain
     * and send tasks.
     */
    private ScheduledExecutorService ex = null;
    /**
     * Future of the most recent cache-drain task. The metrics pulse only schedules a new drain
     * once this is done, and shutdown waits on it.
     */
    private ScheduledFuture<?> sf = null;
    @NonNls
    private static final String SIMULATOR_MAX_USER_LIFETIME_SECONDS = "simulator.max.user.lifetime.seconds";
    /**
     * Fallback used when the lifetime property is missing or unparsable; the constructor converts
     * it to milliseconds.
     */
    private static final int DEFAULT_SIMULATOR_MAX_USER_LIFETIME_SECONDS = 30;

    /**
     * Clients of the simulators started here. Every access locks the list itself, and an entry is
     * dropped as soon as a remote call to it fails.
     */
    private final List<SimulatorClient> simulators = new LinkedList<SimulatorClient>();
    private ServiceName name;
    /**
     * Static upper bound on concurrent instances; main replaces it with the -i value before the
     * server is attached.
     */
    private int instanceCapacity = 256;
    /**
     * Workload estimator consulted by getAvailableCapacity.
     */
    private JavaProcessMonitor stats = new JavaProcessMonitor();
    /**
     * Forms part of the registry key name@lab and is sent with every event and metric; main
     * replaces it only when a non-empty lab name was given.
     */
    private String labName = "Default";
    /**
     * Kept so the anonymous metrics callback stays reachable after setupPulseForMetrics returns.
     */
    private PulseCallback pulseCallbackForMetrics;
    @NonNls
    private static final String APP_NAME_SIMULATOR = "Simulator Server";

    @NonNls
    private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.0"));
    @NonNls
    private static final CmdLineArgument LAB_NAME = new StringArgument('l', "labName", "lab-name", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.1"));
    private static final CmdLineArgument REGISTRY = new RegistryArgument();
    @NonNls
    private static final CmdLineArgument INSTANCES = new StringArgument('i', "instances", "num-instances", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.4"));

    /**
     * Help plus the four options below; upgradeOldCommandLineArgs runs before these are parsed.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
        new CmdLineArgument.Help(),
        NAME, LAB_NAME, REGISTRY, INSTANCES
    });

    /**
     * historical stats. to record the largest number in the past hour
     */
    private static final Histogram vuserHistory = new HistogramEx(new SlidingHourWindowReservoir());

    /**
     * held over state (post-processed variables) pooled across node exec calls
     */
    private static Map<String, Map<Object, Object>> holdOverState;

    static {
        // Appends every usage line stored under the "sim.usage." resource prefix to the help text.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("sim.usage."));

        //register all  the metrics with metrics registry
        MetricRegistry mr = Environment.getMetricsRegistry();
        // MetricRegistry.name joins the class name and parts with dots, giving
        // "com.obvelor.lisa.coordinator.SimulatorServerImpl.vuser.maxInLastHour". Registering the
        // same name twice in one registry throws, so this runs only once per class load.
        mr.register(MetricRegistry.name(SimulatorServerImpl.class, new String[]{"vuser", "maxInLastHour"}), vuserHistory);

        // A plain HashMap is enough because executeNode and remoteNodeExecCleanup synchronize on
        // the map for every access.
        holdOverState = new HashMap<String, Map<Object, Object>>();
    }

    /**
     * The steps run in a fixed order. System properties are set from the given name, then the user
     * cache and both pulses are set up, then the server registers. Only after that is the name
     * replaced by the primary name and the properties set again. main sets that primary name to
     * the same ServiceName before calling here, so in that path both passes match.
     */
    public SimulatorServerImpl(ServiceName name) throws IOException {
        if (cat.isDebugEnabled()) {
            cat.debug("Creating Sim: " + name);
        }
        cat.info("Creating Sim: " + name);
        this.name = name;
        //make sure the lisa.simulatorName LISA property gets set to the simulator name
        System.setProperty("lisa.simulatorName", name.toString());
        System.setProperty("simulator.name", name.toString());

        // For example, with the property unset this is 30, and LisaSecurityManager receives 30000
        // ms below.
        int userCacheMaxLifeTime = StrUtil.safeIntValue(Environment.getProperty(SIMULATOR_MAX_USER_LIFETIME_SECONDS), DEFAULT_SIMULATOR_MAX_USER_LIFETIME_SECONDS);
        cat.info("User cache initialized with timeout seconds " + userCacheMaxLifeTime);

        LisaSecurityManager.initializeUserCache(userCacheMaxLifeTime * 1000);//Convert seconds to milliseconds

        // the registry connection is checked on every pulse
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.simulator.pulseInterval"), 30));

        //setup the pulse callback to make a Dradis call for gathering metrics for transmission to the ED
        setupPulseForMetrics();
        // Registration happens after both pulses are added, so the pulses are already scheduled
        // when the server becomes reachable.
        register();

        this.name = NetConstants.getOurPrimaryName();

        System.setProperty("lisa.simulatorName", name.toString());
        System.setProperty("simulator.name", name.toString());
    }

    /**
     * Returns 0 when no runtime bean is available, otherwise the JVM start in epoch milliseconds.
     */
    @Override
    public long getStartTime() throws RemoteException {
        long starttime = 0;
        if (mx != null)
            starttime = mx.getStartTime();
        return starttime;
    }

    @Override
    public String getLisaVersion() throws RemoteException {
        return Environment.getVersionString();
    }

    @Override
    public String getOsName() throws RemoteException {
        return OSUtils.getOperatingSystemName();
    }

    @Override
    public String getJavaVersion() throws RemoteException {
        return System.getProperty("java.version");
    }

    @Override
    public String getLabName() {
        return labName;
    }

    public String getHostAddress() {
        return NetConstants.getOurHostName();
    }

    /**
     * execute this node inside our context
     *
     * @return the report
     */
    @Override
    public NodeExecResponse executeNode(TestCase test, Map<Object, Object> state, String node, Map<String, DataSet> globals) throws RemoteException {
        // Global data sets are added to the test before the engine is built, because the engine
        // reads them during execute. When the engine reports held-over state, meaning
        // post-processors are still running, that state is parked under the test case id taken
        // from the state map. It stays there until remoteNodeExecCleanup is called for that id.
        // The response is returned either way.
        if (cat.isDebugEnabled()) {
            cat.debug("Received remote execution request on test " + test.getName() + " for step " + node);
        }
        // have to setup the globals before using the node exec engine
        for (DataSet ds : globals.values()) {
            test.addGlobalDataSet(ds);
        }
        NodeExecEngine nee = new NodeExecEngine(test, state, node);
        NodeExecResponse ner = nee.execute();
        Map<Object, Object> holdOver = nee.getHoldOverState();
        if (holdOver == null) {
            return ner;
        }

        // we have state to hold on to since we have post-processors running still
        String tid = TestExec.getTestCaseIdFromState(state);
        synchronized (holdOverState) {
            Map<Object, Object> existingHoldOver = holdOverState.get(tid);
            if (existingHoldOver != null) {
                // Several remote executions for one test case, such as linked steps, merge into
                // one map; on a duplicate key the newer value wins.
                existingHoldOver.putAll(holdOver); // should accumulate separate step contexts from the states remotely executed (ie - link executions)
            } else {
                holdOverState.put(tid, holdOver);
            }
        }

        return ner;
    }

    /**
     * Removes the parked state under the lock but processes it outside, so a slow
     * processHoldOverState does not block concurrent executeNode calls. An unknown id, or a second
     * call for the same id, finds nothing and returns.
     */
    @Override
    public void remoteNodeExecCleanup(String testCaseId) {
        Map<Object, Object> holdOver;
        synchronized (holdOverState) {
            holdOver = holdOverState.remove(testCaseId); // clean it up
        }
        if (holdOver == null) {
            return;
        }

        NodeExecEngine.processHoldOverState(holdOver); // make sure to process the state
    }

    /**
     * fetch the name
     *
     * @return the name
     */
    @Override
    public String getName() {
        // Identity string used in the registry key, in events and metrics, and as the parent URL
        // passed to new simulators.
        return name.getFullURL();
    }

    /**
     * Refreshes host, port and name from NetConstants on every call, which mutates the shared name
     * field that other methods read.
     */
    @Override
    public ServiceName getServiceName() throws RemoteException {
        name.setHost(NetConstants.getOurHostName());
        name.setPort(NetConstants.getOurPort());
        name.setName(NetConstants.getOurPrimaryName().getName());
        return name;
    }

    /**
     * fetch the client -- fairly trivial
     *
     * @return the client
     */
    @Override
    public ClientBase getClient() throws RemoteException {
        // Builds a fresh client on each call from the refreshed service name.
        return new SimulatorServerClient(getServiceName());
    }

    /**
     * fetch them
     *
     * @return the simulators
     */
    @Override
    public List<SimulatorClient> getSimulators() {
        // Collections.unmodifiableList returns a read-only view backed by the live list, not a
        // snapshot; the lock is held only while the view is created.
        synchronized (simulators) {
            return Collections.unmodifiableList(simulators);
        }
    }

    /**
     * reconnect to the registry if needed and make sure we are attached to it
     */
    private void confirmOurConnection() throws Exception {
        // When no registry is connected, this method only tries to reconnect; attaching is left to
        // the next call. When one is connected, it looks up "fullURL@lab" (e.g. full URL u and lab
        // Default give "u@Default") and puts a new client if the lookup is null. Every failure is
        // logged and rethrown: pulse swallows it, while main exits.
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null) {
            String registryUrl = NetConstants.getRegistryUrl();
            cat.info("Couldn't find our registry " + registryUrl + ", retrying");
            try {
                Environment.setTestRegistry(registryUrl);
                myMgr = Environment.getTestRegistry();
                if (myMgr != null) {
                    cat.info("Successful reconnection to registry " + registryUrl);
                }
            } catch (Exception e) {
                cat.warn("Could not connect to " + registryUrl);
                throw e;
            }
        } else {
            try {
                SimulatorServer ss = myMgr.getSimulator("" + name.getFullURL() + "@" + labName + "");
                if (ss == null) {
                    try {
                        cat.info("Attaching " + name.getFullURL() + " to Registry " + myMgr.getName());
                        myMgr.putSimulator(labName, new SimulatorServerClient(name));
                    } catch (Exception e) {
                        cat.error("Couldn't attach: " + e.getMessage(), e);
                        throw e;
                    }
                }
            } catch (Exception ex) {
                cat.info(ModuleLegacy.resources.get("coordS.lostTRconn"), ex);
                throw ex;
            }
        }

    }

    /**
     * Attempt to process the dradis sf cache if there is data in it.
     * called from 'pulseCallbackForMetrics'.
     */
    public void processDradisSFCache() throws RemoteException
    {
        // With no registry the whole cache is left untouched for the next run. Each entry is sent
        // alone as a one-element list and removed only after its send returns normally. A send
        // that throws leaves the loop, so that entry and any not yet visited stay queued.
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null)
        {
            cat.debug("Error: Failed to get registry connection while processing the dradis sf cache, suspending cache processing until next pulse until next pulse.");
            return;
        }
        // ConcurrentHashMap iterators tolerate the removals below. Entries added by send tasks
        // during this loop may or may not be visited.
        for (Map.Entry<String, Object> entry : dradis_sfcache.entrySet())
        {
            Object obj = entry.getValue();
            if(obj instanceof ComponentEventsBean)
            {
                ComponentEventsBean ceb = (ComponentEventsBean)obj;
                cat.debug("sending cached component events data for component '" + ceb.getComponentName() + "' to dradis.");
                List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
                cebeans.add(ceb);
                myMgr.sendEventsToDradis(cebeans);
                dradis_sfcache.remove(entry.getKey());
                cat.debug("Done processing cached component events from the internal dradis sf cache: cache size=" + dradis_sfcache.size());
            }
            else if(obj instanceof ComponentMetricsBean)
            {
                ComponentMetricsBean cmb = (ComponentMetricsBean)obj;
                cat.debug("sending cached component metrics for component '" + cmb.getComponentName() + "' to dradis.");
                List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
                cmbeans.add(cmb);
                myMgr.sendMetricsToDradis(cmbeans);
                dradis_sfcache.remove(entry.getKey());
                cat.debug("Done processing cached component metrics from the internal dradis sf cache: cache size=" + dradis_sfcache.size());
            }else{
                // Unknown types are discarded so they cannot block the cache forever.
                cat.error("Unhandled object type in dradis sf cache '" + obj.getClass().getName() + "'");
                dradis_sfcache.remove(entry.getKey());
                cat.debug("object removed from the internal dradis sf cache: cache size=" + dradis_sfcache.size());
            }
        }
    }

    /**
     * start a new simulator and keep track of its client
     *
     * @param stgUniqueId unused
     * @return the client of the new simulator
     */
    @Override
    public SimulatorClient startSimulator(String stgUniqueId) throws TestRunException {
        // stgUniqueId is ignored. The new simulator gets this server's URL and a reference back to
        // this server, and its client joins the simulators list. Any failure while constructing it
        // is wrapped in TestRunException.
        try {
            Simulator c = new SimulatorImpl(name.getFullURL(), this);
            cat.info(name + " :: starting simulator..");
            synchronized (simulators) {
                simulators.add(c.getClient());
            }
            return new SimulatorClient(this, c.getUid());
        } catch (Exception ex) {
            throw new TestRunException(ModuleLegacy.resources.get("sim.badSimStart"), ex);
        }
    }


    /*
     * logs heap, cpu and gc activity, drops stale simulators, prints the status
     * and checks the registry connection
     */
    @Override
    public void pulse() {
        // The steps run in order: log heap, CPU and GC, drop null entries, print per-run status
        // and record the instance total, then compute capacity, which drops unreachable
        // simulators, and check the registry. Every exception from the last two is swallowed so
        // later pulses keep running.
        String msg = Utilities.getJvmHeapInfo() + " " + Utilities.getCpuInfo();
        int percentGc = getGcTimePercent();
        cat.info(ModuleCore.resources.get("shared.status.gcTime", msg, percentGc));
        removeStaleSimulators();
        statusOutput();
        try {
            cat.info("Capacity: " + getAvailableCapacity());
            confirmOurConnection();
        }
        catch (RemoteException re) {
            cat.warn("Caught RemoteException in pulse(), swallowing it. Registry may be temporarily offline", re);
        }
        catch (Exception e) {
            cat.warn("Caught Exception in pulse(), swallowing it. Registry may be temporarily offline", e);
        }
    }

    /**
     * Sets up the pulse callback to make a Dradis call for gathering metrics for transmission to the ED
     */
    private void setupPulseForMetrics()
    {
        // startSecond is captured once, when the server is built. The send interval must divide
        // 60, otherwise it falls back to 60: 15 stays 15, 7 becomes 60.
        Calendar starttime = Calendar.getInstance();
        final int startSecond = starttime.get(Calendar.SECOND);
        int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if(60 % sendint != 0){ sendint = 60;}
        final int sendInterval = sendint;
        pulseCallbackForMetrics = new PulseCallback()
        {
            public void pulse()
            {
                cat.debug("Metrics Pulse");
                Calendar now = Calendar.getInstance();
                int calMinute = now.get(Calendar.MINUTE);
                int calSecond = now.get(Calendar.SECOND);
                // The pool is created on the first metrics pulse, not in the constructor.
                if(ex == null)
                {
                    ex = Executors.newScheduledThreadPool(2);
                }
                //process the dradis sf cache if the last scheduled processing has completed
                //and the start second plus the current minute is a multiple of 15
                if((sf == null || sf.isDone()) && ((startSecond + calMinute) % 15 == 0))
                {
                    sf = ex.schedule(new Runnable(){
                        public void run()
                        {
                            try{
                                processDradisSFCache();
                            }catch(Exception ex){
                                cat.error(ex.getMessage(), ex);
                            }
                        }},
                    0, TimeUnit.SECONDS);
                }
                // Fires in the last minute of each interval. With interval 15 that is minutes 14,
                // 29, 44 and 59, so sends run just after minutes 15, 30, 45 and 0.
                if((calMinute + 1) % sendInterval == 0)
                {
                    ex.schedule(new Runnable()
                    {
                        public void run()
                        {
                            //the event time is set 3 seconds back from now
                            Calendar time = Calendar.getInstance();
                            // The send runs 2 seconds into the new minute, so stepping back 3
                            // seconds stamps the event in the minute that closed the interval. For
                            // example, a pulse at mm:40 schedules a run 22 seconds later, at
                            // second 02, stamped 59 of the previous minute.
                            time.add(Calendar.SECOND, -3);
                            String eventTime = DradisDateUtils.format(time.getTime());
                            TestRegistry tr = Environment.getTestRegistry();
                            sendRelationshipEventToDradis(tr, eventTime);
                            sendMetricsToDradis(tr, eventTime, calMinute);
                        }
                    }, 60 - calSecond + 2, TimeUnit.SECONDS);  //run 2 seconds after the start of the next minute
                }
            }
        };
        // Checked every 60 pulse units; each run reads the wall clock itself, so timing does not
        // depend on when the pulse started.
        Pulse.addObject(pulseCallbackForMetrics, 60);
    }

    /**
     * Builds one component bean carrying a single RELATIONSHIP event for this simulator. It is
     * sent through the registry when one is connected, and otherwise, or on a failed send, it is
     * queued in dradis_sfcache for processDradisSFCache.
     */
    private void sendRelationshipEventToDradis(TestRegistry tr, String eventTime)
    {
        ComponentEventsBean ceb = new ComponentEventsBean();
        ceb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        ceb.setComponentUrl(name.getFullURL());
        ceb.setComponentName(name.getName());
        ceb.setDisplayName(name.getName());
        ceb.setLabName(getLabName());
        ceb.setHostName(OSUtils.getCanonicalHostName());
        //lookup the registry keyname from the registry
        if (tr != null){
            try{
                ceb.setRegistryName(tr.getKeyName());
            }catch(RemoteException re){
                //do nothing, the following calls will fill this in if possible
            }
        }
        // Fallback when the registry is absent or getKeyName failed. The name is built from the
        // registry URL as name@canonicalHost:port, and stays null if the host cannot be resolved.
        if(ceb.getRegistryName() == null)
        {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try{
                ceb.setRegistryName((sn.getName() + "@" + OSUtils.getCanonicalHostName(sn.getHost()) + ":" + sn.getPort()));
            }catch(UnknownHostException uhe){
                //do nothing
            }
        }
        try{
            ceb.setLisaVersion(getLisaVersion());
            ceb.setOsName(getOsName());
            ceb.setJavaVersion(getJavaVersion());
        }catch(RemoteException re){
            cat.error(re.getMessage(), re);
        }
        List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setEventTime(eventTime);
        elb.setEventType("" + EventTypeEnum.RELATIONSHIP.getDatabaseValue());
        elb.setRegistryName(ceb.getRegistryName());
        elb.setLabName(getLabName());
        elb.setComponentName(ceb.getComponentName());
        elbeans.add(elb);
        ceb.setEvents(elbeans);
        List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
        cebeans.add(ceb);
        boolean sent = false;
        if (tr != null) {
            try {
                tr.sendEventsToDradis(cebeans);
                sent = true;
            } catch (Exception ex) {
                cat.error("error sending relationship event to dradis: " + ex.getMessage(), ex);
            }
        }
        //store in the dradis sf cache for processing later
        if (!sent) {
            // Spaces, colons and commas become underscores. For example, "a b:c,d" gives key
            // "a_b_c_d_events".
            String key = eventTime.replace(" ", "_").replace(":","_").replace(",","_") + "_events";
            dradis_sfcache.put(key, ceb);
            cat.debug("New events object added to internal dradis sf cache. queue size=" + dradis_sfcache.size());
        }
    }

    /**
     * Same pattern as the relationship event, but the bean carries one metric per entry from
     * getMetrics. Each metric's type comes from getMetricType on its name. Failures are queued
     * under a "_metrics" key, so an events bean and a metrics bean from the same time never
     * replace each other.
     */
    private void sendMetricsToDradis(TestRegistry tr, String eventTime, int sendInterval)
    {
        Map<String, Number> metrics = getMetrics(sendInterval, true);
        //create and send the metrics
        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        //lookup the registry keyname from the registry
        if(tr != null){
            try{
                cmb.setRegistryName(tr.getKeyName());
            }catch(RemoteException re){
                //do nothing, the following calls will fill this in if possible
            }
        }
        if (cmb.getRegistryName() == null){
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try{
                cmb.setRegistryName((sn.getName() + "@" + OSUtils.getCanonicalHostName(sn.getHost()) + ":" + sn.getPort()));
            }catch(UnknownHostException uhe){
                //do nothing
            }
        }
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setDisplayName(name.getName());
        cmb.setLabName(getLabName());
        cmb.setHostName(OSUtils.getCanonicalHostName());
        String startTime = DradisDateUtils.format(new Date(mx.getStartTime()));
        cmb.setLastStartTime(startTime);
        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
        for (Map.Entry<String, Number> metric : metrics.entrySet())
        {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryName(cmb.getRegistryName());
            mb.setComponentName(cmb.getComponentName());
            mb.setLabName(cmb.getLabName());
            mb.setMetricClass(metric.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(metric.getValue().toString());
            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
            mbeans.add(mb);
        }
        // The metrics list is set only when at least one metric exists.
        if (mbeans.size() > 0) cmb.setMetrics(mbeans);
        List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
        cmbeans.add(cmb);
        boolean sent = false;
        if (tr != null) {
            try {
                tr.sendMetricsToDradis(cmbeans);
                sent = true;
            } catch (Exception ex) {
                cat.error("error sending metrics to dradis: " + ex.getMessage(), ex);
            }
        }
        //store in the dradis sf cache for processing later
        if (!sent){
            String key = eventTime.replace(" ", "_").replace(":","_").replace(",","_") + "_metrics";
            dradis_sfcache.put(key, cmb);
            cat.debug("New metrics object added to internal dradis sf cache. queue size=" + dradis_sfcache.size());
        }
    }
    /**
     * stop method
     */
    @Override
    public void serviceStop() {
        // Needs STOP_SIMULATOR for the current user, otherwise it throws SecurityException before
        // anything stops.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_SIMULATOR));
        }
        TestRegistryImpl.sharedServiceStop();
    }

    /**
     * Runs from the shutdown hook installed in main. It first waits, polling once a second, for
     * any pending cache drain, and any exception ends the wait. It then sends a final metrics bean
     * along with the removeSimulator call and deregisters, logging rather than throwing any
     * failure.
     */
    private void shutdown() {
        cat.info(ModuleLegacy.resources.get("sim.stopCalled"));
        try {
            while(sf!=null && !sf.isDone()){//will wait until the future task finished
                Thread.sleep(1000);
            }
        }catch (Exception e){}
        TestRegistry testRegistry = Environment.getTestRegistry();

        Calendar now = Calendar.getInstance();
        int sendInterval = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if(60 % sendInterval != 0){ sendInterval = 60;}
        // The first argument is the minutes into the current interval; with minute 37 and interval
        // 15 it is 7.
        Map<String, Number> metrics = getMetrics(now.get(Calendar.MINUTE) % sendInterval, true);
        //create and send the metrics
        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        //lookup the registry keyname from the registry
        if(testRegistry != null){
            try{
                cmb.setRegistryName(testRegistry.getKeyName());
            }catch(RemoteException re){
                //do nothing, the following calls will fill this in if possible
            }
        }
        if(cmb.getRegistryName() == null)
        {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try{
                cmb.setRegistryName((sn.getName() + "@" + OSUtils.getCanonicalHostName(sn.getHost()) + ":" + sn.getPort()));
            }catch(UnknownHostException uhe){
                //do nothing
            }
        }
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setDisplayName(name.getName());
        cmb.setLabName(labName);
        String startTime = DradisDateUtils.format(new Date(mx.getStartTime()));
        cmb.setLastStartTime(startTime);
        String eventTime = DradisDateUtils.format(now.getTime());
        List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
        for (Map.Entry<String, Number> metric : metrics.entrySet())
        {
            MetricBeanEx mb = new MetricBeanEx();
            mb.setRegistryName(cmb.getRegistryName());
            mb.setComponentName(cmb.getComponentName());
            mb.setLabName(labName);
            mb.setMetricClass(metric.getKey());
            mb.setMetricTime(eventTime);
            mb.setMetricValue(metric.getValue().toString());
            mb.setMetricType("" + getMetricType(metric.getKey()).getDatabaseValue());
            mbeans.add(mb);
        }
        if (mbeans.size() > 0) cmb.setMetrics(mbeans);
        boolean sent = false;
        if(testRegistry != null)
        {
            try{
                //remove ourselves from the registry
                testRegistry.removeSimulator(labName, name, cmb);
                sent = true;
            }catch(RemoteException ex)
            {
                cat.error("couldn't remove ourselves from the registry " + ex.getMessage(), ex);
            }
        }
        try {
            deregister(true);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("sim.badSimStop") + " " + ex.getMessage(), ex);
        }
    }

    /**
     * Case-insensitive substring test, and "min" is checked first. "heapMax" gives MAX,
     * "minLatency" gives MIN, and "adminCount" also gives MIN. Any other name counts as COUNT.
     */
    public static MetricTypeEnum getMetricType(String metricName){
        MetricTypeEnum value;
        if(metricName.toLowerCase().contains("min")){
            value = MetricTypeEnum.MIN;
        }else if(metricName.toLowerCase().contains("max")){
            value = MetricTypeEnum.MAX;
        }else{
            value = MetricTypeEnum.COUNT;
        }
        return value;
    }
    /**
     * clear the list of simulators
     */
    @Override
    public void serviceReset() {
        // Needs RESET_SIMULATOR. It only empties the tracking list and makes no remote call to the
        // simulators.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_SIMULATOR));
        }
        cat.info(ModuleLegacy.resources.get("sim.reset"));
        synchronized (simulators) {
            simulators.clear();
        }
    }

    /**
     * fetch status
     *
     * @return the status
     */
    @Override
    public String serviceStatus() {
        // Needs MONITOR_SIMULATOR; the message combines the tracked simulator count with heap and
        // CPU info.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }

        return ModuleLegacy.resources.get("sim.status1Msg") + " " + simulators.size() + " " + ModuleLegacy.resources.get("sim.status2") + " " + Utilities.getJvmHeapInfo() + " " + Utilities.getCpuInfo();
    }

    /**
     * fetch available capacity
     *
     * @return the capacity
     */
    @Override
    public int getAvailableCapacity() throws RemoteException {
        // With no running instances, the result is the monitor's maximum workload capped by
        // instanceCapacity. For example, max 100 and capacity 256 give 100, and a maximum of 0 or
        // less gives 256. Otherwise the monitor's estimate is capped by the remaining static room:
        // with 50 instances and estimate 120, min(120, 206) gives 120. A negative estimate falls
        // back to max(0, 256 - 50) = 206.
        int instances = getRunningInstances();
        cat.debug("while calculating available capacity, we found: " + String.valueOf(instances) + " running instances.");
        if (instances == 0) {
            cat.debug("instance count was 0 while trying to get running instances.");
            int maxWorkloadSupported = stats.getMaxWorkloadSupported();
            if(maxWorkloadSupported > 0){
                return Math.min(maxWorkloadSupported, instanceCapacity);
            }
            return instanceCapacity;
        }
        int avail = stats.calcAvailableWorkload(instances);
        cat.debug("available capacity is: " + String.valueOf(avail));
        cat.debug("instance capacity is: " + String.valueOf(instanceCapacity));
        if (avail < 0) {
            cat.info("Could not dynamically calc instance capacity due to monitoring issue.");
            //if this fails go back to our static way of figuring out instance capacity
            int capacity = Math.max(0, instanceCapacity - instances);
            return capacity;
        }
        return Math.min(avail, (instanceCapacity - instances));
    }

    /**
     * sum the instance counts of our simulators; simulators that can't be
     * reached are dropped from the list
     *
     * @return the total instances
     */
    private int getRunningInstances() {
        // Remote calls are made on a copy, so the lock is not held while simulators answer. A
        // simulator whose call fails is not counted and is removed from the live list.
        cat.debug("getRunningInstances()");
        int count = 0;
        List<SimulatorClient> copyOfSims = new ArrayList<SimulatorClient>();
        synchronized (simulators) {
            copyOfSims.addAll(simulators);
        }
        Iterator<SimulatorClient> i = copyOfSims.iterator();
        while (i.hasNext()) {
            SimulatorClient s = i.next();
            try {
                count += s.getNumInstances();
            } catch (RemoteException re) {
                cat.info("Removed simulator " + s.getServiceName() + " from list");
                synchronized (simulators) {
                    simulators.remove(s);
                }
            }
        }
        if (cat.isDebugEnabled()) {
            cat.debug("getRunningInstances() - instances found: " + count);
        }
        return count;
    }

    /**
     * output the status
     */
    private void statusOutput() {
        // Works on a snapshot, like getRunningInstances. Each simulator that answers adds to the
        // total. Only those with a run name get a row, and the header is printed once, before the
        // first row. Any failure outside the per-simulator calls abandons the report, including
        // the history update.
        try {
            boolean printedHeader = false;
            List<Simulator> copyOfSimList = new LinkedList<Simulator>();
            synchronized (simulators) {
                copyOfSimList.addAll(simulators);
            }
            Iterator<Simulator> i = copyOfSimList.iterator();
            StringBuffer sb = new StringBuffer(64);
            int totalInstances = 0;
            while (i.hasNext()) {
                ServiceName sn = null;
                int instances = 0;
                Simulator c = i.next();
                String runName;
                try {
                    sn = c.getServiceName();
                    // The result is unused; the remote call only serves to raise RemoteException
                    // for an unreachable simulator.
                    c.getName();
                    instances = c.getNumInstances();
                    totalInstances += instances;
                    // getRunName comes last, so a failure there still drops the simulator even
                    // though its instances were already added to the total.
                    runName = c.getRunName(); // hit this last
                } catch (RemoteException re) {
                    synchronized (simulators) {
                        simulators.remove(c);
                    }
                    cat.info("Removed dead simulator " + sn + " from list");
                    continue;
                }
                if (runName != null) {
                    StringBuffer sb1 = new StringBuffer(64);
                    if (!printedHeader) {
                        sb1.append(ModuleLegacy.resources.get("sim.statout2"));
                        printedHeader = true;
                    }
                    sb.setLength(0);
                    sb.append("| ");
                    sb.append(runName);
                    // Each row is "| " plus the run name, truncated or space-padded to NAME_WIDTH,
                    // then the instance count. A 50-character run name is cut to 38 characters
                    // after the prefix.
                    if (sb.length() > NAME_WIDTH) {
                        sb.setLength(NAME_WIDTH);
                    } else {
                        for (int x = sb.length(); x < NAME_WIDTH; x++) {
                            sb.append(' ');
                        }
                    }
                    sb.append(String.valueOf(instances));
                    cat.info(sb1.toString() + "\n" + sb.toString());
                }
            }
            // The history records the total of all reachable simulators, idle ones included; the
            // registered histogram reports the hour's largest value.
            vuserHistory.update(totalInstances);
            if (printedHeader) {
                cat.info("-----------------------------------------------------------");
            } else {
                cat.info(ModuleLegacy.resources.get("sim.nothingRunning"));
            }
        } catch (Exception ex) {
            cat.info(ModuleLegacy.resources.get("sim.badGetSimData") + " - " + ex.toString());
            cat.debug(ModuleLegacy.resources.get("sim.badGetSimData"), ex);
        }
    }

    /**
     * handle alerts
     *
     * @return true if running OK
     */
    @Override
    public boolean monitorAlert() {
        // Always reports healthy.
        return true;
    }

    /**
     * Maps older command line arguments onto the current ones so that
     * older scripts keep working.
     *
     * @param args the command line arguments
     * @return a new set of command line arguments that are compatible with the current way
     */
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        // Maps each argument to its current form. "-c" in any case becomes "-" plus the INSTANCES
        // short form, and "-detached" and "-R" are dropped with a printed notice. For example,
        // {"-c", "10", "-R"} becomes {"-i", "10"}. Every other argument passes through in order.
        List<String> newCommandLineArgs = new ArrayList<String>();

        for (String oldArg : args) {
            if ("-c".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(INSTANCES.getShortForm()));
            } else if ("-detached".equalsIgnoreCase(oldArg)) {
                // -detached is deprecated; only print a notice.
                System.out.println(ModuleLegacy.resources.get("sim.detached.deprecated"));
            } else if ("-R".equals(oldArg)) {
                // -R is dropped; only print a notice.
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23"));
            } else {
                newCommandLineArgs.add(oldArg);
            }
        }

        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }

    /**
     * CLI
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Sets up the environment and banner before any argument handling, and lets remote-init
        // rewrite the arguments first.
        new Environment(APP_NAME_SIMULATOR, 1, true);
        Environment.banner(ModuleLegacy.resources.get("sim.banner"));
        args = RemoteInitServerImpl.checkForRemoteInit(1, args);

        LisaProductInfo.welcome();
        System.out.println();

        // Defaults to the standard target name and 256 instances when no options are given.
        String name = SimulatorServer.DEF_TARGET_NAME;
        int instances = 256;
        String myLabName = null;

        try {
            String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);
            if (commandLineArgs.isAllOk()) {
                try {
                    CmdLineArgumentHandler.Argument arg;

                    // Each value passes through lookupLisaPropsValue before use. An unparsable
                    // instance count keeps the default with a warning, and the version option
                    // exits with status 0.
                    for (arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                        final CmdLineArgument spec = arg.getArgument();

                        if (NAME.equals(spec)) {
                            name = arg.getValueAsString();
                            name = TestExec.lookupLisaPropsValue(name);
                            Environment.lisaProps.setProperty("lisa.simulatorName", name);
                        } else if (LAB_NAME.equals(spec)) {
                            myLabName = arg.getValueAsString();
                            myLabName = TestExec.lookupLisaPropsValue(myLabName);
                        } else if (REGISTRY.equals(spec)) {
                            String regUrl = arg.getValueAsString();
                            regUrl = TestExec.lookupLisaPropsValue(regUrl);
                            NetConstants.setRegistryUrl(regUrl);
                        } else if (INSTANCES.equals(spec)) {
                            String v = arg.getValueAsString();
                            v = TestExec.lookupLisaPropsValue(v);

                            try {
                                instances = Integer.parseInt(v);
                            } catch (NumberFormatException e) {
                                cat.warn("Couldn't parse instances value.  The default value will be used.", e);
                            }
                        } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                            // version handler deals with it
                            System.exit(0);
                        }
                    }
                } catch (IllegalArgumentException iae) {
                    // A rejected argument is only printed; startup continues with the values
                    // parsed so far.
                    System.err.println(iae.getMessage());
                }
                catch (Throwable th) {
                    System.err.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.42"));
                    th.printStackTrace();
                    // Any other failure while reading arguments exits with status 255, after the
                    // finally block logs out.
                    System.exit(255);
                }
                finally {
                    LisaSecurityManager.logout();
                }
            } else {
                // Also exits with 255 when the handler rejects the arguments as a whole.
                System.exit(255);
            }

            System.out.println(ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.9", name, NetConstants.getRegistryUrl(), instances));
            ServiceName sn = new ServiceName(name, NetConstants.getOurPort());
            System.out.println(ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.10", sn));
            // The name must be the primary name before the constructor runs, because the
            // constructor replaces its own name with it.
            NetConstants.setOurPrimaryName(sn);

            SimulatorServerImpl sim = new SimulatorServerImpl(sn);
            // Capacity and lab are assigned after construction but before confirmOurConnection
            // attaches under name@lab.
            sim.instanceCapacity = instances;
            if (!StrUtil.isEmpty(myLabName)) {
                sim.labName = myLabName;
            }

            final SimulatorServerImpl fsim = sim;
            // The hook's run calls shutdown, which sends final metrics and removes this simulator
            // from the registry.
            Environment.setupShutdownHook(new Runnable() {
                @Override
                public void run() {
                    fsim.shutdown();
                }
            });

            try {
                System.out.println(ModuleLegacy.resources.get("sim.adding2DefaultTR"));
                Environment.setTestRegistry(NetConstants.getRegistryUrl());
                // Connects to the registry and attaches in one step. Any failure exits with 255,
                // since without a registry the server is unusable.
                sim.confirmOurConnection();
                String msg = "" + ModuleLegacy.resources.get("sim.readyMsg") + " '" + sim.getServiceName() + "'";
                cat.info(msg);
                System.out.println(msg);
            } catch (Exception e) {
                System.out.println(ModuleLegacy.resources.get("sim.badTRReg") + e.getMessage() + "]");
                System.exit(255);
            }
        } catch (Exception ex) {
            System.out.println(ModuleLegacy.resources.get("sim.exception") + " " + ex.toString());
            System.exit(255);
        }
    }


    /**
     * Column width for the run-name part of each statusOutput row.
     */
    private static final int NAME_WIDTH = 40;

    /**
     * clean out any stale connections
     */
    private void removeStaleSimulators() {
        // Removes only null entries, rebuilding the list in place under its lock and keeping
        // order. Unreachable simulators are dropped by getRunningInstances and statusOutput
        // instead.
        List<SimulatorClient> newList = new LinkedList<SimulatorClient>();
        synchronized (simulators) {
            Iterator<SimulatorClient> i = simulators.iterator();
            SimulatorClient c;
            while (i.hasNext()) {
                c = i.next();
                if (c != null) {
                    newList.add(c);
                }
            }
            simulators.clear();
            simulators.addAll(newList);
        }
    }

    /**
     * Removes a simulator using the uid
     *
     * @param uid the uid
     */
    @Override
    public void removeSimulator(String uid) throws RemoteException {
        // Removes the first entry whose uid matches and stops. An unknown uid only produces a
        // debug line.
        synchronized (simulators) {
            Iterator<SimulatorClient> i = simulators.iterator();
            SimulatorClient s;
            while (i.hasNext()) {
                s = i.next();
                if (uid.equals(s.getUid())) {
                    i.remove();
                    cat.info("was told to remove simulator " + s.getServiceName());
                    return;
                }
            }
            // should never get here..
            cat.debug("Was asked to remove sim " + uid + " byt didn't find it in the list of simulators I own??");
        }
    }

    @Override
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() {
        // Answers with whatever the mobile module helper reports.
        MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
        Map<String, MobileDeviceInfo> attachedMobileDevices = helper.getAttachedMobileDevices();
        if (cat.isDebugEnabled()) {
            cat.debug("Someone asked for mobile devices, returning: " + attachedMobileDevices);
        }
        return attachedMobileDevices;
    }

    /**
     * @return Return the Registry I am currently with.
     */
    @Override
    public ServiceName getRegistry() throws RemoteException {
        // Returns null when no registry connection exists.
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry != null) {
            return testRegistry.getServiceName();
        }
        return null;
    }

    @Override
    public String dumpThreads(String tag) throws RemoteException {
        // Each diagnostic call below is gated on MONITOR_SIMULATOR and throws SecurityException
        // before delegating to the inherited implementation.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.dumpThreads(tag);
    }

    @Override
    public String dumpHeap(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.dumpHeap(tag);
    }

    @Override
    public String gc(){
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.gc();
    }

    @Override
    public byte[] getDiagnosticZip() throws RemoteException {
        // This check also passes this server's name, so the permission is checked against this
        // specific simulator.
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
        }
        return super.getDiagnosticZip();
    }
}
