package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used by a StagedSuite to deal with staging and running a single
 * test case. One of these is created for each test case in the test suite, and
 * the class has been broken apart into separate methods to allow for clean
 * separation between staging each test and then running them all at once.
 *
 * Since the tests are separated, if any of them fail to stage then it is known
 * before any testing begins, and the caller can choose to quit (or everything
 * can be removed, or anything else).
 */
public class RegressionRunner extends TestCase implements LisaTestCase {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.RegressionRunner");

    private static final String DEFAULT_STAGING_DOC = "com.obvelor.lisa.files.1user1cycle.stg";

    // these are the main things needed in order to stage the test case
    private StagedSuite ss;
    private String marFileName;
    private String marInfoFileName;
    private String stagingDoc;
    private String testCase;
    private String configFile;
    private String csName;
    // the test auditor file - can be null
    private String taDoc;

    // the full-path of the suite doc
    private String suiteDocFullPath;

    // the coordinator used once this test case is staged
    private Coordinator c;
    // the auditor object used once this test case is staged
    private TestAuditor ta;
    // if for whatever reason we couldn't stage/run the test, this is set
    private Throwable failException;

    private boolean archiveIsSuite;
    // has this test ever run
    private boolean run;
    // is this test currently running
    private boolean running;

    // is this test case active
    private boolean active;

    // true if the test should stage as a load test
    private boolean isLoadTest;

    {
        active = true;
    }

    /**
     * Constructor used by the first type of test case (tests are in
     * Model Archive Files)
     */
    public RegressionRunner(StagedSuite ss, String marFileName, String csName, String taDoc, String suiteDocFullPath) {
        // JUnit calls the method named here, so each instance runs runTest().
        super("runTest");

        this.marFileName = marFileName;
        // The archive is opened only to learn its type; initialize() opens it again when staging.
        ModelArchive archive = new ModelArchive(new File(marFileName));
        ModelArchiveInfo marInfo = archive.getMARInfo();

        // Only TEST and SUITE archives are accepted. These instances are always active whatever
        // the suite says, and only this constructor can set archiveIsSuite.
        switch (marInfo.getType()) {
            case TEST:
                setMetaData(ss, null, marInfo, csName, taDoc, suiteDocFullPath, true);
                archiveIsSuite = false;
                break;

            case SUITE:
                setMetaData(ss, null, marInfo, csName, taDoc, suiteDocFullPath, true);
                archiveIsSuite = true;
                break;

            default:
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.1"));
        }
    }

    /**
     * Constructor used by the second type of test case (tests are via marinfo
     * files)
     */
    public RegressionRunner(StagedSuite ss, String marInfoFileName, String csName, String taDoc, String suiteDocFullPath,
            boolean active) {
        super("runTest");

        // The info file must describe a single test; a suite info file is rejected.
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(marInfoFileName));
        if (marInfo.getType() != ModelArchiveInfoType.TEST)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.2"));

