package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventAccumulator;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.advice.Advice;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation for TestCoordinator interface.
 */
public class CoordinatorImpl extends BaseCoordinator implements TestCoordinator {
   @NonNls
public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved"; //NOT I18N

	 /** test currently loaded for this TestRun **/
    private TestCase test;
    
    private String projectRoot;

    /** think time in milliseconds */
    private int thinking = 100;

    /** Simulators keyed by simulator name */
    private Map<String, Simulator> simulators = new ConcurrentHashMap<String, Simulator>(); 
    
    private transient RunDocument runDocHolder;

    public static final String RUNDOCTAGNAME = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.0");

    /**
     * Normally the pulse will just check if there is no one running.  after that we don't need to hammer
     * the sim.
     */
    private int SIM_CHECK_PULSE_INTERVAL_SECONDS_AFTER_TEST_ENDED_MS = 1 * 1000;


    /**
     * If the sim fails to stop a test correctly, the loop should fail out eventually
     * NOTE: no garantees on how long this will be, we might take a couple of intervals extra to exit..
     */
    
    private int SIM_CHECK_PULSE_INTERVAL_MS = 500;
    
    /**
     * The timer we use to poll the sims to see if we are still there
     */
    private Timer simPollTimer = null;

    /** no pace: as fast as possible */
    private long paceInMillis;

    /** aggregates events and summarizes results */
    private TestRunHistory history = null;

    /** map of stats from finished sims */
    private Map<String, StatKeeper> statsFromFinishedSims = new HashMap<String, StatKeeper>();
    
    /** locator in which this coordinator is staged/getting run/etc */
    private String locator = null;

    /** in the middle of updating stat keepers */
    private volatile boolean inTheMiddleOfStatRefresh = false;

    /** last stat keeper set */
    private volatile StatKeeper lastKnownGoodStatKeeper = new StatKeeper();
    
    private static final long serialVersionUID = 795081554438335926l;

    // Determines whether the Coordinator should scrub the test if there is an exception when pulling
    // current instance count.
    private static final boolean killTestOnException = StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.coordinator.kill.on.exception"), true);

    //There is a pool of threads used to call into the sims to fetch stats.  Unbounded
    //sized so should not cause blockages.  
    private static int simCallThreadCount=0;

