/*
 * Runs a coordinator server process that creates, tracks and retires coordinators, keeps itself
 * attached to the test registry, and regularly reports events and metrics. Coordinators made by
 * startCoordinatorCommon go into the coordinators table as client proxies and are watched by the
 * monitor every 5 seconds. monitorEvent and the housekeeping pulse remove coordinators that fail
 * or stop answering, and destroy ended ones that have been idle too long. A second pulse callback
 * schedules relationship-event and metrics sends on a small executor; sends that fail are queued
 * in dradis_sfcache for a later flush. main parses the command line, builds the server, installs a
 * shutdown hook that sends final metrics and deregisters, and then attaches to the registry.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricTypeEnum;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SuiteCoordinatorClient;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.Monitor;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.Utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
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
 * Serves as its own PulseCallback for the housekeeping pulse and as the MonitorManager that
 * receives failure events for the coordinators it watches through m.
 */
public class CoordinatorServerImpl extends LisaServerObjectImpl implements CoordinatorServer, PulseCallback, LisaServerObject, MonitorManager {

    private static Log cat = LogFactory.getLog(CoordinatorServerImpl.class);

    private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();

    private final static int NAME_WIDTH = 40;

    /**
     * Holds event and metrics beans that could not be sent, keyed by the formatted event time plus
     * an "_events" or "_metrics" suffix; processDradisSFCache drains it, and a later failure with
     * the same time string replaces the earlier entry.
     */
    private Map<String, Object> dradis_sfcache = new ConcurrentHashMap<>();

    /**
     * Created lazily by the metrics pulse with two threads; it runs both the cache flush tasks and
     * the delayed per-interval sends.
     */
    private ScheduledExecutorService ex = null;

    /**
     * Future of the most recent cache flush; a new flush is scheduled only when this is null or
     * done, and shutdown waits on it before sending final metrics.
     */
    private ScheduledFuture<?> sf = null;

    /**
     * Static, so coordinator names numbered from it keep increasing across every server instance
     * in the JVM and are not reused while it runs.
     */
    private static int count = 0;

    /**
     * Maps each coordinator name to the client proxy registered for it; capacity, status and
     * monitor code read it, and pruning works on a copy of it.
     */
    private Hashtable<String, Coordinator> coordinators = new Hashtable<>(16);

    private static final long MONITOR_PULSE_MS = 5000L;

    @NonNls
    private static final String COORDINATOR_MAX_USER_LIFETIME_SECONDS = "coordinator.max.user.lifetime.seconds";

    /**
     * In seconds; the constructor multiplies by 1000, so the default becomes 1,200,000 ms for the
     * user cache.
     */
    private static final int DEFAULT_COORDINATOR_MAX_USER_LIFETIME_SECONDS = 1200;

    private ServiceName name = new ServiceName(DEF_CS_TARGET);

    private TestEventMgr tem;

    private boolean ignoreShutdown = false;

    /**
     * Fallback capacity for when the process monitor cannot give a workload figure; main
     * overwrites it with the -c value after construction.
     */
    private int testCapacity = 128;

    /**
     * Supplies the maximum and available workload figures that getAvailableCapacity prefers over
     * testCapacity.
     */
    private JavaProcessMonitor stats = new JavaProcessMonitor();

    /**
     * Watches each added coordinator and reports failures back to monitorEvent, since this object
     * is passed in as its manager.
     */
    private Monitor m = new Monitor(this, 16);

    /**
     * Replaced by the -l command-line value in main only when that value is non-empty.
     */
    private String labName = "Default";

    private PulseCallback pulseCallbackForMetrics;

