package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * LoadPattern that ramps the vusers up and down along a parabolic curve,
 * with a steady state period in between. The number of vusers is plotted on
 * the y axis and the time on the x axis.
 *
 */
public class WeightedAveragePattern extends LoadPattern implements Serializable {
    /**
     * 3hrs max
     */
    public static final int    MAX_SECONDS_ALLOWED = 3 * 60 * 60;

    @NonNls
    private static final String SS_INSTANCES   = "ssInstances";

    @NonNls
    private static final String UP_TIME        = "upSeconds";

    @NonNls
    private static final String SS_TIME        = "ssSeconds";

    @NonNls
    private static final String DOWN_TIME      = "downSeconds";

    private int                 ssInstances;

    private int                 upSeconds;

    private int                 ssSeconds;

    private int                 downSeconds;

    private LinkedList<LoadChange> loadPlan;

  private static final long serialVersionUID = 864494098681708672L;

  /**
     * Clone
     */
    public LoadPattern clone() throws CloneNotSupportedException {
        WeightedAveragePattern c = (WeightedAveragePattern) super.clone();
        c.loadPlan = new LinkedList<LoadChange>();
        if (loadPlan != null) {
            for (LoadChange loadChange : loadPlan) {
                c.loadPlan.add(loadChange.clone());
            }
        }
        return c;
    }

    /**
     * override
     */
    public String getTypeName() throws Exception {
        return ModuleCore.resources.get("autogen.coordinator.runpatterns.WeightedAveragePattern.str.0", new String[0]);
    }

    /**
     * override
     */
    public LinkedList<LoadChange> makeDesignTimeLoadPattern() {
        return makeMovingAvgLoadPlan(upSeconds, ssInstances, ssSeconds,
                downSeconds);
    }

    /**
     * @return int
     */
    public int getEstimatedLengthOfTest() {
        return upSeconds + ssSeconds + downSeconds;
    }
    
    public int getSteadStateInstances() {
        return ssInstances;
    }

    /**
     * getter
     * 
     * @return int
     */
    public int getSsInstances() {
        return ssInstances;
    }

    /**
     * setter
     * 
     * @param ssInstances
     */
    public void setSsInstances(int ssInstances) {
        this.ssInstances = ssInstances;
    }

    /**
     * getter
     * 
     * @return int
     */
    public int getUpSeconds() {
        return upSeconds;
    }

    /**
     * setter
     * 
     * @param upSeconds
     */
    public void setUpSeconds(int upSeconds) {
        this.upSeconds = upSeconds;
    }

    /**
     * getter
     * 
     * @return int
     */
    public int getSsSeconds() {
        return ssSeconds;
    }

    /**
     * setter
     * 
     * @param ssSeconds
     */
    public void setSsSeconds(int ssSeconds) {
        this.ssSeconds = ssSeconds;
    }

    /**
     * getter
     * 
     * @return int
     */
    public int getDownSeconds() {
        return downSeconds;
    }

    /**
     * setter
     * 
     * @param downSeconds
     */
    public void setDownSeconds(int downSeconds) {
        this.downSeconds = downSeconds;
    }

    /**
     * called at the very beginning of the run. Let your subclass do some
     * initialization of its own before the load pattern actually gets run
     * 
     * @throws RemoteException
     * @throws LisaException
     */
    protected void subInitRun() throws RemoteException, LisaException {
        loadPlan = makeMovingAvgLoadPlan(upSeconds, ssInstances, ssSeconds, downSeconds);
        initRunWithLoadPlan(loadPlan);
    }

    /**
     * called to do the real running of this test
     */
    protected void subStartRun() {
        startRunWithLoadPlan(loadPlan);
    }

