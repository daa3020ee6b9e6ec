package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Ramps up to ssInstances in numSteps equal steps over upSeconds, holds for ssSeconds, then ramps
 * down in the same steps over downSeconds.
 */
public class StepsPattern extends LoadPattern implements Serializable {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.coordinator.runpatterns.StepsPattern");

    @NonNls
    private static final String SS_INSTANCES = "ssInstances";
    @NonNls
    private static final String UP_TIME = "upSeconds";
    @NonNls
    private static final String NUM_STEPS = "numSteps";
    @NonNls
    private static final String SS_TIME = "ssSeconds";
    @NonNls
    private static final String DOWN_TIME = "downSeconds";

    private int ssInstances = 10;
    private int upSeconds = 5;
    private int numSteps = 2;
    private int ssSeconds = 60;
    private int downSeconds = 5;

    private LinkedList<LoadChange> loadPlan;

    private static final long serialVersionUID = 2084832017285403135L;

    @Override
    public LoadPattern clone() throws CloneNotSupportedException {
	StepsPattern c = (StepsPattern) super.clone();
	// loadPlan is copied deeply so the clone's plan can be rebuilt without touching the original.
	// A null plan, before any run or design-time call, stays null in the clone.
	if (loadPlan != null) {
	    c.loadPlan = new LinkedList<LoadChange>();
	    for (Iterator it = loadPlan.iterator(); it.hasNext();) {
		LoadChange loadChange = (LoadChange) it.next();
		c.loadPlan.add(loadChange.clone());
	    }
	}
	return c;
    }

    @Override
    public String getTypeName() throws Exception {
	return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPattern.str.5");
    }

    @Override
    public int getEstimatedLengthOfTest() {
	// Step count does not affect the total time. For example, the defaults give 5 + 60 + 5 = 70 s.
	return upSeconds + ssSeconds + downSeconds;
    }

    /** returns us some description of the load pattern in raw form */
    @Override
    public LinkedList<LoadChange> makeDesignTimeLoadPattern() {
	return makeLoadPlan();
    }

    @Override
    public int getSteadStateInstances() {
	return ssInstances;
    }

    public int getSsInstances() {
	return ssInstances;
    }

    public void setSsInstances(int ssInstances) {
	this.ssInstances = ssInstances;
    }

    public int getUpSeconds() {
	return upSeconds;
    }

    public void setUpSeconds(int upSeconds) {
	this.upSeconds = upSeconds;
    }

    public int getNumSteps() {
	return numSteps;
    }

    public void setNumSteps(int numSteps) {
	this.numSteps = numSteps;
    }

    public int getSsSeconds() {
	return ssSeconds;
    }

    public void setSsSeconds(int ssSeconds) {
	this.ssSeconds = ssSeconds;
    }

    public int getDownSeconds() {
	return downSeconds;
    }

    public void setDownSeconds(int downSeconds) {
	this.downSeconds = downSeconds;
    }

    @Override
    protected void subInitRun() throws RemoteException, LisaException {
	makeLoadPlan();
	initRunWithLoadPlan(loadPlan);
    }

    @Override
    protected void subStartRun() {
	startRunWithLoadPlan(loadPlan);
    }

    /** returns us a description of the load pattern in raw form */
    private LinkedList<LoadChange> makeLoadPlan() {
	loadPlan = new LinkedList<LoadChange>();

	// numSteps of 0 makes these divisions throw
	// ArithmeticException. For example, with 10 instances over 3 steps and 5 s up, each step adds
	// 3 instances every 1666 ms.
	long stepUpMilliSecs = upSeconds * 1000L / numSteps;
	int stepInstances = ssInstances / numSteps;
	long stepDownMilliSecs = downSeconds * 1000L / numSteps;

	// first time - time is irrelevant
	loadPlan.add(new LoadChange(0, stepInstances));

	// now the other step up instances
	for (int i = 1; i < numSteps; i++) {
	    // LoadChange times here are delays after the previous change, not absolute offsets.
	    loadPlan.add(new LoadChange(stepUpMilliSecs, stepInstances));
	}

	// make sure any remainder gets added to the last step up
	if (ssInstances > numSteps * stepInstances) {
	    LoadChange lc = loadPlan.getLast();
	    lc.setInstancesChange(lc.getInstancesChange() + ssInstances - numSteps * stepInstances);
	}

	// now the down steps
	loadPlan.add(new LoadChange(ssSeconds * 1000L, -1 * stepInstances));

	for (int i = 1; i < numSteps; i++) {
	    loadPlan.add(new LoadChange(stepDownMilliSecs, -1 * stepInstances));
	}

	// make sure any remainder gets subtracted from the last step down
	if (ssInstances > numSteps * stepInstances) {
	    LoadChange lc = loadPlan.getLast();
	    lc.setInstancesChange(lc.getInstancesChange() - (ssInstances - numSteps * stepInstances));
	}

	return loadPlan;
    }

    @Override
    protected void initialize(Element lpEl) {
	// A missing steady-state or step count defaults to 1. Every other missing value defaults to 0, unlike
	// the field defaults used when nothing is loaded.
	ssInstances = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, SS_INSTANCES)), 1);
	upSeconds = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, UP_TIME)), 0);
	numSteps = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, NUM_STEPS)), 1);
	ssSeconds = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, SS_TIME)), 0);
	downSeconds = StrUtil.safeIntValue(
		TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, DOWN_TIME)), 0);
    }

    @Override
    protected void writeSubXML(PrintWriter pw) {
	XMLUtils.streamTagAndChild(pw, SS_INSTANCES, String.valueOf(ssInstances));
	XMLUtils.streamTagAndChild(pw, UP_TIME, String.valueOf(upSeconds));
	XMLUtils.streamTagAndChild(pw, NUM_STEPS, String.valueOf(numSteps));
	XMLUtils.streamTagAndChild(pw, SS_TIME, String.valueOf(ssSeconds));
	XMLUtils.streamTagAndChild(pw, DOWN_TIME, String.valueOf(downSeconds));
    }

}
