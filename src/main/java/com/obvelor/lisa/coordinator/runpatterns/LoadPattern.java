package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Base class for different Load Patterns (controls the ramp up and down of virtual users)
 * for a test.
 */
public abstract class LoadPattern implements NamedType, Serializable, Cloneable {

    /**
     * Logger
     */
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.runpatterns.LoadPattern"); // $NON-NLS-0$
	
	@NonNls 
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; // $NON-NLS-0$

	/**
	 * Tag to denote beginning of LoadPattern sub-document
	 */
	public static final String LP_TAG = "LoadPattern"; // $NON-NLS-0$
	/**
	 * Tag to denote beginning of type sub-document
	 */
	public static final String TYPE_TAG = "type"; // $NON-NLS-0$

	// only the coordinator and run info of a single run are held
	private Coordinator c;
	private RunInfo ri;
	private boolean testEnding;
	
	/**
	 * Total number of threads created to dispatch load changes
	 */
	private static long simCallThreadCount = 0;
	
	/**
	 * Default Executor used to fire off AddSimulator's
	 */
	private static final ExecutorService simCallExecutor = Executors.newCachedThreadPool(
	        new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable arg0)
                {
                    // The default factory supplies the usual non-daemon, normal-priority thread;
                    // only its name is replaced.
                    Thread t = Executors.defaultThreadFactory().newThread(arg0);
                    // Threads are named with a running count so concurrent simulator calls can be
                    // told apart in logs; the counter is bumped without synchronization.
                    t.setName(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPattern.str.0", new Object[] { Long.valueOf(++simCallThreadCount) }));
                    return t;
                }
            });
	
	/**
	 * Instances are serialized, so this value must stay fixed while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = -1479302501726846763L;
	
	/**
	 * Time Interval (in milliseconds) to show status updates during long sleeps
	 */
	private static final int sleepTimeIntervalForStatusReporting = 1000 * StrUtil.safeIntValue(Environment.getProperty("lisa.coordinator.pulseInterval"), 30);

	/**
	 * Clone this LoadPattern
	 */
	public LoadPattern clone() throws CloneNotSupportedException 
	{
		// Shallow copy: the coordinator, run info and ending flag are shared with the clone.
		return (LoadPattern) super.clone();
	}
	
    /**
     * Builds the list of load changes this pattern would make, for display at design time.
     * @return returns the load changes of this pattern
     */
    public abstract LinkedList<LoadChange> makeDesignTimeLoadPattern();

    /**
     * Subclasses that manage test length return a positive value; anything below 1 stops
     * endOfPatternReached from ending the test.
     */
    public int getEstimatedLengthOfTest()
    { 
    	return -1;  
    } // -1 = unknown

    /**
     * Subclasses override this when they know the steady instance count; -1 means unknown.
     */
    public int getSteadStateInstances() 
    {
    	 return -1;
    } // -1 = unknown

	public void setRunInfo(RunInfo runInfo) 
	{
		ri = runInfo;
	}

	/**
	 * OR-Mapper: initialize this object from settings in XML document element
	 * @param e XML element containing settings
	 */
	protected abstract void initialize(Element e);

	/**
	 * Final initRun call, template method pattern.  Will call <code>subInitRun</code>
	 * @throws java.rmi.RemoteException  will propagate through
	 * @throws com.obvelor.lisa.test.LisaException  will also propagate through
	 * @param coordinator the coordinator that's running the test
	 */
	public final void initRun(Coordinator coordinator) 
		throws RemoteException, LisaException 
	{
		// The coordinator must be set before subInitRun, because subclasses reach it through
		// getCoordinator.
		c = coordinator;
		this.subInitRun();
	}
	
	/**
	 * Records that the test is about to end.  Once set, further load changes
	 * are not executed.
	 */
	public void setTestEnding (boolean testEnding)
	{
		// Read by executeLoadChange before each step; once true, the plan thread stops at its next
		// change.
		this.testEnding = testEnding;
	}
	
	/**
	 * @return returns whether the test is about to end
	 */
	protected boolean isTestEnding ()
	{
		return this.testEnding;
	}
	
	/**
	 * Do subclass startRun stuff
	 */
	public final void startRun() 
	{
		this.subStartRun();
	}

	/**
	 * Write this LoadPattern as XML
	 * @param pw stream to write to
	 */
	public void writeXML(PrintWriter pw) 
	{
		XMLUtils.streamOpenTag(pw, LoadPattern.LP_TAG);
		XMLUtils.streamTagAndChild(pw, LoadPattern.TYPE_TAG, this.getClass().getName());
		this.writeSubXML(pw);
		XMLUtils.streamCloseTag(pw, LoadPattern.LP_TAG);
	}

	/**
	 * Template method, in this case worker method pattern. Called from initRun
	 * after the coordinator is set.
	 * @throws java.rmi.RemoteException  will propagate through
	 * @throws com.obvelor.lisa.test.LisaException  will also propagate through
	 */
	protected abstract void subInitRun() 
		throws RemoteException, LisaException;

	/**
	 * Template method, called from startRun.
	 */
	protected abstract void subStartRun();

	/**
	 * Get the coordinator on this test 
	 * @return returns the coordinator running the test
	 */
	protected Coordinator getCoordinator() 
	{
		return c;
	}

	/**
	 * Get the run information pertaining to this test for internal use only.
	 * @return returns the run information for this run
	 */
	protected RunInfo getRunInfo() 
	{
		return ri;
	}

	/**
	 * Write sub-class's XML
	 * @param pw stream to write to
	 */
	protected abstract void writeSubXML(PrintWriter pw);

	/**
	 * Factory method to create LoadPattern instances
	 * @param owningDoc XML root element of document
	 * @return a newly created LoadPattern instance
	 * @throws java.lang.ClassNotFoundException  propagated
	 * @throws java.lang.IllegalAccessException  propagated
	 * @throws java.lang.InstantiationException  propagated
	 */
	public static LoadPattern factory(Element owningDoc)
		throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// A document with no LoadPattern child is read in the older staging format as a
		// RunNTimesPattern.
		Element distEl = XMLUtils.findChildElement(owningDoc, LoadPattern.LP_TAG);
		if (distEl == null) {
			// try old way
			return RunNTimesPattern.makeFromOldStagingDoc(owningDoc);
		}
		String type = XMLUtils.findChildGetItsText(distEl, LoadPattern.TYPE_TAG);
		// The environment class loader is used so pattern classes outside this package can be
		// found; the class needs a public no-arg constructor for newInstance.
		Class<?> cls = Class.forName(type, true, Environment.getClassLoader());
		LoadPattern lp = (LoadPattern)cls.newInstance();
		lp.initialize(distEl);
		return lp;
	}

	/**
	 * Factory method to create simple Load Pattern that runs its tests once.
	 * @param instances number of instances
	 * @return a newly created LoadPattern instance
	 */
	public static LoadPattern makeSimpleRunOnceLoadPattern(int instances) 
	{
		RunNTimesPattern lp = new RunNTimesPattern();
		lp.setRunOnce();
		lp.setInstances(instances);
		return lp;
	}

	/**
	 * Factory method to create simple Load Pattern that runs its tests forever
	 * @param instances number of instances
	 * @return a newly created LoadPattern instance
	 */
	public static LoadPattern makeSimpleRunForeverLoadPattern(int instances) 
	{
		RunNTimesPattern lp = new RunNTimesPattern();
		lp.setRunForever();
		lp.setInstances(instances);
		return lp;
	}

	/**
	 * Executes the first step of the load plan.
	 * 
	 * @param loadPlan load plan to initialize run to
	 * @throws java.rmi.RemoteException propagated
	 * @throws com.obvelor.lisa.test.LisaException propagated
	 */
	protected void initRunWithLoadPlan(LinkedList<LoadChange> loadPlan) 
		    throws RemoteException, LisaException {
		// Throws NoSuchElementException on an empty plan; the first change runs synchronously
		// here, and executeLoadPattern skips it.
		LoadChange firstStep = loadPlan.getFirst();
		this.executeLoadChange(firstStep);
	}

	/**
	 * Starts a daemon thread that executes the remaining steps of the load plan.
	 * 
	 * @param loadPlan load plan to run
	 */
	protected void startRunWithLoadPlan(final LinkedList<LoadChange> loadPlan) 
		           {
		if (cat.isInfoEnabled()) 
		{
		    cat.info("Load Plan we'll Execute: "); //$NON-NLS-0$
		    Iterator<LoadChange> i = loadPlan.iterator();
		    while (i.hasNext()) 
		    {
				Object o = i.next();
				cat.info(o.toString());
		    }
		}
		
		// A daemon thread, so a pattern still sleeping does not keep the JVM alive once other
		// threads finish.
		Thread monitor = new Thread(new Runnable() { public void run()
            {
                executeLoadPattern(loadPlan);
            }});
		monitor.setDaemon(true);
		monitor.setName(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPattern.str.1", new String[] { getRunInfo().getRunName() }));
		monitor.start();
	}
	
	/**
	 * Executes a Predefined load pattern
	 * 
	 * Any exception ends the test, so Exception is caught here.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="REC", justification="We really do want to catch Exception")
	private void executeLoadPattern(LinkedList<LoadChange> loadPlan) 
	{
		long timeToExecLastLoadChange = 0;
		
        try
        {
    		Iterator<LoadChange> i = loadPlan.iterator();
    		// Skips the step that initRunWithLoadPlan already ran; the plan must hold the same
    		// first element.
    		i.next(); // already executed this first one
    		
    		while (i.hasNext()) 
    		{
    			LoadChange lc = i.next();
    
    			// Timed based load patterns
    			long timeChangeMillis = ((lc.getTimeChangeMillis () != 0) ? lc.getTimeChangeMillis () : lc.getTimeChange () * 1000);
    			
    			cat.info(
    			        "time change in "+ 
    			         timeChangeMillis + " ms, last change took "+
    			         timeToExecLastLoadChange + "ms"); //$NON-NLS-0$
    			
    			// The time the previous change took is subtracted so steps keep their schedule: a
    			// 30000 ms step after a 4000 ms change sleeps 26000 ms. The floor of 1 ms covers
    			// changes that took longer than the gap.
    			long sleepTime = Math.max (1, timeChangeMillis - timeToExecLastLoadChange);
    			
    			cat.info("Sleeping for " + sleepTime + " milliseconds");
    			
    			final Date wakeup = new Date (System.currentTimeMillis () + sleepTime);
    			Thread.currentThread().setName(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPattern.str.2", new Object[] { wakeup }));
    			
    			Timer statusTimer = new Timer (true);
    			
    			try
    			{
    			    // Periodic status logging only when the sleep is at least one pulse interval
    			    // (30 s by default), so short gaps log just once.
    			    if (sleepTime >= sleepTimeIntervalForStatusReporting)
    			    {
    			        statusTimer.scheduleAtFixedRate(new TimerTask () { public void run ()
    			                                                            {
    			                                                                cat.info ("Next load change at " + wakeup);  //$NON-NLS-0$
    			                                                            }}, sleepTimeIntervalForStatusReporting, sleepTimeIntervalForStatusReporting);
    			    }
	
    			    cat.info ("Next load change at " + wakeup); //$NON-NLS-0$
    			    
    			    Thread.sleep(sleepTime);
    			}
    			finally
    			{
    			    // Restores the thread name and stops the status timer even if the sleep is
    			    // interrupted.
    			    Thread.currentThread().setName(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPattern.str.1", new String[] { getRunInfo().getRunName() }));
    			    statusTimer.cancel ();
    			}
                try
                {
                    long startTime = System.currentTimeMillis();
    
                    // False means the test is ending, so no later change in the plan is applied.
                    if (executeLoadChange(lc))
                    {
                        timeToExecLastLoadChange = (System.currentTimeMillis() - startTime);
                        
                        cat.info("LoadPattern change took "+ timeToExecLastLoadChange + "ms"); //$NON-NLS-0$
                    }
                    else
                    {
                        // test is ending, no further load changes
                        break;
                    }
    		    }
    			catch (Exception e)	
    			{
    			    cat.error(ModuleLegacy.resources.get("coord.unexpectedException", new String[0]) //$NON-NLS-0$
    			               + " doing executeLoadChange.  Ending test!", e); //$NON-NLS-0$
    			    try
    			    {
                        // Any failure while applying a change ends the test with true before the
                        // error is rethrown to the outer handler.
                        c.endTest(true);
                    }
    			    catch (Exception e2)
                    {
    			        throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPattern.str.3", new String[0]), e2); //$NON-NLS-0$
                    }
    			    
    			    throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPattern.str.4", new String[0]), e); //$NON-NLS-0$
    			}
    		}
    		
    		cat.debug("End of pattern reached. Starting to end test."); //$NON-NLS-0$
            // Reached only when every change ran; the test is ended only if the pattern manages
            // its length.
            endOfPatternReached();
        }
        catch (Exception ex)
        {
            cat.error(ModuleLegacy.resources.get("coord.unexpectedException", new String[0]), ex); //$NON-NLS-0$
            try
            {
                // Catch-all, so an error on the plan thread is logged and the test is ended rather
                // than left running without load changes.
                c.endTest(true);
            }
            catch (Exception e2)
            {
                cat.error("Failed to end test after exception", e2);
            }
        }
	}


    /**
     * Execute a load change and return true or false, based on whether
     * the change was executed or not, this time.
     *  
     * @return returns true if the change was executed, false if it was not
     * @throws RemoteException if the call cannot complete
     * @param lc load change object
     * @throws com.obvelor.lisa.test.LisaException if the call cannot complete
     */
	protected boolean executeLoadChange(LoadChange lc)
           throws RemoteException, LisaException
    {
        if (cat.isInfoEnabled()) 
        {
             cat.info("Executing LoadChange: " + lc.toString()); //$NON-NLS-0$
        }
        
        final TestCoordinator c = (TestCoordinator)getCoordinator();
        
        /*
         * Was the Test Terminated in the Mean Time? 
         */
        if ((isTestEnding () == true) ||
	            (c.getStatus() == Coordinator.STATUS_ENDED))
        {
            return false;
        }

        // no change needed, do nothing 
        if (lc.getInstancesChange() == 0)
        {
            return true;
        }
        
        // if we need to reduce instances running, we do that special case first
        if (lc.getInstancesChange() < 0)
        {
            // Reductions go straight to the simulators and skip the parallel add path.
            LoadPattern.peelOffRight(c, this.ri, Math.abs(lc.getInstancesChange())); 
            return true;
        }
        
        DistributionPattern dist = ri.getDistributionPattern();
        // The distribution pattern decides how the added instances are split across simulators.
        final SimulatorInfo[] simPlan = dist.getSimulatorPlan(c, lc.getInstancesChange());
        
        // One count per simulator, so the wait below lasts until every add call has finished,
        // whether it succeeded or failed.
        final CountDownLatch latch = new CountDownLatch(simPlan.length);
        
        for (int i = 0; i<simPlan.length; i++)
        {
            final SimulatorInfo si = simPlan[i];
            
            LoadPattern.simCallExecutor.execute(new Runnable() {public void run() 
                    { 
                        try
                        {
                            c.addSimulator(si.getName(), si.getInstances().intValue());
                        }
                        catch (Exception e)
                        {
                            cat.error("Error calling c.addSimulator!", e); //$NON-NLS-0$
                            return;
                        }
                        finally
                        {
                            // Counted down in finally, so a failed addSimulator cannot leave await
                            // blocked forever.
                            latch.countDown();
                        }
                   }} );
        }
        
        cat.info("Waiting for " + simPlan.length + " simulators to change # instances"); //$NON-NLS-0$ //$NON-NLS-1$
        
        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
            // On interrupt the wait ends early and the method still returns true while adds may
            // still be running.
            cat.error("Error waiting for addSim latch:", e); //$NON-NLS-0$
        }
         
        cat.info("All simulators are done changing instance count"); //$NON-NLS-0$

		return true;
	}

    /**
     * Called by Sub-class when the "end of their load pattern" is
     * indicated.  This has nothing to do with timeouts the user is subject to
     * the running of the test.  End of pattern reached means they are done with
     * whatever gradient/pattern of load change that they wish to do. 
     *
     * @throws RemoteException if the coordinator call fails
     */
    protected void endOfPatternReached() throws RemoteException 
    {
        if (getEstimatedLengthOfTest() < 1)
        {
            // Load pattern is not managing the length of the test... don't mess with it
            return;
        }
        Coordinator c = this.getCoordinator();
        // Status 3 is checked so endTest is not called again.
        if (c.getStatus() == Coordinator.STATUS_ENDED)
        {
            return;
        }
        c.endTest(false);
    }

    /**
     * Will remove the specified minimum number of instances running.  Will elect
     * to remove those instances such that the distribution pattern is not disrupted
     * if possible.  Failing to accomplishing this goal, it will have to remove instances
     * from simulators that are not themselves located as the distribution pattern
     * orders.
     *
     * @param c the coordinator that is running the test
     * @param ri the run info
     * @param instances the number of instances to peel off
     * @throws RemoteException  if a simulator call fails
     */
	private static void peelOffRight(TestCoordinator c,
            					  RunInfo ri, 
                                  final int instances) throws RemoteException 
    {
	    DistributionPattern dist = ri.getDistributionPattern();
        // The plan from the distribution pattern is used to choose which simulators to shrink, so
        // the spread stays as the pattern orders.
        final SimulatorInfo[] simPlan = dist.getSimulatorPlan(c, instances);
        
        @SuppressWarnings("unchecked")
        Map<String, Simulator> sims = c.getSimulators();
        
        int instancesDowned = 0;
        
        for (int i = 0; i<simPlan.length; i++) 
        {
            SimulatorInfo si = simPlan[i];
            Simulator sim = sims.get(si.getName());
            if (sim == null)
            {
                // Names that match no simulator are skipped and logged, except the "auto" entry.
                if (!si.getName().equals("auto")) //$NON-NLS-0$
                {
                    cat.info("Unexpected, we don't have a Simulator named " + si.getName()); //$NON-NLS-0$
                }
            }
            else
            {
            	// A simulator never drops below zero; any shortfall is made up after the loop.
            	int comingDown = Math.min(sim.getNumInstances(), si.getInstances().intValue());
            	sim.modifyNumInstances(comingDown * -1, false);
            	instancesDowned += comingDown;
            }
        }
        
        if (instancesDowned < instances)
        {
            cat.debug("Going to remove instances from Simulator(s) arbitrarily because we could not satisfy the Distribution Pattern and our needs both."); //$NON-NLS-0$
            // Example: 10 requested and 7 taken from the plan leaves 3 for peelOffHarshly.
            peelOffHarshly(c, instances - instancesDowned);
        }
    }

    /**
     * Will remove instances from Simulators not taking into account what the
     * distribution pattern says.
     * 
     * @param c the coordinator that is running the test
     * @param instances the number of instances to remove
     * @throws java.rmi.RemoteException  if something goes wrong
     */
    @SuppressWarnings("unchecked")
    private static void peelOffHarshly(TestCoordinator c, final int instances) throws RemoteException
    {
        Map<String, Simulator> sims = c.getSimulators();
        
        int left = instances;
        
        Iterator i = sims.values().iterator();
        // Stops once the count is met or no simulators remain; if too few instances run, fewer are
        // removed.
        while (left != 0 && i.hasNext())
        {
            Simulator sim = (Simulator)i.next();
            int running = sim.getNumInstances();
            if (running == 0)
            {
                continue;
            }
            // Takes as many as possible from each simulator in map order: with 5 left and 3
            // running, 3 are taken and 2 remain.
            int peel = Math.min(running, left);
            sim.modifyNumInstances(-1 * peel, false);
            left -= peel;
        }
    }
}
