/*
 * Spreads a change in instance count across authorized simulators, one instance at a time in
 * rotation. The simulator names live in a transient FIFOQueue that refreshSimulators builds the
 * first time subGetDistributionPlan runs on an object, including after cloning or deserialization.
 * The queue keeps its position between calls, so each plan continues where the previous one
 * stopped. Nothing is configured or written to XML.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.FIFOQueue;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * fill using a round-robin approach.
 */
public class RoundRobinDistribution extends DistributionPattern implements Serializable {

	@NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved"; //$NON-NLS-1$
    /**
     * Not serialized, and cleared by clone, so each copy builds its own list on first use.
     */
    private transient FIFOQueue sims;
    private static final long serialVersionUID = 4958602370419572837L;

    @Override
    public RoundRobinDistribution clone() throws CloneNotSupportedException {
        RoundRobinDistribution dp = (RoundRobinDistribution) super.clone();
        dp.sims = null;
        return dp;
    }

    /**
     * get the displayable name
     */
    public String getTypeName() throws Exception {
        return ModuleCore.resources.get("autogen.coordinator.runpatterns.RoundRobinDistribution.str.0");
    }

    @Override
    protected SimulatorInfo[] subGetDistributionPlan(int instances) throws RemoteException {
        if (sims == null) {
            refreshSimulators();
        }

        Map plan = new HashMap();

        int now = instances;
        // Each step moves one instance in the direction of the requested change.
        int delta = instances < 0 ? -1 : 1;
        int skipped = 0;
        while (now != 0) {
            // The head name is popped and pushed straight back, so the queue cycles. Example with
            // names a, b, c and instances 5: a and b get 2 each and c gets 1.
            String simName = (String) sims.pop();
            sims.push(simName);
            SimulatorInfo si = (SimulatorInfo) plan.get(simName);
            if (si == null) {
                // Plan entries start at zero and record only this call's change, using the name as
                // both full and short name.
                plan.put(simName, si = new SimulatorInfo(simName, new Integer(0), simName));
            }

            // only ask for the ones that are up if we are pulling down.
            // stop once a full rotation finds no simulator left to pull down.
            if ((delta < 0) && (si.getInstances().intValue() < 1)) {
                // When removing, a simulator whose count in this plan is below 1 is skipped.
                // skipped is never reset, so once it exceeds the number of names in the plan the
                // loop ends and leaves the rest of the change unassigned.
                if (++skipped > plan.size()) {
                    break;
                }
                continue;
            }
            si.setInstances(new Integer(si.getInstances().intValue() + delta));
            now -= delta;
        }

        return (SimulatorInfo[]) plan.values().toArray(new SimulatorInfo[plan.size()]);
    }

    /**
     * Returns the live queue, which is null before the first refresh.
     */
    protected FIFOQueue getSimulators() {
        return sims;
    }

    /**
     * Synchronized so concurrent refreshes on one object run one after another; the queue is
     * replaced whole rather than updated.
     */
    protected synchronized void refreshSimulators() throws RemoteException {
        // we can be bootstrapped from the test registry or from the test
        // coordinator.

        TestCoordinator tc = (TestCoordinator) getCoordinator();
        TestRegistry tr = Environment.getTestRegistry();
        Map simulators = null;
        // Without a test registry the coordinator's own simulators are used; otherwise the
        // registry is asked for the coordinator server's lab, and a missing server leaves the map
        // null.
        if (tr == null) {
            simulators = tc.getSimulators();
        } else {
            CoordinatorServerClient cs = getCoordinator().getCoordinatorServer();
            if (cs != null) {
                simulators = tr.getSimulators(cs.getLabName());
            }

        }
        sims = new FIFOQueue();
        // A null or empty map yields a queue holding only local, which skips the authorization
        // check.
        if (simulators == null || simulators.size() <= 0) {
            sims.push("local");
        } else {
	        // set the list to only ones that are acceptable
	        List<IResource> simResources = null;
	        try{
	            Configuration config = tc.getTestCase().getRealTimeConfig();
	            // As in PercentDistribution, the real-time configuration wins over the default
	            // one.
	            if(config==null)
	              config = tc.getTestCase().getDefaultConfig();
	        	simResources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR,config);
	        }catch(Exception e){
	        	if (e instanceof RemoteException){
	        		throw (RemoteException)e;
	        	}else{
	        		throw new RemoteException("Couldn't get available resources",e);
	        	}
	        }
	        // now loop through them and only add sims that are acceptable
	        Iterator it = simulators.entrySet().iterator();
	        
	        while(it.hasNext()) {
	            Map.Entry me = (Map.Entry) it.next();
	            String sname = (String) me.getKey();
	            // now get the associated simulator server and see if it is acceptable
	            SimulatorServer ss = null;
	            // Map values may be Simulator objects, whose server is looked up, or
	            // SimulatorServer objects used directly; authorization checks the server's service
	            // name and lab.
	            if(me.getValue() instanceof Simulator){
	            	ss = ((Simulator)me.getValue()).getSimulatorServer();
	            }else{
	            	ss = (SimulatorServer)me.getValue();
	            	}
	            // Unauthorized simulators are left out of the queue.
	            if(LisaSecurityManager.isResourceAuthorized(ss.getServiceName().getName(),ss.getLabName(),simResources)){
	            	sims.push(sname);
	            }
	        }
        }
    }

    @Override
    protected void initialize(Element distEl) {
        // not used here
    }

    @Override
    protected void writeSubXML(PrintWriter pw) {
        // not output
    }
}
