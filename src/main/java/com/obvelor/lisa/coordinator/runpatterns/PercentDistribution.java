/*
 * Plans how many test instances each simulator should get so that their counts follow configured
 * percentages. The base plan inherited from DistributionPattern holds one SimulatorInfo per
 * simulator, and its instances field carries a percent rather than a count. initialize and
 * writeSubXML read and write that plan, and the two static helpers build it from an older staging
 * document that lists raw counts. subGetDistributionPlan first drops unauthorized simulators from
 * the base plan. It then stages a fresh split with firstStageDistributionPlan when the coordinator
 * has no simulators, or otherwise calls mergeDistributionPlan, which moves one instance at a time
 * toward the percentages using ratios from getExistingActuals and updateRatios.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Distribution plans based a specific simulator name to percentage of total instances. 
 */
public class PercentDistribution extends DistributionPattern implements Serializable {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved"; //$NON-NLS-1$
    private static final String SIMULATOR_TAG = "Simulator";
    @NonNls private static final String SIMNAME_ATTR = "name";
    @NonNls private static final String PERCENT_ATTR = "percent";
    @NonNls private static final String SIMSHORTNAME_ATTR = "shortname";
    @NonNls public static final String OLD_SIMINSTANCES_ATTR = "instances";
    private static final long serialVersionUID = 8010009689595692440L;

    /**
     * get the displayable name
     */
    public String getTypeName() throws Exception { return ModuleCore.resources.get("autogen.coordinator.runpatterns.PercentDistribution.str.1"); }

    /**
     * Working record for one base-plan simulator during merging: instances is its current running
     * count, changed in place as the merge adds or removes instances, and ratio is that count
     * divided by the total, refreshed by updateRatios after each step.
     */
    private static class SimInstRatio {

