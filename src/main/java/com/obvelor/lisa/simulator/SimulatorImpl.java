/*
 * Runs a pool of test-case instance threads for one coordinator run. initRun (or
 * prepareToRunAgain) records the run settings, builds a fresh EventHandler, stops and clears any
 * previous instances, prepares the test and creates new instances; startTest then starts them all.
 * Instances report their events through the EventHandler, and testEvent forwards them to the
 * coordinator. An instance asked to stop moves from the running set to the stopping set, and it
 * leaves both when it reports that it finished or when a sweep finds its thread terminated. A
 * pulse callback polls the coordinator's status and runs a one-time cleanup once the run has ended
 * or the coordinator cannot be reached.
 */
package com.obvelor.lisa.simulator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.LoadTestSupport;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.SyncPoint;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.net.SuiteCoordinatorClient;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.GUID;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.Advice;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * real simulator object
 */
public class SimulatorImpl extends LisaServerObjectImpl implements Simulator, TestEventListener, PulseCallback {

    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";
    
    /**
     * Shared logger for every simulator; many steps log only when debug is enabled, so the debug
     * text costs nothing otherwise.
     */
    private static Log cat = LogFactory.getLog(SimulatorImpl.class.getName());

    /**
     * checked when a load test is detected for this simulator
     */
    private static final int MIN_LOAD_CORES = StrUtil.safeIntValue(System.getProperty("lisa.load.min.sim.cores"), 4);
    
    /**
     * Archive for the current run, which may be null; when present it is extracted under
     * stgUniqueId in initRun and removed under the same key during cleanup.
     */
    private ModelArchive mar;
    private CoordinatorClient coord;
    /**
     * Coordinator unique id taken in initRun; it is the temp-extraction key and is handed to every
     * instance.
     */
    private String stgUniqueId;
    /**
     * Unique id of the coordinator's parent, or null when there is no coordinator, no parent, or
     * the remote call fails.
     */
    private String suiteRunId;
    /**
     * Suite document id from the parent's execution history, null under the same conditions as
     * suiteRunId or when the parent is not a suite coordinator.
     */
    private String suiteDocId;
    private SimulatorServer ss;
    private TestCase test;
    private StatKeeper stats = new StatKeeper();
    /**
     * Instance count last requested by initRun or prepareToRunAgain.
     */
    private int runInstances;
    private int cycles;
    private String runName;
    private String simName;

    /**
     * Instances that are running and have not been asked to stop; copy-on-write sets let instance
     * threads remove themselves while other threads iterate.
     */
    private final Set<Instance> instances = new CopyOnWriteArraySet<Instance> ();
    /**
     * Instances asked to stop that have not yet been removed after finishing or terminating.
     */
    private final Set<Instance> stopping = new CopyOnWriteArraySet<Instance> ();
    /**
     * Instances already sent stopInstance, so modifyNumInstances never picks the same instance
     * twice.
     */
    private final Set<Instance> haveCalledStop = new CopyOnWriteArraySet<Instance> ();
    /**
     * Grows by one per created instance and is never reset, so ids stay unique across reruns; the
     * first instance gets 0.
     */
    private int nextInstanceID = 0;
    /**
     * Once true, newly created instances are started immediately instead of waiting for startTest.
     */
    private boolean bStarted = false;
    /**
     * Set at the very end of simulatorCleanup; afterwards cleanup returns at once,
     * modifyNumInstances changes nothing and monitorAlert reports false.
     */
    private boolean cleanedUp = false;
    /**
     * Event handler for the current run: replaced by initRun and prepareToRunAgain, set to null
     * during cleanup.
     */
    private EventHandler eh = null;
    /**
     * Random id that drives equals, hashCode, the thin client and removal from the simulator
     * server.
     */
    private final String uid = GUID.newGUID();    