    public CoordinatorServerImpl(ServiceName name) throws RemoteException {
        super();
        this.name = name;

        // Published as system properties so other code in the process can read the coordinator
        // name.
        System.setProperty("lisa.coordName", name.toString());
        System.setProperty("coordinator.name", name.toString());

        tem = new TestEventMgr("coordSvrImpl");
        tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_COORDSERVERCREATED, name.getFullURL(), null, null, null));

        // A missing or unparsable property falls back to 1200 seconds, which is then converted to
        // milliseconds for the security manager.
        int userCacheMaxLifetime = StrUtil.safeIntValue(Environment.getProperty(COORDINATOR_MAX_USER_LIFETIME_SECONDS),
                DEFAULT_COORDINATOR_MAX_USER_LIFETIME_SECONDS);
        cat.info("user cache initialized with timeout seconds " + userCacheMaxLifetime);
        LisaSecurityManager.initializeUserCache(userCacheMaxLifetime * 1000);

        // Drives pulse() below; the interval comes from lisa.coordinator.pulseInterval, with 30 as
        // the fallback.
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.coordinator.pulseInterval"), 30));

        setupPulseForMetrics();

        StatKeeper.initPerfmon();

        MBeanSupport.enableJMX(name.getFullURL());

        // Runs last, after the event manager, user cache, pulse callbacks, perfmon and JMX are set
        // up.
        register();
    }

    public String getLabName() {
        return labName;
    }

    public void setIgnoreShutdownRequests(boolean ignore) {
        ignoreShutdown = ignore;
    }

    public boolean isIgnoreShutdownOn() {
        return ignoreShutdown;
    }

    public String getName() {
        return name.getFullURL();
    }

    /**
     * The host is refreshed from the network constants on every call, and the same ServiceName
     * field object is updated and returned each time.
     */
    public ServiceName getServiceName() throws RemoteException {
        name.setHost(NetConstants.getOurHostName());
        return name;
    }

    public CoordinatorServerClient getClient() throws RemoteException {
        return new CoordinatorServerClient(getServiceName());
    }

    private String getFullyQualifiedName() {
        return name.getFullURL() + '@' + getLabName();
    }

    /**
     * Falls back to 0 when the runtime bean is unavailable.
     */
    public long getStartTime() throws RemoteException {
        long starttime = 0;
        if (mx != null) starttime = mx.getStartTime();
        return starttime;
    }

    public String getLisaVersion() throws RemoteException {
        return Environment.getVersionString();
    }

    public String getOsName() throws RemoteException {
        return OSUtils.getOperatingSystemName();
    }

    public String getJavaVersion() throws RemoteException {
        return System.getProperty("java.version");
    }

    public String getHostAddress() {
        return NetConstants.getOurHostName();
    }

    public int getAvailableCapacity() {
        int cses = coordinators.size();

        // With no coordinators, the monitor's maximum workload is reported if positive, otherwise
        // testCapacity, e.g. a maximum of 0 gives 128 with the default.
        if (cses == 0) {
            int max = stats.getMaxWorkloadSupported();
            return (max > 0 ? max : testCapacity);
        }

        int avail = stats.calcAvailableWorkload(cses);

        // A negative result means the monitor could not compute the figure; e.g. 3 coordinators
        // with the default capacity give max(0, 128 - 3) = 125, and more coordinators than
        // capacity clamp to 0.
        if (avail < 0) {
            cat.info("Could not dynamically calc coordinator capacity due to monitoring issue.");
            return Math.max(0, testCapacity - cses);
        } else {
            return avail;
        }
    }

    public Hashtable<String, Coordinator> getCoordinators() {
        return coordinators;
    }

    public void addTestEventListener(TestEventListener tel, int[] filter) {
        tem.addListener(tel, filter);
    }

    public void removeTestEventListener(TestEventListener tel) {
        tem.removeListener(tel);
    }

    /**
     * A name already present is ignored outright, so there is no second monitor registration and
     * no new-coordinator event.
     */
    private void addCoordinator(String coordName, Coordinator c) {
        if (coordinators.get(coordName) != null)
            return;
        coordinators.put(coordName, c);
        m.monitorObject(c, MONITOR_PULSE_MS);// check for coordinator once every 5 seconds
        tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_NEWCOORDINATOR, coordName, null, null, null));
    }

    /**
     * A missing name is logged and ignored. A failure to destroy the coordinator or to push the
     * removal event is logged as a warning, and the later steps such as cloud lab teardown still run.
     */
    public void removeCoordinator(String coordName) {
        try {
            cat.info(ModuleLegacy.resources.get("coordS.removeMsg") + " " + coordName);
            // The entry leaves the table first, so a second call for the same name, e.g. from
            // monitorEvent during the same failure, finds nothing and returns early.
            Coordinator c = coordinators.remove(coordName);
            if (c == null) {
                cat.debug("We got asked to remove " + coordName + " but it's not there??");
                return;
            }

            m.unMonitorObject(c);
            // The unique id is read before destroy because it is still needed afterwards for the
            // removal event and the cloud lab teardown.
            String stgUnique = c.getUniqueId();
            try {
                c.destroy();
            } catch (Exception ex) {
                cat.warn("Couldn't destroy coordinator " + coordName + ": " + ex.getMessage(), ex);
            }
            try {
                tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_REMOVECOORDINATOR, coordName, stgUnique, null, null));
            } catch (Exception ex) {
                cat.warn("Couldn't push removal event for coordinator " + coordName + ": " + ex.getMessage(), ex);
            }

            // Cloud labs for this lab and the removed coordinator's unique id are brought down
            // only when the registry reports cloud support.
            TestRegistry testRegistry = Environment.getTestRegistry();
            if (testRegistry.isCloudEnabled()) {
                testRegistry.bringDownCloudLabs(getLabName(), stgUnique);
            }
        } catch (Exception ex) {
            cat.warn("Error removing coordinator " + coordName + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a new client proxy built from the same server name, unique id and locator as the
     * proxy stored in the table; any failure while building it becomes a TestDefException.
     */
    public TestCoordinator startTestCoordinator() throws TestDefException {
        Coordinator c = startCoordinatorCommon(true);
        try {
            return new TestCoordinatorClient(getServiceName(), c.getUniqueId(), c.getLocator());
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("coordS.badStartTC"), ex);
        }
    }

    /**
     * Like startTestCoordinator, but backed by a StagedSuite and without a locator.
     */
    public SuiteCoordinator startSuiteCoordinator() throws TestDefException {
        Coordinator c = startCoordinatorCommon(false);
        try {
            return new SuiteCoordinatorClient(getServiceName(), c.getUniqueId());
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("coordS.badStartSC"), ex);
        }
    }

    /**
     * A one value of true builds a CoordinatorImpl and false builds a StagedSuite. The local
     * implementation is returned, while the table gets a client proxy to it, so monitoring and
     * removal use the same remote interface as other callers.
     */
    private Coordinator startCoordinatorCommon(boolean one) throws TestDefException {

        Coordinator c;
        String coordName;

        try {
            // e.g. a server named "X" produces "X1", "X2" and so on for successive coordinators.
            ++count;
            coordName = name.getName() + count;

            if (one) {
                c = new CoordinatorImpl(new CoordinatorServerClient(getServiceName()), coordName);
                ((CoordinatorImpl) c).setLocator(CoordinatorLocator.createCSLocator(getFullyQualifiedName(), c.getUniqueId()).toString());
                addCoordinator(coordName, new TestCoordinatorClient(getServiceName(), c.getUniqueId(), c.getLocator()));
            } else {
                c = new StagedSuite(getClient(), coordName);
                addCoordinator(coordName, new SuiteCoordinatorClient(getServiceName(), c.getUniqueId()));
            }
            return c;
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("coordS.badStartEx"), ex);
        }
    }

    public String[] getHistoryDBConnectInfo() {
        return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting");
    }

    /**
     * Bad coordinators are pruned first, so they are out of the table before status is logged; the
     * registry check runs last, and its exceptions are logged and swallowed so the pulse keeps
     * running.
     */
    public void pulse() {
        removeOldCoordinators();
        statusOutput();
        try {
            confirmOurConnection();
        } catch (java.rmi.RemoteException re) {
            cat.warn("Caught RemoteException in pulse(), swallowing it. Registry may be temporarily offline", re);
        } catch (Exception e) {
            cat.warn("Caught Exception in pulse(), swallowing it. Registry may be temporarily offline", e);
        }
    }

    /**
     * Registers a second callback with an interval of 60 that does two jobs per call: it schedules
     * a flush of the unsent cache about once every 15 minutes, and, when the current minute ends a
     * send interval, it schedules a relationship event and a metrics send for just after the start
     * of the next minute.
     */
    private void setupPulseForMetrics() {

        Calendar starttime = Calendar.getInstance();
        final int startSecond = starttime.get(Calendar.SECOND);

        // The interval has to divide 60 evenly so sends fall on the same minutes every hour; e.g.
        // 7 leaves a remainder of 4 and is replaced by 60, while 15 is kept.
        int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if (60 % sendint != 0)
            sendint = 60;
        final int sendInterval = sendint;

        pulseCallbackForMetrics = new PulseCallback() {
            public void pulse() {
                cat.debug("Metrics Pulse");

                Calendar now = Calendar.getInstance();
                final int calMinute = now.get(Calendar.MINUTE);
                final int calSecond = now.get(Calendar.SECOND);

                // The sf object and its scheduled executor are used only to periodically
                // check if the test registry connection is ready and there are unsent dradis events
                // or metrics sf objects to send. Then to resend these items if the
                // there is a connection to the registry.
                if (ex == null)
                    ex = Executors.newScheduledThreadPool(2);
                if (sf == null || sf.isDone()) {
                    // startSecond is fixed at setup, so e.g. a start at second 10 makes this true
                    // at minutes 5, 20, 35 and 50; with the callback registered at 60, a flush is
                    // tried about every 15 minutes.
                    if ((startSecond + calMinute) % 15 == 0) {
                        sf = ex.schedule(new Runnable() {
                            public void run() {
                                try {
                                    // get connection to the test registry. check for any pending metrics sf cache items, then process them
                                    processDradisSFCache();
                                } catch (Exception ex) {
                                    cat.error(ex.getMessage(), ex);
                                }
                            }
                        }, 0, TimeUnit.SECONDS);
                    }
                }

                // With an interval of 15 this fires at minutes 14, 29, 44 and 59; e.g. a pulse at
                // second 40 schedules the send 60 - 40 + 2 = 22 seconds later.
                if ((calMinute + 1) % sendInterval == 0) {
                    ex.schedule(new Runnable() {
                        public void run() {
                            Calendar time = Calendar.getInstance();
                            // use 3 seconds before the current time
                            time.add(Calendar.SECOND, -3);
                            // metrics and events have the same time as a grouping element
                            String eventTime = DradisDateUtils.format(time.getTime());
                            // The registry may be null here, and both send methods then cache
                            // their beans; calMinute, the minute the pulse ran in, is what gets
                            // passed on to getMetrics.
                            TestRegistry tr = Environment.getTestRegistry();
                            // send relationship event at this interval
                            sendRelationshipEventToDradis(tr, eventTime);
                            // send metrics at this interval.
                            sendMetricsToDradis(tr, eventTime, calMinute);
                        }
                    }, 60 - calSecond + 2, TimeUnit.SECONDS); // 2 seconds past the start of the next minute
                }
            }
        };
        Pulse.addObject(pulseCallbackForMetrics, 60); // run every 60 seconds
    }

    /**
     * Builds one component bean for this server with a single RELATIONSHIP event and sends it
     * through the registry; if the registry is null or the send throws, the bean goes into
     * dradis_sfcache instead.
     */
    private void sendRelationshipEventToDradis(TestRegistry tr, String eventTime) {
        cat.debug("sendRelationshipEventsToDradis: Event Time - " + eventTime);

        ComponentEventsBean ceb = new ComponentEventsBean();
        ceb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
        ceb.setComponentUrl(name.getFullURL());
        ceb.setComponentName(name.getName());
        ceb.setDisplayName(name.getName());
        ceb.setLabName(getLabName());
        ceb.setHostName(OSUtils.getCanonicalHostName());
        // A RemoteException from getKeyName leaves the name unset, so the fallback below is used.
        if (tr != null) {
            try {
                ceb.setRegistryName(tr.getKeyName());
            } catch (RemoteException re) {
            }
        }
        // The fallback name is built from the configured registry URL as "<name>@<canonical
        // host>:<port>"; if the host cannot be resolved, the registry name stays null.
        if (ceb.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                ceb.setRegistryName(sn.getName() + '@' + OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
            }
        }
        // A failure here is only logged, and the bean is still sent with the fields set so far.
        try {
            ceb.setLisaVersion(getLisaVersion());
            ceb.setOsName(getOsName());
            ceb.setJavaVersion(getJavaVersion());
        } catch (RemoteException re) {
            cat.error(re.getMessage(), re);
        }

        List<EventLogBeanEx> elbeans = new ArrayList<>();
        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setEventTime(eventTime);
        elb.setEventType("" + EventTypeEnum.RELATIONSHIP.getDatabaseValue());
        elb.setRegistryName(ceb.getRegistryName());
        elb.setComponentName(ceb.getComponentName());
        elb.setLabName(getLabName());
        elbeans.add(elb);
        ceb.setEvents(elbeans);

        List<ComponentEventsBean> cebeans = new ArrayList<>();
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
        if (!sent) {
            // Spaces, colons and commas in the time each become "_", and the "_events" suffix
            // keeps this key apart from the metrics bean cached for the same time.
            String key = eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") + "_events";
            dradis_sfcache.put(key, ceb);
            cat.debug("New events object added to internal dradis sf cache. cache size=" + dradis_sfcache.size());
        }
    }

    /**
     * The third parameter goes to getMetrics unchanged, and the periodic caller passes the minute
     * of the triggering pulse; the registry name and its fallback are handled as in
     * sendRelationshipEventToDradis.
     */
    private void sendMetricsToDradis(TestRegistry tr, String eventTime, int sendInterval) {
        cat.debug("sendMetricsToDradis: Event Time - " + eventTime);

        Map<String, Number> metrics = getMetrics(sendInterval, true);

        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
        if (tr != null) {
            try {
                cmb.setRegistryName(tr.getKeyName());
            } catch (RemoteException re) {
            }
        }
        if (cmb.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                cmb.setRegistryName(sn.getName() + '@' + OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
            }
        }
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setDisplayName(name.getName());
        cmb.setLabName(getLabName());
        cmb.setHostName(OSUtils.getCanonicalHostName());
        String startTime = DradisDateUtils.format(new Date(mx.getStartTime()));
        cmb.setLastStartTime(startTime);

        List<MetricBeanEx> mbeans = new ArrayList<>();
        // One metric bean per map entry, each stamped with the same eventTime so events and
        // metrics from one send share a time, and typed by name through getMetricType.
        for (Map.Entry<String, Number> metric : metrics.entrySet()) {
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
        // An empty metrics map leaves the bean's metrics list unset rather than setting an empty
        // list.
        if (mbeans.size() > 0)
            cmb.setMetrics(mbeans);

        List<ComponentMetricsBean> cmbeans = new ArrayList<>();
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
        if (!sent) {
            // Same key scheme as the events cache, with the "_metrics" suffix.
            String key = eventTime.replace(" ", "_").replace(":", "_").replace(",", "_") + "_metrics";
            dradis_sfcache.put(key, cmb);
            cat.debug("New metrics object added to internal dradis sf cache. cache size=" + dradis_sfcache.size());
        }
    }

    private void removeOldCoordinators() {
        // The loop runs over a copy because removeCoordinator below changes the live table.
        Hashtable<String, Coordinator> copyOfCoordinators = new Hashtable<>(16);
        copyOfCoordinators.putAll(coordinators);

        // Idle threshold in ms: 60000 unless lisa.coordinator.idle.ms sets another value.
        long idleTimeMillis = StrUtil.safeLongValue(Environment.getProperty("lisa.coordinator.idle.ms"), 60000L);

        for (Map.Entry<String, Coordinator> entry : copyOfCoordinators.entrySet()) {
            String cname = entry.getKey();
            Coordinator c = entry.getValue();
            try {
                // Only ended coordinators are checked; e.g. a start of 1,000,000 ms and an actual
                // test time of 30,000 ms give an end of 1,030,000, so at 1,100,000 the 70,000 ms
                // gap exceeds the 60,000 default and destroy is called, while the table entry is
                // not touched here.
                if (c.getStatus() == Coordinator.STATUS_ENDED) {
                    long endTime = c.getActualTestTime() + c.getStartTime();
                    if (System.currentTimeMillis() - endTime > idleTimeMillis) {
                        cat.info("Removing idle coordinator " + cname);
                        c.destroy();
                    }
                }
            } catch (RemoteException re) {
                cat.info("Removing bad coordinator " + cname);
                removeCoordinator(cname);
            }
        }
    }

    /**
     * Needs STOP_COORDINATOR; with ignoreShutdown on it resets instead, and serviceReset makes its
     * own RESET_COORDINATOR check, so a caller allowed to stop but not to reset gets a
     * SecurityException there.
     */
    public void serviceStop() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_COORDINATOR));
        }

        if (ignoreShutdown) {
            cat.info(ModuleLegacy.resources.get("coordS.noShutdownDoReset"));
            serviceReset();
            return;
        }
        TestRegistryImpl.sharedServiceStop();
    }

    /**
     * Runs from the shutdown hook installed in main. It waits for any pending cache flush, sends a
     * final metrics bean as part of removing this server from the registry, and then deregisters.
     */
    private void shutdown() {
        cat.info(ModuleLegacy.resources.get("coordS.serviceStopCalled"));

        // Polls once a second until the last flush future is done; an interrupt or other exception
        // ends the wait silently.
        try {
            while ((sf != null) && !sf.isDone()) {
                Thread.sleep(1000L);
            }
        } catch (Exception e) {
        }

        TestRegistry testRegistry = Environment.getTestRegistry();

        Calendar now = Calendar.getInstance();
        // Uses the same divisibility rule as setupPulseForMetrics; here getMetrics gets the
        // current minute modulo the interval, e.g. minute 47 with an interval of 15 gives 2.
        int sendInterval = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"), 60);
        if (60 % sendInterval != 0)
            sendInterval = 60;

        Map<String, Number> metrics = getMetrics(now.get(Calendar.MINUTE) % sendInterval, true);

        ComponentMetricsBean cmb = new ComponentMetricsBean();
        cmb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
        cmb.setComponentUrl(name.getFullURL());
        cmb.setComponentName(name.getName());
        cmb.setDisplayName(name.getName());
        cmb.setLabName(getLabName());
        if (testRegistry != null) {
            try {
                cmb.setRegistryName(testRegistry.getKeyName());
            } catch (RemoteException re) {
            }
        }
        if (cmb.getRegistryName() == null) {
            ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
            try {
                cmb.setRegistryName(sn.getName() + '@' + OSUtils.getCanonicalHostName(sn.getHost()) + ':' + sn.getPort());
            } catch (UnknownHostException e) {
            }
        }
        String startTime = DradisDateUtils.format(new Date(mx.getStartTime()));
        cmb.setLastStartTime(startTime);

        String eventTime = DradisDateUtils.format(now.getTime());

        List<MetricBeanEx> mbeans = new ArrayList<>();
        for (Map.Entry<String, Number> metric : metrics.entrySet()) {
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
        if (mbeans.size() > 0)
            cmb.setMetrics(mbeans);

        boolean sent = false;
        if (testRegistry != null) {
            try {
                // The final metrics go with the removal call rather than through
                // sendMetricsToDradis, so they are not cached on failure, and a RemoteException is
                // only logged.
                testRegistry.removeCoordinatorServer(getLabName(), name, cmb);
                sent = true;
            } catch (RemoteException ex) {
                cat.error("couldn't remove ourselves from the registry " + ex.getMessage(), ex);
            }
        }

        try {
            // Deregistration is attempted whether or not the registry removal worked.
            deregister(true);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("coordS.badRemoveCS") + " " + ex.getMessage(), ex);
        }
    }

    /**
     * Matches case-insensitively by substring and checks "min" first, e.g. "maxHeap" gives MAX,
     * "adminCount" gives MIN, and a name with neither gives COUNT; a null name throws
     * NullPointerException.
     */
    public static MetricTypeEnum getMetricType(String metricName) {
        if (metricName.toLowerCase().contains("min")) {
            return MetricTypeEnum.MIN;
        } else if (metricName.toLowerCase().contains("max"))
            return MetricTypeEnum.MAX;
        else
            return MetricTypeEnum.COUNT;
    }

    /**
     * Needs RESET_COORDINATOR. Only the table is cleared: the coordinators are not destroyed and
     * their monitor registrations stay, so a later monitor failure for one of them finds it absent
     * from the table and is only unmonitored.
     */
    public void serviceReset() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_COORDINATOR));
        }

        cat.info(ModuleLegacy.resources.get("coordS.resetService"));
        coordinators.clear();
    }

    /**
     * Needs MONITOR_COORDINATOR; reports the coordinator count together with heap and CPU figures.
     */
    public String serviceStatus() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }
        return (ModuleLegacy.resources.get("coordS.statusmsg1Msg") + ' ' + coordinators.size() + ' ' + ModuleLegacy.resources.get("coordS.statusmsg2") + ' ' + Utilities.getJvmHeapInfo() + ' ' + Utilities.getCpuInfo());
    }

    /**
     * Called on every pulse. It always logs heap, CPU, GC percentage and the coordinator count,
     * and adds a per-coordinator table unless lisa.coordinator.status.detailed is false, which
     * defaults to true.
     */
    private void statusOutput() {
        String msg = "" + Utilities.getJvmHeapInfo() + ' ' + Utilities.getCpuInfo();
        int percentGc = getGcTimePercent();
        cat.info(ModuleCore.resources.get("shared.status.gcTime", msg, percentGc));

        cat.info("Active coordinators: " + coordinators.size());

        if (!StrUtil.safeBooleanValue(Environment.getProperty("lisa.coordinator.status.detailed"), true))
            return;

        try {

            if (coordinators.size() > 0) {
                cat.info("==================================================================================================");
                cat.info(ModuleLegacy.resources.get("coordS.statout1"));
                cat.info("==================================================================================================");
            }

            Enumeration<Coordinator> e = coordinators.elements();
            StringBuffer sb = new StringBuffer(64);

            while (e.hasMoreElements()) {
                Coordinator c = e.nextElement();
                // The buffer is reused for each row, so it is cleared before the next one is
                // built.
                sb.setLength(0);
                sb.append("| ");
                sb.append(c.getRunName());
                // truncate or pad the run name column to a fixed width
                if (sb.length() > NAME_WIDTH) {
                    sb.setLength(NAME_WIDTH);
                } else {
                    for (int i = sb.length(); i < NAME_WIDTH; ++i)
                        sb.append(' ');
                }
                long start = c.getStartTime();
                // A start time of 0 or less is shown as the current time, and an end estimate of 0
                // or less as the "not available" text.
                if (start <= 0)
                    sb.append(new Date());
                else
                    sb.append(new Date(c.getStartTime()));
                sb.append(' ');
                long end = c.getEstimatedEndTime();
                if (end <= 0)
                    sb.append(ModuleLegacy.resources.get("coordS.na"));
                else
                    sb.append(new Date(c.getEstimatedEndTime()));
                cat.info(sb.toString());
            }
            if (coordinators.size() > 0)
                cat.info("--------------------------------------------------------------------------------------------------");
            else
                cat.info(ModuleLegacy.resources.get("coordS.nothingRunningMsg"));
        } catch (Exception ex) {
            cat.info("Bumped into this: " + ex.toString());
            cat.info(ModuleLegacy.resources.get("coordS.errorGettingStatus"));
        }
    }

    /**
     * Handles two cases. With no registry it reconnects and returns without attaching, which
     * leaves the attach to the next pulse. With a registry it attaches this server under its lab
     * unless a server is already registered under getFullyQualifiedName().
     */
    private void confirmOurConnection() throws Exception {
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null) {
            String registryUrl = NetConstants.getRegistryUrl();
            cat.info("Couldn't find our registry " + registryUrl + ", retrying");
            try {
                Environment.setTestRegistry(registryUrl);
                myMgr = Environment.getTestRegistry();
                if (myMgr != null)
                    cat.info("Successful reconnection to registry " + registryUrl);
            } catch (Exception e) {
                cat.warn("Could not connect to " + registryUrl);
                // Rethrown so pulse() logs it; main treats it as fatal and exits.
                throw e;
            }
            return;
        }

        try {
            CoordinatorServer cs = myMgr.getCoordinatorServer(getFullyQualifiedName());

            if (cs != null)// already attached
                return;

            try {
                cat.info("Attaching " + name.getFullURL() + " to Registry " + myMgr.getName());
                // A client built from the service name is registered rather than this object.
                myMgr.putCoordinatorServer(getLabName(), new CoordinatorServerClient(name));
            } catch (Exception e) {
                cat.error("Couldn't attach: " + e.getMessage(), e);
                throw e;
            }
        } catch (Exception ex) {
            // Errors from the lookup or the attach are logged again here and passed on to the
            // caller.
            cat.info(ModuleLegacy.resources.get("coordS.lostTRconn"), ex);
            throw ex;
        }
    }

    // usually called on coordinator pulse
    public void processDradisSFCache() throws RemoteException {
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null) {
            cat.debug("Error: Failed to get registry connection while processing the dradis sf cache, suspending cache processing until next pulse until next pulse.");
            return;
        }

        for (Map.Entry<String, Object> entry : dradis_sfcache.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof ComponentEventsBean) {
                ComponentEventsBean ceb = (ComponentEventsBean) obj;
                cat.debug("sending cached component events data for component '" + ceb.getComponentName() + "' to dradis.");
                List<ComponentEventsBean> cebeans = new ArrayList<>();
                cebeans.add(ceb);
                myMgr.sendEventsToDradis(cebeans);
                dradis_sfcache.remove(entry.getKey());
                cat.debug("Done processing cached component events from the internal dradis sf cache: cache size=" + dradis_sfcache.size());
            } else if (obj instanceof ComponentMetricsBean) {
                ComponentMetricsBean cmb = (ComponentMetricsBean) obj;
                cat.debug("sending cached component metrics for component '" + cmb.getComponentName() + "' to dradis.");
                List<ComponentMetricsBean> cmbeans = new ArrayList<>();
                cmbeans.add(cmb);
                myMgr.sendMetricsToDradis(cmbeans);
                dradis_sfcache.remove(entry.getKey());
                cat.debug("Done processing cached component metrics from the internal dradis sf cache: cache size=" + dradis_sfcache.size());
            } else {
                cat.error("Unhandled object type in dradis sf cache '" + obj.getClass().getName() + '\'');
                dradis_sfcache.remove(entry.getKey());
                cat.debug("object removed from the internal dradis sf cache: cache size=" + dradis_sfcache.size());
            }
        }
    }

    public boolean monitorAlert() {
        return true;
    }

    /**
     * Pushes the server-removed event that pairs with the created event pushed in the constructor.
     */
    public void finalizer() {
        tem.pushEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_REMOVECOORDSERVER, name.getFullURL(), null, null, null));
    }

    @NonNls
    private static final String APP_NAME_COORDINATOR = "Coordinator Server";

    @NonNls
    private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.0"));

    @NonNls
    private static final CmdLineArgument LAB_NAME = new StringArgument('l', "labName", "lab-name", ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.3"));

    private static final CmdLineArgument REGISTRY = new RegistryArgument();

    @NonNls
    private static final CmdLineArgument CAPACITY = new StringArgument('c', "capacity", "max-num-tests",
            ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.8"));

    /**
     * The set holds help, -n for the name, -l for the lab name, the registry argument and -c for
     * the capacity.
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
            new CmdLineArgument.Help(), NAME, LAB_NAME, REGISTRY, CAPACITY});

    static {
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("coordS.usage."));
    }

    public static void main(String[] args) {
        // all we do here is create us and add us to the registry

        new Environment(APP_NAME_COORDINATOR, 2, true);
        Environment.banner(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.15"));

        args = RemoteInitServerImpl.checkForRemoteInit(2, args);
        LisaProductInfo.welcome();
        System.out.println("");
        String name = DEF_CS_TARGET;
        String factmgrname = Environment.getDefaultTestRegistryUrl();
        int cap = 128;
        String myCoordServerName = null;
        String myLabName = null;

        // Before parsing, the defaults are the default server target, the default registry URL and
        // a capacity of 128; each option value passes through lookupLisaPropsValue before it is
        // used.
        try {
            String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);

            if (commandLineArgs.isAllOk()) {
                // Walks the parsed options; the registry option also updates the global registry
                // URL used by setTestRegistry later, and the version option exits with status 0.
                for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                    CmdLineArgument spec = arg.getArgument();
                    if (NAME.equals(spec)) {
                        name = arg.getValueAsString();
                        name = TestExec.lookupLisaPropsValue(name);
                    } else if (LAB_NAME.equals(spec)) {
                        myLabName = arg.getValueAsString();
                        myLabName = TestExec.lookupLisaPropsValue(myLabName);
                    } else if (REGISTRY.equals(spec)) {
                        factmgrname = TestExec.lookupLisaPropsValue(arg.getValueAsString());
                        NetConstants.setRegistryUrl(factmgrname);
                    } else if (CAPACITY.equals(spec)) {
                        try {
                            // A non-numeric capacity keeps 128 and logs a warning.
                            cap = Integer.parseInt(TestExec.lookupLisaPropsValue(arg.getValueAsString()));
                        } catch (NumberFormatException e) {
                            cat.warn("Couldn't parse capacity value.  The default value will be used.", e);
                        }
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        System.exit(0);
                    }
                }
            } else {
                // we've had a command-line error.
                cat.fatal("Exiting due to bad param.");
                // Any command-line error exits with status 255 before anything is created.
                System.exit(255);
            }

            System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.17", name, factmgrname));
            cat.info("Creating a CoordinatorServer, name=" + name + ", testRegistry=" + factmgrname);

            final ServiceName sn = new ServiceName(name);
            NetConstants.setOurPrimaryName(sn);
            final CoordinatorServerImpl fcs = new CoordinatorServerImpl(sn);
            // Capacity and lab name are assigned after the constructor returns, which is still
            // before the registry attach below that registers under the lab name.
            fcs.testCapacity = cap;

            //And, set anything the user did at the command line...
            if (!StrUtil.isEmpty(myLabName))
                fcs.labName = myLabName;

            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    cat.debug("shutting down coordinator.");
                    fcs.shutdown();
                }
            });

            try {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.19"));
                cat.info("Then we will add this server to the LISA Registry.");

                // Connects to whatever registry URL is now set and then attaches through
                // confirmOurConnection; any failure here prints a message and exits with 255.
                Environment.setTestRegistry(NetConstants.getRegistryUrl());
                fcs.confirmOurConnection();
                cat.info("Coordinator " + sn + " added to Registry.");

                JpaUtil.startReportingPersistenceFramework();

            } catch (Exception e) {
                System.out.println(ModuleLegacy.resources.get("sim.badTRReg") + e.getMessage() + ']');
                System.exit(255);
            }
        } catch (Exception ex) {
            cat.error("We had an error starting up the Coordinator Server. Error: " + ex.getMessage(), ex);

            System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.20", ex.toString()));
            System.exit(255);
        }
        cat.info("Coordinator Server Ready.");
        System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.21"));
    }

    /**
     * Drops each argument exactly equal to "-R", printing a notice for each, and keeps the rest in
     * order; e.g. {"-R", "-n", "X"} becomes {"-n", "X"}.
     */
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        List<String> newCommandLineArgs = new ArrayList<>();
        for (String oldArg : args) {
            if ("-R".equals(oldArg)) {
                // drop it
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23"));
            } else {
                newCommandLineArgs.add(oldArg);
            }
        }
        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }

    public void monitorEvent(int event, MonitorInfo mi) {
        // Only alert failures and missed pulses are handled. Hashtable.contains checks values, so
        // the coordinator is removed by its own name only if it is still in the table; either way
        // it is unmonitored, and any exception is logged at debug level.
        if (event == MonitorManager.OBJECT_ALERT_FAILED || event == MonitorManager.OBJECT_NO_PULSE) {
            try {
                Coordinator c = (Coordinator) mi.getObject();
                if (coordinators.contains(c))
                    removeCoordinator(c.getName());
                m.unMonitorObject(mi.getObject());
            } catch (Exception e) {
                cat.debug(e);
            }
        }
    }

    public void managerFailed() {
        cat.warn(ModuleLegacy.resources.get("coordS.csManagerFailed") + ' ');
    }

    public ServiceName getRegistry() throws java.rmi.RemoteException {
        // Returns null when no registry connection is held.
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry != null)
            return testRegistry.getServiceName();
        else
            return null;
    }

    /**
     * Each of the four diagnostic overrides from here on requires MONITOR_COORDINATOR before it
     * delegates to the superclass.
     */
    @Override
    public String dumpThreads(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.dumpThreads(tag);
    }

    @Override
    public String dumpHeap(String tag) throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.dumpHeap(tag);
    }

    @Override
    public String gc() {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.gc();
    }

    @Override
    public byte[] getDiagnosticZip() throws RemoteException {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_COORDINATOR, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_COORDINATOR));
        }

        return super.getDiagnosticZip();
    }
}
