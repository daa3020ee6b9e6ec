/*
 * Load pattern that runs a fixed number of instances, each for a set number of cycles, with an
 * optional wall-clock limit. subInitRun asks the run's distribution pattern to split the instances
 * across simulators and registers each one with the coordinator, passing the cycle count along.
 * subStartRun starts a daemon thread that runs this object's run method when a limit is set; the
 * thread polls the coordinator and ends the test once the deadline passes. endOfPatternReached
 * stops that thread. Settings are stored as three child elements that initialize reads and
 * writeSubXML writes, and makeFromOldStagingDoc reads an older attribute form.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class RunNTimesPattern extends LoadPattern implements Runnable, Serializable {
    @NonNls
    public static final String CYCLES_ATTR = "cycles";
    @NonNls
    public static final String LENGTH_ATTR = "runfor";
    @NonNls
    public static final String INSTANCES_ATTR = "ssinstances";

    /**
     * 0 means no time limit: no monitor thread is started and getEstimatedLengthOfTest returns -1.
     */
    private int maxRunTimeSecs;
    private int runForCycles;
    private int instances;

    private static final long serialVersionUID = 6270046996541402321L;
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.coordinator.runpatterns.RunNTimesPattern");

    /**
     * Deadline set in subStartRun only when a limit exists; only the monitor thread reads it.
     */
    private Date timeout;

    /**
     * volatile because the thread calling endOfPatternReached writes it and the monitor thread
     * reads it.
     */
    private volatile boolean monitorShouldKeepRunning = true;

    /**
     * transient because a Thread is not serializable; it stays null when no limit is set.
     */
    private transient Thread monitor = null;

    @Override
    public String getTypeName() throws Exception {
	return ModuleCore.resources.get("autogen.coordinator.runpatterns.RunNTimesPattern.str.1");
    }

    @Override
    public int getEstimatedLengthOfTest() {
	// A run with no time limit has no known length, so it reports -1.
	if (maxRunTimeSecs > 0)
	    return maxRunTimeSecs;
	return -1;
    }

    @Override
    public LinkedList<LoadChange> makeDesignTimeLoadPattern() {
	return null;
    }

    @Override
    public int getSteadStateInstances() {
	return instances;
    }

    /** stage runs on simulators */
    @Override
    protected void subInitRun() throws RemoteException, LisaException {
	RunInfo ri = getRunInfo();
	TestCoordinator c = (TestCoordinator) getCoordinator();
	DistributionPattern dist = ri.getDistributionPattern();
	// Each simulator in the plan gets its share of the instances and the same runForCycles.
	SimulatorInfo[] simPlan = dist.getSimulatorPlan(c, instances);
	for (int i = 0; i < simPlan.length; i++) {
	    SimulatorInfo si = simPlan[i];
	    c.addSimulator(si.getName(), si.getInstances().intValue(), runForCycles);
	}
    }

    /** run up to simulators and monitor completion */
    @Override
    protected void subStartRun() {
	if (maxRunTimeSecs != 0) {
	    String threadName = ModuleCore.resources.get("autogen.coordinator.runpatterns.RunNTimesPattern.str.2");
	    try {
		// Example: a limit of 300 puts the deadline 300000 ms from now. The deadline is set before
		// the run-name lookup, so a RemoteException there leaves the deadline in place and the
		// default thread name.
		this.timeout = new Date(System.currentTimeMillis() + maxRunTimeSecs * 1000);
		threadName = ModuleCore.resources.get("autogen.coordinator.runpatterns.RunNTimesPattern.str.3",
			new String[] { getCoordinator().getRunName(), getCoordinator().getRunName(),
				this.timeout.toString() });
	    } catch (RemoteException re) {
	    }

	    monitor = new Thread(this, threadName);
	    // Daemon, so the monitor alone never keeps the JVM running.
	    monitor.setDaemon(true);
	    monitor.start();
	}
    }

    /** tie up some loose ends */
    @Override
    protected void endOfPatternReached() throws RemoteException {
	super.endOfPatternReached();
	// Instruct the thread to stop
	if (monitor != null && monitor.isAlive()) {
	    monitorShouldKeepRunning = false;
	    monitor.interrupt();
	}
    }

    /** to monitor amount of time left */
    public void run() {

	// Leaves the loop when the deadline has passed with the test still running, when the status is
	// already ended, when no coordinator is present, or when the flag is cleared. Each check
	// follows a 2.5 s sleep, so the test can end up to about 2.5 s after the deadline.
	while (monitorShouldKeepRunning) {
	    try {
		Thread.sleep(2500);
		Coordinator c = getCoordinator();
		if (c != null) {
		    int status = c.getStatus();

		    LOGGER.debug("test status is " + status);

		    if (System.currentTimeMillis() > timeout.getTime() && status != Coordinator.STATUS_ENDED) {
			LOGGER.info("Test run time is up, terminating nicely");
			boolean forceHalt = false;
			c.endTest(false);
			break;
		    } else if (status == Coordinator.STATUS_ENDED) {
			break;
		    }
		} else {
		    break;
		}
	    } catch (InterruptedException e) {
		LOGGER.debug("Interrupted!");
	    } catch (Exception ex) {
		LOGGER.error(ModuleLegacy.resources.get("coord.unexpectedException"), ex);
	    }
	}

	LOGGER.debug("Timeout thread is terminating");
    }

    public void setRunForever() {
	runForCycles = 0;
	maxRunTimeSecs = 0;
    }

    public void setRunOnce() {
	runForCycles = 1;
	maxRunTimeSecs = 0;
    }

    @Override
    protected void initialize(Element lpEl) {
	// 0 is the default passed for each missing or unparsable value, after the text goes through
	// TestExec.lookupLisaPropsValue.
	runForCycles = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, CYCLES_ATTR)), 0);
	maxRunTimeSecs = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, LENGTH_ATTR)), 0);
	instances = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, INSTANCES_ATTR)), 0);
    }

    @Override
    protected void writeSubXML(PrintWriter pw) {
	// Uses the same element names that initialize reads, so written settings load back unchanged.
	XMLUtils.streamTagAndChild(pw, CYCLES_ATTR, String.valueOf(runForCycles));
	XMLUtils.streamTagAndChild(pw, LENGTH_ATTR, String.valueOf(maxRunTimeSecs));
	XMLUtils.streamTagAndChild(pw, INSTANCES_ATTR, String.valueOf(instances));
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute, so a missing cycles or
     * length value leaves that field at 0. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static LoadPattern makeFromOldStagingDoc(Element docRoot) {
	RunNTimesPattern lp = new RunNTimesPattern();
	String s = docRoot.getAttribute(CYCLES_ATTR);
	if (s != null && s.length() > 0)
	    lp.setRunForCycles(Integer.parseInt(TestExec.lookupLisaPropsValue(s)));
	s = docRoot.getAttribute(LENGTH_ATTR);
	if (s != null && s.length() > 0)
	    lp.setMaxRunTimeSecs(Integer.parseInt(TestExec.lookupLisaPropsValue(s)));
	int instances = PercentDistribution.getInstancesFromOldStagingDoc(docRoot);
	lp.setInstances(instances);
	return lp;
    }

    public int getMaxRunTimeSecs() {
	return maxRunTimeSecs;
    }

    public void setMaxRunTimeSecs(int maxRunTimeSecs) {
	this.maxRunTimeSecs = maxRunTimeSecs;
    }

    public int getRunForCycles() {
	return runForCycles;
    }

    public void setRunForCycles(int runForCycles) {
	this.runForCycles = runForCycles;
    }

    public int getInstances() {
	return instances;
    }

    public void setInstances(int instances) {
	this.instances = instances;
    }
}
