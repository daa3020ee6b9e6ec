package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.net.RemoteEventDeliverySupport;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.stats.MetricControllerImpl;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base Lisa Coordinator Implementation
 * 
 */

public abstract class BaseCoordinator extends LisaServerObjectImpl implements
		Coordinator, AutoRefreshObject.Factory {

	private static final long serialVersionUID = 3023109450670351852L;
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.CoordinatorImpl");
	protected static Log statcat = LogFactory.getLog("com.obvelor.lisa.coordinator.CoordinatorImpl.Stats");
	private static boolean DEBUG = cat.isDebugEnabled();
	public static final Log eventLogger = LogFactory.getLog("EventLogger");
	public static int MAXUNRUNAGE = 5 * 60 * 1000; // 5mins

	private String metricVusersName = null;
	private String metricStepsPerSecName = null;
	
	protected CoordinatorServerClient cs;
	protected String name;
	protected ModelArchive mar;
	protected String runName;

	/** The runInfo object */
	protected RunInfo ri;

	/** 
	 * The current status of the Test Service
	 * 1 - TEST_SETUP
	 * 2 - TEST_STARTED
	 * 3 - TEST_ENDED
	 */
	private volatile int mstatus = Coordinator.STATUS_NOINIT;

	/** The Test Event Manager */
	protected RemoteEventDeliverySupport tem;

	protected final static int STATS_REFRESH_RATE_MS =
		StrUtil.safeIntValue("lisa.coord.statkeeper.refresh.ms", 2000);

	/** Local cache for effecient stats access */
	private AutoRefreshObject statsCache = new AutoRefreshObject(STATS_REFRESH_RATE_MS, this);
	
	/** the system property name for MAX_FAILURE_EVENTS */
	private final static String LISA_COORD_FAILURE_LIST_SIZE = "lisa.coord.failure.list.size";
	
	/** The number of leading entries we keep when we truncate the list at MAX_FAILURE_EVENTS */
	private final static int KEEP_FIRST_N_FAILURE_EVENTS = 5;
	
	/** The maximum number of failure events we hold on to */
	protected final static int MAX_FAILURE_EVENTS = Math.max(KEEP_FIRST_N_FAILURE_EVENTS + 1, Integer.valueOf(System.getProperty(LISA_COORD_FAILURE_LIST_SIZE, "256")));
	
	/** A list of failure events (max is MAX_FAILURE_EVENTS) */
	private List<TestEvent> failureEvents = new LinkedList<TestEvent>();

	/** Should we do a truncation warning should the failureEvents size be exceeded */
	private boolean doTruncationWarning = true;
	
	/** The unique id of this coordiantor */
	protected String uniqueId = new GUID().toString();

	/** the associated coordClient if not the root one */
	private CoordinatorClient parent;

	// so we can keep track of how long something has not run for
	private long _ts = System.currentTimeMillis();

	/** The time the test started */
	protected long testStartedTS;

	/** The time the test ended */
	protected long testEndedTS;

	private Map<String, SyncPoint> syncPoints = new ConcurrentHashMap<String, SyncPoint>();

	/** The local MetricController */
	protected MetricControllerClient mcontroller;
	protected MetricControllerImpl realMC;

	private boolean isLoadTesting = false;
	
	private volatile CoordinatorEventAdvisor advisor = null;
	private volatile boolean isVse = false;

	public BaseCoordinator(CoordinatorServerClient cs, String name)
			throws RemoteException {

		this.cs = cs;
		this.name = name;

		// The coordinator registers before tem exists. If event support then fails, it stays
		// registered while the constructor throws.
		register();
		
		// metrics
		if ( Environment.getAppId() == 2 ) {
			metricVusersName = MetricRegistry.name(BaseCoordinator.class, name, "metricVusers");
			Environment.registerMetric(metricVusersName, new Gauge<Integer>() {
			    @Override
				public Integer getValue() {
			    	return BaseCoordinator.this.getStats().getTestRunInfo().getInstances();
			    }
			});
			metricStepsPerSecName = MetricRegistry.name(BaseCoordinator.class, name, "stepsPerSecond");
			Environment.registerMetric(metricStepsPerSecName, new Gauge<Double>() {
				@Override
				public Double getValue() {
			    	return BaseCoordinator.this.getStats().getTestRunInfo().getStepsPerSecond();
			    }
			});
		}
		
		try {
			tem = new RemoteEventDeliverySupport(this);
		} catch (Exception ex) {
			String msg = ModuleCore.resources.get(
					"autogen.coordinator.BaseCoordinator.str.0",
					new String[] { ex.getMessage() });
			cat.error(msg, ex);
			// A RemoteException is rethrown as is, and anything else is wrapped with the localized
			// message.
			if (ex instanceof RemoteException) {
				throw (RemoteException) ex;
			} else {
				throw new RemoteException(msg, ex);
			}
		}
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getCoordinatorServer()
	 */
	@Override
	public CoordinatorServerClient getCoordinatorServer() {
		return cs;
	}

	@Override
	public CoordinatorClient getParent() {
		return parent;
	}

	@Override
	public void setParent(final CoordinatorClient parent) {
		this.parent = parent;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#stageModelArchive(com.obvelor.lisa.model.mar.ModelArchive)
	 */
	@Override
	public void stageModelArchive(final ModelArchive mar) throws LisaException {
		this.mar = mar;
		String dirName = mar.extractToTmp(uniqueId);
		cat.info("Extracted mar to " + dirName);
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getModelArchive()
	 */
	@Override
	public ModelArchive getModelArchive() {
		return mar;
	}

	public void resetErrorEvents() {
		failureEvents.clear();
	}

	//
	// inquiry methods
	//

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getStatus()
	 */
	@Override
	public int getStatus() {
		return mstatus;
	}

	protected void setStatus(int status) {
		// Only the three test states are accepted. Anything else throws, so the initial 0 can
		// never be set again.
		cat.debug("Set status called with status of " + status);
		if ((status == Coordinator.TEST_SETUP)
				|| (status == Coordinator.TEST_STARTED)
				|| (status == Coordinator.TEST_ENDED)) {
			mstatus = status;
		} else {
			throw new IllegalArgumentException(ModuleCore.resources.get(
					"autogen.coordinator.BaseCoordinator.str.1",
					new Object[] { Integer.valueOf(status) }));
		}
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getUniqueId()
	 */
	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	protected int[] getEventFilter() {
		return tem.getAggregateFilter();
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getDefaultReportHistoryParameters()
	 */
	@Override
	public ParameterList getDefaultReportHistoryParameters() {
		if (ri == null) {
			return null;
		}
		return DefaultReportToDataModel.findDefaultReportToDataModel(ri);
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getTestStats()
	 */
	@Override
	public final TestRunInfo getTestStats() {
		StatKeeper sk = (StatKeeper) statsCache.getObject();
		return sk.getTestRunInfo();
	}

	@Override
	public final StatKeeper getStats() {
		return (StatKeeper) statsCache.getObject();
	}

	/**
	 * Called by the stats cache when its copy is older than STATS_REFRESH_RATE_MS (default 2000
	 * ms). The checked RemoteException is wrapped so it fits the factory signature.
	 */
	public Object makeObject() {
		try {
			return refreshStatKeeper();
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract StatKeeper refreshStatKeeper() throws RemoteException;

	/**
	 * An empty or missing filter is replaced by the default filter.
	 * 
	 * @see com.obvelor.lisa.coordinator.Coordinator#addTestEventListener(com.obvelor.lisa.test.TestEventListener,
	 *      int[])
	 */
	@Override
	public synchronized void addTestEventListener(final TestEventListener tel,
			final int[] filter) throws RemoteException {
		int[] filter2 = filter;
		// A null or empty filter means the default filter, never "no events".
		if ((filter2 == null) || (filter2.length == 0)) {
			filter2 = TestEvent.defaultFilter;
		}
		tem.addListener(tel, filter2);
		updateDependentFilters();
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#removeTestEventListener(com.obvelor.lisa.test.TestEventListener)
	 */
	@Override
	public void removeTestEventListener(final TestEventListener tel)
			throws RemoteException {
		tem.removeListener(tel);
		updateDependentFilters();
	}

	protected abstract void updateDependentFilters() throws RemoteException;

	/** @see com.obvelor.lisa.coordinator.Coordinator#notifyOfRemoteEventListener(String,int[]) */
	@Override
	public String notifyOfRemoteEventListener(final String listenerId,
			final int[] filter) throws RemoteException {
		tem.notifyOfRemoteEventListener(listenerId, filter);
		updateDependentFilters();
		return uniqueId;
	}

	/** @see com.obvelor.lisa.coordinator.Coordinator#updateRemoteEventListener(String, int[]) */
	@Override
	public void updateRemoteEventListener(final String listenerId,
			final int[] filter) throws RemoteException {
		tem.updateRemoteEventListener(listenerId, filter);
		updateDependentFilters();
	}

	/** @see com.obvelor.lisa.coordinator.Coordinator#removeRemoteEventListener(String) */
	@Override
	public void removeRemoteEventListener(final String listenerId) throws RemoteException {
		tem.removeRemoteEventListener(listenerId);
		updateDependentFilters();
	}


	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getMetricController()
	 */
	@Override
	public MetricControllerClient getMetricController() {
		return mcontroller;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#hasTestErrorFired()
	 */
	@Override
	public boolean hasTestErrorFired() {
		return failureEvents.size() > 0;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getErrorEvents()
	 */
	@Override
	public List<TestEvent> getErrorEvents() {
		return failureEvents;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getErrorEventListSize()
	 */
	@Override
	public int getErrorEventListSize() {
		return failureEvents.size();
	}
	
	/**
	 * Creates a message from the retained failure events
	 * 
	 * @return Return the buffer
	 */
	@Override
	public String makeMessageFromErrorEvents() {
		// With no failures, a localized message is returned instead of an empty string.
		if (failureEvents.size() == 0) {
			return ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.2", new String[0]);
		}
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
		PrintWriter pw = bw.getPW();
		for (TestEvent te : failureEvents) {
			pw.println(te.toString(false));
			// println of "\n" prints two line breaks between an event and its description.
			pw.println("\n");
			String xml = te.getLongDesc();
			String pretty = XMLUtils.formatAsXMLIfItLooksLikeXML(xml);
			pw.println(pretty);
		}
		return bw.close();
	}

	/**
	 * Records failure events and delivers the event to the registered
	 * listeners.
	 * 
	 * @see com.obvelor.lisa.coordinator.Coordinator#fireTestEvent(com.obvelor.lisa.test.TestEvent)
	 */
	@Override
	public void fireTestEvent(final TestEvent ev) throws RemoteException {
	    if (eventLogger.isTraceEnabled()) {
	        eventLogger.trace("(fireTestEvent) coordinator received event " + ev.toString(true));
	    }
	    
	    // time the delivery unless running as app id 8
	    TimeAdvisor ta = null;
	    // The advisor is read once into the condition. endTestCommon may null it at any time, and
	    // a registered TimeAdvisor is always ended in the finally block.
	    if ( Environment.getAppId()!=8 && advisor != null ) ta = TimeAdvisor.register(advisor, 20);
	    
	    // deliver event
	    try {
	        // Failures are recorded before delivery, so a listener that asks hasTestErrorFired
	        // while handling the event already sees it.
	        doTruncationWarning = handleFailureEvents(ev, failureEvents, doTruncationWarning);
	        tem.pushEvent(ev);
	    } finally {
	        // finish already if we registered
	        if (ta!=null) ta.end();
	    }
		
	}
	
	/**
	 * <p>This method handles the <code>TestEvent</code>s that represent failures<br>(including aborts)
	 * and maintains the <code>List</code> <code>failureEvents</code>.  It basically figures out if we
	 * should add the event to the list and it also figures out if the number of failure events<br>
	 * exceeds the maximum alloted for this <code>Coordinator</code> and if so, it removes the entry
	 * that follows the first <code>KEEP_FIRST_N_FAILURE_EVENTS</code> events.</p>
	 * 
	 * <p>Note: this method modifies the <code>failureEvents</code> passed in.</p> 
	 * 
	 * @param ev The <code>TestEvent</code> to check to see if it is a failure
	 * @param failureEvents The <code>List</code> of failure events
	 * @param doTruncationWarning Should we do the truncation warning?
	 * @return Returns whether to do the truncation warning in the future
	 */
	static final boolean handleFailureEvents(TestEvent ev, List<TestEvent> failureEvents, boolean doTruncationWarning) {
	    // Only event id 13 and abort error events are kept; the list is locked here because events
	    // from different servers may arrive at once.
	    if ((ev.getEventId() == TestEvent.EVENT_ABEND) || 
	        (TestEvent.isAbortErrorEventID(ev.getEventId()))) { 
	        // synchronize as we could have more than one event come in from 
	        // different servers here
	        synchronized (failureEvents) {
	            // store a compressed copy of the event
	            failureEvents.add(new CompressedTestEvent(ev));
	            
	            // now truncate the list if we have too many
	            if (failureEvents.size() > MAX_FAILURE_EVENTS) {
	                // remove the oldest entry after the first KEEP_FIRST_N_FAILURE_EVENTS 
	                failureEvents.remove(KEEP_FIRST_N_FAILURE_EVENTS);
	                // The flag is passed in and returned instead of kept in a static field, so the
	                // warning is logged once per list. The caller stores the result back.
	                if (doTruncationWarning) {
	                    cat.warn("The Coordinator truncated the number of retained failure events to " + MAX_FAILURE_EVENTS + " to reduce memory footprint. If you need to increase this number change the '" + LISA_COORD_FAILURE_LIST_SIZE + "' property ");
	                    doTruncationWarning = false; // we already did it
	                }
	            }
	        }
	    }
	    
	    return doTruncationWarning;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#fireTestEvents(TestEvent[])
	 */
	@Override
	public void fireTestEvents(final TestEvent[] ev) throws RemoteException {
	    if (eventLogger.isDebugEnabled()) {
	        logEventArraySize(ev);
	    }
		for (int i = 0; i < ev.length; i++) {
			fireTestEvent(ev[i]);
		}
	}

	private void logEventArraySize(TestEvent[] ev) {
        int sizeof = 0;
        
	    // Serialization is used only to estimate the size for the debug log. On failure the size
	    // is logged as 0.
	    try {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        ObjectOutputStream oos = new ObjectOutputStream(out);
	        oos.writeObject(ev);
	        oos.close();
	        
	        sizeof = out.toByteArray().length;
	    } catch (Exception e) {
	        eventLogger.error("could not determine event size", e);
	    }
	    
        eventLogger.debug(
              "Coord received " 
            + ev.length 
            + " events approx " 
            + sizeof 
            + " bytes"
        );
    }

    /**
	 * @see com.obvelor.lisa.coordinator.Coordinator#raiseException(TestRunException)
	 */
	@Override
	public void raiseException(final TestRunException ex) throws RemoteException {
		// give up
		cat.fatal(ModuleLegacy.resources.get("coord.fatalEx", new String[0]), ex);

		destroy();
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getStartTime()
	 */
	@Override
	public long getStartTime() {
		return testStartedTS;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getActualTestTime()
	 */
	@Override
	public long getActualTestTime() {
		// The result is -1 until the test ends. After that it is end minus start in milliseconds.
		if (getStatus() != TEST_ENDED) {
			return -1;
		}

		return testEndedTS - testStartedTS;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getRunInfo()
	 */
	@Override
	public RunInfo getRunInfo() throws RemoteException {
		return ri;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#registerSyncPoint(java.lang.String)
	 */
	@Override
	public synchronized void registerSyncPoint(String name)
			throws RemoteException {
		// push it up if we are not the root of the tree
		if (parent != null) {
			parent.registerSyncPoint(name);
			return;
		}

		// Only the root coordinator holds sync points. Each registration of a name is counted, so
		// the point waits for every participant that registered it.
		SyncPoint spi = syncPoints.get(name);
		if (spi == null) {
			spi = new SyncPoint(name);
			syncPoints.put(name, spi);
		}
		spi.incrementRegistered();
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#waitForSyncPoint(java.lang.String,
	 *      long)
	 */
	@Override
	public void waitForSyncPoint(String name, long howLongMillis)
			throws RemoteException {
		// push it up if we are not the root of the tree
		if (parent != null) {
			parent.waitForSyncPoint(name, howLongMillis);
			return;
		}
		SyncPoint spi = syncPoints.get(name);
		if (spi == null) {
			cat.info("Unexpected request to wait on a sync point that does not exist: "
					+ name);
			return;
		}
		// If not everyone arrives within howLongMillis, the point stays in the map and nobody is
		// released.
		boolean allwaiting = spi.waitForAllToWait(howLongMillis);
		if (!allwaiting) {
			return;
		}
		spi.releaseAllWhoWait();
		// The point is removed after the release, so a later wait on the same name finds nothing
		// and returns at once.
		syncPoints.remove(name);
	}

	//
	// control methods
	//

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#destroy()
	 */
	@Override
	public abstract void destroy() throws RemoteException;

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#monitorAlert()
	 */
	@Override
	public boolean monitorAlert() throws Exception {
		if (getStatus() == TEST_STARTED) {
			return true;
		}
		// if this thing hung around for too long where it is
		// not running then it is kill time
		if (System.currentTimeMillis() > _ts + MAXUNRUNAGE) {
			return false;
		}
		return true;
	}

	protected void runDocSetupCommon() throws RemoteException {
		if (ri == null) {
			return;
		}


		ReportGenerator.attachEventConsumers(this.getClient(), ri.getReportGenerators());

		if (mcontroller != null) {
			mcontroller.stopCollecting();
		}

		// A controller is made only when the sample rate is positive. It starts paused, and
		// startTestCommon resumes it. Any earlier controller is stopped first.
		if (ri.getSampleRate() > 0) {
			realMC = new MetricControllerImpl(this, ri.getSampleRate(), ri.getIntervalRate());
			mcontroller = realMC.getClient();
			mcontroller.pauseCollecting();
		}
	}

	/**
     * Marks the test as started and starts metric collection
     *
     * @throws RemoteException can be thrown from the rmi call
     * @throws TestRunException declared for subclasses
	 */
	protected void startTestCommon() throws RemoteException, TestRunException {
		// A repeated start is ignored, which keeps the first start time and advisor.
		if (getStatus() == TEST_STARTED) {
			// called twice!
			return;
		}
		setStatus(TEST_STARTED);

		if (mcontroller != null) {
			mcontroller.startCollecting();
		}

		testStartedTS = System.currentTimeMillis();
		// Setting both stamps to the start time makes getActualTestTime 0, not negative, until the
		// real end time is set.
		testEndedTS = testStartedTS;

		advisor =  new CoordinatorEventAdvisor(this);
	}

	/**
     * If we are ending early or we are at the natural termination of the run
     *
     * @param immediately  End immediately or not
     * @param endTime end time
     * @throws RemoteException can be thrown
	 */
	protected void endTestCommon(boolean immediately, long endTime) throws RemoteException {
		// need to terminate the advisor regardless
		synchronized (this) {
			// Deregistering happens on every call, even when the test already ended, so no advisor
			// outlives the run.
			if (advisor != null) {
				TimeAdvisor.deregister(advisor);
				advisor = null;
			}
		}
		
		// Gauges are removed before the TEST_ENDED check, so a repeat call still clears them. The
		// names are null unless app id was 2 at construction.
		if ( this.metricStepsPerSecName!=null )  
			Environment.getMetricsRegistry().remove(this.metricStepsPerSecName);
		if ( this.metricVusersName!=null ) 
			Environment.getMetricsRegistry().remove(this.metricVusersName);
		
		// A second end keeps the first testEndedTS and leaves archive cleanup to run only once
		// from here.
		if (getStatus() == TEST_ENDED) {
			return; // already ended
		}

		setStatus(TEST_ENDED);
		testEndedTS = endTime;

		// shut down metric controller
		if (mcontroller != null) {
			mcontroller.stopCollecting();
		}

		doArchiveCleanup();
	}

	/**
     *
     * @throws RemoteException can be thrown from the rmi call
	 */
	protected void destroyCommon() throws RemoteException {
		endTest(false);

		// Cleanup runs as a one-time pulse so destroy returns at once. The loop polls every 250 ms
		// while the controller answers a ping and is not paused, and stops on any RemoteException.
		Pulse.addOneTimer(3, new PulseCallback() {
				public void pulse() {
					while (mcontroller != null) {
						try {
							mcontroller.setQuiet(true);
							// while the controller is alive and awake
							// keep a wait loop in here
							if (mcontroller.pingServer()
									&& !mcontroller.isPaused()) {
								cat.debug("waiting for the metric collector to finish");
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									// keep waiting
								}
							} else {
								break; // take a hike
							}
						} catch (RemoteException re) {
							break; // take a hike
						}
					}
					mcontroller = null;

					cat.debug("Metric controller is done, cleaning up my test event manager");
					// The event manager is destroyed only after the metric controller loop exits,
					// so late metric events can still be delivered.
					tem.destroy();

					doArchiveCleanup();
				}
			}
		);
		

		if (DEBUG) {
			cat.debug(ModuleLegacy.resources.get("coord.gotDestroyMsg", new String[0]));
		}
		
		// This runs right after the pulse is scheduled, so the coordinator can leave the server
		// before mar and tem are cleaned up.
		deregister();
		if (cs != null) {
			cs.removeCoordinator(getName());
		}
	}

	public void doArchiveCleanup() {
		if (mar != null) {
			mar.removeFromTmp(uniqueId);
		}

		mar = null;
	}

	/**
	 * Return the DataSetManager associated with the Coordinator, always null.
	 * @see com.obvelor.lisa.coordinator.Coordinator#getDataSetManager()
	 */
	@Override
	public IDataSetManager getDataSetManager() throws RemoteException {
		return null;
	}

	/**
	 * @see com.obvelor.lisa.coordinator.Coordinator#getDataSets()
	 */
	@Override
	public Map<String, DataSet> getDataSets() throws RemoteException {
		return null; 
	}

	public static void unexportFromRMI(final Object mbo) {
		// nothing to unexport
	}

	@Override
	public ServiceName getServiceName() throws RemoteException {
		// we need to append our name to the parents namespace
		if (cs == null) {
			// With no server, the service name is just the unique id. Otherwise it is nested under
			// the server's name.
			return new ServiceName(uniqueId);
		}
		return cs.getServiceName().makeServiceNameFromParent(uniqueId);
	}

	/**
	 * Should return true if this is a load test run
	 */
	@Override
	public boolean isLoadTesting() throws RemoteException {
		return isLoadTesting;
	}

	/**
	 * Configures this coordinator and its event delivery for a load test
	 */
	@Override
	public void configureForLoadTest() throws RemoteException {
		// A VSE coordinator refuses load-test setup. The throwaway exception only records the
		// caller's stack in the debug log.
		if ( getVse() ) {
			cat.debug("VSE should never self configure for load test", new Exception());
			return;
		}

		cat.info(ModuleCore.resources.get("autogen.coordinator.LoadTestSupport.str.0", new String[0]));
		isLoadTesting = true;

		tem.configureForLoadTest();
		updateDependentFilters();

		// common load test related things
		com.obvelor.lisa.coordinator.LoadTestSupport.configureForLoadTest();

		// create a load test related event and push it
		TestEvent configureForLoadTestEvent = new TestEvent(
				this.getName(),
				this.getRunName(),
				"",								/* engine identification */
				0,
				0,
		TestEvent.EVENT_CONFIGURED_FOR_LOAD_TEST,
		this.getUniqueId(),
		TestEvent.getNameFromID(75),
		null, 
		null
		);

		// The event id 75 is pushed straight to the event manager, bypassing fireTestEvent and its
		// failure tracking.
		this.tem.pushEvent(configureForLoadTestEvent);
	}


	public boolean getVse() {
		return this.isVse;
	}

	public void setAsVse() {
		this.isVse = true;
	}

	public void setAsNotVse() {
		this.isVse = false;
	}
}