    /**
     * Local sync points by name, each counting the instances of this simulator that registered for
     * it.
     */
    private ConcurrentHashMap<String, SyncPoint> syncPoints = new ConcurrentHashMap<String, SyncPoint>();
    /**
     * Guards the lookup and removal in waitForSyncPoint, which does not lock the simulator itself.
     */
    private Object syncPointsLock = new Object();
    private long pace = 0;
    private static final long serialVersionUID = -1648779067553870452L;
    private boolean isLoadTesting = false;
    /**
     * Raised when an instance starts and lowered when one finishes; the current value goes out in
     * the start and end events.
     */
    private int instanceCount;
    
    public SimulatorImpl( String simName ) throws RemoteException {
    	// With no server, cleanup skips removal from a server and getClient builds its client with
    	// a null server.
    	this( simName, null ); 
    }

    @Override
	public String getUid() {
		return uid;
	}

    /**
     * @param simName
     * @param ss
     * @throws RemoteException
     */
    public SimulatorImpl( String simName, SimulatorServer ss ) throws RemoteException {
    	this.simName = simName;
    	this.ss = ss;
    	
    	// Registration happens only after the name and server are stored.
    	register();
    	
    }
    
    /** 
     * @see com.obvelor.lisa.simulator.Simulator#getName()
     */
    public String getName() throws RemoteException {
        return simName;
    }

    /** 
     * @see com.obvelor.lisa.simulator.Simulator#getRunName()
     */
    public String getRunName() {
        return runName;
    }

	@Override
	public SimulatorServer getSimulatorServer() throws RemoteException {
		return ss;
	}

	/** 
     * @see com.obvelor.lisa.simulator.Simulator#initRun(java.lang.String, com.obvelor.lisa.model.mar.ModelArchive, com.obvelor.lisa.net.CoordinatorClient, com.obvelor.lisa.test.TestCase, int, int, long)
     */
    public synchronized void initRun( String runName, ModelArchive mar, CoordinatorClient coord, TestCase test, int numInstances, int cycles, long pace ) throws RemoteException, LisaException {
        // Settings are stored before any other work, and this.coord must be set before
        // getSuiteRunId and getSuiteDocId below, since both read the field rather than the
        // parameter.
        this.runName = runName;
        this.mar = mar;
        this.coord = coord;
        // A null coordinator fails here with a NullPointerException, so initRun requires one.
        this.stgUniqueId = coord.getUniqueId();
        this.suiteRunId = this.getSuiteRunId();
        this.suiteDocId = this.getSuiteDocId();
        this.test = test;
        runInstances = numInstances;
        this.cycles = cycles;
        this.pace = pace;
        if ( cat.isDebugEnabled() ) {
        	cat.debug( "initRun() - pace=" + pace );
        }
        
        // With an archive, the test is redirected into the extracted copy: the project root is
        // swapped and four launch-state paths are rebased from the old root onto the new one.
        if ( mar != null ) {
        	String oldRoot = test.getProjectRoot();
        	mar.extractToTmp( stgUniqueId );
        	String projectRoot = ModelArchive.asProjectRoot( stgUniqueId, mar.getMARInfo().getProjectRoot() );
        	Map<String, Object> state = test.getLaunchState(); 
        	doProjectMove( oldRoot, projectRoot, state, "LISA_DOC_PATH" );
        	doProjectMove( oldRoot, projectRoot, state, "LISA_DOC_URL" );
        	doProjectMove( oldRoot, projectRoot, state, "LISA_TC_PATH" );
        	doProjectMove( oldRoot, projectRoot, state, "LISA_TC_URL" );
        	
        	test.getLaunchState().remove( "LISA_PROJ_ROOT" );
        	test.setProjectRoot( projectRoot );
        }
        
        // The previous run's handler is destroyed before its replacement is built.
        if ( eh != null ) {
            eh.destroy();
        }
        
        boolean writeEventsToDB = Environment.getAppId() != 8; 
        eh = new EventHandler( coord, writeEventsToDB, stats );
        // Any instances left from an earlier run are asked to stop gracefully before both sets are
        // cleared, so the new run starts with empty counts.
        stopTest( false );
        instances.clear();
        stopping.clear();
        
        // if our classloader is eligible to do hotdeploy, then tell it that it should
        // scan the directory again because we are about ready to start the test now
        ClassLoader classLoader = Environment.getClassLoader();
        if ( classLoader instanceof HotDeployClassLoader ) {
            HotDeployClassLoader hotDeployClassLoader = (HotDeployClassLoader) classLoader;
            hotDeployClassLoader.forceScanHotDeployDirectory();
        }
        
        // with this preparation all of the TestItems will get created through their factories.
        test.prepare();    
        
        Environment.setCurrentThreadContextClassLoader();
        
        // A failure to reach the coordinator is only logged, so the run continues without remote
        // references being fixed up.
        try {
	        Coordinator c = getCoordinator();
	        if ( c != null ) {
	        	test.fixupRemoteReferences( c );
	        }
        }
        catch ( RemoteException rex ) {
        	cat.info( "We had trouble accessing the Coordinator: " + rex.getMessage(), rex );
        }
        
        // If bStarted is still true from an earlier run, these instances start at once.
        createInstances( numInstances );
        Pulse.addObject( this, 5 );
    }
    
