package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.net.CTSClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.JavaMail;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Supports scheduled continuous test execution.
 */
public class ScheduleManager extends
        LisaServerObjectImpl implements LisaServerObject, JobListener,
        ContinuousValidationService, PulseCallback, Serializable {
    // -----------------------------------
    // Constants
    // -----------------------------------
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    @NonNls
    static final String LOGMSG_BAD_CTS_SHUTDOWN = "CVS did not shutdown properly. Probably not a significant issue.";
    @NonNls
    static final String LOGMSG_BAD_READ = "Error reading CVS Monitors:";
    static final Log log = LogFactory.getLog(ScheduleManager.class.getName());
    private static final long serialVersionUID = 8002158843166308584L;
    /** time to keep an event for; about an hour */
    public static final int EVENT_TIMEOUT_MILLIS = 60 * 60 * 1000;
    /** interval (in seconds) to re-collect info about running monitors */
    public static final int COLLECT_INTERVAL = 10;
    /** shared comparator for sorting events newest first */
    private static final SortEventsByDate EVENTS_COMPARATOR = new SortEventsByDate();
    // -----------------------------------
    // Static Fields
    // -----------------------------------
    static TestRegistry registry = null;
    static ScheduleManager instance = null;
    // -----------------------------------
    // Instance Fields
    // -----------------------------------
    /** stuff that happened to the jobs, and the stats for running tests */
    private LinkedList<ScheduleEvent> events;
    private LinkedList<ScheduleRunningEvent> runningEvents;
    private transient Scheduler scheduler;
    private transient CVSCatalog catalog;
    private CTSClient client;

    // -----------------------------------
    // Constructors
    // -----------------------------------
    /**
     * Initializes the manager and loads previously deployed test suites.  Configures and starts Quartz.
     *
     * @param c
     *            - parent CTS client
     * @throws SchedulerException
     *             if setting up the Quartz scheduler fails
     * @throws RemoteException
     *             if problem registering client
     */
    public ScheduleManager(CTSClient c) throws SchedulerException, RemoteException {
        instance = this;
        client = c;
        events = new LinkedList<>();
        runningEvents = new LinkedList<>();
        // gather the Quartz properties from the properties file and set them up
        final Map<String, String> props = Environment.propsStartingWith("org.quartz");
        final Properties overrides = new Properties();
        for (String key : props.keySet()) {
            overrides.setProperty(key, Environment.getProperty(key));
        }
        log.info("Starting monitor scheduler with properties: " + overrides);
        StdSchedulerFactory myfactory = new StdSchedulerFactory(overrides);
        // initialize and start the scheduler
        try {
            myfactory.initialize();
            scheduler = myfactory.getScheduler();
            scheduler.addGlobalJobListener(this);
        }
        catch (SchedulerException quartzException) {
            log.error("Failed to initialize the Quartz runtime.", quartzException);
            throw quartzException;
        }
        // collect up any previously defined monitors, and load them into Quartz
        catalog = new CVSCatalog(this);
        fireUpMonitors();
        // allow the ScheduleManager to return some monitor status
        Pulse.addObject(this, COLLECT_INTERVAL);
        // register for distributed IO
        register();
    }

    // -----------------------------------
    // Public Methods
    // -----------------------------------
    /**
     * Load all the stored monitor data into Quartz.
     */
    private void fireUpMonitors() {
        for (CVSMonitor monitor : catalog.getMonitors()) {
            try {
                scheduleMonitor(monitor);
            }
            catch (ScheduleException se) {
                log.error("Unable to schedule the monitor named " + monitor.getName());
            }
        }
    }

    /**
     * Quartz is "aware" of the monitor.
     *
     * @param monitor
     *            - the monitor in question
     * @throws ScheduleException
     *             if Quartz has a problem.
     */
    void scheduleMonitor(CVSMonitor monitor) throws ScheduleException {
        try {
            CVSMonitorInfo monitorInfo = monitor.getMonitorInfo();
            JobDetail job = new JobDetail(monitorInfo.getName(), monitorInfo.getServiceName(), CVSMonitorRunner.class);
            CVSMonitorRunner.bind(job, monitor);
            scheduler.scheduleJob(job, monitorInfo.createTrigger());
            if (monitor.getState() == CVSMonitor.State.DEACTIVATED) {
                scheduler.pauseJob(monitorInfo.getName(), monitorInfo.getServiceName());
            }
        }
        catch (Exception e) {
            throw new ScheduleException(e.getMessage(), e);
        }
    }

    /**
     * Update the job in question with the old new monitor data.
     *
     * @param oldMonitor
     *            - Where we are today
     * @param newMonitor
     *            - Where we want to be
     * @throws ScheduleException
     *             if Quartz has a problem.
     */
    void rescheduleMonitor(CVSMonitor oldMonitor, CVSMonitor newMonitor) throws ScheduleException {
        unscheduleMonitor(oldMonitor);
        scheduleMonitor(newMonitor);
    }

    /**
     * Remove the monitor from Quartz awareness and kill any running events.
     *
     * @param monitor
     *            - the monitor to remove
     * @throws ScheduleException
     *             if there is a problem
     */
    void unscheduleMonitor(CVSMonitor monitor) throws ScheduleException {
        try {
            CVSMonitorInfo monitorInfo = monitor.getMonitorInfo();
            scheduler.deleteJob(monitorInfo.getName(), monitorInfo.getServiceName());
            clearEventsForMonitor(monitorInfo);
        }
        catch (SchedulerException se) {
            throw new ScheduleException(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.0",
                    new String[0]), se);
        }
    }

    /**
     * Delete all running events for a Monitor
     *
     * @param info
     *            - the monitor in question
     */
    private void clearEventsForMonitor(CVSMonitorInfo info) {
        synchronized (runningEvents) {
            for (Iterator<ScheduleRunningEvent> it = runningEvents.iterator(); it.hasNext();) {
                final ScheduleRunningEvent sre = it.next();
                if (sre.describes(info)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * True pulse implementation. Thou shalt not take many CPU cycles as we are running in the Pulse thread.
     */
    public void pulse() {
        // anything we need to start/stop?
        try {
            if (scheduler.isInStandbyMode()) {
                scheduler.start();
            }
        }
        catch (SchedulerException se) {
            log.fatal("Could not start the monitor scheduler.  Monitors will not run!", se);
        }
        // get running events
        try {
            synchronized (runningEvents) {
                for (ScheduleRunningEvent oneEvent : getRunningEvents()) {
                    runningEvents.addFirst(oneEvent);
                }
            }
        }
        catch (Exception e) {
            log.info("Trouble collecting running monitor info.", e);
        }
        clearOldRunningEvents();
    }

    /**
     * Drop running events older than the event timeout.
     */
    private void clearOldRunningEvents() {
        synchronized (runningEvents) {
            long now = System.currentTimeMillis();
            long cutoff = now - EVENT_TIMEOUT_MILLIS;
            while (runningEvents.size() > 0) {
                ScheduleRunningEvent oldest = runningEvents.getLast();
                if (oldest.getTimeStamp().getTime() >= cutoff) {
                    break;
                }
                runningEvents.removeLast();
            }
        }
    }

    /**
     * Return a list of the service names for monitors
     *
     * @return the list
     */
    @Override
    public String[] getAllServiceNames() throws RemoteException {
        try {
            return scheduler.getJobGroupNames();
        }
        catch (SchedulerException se) {
            log.error(LOGMSG_BAD_READ + " " + se.getMessage(), se);
            return null;
        }
    }

    /**
     * Return an array of the active events
     *
     * @param serviceName
     *            - optional list of events to that client.
     * @return the events
     */
    @Override
    public List<ScheduleEvent> getEvents(String serviceName) throws RemoteException {
        // check for all 
        if (serviceName == null) {
            return getEventsCopy();
        }
        List<ScheduleEvent> serviceEvents = new LinkedList<>();
        if (!StrUtil.isEmpty(serviceName)) {
            for (ScheduleEvent event : getEventsCopy()) {
                if (serviceName.equals(event.getMonitorInfo().getServiceName())) {
                    serviceEvents.add(event);
                }
            }
        }
        return serviceEvents;
    }

    /**
     * Return a list of all Monitors
     *
     * @return the monitors
     */
    @Override
    public Map<String, List<CVSMonitorInfo>> getAllMonitors() throws RemoteException {
        Map<String, List<CVSMonitorInfo>> monitors = new LinkedHashMap<>();
        for (CVSMonitor cvsMonitor : catalog.getMonitors()) {
            CVSMonitorInfo info = cvsMonitor.getMonitorInfo();
            if (info == null) {
                continue;
            }
            String serviceName = cvsMonitor.getMonitorInfo().getServiceName();
            if (!monitors.containsKey(serviceName)) {
                monitors.put(serviceName, new ArrayList<CVSMonitorInfo>());
            }
            monitors.get(serviceName).add(info);
            try {
                info.updateTriggerInformation(scheduler);
            }
            catch (SchedulerException e) {
                log.error("Error Updating monitor: " + e.getMessage(), e);
            }
        }
        return monitors;
    }

    /**
     * Return a list of a given client's monitors
     *
     * @param serviceName
     *            - the client name
     * @return the monitors
     */
    @Override
    public List<CVSMonitorInfo> getMonitors(final String serviceName) throws RemoteException {
        List<CVSMonitorInfo> serviceMonitors = new LinkedList<>();
        try {
            String[] names = scheduler.getJobNames(serviceName);
            for (String monitorName : names) {
                try {
                    JobDetail jobDetail = scheduler.getJobDetail(monitorName, serviceName);
                    CVSMonitorInfo info = CVSMonitorRunner.getMonitorInfo(jobDetail);
                    info.updateTriggerInformation(scheduler);
                    serviceMonitors.add(info);
                }
                catch (NullPointerException npe) {
                    log.debug("Prob'ly ignorable concurrency-based NPE gathering monitor info.");
                }
            }
        }
        catch (SchedulerException se) {
            log.error(LOGMSG_BAD_READ + " " + se.getMessage(), se);
        }
        return serviceMonitors;
    }

    /**
     * deploy a new monitor
     *
     * @param mi
     *            - Container for the monitor
     * @throws IllegalArgumentException
     *             if the monitor data is invalid
     */
    @Override
    public void deployMonitor(ModelArchive mi) throws IllegalArgumentException, RemoteException {
        verifyAsMonitor(mi);
        catalog.addMonitor(mi);
    }

    /**
     * redeploy an existing monitor
     *
     * @param mi
     *            - Container for the monitor
     * @throws IllegalArgumentException
     *             if the monitor data is invalid
     */
    @Override
    public void redeployMonitor(ModelArchive mi) throws IllegalArgumentException, RemoteException {
        verifyAsMonitor(mi);
        catalog.updateMonitor(mi);
    }

    /**
     * A monitor can either be a test (suite) monitor.
     *
     * @param mi
     *            - the archive container
     * @throws IllegalArgumentException
     *             if the type is invalid
     */
    private void verifyAsMonitor(ModelArchive mi) {
        ModelArchiveInfoType type = mi.getMARInfo().getType();
        if (type != ModelArchiveInfoType.TEST_MONITOR && type != ModelArchiveInfoType.SUITE_MONITOR) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.1",
                    new String[0]));
        }
    }

    /**
     * Return the details about a particular monitor
     *
     * @param serviceName
     *            - named client of the monitor
     * @param monitorName
     *            - named monitor
     * @return the monitor details
     */
    @Override
    public CVSMonitorInfo getMonitorInfo(String serviceName, String monitorName) throws RemoteException {
        CVSMonitor monitor = catalog.getMonitor(serviceName, monitorName);
        CVSMonitorInfo d = monitor == null ? null : monitor.getMonitorInfo();
        if (d != null) {
            try {
                d.updateTriggerInformation(scheduler);
            }
            catch (SchedulerException se) {
                log.debug("Could not update the runtime schedule information for monitor named " + monitorName);
            }
        }
        return d;
    }

    /**
     * Halt the scheduling of this bad boy.
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#pauseMonitor(String, String)
     */
    @Override
    public boolean pauseMonitor(String serviceName, String monitorName) throws ScheduleException, RemoteException {
        CVSMonitor monitor = catalog.getMonitor(serviceName, monitorName);
        if (monitor != null) { // found?
            CVSMonitorInfo monitorInfo = monitor.getMonitorInfo();
            // pause the job
            try {
                scheduler.pauseJob(monitorInfo.getName(), monitorInfo.getServiceName());
            }
            catch (Exception e) {
                throw new ScheduleException(e.getMessage(), e);
            }
            // remember this state in the catalog
            catalog.setState(monitorInfo, CVSMonitor.State.DEACTIVATED);
            // success
            return true;
        }
        // not found
        return false;
    }

    /**
     * Resume the scheduling of an existing monitor
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#resumeMonitor(String, String)
     */
    @Override
    public boolean resumeMonitor(String serviceName, String monitorName) throws ScheduleException, RemoteException {
        // find the monitor and validate.
        CVSMonitor monitor = catalog.getMonitor(serviceName, monitorName);
        if (monitor != null) { // found?
            CVSMonitorInfo monitorInfo = monitor.getMonitorInfo();
            // resume the job
            try {
                scheduler.resumeJob(monitorInfo.getName(), monitorInfo.getServiceName());
            }
            catch (Exception e) {
                throw new ScheduleException(e.getMessage(), e);
            }
            // remember this state in the catalog
            catalog.setState(monitorInfo, CVSMonitor.State.ACTIVATED);
            // success
            return true;
        }
        // not found
        return false;
    }

    /**
     * Run the tests immediately.
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#runMonitorNow(String, String)
     */
    @Override
    public boolean runMonitorNow(String serviceName, String monitorName) throws ScheduleException, RemoteException {
        // find the monitor and validate.
        CVSMonitor monitor = catalog.getMonitor(serviceName, monitorName);
        if (monitor != null) { // found?
            try {
                CVSMonitorInfo odmi = monitor.getRunOnceMonitorInfo();
                String omName = odmi.getName();
                JobDetail jobDetail = new JobDetail(omName, odmi.getServiceName(), CVSMonitorRunner.class);
                CVSMonitorRunner.bind(jobDetail, monitor, odmi);
                Date d = scheduler.scheduleJob(jobDetail, odmi.createTrigger());
                log.debug("ScheduleMonitor runMonitorNow - sn='" + serviceName + "' ,mn='" + monitorName
                        + "', scheduled for " + d);
                odmi.updateTriggerInformation(scheduler);
            }
            catch (Exception e) {
                throw new ScheduleException(e.getMessage(), e);
            }
            // success
            return true;
        }
        // not found
        return false;
    }

    /**
     * Remove the monitor from the repository.
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#deleteMonitor(String, String)
     */
    @Override
    public boolean deleteMonitor(String serviceName, String monitorName) throws RemoteException {
        CVSMonitor monitor = catalog.getMonitor(serviceName, monitorName);
        if (monitor != null) {
            return catalog.removeMonitor(monitor.getMonitorInfo());
        }
        return true;
    }

    /**
     * Return a list of events specific to a monitor
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#getMonitorEvents(String, String)
     */
    @Override
    public List<ScheduleEvent> getMonitorEvents(final String serviceName, final String monitorName)
            throws RemoteException {
        final LinkedList<ScheduleEvent> msgs = new LinkedList<>();
        if (!StrUtil.isEmpty(monitorName)) {
            for (ScheduleEvent msg : getEventsCopy()) {
                if (msg.getMonitorInfo().isUs(serviceName, monitorName)) {
                    msgs.add(msg);
                }
            }
        }
        return msgs;
    }

    /**
     * Get action message map, of the format<br>
     * {@code map[service_name][document] = message}
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#getActionMessageMap()
     */
    @Override
    public Map<String, Map<String, String>> getActionMessageMap() throws RemoteException {
        final Map<String, Map<String, String>> actionMessageMap = new LinkedHashMap<>();
        final List<ScheduleEvent> events = getEventsCopy();
        Map<String, String> workingMap = new LinkedHashMap<>();
        // best behavior - sort by date
        Collections.sort(events, EVENTS_COMPARATOR);
        for (ScheduleEvent event : events) {
            // make sure its not some ignorable event
            String message = event.getActionMsg();
            if (!ModuleCore.resources.get("autogen.coordinator.ScheduleEvent.str.0", new String[0]).equals(message)) {
                CVSMonitorInfo monitorInfo = event.getMonitorInfo();
                // key is service name and first document, separated by \u0001
                String nameKey = "" + monitorInfo.getServiceName() + "\u0001" + monitorInfo.getDocuments()[0] + "";
                if (!workingMap.containsKey(nameKey)) {
                    workingMap.put(nameKey, message);
                }
            }
        }
        // build the output
        for (Map.Entry<String, String> entry : workingMap.entrySet()) {
            String nameKey = entry.getKey();
            int where = nameKey.indexOf("\u0001");
            String sn = nameKey.substring(0, where);
            String mn = nameKey.substring(where + 1);
            // need to put in actionMessageMap[sn][mn] = value
            Map<String, String> amm = actionMessageMap.get(sn);
            if (amm == null) {
                actionMessageMap.put(sn, amm = new LinkedHashMap<>());
            }
            amm.put(mn, entry.getValue());
        }
        return actionMessageMap;
    }

    /**
     * Return a list of running stuff....
     *
     * @see com.obvelor.lisa.coordinator.ContinuousValidationService#getRunningEvents()
     */
    @Override
    public List<ScheduleRunningEvent> getRunningEvents() throws RemoteException {
        List<ScheduleRunningEvent> out = new LinkedList<>();
        try {
            List<JobExecutionContext> list = scheduler.getCurrentlyExecutingJobs();
            for (JobExecutionContext context : list) {
                CVSMonitorInfo info = CVSMonitorRunner.getMonitorInfo(context);
                Coordinator coord = info.getCoordinator();
                if (coord != null) {
                    try {
                        out.add(new ScheduleRunningEvent(info, coord.getTestStats()));
                    }
                    // likely problem is that the process has already quit, so just leave.
                    catch (NoSuchObjectException ignore) {
                    }
                    // catch all is for error type problems during concurrency
                    catch (Exception e) {
                        log.warn("Unexpected problem collecting stats for the scheduled monitor named " + info.getName(),
                                e);
                    }
                }
            }
        }
        catch (SchedulerException se) {
            log.error(LOGMSG_BAD_READ + " " + se.getMessage(), se);
        }
        return out;
    }

    /**
     * Part of JobListener interface
     *
     * @return the identifier
     */
    public String getName() {
        return ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.3", new String[0]);
    }

    /**
     * Part of JobListener interface
     *
     * @param context
     *            n/a
     */
    public void jobToBeExecuted(JobExecutionContext context) {
        sendEvent(new ScheduleEvent(0, CVSMonitorRunner.getMonitorInfo(context)));
    }

    /**
     * Part of JobListener interface
     *
     * @param context
     *            n/a
     */
    public void jobExecutionVetoed(JobExecutionContext context) {
        sendEvent(new ScheduleEvent(1, CVSMonitorRunner.getMonitorInfo(context)));
    }

    /**
     * Part of JobListener interface
     *
     * @param context
     *            n/a
     * @param exception
     *            n/a
     */
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
    }

    /**
     * at the conclusion of a monitor's execution this method is called to see if we are supposed to email this
     *
     * @param mi
     *            The MonitorInfo
     * @param evt
     *            The event being EMail'd
     */
    public void checkAndEmail(CVSMonitorInfo mi, final ScheduleEvent evt) {
        // check and see if we should send email and if so do that now
        String emailTo = mi.getNotificationEMail();
        if (!StrUtil.isEmpty(emailTo)) {
            try {
                if (evt != null) {
                    sendMail(emailTo, getHTMLBody(evt, mi.getName()));
                }
            }
            catch (Throwable t) {
                log.error("An error occurred obtaining the recent events for the monitor named " + mi.getName(), t);
            }
        }
    }

    // --------------------------------------------
    // Private Methods
    // --------------------------------------------
    /**
     * prepare the message body for the eMail (IN HTML).
     *
     * @param evt
     *            the event to notify on
     * @param mn
     *            the monitor that generated this event
     * @return the html text
     */
    private String getHTMLBody(final ScheduleEvent evt, final String mn) {
        StringBuilder body = new StringBuilder();
        body.append("<body>").append("<br/>");
        body.append(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.6", new String[]{mn}));
        body.append("<br/>").append("<br/>");
        body.append(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.8", new String[0]))
                .append(evt.getMonitorInfo().getServiceName()).append("<br/>");
        body.append(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.9", new String[0]))
                .append(evt.getTimeStamp()).append("<br/>");
        body.append(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.10", new String[0]))
                .append(evt.getActionMsg()).append("<br/>");
        body.append(ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.11", new String[0]))
                .append(evt.getEndErrorMessage()).append("<br/>");
        return body.toString();
    }

    /**
     * sends the mail passed to the email address indicated
     *
     * @param to
     *            email address
     * @param body
     *            message body
     */
    private void sendMail(final String to, final String body) {
        String defHost = System.getProperty("lisa.alert.email.defHosts", "localhost");
        String fromEMail = System.getProperty("lisa.alert.email.emailAddr", "alerts@mail.example");
        int smtpPort = Integer.valueOf(System.getProperty("lisa.alert.email.smtpPort", "25"));
        final JavaMail mailer = new JavaMail(defHost, smtpPort);
        mailer.setType("text/html; charset=utf-8");
        try {
            mailer.sendMessage(to, to, fromEMail, fromEMail,
                    ModuleCore.resources.get("autogen.coordinator.ScheduleManager.str.12", new String[0]), body);
        }
        catch (Exception e1) {
            e1.printStackTrace();
            log.error(ModuleLegacy.resources.get("perfmgr.rpteng.badsend", new String[0]) + " " + e1.getMessage(), e1);
        }
    }

    /**
     * add a new manager action event on the list
     *
     * @param evt
     *            - New event to add
     */
    void sendEvent(ScheduleEvent evt) {
        synchronized (events) {
            events.addFirst(evt);
            long now = System.currentTimeMillis();
            long cutoff = now - EVENT_TIMEOUT_MILLIS;
            while (events.size() > 0) {
                ScheduleEvent oldest = events.getLast();
                if (oldest.getTimeStamp().getTime() >= cutoff) {
                    break;
                }
                events.removeLast();
            }
        }
    }

    /**
     * Take a moment in time picture of the client's events.
     *
     * @return the snapshot
     */
    private List<ScheduleEvent> getEventsCopy() {
        synchronized (events) {
            return new LinkedList<>(events);
        }
    }

    /**
     * Servlet is shutting down.  Bring down Quartz.
     */
    void shutdown() {
        try {
            if (catalog != null) {
                catalog.shutdown();
                catalog = null;
            }
            try {
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
            catch (SchedulerException ex) {
                log.warn(LOGMSG_BAD_CTS_SHUTDOWN, ex);
            }
        }
        finally {
            try {
                deregister();
            }
            catch (RemoteException re) {
            }
        }
    }

    @Override
    public ServiceName getServiceName() throws RemoteException {
        return client.getServiceName();
    }

    @Override
    public CTSClient getClient() throws RemoteException {
        return client;
    }

    // --------------------------------------------
    // Private Classes
    // --------------------------------------------
    /**
     * Orders events by time stamp, newest first.
     */
    private static final class SortEventsByDate implements Comparator<ScheduleEvent> {
        @Override
        public int compare(ScheduleEvent e1, ScheduleEvent e2) {
            Date d1 = e1.getTimeStamp();
            Date d2 = e2.getTimeStamp();
            if (d1.equals(d2)) {
                return 0;
            }
            if (d1.before(d2)) {
                return 1;
            }
            return -1;
        }
    }
}
