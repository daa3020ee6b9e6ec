/*
 * Base for strategies that spread a run's instances across simulators. Each pattern keeps a base
 * plan of SimulatorInfo entries and a parallel actualPlan of integer counts, which setBasePlan and
 * addSimulator keep at the same length. Callers get a plan through getSimulatorPlan, which stores
 * the coordinator before handing off to the subclass's subGetDistributionPlan. writeXML and
 * factory form a round trip: the element names the concrete class, and factory reloads that class
 * and lets it read its own settings through initialize.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class DistributionPattern implements NamedType, Serializable,
        Cloneable {

    static Log cat=LogFactory.getLog("com.obvelor.lisa.coordinator.runpatterns.DistributionPattern");

    public static final String DIST_TAG = "Distribution";
    public static final String TYPE_TAG = "type";
    /**
     * Holds one entry per simulator in the order added. actualPlan holds one count per position,
     * starting at 0.
     */
    protected List<SimulatorInfo> basePlan = new LinkedList<SimulatorInfo>();
    protected List<Integer> actualPlan = new LinkedList<Integer>();
    private Coordinator c;
	private static final long serialVersionUID = 6695604496094239804L;

    public DistributionPattern() {
        super();
    }

    /**
     * Deep-copies the simulator entries, so editing the clone's plan leaves this pattern
     * unchanged. actualPlan holds only Integer values, so copying the list itself is enough.
     */
    public DistributionPattern clone() throws CloneNotSupportedException {
        DistributionPattern dp = (DistributionPattern) super.clone();
        dp.basePlan = new LinkedList<SimulatorInfo>();
        for (SimulatorInfo simulatorInfo : this.basePlan) {
            dp.basePlan.add(simulatorInfo.clone());
        }
        dp.actualPlan = new LinkedList<Integer>();
        dp.actualPlan.addAll(actualPlan);
        return dp;
    }

    public List getBasePlan() {
        return basePlan;
    }

    /**
     * Keeps the caller's list itself, not a copy, and then rebuilds actualPlan as one zero per
     * entry. For example, three simulators give [0, 0, 0].
     */
    public void setBasePlan(List<SimulatorInfo> basePlan) {
        this.basePlan = basePlan;

        // ensure the actualPlan list is in sync. the actual plan can change
        // depending
        // on available simulators
        actualPlan.clear();
        for (int i = 0; i < basePlan.size(); i++) {
            actualPlan.add(Integer.valueOf(0));
        }
    }

    /**
     * Adds up the instances value of every base-plan entry. An empty plan gives 0.
     */
    public int getTotalPlannedInstances() {
        int total = 0;
        for (Iterator<SimulatorInfo> i = basePlan.iterator(); i.hasNext();) {
            SimulatorInfo simulatorInfo = i.next();
            total += simulatorInfo.getInstances().intValue();
        }
        return total;
    }

    protected void addSimulator(String name, Integer instances, String shortName) {
        basePlan.add(new SimulatorInfo(name, instances, shortName));
        actualPlan.add(Integer.valueOf(0));
    }

    /**
     * Being final guarantees the coordinator is stored before any subclass planning code runs, so
     * that code can reach it through getCoordinator.
     */
    public final SimulatorInfo[] getSimulatorPlan(Coordinator c,
            int instances) throws RemoteException {
        this.c = c;
        return subGetDistributionPlan(instances);
    }
    
    protected abstract void initialize(Element el);

    protected abstract SimulatorInfo[] subGetDistributionPlan(int instances) throws RemoteException;

    protected abstract void writeSubXML(PrintWriter pw);

    /**
     * The type child holds the concrete class name, which factory later passes to Class.forName.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, DIST_TAG);
        XMLUtils.streamTagAndChild(pw, TYPE_TAG, this.getClass()
                .getName());
        writeSubXML(pw);
        XMLUtils.streamCloseTag(pw, DIST_TAG);
    }
    protected Coordinator getCoordinator(){
        return c;
    }
    /**
     * Returns null when there is no coordinator, when the coordinator has no coordinator server,
     * or when the remote call throws.
     */
    protected String getOurCoordinatorServerName() {
        try {
	        if (c==null || c.getCoordinatorServer() == null) return null;
	        return c.getCoordinatorServer().getName();
        } catch(RemoteException re) {
            return null; // prob never happen
        }
    }
    /**
     * Convenience for a 100% percentage dist plan with one sim.
     */
    public static DistributionPattern makeSimpleDistPattern(String simName) {
        PercentDistribution dist = new PercentDistribution();
        // Uses the simulator name as the short name too, with 100 as the instance value.
        dist.addSimulator(simName, 100, simName);
        return dist;
    }

    /**
     * Creates a DistributionPattern from Document.
     * 
     * @param owningDoc
     *            the element that contains a Distribution element
     */
    public static DistributionPattern factory(Element owningDoc)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException {
        // Reading mirrors writeXML: find the Distribution child, load the class named in its type
        // child, then let that instance parse the rest.
        Element distEl = XMLUtils.findChildElement(owningDoc, DIST_TAG);
        if (distEl == null) {
            // Older file. Has its simulator info but no
            // Distribution elem. Make a new distribution for this in-line.
            return PercentDistribution.makeNewPercentDistFromOldStagingDoc(owningDoc);
        }
        String type = XMLUtils.findChildGetItsText(distEl, TYPE_TAG);
        Class cls = Class.forName(type, true, Environment
                .getClassLoader());
        // Concrete patterns therefore need an accessible no-argument constructor.
        DistributionPattern dist = (DistributionPattern) cls.newInstance();
        dist.initialize(distEl);
        return dist;
    }
}
