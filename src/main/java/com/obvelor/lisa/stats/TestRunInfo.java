/*
 * Keeps running statistics for one test run: step times (min, max, mean, variance), step and cycle
 * rates, and counts of cycles, instances and active tests. Package-private event methods such as
 * testStarted, testEnded and nodeExecTime change fields under the object's lock and then call
 * update(), which hands the live object to the PerfmonStatKeeper given at construction. The keeper
 * is told of the object in the constructor and loses it in instanceEnded once instances drop to
 * zero. clone() makes a detached snapshot, mergeIn() sums snapshots into a total, and bind()
 * publishes the TestRunInfoMBean getters over JMX under the test key.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.MBeanSupport;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the statistical information for a test run.  It is
 * passed to the PerfmonStatKeeper on updates, and cloned to snapshot the stats.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"VO"}, justification = "FindBugs incorrecly complains about incrementing volatiles in synchronized methods")
public class TestRunInfo implements Serializable, Cloneable, TestRunInfoMBean {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA. All rights reserved";

    private static Log logger = LogFactory.getLog("com.obvelor.lisa.stats.TestRunInfo");
    private String testKey;
    // Start at the int extremes so the first recorded step time replaces both; getMinTime and
    // getMaxTime return 0 while nodeExecCount is 0, so these starting values are not reported.
    private volatile int minTime = Integer.MAX_VALUE;
    private volatile int maxTime = Integer.MIN_VALUE;
    private volatile double avgTime = 0.0;
    private volatile int lastTime = 0;
    private volatile int instances = 0;

    private volatile int activeTests = 0; //count of active tests
    private volatile long totalTime = 0; //total time in all nodeExec's
    // Running sum of squared deviations from the mean, updated per step in nodeExecTime; the
    // sample variance is S divided by (nodeExecCount - 1).
    private volatile double S = 0; //used for the variance

    private volatile double stepsPerSecond = 0.0;
    private volatile double stepsLastSecond = 0.0;
    // Steps counted since lastTick; updateStepsLastSecond turns it into stepsLastSecond and sets
    // it back to zero.
    private AtomicLong stepsThisSecond = new AtomicLong();
    // Zero until the first testStarted call stores the current time; it is the base for both
    // per-second rates.
    private volatile long startTime = 0L;
    private volatile double cyclesPerSecond = 0.0;
    private volatile long totalCycles = 0L;
    private volatile long testEnds = 0L;
    private volatile long testFails = 0L;
    private volatile long nodeExecCount = 0L;
    private volatile long nodeFails = 0L;
    private Serializable pskKey;
    // Makes bind one-shot: after the first call, later calls keep the first test key and do not
    // bind again.
    private boolean jmxBound = false;

    // Transient, so a deserialized copy has no keeper and its update() does nothing; clone() also
    // makes copies without one.
    private transient PerfmonStatKeeper psk;

    private static final long serialVersionUID = 4952883117702158952L;

    // Start of the current window for stepsLastSecond; reset each time the window is closed.
    private transient volatile long lastTick = System.currentTimeMillis();


    // A null keeper gives a detached object, as clone() uses; otherwise the keeper learns of the
    // object right away, before any statistics exist.
    public TestRunInfo(PerfmonStatKeeper psk) {
        this.psk = psk;
        if (psk != null) {
            psk.addTestInstance(this);
        }
    }
    
    public synchronized void bind(String testKey) {
        if (jmxBound) return;
        this.testKey = testKey;
        MBeanSupport.bindJMXObject(testKey, this);
        jmxBound = true;
    }

    // Counts the step first, then closes the window only if more than 1000 ms have passed.
    // Example: 50 steps counted and 1500 ms since lastTick gives 50 / 1.5 ≈ 33.3 steps per second.
    // The window only rolls over when a step arrives, so if steps stop, stepsLastSecond keeps its
    // last value.
    private synchronized void updateStepsLastSecond() {
        stepsThisSecond.incrementAndGet();
        long now = System.currentTimeMillis();
        if ((now - lastTick) > 1000L) {
            long sts = stepsThisSecond.get();
            stepsLastSecond = sts;
            stepsThisSecond.set(0);
            double nSeconds = (now - lastTick) / 1000.0;

            stepsLastSecond /= nSeconds;

            lastTick = now;
            if (logger.isDebugEnabled()) {
                logger.debug(_toString() + " post STS " + stepsThisSecond.get());
            }
        }
    }


    /**
     * Make a copy of the data in this object, use it to snapshot the test at
     * a particular time and to get the stats over the wire
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"IS"}, justification = "FindBugs gets confused by this method")
    public synchronized Object clone() {
        // Built with no keeper, so the copy's updates reach no PerfmonStatKeeper; the copy is
        // bound under the same key before the fields are copied.
        TestRunInfo tri = new TestRunInfo(null);
        if (testKey() != null) tri.bind(testKey());
        // The copy is locked while it is filled so its fields are written as one consistent set.
        synchronized (tri) {
            tri.minTime = minTime;
            tri.maxTime = maxTime;
            tri.avgTime = avgTime;
            tri.lastTime = lastTime;
            tri.instances = instances;
            tri.activeTests = activeTests;
            tri.totalTime = totalTime;
            tri.stepsPerSecond = stepsPerSecond;
            tri.stepsLastSecond = stepsLastSecond;
            tri.stepsThisSecond.set(stepsThisSecond.get());
            tri.cyclesPerSecond = cyclesPerSecond;
            tri.startTime = startTime;
            tri.S = S;
            // The keeper key is not carried into the snapshot.
            tri.pskKey = null;
            tri.totalCycles = totalCycles;
            tri.testEnds = testEnds;
            tri.testFails = testFails;
            tri.nodeExecCount = nodeExecCount;
            tri.nodeFails = nodeFails;
        }
        return tri;
    }

    /**
     * Merge the stats of another TRI into this one as a summary.  You definitely want to
     * run clone() on the incomming tri
     */
    public synchronized void mergeIn(TestRunInfo tri) {
        // Both objects are locked, this one first, so the other's fields are read as one set; the
        // doc comment's advice to pass a clone means that object is held by no other thread.
        synchronized (tri) {
            minTime = Math.min(minTime, tri.minTime);
            maxTime = Math.max(maxTime, tri.maxTime);

            // Counts, totals and rates are summed across runs, so the merged rates are the
            // combined throughput; lastTime simply takes the merged-in value.
            instances += tri.instances;
            activeTests += tri.activeTests;
            totalTime += tri.totalTime;

            stepsPerSecond += tri.stepsPerSecond;
            stepsLastSecond += tri.stepsLastSecond;
            stepsThisSecond.addAndGet(tri.stepsThisSecond.get());
            cyclesPerSecond += tri.cyclesPerSecond;
            startTime = Math.min(startTime, tri.startTime);
            lastTime = tri.lastTime;
            S += tri.S;
            totalCycles += tri.totalCycles;
            testEnds += tri.testEnds;
            testFails += tri.testFails;
            nodeExecCount += tri.nodeExecCount;
            nodeFails += tri.nodeFails;

            // The mean is rebuilt from the summed totals rather than averaged; Math.max keeps an
            // empty merge from dividing by zero. Example: 3000 total over 20 steps gives 150.0.
            avgTime = (totalTime * 1.0) / (Math.max(1, nodeExecCount) * 1.0);
        }
    }

    public synchronized String testKey() { return testKey; }

    public synchronized long getTotalCycles() { return totalCycles; }

    public synchronized long getCyclesEndedNormal() { return testEnds; }

    public synchronized long getCyclesEndedFailed() { return testFails; }

    public synchronized void nodeFailed() { nodeFails++; }

    public synchronized long getNodeFails() { return nodeFails; }
    public synchronized long getNodeExecs() { return nodeExecCount; }

    // instances and activeTests can go below zero if ends outnumber starts; these getters report 0
    // in that case.
    public synchronized int getInstances() { return Math.max(0, instances); }

    public synchronized int getActiveTests() {
        return Math.max(0, activeTests);
    }

    public synchronized long getTotalTime() { return totalTime; }

    // Truncates toward zero, so a mean of 149.9 is reported as 149.
    public synchronized int getAvgTime() { 
    	if (nodeExecCount == 0) return 0;
    	return new Double(avgTime).intValue(); 
    }

    public synchronized int getMinTime() { 
    	if (nodeExecCount == 0) return 0;
    	return minTime; 
    }

    public synchronized int getMaxTime() { 
    	if (nodeExecCount == 0) return 0;
    	return maxTime;
    }

    public synchronized int getLastTime() { return lastTime; }

    // Sample variance over n - 1. Example: steps of 100 and 200 give mean 150 and S = 100 × (200 -
    // 150) = 5000, so variance 5000 and standard deviation about 70.7.
    public synchronized double getVarianceTime() { 
    	if (nodeExecCount <= 1) return 0;
    	return S/(nodeExecCount-1); 
    }

    public synchronized double getStdDevTime() {
        if (nodeExecCount <= 1) return 0;
        return Math.sqrt(getVarianceTime());
    }
    public synchronized double getStepsPerSecond() { return stepsPerSecond; }
    public synchronized double getStepsLastSecond() { return stepsLastSecond; }
    public synchronized double getCyclesPerSecond() { return cyclesPerSecond; }
    
    public synchronized Serializable getPSKKey() { return pskKey; }
    public synchronized void setPSKKey(Serializable k) { pskKey = k; }

    // startTime is set only by the first call, so rates count from the first test start, not from
    // later ones.
    synchronized void testStarted() {
        if (startTime == 0L) startTime = System.currentTimeMillis();
        activeTests++;

        update();
    }

    // if passed then normal otherwise timeout or error
    synchronized void testEnded(boolean normal) {
        // Rate over the whole run. Example: 30 cycles after 10 s gives 3.0; after 0.4 s the
        // one-second floor in secondsWeHaveBeenRunning gives 30.0 instead of 75.
        totalCycles++;
        cyclesPerSecond = (totalCycles * 1.0) / (secondsWeHaveBeenRunning());

        activeTests--;
        if (normal) {
            testEnds++;
        } else {
            testFails++;
        }
        update();
    }

    public synchronized void instanceStarted() {
        instances++;
        update();
    }

    // Once the last instance ends, the object takes itself off its keeper; update() below still
    // runs afterwards.
    public synchronized void instanceEnded() {
        instances--;
        if (psk != null && instances <= 0) {
            // The object takes itself off the keeper when its last instance ends, mirroring the add
            // done in the constructor.
            psk.removeTestInstance(this);
        }
        update();
    }

    // Elapsed seconds since startTime, never below 1.0, so both rates stay finite in the first
    // second.
    private synchronized double secondsWeHaveBeenRunning() {
        long millisWeHaveBeenRunning = System.currentTimeMillis() - startTime;
        double secondsWeHaveBeenRunning = millisWeHaveBeenRunning / 1000.0;
        return Math.max(1.0, secondsWeHaveBeenRunning);
    }

    synchronized void nodeExecTime(int thisTime) {
        lastTime = thisTime;
        nodeExecCount++;
        totalTime += thisTime;

        minTime = Math.min(minTime, thisTime);
        maxTime = Math.max(maxTime, thisTime);

        // Streaming mean and variance update: delta uses the old mean and the second factor uses
        // the new one, so S gains delta × (thisTime - newMean) without keeping past step times.
        double delta = (thisTime - avgTime);
        avgTime += (delta / nodeExecCount);

        double mean2 = avgTime;
        S += delta * (thisTime - mean2);

        // Steps per second over the whole run, with the same one-second floor as the cycle rate.
        stepsPerSecond = (nodeExecCount * 1.0) / (secondsWeHaveBeenRunning());
        updateStepsLastSecond();

        if (psk != null) {
            update();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("nodeExec time result " + _toString());
        }
    }

    /**
     * called internally to copy the stats to the Perfmonstatkeeper
     */
    synchronized void update() {
        if (logger.isTraceEnabled()) {
            logger.trace("update: " + _toString());
        }
        // The keeper receives this live object, not a copy, so later changes show through whatever
        // the keeper holds.
        if (psk != null) {
            psk.setTestStats(this);
        }
    }

    public synchronized long getStartTime() {
        return startTime;
    }


    // Not synchronized: each field is read separately, so the figures may come from slightly
    // different moments; labels come from the resource bundle and numbers use the collector's
    // decimal format.
    public String status() {
        StringBuilder sb = new StringBuilder(256);

        DecimalFormat df = new DecimalFormat(TRIMetricCollector.DECIMAL_FORMAT_STRING);

        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.0")).append(testKey);
        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.1")).append((int) avgTime);

        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.2")).append(df.format(instances));
        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.3")).append(df.format(totalCycles));
        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.4")).append(df.format(testFails));

        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.5")).append(df.format(nodeExecCount));
        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.6")).append(df.format(stepsPerSecond));
        sb.append(ModuleLegacy.resources.get("autogen.stats.TestRunInfo.str.7")).append(df.format(cyclesPerSecond));
        return sb.toString();
    }

    public String toString() {
        return status();
    }

    // hashCode and equals depend only on testKey, so every unbound object, whose key is null,
    // equals every other unbound one.
    public int hashCode() {
        return (testKey != null ? testKey.hashCode() : 0);
    }

    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestRunInfo that = (TestRunInfo) o;

        if (testKey != null ? !testKey.equals(that.testKey) : that.testKey != null) return false;
        return true;
    }

    // Debug text; the identity hash tells a live object apart from its clones, which share its
    // test key.
    @NonNls
    public String _toString() {
        return "TestRunInfo [" + System.identityHashCode(this) + "]{" +
                "testKey='" + testKey + '\'' +
                ", minTime=" + minTime +
                ", maxTime=" + maxTime +
                ", avgTime=" + avgTime +
                ", lastTime=" + lastTime +
                ", instances=" + instances +
                ", activeTests=" + activeTests +
                ", totalTime=" + totalTime +
                ", S=" + S +
                ", stepsPerSecond=" + stepsPerSecond +
                ", stepsLastSecond=" + stepsLastSecond +
                ", cyclesPerSecond=" + cyclesPerSecond +
                ", startTime=" + startTime +
                ", totalCycles=" + totalCycles +
                ", testEnds=" + testEnds +
                ", testFails=" + testFails +
                ", nodeExecCount=" + nodeExecCount +
                ", nodeFails=" + nodeFails +
                ", pskKey=" + pskKey +
                ", psk=" + psk +
                '}';
    }
}