    /**
     * Rebases one launch-state path onto a new root. Example on a '/' system: old root "C:\proj",
     * new root "/tmp/x/proj", path "file:C:\proj\Tests\a.tst" gives index 5, prefix "file:",
     * remainder "\Tests\a.tst" becoming "/Tests/a.tst", stored as "file:/tmp/x/proj/Tests/a.tst".
     * Only the first match is used, only the remainder's separators are converted, and a null
     * root, missing key or absent root leaves state unchanged.
     */
    private void doProjectMove( String oldProjRoot, String newProjRoot, Map<String, Object> state, String key ) {
    	if ( oldProjRoot != null ) {
    		String path = (String)state.get( key );
    		if ( path != null ) {
        		int index = path.indexOf( oldProjRoot );
        		if ( index >= 0 ) {
        			String otherSep = File.separator.equals( "/" ) ? "\\" : "/";
        			String prefix = path.substring( 0, index );
        			path = path.substring( index + oldProjRoot.length() ).replace( otherSep, File.separator );
        			state.put( key, prefix + newProjRoot + path );
        		}
    		}
    	}
    }

    /** 
     * @see com.obvelor.lisa.simulator.Simulator#prepareToRunAgain(int)
     */
    public synchronized void prepareToRunAgain( int newSize ) throws LisaException, RemoteException {
        // Resets for another run with the stored run name, archive and coordinator; unlike initRun
        // it does no project move, no hot-deploy rescan and no remote fixups.
        if ( eh != null ) {
            eh.destroy();
        }
        eh = new EventHandler( coord, true );
        stopTest( false );
        instances.clear();
        stopping.clear();
        runInstances = newSize;
        // Needs a test from an earlier initRun; without one this throws a NullPointerException.
        test.prepare();
        createInstances( runInstances );
        Pulse.addObject( this, 5 );
    }
    
