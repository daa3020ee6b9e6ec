/*
 * Runs the command-line suite that JUnitRunLISA.suite() stages from the lisa.TestSuiteCmdLine
 * property, checking the resulting JUnit tests and their results. A class-level setup attaches the
 * shared registry, each test points the property at a suite in a fresh project copy, and the
 * property is cleared after every test. The three cases are: a suite that stages runs as JUnit
 * tests, a suite that cannot be staged becomes one failing test, and a test entry that cannot be
 * staged counts as run and failed.
 */
package com.obvelor.lisa.suites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.testing.JUnitRunLISA;
import com.obvelor.lisa.testing.RegressionRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The JUnit entry JUnitRunLISA.suite(), which stages what the lisa.TestSuiteCmdLine property
 * names (the property the ant task sets for its forked runner).
 */
public class JUnitRunLISATest {

    /**
     * Runs once per class; SuiteFixture.registry returns at once when a registry already exists,
     * so all tests share one registry.
     */
    @BeforeClass
    public static void registry() throws Exception {
        SuiteFixture.registry();
    }

    @After
    public void clearCommandLine() {
        // Without this, the command line of one test would still be set when the next test builds
        // its suite.
        System.clearProperty(JUnitRunLISA.TEST_CMDLINE);
    }

    @Test
    public void suiteRunsTheCommandLineSuiteAsJUnitTests() throws Exception {
        File proj = SuiteFixture.project();
        // "-m local" reaches the registry that SuiteFixture set up in this JVM.
        System.setProperty(JUnitRunLISA.TEST_CMDLINE, "-m local -s " + SuiteFixture.suite(proj, "smoke.ste"));
        TestSuite suite = JUnitRunLISA.suite();
        // The smoke suite stages into two test cases before any of them runs.
        assertEquals(2, suite.countTestCases());

        TestResult result = new TestResult();
        suite.run(result);
        assertEquals(2, result.runCount());
        assertEquals(0, result.errorCount());
        // The failing test is reported as a failure, not an error.
        assertEquals(1, result.failureCount());
        TestFailure f = result.failures().nextElement();
        // A runner's name joins its test file, staging document and suite with '|'.
        assertEquals("fail.tst|Run1User1Cycle.stg|smoke.ste", ((RegressionRunner) f.failedTest()).getName());
    }

    @Test
    public void aSuiteThatCannotBeStagedIsOneFailingTest() throws Exception {
        File proj = SuiteFixture.project();
        System.setProperty(JUnitRunLISA.TEST_CMDLINE, "-s " + SuiteFixture.suite(proj, "missing.ste"));
        // Going through JUnitCore reports the failure as a JUnit 4 Failure on a test method named
        // FailedToStage.
        Result result = JUnitCore.runClasses(JUnitRunLISA.class);
        assertEquals(1, result.getRunCount());
        assertEquals(1, result.getFailureCount());
        Failure f = result.getFailures().get(0);
        assertEquals("FailedToStage", f.getDescription().getMethodName());
        assertTrue(f.getMessage(), f.getMessage().contains("missing.ste"));
    }

    @Test
    public void aTestThatCannotBeStagedCountsAsRunAndFailed() throws Exception {
        File proj = SuiteFixture.project();
        File ste = new File(proj, "Suites/gone.ste");
        // A suite with one entry, Tests/missing.tst under the project root, staged with
        // Run1User1Cycle.stg on the local coordinator.
        Files.write(ste.toPath(), ("<?xml version=\"1.0\" ?>\n<Suite>\n<Name>gone</Name>\n"
                + "<Id>0SUITEGONE00000000000000001</Id>\n<IsInProject>true</IsInProject>\n"
                + "<DefStaging>{{LISA_RELATIVE_PROJ_ROOT}}/StagingDocs/Run1User1Cycle.stg</DefStaging>\n"
                + "<DefCS>local</DefCS>\n<RunType>serial</RunType>\n<SuiteEntry>\n<type>test</type>\n"
                + "<spec>{{LISA_RELATIVE_PROJ_ROOT}}/Tests/missing.tst</spec>\n</SuiteEntry>\n</Suite>\n")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(JUnitRunLISA.TEST_CMDLINE, "-m local -s " + ste.getAbsolutePath());
        TestSuite suite = JUnitRunLISA.suite();
        TestResult result = new TestResult();
        suite.run(result);
        // That single entry gives exactly one failure.
        assertEquals(1, result.failureCount());
        RegressionRunner rr = (RegressionRunner) result.failures().nextElement().failedTest();
        // The staging failure is cleaned up before fail() throws, so the test is no longer
        // running and counts as a failed run.
        assertTrue(rr.makeStatusMsg(), rr.didRegressionFail());
    }
}
