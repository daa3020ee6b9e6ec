/*
 * Splits a requested number of test instances across the simulators in the coordinator's lab, in
 * proportion to each simulator's available capacity. Only simulators that the test's configuration
 * authorizes are counted. If there is no coordinator server, or a RemoteException or
 * TestDefException occurs, the plan is a single local entry holding every instance. Any difference
 * left by rounding goes to the entry with the most instances. The XML hooks are empty, so this
 * pattern stores no settings of its own.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class BalanceInstancesDistribution extends DistributionPattern implements Serializable
{
	private static final long serialVersionUID = 6552159320953184296L;
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
	
	public String getTypeName() throws Exception
	{
	    return ModuleCore.resources.get("autogen.coordinator.runpatterns.BalanceInstancesDistribution.str.0");
	}
	
	/**
	 * Each simulator gets round(instances * cap / totalCapacity) instances. For example, 10
	 * instances over three simulators with capacity 3 each gives 3 + 3 + 3 = 9. The missing 1 then
	 * goes to the largest entry, which ends with 4. Because the comparison is strict, ties keep
	 * the first entry seen. HashMap iteration order therefore decides which simulator gets the
	 * remainder.
	 */
	protected SimulatorInfo[] subGetDistributionPlan(int instances)
	{
	    try
	    {
	        TestCoordinator tc = (TestCoordinator) getCoordinator();
		TestRegistry tr = Environment.getTestRegistry();
		// With no coordinator or coordinator server there is no lab to query, so every instance is
		// staged locally.
		if (tc == null || tc.getCoordinatorServer() == null)
		{
		    cat.info("Balanced Distribution is requested but we are staged locally.");
		    return makeLocalPattern(instances);
		}
		Map<String, SimulatorServer> sims = tr.getSimulators(tc.getCoordinatorServer().getLabName());
		Map<SimulatorServer, Integer> avail = new HashMap<SimulatorServer, Integer>();
		float totalCapacity = 0; // TODO: long or double?
		
		// The real-time configuration is used when present, otherwise the test case default. That
		// configuration decides which simulator resources are granted.
		Configuration config = tc.getTestCase().getRealTimeConfig();
		if (config == null) {
			config = tc.getTestCase().getDefaultConfig();
		}
		List<IResource> simResources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, config);
		// get availables, with resource checking
		for (Iterator<Map.Entry<String, SimulatorServer>> it = sims.entrySet().iterator(); it.hasNext();)
		{
		    Map.Entry<String, SimulatorServer> me = it.next();
		    SimulatorServer ss = me.getValue();
		    // Unauthorized simulators add nothing to totalCapacity, so the ratios below are shares
		    // among authorized simulators only.
		    if (LisaSecurityManager.isResourceAuthorized(ss.getServiceName().getName(), ss.getLabName(), simResources)) {
		    	int cap = ss.getAvailableCapacity();
		    	totalCapacity += cap;
		    	avail.put(ss, new Integer(cap));
		    }
		}
		
		List<SimulatorInfo> distPlan = new LinkedList<SimulatorInfo>();
		int stagedSoFar = 0;
		SimulatorInfo biggestCap = null;
		for (Iterator<Map.Entry<SimulatorServer, Integer>> i = avail.entrySet().iterator(); i.hasNext();)
		{
		    Map.Entry<SimulatorServer, Integer> me = i.next();
		    SimulatorServer ss = me.getKey();
		    Integer cap = me.getValue();
		    float fcap = cap.intValue();
		    // When every authorized simulator reports 0 capacity, 0f/0f is NaN and Math.round
		    // gives 0. The whole count is then added to the largest entry, which is the first one
		    // seen.
		    float myratio = fcap / totalCapacity;
		    int iShouldDo = Math.round(((float)instances * myratio));
		    SimulatorInfo si = new SimulatorInfo(ss.getServiceName().getFullURL(), new Integer(iShouldDo), ss.getServiceName().getName() + "@" + ss.getLabName());
		    distPlan.add(si);
		    
		    stagedSoFar += iShouldDo;
		    if (biggestCap == null)
		    {
			biggestCap = si;
		    } else if (biggestCap.getInstances().intValue() < si.getInstances().intValue())
		    {
			biggestCap = si;
		    }
		    
		}
		// With no authorized simulators, distPlan is empty and an empty array is returned rather
		// than a local plan.
		if (stagedSoFar != instances && distPlan.size() > 0)
		{
		    // we were off by a few - throw the extra(s) into the biggest guy
		    int ccap = biggestCap.getInstances();
		    ccap += instances - stagedSoFar;
		    // an overshoot is taken one at a time from the other non-empty entries first
		    for (Iterator<SimulatorInfo> d = distPlan.iterator(); ccap < 0 && d.hasNext();)
		    {
			SimulatorInfo other = d.next();
			if (other != biggestCap && other.getInstances().intValue() > 0)
			{
			    other.setInstances(new Integer(other.getInstances().intValue() - 1));
			    ccap++;
			}
		    }
		    // TODO : should I make sure this is not <= 0
		    biggestCap.setInstances(new Integer(ccap));
		}
		SimulatorInfo[] dp = new SimulatorInfo[distPlan.size()];
		dp = distPlan.toArray(dp);
		return dp;
	    } catch (RemoteException ex)
	    {
		cat.error("Error getting Simulator info for Distribution Pattern: " + ex.getMessage(), ex);
		cat.info("Will stage all instances locally");
	    } catch (TestDefException ex)
	    {
	    	cat.error("Error getting Simulator info for Distribution Pattern: " + ex.getMessage(), ex);
			cat.info("Will stage all instances locally");
		}
	    // Reached only after one of the caught exceptions.
	    return makeLocalPattern(instances);
	}
	
	/**
	 * Builds one entry that uses "local" as both the URL and the name and carries the full
	 * instance count.
	 */
	private SimulatorInfo[] makeLocalPattern(int instances)
	{
	    // local only
	    SimulatorInfo si = new SimulatorInfo("local", new Integer(instances), "local");
	    return new SimulatorInfo[] { si };
	}

	protected void initialize(Element distEl) {}
	protected void writeSubXML(PrintWriter pw) {}
	
}