    /**
     * Threads are created on demand and reused while idle; the shared static pool serves every
     * coordinator in this JVM.
     */
    private static final ExecutorService simCallExecutor = Executors.newCachedThreadPool(
            new ThreadFactory() {
                public Thread newThread(Runnable arg0) {
                    // The counter is a plain static int incremented without synchronisation, so
                    // two threads created at once may receive the same name suffix.
                    Thread t =  Executors.defaultThreadFactory().newThread(arg0);
                    //be sure the threads have different names
                    t.setName(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.1", simCallThreadCount++));
                    return t;
                }});
    
    /**
     * ui users can end up not specifying vuser load when they think they are doing a load test.  A common
     * way to detect this is to look at the number of steps per second that a test run is doing.
     */
    
    public static final int STEPS_PER_SECOND_THRESHOLD = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.coordinator.step.per.sec.load.threshold"), 100);
    
    //vuser count at or above which a run is treated as a load test
    private static final int VUSER_THRESHOLD = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.coordinator.vuser.load.threshold"), 150);
    
    private static EventAccumulator testStartAccumulator = new EventAccumulator();
    private static AtomicLong totalTestsStarted = new AtomicLong();

    //only publish these stats from the server app
    static {
    	
	    // Metrics are registered only when the application id is 2; in any other process these
	    // counters are still updated but not published.
	    if(Environment.getAppId() == 2){
	    	Environment.registerMetric(MetricRegistry.name(CoordinatorImpl.class,"global","testsStartedInLastHour"), testStartAccumulator);
			Environment.registerMetric(MetricRegistry.name(CoordinatorImpl.class,"global","totalTestsStarted"),
					new Gauge<Long>(){public Long getValue(){return totalTestsStarted.get();}});
	    }    	
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#configureForLoadTest()
     */
    public void configureForLoadTest() throws RemoteException {
        // Reconfiguration is skipped for VSE runs and when load-test reconfiguration is
        // unavailable, so this method may do nothing.
        if (LoadTestSupport.canReconfigureForLoadTesting() && (! getVse())) {
        	
        	// Load tests poll simulators every 10 s instead of every 500 ms; this only affects
        	// timers created after this point, since a running timer keeps its period.
        	SIM_CHECK_PULSE_INTERVAL_MS = 10000;
        	
            super.configureForLoadTest();
            
            //use a * at end of run name to denote that the run was reconfigured for load testing
            getRunName();
            // The trailing * marks the run as reconfigured; configureForLoadTest can append
            // another * if called again.
            runName += "*";
        }
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CoordinatorImpl");  // $NON-NLS$
        
        sb.append(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.3")).append(super.name);
        
        if(ri != null)
	        sb.append(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.4")).append(ri.getRunName());
         
        return sb.toString();
    }
    
    /**
     * Create new Coordinator impl.
     * @param cs Remote interface of CoordinatorServer, or null if no remote server.
     * @param name Unique test run name.
     * @throws RemoteException If remote export fails.
     */
    public CoordinatorImpl(CoordinatorServerClient cs, String name) throws RemoteException {
        super(cs, name);
        
        // announce that the coordinator was created
        TestEvent te = new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_NEWCOORDINATOR, name, null, null, null);
        tem.pushEvent(te);
    }


    /**
     * Used to create a proxy back to this coordinator wherever it is staged (start, stop, etc. methods are
     * "server-safe") 
     */  
    public TestCoordinatorClient getClient() throws RemoteException {
    	
        return new TestCoordinatorClient(cs == null ? null : cs.getServiceName(), uniqueId, locator);
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#getLocator()
     */
    public String getLocator() {
        return locator;
    }

    /**
     * Staging a MAR sets the locator for the Coordinator (where it's running) so we can construct a TestCoordinatorClient
     * @param locator
     */
    public void setLocator(String locator) {
        this.locator = locator;
    }

    /**
     * Get run name of this coordinator.
     * @return Run name.
     * @throws RemoteException If remote call fails.
     */
    public String getRunName() throws RemoteException {
        // Once cached, the name is no longer recomputed, even if the test or RunInfo change later.
        if (runName != null)
           return runName;
        
        String t = test == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : test.getName();
        String r = ri == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : ri.getRunName();
        // For example, a test named "Login" with run "nightly" gives "Login [nightly]".
        String rn = t + " [" + r + "]"; // $NON-NLS-T$ //$NON-NLS-1$
        
        // do not cache the runName if anything is still null; otherwise,
        //  * will not be getting tacked on in the configureForLoadTest
        //  if the run name is recalculated later in the run once the test name
        //  is set, if it is left loaded with the cached value prior, the run name
        //  will be wrong as well.
       if(test != null && ri != null)
         runName = rn;
       
       return rn;
    }

    /**
     * Return TestCase running in this coordinator.
     * @return TestCase.
     * @throws RemoteException If remote call fails.
     */
    public TestCase getTestCase() throws RemoteException {
        return test;
    }
    

    /**
     * Get list of tests that are currently running under this coordinator.
     * @return List may be empty but is never null.
     */
    public List<TestCase> getCurrentTests() {
        ArrayList<TestCase> list = new ArrayList<TestCase>();
        
        if(test != null)
           list.add(test);
        
        return list;
    }

    /**
     * Get list of tests that are currently loaded under this coordinator.
     * @return List may be empty but is never null.
     */
    public List<TestCase> getAllTests() {
        return getCurrentTests();
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#updateDependentFilters()
     */
    protected void updateDependentFilters() throws RemoteException {
        // The field is initialised to an empty map, so this guard only matters if it is later
        // nulled.
        if (simulators == null) return;
        int[] eventFilter = getEventFilter();
        int[] onlyGet = TestEvent.makeFilterGetOnly(eventFilter);
        
        for(Iterator<Simulator> i = simulators.values().iterator(); i.hasNext(); ) {
            Simulator s = i.next();
            try {
                // The message is logged at info level even though it is gated on debug being
                // enabled.
                if (cat.isDebugEnabled()) cat.info(/*NON NLS*/"Setting sim " + s + " CS filter to only get " + TestEventMgr.filterToStringList(onlyGet));
    
                if (cat.isTraceEnabled()) cat.trace(/*NON NLS*/"not an error, just showing who called", new Exception());
                
                // The simulator gets the full filter; onlyGet is computed only for the log message
                // above.
                s.setCoordinatorEventFilter(eventFilter);
            }
            catch (RemoteException nsoe) {
                // A simulator that cannot be reached is dropped from the run; removing through the
                // iterator is safe on a ConcurrentHashMap.
                i.remove();
            }
        }
    }

    /**
     * Set "thinking" duration; milliseconds to spin during each test round.
     * @param thinking Time to wait between in milliseconds.
     * @throws RemoteException If remote call fails.
     */
    public void setThinking(int thinking) throws RemoteException {
        
        this.thinking = thinking;
        
        TestCase testCase;
        if ((testCase = getTestCase()) != null) {
            testCase.setThinking(thinking);
        }
    }



    /**
     * Allows user to specify a base millisecond delay to pad out every step that is executed.
     * @param ms delay time in milliseconds.
     * @throws RemoteException
     */
    public void setPaceInMillis(long ms) throws RemoteException {
        paceInMillis = ms;
    }


    /**
     * Get pace millis (delay time for every step).  This should be the same between all simulators.
     * @return long
     * @throws RemoteException if there is a communication problem
     */
    public long getPaceInMillis() throws RemoteException {
        return paceInMillis;
    }

    /**
     * Get history of this coordinator.
     * @return TestRunHistory for this coordinator.
     * @throws RemoteException If remote call fails.
     */
    public TestRunHistory getTestRunHistory() throws RemoteException {
    	// Before startTest or setupRunDoc has created the incremental history, a one-off history
    	// is built on each call and never stored.
    	if(history == null) {
	        try {
	        	//create a history built ONLY from live data
				return new TestRunHistory(this);
			} catch (TestRunException e) {
				cat.error("Couldn't create TestRunHistory", e);
				throw new RemoteException("Couldn't create TestRunHistory", e);
			}
    	}
    	
    	//if the incremental one is still active we'll turn off refs to massive data objects
        if(! history.isDone())
        	return history.makeShallowCopy();
        
        return history;
    }

    /**
     * Get a copy of the map of currently active simulators keyed by name.
     * @return Map of Simulator objects.
     * @throws RemoteException If remote call fails.
     */
    public Map<String, Simulator> getSimulators() throws RemoteException {
        if(simulators == null)
           return null;
        
        Map<String, Simulator> mapCopy = new HashMap<String, Simulator>();
        mapCopy.putAll(simulators);
        return mapCopy;
    }

    /**
     * Add simulator to this test run with the simulator name and number of instances.
     *
     * @param simName Simulator name or "local"
     * @param instances Number of instances to spawn.
     * @throws RemoteException If remote call fails.
     * @throws LisaException If cannot create or access simulator.
     */
    public void addSimulator(String simName, int instances) throws RemoteException, LisaException {
    	addSimulator(simName, instances, 0);
    }
    
    /**
     * Add simulator to this test run with the simulator name and number of instances.
     *
     * @param simName Simulator name or "local" or "auto"
     * @param instances Number of instances to spawn and/or how many instances/vusers/devices to start looking for in a "auto" search
     * @param cycles number of cycles, passed on to the simulator
     * @throws RemoteException If remote call fails.
     * @throws LisaException If cannot create or access simulator.
     */
    public void addSimulator(String simName, int instances,int cycles) throws RemoteException, LisaException {
        if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"addSimulator called with name " + simName);
        
        // "auto" and "local" are matched ignoring case; any other name is looked up in this lab as
        // name@lab.
        if (simName.equalsIgnoreCase("auto")) {
            processAutoSimulator(instances,cycles);
        }
        else if (simulators.containsKey(simName)) {
            //we'll add instances to it.
            if (cat.isTraceEnabled())
                cat.trace(/*NON NLS*/"Adding " + instances + " to simulator " + simName);
            
            addInstancesToSimulator(simName, instances);
        }
        else {  // create a new simulator, local or remote
	        Simulator sim = null;
	        
	        if (simName.equalsIgnoreCase("local")) {
				// The local simulator runs in this JVM, so the thread's context class loader is
				// set before it is constructed.
				Environment.setCurrentThreadContextClassLoader();
				
				sim = new SimulatorImpl("local");
			}
	        else {
		        // getCoordinatorServer() is used without a null check, so naming a remote
		        // simulator when there is no coordinator server fails here.
		        SimulatorServer sims = Environment.getTestRegistry().getSimulator(simName + '@' + getCoordinatorServer().getLabName());
		        if (sims != null) {
		        	//start a simulator for this coordinator on the simulator server
		        	sim = sims.startSimulator(uniqueId);
		        }
		
		        if (sim == null)
		            throw new TestRunException(ModuleLegacy.resources.get("coord.simNotfound"), null);
	            }
	        
	
	        addSimulator(sim, instances,cycles);
        }
    }

    /**
     *
     * Add simulator to this test run with the given number of instances.
     *
     * @param sim Simulator to add.
     * @param instances Number of instances to add.
     * @param cycles number of cycles, passed on to the simulator
     * @throws RemoteException If remote call fails.
     * @throws LisaException If cannot create or access simulator.
     */
    private void addSimulator(Simulator sim, int instances,int cycles) throws RemoteException, LisaException {
        // Adding an existing simulator only raises its instance count; it is not initialised
        // again.
        if (simulators.get(sim.getName()) != null) {
            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"Adding " + instances + " to simulator " + sim.getName());
            sim.modifyNumInstances(instances, false);
        }
        else {
            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"Adding new Simulator " + sim.getName());
            
            ModelArchive toPass;

            //if emulator or local testing, the simulator and coordinator will have the same classpath.
            toPass = NetConstants.isServerLocal(sim.getServiceName()) ? null : mar;

            //set the thinking time from the Coordinator
            test.setThinking(thinking);

            // sets up pace in millis for the sim
            setPaceInMillis(ri.calculatePace());
            if(cat.isDebugEnabled())
            	cat.debug("addSimulator() - pace="+getPaceInMillis());
            
            	// The simulator is initialised before it is put in the map, so pulses and stat
            	// refreshes never see a half-initialised simulator.
            	sim.initRun(getRunName(), toPass, getClient(), test, instances,cycles, getPaceInMillis());
            simulators.put(sim.getName(), sim);
            sim.setCoordinatorEventFilter(getEventFilter());
            // 2 = running
            if (getStatus() == Coordinator.STATUS_RUNNING)
            	sim.startTest();
        }
    }
    
    //handles a simulator name of "auto": searches for simulators that can take the requested load
    private void processAutoSimulator(int instances,int cycles) throws RemoteException, LisaException {
    	
           //if no CS, we start this locally in the VM - this is a quick path with no lookup and no sim bases search 
        if (cs == null) {
            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"AutoSim: adding to local " + instances);
            addSimulator("local", instances ,cycles);
            return;
        }
        
        String csName = /*NON NLS*/"" + cs.getName() + "@" + cs.getLabName() + "";
        TestRegistry tr = Environment.getTestRegistry();
        Configuration config;
        
        //GET THE CONFIGURATION... 
        //1st the test case has a realtime configuration
        //2nd the test case has a default configuration
        config = test.getRealTimeConfig();
        if (config == null) {
            config = test.getDefaultConfig();
        }
        
         Map<String, Integer> newSims = null;
        //get the mobile helper
        MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
        // Mobile tests are sized by attached devices rather than by the requested instance count,
        // so instances is ignored on that path.
        if (helper.isMobileTest(test)) {
        	//found mobile test and helper
        	newSims = findAppropriateMobileSimulator(helper);
        } else { 
        	// The returned map gives, for each simulator name, how many instances it should run;
        	// each entry goes through the normal add path.
        	newSims = tr.findSimulatorsForLoad(instances, csName, config);
        }
        
        if (cat.isDebugEnabled())
            cat.debug(/*NON NLS*/"(processAutoSimulator): adding a set: " + newSims.toString());
        
        for (String thisSim : newSims.keySet()) {
            addSimulator(thisSim, newSims.get(thisSim),cycles);
        }
    }
    
    private Map<String, Integer> findAppropriateMobileSimulator(MobileHelper helper) throws RemoteException,
			LisaException {
    		
    		Map<String, Integer> result = new HashMap<String, Integer>();
    		
    	  	//all mobile devices have to be connected to the same lab so just pick the first one we can find
            CoordinatorServerClient csclient = getClient().getCoordinatorServer();
            Map<String, SimulatorServer> sims = null;
            if (csclient != null) {
                String labName = csclient.getLabName();
                sims = Environment.getTestRegistry().getSimulators(labName);
            } else {
                //if csclient is null, use all of them in the TestRegistry
                sims = Environment.getTestRegistry().getSimulators(null);
            }
            
            //get the first one
            Iterator<SimulatorServer> iterator = sims.values().iterator();
            if (iterator.hasNext()) {
                SimulatorServer s = iterator.next();
                //get all the devices attached to this simulator
                Map<String, MobileDeviceInfo> devices = s.getAttachedMobileDevices();
                
                //Check if the number of devices matches that the test is configured for
                MobileCapacityValidatorHelper cvh = helper.createCapacityValidator(projectRoot, mar);
                String err = cvh.validateMobileCapacity(devices);
                // A null or empty message means capacity is sufficient; any other text aborts the
                // add.
                if (!(err==null || err.isEmpty())) {
                    throw new LisaException(err, null);
                }
                result.put(s.getName(), 1);
                return result;
            }
			// An empty map means no simulator server was found, so processAutoSimulator adds
			// nothing and raises no error.
			return result;
	}


	/* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#addInstancesToSimulator(java.lang.String, int)
     */
    public int addInstancesToSimulator(String simName, int newInstances) throws RemoteException, TestRunException {

        // Only simulators already added to this run can be resized; unknown names raise
        // TestRunException.
        Simulator s = simulators.get(simName);
        if (s == null) {
            throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.7", simName), new RuntimeException());
        }
        if (cat.isDebugEnabled())
        	 cat.debug(/*NON NLS*/"About to modify instances on " + simName + " by " + newInstances + " instances.");
        // The delta is passed on as given, so a negative value may reduce instances depending on
        // the simulator.
        return s.modifyNumInstances(newInstances, false);
    }

    /**
     * Start this test run. All simulators are notified of the start time.
     * 
     * @throws RemoteException If remote call fails.
     * @throws TestRunException 
     */
    public void startTest() throws RemoteException, TestRunException {
		// 2 = running
		if (getStatus() == Coordinator.STATUS_RUNNING)
           return;
        
        testStartAccumulator.increment();
        totalTestsStarted.incrementAndGet();
        if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"(startTest) --- Starting test " + getTestCase().getName()
                + "', number of tests started now " + totalTestsStarted.get());

        // Done before startTestCommon and before the simulators start, so any load-test
        // reconfiguration, including the slower poll interval, is in place before the run begins.
        staticallyDetectLoadTest();

        //set the thinking time from the Coordinator (which is set from user land)
        getTestCase().setThinking(thinking);
        
        // Also records the start time on the history; see the override below.
        startTestCommon();
        
        for (Iterator<Simulator> e = simulators.values().iterator(); e.hasNext(); ) {
            Simulator sim = e.next();
            try {
                sim.startTest();
            }
            catch (RemoteException nsoe) {
                // catch an exception thrown from a simulator being unavailable by removing
                // the simulator and its data from the simulator set.
                e.remove();
                if (simulators.isEmpty()) {
                    tem.pushEvent(new TestEvent(getTestCase().getName(),
                                                getRunName(), 
                                                null, 0, 0, 
                                                TestEvent.EVENT_ABEND,
                                                getUniqueId(),
                                                ModuleLegacy.resources.get("coord.simNotfound"), null, null));
                }
            }
        }

         // Any timer left over from an earlier run, such as the one endTest creates, is stopped so
         // two pulses never poll at once.
         if (simPollTimer != null) {
            simPollTimer.cancel();
            simPollTimer = null;
        }

        // setup a timer to constantly call a method that polls all the simulators to make sure we still have
        //  a reference to them.
        simPollTimer = new Timer(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.8"));
        simPollTimer.schedule(new TimerTask() {
            public void run() {
                doPulse();
            }
        }, 0, SIM_CHECK_PULSE_INTERVAL_MS);

        // start the load pattern
        LoadPattern lp = ri.getLoadPattern();
        lp.startRun();

        // Usually the history already exists from setupRunDoc; this makes sure the listener
        // feeding it is registered before the run-start event below.
        createHistory();

        // event to send run information
        TestEvent te = new TestEvent(getTestCase().getName(),
                                    getRunName(),
                                    null, 0, 0, 
             TestEvent.EVENT_TESTSTARTED,
             getUniqueId(),
             null,
             null, null);
        tem.pushEvent(te);
    }

	/**
	 * Synchronized and null-checked so only one history and one event listener are ever registered
	 * per coordinator.
	 */
	private synchronized void createHistory() throws RemoteException {
		if(history == null) {
			try {
				history = new TestRunHistory(this);
			} catch (TestRunException tre) {
				throw new RemoteException("Couldn't create TestRunHistory", tre);
			}

			tem.addListener(new TestEventListener() {
                public void testEvent(TestEvent te) throws Exception {
                    // Reads the field at event time; it is always set here because the listener is
                    // only added after assignment.
                    history.notifyEventFired(te);
                }
            },TestRunHistory.getEventFilter());
		}
	}


	/**
	 * Assuming the Runinfo was able to tell us how long it will run for AND the test is running,
	 * this method will return the estimated time the test will end.
	 * Note: there is no guaruntee that this method will not get called once the test has indeed
	 * ended.
	 *
	 * @see com.obvelor.lisa.coordinator.TestCoordinator#getEstimatedEndTime()
	 */
	public long getEstimatedEndTime() throws RemoteException {
		
        if(ri == null) {
            if (cat.isDebugEnabled()) cat.debug("We have a null RunInfo and that shouldn't be if we are running!");
            return -1l;
        }

        LoadPattern lp = ri.getLoadPattern();
        int lengthOfTest = lp.getEstimatedLengthOfTest();
        
        // For example, a 300 s pattern started at 1,000,000 ms gives 1,300,000; -1 means unknown
        // or not started.
        if(lengthOfTest > 0 && testStartedTS > 0)
            return testStartedTS + (lengthOfTest * 1000);

        return -1l;
    }

    /**
     * Save final stats for a recently ended simulator.
     */
    public synchronized StatKeeper getFinalStats(String uidToSave) throws RemoteException {

        if(uidToSave == null) {
            cat.warn("Need a non-null uid", new NullPointerException());
            throw new NullPointerException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.9"));
        }
        
        boolean didSave = false;
        StatKeeper stats = null;

        if(statcat.isDebugEnabled())
           statcat.debug(/*NON NLS*/"(getFinalStats) Final call for " + uidToSave);

        // A uid can be finalised only once; a second request is an error rather than a silent
        // overwrite of the saved stats.
        if(statsFromFinishedSims.containsKey(uidToSave)) {
            String msg = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.10", uidToSave);
            statcat.warn(msg);
            throw new RemoteException(msg);
        }
        else {
            Collection<Simulator> sims = simulators.values();

            if ( statcat.isDebugEnabled())
                statcat.debug(/*NON NLS*/"(getFinalStats) refreshing from " + sims.size() + " simulators");

            for (Iterator<Simulator> i = sims.iterator(); i.hasNext(); ) {
                Simulator s = i.next();

                try {
                    if(uidToSave.equals(s.getUid())) {
                        stats = s.getStats();
                        // Saved before the sim is removed so refreshStatKeeper keeps including its
                        // numbers after it leaves the map.
                        statsFromFinishedSims.put(uidToSave, stats);
                        didSave = true;
                        
                        //Take the simulator out of the map of simulators that the coordinator keeps track of (So he doesn't continue recycling sims after their stats have been asked for)
                        i.remove();
                        // The iterator removal already took the entry out of the backing
                        // ConcurrentHashMap by value; this removes by name as well.
                        simulators.remove(s.getName());

                        cat.info("Simulator " + uidToSave + " saying goodbye");
                        //we assume there is exactly one sim with this id
                        break;
                    }
                }
                catch (RemoteException re) {
                    // could not fetch stats for a sim -- possibly the sim is dropping their stats anyway
                    statcat.info("Could not fetch stats for a finalized simulator due to network issues. " + s.getServiceName(), re);
                }
            }

            if (!didSave)
                statcat.warn(/*NON NLS*/"Looked for sim with UID " + uidToSave + " but didn't find it in the list of running sims");
        }
        
        statcat.info("final stats: (" + statsFromFinishedSims.size() + ") " + statsFromFinishedSims);

        // Null when no simulator with this uid was found or its stats could not be fetched.
        return stats;
    }
    
    /**
     * Fetch updated metrics and sum together the totals and averages.
     */
    public StatKeeper refreshStatKeeper() throws RemoteException {

        // Re-entrant or concurrent callers get the previous merge instead of starting a second
        // fan-out to every simulator; the flag is volatile, not a lock, so two threads can still
        // both pass this check at the same moment.
        if( inTheMiddleOfStatRefresh ) {
            //a refresh is already in progress; return the last known good stats
            if( statcat.isDebugEnabled())
                statcat.debug(/*NON NLS*/"(refreshStatKeeper) called refresh but we are already "+
                        "refreshing - returning last known good stats: "+lastKnownGoodStatKeeper);
            // Before the first successful refresh this is the empty StatKeeper created at field
            // initialisation, never null.
            return lastKnownGoodStatKeeper;
        }

        try {
            inTheMiddleOfStatRefresh = true;
            Set<StatKeeper> stats = new HashSet<StatKeeper>();
            // Copying into a set freezes the simulator list, so sims added after this point are
            // left out of this refresh.
            Collection<Simulator> sims = new HashSet<Simulator>();
            sims.addAll(simulators.values());

            if (statcat.isDebugEnabled())
                statcat.debug(/*NON NLS*/"(refreshStatKeeper) refreshing from " + sims.size() + " simulators");

            getSimStatsInParallel(stats, sims);

            // add stats from sims that finished mid-test
            stats.addAll(statsFromFinishedSims.values());

            if (statcat.isDebugEnabled())
                statcat.debug(/*NON NLS*/"(refreshStatKeeper) Merging: " + statsFromFinishedSims.size() +
                    " + "  + (stats.size() - statsFromFinishedSims.size())
                    + " " + stats); // $NON-NLS-N$

            StatKeeper total = StatKeeper.mergeStatKeepers(stats);
            if ( statcat.isDebugEnabled())
                statcat.debug(/*NON NLS*/"(refreshStatKeeper) after merge, sk.instances=" +
                    total.getTestRunInfo().getInstances());
            // Only a fully merged result replaces the fallback, so an exception above leaves the
            // previous good value in place.
            lastKnownGoodStatKeeper = total;

            dynamicallyDetectLoadTest(total);

            return total;
        }
        finally {
            // Reset in finally so a failed refresh does not leave every later call stuck returning
            // stale stats.
            inTheMiddleOfStatRefresh = false;
        }
    }

    /**
     * Comparing the number of steps over time can flag that a test is likely a load test and might
     * not have had a vuser load set going into this test run at design time.  When detected, a suggestion
     * is sent back to the ui via an advice object to explain to the user that the test might be a load
     * test.
     */
    private void dynamicallyDetectLoadTest(StatKeeper total) throws RemoteException {
        
    /* Do not send this Advice if we are already in a load test or a coverage test - only fairly advanced users know about
     * advices and this advice is only interesting at certain times (as determined below, where we detect a load test)
     */
        if (isLoadTesting() || getVse())
            return;

        boolean loadTest = false;

        // Only a steps-per-second rate above the threshold (default 100) triggers the check; that
        // rate is recomputed on every stat refresh.
        if (total.getTestRunInfo().getStepsPerSecond() > STEPS_PER_SECOND_THRESHOLD) {
            cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.15",this,getTestCase().getName()));
            // With the default report configured, only advice is raised and the run is not
            // reconfigured; a quick-staged run is not reconfigured either.
            if (LoadTestSupport.hasDefaultReport(ri.getReportGenerators())) {
                DefaultReportInLoadTest.observe(ri, getTestCase());
            } else if (!isQuickStaged()) {
                loadTest = true;
            }
        }

        if (loadTest) {
            configureForLoadTest();
        }
    }

    /**
     * A quick-staged run (its staging document made in memory, as for the workstation's quick test)
     * is watched step by step: a staging document without reports (reporting not licensed) does not
     * make it a load test.
     */
    private boolean isQuickStaged() {
        return test.getLaunchState().containsKey("lisa.test.quick.staged");
    }

    /**
     * Count the vuser load and if the trigger user property is set, count think time
     * and mark this as being a load test.
     */
    private void staticallyDetectLoadTest() throws RemoteException {

        if (getVse())
            return;
        // this particular run doc has no traffic so this will not be a load test
        if (ri.getRunName().equals("setup_teardown_runinfo"))
            return;

        boolean loadTest = false;
        //first calculate the number of steady state vusers
        int vuserCount = ri.getLoadPattern().getSteadStateInstances();

        // Think-time heuristics run only when aggressive detection is on; the vuser and report
        // checks below always run.
        if (StrUtil.safeBooleanValue(Environment.getProperty("lisa.loadtest.aggressive.detection"), false)) {

            if (thinking == 0) {
                //a zero think time at the test level suggests a load test
                cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.16"));
                loadTest = true;
            } else if (LoadTestSupport.allStepsHaveZeroThink(getTestCase())) {
                cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.17"));
                loadTest = true;
            }
        }
        // Default threshold is 150 steady-state vusers; reaching it counts, not only exceeding it.
        if (vuserCount >= VUSER_THRESHOLD) {
            cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.18", VUSER_THRESHOLD));
            loadTest = true;
        } else if (LoadTestSupport.hasLoadReport(ri.getReportGenerators()) && !isQuickStaged()) {
            cat.info(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.19"));
            loadTest = true;
        } else {
            cat.debug(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.20",this));
        }
        
        if (loadTest) {
            if (LoadTestSupport.hasDefaultReport(ri.getReportGenerators())) {
                DefaultReportInLoadTest.observe(ri, getTestCase());
            } else {
                configureForLoadTest();
            }
        }
    }


    /**
     * Gather statistics from a series of simulators by dispatching stat requests to a pool of worker
     * threads.  This can be a source of major bottlenecks when a large number of vusers are used.
     * The idea is to put requests for stats on several cores in order to get the simulator to coordinator
     * communication overhead process more quickly.  The simulators are all grabbed before the refresh
     * process so new sims initiated after the refresh process begins are not included.
     */
    private void getSimStatsInParallel(Set<StatKeeper> stats, Collection<Simulator> sims) {
        Collection<Callable<StatKeeper>> calls = new ArrayList<Callable<StatKeeper>>();
        for (final Simulator s : sims) {
            try {
                String uid = s.getUid();

                // A sim already finalised must not be counted twice: once from its live stats and
                // once from statsFromFinishedSims.
                if (statsFromFinishedSims.containsKey(uid)) {
                    if(statcat.isDebugEnabled()) {
                        statcat.debug("We were told to refresh stats for " +
                                uid + " after it has been finalized?? ignoring..");
                    }
                    continue;
                }
                calls.add(new Callable<StatKeeper>() {
                    public StatKeeper call() throws Exception {
                        return s.getStats();
                    }});
            } catch(RemoteException e) {
                statcat.debug("Could not fetch stats for a simulator (it's no longer there)");
            }
        }

        List<Future<StatKeeper>> results = null;
        try {
            // invokeAll blocks until every call completes, so the slowest simulator sets the
            // refresh time; the executor is an unbounded cached pool, so requests never queue
            // behind each other.
            results = simCallExecutor.invokeAll(calls);
        } catch (InterruptedException e) {
            statcat.debug("Could not fetch stats for a simulator (it's no longer there)");
        }

        if(results != null)
            for(Future<StatKeeper> result : results) {
                try {
                    // A simulator whose call failed simply contributes nothing to the merge; the
                    // others still count.
                    stats.add(result.get());
                } catch (Exception e) {
                    statcat.debug("Could not fetch stats for a simulator (it's no longer there)");
                }
            }
    }

    /**
     * Same as the BaseCoordinator method but also sets the StartTime in the TestRunHistory.
     */
    protected void startTestCommon() throws RemoteException, TestRunException {
        getTestRunHistory().setStartTime(getStartTime());
        super.startTestCommon();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#endTest(boolean)
     */
    public void endTest(boolean immediately) throws RemoteException {
        // if we're already finished do nothing (3 = finished)
        if (getStatus() == Coordinator.STATUS_ENDED)
            return;

		// There will be times when there is no RunInfo yet
		if (ri != null && ri.getLoadPattern() != null) {
			// Marks the pattern as ending first, so it stops adding load while the simulators are
			// being stopped.
			ri.getLoadPattern().setTestEnding(true);
		} else {
			cat.warn("Test set to end but we have no load pattern (yet?).");
		}
		
        String simName = null;

        for (Map.Entry<String, Simulator> es : simulators.entrySet()) {
            simName = es.getKey();
            Simulator sim = es.getValue();
            
            try {
                sim.stopOrCancelTest(immediately);
            }
            catch (Exception sime) {
                TestEvent te = new TestEvent(getTestCase().getName(), 
                                            getRunName(), 
                                            simName, 0, 0,
                                            TestEvent.EVENT_TESTRUNERROR, 
                                            ModuleLegacy.resources.get("coord.unable2StopSim"),  //$NON-NLS-T$
                                            LisaException.exceptionToString(
                                                ModuleLegacy.resources.get("coord.unable2StopSim"),//$NON-NLS-T$
                                                        "", sime.getMessage(), sime, true),
                                             null, null);
                tem.pushEvent(te);
            }
        }

        // Ensures a pulse exists to detect when all instances have exited; testCleanup runs from
        // that pulse, not from here. A timer already running from startTest is kept at its
        // existing period.
        if (simPollTimer == null) {
            simPollTimer = new Timer(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.8"));
            simPollTimer.schedule(new TimerTask() {
                public void run() {
                    doPulse();
                }
            }, 0, SIM_CHECK_PULSE_INTERVAL_SECONDS_AFTER_TEST_ENDED_MS);
        }
    }

    /**
     * If we're not already finished: finalize the history and end the test.
     * Called when no instances are running any more.
     */
    private void testCleanup(boolean immediately) throws RemoteException {
        
        // 3 = finished
        if (getStatus() == Coordinator.STATUS_ENDED)
            return;
        
        // give the test a chance to unstage itself.  This is done to prevent any
        // test stages from maintaining their listener count after the finish test.
        // maybe there is a better way to do this, but this will work for now.
        if (test != null)
            test.prepareToUnStage();

        long curTime = System.currentTimeMillis();

        // Ensures the history exists even if the run never went through startTest or setupRunDoc.
        createHistory();
        history.finished(testStartedTS, curTime);

        TestCase tc = getTestCase();
        String tcName = tc != null ? tc.getName() : ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
        TestEvent te = new HistoryEvent(tcName, getRunName(), 
                5, getUniqueId(), history);
        // The history event is pushed before endTestCommon, so listeners receive the final history
        // while the run is still ending.
        tem.pushEvent(te, false);

        endTestCommon(immediately, curTime);
        
        // Cancelling from inside the timer's own task stops later pulses; the current one finishes
        // normally.
        if (simPollTimer != null) {
            simPollTimer.cancel();
            simPollTimer = null;
        }
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#destroy()
     */
    public void destroy() throws RemoteException {
        try {
            TestEvent event = new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_REMOVECOORDINATOR, name, null, null, null);
            tem.pushEvent(event);
            destroyCommon();
        }
        catch (RemoteException rx) {
            // ignore; the exception that caused the destroy.
        }
        catch(Exception ex) {
            cat.error(ModuleLegacy.resources.get("coord.unexpectedEx"), ex);
        }
    }

    /**
     * Set the run name of this coordinator.
     * @param runName Run name.
     * @throws RemoteException If remote call fails.
     */
    public void setRunName(String runName) throws RemoteException {
        this.runName = runName;
    }

    

     /**
     * Unpack the archive into a project root.
     *
     * @see BaseCoordinator#stageModelArchive(ModelArchive)
     */
    public void stageModelArchive(ModelArchive mar) throws LisaException {
    	
        if(cat.isTraceEnabled())
           cat.trace(/*NON NLS*/"Staging MAR: " + mar);
        else if(cat.isInfoEnabled())
           cat.info(/*NON NLS*/"Staging MAR: " + mar.getMARInfo().getName());
        
        super.stageModelArchive(mar);

        if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"super.stageModelArchive returned ok");
        
        boolean wasQuickStaged;
        
        try {
            ModelArchiveInfo marInfo = mar.getMARInfo();
            
            // The project root is keyed by this coordinator's uniqueId.
            projectRoot = ModelArchive.asProjectRoot(uniqueId, marInfo.getProjectRoot());
            
            String testCaseDoc = ModelArchiveUtils.asFileName(projectRoot, 
                    marInfo.getDeploymentParameter("PrimaryAsset"));
            String config = marInfo.getDeploymentParameter("Configuration");
            String stagingDoc = marInfo.getDeploymentParameter("StagingDocument");
            // Only whether the parameter is present matters; its value is never read.
            wasQuickStaged = marInfo.getDeploymentParameter("IsQuickStaged") != null;
            
            TestCaseDocument tcd = TestCase.openTestCaseDoc(testCaseDoc);
            
            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"stageModelArchive - mar looks ok");
            
            if (!StrUtil.isEmpty(config))
                config = ModelArchiveUtils.asFileName(projectRoot, config);
    			
            if (!StrUtil.isEmpty(stagingDoc)) {
                // handle state..
                if (TestExec.hasState(stagingDoc)) {
                    // Placeholders in the staging document path are resolved against the staged
                    // project root; LISA_PROJ_ROOT always ends up equal to it because the map is
                    // new.
                    Map<String, Object> ls = new HashMap<String, Object>();
                    ls.put("LISA_RELATIVE_PROJ_ROOT", projectRoot);
                    if (! ls.containsKey("LISA_PROJ_ROOT"))
                        ls.put("LISA_PROJ_ROOT", projectRoot);
                    stagingDoc = TestExec.parseInState(stagingDoc, ls);
                 }
                // Names starting with "com." are kept as they are; other relative paths are
                // resolved under the project root.
                if (!stagingDoc.startsWith("com.") && StreamHelp.isRelativeOnFileSystem(stagingDoc))
                    stagingDoc = ModelArchiveUtils.asFileName(projectRoot, stagingDoc);
                
                // setTestCase has not run yet here, so the run doc is held in runDocHolder and
                // finished there.
                setRunDoc(new RunDocument(stagingDoc, ".stg"));
            } else {
                // An info naming no staging document runs with the built-in default, as TestRunner -t does.
                setRunDoc(new RunDocument(TestRunnerConfiguration.DEFAULT_STAGING_DOCUMENT, ".stg"));
            }
            
            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"stageModelArchive - setting TestCase");
            
            setTestCase(tcd, config, wasQuickStaged);
            
            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"stageModelArchive - done");
        }
        catch (Throwable ex) {
            cat.error("Failed to stage MAR", ex);
    
            // we need to kill this coordinator as we are no longer in a usable state
            try { endTest(true); } catch(RemoteException re) { cat.warn("Failed to end test", re); }
            // clear out the project files
            doArchiveCleanup();

            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.12",ex.getMessage()), ex);
        }
    }

    /**
     * Set the RunInfo for this coordinator and finish its setup.
     * @throws RemoteException If remote call fails.
     */
    public void setRunDoc(RunInfo ri) throws RemoteException, TestDefException {
        // The test must be loaded first because setupRunDoc configures it from the RunInfo.
        if (test == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.13"));
        if (ri == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.14")); //$NON-NLS-T$
        
        this.ri = ri;
        setupRunDoc();
    }
    
    /**
     * Setup the RunInfo.
     * @param runDoc RunDocument to import.
     * @throws RemoteException If remote call fails.
     * @throws TestDefException If the run document is invalid or the setup fails.
     */
    public void setRunDoc(RunDocument runDoc) throws RemoteException, TestDefException {
        if (! DocTypes.isValidRunDoc(runDoc.getDoc()))
            throw new TestDefException(DocTypes.getWrongTypeMsg(runDoc.getDoc(), DocTypes.RUNDOCTYPE), null);
        
        // Run docs may arrive before the test; the doc is held and applied by setTestCase.
        if(test == null)
        {
            //if we do not have the test yet, finish this in setTestCase
            runDocHolder = runDoc;
        } else {
            ri = new RunInfo(runDoc);
            setupRunDoc();
        }
    }
    
    /**
     * Do all the heavy lifting for finishing off the RunInfo.
     * Assumes the test has been set before this call.
     */
     void setupRunDoc() throws TestDefException {
        if (test == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.13"));
        
        try {
            test.setPathfinderVersion(ri.getPathfinderVersion());
            /*
             *  Steps are not set from the run doc; the sims use the .stg data instead.
             */
            
            //set the thinking time from the RunInfo
            setThinking(ri.getThinking());
            
            //set specific AutoIP address with which to run sim
            test.setIPSpoofingInfo(ri.getIPSpoofingInfo());

            // set override staging doc specific for this run - may be null.
            test.getLaunchState().put("STAGING_DOC", ri.getLaunchState().get("STAGING_DOC"));
            
            // set the loadpattern from the runinfo
            LoadPattern lp = ri.getLoadPattern();
            // The load pattern needs a client proxy back to this coordinator, which depends on
            // locator already being set.
            lp.initRun(getClient());
            
            // transfer the runinfo pace to the coordinator level
            setPaceInMillis(ri.calculatePace());
            
            runDocSetupCommon();
            // The history is created here at setup, before any start, so events are captured from
            // the start of the run.
            createHistory();
        }
        catch (Exception ex) {
            cat.info(/*NON NLS*/"Error in setupRunDoc() " + ex.getMessage(), ex);
            throw new TestDefException(ModuleLegacy.resources.get("coord.badInitRun") //$NON-NLS-T$ 
                                      + " " + ex.getMessage() //$NON-NLS-S$ 
                                      , ex);
        }
    }
    
    /**
     * Set the test case for this coordinator.
     * @param test TestCase, must not be null.
     * @throws RemoteException If remote call fails.
     * @throws TestDefException Thrown by TestCase.
     */
    public void setTestCase(TestCase test) throws RemoteException, TestDefException {
        try {
            // Assigned before prepareToStage, so on failure the field still holds the unstaged
            // test.
            this.test = test;
            //We need to set the projectRoot now from the test case if the user supplied a project in
            //the manifest.xml file.
            if (test.getProjectRoot() != null) {
                String projectName = ProjectManager.getProjectNameFromPath(test.getProjectRoot());
                if (projectName != null) {
                    // A project named in the test is remapped to this coordinator's staged copy;
                    // without a MAR the error is only logged and the original root is kept.
                    if (mar != null) {
                        test.setProjectRoot(ModelArchive.asProjectRoot(uniqueId, mar.getMARInfo().getProjectRoot()));
                        mar.addToLaunchState(test.getLaunchState());
                    } else {
                        cat.error("We did not find the project file for the project name "+"\""+projectName+"\""+" in the test case: "+test.getName());
                    }
                }
            }
            
           test.prepareToStage();
           // 1 = staged
           setStatus(TEST_SETUP);

            // runDocHolder is not cleared, so a later setTestCase applies the same held run doc
            // again.
            if(runDocHolder != null) {
                //We have a run doc that we could not finish off during coordinator staging since at that time
                //we didn't have a test loaded.  
                ri = new RunInfo(runDocHolder);
                setupRunDoc();
            }
        }
        catch (TestDefException e) {
            // unstage the test as we are no longer in a usable state
            test.prepareToUnStage();
            cat.error("Failed to set test case", e);
            throw e;
        }
    }
    
    /**
     * Set the test case for this coordinator.
     * @param testDoc TestCaseDocument
     * @param config Configuration name or null.
     * @throws RemoteException If remote call fails.
     * @throws TestDefException Thrown by TestCase.
     */
    public void setTestCase(TestCaseDocument testDoc, String config) throws RemoteException, TestDefException {
       setTestCase(testDoc, config, false);
    }
    
    private void setTestCase(TestCaseDocument testDoc, String config, boolean wasQuickStaged)
    		throws RemoteException, TestDefException {
       try {
          // The root element's tag of the document decides which kind of test case is loaded.
          TestCaseTypeData.Type type = TestCaseTypeData.getTestCaseTypeForXMLDocTag(testDoc.getDoc().getDocumentElement().getTagName());
          String projectRoot = ProjectManager.getProjectRoot(testDoc.getPathAndFile());
          TestCase t = TestCase.loadTestCase(testDoc, config, type);
          t.setProjectRoot(projectRoot);
    
          // Only the presence of this launch-state key marks a quick-staged test.
          if (wasQuickStaged)
             t.getLaunchState().put( "lisa.test.quick.staged", Boolean.TRUE );
    
          setTestCase(t);
       } catch (TestDefException e) {
          cat.error("Failed to set test case", e);
          throw e;
       }
    }

    /**
     * Poll the simulators to check for lost objects.
     */
    private synchronized void doPulse() {
        
        // MUST wrap the contents of the pulse in a try/catch because otherwise it silently
        // dies and lets the launch grind away indefinitly.  A RemoteException drops the
        // simulator; any other exception is recorded and, if killTestOnException is set,
        // ends the test.
        String simName = null;
        try {
            int nRunning = 0;
            
            // Snapshot the map so simulators removed by other threads during polling
            // (getFinalStats, RemoteException handling) cannot disturb the iteration; nRunning
            // only counts sims present at snapshot time.
            Map<String, Simulator> simsCopy = new HashMap<String, Simulator>(simulators);

            if (cat.isDebugEnabled())
                cat.debug(/*NON NLS*/"About to poll " + String.valueOf(simsCopy.size()) + " simulators for their instances.");

            for(String key : simsCopy.keySet()) {
                simName = key;
                Simulator s = simsCopy.get(key);

                if (s != null) {
                    int num = s.getAllInstanceCount();
                    if (cat.isTraceEnabled()) cat.trace(String.valueOf(num) + /*NON NLS*/" instances found for " + simName);
                    nRunning += num;
                }
                else {
                    if (cat.isDebugEnabled()) {
                        cat.debug(/*NON NLS*/"Did not find Simulator " + simName + " in collection.  ???");
                    }
                }
                // Cleared after each successful poll so the RemoteException handler only removes
                // the simulator whose call actually failed, not the last one visited.
                simName = null;
            }

            if (cat.isDebugEnabled()) cat.debug(/*NON NLS*/"Test " + name + " has " + nRunning + " running instances.");
            // When no simulator reports any instance the run is over; testCleanup returns early
            // once status is 3, so repeated pulses after the end are harmless.
            if(nRunning == 0) {
                testCleanup(false);
            }
        } catch(RemoteException e) {
            // do not need to do end test at this point, remote proxy
            //  will (should) cause an endTest on Coordinator when
            //  getInstanceCount() above fails.
            if(simName != null) {
                cat.debug(/*NON NLS*/"Caught remote exception during CoordinatorImpl pulse trying to " +
                            "interact with simulator " + simName);
                // Removing by name drops the simulator from the live map; later pulses and stat
                // refreshes will no longer see it.
                simulators.remove(simName);
            }
        } catch(Exception e) {
            try {
                cat.error("An unknown error has occured. " // $NON-NLS-N$
                        + e.getMessage(), e);
				// With lisa.coordinator.kill.on.exception unset this defaults to true, so an
				// unexpected error in the pulse ends the run instead of letting the timer loop
				// forever.
				if (killTestOnException) {
					TestEvent te = new TestEvent(test.getName(), getRunName(), simName, 0, 0,
							TestEvent.EVENT_TESTRUNERROR, ModuleLegacy.resources.get("coord.simDied"), // $NON-NLS-T$
							LisaException.exceptionToString(ModuleLegacy.resources.get("coord.simDied"), // $NON-NLS-T$
									"", e.getMessage(), e, true), null, null);
					tem.pushEvent(te);
					endTest(false);
				}
            } catch(Exception x2) {
                // Any failure while reporting is swallowed so the timer thread survives to pulse
                // again.
                cat.debug(x2);
            }
        }
    }

    /**
     * Get the data set manager of the test.
     *
     * @return IDataSetManager of the test.
     * @throws RemoteException If remote call fails.
     */
    public IDataSetManager getDataSetManager() throws RemoteException {
        return test.getDataSetManager();
    }
    
    /**
     * Get the global data sets of the test.
     *
     * @return Map of DataSet objects.
     * @throws RemoteException If remote call fails.
     */
    public Map<String, DataSet> getDataSets() throws RemoteException {
    	return test.getGlobalDataSets();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.coordinator.BaseCoordinator#getAttachedMobileDevices()
     */
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException {
    	Map<String, MobileDeviceInfo> result = new HashMap<String, MobileDeviceInfo>();
        // With no coordinator server, the simulators share this JVM, so the local helper lists the
        // devices.
        CoordinatorServerClient csclient = getClient().getCoordinatorServer();
        if (csclient == null) {
            //the coordinator and simulators are in the same jvm so just use the
            //mobile helper.
            MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
            return helper.getAttachedMobileDevices();
        }
        String labName = csclient.getLabName();
        Map<String, SimulatorServer> sims = Environment.getTestRegistry().getSimulators(labName);
        //collect the devices attached to every simulator server in the lab
        for (SimulatorServer s : sims.values()) {
            Map<String, MobileDeviceInfo> devices = s.getAttachedMobileDevices();
            // If two servers report the same device key, the later one wins.
            result.putAll(devices);
        }
        return result;
    }

    private static class DefaultReportInLoadTest extends Advice {

        public DefaultReportInLoadTest() {
            super("DefaultReportInLoadTest");
            setCanAutoFix(false);
        }
        
        public String getRecommendation() {
            return ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.DefaultReportInLoadTest.str.1");
        }

        public static void observe(RunInfo ri, TestCase tc) {
            new DefaultReportInLoadTest().raise(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.DefaultReportInLoadTest.str.0",ri.getRunName(),tc.getName()));
        }
    }
}
