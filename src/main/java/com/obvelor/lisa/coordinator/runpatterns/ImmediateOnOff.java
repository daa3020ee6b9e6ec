/*
 * A load pattern that starts all of its instances at once and, if a run length is set, stops them
 * all at that time. makeDesignTimeLoadPattern turns the two settings into a list of LoadChange
 * steps. subInitRun rebuilds that list and passes it to the base class, and subStartRun starts the
 * run with the same stored list, so init must run before start. initialize and writeSubXML read
 * and write the same two child elements.
 */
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
import java.util.LinkedList;

import org.w3c.dom.Element;

public class ImmediateOnOff extends LoadPattern implements Serializable {

	@NonNls
	public static final String LENGTH_ATTR = "runfor";

	@NonNls
	public static final String INSTANCES_ATTR = "ssinstances";

	/**
	 * Zero means there is no stop time; setRunForever sets it back to 0.
	 */
	private int runTimeSecs;

	private int instances;
	private LinkedList<LoadChange> loadPlan;

	private static final long serialVersionUID = -8710258731564690789L;

	public ImmediateOnOff() {
		super();
	}

	public ImmediateOnOff clone() throws CloneNotSupportedException {
		ImmediateOnOff c = (ImmediateOnOff) super.clone();
		// the load plan only exists once it has been built
		if (this.loadPlan != null) {
			c.loadPlan = new LinkedList<LoadChange>();
			for (LoadChange loadChange : this.loadPlan) {
				c.loadPlan.add(loadChange.clone());
			}
		}
		return c;
	}

	@Override
	public String getTypeName() throws Exception {
		return ModuleCore.resources.get("autogen.coordinator.runpatterns.ImmediateOnOff.str.2");
	}

	@Override
	public int getEstimatedLengthOfTest() {
		// Reports -1 when no stop time is set.
		if (runTimeSecs > 0)
			return runTimeSecs;
		return -1;
	}

	@Override
	public int getSteadStateInstances() {
		return instances;
	}

	public int getRunTimeSecs() {
		return runTimeSecs;
	}

	public void setRunTimeSecs(int runTimeSecs) {
		this.runTimeSecs = runTimeSecs;
	}

	public int getInstances() {
		return instances;
	}

	public void setInstances(int instances) {
		this.instances = instances;
	}

	@Override
	public LinkedList<LoadChange> makeDesignTimeLoadPattern() {
		// Also stores the plan in the field that subStartRun uses. With 10 instances and
		// runTimeSecs 300 the plan is [(0, +10), (300, -10)]; with runTimeSecs 0 it is only [(0,
		// +10)].
		loadPlan = new LinkedList<LoadChange>();
        loadPlan.add(new LoadChange(0, instances));
        if (runTimeSecs>0)
            loadPlan.add(new LoadChange(runTimeSecs, -1 * instances));
        return loadPlan;
	}

	protected void subInitRun() throws RemoteException, LisaException {
		loadPlan = makeDesignTimeLoadPattern();
		initRunWithLoadPlan(loadPlan);
	}

	protected void subStartRun() {
		startRunWithLoadPlan(loadPlan);
	}

	public void setRunForever() {
		this.runTimeSecs = 0;
	}

	protected void initialize(Element lpEl) {
		// Each value goes through lookupLisaPropsValue before it is parsed, with 0 as the fallback
		// passed to safeIntValue.
		this.runTimeSecs = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(
				XMLUtils.findChildGetItsText(lpEl, LENGTH_ATTR)), 0);
		this.instances = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(
				XMLUtils.findChildGetItsText(lpEl, INSTANCES_ATTR)), 0);
	}

	protected void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, LENGTH_ATTR, String.valueOf(runTimeSecs));
		XMLUtils.streamTagAndChild(pw, INSTANCES_ATTR, String.valueOf(instances));
	}

}