        public String name;
        public int instances;
        public float ratio;
    }
    @SuppressWarnings("unchecked")
    @Override
    protected SimulatorInfo[] subGetDistributionPlan(int instances) throws RemoteException {
    	
    	// A failure while filtering is wrapped in a RemoteException so callers see only the
    	// declared type; a RemoteException itself passes through unchanged.
    	try{
    		// get coordinatorServer to get the instance name to get full collection of sims.
    		TestCoordinator tc = (TestCoordinator) getCoordinator();
    		// remove any names that are not authorized
            Configuration config = tc.getTestCase().getRealTimeConfig();
            // The real-time configuration is preferred; the test case's default configuration is
            // used only when no real-time one is set.
            if(config==null)
            	config = tc.getTestCase().getDefaultConfig();
    		List<IResource> simResources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR,config);
    		List<SimulatorInfo> fixedBasePlan = new LinkedList<SimulatorInfo>();
    		for (SimulatorInfo simInfo:basePlan){
    			String simName = simInfo.getName();
    			// Entries named local or auto, in any letter case, are kept without an
    			// authorization check; every other name is parsed to a server name and checked
    			// against the lab's granted simulator resources.
    			if(simName.equalsIgnoreCase("local") == false &&
    			   simName.equalsIgnoreCase("auto") == false){
    				// need to check if it is allowed
    				if(LisaSecurityManager.isResourceAuthorized(LabUtils.parseServerName(simName), tc.getCoordinatorServer().getLabName(), simResources) == false){
    					continue;
    				}
    			}
    			// if it got here, either its local or remote and authorized
    			fixedBasePlan.add(simInfo);
    		}
    		// The base plan is replaced in place, so dropped simulators stay out of it for the
    		// merge below and for any later call on this object, including writeSubXML.
    		basePlan.clear();
    		basePlan.addAll(fixedBasePlan);
    	}catch(Exception e){
    		if (e instanceof RemoteException){
    			throw (RemoteException)e;
    		}else{
    			throw new RemoteException("Couldn't get available resources",e);
    		}
    	}
        // A null result means the coordinator reports no simulators, so there are no actual counts
        // to balance against.
        Map existing = getExistingActuals();
        if (existing == null) {
            return firstStageDistributionPlan(instances);
        }
        return mergeDistributionPlan(existing, instances);
    }

    /*
     * Adds or removes one instance at a time, each time on the simulator whose
     * current ratio is furthest from its planned percentage.
     */
    protected SimulatorInfo[] mergeDistributionPlan(Map existing, int instances) {
        Map<String, SimulatorInfo> newSimInfos = new HashMap<String, SimulatorInfo>();
        // running starts as the sum of actual instances across the base-plan simulators and tracks
        // the total as each step adds or removes one.
        int running = 0;
        for (Iterator i = existing.values().iterator(); i.hasNext();) {
            SimInstRatio sir = (SimInstRatio) i.next();
            running += sir.instances;
        }
        // instances is a signed change: positive adds, negative removes. Each pass moves one
        // instance and then recomputes every ratio, so the next pick sees the new totals. Example
        // with plan A 50, B 50 and actual A 3, B 1 (ratios .75 and .25), adding 2: B has the
        // lowest ratio minus plan (-.25) and gets one, giving ratios .6 and .4; B is still lowest
        // (-.1) and gets the second, so the result holds only B with 2.
        for (int now = instances; now != 0;) {
            SimulatorInfo esi = null;
            if (now < 0) {
                esi = findPercentDiff(existing, true);
            } else {
                esi = findPercentDiff(existing, false);
            }
            SimulatorInfo si = null;
            if (esi != null) {
                si = newSimInfos.get(esi.getName());
            }
            // The returned SimulatorInfo objects are new and hold only this call's signed change,
            // starting from zero, not the simulator's total.
            if (si == null) {
                si = new SimulatorInfo(esi.getName(), new Integer(0), esi.getShortName());
                newSimInfos.put(si.getName(), si);
            }
            Integer update = si.getInstances();
            SimInstRatio sir = (SimInstRatio) existing.get(si.getName());
            if (now < 0) {
                update = new Integer(update.intValue() - 1);
                if (sir != null) {
                    sir.instances--;
                }
                running--;
                now++;
            } else {
                update = new Integer(update.intValue() + 1);
                if (sir != null) {
                    sir.instances++;
                }
                running++;
                now--;
            }

            si.setInstances(update);
            updateRatios(existing, running);
        }
        // Only simulators picked at least once appear in the result, and their counts are negative
        // when removing.
        return newSimInfos.values().toArray(new SimulatorInfo[newSimInfos.size()]);
    }

    private SimulatorInfo findPercentDiff(Map existing, boolean maxDiff) {
        SimulatorInfo hit = null;
        // For removal a pick must beat Float.MIN_VALUE, the smallest positive float, so only a
        // simulator above its planned share qualifies; for adding, any delta below Float.MAX_VALUE
        // can win, so the most under-planned simulator is chosen.
        float hitDelta = maxDiff ? Float.MIN_VALUE : Float.MAX_VALUE;
        for (int i = 0; i < basePlan.size(); i++) {
            SimulatorInfo si = basePlan.get(i);
            float planPercent = si.getInstances().intValue() / 100F;
            SimInstRatio sir = (SimInstRatio) existing.get(si.getName());
            if (sir != null) {
                float delta = sir.ratio - planPercent;
                // A removal candidate must also still have at least one instance. Because
                // comparisons are strict, ties keep the earlier base-plan entry.
                if ((maxDiff && ((delta > hitDelta) && (sir.instances > 0))) || (!maxDiff && ((delta < hitDelta)))) {
                    hitDelta = delta;
                    hit = si;
                }
            }
        }
        // When nothing qualifies, for example when every ratio is NaN or no simulator is over its
        // share, the first base-plan entry is used; an empty base plan makes get(0) throw.
        if (hit == null) {
            hit = basePlan.get(0);
        }

        return hit;
    }

    private Map getExistingActuals() throws RemoteException {
        Map<String, SimInstRatio> existing = new HashMap<String, SimInstRatio>();
        TestCoordinator tc = (TestCoordinator) getCoordinator();
        Map runningSims = tc.getSimulators();
        // An empty simulator map returns null, which sends the caller to the first-stage plan.
        if (runningSims.size() == 0) {
            return null;
        }
        int totalInstances = 0;
        // Only base-plan simulators are recorded: one missing from the running map counts as zero
        // instances, and running simulators outside the base plan are ignored.
        for (Iterator i = basePlan.iterator(); i.hasNext();) {
            SimulatorInfo si = (SimulatorInfo) i.next();
            Simulator s = (Simulator) runningSims.get(si.getName());
            SimInstRatio sir = new SimInstRatio();
            sir.name = si.getName();
            if (s == null) {
                sir.instances = 0;
            } else {
                sir.instances = s.getNumInstances();
            }
            totalInstances += sir.instances;
            existing.put(sir.name, sir);
        }
        updateRatios(existing, totalInstances);

        return existing;
    }

    private void updateRatios(Map existing, int totalInstances) {
        for (Iterator i = existing.values().iterator(); i.hasNext();) {
            SimInstRatio sir = (SimInstRatio) i.next();
            // With a total of zero each ratio becomes 0/0f, which is NaN in Java float arithmetic
            // and fails every comparison in findPercentDiff.
            sir.ratio = sir.instances / (float) totalInstances;
        }

    }

    protected SimulatorInfo[] firstStageDistributionPlan(int instances) {
        List<SimulatorInfo> distPlan = new LinkedList<SimulatorInfo>();
        // these will add up to instances
        SimulatorInfo maxSIInPlan = null;
        int stagedSoFar = 0;
        // Shares are taken in base-plan order, and the loop stops once the staged total reaches
        // instances, so later entries may be left out of the result entirely.
        for (int i = 0; (stagedSoFar < instances) && (i < basePlan.size()); i++) {
            SimulatorInfo plan = basePlan.get(i);
            float percent = plan.getInstances().intValue() / 100F;

            // Each share is rounded and then clipped to what remains, which keeps the sum from
            // exceeding instances.
            int stage = Math.round(instances * percent);
            if (stagedSoFar + stage > instances) {
                stage = instances - stagedSoFar;
            }
            SimulatorInfo actual = new SimulatorInfo(plan.getName(), new Integer(stage), plan.getShortName());
            distPlan.add(actual);
            stagedSoFar += stage;
            // Strict greater-than means that among tied shares the earliest entry stays the
            // largest.
            if ((maxSIInPlan == null) || (actual.getInstances().intValue() > maxSIInPlan.getInstances().intValue()))
                maxSIInPlan = actual;
        }
        // the largest share takes up any slack left by rounding
        if (stagedSoFar < instances && maxSIInPlan != null) {
            // Example with 10 instances and plan 33, 33, 34: each share rounds to 3, staging 9,
            // and the first entry, the earliest of the tied largest, takes the missing one for 4,
            // 3, 3.
            maxSIInPlan.setInstances(new Integer(maxSIInPlan.getInstances().intValue() + (instances - stagedSoFar)));
        }

        return distPlan.toArray(new SimulatorInfo[distPlan.size()]);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initialize(Element distEl) {
        // Each Simulator child supplies name, percent and shortname as child element text, and the
        // entries are appended to the base plan after any already there.
        List<Element> simels = XMLUtils.getChildNodeList(distEl, SIMULATOR_TAG);
        Element simel;
        SimulatorInfo si;
        String name, shortName;
        Integer percent;
        for (Iterator i = simels.iterator(); i.hasNext();) {
            simel = (Element) i.next();
            name = XMLUtils.findChildGetItsText(simel, SIMNAME_ATTR);
            // The percent text is passed through lookupLisaPropsValue before parsing, and a result
            // that is not an integer makes the Integer constructor throw NumberFormatException.
            percent = new Integer(TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(simel, PERCENT_ATTR)));
            shortName = XMLUtils.findChildGetItsText(simel, SIMSHORTNAME_ATTR);
            si = new SimulatorInfo(name, percent, shortName);
            basePlan.add(si);
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeSubXML(PrintWriter pw) {
        SimulatorInfo si;

        for (Iterator<SimulatorInfo> i = basePlan.iterator(); i.hasNext();) {
            si = i.next();
            XMLUtils.streamOpenTag(pw, SIMULATOR_TAG);
            XMLUtils.streamTagAndChild(pw, SIMNAME_ATTR, si.getName());
            // The percent lives in SimulatorInfo's instances field, so writing it under the
            // percent tag mirrors what initialize reads back.
            XMLUtils.streamTagAndChild(pw, PERCENT_ATTR, si.getInstances().toString());
            XMLUtils.streamTagAndChild(pw, SIMSHORTNAME_ATTR, si.getShortName());
            XMLUtils.streamCloseTag(pw, SIMULATOR_TAG);
        }
    }

    /**
     * get a percent distribution from an old xml document.
     */
    @SuppressWarnings("unchecked")
    static PercentDistribution makeNewPercentDistFromOldStagingDoc(Element docRoot) {
        // The older document stores instance counts as attributes on Simulator elements, and the
        // total of those counts is the denominator for every percent.
        int total = getInstancesFromOldStagingDoc(docRoot);
        PercentDistribution dist = new PercentDistribution();
        List<Element> nl = XMLUtils.getChildNodeList(docRoot, SIMULATOR_TAG, true);
        int sofar = 0;
        for (int i = 0; i < nl.size(); i++) {
            Element sim = nl.get(i);
            String aName = TestExec.lookupLisaPropsValue(sim.getAttribute(SIMNAME_ATTR));
            String aShortName = TestExec.lookupLisaPropsValue(sim.getAttribute(SIMSHORTNAME_ATTR));
            int thisPercent;
            // The last simulator takes whatever is left of 100, so the percents sum to 100 despite
            // rounding. Example with counts 1, 1, 1: the first two round 33.3 to 33 and the last
            // gets 34.
            if (i == nl.size() - 1) {
                thisPercent = 100 - sofar;
            } else {
                // The count is read with the same calls and arguments as in
                // getInstancesFromOldStagingDoc, so each numerator agrees with the total.
                float thisCount = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(sim.getAttribute(OLD_SIMINSTANCES_ATTR)), 1);
                float percent = thisCount / total;
                percent = Math.round(percent * 100);
                thisPercent = (int) percent;
                sofar += thisPercent;
            }
            dist.addSimulator(aName, new Integer(thisPercent), aShortName);
        }
        return dist;
    }

    /**
     * get the total instances from an old style staging doc.
     */
    @SuppressWarnings("unchecked")
    public static int getInstancesFromOldStagingDoc(Element docRoot) {
        List<Element> nl = XMLUtils.getChildNodeList(docRoot, SIMULATOR_TAG, true);
        int total = 0;
        for (int i = 0; i < nl.size(); i++) {
            Element sim = nl.get(i);
            int thisCount = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(sim.getAttribute(OLD_SIMINSTANCES_ATTR)), 1);
            total += thisCount;
        }
        return total;
    }
}
