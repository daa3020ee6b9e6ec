/*
 * Builds the JUnit suite for a regression run: it prepares the environment, registers a shutdown
 * hook, reads the run's command line from the lisa.TestSuiteCmdLine system property and stages a
 * StagedSuite from it in JUnit mode. The security token current while staging is captured and set
 * again around the actual run, then cleared by logout. Any throwable during staging is turned into
 * a one-test suite whose single test fails with the exception text, so the runner reports it
 * instead of suite() throwing.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JUnitRunLISA {
    /**
     * Shared with the nested FailedToStage class, which logs staging errors through it.
     */
    private static Log log = LogFactory.getLog("com.obvelor.lisa.testing.JUnitRunLISA");

    public static final String TEST_CMDLINE = "lisa.TestSuiteCmdLine";

    /**
     * Instances are created only inside suite(), to give the shutdown hook something to call.
     */
    private JUnitRunLISA() {
    }

    private void shutdown() {
        // Runs from the hook registered in suite(); it only sets this system property and logs.
        System.setProperty("laf.request", "laf/license.do");
        log.info("JUnitLISA shutdown called");
    }

    /**
     * Test case that always fails, carrying the throwable from staging so it shows up as a normal
     * failed test.
     */
    public static class FailedToStage extends TestCase {
        private Throwable tw;

        public FailedToStage(Throwable tw) {
            super("FailedToStage");
            this.tw = tw;
            // Logged when suite() builds the fallback, before any test runs.
            log.error("Failed to stage test", tw);
        }

        public void runTest() {
            String exStr = ExceptionUtils.exceptionToString(tw);
            System.out.println(exStr);
            System.out.println(tw);
            // fail throws AssertionFailedError, so the runner records a failure whose message
            // embeds the full exception text.
            fail(ModuleCore.resources.get("autogen.testing.JUnitRunLISA.FailedToStage.str.0", new String[] { exStr }));
        }
    }

    /**
     * Staging happens eagerly here, when the runner asks for the suite; the tests themselves run
     * later through the returned wrapper.
     */
    public static TestSuite suite() {
        try {
            // get environment set up
            new Environment(ModuleLegacy.resources.get("testing.rr.title"), 4);
            Environment.banner(ModuleLegacy.resources.get("testing.rr.banner"));

            final JUnitRunLISA runLisa = new JUnitRunLISA();
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    runLisa.shutdown();
                }
            });

            // An unset property gives an empty string; setupRegression decides whether that is
            // usable, and a false return becomes the exception below.
            String text = System.getProperty(TEST_CMDLINE, "");
            String[] cmdline = StrUtil.translateCommandLine(text);

            // get the suite object via the cmdline
            final StagedSuite ss = new StagedSuite();
            ss.setJUnitMode(true);
            ss.setUseWhateverCoordinator(true);
            if (!ss.setupRegression(cmdline))
                throw new Exception(ModuleCore.resources.get("autogen.testing.JUnitRunLISA.str.0", new String[] { text }));

            // get the token off the security stack
            final User user = LisaSecurityManager.getCurrentUser();
            // Captured at build time because run() may happen later; the wrapper sets this same
            // token before any test executes.
            final String currentSecurityToken = LisaSecurityManager.getCurrentSecurityToken();
            if (user != null)
                System.out.println(ModuleCore.resources.get("autogen.testing.JUnitRunLISA.str.1", new String[] { user.getUniqueId() }));

            TestSuite suite = ss.getSuite();
            System.out.println(ModuleLegacy.resources.get("testing.junitrlisa.running") + " " + suite.countTestCases());

            // this suite wrapper ensures that our token is set during test
            // execution
            TestSuite wrapper = new TestSuite() {
                // Order matters: the token is set before any test runs, and logout in finally
                // clears it even when a test throws. Throwables are printed and recorded as
                // errors, not rethrown, so notifySuiteFinished is skipped after an error.
                public void run(TestResult result) {
                    try {
                        LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);
                        ss.notifySuiteStarted();
                        super.run(result);
                        ss.notifySuiteFinished();
                    } catch (Throwable th) {
                        th.printStackTrace();
                        result.addError(this, th);
                    } finally {
                        LisaSecurityManager.logout();
                    }
                }
            };
            // The staged suite is the wrapper's only child, so the token handling in run() covers
            // every test in it.
            wrapper.addTest(suite);
            return wrapper;

        } catch (Throwable tw) {
            // report the staging failure as a single failing test
            final String currentSecurityToken = LisaSecurityManager.getCurrentSecurityToken();
            // The token is read again here because a failure before the try block captured it
            // leaves no value to reuse.
            TestSuite ts = new TestSuite() {
                public void run(TestResult result) {
                    try {
                        LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);
                        super.run(result);
                    } finally {
                        LisaSecurityManager.logout();
                    }
                }
            };
            // This suite always holds exactly one test, so a staging failure counts as one
            // error-free failed test.
            ts.addTest(new FailedToStage(tw));
            return ts;
        }
    }
}
