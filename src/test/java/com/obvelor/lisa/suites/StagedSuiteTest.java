package com.obvelor.lisa.suites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StagedSuite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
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
     * File names of the staged tests, in the order the suite added them.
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
        // These are main's arguments: -m names the registry and -s the suite file.
        assertTrue(ss.setupRegression(new String[] { "-m", "local", "-s", SuiteFixture.suite(proj, "smoke.ste") }));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int failed = ss.runTextRegression(new PrintStream(out, true));

        // main exits with this number: fail.tst does not reach its normal end, which the audit wants
        assertEquals(1, failed);
        // Both tests ran to the end, the failing one included.
        assertEquals(2, ss.getCompletedTests());
        String summary = out.toString();
        assertTrue(summary, summary.contains("fail.tst"));
        // The summary lists only the tests that failed.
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
            // The refusal is a TestDefException carrying the circularDependency resource text.
            assertEquals(ModuleCore.resources.get("error.circularDependency"), expected.getMessage());
        }
    }

    @org.junit.Test
    public void inactiveEntriesAreLeftOutInJUnitModeOnly() throws Exception {
        File proj = SuiteFixture.project();
        StagedSuite text = new StagedSuite();
        text.addRegressions(SuiteFixture.suite(proj, "inactive.ste"));
        // Text mode still stages fail.tst, which inactive.ste marks inactive.
        assertEquals(Arrays.asList("pass.tst", "fail.tst"), testFiles(text));

        StagedSuite junit = new StagedSuite();
        junit.setJUnitMode(true);
        junit.addRegressions(SuiteFixture.suite(proj, "inactive.ste"));
        // JUnit mode leaves the inactive entry out.
        assertEquals(Arrays.asList("pass.tst"), testFiles(junit));
    }
}
