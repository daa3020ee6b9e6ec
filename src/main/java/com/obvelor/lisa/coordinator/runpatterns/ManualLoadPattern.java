package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A load pattern given as a manual list of load changes, each a time and a change in instances
 */
public class ManualLoadPattern extends LoadPattern implements Serializable {

	@NonNls
    public static final String PATTERN = "manualPattern";

	private LinkedList<LoadChange> loadPlan = new LinkedList<>();

	private static final long serialVersionUID = 9136590170384627511L;

	/** Deep copy, including each load change of the plan */
	public ManualLoadPattern clone() throws CloneNotSupportedException {
		// The list is replaced and each change cloned, so the copy and the original never share
		// load changes.
		ManualLoadPattern c = (ManualLoadPattern) super.clone();
		c.loadPlan = new LinkedList<>();
		for (LoadChange lc : loadPlan) {
			c.loadPlan.add(lc.clone());
		}
		return c;
	}

	/** Get the designated name of this type */
	public String getTypeName() throws Exception {
		return ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualLoadPattern.str.1");
	}

	/** Return the actual set of instances */
	public LinkedList<LoadChange> makeDesignTimeLoadPattern() {
		// Returns the live list, not a copy.
		return getLoadPlan();
	}

	/**
	 * The length of the test is the sum of all the time changes in the load plan. -1 means you do not know.
	 */
	public int getEstimatedLengthOfTest() {
		if (loadPlan == null)
			return -1;
		int total = 0;
		Iterator<LoadChange> i = loadPlan.iterator();
		while (i.hasNext()) {
			LoadChange lc = i.next();
			// For example, changes of 0, 60 and 3600 seconds give an estimated length of 3660.
			total += lc.getTimeChange();
		}
		return total;
	}

	/**
	 * Return the total of the instance changes up to the first NEGATIVE change. -1 means you do not know.
	 */
	public int getSteadStateInstances() {
		if (loadPlan == null)
			return -1;
		int total = 0;
		Iterator<LoadChange> i = loadPlan.iterator();
		while (i.hasNext()) {
			LoadChange lc = i.next();
			// Counting stops at the first decrease, so increases after a ramp down are not added;
			// 10 and 10 then -20 give 20.
			if (lc.getInstancesChange() < 0)
				break;
			total += lc.getInstancesChange();
		}
		return total;
	}

	/** Getter */
	public LinkedList<LoadChange> getLoadPlan() {
		return loadPlan;
	}

	/** Setter */
	public void setLoadPlan(LinkedList<LoadChange> loadPlan) {
		if (loadPlan == null) {
			// A null plan is replaced by an empty list, so the other methods can iterate without a
			// null check.
			this.loadPlan = new LinkedList<LoadChange>();
		} else {
			this.loadPlan = loadPlan;
		}
	}

	/**
	 * Tell the test about our plan so it can setup the pattern in advance. Get the test to prepare the observers so we can invoke their actions as
	 * instance changes occur.
	 */
	protected void subInitRun() throws RemoteException, LisaException {
		initRunWithLoadPlan(loadPlan);
	}

	/** Override to begin initial run of test */
	protected void subStartRun() {
		startRunWithLoadPlan(loadPlan);
	}

	/** Implement xml read */
	protected void initialize(Element lpEl) {
		// The plan is cleared first, so a document without the pattern element or changes gives an
		// empty plan.
		loadPlan = new LinkedList<LoadChange>();
		Element dad = XMLUtils.findChildElement(lpEl, PATTERN);
		if (dad == null)
			return;
		List changes = XMLUtils.getChildNodeList(dad, "Change");
		if (changes == null)
			return;
		Iterator i = changes.iterator();
		while (i.hasNext()) {
			Element changeEl = (Element) i.next();
			LoadChange lc = new LoadChange(changeEl);
			loadPlan.add(lc);
		}
	}

	/** Implement xml write */
	protected void writeSubXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, PATTERN);
		if (loadPlan != null) {
			Iterator<LoadChange> i = loadPlan.iterator();
			while (i.hasNext()) {
				LoadChange lc = i.next();
				lc.writeXML(pw);
			}
		}
		XMLUtils.streamCloseTag(pw, PATTERN);
	}
}
