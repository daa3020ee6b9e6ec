package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Distributions can have many Simulators and their number of instances. This holds that list and implements the
 * whole kit & caboodle - init from xml, write to xml, etc
 */
public class ManualDistribution extends DistributionPattern implements Serializable {

	public static final String SIMULATOR_TAG = "Simulator";

	@NonNls
    public static final String SIMNAME_ATTR = "name";

	@NonNls
    public static final String SIMINSTANCES_ATTR = "instances";

	@NonNls
    public static final String SIMSHORTNAME_ATTR = "shortname";

	private static final long serialVersionUID = 1665252790294402816L;

	/** Get the designated name of this type */
	public String getTypeName() throws Exception {
		return ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualDistribution.str.1");
	}

	/** implement the actual subclass's calculation of the currently staged instance plan */
	protected SimulatorInfo[] subGetDistributionPlan(int instances) {

		// For each simulator in the big plan.
		// Take it's base amount of instances,
		// subtract the actual amount already staged on it,
		// And IF there is room left in the simulator, then take that net value up to remaining room
		// Increase the staging total.

		List distPlan = new LinkedList();
		int stagedSoFar = 0;
		// Simulators are filled in list order and the loop stops as soon as the request is met, so
		// earlier simulators fill up first.
		for (int i = 0; stagedSoFar < instances && i < basePlan.size(); i++) {
			SimulatorInfo si = basePlan.get(i);
			Integer actual = actualPlan.get(i);
			// Free room is the configured instances minus those already staged; a full or
			// overbooked simulator is skipped.
			int capacity = si.getInstances().intValue() - actual.intValue();
			if (capacity > 0) {
				// For example, with 5 still needed and room for 3, this stages 3 and leaves 2 for
				// the next simulator.
				int stage = Math.min(instances - stagedSoFar, capacity);
				distPlan.add(new SimulatorInfo(si.getName(), new Integer(stage), si.getShortName()));
				stagedSoFar += stage;
			}
		}

		// The result may hold fewer instances than asked when every simulator runs out of room,
		// and is empty when none have room.
		SimulatorInfo dp[] = new SimulatorInfo[distPlan.size()];
		dp = (SimulatorInfo[]) distPlan.toArray(dp);

		return dp;
	}

	/** implement the xml read of data into itself */
	protected void initialize(Element distEl) {
		List simels = XMLUtils.getChildNodeList(distEl, SIMULATOR_TAG);

		Iterator i = simels.iterator();
		while (i.hasNext()) {
			Element simel = (Element) i.next();
			String name = XMLUtils.findChildGetItsText(simel, SIMNAME_ATTR);
			// The instance count may be a property reference; it is resolved before parsing and
			// fails if the text is not an integer.
			Integer instances = new Integer(TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(simel, SIMINSTANCES_ATTR)));
			String shortName = XMLUtils.findChildGetItsText(simel, SIMSHORTNAME_ATTR);
			basePlan.add(new SimulatorInfo(name, instances, shortName));
			// actualPlan keeps one staged count per base entry, by index, starting at zero.
			actualPlan.add(new Integer(0));
		}
	}

	/** implement the xml emit of data from itself */
	protected void writeSubXML(PrintWriter pw) {
		Iterator i = basePlan.iterator();
		while (i.hasNext()) {
			SimulatorInfo si = (SimulatorInfo) i.next();
			XMLUtils.streamOpenTag(pw, SIMULATOR_TAG);
			XMLUtils.streamTagAndChild(pw, SIMNAME_ATTR, si.getName());
			XMLUtils.streamTagAndChild(pw, SIMINSTANCES_ATTR, si.getInstances().toString());
			XMLUtils.streamTagAndChild(pw, SIMSHORTNAME_ATTR, si.getShortName());
			XMLUtils.streamCloseTag(pw, SIMULATOR_TAG);
		}
	}

	/**
	 * Builds one manual distribution object from an old-format staging document, where simulators are given as attributes.
	 */
	static ManualDistribution makeOldManualFromOldStagingDoc(Element docRoot) {
		NodeList nl = docRoot.getElementsByTagName("Simulator");
		ManualDistribution dist = new ManualDistribution();
		// The loop ends when item returns null past the last node; nodes that are not elements are
		// skipped.
		for (int i = 0;; i++) {
			Node n = nl.item(i);
			if (n == null) {
				break;
			}
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element sim = (Element) n;
				String aName = TestExec.lookupLisaPropsValue(sim.getAttribute("name"));
				String in = TestExec.lookupLisaPropsValue(sim.getAttribute("instances"));
				String aShortName = TestExec.lookupLisaPropsValue(sim.getAttribute("shortname"));
				Integer aIn;
				// A missing or empty instances attribute counts as one instance.
				if (in == null || in.length() < 1) {
					aIn = new Integer(1);
				} else {
					aIn = new Integer(in);
				}
				dist.addSimulator(aName, aIn, aShortName);
			}
		}

		return dist;
	}
}