    /**
     * Builds the whole plan as the ramp-up changes followed by the reversed ramp-down changes. The
     * returned list is the same list object as the ramp-up part.
     */
    static LinkedList<LoadChange> makeMovingAvgLoadPlan(int rampUpSecs, int instances, int steadyStateSecs, int rampDownSecs) {
        LinkedList<LoadChange> up = makeMovingAvgLoadPlan(rampUpSecs, instances);
        LinkedList<LoadChange> down = makeMovingAvgLoadPlan(rampDownSecs, instances);

        LoadChange lastUp = null;
        // When the ramp-up list is empty, 0 is used as the time already planned.
        if (up.size() > 0) {
            lastUp = up.getLast();
        }
        down = rampDownThisUpPlan(down, instances, rampUpSecs, steadyStateSecs, 
                (lastUp == null)? 0:lastUp.getTimeRunning());
        // The combined plan is built by appending the down changes onto the up list itself, not
        // onto a new list.
        LinkedList<LoadChange> loadPlan = up;
        loadPlan.addAll(down);
        return loadPlan;
    }

    /**
     * Make a ramp up section
     * 
     * @param rampTimeSecs
     * @param instances
     * @return list
     */
    private static LinkedList<LoadChange> makeMovingAvgLoadPlan(int rampTimeSecs, int instances) {
        LinkedList<LoadChange> loadPlan = new LinkedList<LoadChange>();

        for (int x = 0; x < rampTimeSecs; x++) {
            // for each second, how many vusers should be running
            int vusers = getUsersAt(rampTimeSecs, instances, x);

            // Seconds where the curve still rounds to 0 vusers are skipped, so the first change
            // may begin after second 0.
            if (vusers >= 1) {
                LoadChange lc;
                if (loadPlan.size() == 0) {
                    lc = new LoadChange(x, vusers);
                    lc.setTimeRunning(x);
                    lc.setInstancesRunning(vusers);
                } else {
                    LoadChange last = loadPlan.getLast();
                    // Seconds that do not change the user count add no entry. The next change's
                    // time delta then spans all the skipped seconds.
                    if (last.getInstancesRunning() == vusers)
                        continue;

                    lc = new LoadChange(x - last.getTimeRunning(), 
                            vusers - last.getInstancesRunning());

                    // present values
                    lc.setInstancesRunning(last.getInstancesRunning()
                            + lc.getInstancesChange());
                    lc.setTimeRunning(last.getTimeRunning() + lc.getTimeChange());
                }
                loadPlan.add(lc);
            }
        }

        // the case when the ramp up time is smaller than the steady state
        // instance count. Must let this get run now
        if (loadPlan.size() == 0) {
            LoadChange lc = new LoadChange(rampTimeSecs, instances);
            lc.setInstancesRunning(instances);
            lc.setTimeRunning(rampTimeSecs);
            loadPlan.add(lc);
        }

        // is the last number of instances running = the steady state instances?
        LoadChange last = loadPlan.getLast();
        // Rounding can leave the last entry short of the target, because the loop stops at
        // rampTimeSecs - 1. This step ensures the plan always ends at exactly `instances` running.
        if (last.getInstancesRunning() != instances) {
            // If the last change already sits at rampTimeSecs, the missing users are merged into
            // it, so no two entries share the same time.
            if (last.getTimeRunning() == rampTimeSecs) {
                // just blow it on top of the existing change number
                last.setInstancesChange(last.getInstancesChange()
                        + (instances - last.getInstancesRunning()));
                last.setInstancesRunning(instances);

            } else {
                LoadChange nlast = new LoadChange();
                nlast.setInstancesChange(instances - last.getInstancesRunning());
                nlast.setInstancesRunning(instances);
                nlast.setTimeChange(rampTimeSecs - last.getTimeRunning());
                nlast.setTimeRunning(rampTimeSecs);
                loadPlan.add(nlast);
            }
        }

        return loadPlan;
    }