        setMetaData(ss, marInfoFileName, marInfo, csName, taDoc, suiteDocFullPath, active);
    }

    /**
     * Constructor used by the third type of test case (tests are simple 2-file
     * pairs)
     */
    public RegressionRunner(StagedSuite ss, String stagingDoc, String testCase, String configFile, String csName,
            String taDoc, String suiteDocFullPath, boolean active) {
        super("runTest");
        setMetaData(ss, null, stagingDoc, testCase, configFile, csName, taDoc, suiteDocFullPath, active);
    }

    private void setMetaData(StagedSuite ss, String marInfoFileName, ModelArchiveInfo marInfo, String csName,
            String taDoc, String suiteDocFullPath, boolean active) {
        // Paths that the archive info gives are resolved against the project root only when an
        // info file path is known. testCase is resolved even if it is null, while the staging and
        // config docs are left null when they are missing.
        String testCase = marInfo.getDeploymentParameter("PrimaryAsset");
        String stagingDoc = marInfo.getDeploymentParameter("StagingDocument");
        String configFile = marInfo.getDeploymentParameter("Configuration");

        String projectRoot = marInfoFileName == null ? null : ProjectManager.getProjectRoot(marInfoFileName);
        if (projectRoot != null) {
            testCase = ModelArchiveUtils.asFileName(projectRoot, testCase);
            if (stagingDoc != null) {
                stagingDoc = ModelArchiveUtils.asFileName(projectRoot, stagingDoc);
            }
            if (configFile != null) {
                configFile = ModelArchiveUtils.asFileName(projectRoot, configFile);
            }
        }

        setMetaData(ss, marInfoFileName, stagingDoc, testCase, configFile, csName, taDoc, suiteDocFullPath, active);
    }

    private void setMetaData(StagedSuite ss, String marInfoFileName, String stagingDoc, String testCase, String configFile,
            String csName, String taDoc, String suiteDocFullPath, boolean active) {
        if (cat.isDebugEnabled()) {
            cat.debug("Creating " + stagingDoc + "-" + testCase + "-" + taDoc);
        }

        this.ss = ss;
        this.marInfoFileName = marInfoFileName;
        this.stagingDoc = stagingDoc;
        this.testCase = testCase;
        this.configFile = configFile;
        this.csName = csName;
        this.taDoc = taDoc;
        this.suiteDocFullPath = suiteDocFullPath;
        this.active = active;
    }

    public String getName() {
        StringBuffer sb = new StringBuffer(128);

        String type = archiveIsSuite ? "suite" : "test";
        // Long names are turned on by the lisa.junit.long.names system property. Short names join
        // file names with '|', for example "a.tst|b.stg|c.ste", and add the config file name when
        // there is one.
        if (Boolean.getBoolean("lisa.junit.long.names")) {
            sb.append(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.3")).append(type).append("|").append(StrUtil.safeString(testCase));
            if (!archiveIsSuite) {
                sb.append(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.4")).append(
                        StrUtil.safeString(stagingDoc));
            }
            sb.append(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.5")).append(
                    StrUtil.safeString(suiteDocFullPath));
        } else {
            // safeString guards against null paths, for example a missing staging doc, before File
            // is built.
            sb.append(new File(StrUtil.safeString(testCase)).getName());

            if (!archiveIsSuite) {
                sb.append("|").append(new File(StrUtil.safeString(stagingDoc)).getName());
            }

            sb.append("|").append(new File(StrUtil.safeString(suiteDocFullPath)).getName());

            String configFile = StrUtil.safeString(this.configFile);
            if (!StrUtil.isEmpty(configFile)) {
                sb.append("|").append(new File(configFile).getName());
            }
        }

        return sb.toString();
    }

    /**
     * Every time a new test runs, it will introduce a new coordinator. This
     * method returns the coordinator that is currently being used to run this
     * test case.
     */
    public Coordinator getRunningCoordinator() {
        return c;
    }

    /**
     * Called directly by JUnit, in here you stage and run the test case. Do
     * them both at the same time.
     */
    public void runTest() {
        if (cat.isDebugEnabled())
            cat.debug("Now going to stage and run test " + testCase);
        // In preview mode nothing is staged or run, so the test passes in JUnit with no work done.
        if (!ss.isPreview()) {
            initialize();
            execute();
        }
    }

    public void initialize() {
        if (cat.isDebugEnabled())
            cat.debug("(initialize) enter: testCase=" + testCase);
        // Resets the per-run state so the same instance can be staged again; running stays true
        // until cleanup().
        ta = null;
        failException = null;
        run = false;
        running = true;
        try {
            if (marFileName != null) { // this is the first type
                // A suite archive is not staged here. A nested StagedSuite becomes the
                // coordinator, with the outer suite's client as its parent.
                if (archiveIsSuite) {
                    StagedSuite nested = new StagedSuite();
                    ModelArchive mar = new ModelArchive(new File(marFileName));
                    nested.setParent(ss.getClient());
                    nested.setModelArchive(mar);
                    c = nested;
                } else {
                    c = TestRunner.stageTestByMAR(ss, marFileName, csName);
                }
            } else if (marInfoFileName == null) { // this is the third type
                // we use the extra model file names from the suite if they
                // exist
                ModelArchiveInfo ssMari = ss.getMARInfo();
                // if there isn't a staging doc name, use the default test one
                if (StrUtil.isEmpty(stagingDoc)) {
                    // Assigns the field, so the default stays in place for later runs and for the
                    // failure record.
                    stagingDoc = DEFAULT_STAGING_DOC;
                }
                c = TestRunner.stageTest(ss, stagingDoc, testCase, configFile, csName,
                        ssMari == null ? null : ssMari.getExtraFileNames());
            } else { // this is the second type
                c = TestRunner.stageTestFromMARInfo(ss, marInfoFileName, csName);
            }

            // Listen to the coordinator's events
            c.addTestEventListener(ss, isLoadTest ? TestEvent.loadTestFilter : TestEvent.SUITE_TEST_EVENT_SET);

            ss.notifyTestStaged(this);
        } catch (Throwable e) {
            cat.error("Failed to stage test " + testCase, e);
            ss.notifyTestNotStaged(this);

            String msg = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.6", new String[] { ExceptionUtils.exceptionToString(e) });

            System.out.println(msg);
            failException = e;
            // A staging failure is recorded as a failed test. execute() sees failException and
            // only cleans up.
            ss.getFailedTests().add(this);
            ss.notifyTestFailed(this);
            try {
                // History recording is best effort; a remote error must not hide the staging
                // failure.
                ss.getSuiteExecHistory().addTestFailedToStage(testCase + "|" + stagingDoc + "|" + msg);
            } catch (RemoteException ex) {
                // ignore
            }

            // fail() throws AssertionFailedError, so in JUnit mode nothing after this runs and
            // runTest() goes no further.
            if (ss.isJUnitMode()) {
                cleanup();
                fail(msg);
            }
        }
    }

    public void execute() {
        // Staging failed, so only release resources. failException is cleared when this
        // instance is staged again.
        if (failException != null) {
            cleanup();
            return;
        }
        long startTime = System.currentTimeMillis();
        try {
            // Run the test
            if (!StrUtil.isEmpty(taDoc)) {
                // The auditor is made before the run so it watches the coordinator's events during
                // the run.
                ta = new TestAuditor(c, taDoc);
            }

            // Output goes to stdout only in JUnit mode.
            TestRunner.runThisTest(null, c, 0, ss.isJUnitMode() ? System.out : null, TestRunner.ExecutionMode.Standalone);

            if (ta != null) {
                ta.performPostAudit();
            }

            // An abort takes priority over a failure, and a test with no auditor always counts as
            // passed.
            if (ta != null && ta.aborted()) {
                ss.notifyTestAborted(this);
                ss.getAbortedTests().add(this);
                if (ss.isJUnitMode()) {
                    fail(TestAuditor.makeFailedTermMsg(testCase, ta.getAbortedTerm(), ta.getSavedEvents()));
                }
            } else if (ta != null && ta.failed()) {
                ss.notifyTestFailed(this);
                ss.getFailedTests().add(this);
                if (ss.isJUnitMode()) {
                    fail(TestAuditor.makeFailedTermMsg(testCase, ta.getFailedTerm(), ta.getSavedEvents()));
                }
            } else {
                ss.notifyTestPassed(this);
            }
        } catch (AssertionFailedError af) {
            // Rethrows the fail() results above so the generic handler does not count them as a
            // second failure.
            throw af;
        } catch (Throwable e) {
            String msg = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.7", new String[] { e.toString(), testCase });
            cat.error(msg, e);
            failException = e;
            ss.getFailedTests().add(this);
            ss.notifyTestFailed(this);
            if (ss.isJUnitMode()) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                msg += ModuleCore.resources.get("autogen.testing.RegressionRunner.str.8", new String[] { sw.toString() });
                fail(msg);
            }
        } finally {
            // Always runs, so the coordinator is destroyed and the listener removed even when
            // fail() throws.
            cleanup();

            long totalRunTime = System.currentTimeMillis() - startTime;
            cat.debug("Finished running " + this + ". Overall exec time was " + totalRunTime + " ms");
        }
    }

    private void cleanup() {
        running = false;
        // An inactive test is never marked as run, so its status stays "inactive" and
        // didRegression* return false.
        run = active;

        if (ta != null)
            ta.detach();

        // destroy the coordinator to prevent generating errors if any alarms
        // still exist/are being manipulated for this test run.
        if (c != null) {
            try {
                // The listener is removed before destroy so ss gets no events from a coordinator
                // that is being torn down.
                c.removeTestEventListener(ss);
            } catch (RemoteException rex) {
                // Ignore, we're about to nuke the Coordinator.
                cat.info("Could not remote from Coordinator: " + rex.getMessage(), rex);
            }

            try {
                c.destroy();
            } catch (Throwable th) {
                // we don't have anything more to do here, really.
                cat.error("Error cleaning up after a suite or test.", th);
            }

            // Let the gc collect this.
            c = null;
        }
    }

    public String getTestCase() {
        return testCase;
    }

    public String getStagingDoc() {
        return stagingDoc;
    }

    public void setTestCase(String testCase) {
        this.testCase = testCase;
    }

    public Throwable getFailException() {
        return failException;
    }

    public TestAuditor getTestAuditor() {
        return ta;
    }

    public boolean didRegressionFail() {
        // Counts only tests that were run, whether they failed to stage, threw, or hit an auditor
        // fail term.
        return run && (failException != null || (ta != null && ta.getFailedTerm() != null));
    }

    public boolean didRegressionAbort() {
        // Only an aborted term that is an EventTerm with an abort-error event id counts; other
        // abort terms do not.
        return run && (ta != null && ta.getAbortedTerm() != null && ta.getAbortedTerm() instanceof EventTerm && TestEvent
                .isAbortErrorEventID(((EventTerm) ta.getAbortedTerm()).getEventId()));
    }

    public String makeStatusMsg() {
        // Checks go in priority order: inactive, not yet run or running, exception, fail term,
        // abort term.
        if (!active) {
            return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.9", new String[] { testCase });
        }
        if (!run) {
            if (running) {
                return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.10", new String[] { testCase });
            }
            return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.11", new String[] { testCase });
        }
        if (failException != null) {
            return LisaException
                    .exceptionToString(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.12", new String[] { testCase }),
                            null, failException.toString(), failException);
        }
        if (ta != null && ta.getFailedTerm() != null) {
            return TestAuditor.makeFailedTermMsg(testCase, ta.getFailedTerm(), ta.getSavedEvents());
        }
        if (ta != null && ta.getAbortedTerm() != null) {
            return TestAuditor.makeFailedTermMsg(testCase, ta.getAbortedTerm(), ta.getSavedEvents());
        }

        // shouldn't ever see this, but just in case i guess
        return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.13", new String[] { testCase });
    }

    public String toString() {
        // Throws if testCase is null, because File rejects a null path.
        File f = new File(testCase);
        String path = StrUtil.safeString(f.getParent());
        return f.getName() + " (" + path + ")";
    }

    public boolean hasRun() {
        return run;
    }

    public boolean isRunnning() {
        return running;
    }

    public String getSuiteDocFullPath() {
        return suiteDocFullPath;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * On a load error the error text is returned as the name instead of throwing, so reports can
     * still be built.
     */
    public String getLisaTestName() {
        try {
            return com.obvelor.lisa.test.TestCase.loadTestCaseName(testCase);
        } catch (Exception e) {
            // somewhere to start debugging...
            String error = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.14", new String[] { testCase, e.getMessage() });
            cat.error(error, e);
            return error;
        }
    }

    public String getDocumentation() {
        try {
            return com.obvelor.lisa.test.TestCase.loadTestCaseDocumentation(testCase);
        } catch (Exception e) {
            // somewhere to start debugging...
            String error = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.15", new String[] { testCase, e.getMessage() });
            cat.error(error, e);
            return error;
        }
    }

    public String getTestCasePath() {
        return TestExec.lookupLisaPropsValue(testCase);
    }

    public String getStagingDocPath() {
        // An empty staging doc reports the default, which is what initialize() would stage.
        return StrUtil.isEmpty(stagingDoc) ? DEFAULT_STAGING_DOC : TestExec.lookupLisaPropsValue(stagingDoc);
    }

    public String getSuitePath() {
        return TestExec.lookupLisaPropsValue(suiteDocFullPath);
    }

    /**
     * Throws NullPointerException if called while no coordinator is staged, which is before
     * initialize() or after cleanup().
     */
    public void updateEventListener(int[] eventFilter) throws RemoteException {
        c.removeTestEventListener(ss);
        c.addTestEventListener(ss, eventFilter);
    }

    /**
     * Next time this tests stages, it should stage as a load test.
     */
    public void configureForLoadTest() {
        // Applies from the next initialize(); a coordinator already staged keeps its filter.
        isLoadTest = true;
    }
}
