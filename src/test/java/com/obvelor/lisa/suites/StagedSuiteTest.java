/*
 * Drives StagedSuite the way its main would: it parses arguments for a suite file written by
 * SuiteFixture, runs the suite in text mode, and reads the failure count, the completed count and
 * the printed summary. Other tests load suite documents with addRegressions to check nesting,
 * duplicate dropping, cycle refusal and inactive entries in text and JUnit mode, and a sync point
 * wait across two threads. The last two build a LoadOptimizer over dynamic proxies of Coordinator,
 * Simulator and MetricController that answer by method name. Each calls the private seeWhatWeCanDo
 * by reflection and records every modifyNumInstances argument.
 */
package com.obvelor.lisa.suites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.LoadOptimizer;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.stats.MetricCollectorTest;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StagedSuite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.Test;

import org.junit.BeforeClass;

/**
 * The suite runner (StagedSuite, text mode) as its main drives it, and the suite document rules
 * it rests on.
 */
public class StagedSuiteTest {

    @BeforeClass
    public static void registry() throws Exception {
        SuiteFixture.registry();
    }

    /**
     * Each suite entry is a RegressionRunner, and only the file name of its test case is kept so
     * the lists do not depend on the fixture's temp path.
     */
    private static List<String> testFiles(StagedSuite ss) {
        List<String> l = new ArrayList<String>();
        for (Test t : ss.getAllTests()) {
            l.add(new File(((RegressionRunner) t).getTestCase()).getName());
        }
        return l;
    }

    @org.junit.Test
    public void runsASuiteAndCountsItsFailures() throws Exception {
        File proj = SuiteFixture.project();
        StagedSuite ss = new StagedSuite();
        // setupRegression reports whether the arguments were accepted: -m local, and -s with the
        // suite path.
        assertTrue(ss.setupRegression(new String[] { "-m", "local", "-s", SuiteFixture.suite(proj, "smoke.ste") }));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The print stream autoflushes, so out holds the whole summary once the run returns.
        int failed = ss.runTextRegression(new PrintStream(out, true));

        // main exits with this number: fail.tst does not reach its normal end, which the audit wants
        assertEquals(1, failed);
        // Both tests complete, but only fail.tst counts as failed.
        assertEquals(2, ss.getCompletedTests());
        String summary = out.toString();
        assertTrue(summary, summary.contains("fail.tst"));
        // The summary names failing tests only, so pass.tst must be absent.
        assertFalse(summary, summary.contains("pass.tst"));
    }

    @org.junit.Test
    public void subSuitesNestWithoutDuplicatesAndACycleIsRefused() throws Exception {
        File proj = SuiteFixture.project();
        StagedSuite nested = new StagedSuite();
        nested.addRegressions(SuiteFixture.suite(proj, "nested.ste"));
        // smoke.ste's two tests, then pass.tst again, which AllowDupes=false drops
        assertEquals(Arrays.asList("pass.tst", "fail.tst"), testFiles(nested));

        // cycleA.ste holds cycleB.ste, which holds cycleA.ste again
        StagedSuite cyclic = new StagedSuite();
        try {
            cyclic.addRegressions(SuiteFixture.suite(proj, "cycleA.ste"));
            fail("a suite that holds itself was accepted");
        } catch (TestDefException expected) {
            // Loading refuses the cycle with exactly the circular dependency resource string as
            // the message.
            assertEquals(ModuleCore.resources.get("error.circularDependency"), expected.getMessage());
        }
    }

    @org.junit.Test
    public void inactiveEntriesAreLeftOutInJUnitModeOnly() throws Exception {
        File proj = SuiteFixture.project();
        StagedSuite text = new StagedSuite();
        text.addRegressions(SuiteFixture.suite(proj, "inactive.ste"));
        // In text mode the entry that JUnit mode leaves out, fail.tst, is still loaded.
        assertEquals(Arrays.asList("pass.tst", "fail.tst"), testFiles(text));

        StagedSuite junit = new StagedSuite();
        junit.setJUnitMode(true);
        junit.addRegressions(SuiteFixture.suite(proj, "inactive.ste"));
        // With JUnit mode on, the same document yields only pass.tst.
        assertEquals(Arrays.asList("pass.tst"), testFiles(junit));
    }