    /**
     * Turns a ramp-up plan into a ramp-down plan. Entries are taken from the end, their instance
     * deltas are negated, and time keeps moving forward from the end of steady state. The input
     * list is emptied by this method.
     */
    private static LinkedList<LoadChange> rampDownThisUpPlan(LinkedList<LoadChange> loadPlan, int runningInstances, int rampUpSecs, int steadyStateSecs, int plannnedTimeSoFar) {
        LinkedList<LoadChange> flipped = new LinkedList<LoadChange>();
        int runningTime = rampUpSecs + steadyStateSecs;
        while (loadPlan.size() > 0) {
            LoadChange lc = loadPlan.removeLast();
            lc.setInstancesChange(lc.getInstancesChange() * -1);
            runningInstances += lc.getInstancesChange();

            if (flipped.size() == 0) {
                // first time thru we gotta figure out the diff in the planned
                // time
                lc.setTimeChange(runningTime - plannnedTimeSoFar);
            } else {
                // Later entries reuse the time gaps of the up plan in reverse order. This mirrors
                // the up curve but offsets it one entry: each down step takes the gap that
                // preceded it in the up plan.
                runningTime += lc.getTimeChange();
            }

            lc.setInstancesRunning(runningInstances);
            lc.setTimeRunning(runningTime);

            flipped.add(lc);
        }
        return flipped;
    }

    /**
     * y = -kx^2+total_users
     * 
     * where k = total_users / (t^2) 
     * and x is the displaced number of seconds for the t of this call
     * 
     * @param rampTimeSecs
     * @param totalUsers
     * @param seconds
     * @return int
     */
    private static int getUsersAt(int rampTimeSecs, int totalUsers, int seconds) {
        double k = ((double) totalUsers / Math.pow(rampTimeSecs, 2d)); 
        double part1 = (-1 * k);
        double part2 = (Math.pow(seconds - rampTimeSecs, 2));
        double part3 = (part1 * part2 + totalUsers);
        int vusers = (int) Math.round(part3);

        // you're not allowed to have more total users running at any one time
        // that your test specifies
        vusers = Math.min(totalUsers, vusers);
        // Clamps the result to [0, totalUsers]. A ramp time of 0 makes k infinite, and the clamp
        // keeps that result in range too.
        vusers = Math.max(0, vusers);

        return vusers;
    }

    /**
     * subclass hook to get config specific to you
     * 
     * @param lpEl
     */
    protected void initialize(Element lpEl) {
        // A missing or invalid value for ssInstances defaults to 1; the time fields default to 0.
        // Property references are resolved before parsing.
        ssInstances = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, SS_INSTANCES)), 1);
        upSeconds = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, UP_TIME)), 0);
        ssSeconds = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, SS_TIME)), 0);
        downSeconds = StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(XMLUtils.findChildGetItsText(lpEl, DOWN_TIME)), 0);
    }

    /**
     * subclass hook to stream config specific to this subclass
     * 
     * @param pw
     */
    protected void writeSubXML(PrintWriter pw) {
        // These tag names must match those read in initialize so that a saved pattern reloads
        // unchanged.
        XMLUtils.streamTagAndChild(pw, SS_INSTANCES, "" + ssInstances);
        XMLUtils.streamTagAndChild(pw, UP_TIME, "" + upSeconds);
        XMLUtils.streamTagAndChild(pw, SS_TIME, "" + ssSeconds);
        XMLUtils.streamTagAndChild(pw, DOWN_TIME, "" + downSeconds);
    }

    @NonNls
    public static void main(String[] args) throws Throwable {
        new Environment("dist");
        // This sample is a 3 s up ramp to 50 vusers, 300 s steady, then a 2 s down ramp. The plan
        // is written as CSV rows to a file and to the log.
        LinkedList lp = makeMovingAvgLoadPlan(3, 50, 300, 2);
        FileOutputStream fos = new FileOutputStream("/home/user/tmp/samples.csv", false);
        PrintStream ps = new PrintStream(fos);
        cat.info("Time Change,RunningTime,InstancesChange,InstancesRunning");
        ps.println("Time Change,RunningTime,InstancesChange,InstancesRunning");
        for (int i = 0; i < lp.size(); i++) {
            LoadChange lc = (LoadChange) lp.get(i);
            String s = "" + lc.getTimeChange() 
            + "," + lc.getTimeRunning() 
            + "," + lc.getInstancesChange() 
            + "," + lc.getInstancesRunning();
            cat.info(s);
            ps.println(s);
        }
        fos.close();
    }
}