    /** 
     * @see com.obvelor.lisa.simulator.Simulator#setCoordinatorEventFilter(int[])
     */
    public synchronized void setCoordinatorEventFilter(int[] filter) throws RemoteException { 
        // Before the first initRun there is no handler to hold the filter, so the call is ignored.
        if ( eh == null ) {
        	return;
        }
        
        if ( cat.isDebugEnabled() ) { 
            cat.debug("(setCoordinatorEventFilter) Sim setting CS filter to get these events: " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
        }
        
        eh.setFilter( filter );
    }

    /**
     * @see com.obvelor.lisa.simulator.Simulator#getCoordinator()
     */
    public CoordinatorClient getCoordinator() throws RemoteException {
        return coord;
    }
    
    /**
     * Runs while initRun, prepareToRunAgain or modifyNumInstances already hold the lock; the
     * monitor is reentrant.
     */
    private synchronized void createInstances(int numInstances) {

        if ( cat.isDebugEnabled() ) {
            cat.debug("Creating " + numInstances + " new instances");
        }

        // create instances
        for (int i = 0; i < numInstances; i++) {
            if ( cat.isDebugEnabled() ) {
                cat.debug("(createInstances) Creating new instance " + i + " of " + numInstances);
            }

            long startTime = System.currentTimeMillis();
            Instance it = createNewInstance();
            long finishTime = System.currentTimeMillis();
            if ( cat.isDebugEnabled() ) {
                cat.debug("(createInstances) Instance " + i + " created.  Time: " + (finishTime-startTime) + " ms");
            }
            
            // Added to the running set before any start, so an instance that finishes quickly can
            // already be found and removed.
            instances.add(it);
            if ( bStarted ) { // then start immediately
                if ( cat.isDebugEnabled() ) {
                    cat.debug("(createInstances) Starting new instance " + i + " of " + numInstances);
                }
                startTime = System.currentTimeMillis();
                startInstance(it);
                finishTime = System.currentTimeMillis();
                if ( cat.isDebugEnabled() ) {
                    cat.debug("(createInstances) Instance " + i + " started.  Time: " + (finishTime-startTime) + " ms");
                }
            }
        }
    }

    private Instance createNewInstance() {
        // Every instance shares the current handler and its filter and gets the next id by
        // post-increment; daemon threads do not keep the JVM alive.
        Instance it = new Instance(test, runName, this, eh, eh.getFilter(), nextInstanceID++, cycles, pace, stgUniqueId, suiteRunId, suiteDocId, LisaSecurityManager.getCurrentSecurityToken() );
        it.setDaemon( true );
        return it;
    }

    /**
     * @see com.obvelor.lisa.simulator.Simulator#startTest()
     */
    public synchronized void startTest() throws RemoteException {
    	
    	// check to make sure this environment is workable for load testing
    	checkForLoadTest();
      
        // Set before the loop so that instances added later by modifyNumInstances start
        // immediately.
        bStarted = true;
        // Starts a snapshot, so the loop is unaffected by instances added or removed meanwhile.
        List<Instance> copyOfInstances = new ArrayList<Instance> ();
        copyOfInstances.addAll(instances);
        for (Instance i : copyOfInstances) {
            startInstance(i);
        }
    }
    
    /**
     * The count is pre-incremented, so the first start reports 1.
     */
    private synchronized void startInstance(Instance instance) {

        instance.start();
        TestEvent te = new TestEvent(test.getName(), runName, simName, ++instanceCount, 0, TestEvent.EVENT_INSTANCESTART, null, null, null, null);
        eh.testEvent(te);
    }

    /**
     * this is called from an instance of the TestCase object when it has finished running
     * @param instance
     * @throws RemoteException
     */
    public void instanceFinished(Instance instance) throws RemoteException {
        // Called on the instance's own thread without the simulator lock; the count is
        // pre-decremented, so the last instance to finish reports 0 if every start was matched.
        TestEvent te = new TestEvent(test.getName(), runName, simName, --instanceCount, 0, TestEvent.EVENT_INSTANCEEND, null, null, null, null);
        eh.testEvent(te);
        try {
        	eh.dump();
        }
        	catch ( Throwable t ) {
            if ( cat.isDebugEnabled() ) {
                cat.debug( "Error in delivering events: " + t.getMessage(), t );
            }
        }
        
        cat.info( "Instance (vuser) is finishing up...." );
        
        if ( cat.isDebugEnabled() ) {
        	cat.debug("Instance has finished, we should have delivered all the events but we will have a little kindy nap to make sure they all go thru");
        }
        // sleep on it -- listeners may have to catch up
        try { 
        	boolean didWait = false;
        	// Polls every 250 ms until the handler's queue is empty; eh is rechecked on each pass
        	// because cleanup may set it to null meanwhile.
        	while ( eh != null && eh.size() > 0 ) {
	            didWait = true;
	            Thread.sleep( 250 );
        		if ( cat.isDebugEnabled() ) {
        			cat.debug( "The instance has finished and there are still " + eh.size() + " events to deliver" );
        		}
        	}
            if ( didWait ) { // just a little more
            	Thread.sleep( 250 );
            }
        }
        catch ( InterruptedException e ) {
        	// do nothing....
        }
            
        // corner case -- while sleeping, we could have been cleaned up somehow
        
        boolean needToTellCoord = false;
        // Checked before removal: true only when this is the last instance across both sets, for
        // example 1 running and 0 stopping; then final stats are requested from the coordinator
        // for this simulator's uid.
        if ( instances.size() + stopping.size() == 1 ) {
        	needToTellCoord = true;
        }
        
        instances.remove(instance);
        stopping.remove(instance);
        haveCalledStop.remove( instance );
        
        if ( needToTellCoord ) {
            // all instances are gone, so we are done.
        	coord.getFinalStats( getUid() );
        }
        cat.info( "Instance (vuser) all done.... running instances: " + instances.size() + " stopping instances: " + stopping.size() );
    }

    /** 
     * @see com.obvelor.lisa.simulator.Simulator#modifyNumInstances(int, boolean)
     */
    public synchronized int modifyNumInstances(int by, boolean stopImmediately) throws RemoteException {
    	
    	// A negative by stops up to |by| running instances not yet stopped, chosen in set order; a
    	// positive by creates that many; zero does nothing, and after cleanup every call is
    	// ignored. Example: by=-3 with 5 running moves three to stopping and returns 2.
    	cat.info( "Modify instances by: " + by + " stop immediately: " + stopImmediately );
    	
        if ( !cleanedUp ) {
            if ( by < 0 ) {
            	int instancesStopped = 0;
            	List<Instance> instancesToStop = new ArrayList<Instance>();
                for (Instance instance : instances) {
                    if ( !haveCalledStop.contains( instance ) ) {
                    	instancesToStop.add( instance );
                    	instancesStopped++;
                    }
                    // Checked after each element, so the loop ends as soon as |by| instances are
                    // collected.
                    if ( instancesStopped >= Math.abs( by ) ) {
                    	break;
                    }
                }
                // Chosen first and moved afterwards, so the running set is not changed during the
                // selection loop.
                for ( Instance instance : instancesToStop ) {
        			instances.remove( instance );
        			stopping.add( instance );
        			haveCalledStop.add( instance );
                    instance.stopInstance(stopImmediately);
                }
            }
            else if (by > 0) {
                createInstances(by);
            }
        }
        
		cat.info( "Done modifying instances, running: " + instances.size() + " stopping:" + getNumStopping() );
        
        return getNumInstances();
    }

    /**
     * @see com.obvelor.lisa.simulator.Simulator#getNumInstances()
     */
    public int getNumInstances() throws RemoteException{
    	// Counts only running instances; stopping ones are excluded.
    	int count = instances.size();
        if ( cat.isDebugEnabled() ) {
            cat.debug("Num instances: " + count);
        }
        return count;
    }
    
    /**
     * Counts only stopping threads that have not yet terminated, so terminated ones still in the
     * set are ignored.
     */
    public int getNumStopping() throws RemoteException{
    	int cnt = 0;
    	for (Instance i : stopping) {
    		if (i.getState() != Thread.State.TERMINATED)
    			cnt++;
    	}
		return cnt;
    }
    
    public int getAllInstanceCount() throws RemoteException {
    	return getNumInstances() + getNumStopping();
    }

    /**
     * @see com.obvelor.lisa.simulator.Simulator#stopTest(boolean)
     */
    public synchronized void stopTest(boolean immediately) throws RemoteException {
        cat.info("(stopTest) immediately = " + String.valueOf(immediately));
        if ( cat.isDebugEnabled() ) {
            cat.debug("stopTest called with immediately = " + String.valueOf(immediately));
        }
        // Negates the running count to stop every instance, for example 4 running becomes
        // modifyNumInstances(-4).
        modifyNumInstances(getNumInstances() * -1, immediately);
    }
    
    /**
     * A run that never started is cancelled by clearing both sets and cleaning up, so cleanup's
     * own stopTest finds nothing to stop.
     */
    public synchronized void stopOrCancelTest( boolean immediately ) throws RemoteException {
    	cat.info("(stopOrCancelTest) bStarted=" + bStarted);
        if (bStarted){
            // simulator at least started, stop it
            stopTest(immediately);
        } else {
            // simulator was never started, cancel it
            cat.info("(stopOrCancel)");
            instances.clear();
            stopping.clear();
            // just do clean up
            simulatorCleanup();
        }
    }

    /**
     * @see com.obvelor.lisa.simulator.Simulator#getStats()
     */
    public StatKeeper getStats() throws RemoteException {
        return stats;
    }
    /**
     * Runs at most once; cleanedUp is set only after every step has run.
     */
    private synchronized void simulatorCleanup() throws RemoteException {
    	cat.debug("simulator cleanup for " + this);
    	if (cleanedUp) {
    		cat.debug("Already cleaned up. returning");
    		return;
    	}
    	try {
    		cat.debug("Attempting to stop test if it's still running");
    		// Must come before cleanedUp is set, since modifyNumInstances ignores every request
    		// afterwards.
    		stopTest(true);
    	} catch (RemoteException e) {
    		cat.warn("Couldn't execute stop test.",e);
    	}
        bStarted = false;
        try {
            if ( eh != null ) {
               	// make sure the EventHandler gets to deliver ALL events to whomever is listening before we end
            	eh.dump();
            	eh.dump();
    			cat.debug( "Scheduling event handler destroy " + eh );
            	// Destruction is deferred 10 seconds on a timer while the field is cleared at
            	// once, so late events can still drain.
            	Timer timer = new Timer();
            	timer.schedule( new EventHandlerKiller(eh), 10000 );
	        }
        	eh = null;
        }
        catch ( Throwable th ) {
        	// keep going so that we still get removed from the pulse list
        	cat.warn( "Error trying to destroy an event handler, removing us from the pulse list anyway. ", th );
        }
        cat.debug("Removing this simulator's pulse");
        // Reached even when the handler steps throw, so the pulse callback is still removed.
        boolean didRemove = Pulse.removePulseCallback(this);
        cat.debug("Removed simulator from pulse: " + didRemove);
        if (ss != null) {
        	ss.removeSimulator(uid);
        	
        }
        // Removes the extraction made in initRun under the same key.
        if ( mar != null ) {
        	mar.removeFromTmp( stgUniqueId );
        }
        mar = null;
        haveCalledStop.clear();
        
        this.deregister();
        cleanedUp = true;
    }

    /** 
     * @see com.obvelor.lisa.test.TestEventListener#testEvent(com.obvelor.lisa.test.TestEvent)
     * Typically, these events will come up from the EventHandler.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "we are not synchronized on coord here by design")
	public void testEvent(TestEvent ev) {
        // Not synchronized; send failures are only logged, so an event problem never propagates
        // back to the instance that raised it.
        try {
            if (coord != null) {
                coord.fireTestEvent(ev);
            } else {
                if ( cat.isDebugEnabled() ) {
                    cat.debug(ev.toString());
                }
            }        
        } catch (Exception ex) {
            cat.warn(ModuleLegacy.resources.get("sim.badSendEvent"), ex);
        }
    }

    /**
     * as a MonitoredObject, once cleaned up we never alert; otherwise we will alert if either:
     * <br>
     * The simulator is not started, or
     * <br>
     * The simulator has instances running -- test is not done yet, or
     * <br>
     * The simulator has instances stopping -- test not totally done yet
     * @see com.obvelor.util.MonitoredObject#monitorAlert()
     */
    public synchronized boolean monitorAlert() throws Exception {
    	// After cleanup the simulator never alerts; before startTest it always does.
    	if (cleanedUp) {
    		return false;
    	}
        if ( !bStarted ) {
            return true;
        }
        return instances == null || instances.size() != 0 || stopping == null || stopping.size() != 0;
    }

    /** 
     * @see com.obvelor.util.PulseCallback#pulse()
     */
    public synchronized void pulse() {
        // Each pulse reads the coordinator's status and retries load-test detection until it
        // succeeds; an ended status, or any exception such as a lost coordinator, triggers
        // cleanup.
        try {
        	// without a coordinator the status is treated as ended
        	int status = Coordinator.STATUS_ENDED;
        	if ( coord != null ) {
        		status = coord.getStatus();
        		if ( !isLoadTesting ) {
        			checkForLoadTest();
        		}
        	}
            if ( cat.isDebugEnabled() ) {
                cat.debug(this + ": our status is " + status);
            }
            if (status == Coordinator.STATUS_ENDED) {
            	simulatorCleanup();
            }
        } catch (Exception e) {
            cat.error("Got exception in pulse(), Coordinator died?",e);
            try {
                simulatorCleanup();
            } catch (Exception x2) {
            	cat.error("Problem cleaning up simulator.", x2);
            }
        }
        // Runs on every pulse, even after cleanup.
        removeTerminatedInstances();
    }

    

    /**
     * Sweeps both sets for terminated threads; after any removal another sweep is scheduled
     * through the pulse, repeating until a pass finds none.
     */
    private synchronized void removeTerminatedInstances() {
        List<Instance> instanceCopy = new ArrayList<Instance>(instances);
        instanceCopy.addAll(stopping);

        boolean didFindDeadInstance = false;
        for (Instance instance : instanceCopy) {
            if (instance.getState() == Thread.State.TERMINATED) {
            	cat.debug("Removing finished virtual user thread "+instance.getName());
                instances.remove(instance);
                stopping.remove(instance);
                haveCalledStop.remove( instance );
                didFindDeadInstance = true;
            }
        }
        if (didFindDeadInstance) {
            scheduleRemovalOfTerminatedInstances();
        }
    }
    
    private void scheduleRemovalOfTerminatedInstances() {
        Pulse.addOneTimer(1, new PulseCallback() {
            public void pulse() {
                removeTerminatedInstances();
            }
        });
    }

    /**
     * Asks the coordinator only until it reports a load test, and needs a coordinator to be set;
     * with fewer processors than MIN_LOAD_CORES, for example 2 against the default 4, low-core
     * advice is raised.
     */
    private void checkForLoadTest() throws RemoteException {
    	if ( !isLoadTesting ) {
            isLoadTesting = coord.isLoadTesting();
		
			if ( isLoadTesting ) {
		    	cat.info( ModuleCore.resources.get( "autogen.coordinator.LoadTestSupport.str.0" ) );
				configureForLoadTesting();
				
				if ( Runtime.getRuntime().availableProcessors() < MIN_LOAD_CORES ) {
					LowCoreCount.observe( getCoordinator().getRunInfo(), test );
				}	
			}
    	}
    	
    }
    
    /**
     * Advice that cannot be fixed automatically; its recommendation includes the MIN_LOAD_CORES
     * threshold.
     */
    private static class LowCoreCount extends Advice {
    	
    	public LowCoreCount() {
    		super( "LowCoreCount" );
    		setCanAutoFix( false );
    	}

    	@Override
		public String getRecommendation() {
			return ModuleCore.resources.get( "lowCoreCount.0", MIN_LOAD_CORES );
		}
		
		public static void observe( RunInfo ri, TestCase tc ) {
			new LowCoreCount().raise( ModuleCore.resources.get( "lowCoreCount.1", tc.getName(), ri.getRunName() ) );
		}
    	
    }
    
    /**
     * Only when load-test reconfiguration is allowed: narrows the event filter to the load-test
     * filter, logs a filter error without stopping, then applies the global load-test
     * configuration.
     */
    private void configureForLoadTesting() {
    	if ( LoadTestSupport.canReconfigureForLoadTesting() ) {
			try {
				setCoordinatorEventFilter( TestEvent.loadTestFilter );
				cat.info( "After configuring for load testing, the simulator event filter will only get :" + TestEventMgr.filterToStringList( TestEvent.makeFilterGetOnly( eh.getFilter() ) ) );
			}
			catch( RemoteException e ) {
				cat.error( "Couldn't configure filters for load test??", e );
			}
			LoadTestSupport.configureForLoadTest();
			isLoadTesting = true;
    	}
    }

    /**
     * Failures of the remote call are reduced to null, so initRun never fails here.
     */
    private String getSuiteRunId() {
    	String id = null;
    	
    	try {
	    	if ( this.coord != null ) {
	    		Coordinator parent = this.coord.getParent();
	    		if ( parent != null ) {
	    			id = parent.getUniqueId();
	    		}
	    	}
    	} catch( RemoteException re ) {
    		id = null;
    	}
    	
    	return id;
    }
    
    /**
     * Only a parent that is a suite coordinator with an execution history supplies an id.
     */
    private String getSuiteDocId() {
    	String id = null;
    	
    	try {
	    	if ( this.coord != null ) {
	    		Coordinator parent = this.coord.getParent();
	    		if ( (parent != null) && (parent instanceof SuiteCoordinatorClient) ) {
	    			SuiteExecHistory hist = ((SuiteCoordinatorClient) parent).getSuiteExecHistory();
	    			if ( hist != null ) {
	    				id = hist.getSuiteDocId();
	    			}
	    		}
	    	}
    	} catch( RemoteException re ) {
    		id = null;
    	}
    	
    	return id;
    }
    
    /**
     * The first registration of a name creates the entry and registers it with the coordinator
     * once; every call, including the first, adds one to the local count.
     */
    @Override
    public synchronized void registerSyncPoint( String name ) throws RemoteException {
    	SyncPoint spi = syncPoints.get( name );
    	
    	if ( spi == null ) {
    		spi = new SyncPoint( name );
    		SyncPoint ignore = syncPoints.putIfAbsent( name, spi );
    		coord.registerSyncPoint(name);
    	}
    	spi.incrementRegistered();
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "we are not synchronized on coord here by design")
	public void waitForSyncPoint( String name, long howLongMillis ) throws RemoteException {
    	SyncPoint spi = null;
    	synchronized ( syncPointsLock ) {
    		spi = syncPoints.get( name );
    	}
    	if (spi == null) {
    		cat.info( "Unexpected request to wait on a sync point that does not exist: " + name);
    		return;
    	}
    	boolean allWaiting = spi.waitForAllToWait( howLongMillis );
    	if ( !allWaiting ) {
    		if ( cat.isDebugEnabled() ) {
    			cat.debug( "(waitForSyncPoint) !allWaiting, so returning");
    		}
    		return;
    	}
    	coord.waitForSyncPoint( name, howLongMillis );
    	spi.releaseAllWhoWait();
    	
    	synchronized ( syncPointsLock ) {
    		syncPoints.remove( name );
    	}

    	if ( cat.isDebugEnabled() ) {
    		cat.debug( "(waitForSyncPoint) exit");
    	}
    	
    }
    
    /**
     * insta stop: bam, down, now
     */
    public void crashStop() {
    	// Not synchronized: the running set is cleared at once and each instance is stopped on its
    	// own thread, so a slow stop blocks neither the others nor the caller; the stopping set is
    	// left alone.
    	List<Instance> copyOfInstances = new ArrayList<Instance> ();
        copyOfInstances.addAll( instances );
        instances.clear();
        for ( final Instance i : copyOfInstances ) {
        	Thread t = new Thread( new Runnable() {
    			public void run() {
    				i.stopInstance( true );
    			}
    		});
        	t.start();
        }
        // the crash needs to get up the chain right away
        try {
			getCoordinator().endTest( true );
		} catch ( RemoteException e ) {
			cat.error( "crashStop cs.endTest error", e );
		}
    }

	@Override
	public ServiceName getServiceName() throws RemoteException {
		// Derived from a newly built client.
		return getClient().getServiceName();
	}

	@Override
	public SimulatorClient getClient() throws RemoteException {
		// A new client on each call, built from the server and uid.
		return new SimulatorClient( getSimulatorServer(), uid );
	}

	@Override
	public int hashCode() {
		// Uses only uid, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Needs an exact class match, so a subclass instance is never equal.
		if (getClass() != obj.getClass())
			return false;
		SimulatorImpl other = (SimulatorImpl) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}
	/**
	 * Keeps its own handler reference, so it destroys the handler captured when it was scheduled
	 * even after the field is cleared or replaced.
	 */
	private class EventHandlerKiller extends TimerTask {
    	
    	private EventHandler eh;
    	
    	public EventHandlerKiller( EventHandler eh ) {
    		this.eh = eh;
    	}
    	
    	public void run() {
			cat.debug( "Event handler destroy " + eh );
    		eh.destroy();
    	}
    	
    }
}