    @org.junit.Test
    public void aSyncPointWaitsForEveryParticipantThatRegisteredIt() throws Exception {
        final StagedSuite ss = new StagedSuite();
        Thread other = new Thread() {
            @Override
            public void run() {
                try {
                    // This registration comes from a thread that then ends without waiting, so it
                    // counts as a participant that never arrives.
                    ss.registerSyncPoint("sp");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        other.start();
        // join ensures the other registration is in place before this thread registers and waits.
        other.join();
        ss.registerSyncPoint("sp");
        long t = System.currentTimeMillis();
        // the other participant never arrives, so the wait runs until its limit
        ss.waitForSyncPoint("sp", 500);
        // Allows 50 ms of slack under the 500 limit for timer granularity.
        assertTrue(System.currentTimeMillis() - t >= 450);
    }

    @org.junit.Test
    public void theLoadOptimizerKeepsOneInstanceWhenFewerRunThanItsIncrement() throws Exception {
        final List<Object> changes = new ArrayList<Object>();
        // A metric status with last value 0, returned for every getMetric call.
        final MetricStatusInfo zero = new MetricStatusInfo(new MetricCollectorTest(), null, new MetricData());
        zero.setLastValue(0);
        // One handler serves every proxy: status running, 3 instances, each modifyNumInstances
        // argument recorded, and null for anything else.
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
                switch (m.getName()) {
                case "getStatus": return Coordinator.STATUS_RUNNING;
                // The controller proxy reuses this same handler, so its getMetric also returns the
                // zero status.
                case "getMetricController": return fake(MetricController.class, this);
                case "getMetric": return zero;
                case "getNumInstances": return 3;
                case "modifyNumInstances": changes.add(a[0]); return 0;
                default: return null;
                }
            }
        };
        LoadOptimizer lo = new LoadOptimizer(fake(Coordinator.class, h), new LoadOptimizer.DefaultListener());
        lo.setLoadSimulator(fake(Simulator.class, h));
        lo.setIncrement(5);
        // seeWhatWeCanDo is private, so it is reached by reflection, and each invoke runs it
        // exactly once.
        Method pulse = LoadOptimizer.class.getDeclaredMethod("seeWhatWeCanDo");
        pulse.setAccessible(true);
        // With the metric at 0, the range 1 to 2 puts the load below the threshold.
        lo.setThreshold(1, 2);
        pulse.invoke(lo); // below the range: adds 5
        // Now 0 lies above the range -2 to -1; removing the full increment of 5 from 3 running
        // would leave none, so the recorded change is -2, which keeps one instance.
        lo.setThreshold(-2, -1);
        pulse.invoke(lo); // above the range with 3 running
        lo.destroy();
        assertEquals(Arrays.<Object>asList(5, -2), changes);
    }

    @org.junit.Test
    public void theLoadOptimizerLeavesTheLoadWhenItsMetricIsMissing() throws Exception {
        final List<Object> changes = new ArrayList<Object>();
        // Here getMetric falls to the default case, so the controller answers it with null.
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] a) {
                switch (m.getName()) {
                case "getStatus": return Coordinator.STATUS_RUNNING;
                case "getMetricController": return fake(MetricController.class, this); // no metric
                case "getNumInstances": return 3;
                case "modifyNumInstances": changes.add(a[0]); return 0;
                default: return null;
                }
            }
        };
        LoadOptimizer lo = new LoadOptimizer(fake(Coordinator.class, h), new LoadOptimizer.DefaultListener());
        lo.setLoadSimulator(fake(Simulator.class, h));
        Method pulse = LoadOptimizer.class.getDeclaredMethod("seeWhatWeCanDo");
        pulse.setAccessible(true);
        pulse.invoke(lo); // read as 0 it would be below the default range and add load
        lo.destroy();
        // No change is recorded, so a missing metric leaves the instance count as it is.
        assertEquals(Collections.emptyList(), changes);
    }

    private static <T> T fake(Class<T> type, InvocationHandler h) {
        // Proxy needs an interface type; type.cast checks the result and returns it with the typed
        // reference.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
    }
}
