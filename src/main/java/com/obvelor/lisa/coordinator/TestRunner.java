package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.testing.TeamCityEmitter;
import com.obvelor.lisa.testing.TestAuditor;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.lisa.utils.TestResultsEventListener;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Bootstraps a staged test case for stand-alone execution without the GUI. This also includes support for the simplest
 * use case of providing access to a single test case file.
 */
public class TestRunner {
    /**
     * execution mode of TestRunner, embedded or standalone
     */
    public enum ExecutionMode {
            Standalone, Embedded
    };

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    // TeamCity integration.
    private static boolean teamcity = false;

    private static TeamCityEmitter teamCityEmitter;

    private static Log log = LogFactory.getLog(TestRunner.class);

    private static final int TEST_FAILED = 1; // result failed

    private static final int MAX_FAILED_TESTS_EXIT_CODE = 250;

    private static String HISTORY_REPORT_XSL_PATH = "com/obvelor/lisa/gui/xsl/history-report.xsl";

    private static boolean initializationComplete;

    private TestRunnerConfiguration testRunnerConfiguration;

    static StagedSuite stagedSuite = null;

    static Coordinator coordinator = null;

    // static copy of trName so it does not get overidden by
    // any class staged in a suite
    private static String staticTrName;

    public TestRunner(TestRunnerConfiguration testRunnerConfiguration)
    {
        this.testRunnerConfiguration = testRunnerConfiguration;
    }

    public TestRunnerConfiguration getTestRunnerConfiguration()
    {
        return testRunnerConfiguration;
    }

    private static void usage() {
        String key = "trunner.usage.";
        for (String l : ModuleLegacy.resources.getAll(key)) {
            if (l == null || l.length() == 0) {
                break;
            }
            // Resource lines reading "<empty>" are skipped, not printed. The first null or empty
            // line ends the usage text.
            if (!"<empty>".equals(l)) { // some lines are empty
                System.out.println(l);
            }
        }
    }

    // mar+suite
    public static int execSuite(String marFile, boolean autoStart) throws Exception {
        return execSuite(marFile, null, null, autoStart);
    }

    // old style .stg and config
    public static int execSuite(String suiteFile, String configFile, boolean autoStart) throws Exception {
        return execSuite(null, suiteFile, configFile, autoStart);
    }

    private static int execSuite(String marFile, String suiteFile, String configFile, boolean autoStart) throws Exception {

        // Without -a the run waits for Enter before staging the suite.
        if (!autoStart) {
            getEnterKey();
        }

        // The static reference lets shutdown() end the suite from the shutdown hook.
        stagedSuite = new StagedSuite();
        if (teamcity) {
            teamCityEmitter = new TeamCityEmitter();
            stagedSuite.addTestEventListener(teamCityEmitter, TeamCityEmitter.eventFilter);
        }

        if (marFile != null) {
            ModelArchive mar = new ModelArchive(new File(marFile));
            stagedSuite.setModelArchive(mar);
        } else {
            stagedSuite.setConfigFile(configFile);
            stagedSuite.addRegressions(suiteFile);
        }

        // No -m registry name was given, so the suite may run its tests on any coordinator.
        if (staticTrName == null) {
            stagedSuite.setUseWhateverCoordinator(true);
        }

        stagedSuite.runNative();

        try {
            // The pause gives the engines time to start before the failure summary and counts are
            // read.
            Thread.sleep(1000); // cede some time for the engines to fire up
        } catch (InterruptedException ie) {
        };

        // if any fail, print a report
        PrintWriter pw = new PrintWriter(System.out);
        stagedSuite.buildFailureSummary(pw);
        pw.flush();

        // get the test stats
        List<RegressionRunner> failedTestList = stagedSuite.getFailedTests();
        List<RegressionRunner> abortedTestList = stagedSuite.getAbortedTests();

        StringBuilder msg = new StringBuilder();
        msg.append(
                   ModuleCore.resources.get("autogen.coordinator.TestRunner.str.78", new Object[] {
                           stagedSuite.getCompletedTests() - failedTestList.size() - abortedTestList.size()
                       }));
        msg.append(
                   ModuleCore.resources.get("autogen.coordinator.TestRunner.str.79", new Object[] { failedTestList.size(),
                                   buildTestNameString(failedTestList) }));
        msg.append(
                   ModuleCore.resources.get("autogen.coordinator.TestRunner.str.80", new Object[] { abortedTestList.size(),
                                   buildTestNameString(abortedTestList) }));
        msg.append(
                   ModuleCore.resources.get("autogen.coordinator.TestRunner.str.81", new Object[] {
                           stagedSuite.getCompletedTests() }));
        log.info(msg.toString());
        System.out.println(msg.toString());
        if (teamcity) {
            teamCityEmitter.normal(msg.toString());
        }

        // The exit code is the number of failed tests, capped at MAX_FAILED_TESTS_EXIT_CODE (250)
        // so it stays below 252, 254 and 255, which mean security, staging and parameter errors.
        // For example, 3 failures exit with 3 and 300 failures exit with 250. Aborted tests do not
        // count here.
        return Math.min(failedTestList.size(), MAX_FAILED_TESTS_EXIT_CODE);
    }

    private static String buildTestNameString(List<RegressionRunner> list) {
        if (list == null || list.size() <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder("[");
        for (RegressionRunner rr : list) {
            sb.append("\n\t").append(rr.toString()).append(",");
        }
        // The trailing comma is dropped before the closing bracket. For example, runners a and b
        // give "[\n\ta,\n\tb]". An empty or null list gives "".
        return sb.substring(0, sb.length() - 1) + "]";
    }

    private static int execSingle(String labName, String csName, String marFile, String testRun, String testName, String configFile,
            boolean autoStart, String htmlReportPath, int testUpdateInterval, ExecutionMode mode) throws IOException, TestDefException,
            TestRunException {
        if (log.isDebugEnabled()) {
            log.debug("(execSingle) labName:" + StrUtil.safeString(labName) + " csName:" + StrUtil.safeString(csName));
        }
        // Any staging failure is wrapped as a TestRunException, which main turns into exit code
        // 254.
        try {
            if (marFile != null) {
                coordinator = stageTestByMAR(null, marFile, csName);
            } else {
                coordinator = stageTest(testRun, testName, configFile, csName);
            }
        } catch (Exception e) {
            log.error("Failed to stage test!");
            throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.2"), e);
        }
        if (!autoStart) {
            getEnterKey();
        }
        int exitCode;
        // An HTML report path that is blank or only whitespace is treated as no report.
        if (StringUtils.isNotBlank(htmlReportPath)) {
            exitCode = runThisTest(null, coordinator, testUpdateInterval, System.out, htmlReportPath, mode);
        } else {
            exitCode = runThisTest(coordinator, testUpdateInterval, System.out, mode);
        }

        if (log.isDebugEnabled()) {
            log.debug("(execSingle) exitCode = " + exitCode);
        }
        return exitCode;
    }

    private static void getEnterKey() throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.print(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.3"));
        System.out.flush();
        br.readLine();
    }

    private static void initCryptoInSeparateThread()
    {
        Thread t = new Thread(new Runnable() {
            public void run() {
            }
        }, "Apache SSL init thread");
        t.start();
    }

    /**
     * This is synchronized and guarded by a flag, so the environment and banner are set up once
     * even though both main and execute call it.
     */
    public static synchronized void initialize() {
        if (!initializationComplete) {
            new Environment(ModuleLegacy.resources.get("trunner.envName"), 5);
            Environment.banner(ModuleLegacy.resources.get("trunner.banner"));
            LisaProductInfo.welcome();
            initCryptoInSeparateThread();
            initializationComplete = true;
        }
    }

    public static void main(String[] args) {
        ExecutionMode mode = ExecutionMode.Standalone;

        TestRunner runner = null;

        // start off with a default failure exit code set
        // if we can't generate the configuration properly, we will return this
        // code to the caller.
        Integer exitCode = 255;
        try {
            initialize();

            // A configured plugin runs in place of the normal test run. A non-null code means a
            // plugin was found, and the process exits with that code before any arguments are
            // parsed.
            exitCode = runPluginIfSpecified(args);
            if (exitCode != null) {
                exit(mode, exitCode, null);
            }

            // generate the configuration
            TestRunnerConfiguration configuration = generateConfiguration(args);

            // construct TestRunner instance
            runner = new TestRunner(configuration);

            // run the test
            exitCode = execute(mode, runner, args);

            exit(mode, exitCode, null);
        } catch (TestRunException testRunException) {
            exit(mode, 254,
                 ModuleCore.resources.get("autogen.coordinator.TestRunner.str.4", new String[] {
                         testRunException.getMessage(), StringUtils.left(ExceptionUtils.exceptionToString(testRunException), 1024) }));

        } catch (Exception e) {
            log.debug("main() - caught exception: " + e.toString(), e);
            System.out.println(ModuleLegacy.resources.get("trunner.ex") + " " + e.toString() + ExceptionUtils.exceptionToString(e));

            if (teamcity && teamCityEmitter != null) {
                teamCityEmitter.logException(e);
            }

            badParamExit(mode, ModuleCore.resources.get("autogen.coordinator.TestRunner.str.5"));
        } finally {
            // shutdown LISA
            if (runner != null) {
                runner.shutdown();
            }

            log.info("Exiting with code" + exitCode);
            // exit() in Standalone mode halts the JVM inside the try block, so this block runs
            // only on paths where it returned or an exception escaped. It then exits with the last
            // assigned code, 255 if none was assigned.
            System.exit(exitCode);
        }

        // should never get to this, kill vm anyway
        log.warn("Should never get here!!!  exitCode " + exitCode);
        System.exit(exitCode);
    }

    /**
     * Execute given TestRunner Plugin.
     * 
     * @param pluginClassName class name of the TestRunner plugin class to execute
     * @param args command-line arguments passed to the TestRunner upon execution
     * @return 0 if finishes successfully
     * @throws Exception
     */
    protected static int executeTestRunnerPlugin(String pluginClassName, String[] args) throws Exception {
        Class<?> pluginClass = Class.forName(pluginClassName, true, Environment.getClassLoader());
        Method main = pluginClass.getMethod("main", String[].class);
        // The args array is wrapped in an Object[] so that it is passed to main as one String[]
        // argument rather than spread as varargs. main is invoked on a new instance, so the plugin
        // class needs a public no-arg constructor.
        main.invoke(pluginClass.newInstance(), new Object[] { args });
        return 0;
    }

    /**
     * Execute the class specified in the Context as a TestRunner Plugin.
     * 
     * @param testRunnerContext
     * @param args
     * @return Exit Code, 0 means no errors
     * @throws Exception
     */
    public static int executeTestRunnerPlugin(TestRunnerConfiguration testRunnerContext, String[] args) throws Exception {
        int result = 0;
        String pluginClassName = getPluginClassName(testRunnerContext);
        if (pluginClassName != null && pluginClassName.trim().length() > 0) {
            result = executeTestRunnerPlugin(pluginClassName, args);
        }
        return result;
    }

    public static Integer runPluginIfSpecified(String[] args) {
        Integer exitCode = null;
        String pluginClassName = getPluginClassName(null);
        if (pluginClassName != null && pluginClassName.trim().length() > 0) {
            try {
                exitCode = executeTestRunnerPlugin(pluginClassName, args);
            } catch (ClassNotFoundException e) {
                System.err.println(pluginClassName + " not found in Lisa classpath");
                exitCode = 255;
            } catch (InvocationTargetException e) {
                // An exception thrown by the plugin's own main is printed but still yields exit
                // code 0. Only a missing or malformed plugin class yields 255.
                System.out.println(ModuleLegacy.resources.get("trunner.ex") + " " + e.getTargetException().toString());
                exitCode = 0;
            } catch (Exception e) {
                System.err.println(pluginClassName + " does not follow the plugin specification");
                e.printStackTrace();
                exitCode = 255;
            }
        }
        return exitCode;
    }

    /*
     * Looks up the plugin class name first in the given configuration, then in the system property "lisa-plugin"
     * ("java -Dlisa-plugin=myClass"), and otherwise in the environment variables.
     */
    public static String getPluginClassName(TestRunnerConfiguration testRunnerContext) {
        // The configuration wins over the system property, which wins over the environment
        // variable. A blank name found at an earlier source still stops the search and is then
        // treated by callers as no plugin.
        String pluginClassName = null;
        if (testRunnerContext != null) {
            pluginClassName = testRunnerContext.getPluginClassName();
        }
        if (pluginClassName == null) {
            pluginClassName = System.getProperty("lisa-plugin");
        }
        if (pluginClassName == null) {
            try {
                // An Error thrown by getenv is swallowed, so the lookup just yields null.
                pluginClassName = System.getenv("lisa-plugin");
            } catch (Error e) {
            }
        }
        return pluginClassName;
    }

    private static int execute(ExecutionMode mode, final TestRunner runner, String[] args) throws Exception {
        initialize();

        TestRunnerConfiguration configuration = runner.getTestRunnerConfiguration();

        if (mode == ExecutionMode.Standalone) {
            // setup shutdown hook
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    runner.shutdown();
                }
            });
        }

        // setup the test registry instance
        String testRegistryName = configuration.getTestRegistryName();
        try {
            if (testRegistryName != null) {
                // set the test registry as specified
                TestRegistry testRegistry = Environment.setTestRegistry(testRegistryName);
                configuration.setTestRegistry(testRegistry);
            } else {
                // set the test registry to the default
                Environment.setDefaultTestRegistry();
            }
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("trunner.badGetTR") + " " + NamingSupport.describeTheProblem(e));
            // If the named or default test registry cannot be set, the run stops with 255 before
            // any security check.
            return exit(mode, 255, null);
        }

        try {
            // if the test registry is using security features, then
            // authenticate and initialize
            if ((Environment.getTestRegistry() != null) && Environment.getTestRegistry().isSecurityEnabled()) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.6"));
                User user = null;
                if ((configuration.getUser() != null) && (configuration.getPassword() != null)) {
                    try {
                        // Credentials are read again from the raw args rather than from the
                        // configuration. The configuration check only decides whether this path is
                        // taken.
                        Map<String, String> credentials = LisaSecurityManager.getCredentials(args);
                        user = LisaSecurityManager.authenticateUser(credentials);
                        if (user == null) {
                            if (log.isDebugEnabled()) {
                                log.debug("User is null");
                            }
                            System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.7"));
                            System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.9", new String[] { //
                                    configuration.getUser() == null ? "<<blank>>" : configuration.getUser() }));
                            return exit(mode, 252, null);
                        }
                    } catch (Exception se) {
                        if (log.isDebugEnabled()) {
                            log.debug("Security Exception", se);
                        }
                        System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.7"));
                        System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.10", new String[] { //
                                configuration.getUser() == null ? "<<blank>>" : configuration.getUser(), //
                                configuration.getPassword() == null ? "<<blank>>" : "********" }));
                        return exit(mode, 252, null);
                    }
                    System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.11"));

                } else {
                    // if security is on, but no credentials are
                    // supplied, then use the default runtime user.
                    user = LisaSecurityManager.authenticateDefaultRuntimeUser();
                    if (user == null) {
                        // error logging the user
                        System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.7"));
                        System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.9", new String[] { //
                                configuration.getUser() == null ? "<<blank>>" : configuration.getUser() }));
                        usage();
                        return exit(mode, 252, null);
                    }
                    // warning saying that no credentials
                    // specified, but using the default
                    // runtime user.
                    System.out.println("Warning:: Security is enabled but no user credentials were supplied.");
                    System.out.println("Warning:: Using default runtime user credentials");
                }

                // check max staged tests and suites
                if ((configuration.getTestDocument() != null)
                    && ((user.getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_TEST) == 0) || (user
                            .getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_TEST) < -1))) {
                    System.out
                            .println(ModuleCore.resources
                                    .get("autogen.coordinator.TestRunner.str.12"));
                    return exit(mode, 252, null);
                } else if ((configuration.getSuiteFile() != null)
                           && ((user.getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_SUITE) == 0) || (user
                                   .getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_SUITE) < -1))) {
                    return exit(mode, 252, ModuleCore.resources.get("autogen.coordinator.TestRunner.str.13"));
                }
            }

            String marName = configuration.getMarFile();

            int exitCode = 0;
            if (marName == null) {
                if (configuration.getSuiteFile() != null) {
                    exitCode = execSuite(configuration.getSuiteFile(), configuration.getConfigFile(), configuration.getAutoStart());
                } else {
                    if (!configuration.isExecSingleConfigValid()) {
                        return badParamExit(mode, ModuleCore.resources.get("autogen.coordinator.TestRunner.str.14"));
                    }

                    // run a single test
                    if (log.isDebugEnabled()) {
                        log.debug("(execute) - executing single test");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("(execute) - executing single test");
                    }

                    exitCode = execSingle(configuration.getLabName(), configuration.getCoordinatorServerName(),
                                          configuration.getMarFile(), configuration.getStagingDocument(),
                                          configuration.getTestDocument(), configuration.getConfigFile(),
                                          configuration.getAutoStart(), configuration.getHtmlReportPath(),
                                          configuration.getTestUpdateInterval(), mode);
                }
            } else {
                ModelArchive mar = new ModelArchive(new File(marName));
                ModelArchiveInfo marInfo = mar.getMARInfo();
                // A MAR is dispatched by the type recorded in its info. Only TEST and SUITE can
                // run, and any other type is a parameter error.
                switch (marInfo.getType()) {
                    case TEST: {
                        exitCode = execSingle(configuration.getLabName(), configuration.getCoordinatorServerName(),
                                              configuration.getMarFile(), configuration.getStagingDocument(),
                                              configuration.getTestDocument(), configuration.getConfigFile(),
                                              configuration.getAutoStart(), configuration.getHtmlReportPath(),
                                              configuration.getTestUpdateInterval(), mode);
                        break;
                    }
                    case SUITE: {
                        exitCode = execSuite(configuration.getMarFile(), configuration.getAutoStart());
                        break;
                    }
                    default:
                        return badParamExit(mode, ModuleCore.resources.get(
                                "autogen.coordinator.TestRunner.str.15", new Object[] { marInfo.getType() }));
                }
            }

            return exit(mode, exitCode, null);
        } finally {
            // Logout runs on every path out of execute, including the early returns and
            // exceptions.
            LisaSecurityManager.logout();
        }
    }

    /**
     * Given the command-line arguments, populate a TestRunnerConfiguration object.
     */
    public static TestRunnerConfiguration generateConfiguration(String[] args) {
        TestRunnerConfiguration configuration = new TestRunnerConfiguration();

        processArgs(configuration, args);

        return configuration;
    }

    /**
     * Process the command-line arguments passed to TestRunner into the given configuration.
     * 
     * @param configuration
     * @param args
     * @return the exit code, 0 if the arguments are valid
     */
    private static int processArgs(TestRunnerConfiguration configuration, String[] args) {
        int exitCode = 0;

        // With no arguments, usage is printed and in Standalone mode the process exits with 255.
        if (args.length == 0) {
            exitCode = badParamExit(ExecutionMode.Standalone, ModuleCore.resources.get("autogen.coordinator.TestRunner.str.16"));
        }

        String uArg = null;
        String password = null;
        for (int i = 0; i < args.length; i++) {
            String sw = args[i];
            if (sw.equalsIgnoreCase("-mar") || sw.equalsIgnoreCase("--mar")) {
                // Every option that takes a value checks that one follows. A missing value is a
                // parameter error and stops parsing.
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.19"));
                    break;
                }
                i++;
                String mar = args[i];
                // Option values may be LISA property references and are resolved before being
                // stored.
                mar = TestExec.lookupLisaPropsValue(mar);
                configuration.setMarFile(mar);
            } else if (sw.equalsIgnoreCase("-r") || sw.equalsIgnoreCase("--stagingDoc")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.22"));
                    break;
                }
                i++;
                String stagingDocument = args[i];
                stagingDocument = TestExec.lookupLisaPropsValue(stagingDocument);
                configuration.setStagingDocument(stagingDocument);
            } else if (sw.equalsIgnoreCase("-t") || sw.equalsIgnoreCase("--testCase")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.25"));
                    break;
                }
                i++;
                String testDocument = args[i];
                testDocument = TestExec.lookupLisaPropsValue(testDocument);
                configuration.setTestDocument(testDocument);
            } else if (sw.equalsIgnoreCase("-config") || sw.equalsIgnoreCase("--configFile")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.28"));
                    break;
                }
                i++;
                String configFile = args[i];
                configFile = TestExec.lookupLisaPropsValue(configFile);
                configuration.setConfigFile(configFile);
            } else if (sw.equalsIgnoreCase("-m") || sw.equalsIgnoreCase("--testRegistry")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.30"));
                    break;
                }
                i++;
                String testRegistryName = args[i];
                testRegistryName = TestExec.lookupLisaPropsValue(testRegistryName);
                configuration.setTestRegistryName(testRegistryName);
                // The registry name is also kept in a static field, which execSuite checks to
                // decide whether any coordinator may be used.
                staticTrName = testRegistryName;
            } else if (sw.equalsIgnoreCase("-cs") || sw.equalsIgnoreCase("--coordinatorService")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.33"));
                    break;
                }
                i++;
                String coordinatorServerName = args[i];
                coordinatorServerName = TestExec.lookupLisaPropsValue(coordinatorServerName);
                configuration.setCoordinatorServerName(coordinatorServerName);
            } else if (sw.equalsIgnoreCase("-l") || sw.equalsIgnoreCase("--labName")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.35"));
                    break;
                }
                i++;
                String labName = args[i];
                labName = TestExec.lookupLisaPropsValue(labName);
                configuration.setLabName(labName);
            } else if (sw.equalsIgnoreCase("-s") || sw.equalsIgnoreCase("--testSuite")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.38"));
                    break;
                }
                i++;
                String suiteFile = args[i];
                suiteFile = TestExec.lookupLisaPropsValue(suiteFile);
                configuration.setSuiteFile(suiteFile);
            } else if (sw.equalsIgnoreCase("-a") || sw.equalsIgnoreCase("--autoStart")) {
                configuration.setAutoStart(true);
            } else if (sw.equalsIgnoreCase("-html") || sw.equalsIgnoreCase("--htmlReport")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.42"));
                    break;
                }
                i++;
                String htmlReportPath = args[i];
                htmlReportPath = TestExec.lookupLisaPropsValue(htmlReportPath);
                configuration.setHtmlReportPath(htmlReportPath);
            } else if (sw.equalsIgnoreCase("-teamcity") || sw.equalsIgnoreCase("--teamcity")) {
                teamcity = true;
            } else if (sw.equalsIgnoreCase("-i") || sw.equalsIgnoreCase("--interval") || sw.equalsIgnoreCase("--update")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.45"));
                    break;
                }
                i++;
                // A non-numeric interval falls back to the default interval.
                int testUpdateInterval = StrUtil.safeIntValue(args[i], TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL);
                configuration.setTestUpdateInterval(testUpdateInterval);
            } else if (sw.equalsIgnoreCase("-u")) {
                if (i + 1 == args.length) {
                    // A trailing "-u" with no value is reported with a different message depending
                    // on whether a password was already parsed.
                    if (password == null) {
                        exitCode =
                                badParamExit(ExecutionMode.Standalone,
                                             ModuleCore.resources.get("autogen.coordinator.TestRunner.str.47"));
                        break;
                    }
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.48"));
                    break;
                }
                i++;
                uArg = args[i];
            } else if (sw.equalsIgnoreCase("--user")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.48"));
                    break;
                }
                i++;
                String user = args[i];
                user = TestExec.lookupLisaPropsValue(user);
                configuration.setUser(user);
            } else if (sw.equalsIgnoreCase("-p") || sw.equalsIgnoreCase("--password")) {
                if (i + 1 == args.length) {
                    exitCode =
                            badParamExit(ExecutionMode.Standalone,
                                         ModuleCore.resources.get("autogen.coordinator.TestRunner.str.52"));
                    break;
                }
                i++;
                password = args[i];
                password = TestExec.lookupLisaPropsValue(password);
                configuration.setPassword(password);
            } else if (sw.equalsIgnoreCase("-h") || sw.equalsIgnoreCase("--help")) {
                usage();
                exitCode = exit(ExecutionMode.Standalone, 0, null);
                break;
            } else if (sw.equalsIgnoreCase("--version")) {
                // --version exits at once with 0, without running a test.
                System.exit(0);
            } else {
                exitCode =
                        badParamExit(ExecutionMode.Standalone,
                                     ModuleCore.resources.get("autogen.coordinator.TestRunner.str.55", new String[] { args[i] }));
                break;
            }

        }

        // do a little post-processing cleanup in case we have a combination
        // of args that are slightly ambiguous in meaning
        // need to check to if -i/-update is in the command line
        // check for -u option and only user. NO password then using update interval
        if (uArg != null) {
            if (password == null) {
                if (configuration.getTestUpdateInterval() == TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL) {
                    int testUpdateInterval = StrUtil.safeIntValue(uArg, TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL);
                    configuration.setTestUpdateInterval(testUpdateInterval);

                    configuration.setUser(null);
                } else {
                    configuration.setUser(TestExec.lookupLisaPropsValue(uArg));
                }
            } else {
                configuration.setUser(TestExec.lookupLisaPropsValue(uArg));
            }
        }

        // if there is a mar file specified check if there other
        // TRunner options also specified
        if (configuration.getMarFile() != null) {
            // A MAR file already carries its staging doc, test and config. Any of these options
            // given alongside -mar is collected here and reported as a parameter error. The
            // staging doc is accepted only when it equals the built-in default name.
            StringWriter swriter = new StringWriter();
            PrintWriter out = new PrintWriter(swriter);
            if (!"com.obvelor.lisa.files.1user1cycle.stg".equals(configuration.getStagingDocument())) {
                out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.74"));
            }
            if (configuration.getTestDocument() != null) {
                out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.75"));
            }
            if (configuration.getConfigFile() != null) {
                out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.76"));
            }
            String errorMessage = swriter.toString();
            if (errorMessage == null || errorMessage.length() > 0) {
                exitCode = badParamExit(ExecutionMode.Standalone, errorMessage);
            }
        }

        log.debug("processArgs() - command line parsed");

        return exitCode;
    }

    /**
     * instantiate a new TestCoordinator object. Not launched.
     * 
     * @param parent The parent coordinator
     * @param marFileLocation
     * @param csName service name. null for default.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTestByMAR(Coordinator parent, String marFileLocation, String csName)
            throws RemoteException, TestDefException {

        ModelArchive mar = new ModelArchive(new File(marFileLocation));

        // A non-empty coordinator name overrides the one stored in the MAR's deployment
        // parameters.
        if (!StrUtil.isEmpty(csName)) {
            mar.getMARInfo().setDeploymentParameter("CoordinatorServerName", csName);
        }

        return stageTest(parent, mar);
    }

    /**
     * instantiate a new TestCoordinator object. Not launched.
     * 
     * @param testRun The name of the run doc file.
     * @param testName The name of the test file.
     * @param configFile The name of the config file.
     * @param csName service name. null for default.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTest(String testRun, String testName, String configFile, String csName)
            throws RemoteException, TestDefException {
        return stageTest(null, testRun, testName, configFile, csName);
    }

    /**
     * instantiate a new TestCoordinator object that is a child of the parent passed in. Not launched.
     * 
     * @param parent The parent coordinator
     * @param testRun The name of the run doc file.
     * @param testName The name of the test file.
     * @param configFile The name of the config file.
     * @param csName service name. null for default.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTest(Coordinator parent, String testRun, String testName, String configFile, String csName)
            throws RemoteException, TestDefException {
        return stageTest(parent, testRun, testName, configFile, csName, null);
    }

    /**
     * instantiate a new TestCoordinator object that is a child of the parent passed in. Not launched.
     * 
     * @param parent The parent coordinator
     * @param testRun The name of the run doc file.
     * @param testName The name of the test file.
     * @param configFile The name of the config file.
     * @param csName service name. null for default.
     * @param extras Files to include in the resulting MAR.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTest(Coordinator parent, String testRun, String testName, String configFile, String csName,
            List<String> extras) throws RemoteException, TestDefException {
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.3)");
        }

        testName = TestExec.lookupLisaPropsValue(testName);
        testRun = TestExec.lookupLisaPropsValue(testRun);
        csName = TestExec.lookupLisaPropsValue(csName);

        testName = getCanonicalFileName(testName);
        if (testRun != null) {
            // Built-in staging docs named with this prefix are resource names, not file paths, so
            // they are not made canonical.
            if (!testRun.startsWith("com.obvelor.lisa.files.")) {
                testRun = getCanonicalFileName(testRun);
            }
        }
        configFile = getCanonicalFileName(configFile);

        // The project root is found from the test file's location. A test outside any project
        // cannot be staged.
        String projectRoot = ProjectManager.getProjectRoot(testName);

        if (projectRoot == null) {
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.62", new String[] { testName }),
                    new IllegalArgumentException());
        }

        File projectDir = new File(projectRoot);
        if (!projectDir.isDirectory()) {
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.63",
                    new String[] { projectDir.getAbsolutePath() }), new NullPointerException());
        }

        // Load project
        Project project = Project.loadProject(projectDir);

        // The test, config and staging doc are packed into a new MAR built from the loaded
        // project.
        ModelArchiveInfo marInfo = TestMariBuilder.newBuilder().testCase(testName).configFile(configFile).stagingDoc(testRun).build();

        if (!StrUtil.isEmpty(csName)) {
            marInfo.setDeploymentParameter("CoordinatorServerName", csName);
        }
        if (extras != null) {
            marInfo.getExtraFileNames().addAll(extras);
        }
        ModelArchive mar = new ModelArchive(project, marInfo);

        if (log.isDebugEnabled()) {
            log.debug("(stageTest.3) testRun = " + testRun);
        }

        return stageTest(parent, mar, project);
    }

    /**
     * Null and empty names are returned unchanged. A path that cannot be made canonical becomes an
     * IllegalArgumentException.
     */
    private static String getCanonicalFileName(String fileName) {
        if (StrUtil.isEmpty(fileName)) {
            return fileName;
        }
        File file = new File(fileName);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.64", new String[] { fileName }));
        }
    }

    /**
     * instantiate a new TestCoordinator object.
     * 
     * @param parent The parent coordinator
     * @param marInfoFileName Name of a saved marInfo file
     * @param csName service name. null for default.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTestFromMARInfo(Coordinator parent, String marInfoFileName, String csName)
            throws RemoteException, TestDefException {

        Project project = Project.loadProject(new File(ProjectManager.getProjectRoot(marInfoFileName)));
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(marInfoFileName));
        // Only TEST-type MAR info can be staged as a single test.
        if (marInfo.getType() != ModelArchiveInfoType.TEST) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.65"));
        }

        if (!StrUtil.isEmpty(csName)) {
            marInfo.setDeploymentParameter("CoordinatorServerName", csName);
        }
        ModelArchive mar = new ModelArchive(project, marInfo);

        return stageTest(parent, mar, project);
    }

    /**
     * instantiate a new TestCoordinator object that is a child of the parent passed in. Not launched.
     * 
     * @param parent The parent coordinator
     * @param mar The {@link ModelArchive}
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTest(Coordinator parent, ModelArchive mar) throws RemoteException, TestDefException {
        return stageTest(parent, mar, null);
    }

    public static TestCoordinator stageTest(Coordinator parent, ModelArchive mar, Project project) throws RemoteException,
            TestDefException {
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.1)");
        }

        try {
            ModelArchiveInfo marInfo = mar.getMARInfo();
            String csName = marInfo.getDeploymentParameter("CoordinatorServerName");

            TestRegistry tr = Environment.getTestRegistry();
            if (tr == null) {
                throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.66"),
                        new NullPointerException());
            }
            // These flags come only from a StagedSuite parent. For any other parent they are both
            // false.
            boolean locallyRunningForSuite = (parent instanceof StagedSuite) && ((StagedSuite) parent).isRunLocally();
            boolean useWhateverCoordinator = (parent instanceof StagedSuite) && ((StagedSuite) parent).isUseWhateverCoordinator();
            boolean localCsName = "local".equalsIgnoreCase(csName);
            CoordinatorServer cs = null;
            long origTimeout = -1;
            // if we are going to attempt to talk to DCM, we first need to
            // change the timeout settings
            if (isLikeDCMCoordinator(csName) && (tr instanceof RegistryClient)) {
                origTimeout = ((RegistryClient) tr).getTimeout();
                ((RegistryClient) tr).setTimeout(getDCMTimeOutSettingsMinutes() * 60 * 1000);
            }
            List<IResource> resources = null;
            String updatedCSName = csName;
            // The registry is asked for a coordinator server unless the name is "local". A suite
            // running locally skips the lookup only when it may not use any coordinator and no
            // name was given.
            if ((!locallyRunningForSuite || useWhateverCoordinator || csName != null) && !localCsName) {
                resources = getAvailableCoordinatorResources(mar, project);
                if (resources != null) {
                    // An empty list means the user is authorized for no coordinator at all, which
                    // fails before any server lookup.
                    if (resources.size() == 0) {
                        throw new TestDefException(ModuleLegacy.resources.get("trunner.coordinator.notavailable"), null);
                    }
                    // picks random coordinator from available list
                    if (StrUtil.isEmpty(csName) || csName.equals("auto")) {
                        Random r = new Random(System.currentTimeMillis());
                        // The remainder of nextInt() by size lies strictly between -size and size,
                        // so its absolute value is always a valid index. For example, with 3
                        // resources and nextInt() = -7, -7 % 3 is -1 and the index is 1.
                        int index = Math.abs(r.nextInt() % resources.size());
                        updatedCSName = resources.get(index).getFullName();
                        if (log.isDebugEnabled()) {
                            log.debug("(stageTest.1) picked random name '" + updatedCSName + "'");
                        }
                    }
                }
                cs = tr.getCoordinatorServer(updatedCSName, marInfo);
            }
            // origTimeout stays -1 unless it was raised above, so the previous timeout is put back
            // only in that case.
            if (origTimeout != -1) {
                ((RegistryClient) tr).setTimeout(origTimeout);
            }

            TestCoordinator c = null;
            if (cs == null) {
                if (log.isDebugEnabled()) {
                    log.debug("(stageTest.1) reference to coordinatorServer is null. maybe we should us local one");
                }
                // With no server found, a requested name that is not "local" is an error. A remote
                // registry staging for a parent that must not run locally is also an error. In
                // every other case a local in-process coordinator is created.
                if (updatedCSName != null && !localCsName) {
                    throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.77",
                            new String[] { updatedCSName }), null);
                } else if (!tr.isLocal() && parent != null && !locallyRunningForSuite && !useWhateverCoordinator && !localCsName) {
                    throw new TestDefException(ModuleLegacy.resources.get("trunner.badcs", new String[] { updatedCSName }), null);
                } else {
                    c = new CoordinatorImpl(null, ModuleLegacy.resources.get("coord.localCoordName"));
                }
            } else {
                // The server that was found must still be among the user's authorized resources
                // before a coordinator is started on it.
                if (!LisaSecurityManager.isResourceAuthorized(cs.getServiceName().getName(), cs.getLabName(), resources)) {
                    throw new TestDefException(ModuleLegacy.resources.get("trunner.coordinator.notauthorized",
                            new String[] { updatedCSName }), null);
                }
                c = cs.startTestCoordinator();
            }

            // The suite is set as parent only when it has a path.
            if ((parent instanceof StagedSuite) && ((StagedSuite) parent).getPath() != null) {
                c.setParent(parent.getClient());
                log.debug("Setting parent to suite");
            } else {
                log.debug("Not setting parent to suite");
            }

            if (log.isDebugEnabled()) {
                log.debug("About to call c.getName()");
            }
            log.info("Staging " + mar + " to " + c.getName());
            c.stageModelArchive(mar);
            return c;
        } catch (RuntimeException e) {
            throw new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        } catch (Exception e) {
            if (e instanceof RemoteException) {
                throw (RemoteException) e;
            }
            if (e instanceof TestDefException) {
                throw (TestDefException) e;
            }
            throw new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        }
    }

    private static long getDCMTimeOutSettingsMinutes() {
        // A missing or non-numeric property falls back to the same default, so the sum is 15
        // minutes unless either value is set.
        int startupTime = StrUtil.safeIntValue(Environment.getProperty("lisa.dcm.labstartup.min", "10"), 10);
        int lisaStartupTime = StrUtil.safeIntValue(Environment.getProperty("lisa.dcm.lisastartup.min", "5"), 5);
        return startupTime + lisaStartupTime;
    }

    /**
     * Any non-empty name containing a colon counts as DCM-like. For example, "lab:coord" splits
     * into 2 parts and returns true, while "coord" returns false.
     */
    private static boolean isLikeDCMCoordinator(String csName) {
        if (!StrUtil.isEmpty(csName)) {
            String[] parts = csName.split(":");
            return parts.length > 1;
        } else {
            return false;
        }
    }

    /**
     * instantiate a new TestCoordinator object. Not launched.
     * 
     * @param stage The RunDocument object used for this object.
     * @param testFileName The name of the test file.
     * @param test The TestCase object representing the test.
     * @param csName service name. null for default.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTest(RunInfo stage, String testFileName, TestCase test, String csName) throws RemoteException,
            TestDefException {
        return stageTest(null, stage, testFileName, test, csName);
    }

    /**
     * instantiate a new TestCoordinator object that is a child of the parent passed in. Not launched.
     * 
     * @param parent The parent coordinator
     * @param stage The RunDocument object used for this object.
     * @param testCaseFileName The name of the test file.
     * @param test The TestCase object representing the test.
     * @param csName service name. null for default.
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static TestCoordinator stageTest(Coordinator parent, RunInfo stage, String testCaseFileName, TestCase test, String csName)
            throws RemoteException, TestDefException {
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.2)");
        }
        // A TestCase is required. Its launch state must hold LISA_TC_PATH, which is used to locate
        // the project.
        if (test == null) {
            throw new IllegalArgumentException("You must supply a non-null TestCase object to this method.");
        }

        if (test != null) {
            if (log.isDebugEnabled()) {
                log.debug("(stageTest.2) test = " + test.getName());
            }
        }

        try {
            String tc = (String) test.getLaunchState().get("LISA_TC_PATH");
            String cfg = null;
            if (test.getRealTimeConfig() != null) {
                cfg = test.getRealTimeConfig().getName();
            }
            Project project = Project.loadProject(new File(ProjectManager.getProjectRoot(tc)));
            ModelArchiveInfo marInfo = TestMariBuilder.newBuilder().testCase(project, testCaseFileName, test).configFile(cfg)
                    .stagingDoc(stage.asRunDocument()).build();
            ModelArchive mar = new ModelArchive(project, marInfo);

            return stageTest(parent, mar, project);
        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof RemoteException) {
                throw (RemoteException) e;
            }
            if (e instanceof TestDefException) {
                throw (TestDefException) e;
            }
            throw new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        }
    }

    /**
     * run a Coordinator-based test and block. Call this only for a Coordinator that has already been provisioned using
     * one of the stageTest calls.
     * 
     * @param c A Coordinator that has been provisioned to run a test.
     * @param updateSecs How often to report statistics to the output stream.
     * @param statusOut The PrintStream to which output will be directed while the test is running.
     * @return 0 on success, 1 if a test error fired.
     * @throws RemoteException
     * @throws TestRunException if execution could not start
     */

    public static int runThisTest(Coordinator c, int updateSecs, PrintStream statusOut) throws RemoteException, TestRunException {
        return runThisTest(null, c, updateSecs, statusOut, ExecutionMode.Standalone);
    }

    /**
     * run a Coordinator-based test and block. Call this only for a Coordinator that has already been provisioned using
     * one of the stageTest calls.
     * 
     * @param c A Coordinator that has been provisioned to run a test.
     * @param updateSecs How often to report statistics to the output stream.
     * @param statusOut The PrintStream to which output will be directed while the test is running.
     * @param mode execution mode of test - Standalone or Embedded
     * @return 0 on success, 1 if a test error fired.
     * @throws RemoteException
     * @throws TestRunException if execution could not start
     */

    public static int runThisTest(Coordinator c, int updateSecs, PrintStream statusOut, ExecutionMode mode)
            throws RemoteException, TestRunException {
        return runThisTest(null, c, updateSecs, statusOut, mode);
    }

    /**
     * run a Coordinator-based test and block. Call this only for a Coordinator that has already been provisioned using
     * one of the stageTest calls.
     * 
     * @param cList The List of Coordinators involved in this test, such as from a StagedSuite.
     * @param c A Coordinator that has been provisioned to run a test.
     * @param updateSecs How often to report statistics to the output stream.
     * @param statusOut The PrintStream to which output will be directed while the test is running.
     * @return 0 on success, 1 if a test error fired.
     * @throws RemoteException
     * @throws TestRunException if execution could not start
     */
    public static int runThisTest(List<?> cList, Coordinator c, int updateSecs, PrintStream statusOut, ExecutionMode mode)
            throws RemoteException, TestRunException {

        return runThisTest(cList, c, updateSecs, statusOut, null, mode);
    }

    /**
     * run a Coordinator-based test and block. Call this only for a Coordinator that has already been provisioned using
     * one of the stageTest calls.
     * 
     * @param cList The List of Coordinators involved in this test, such as from a StagedSuite.
     * @param c A Coordinator that has been provisioned to run a test.
     * @param updateSecs How often to report statistics to the output stream.
     * @param statusOut The PrintStream to which output will be directed while the test is running.
     * @return 0 on success, 1 if a test error fired.
     * @throws RemoteException
     * @throws TestRunException if execution could not start
     */
    public static int runThisTest(List<?> cList, Coordinator c, int updateSecs, PrintStream statusOut, String htmlReportPath,
            ExecutionMode mode) throws RemoteException, TestRunException {
        if (log.isDebugEnabled()) {
            log.debug("(runThisTest) " + c);
        }
        String name = c.getName();
        String portalMonitorUrl = null;
        TestResultsEventListener tel = null;
        tel = new TestResultsEventListener();
        // The listener is registered before startTest so that no history event is missed. It
        // collects the events used for the HTML report and the portal URL.
        c.addTestEventListener(tel, TestEvent.HISTORY_EVENT_SET);
        try {
            // attempt to start the test here.
            c.startTest();
        } catch (TestRunException tre) {
            // since the test did not start, let the calling method know about this failure
            if (log.isDebugEnabled()) {
                log.debug("runThisTest() - TestRunException prevented starting test");
            }
            throw tre;
        }

        if (statusOut != null) {
            statusOut.println(ModuleLegacy.resources.get("trunner.runningMsg"));
        }
        // Values below 1, including 0 and negatives, become 1 second so the poll loop never spins
        // without sleeping.
        if (updateSecs < 1) {
            updateSecs = 1;
        }
        SimpleDateFormat sdf;
        try {
            // The date pattern for status lines is configurable. An invalid pattern falls back to
            // the platform default format.
            sdf = new SimpleDateFormat(Environment.getProperty("testrunner.date.format", "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception e) {
            log.warn("Bad date pattern?", e);
            sdf = new SimpleDateFormat();
        }

        // status 2 means the test is still running
        while (c.getStatus() == Coordinator.STATUS_RUNNING) {
            if (log.isDebugEnabled()) {
                log.debug("Sleeping");
            }
            try {
                // The cast to long happens before multiplying, so a large updateSecs cannot
                // overflow int milliseconds.
                Thread.sleep((long) updateSecs * 1000L);
            } catch (InterruptedException is) {
            }
            int status = c.getStatus();
            if (log.isDebugEnabled()) {
                log.debug("Wakeup, status = " + status);
            }
            if (status == Coordinator.STATUS_RUNNING) {
                if (log.isDebugEnabled()) {
                    log.debug("running, getting stats");
                }
                TestRunInfo tr = c.getTestStats();
                if (tr != null && statusOut != null) {
                    Date now = new Date();
                    statusOut.println(sdf.format(now) + " " + tr.status());
                    statusOut.flush();
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("not running anymore");
                }
                break;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("ending test");
        }
        // The test is ended before the final statistics are read, so the counts below are the
        // totals after the run has stopped.
        c.endTest(false);
        TestRunInfo tr = c.getTestStats();
        if (log.isDebugEnabled()) {
            log.debug("ended test with tri " + tr);
        }
        if (tr != null) {
            if (statusOut != null) {
                Date d = new Date();
                if (c instanceof TestCoordinator) {
                    TestRunHistory testRunHistory = ((TestCoordinator) c).getTestRunHistory();
                    statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.82",
                            new Object[] { d.toString(), name, testRunHistory.getPassingCount(), testRunHistory.getFailedCount(),
                                    testRunHistory.getAbortCount(), testRunHistory.getErrorCount() }));
                } else {
                    // The pass count is derived as executions minus failures and error events. For
                    // example, 10 node executions with 2 failures and 1 error event report 7
                    // passed.
                    statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.67", new Object[] { d.toString(),
                            name, tr.getNodeExecs() - (tr.getNodeFails() + c.getErrorEventListSize()), tr.getNodeFails(),
                            c.getErrorEventListSize() }));
                }
            }
            // Failure details are printed after the totals whenever any node failed.
            if (statusOut != null && tr.getNodeFails() > 0) {
                statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.68"));
                statusOut.println(c.makeMessageFromErrorEvents());
            }
        }
        // The finished coordinator is removed from the shared list. When it was the last one in
        // Standalone mode, the JVM exits with 0 here, whatever this test's result was.
        if (cList != null) {
            cList.remove(c);
            if (cList.size() == 0) {
                // time to wrap it up?
                if (statusOut != null) {
                    statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.69"));
                }
                if (mode == ExecutionMode.Standalone) {
                    System.exit(0);
                }
            }
        }
        if (statusOut != null) {
            statusOut.println(ModuleLegacy.resources.get("trunner.endedMsg"));
        }
        // write the html report if requested

        if (!StrUtil.isEmpty(htmlReportPath) && tel != null) {
            ErrorReportGenerator generator = new ErrorReportGenerator(HISTORY_REPORT_XSL_PATH);
            generator.writeReport(tel.getTestEndedEvent(), tel.getNodeHistoryEvent(), tel.getCycleHistoryEvents(), htmlReportPath);
        }
        // The listener is always removed once the portal URL has been built, so a reused
        // coordinator does not keep feeding it events.
        if (tel != null) {
            ErrorReportGenerator generator = new ErrorReportGenerator(c);
            String cycleHostoryXml = generator.concatHistoryEvents(tel.getCycleHistoryEvents());
            portalMonitorUrl = TestAuditor.generatePortalMonitorURL(cycleHostoryXml);
            c.removeTestEventListener(tel);
        }

        if (!StrUtil.isEmpty(portalMonitorUrl)) {
            log.info(ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4"));
            log.info(portalMonitorUrl);
            System.out.println(ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4"));
            System.out.println(portalMonitorUrl);
        }

        // The result is 1 (TEST_FAILED) only when a test error event fired. Node failures alone
        // still return 0.
        if (c.hasTestErrorFired()) {
            if (statusOut != null) {
                statusOut.println(c.makeMessageFromErrorEvents());
            }
            return TEST_FAILED;
        }
        return 0;
    }

    private static int badParamExit(ExecutionMode mode, String message) {
        usage();
        return exit(mode, 255, message);
    }

    /**
     * This ends whichever suite or coordinator this process staged. It is used by both main and
     * the shutdown hook.
     */
    private void shutdown() {
        log.info(ModuleLegacy.resources.get("trunner.stopCalled"));
        try {

            if (stagedSuite != null) {
                stagedSuite.endTest(true);
            }
            if (coordinator != null) {
                coordinator.endTest(true);
            }
            // A one second pause after ending the test gives remote engines time to stop.
            Thread.sleep(1000); // allow for a grace period to keep shutdown from being too abrupt

        } catch (Exception e) {
            log.error(ModuleLegacy.resources.get("trunner.errorStopping") + " " + e);
        }
    }

    /**
     * In Standalone mode this prints a summary and calls System.exit, so it never returns. Only
     * Embedded mode returns the result to the caller.
     */
    protected static int exit(ExecutionMode mode, int result, String message) {
        if (message != null) {
            System.err.println(message);
        }

        if (mode == ExecutionMode.Standalone) {
            StringBuilder sb =
                    new StringBuilder(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.57",
                            new Object[] { result }));
            // The summary wording follows the code ranges: 0, 1, 2 to 250 (failed-test counts),
            // and above 250 (error codes 252, 254, 255).
            if (result == 0) {
                sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.58"));
            } else if (result == 1) {
                sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.59"));
            } else if (result > 1 && result <= MAX_FAILED_TESTS_EXIT_CODE) {
                sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.60"));
            } else if (result > MAX_FAILED_TESTS_EXIT_CODE) {
                sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.61"));
            }
            sb.append(")");
            System.out.println(sb);
            System.exit(result);
        }
        System.out.println("Exec mode not Standalone, was told that the exit code should be " + result);
        return result;
    }

    /*
     * Gets the coordinator resources available to the current user.
     */
    private static List<IResource> getAvailableCoordinatorResources(ModelArchive mar, Project project) throws RemoteException,
            TestDefException {
        // Runtime failures are wrapped as TestDefException, while remote and definition exceptions
        // pass through unchanged.
        try {
            return getAvailableResources(mar, project, IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
        } catch (RuntimeException e) {
            throw new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        } catch (Exception e) {
            if (e instanceof RemoteException) {
                throw (RemoteException) e;
            }
            if (e instanceof TestDefException) {
                throw (TestDefException) e;
            }
            throw new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        }
    }

    // Returns the resources of the given type available to the current user; if none are assigned directly,
    // they are taken from the granted resource groups using the project's or the MAR's configuration.
    public static List<IResource> getAvailableResources(ModelArchive mar, Project project, IResource.ResourceTypes resourceType)
            throws Exception {
        ModelArchiveInfo marInfo = mar.getMARInfo();
        List<IResource> resources = LisaSecurityManager.getCurrentUserResourcesByType(resourceType, true);
        // A null list means the user has no resources of this type assigned directly. They are
        // then taken from the granted resource groups, and a configuration from the project or the
        // MAR is used when one can be found.
        if (resources == null) {
            Configuration configuration = project == null ? null : project.getActiveConfig();
            if (project == null) {
                String projectRoot = marInfo.getProjectRoot();
                // if there is no project then look at the deployment parameters in the mar file for a
                // configuration file
                String config = marInfo.getDeploymentParameter("Configuration");
                if (config == null) {
                    // With no "Configuration" deployment parameter, the default is
                    // <projectRoot>/Configs/project.config. This is overridden only if the
                    // archived lisa.project names an ActiveConfig that contains a project-root
                    // placeholder.
                    config = (projectRoot == null ? "" : projectRoot + File.separator) + "Configs" + File.separator
                             + "project.config";
                    // in case the project is a lisa project then lookup the active
                    // config name
                    InputStream projectStream =
                            mar.openEntry(marInfo.getProjectRoot() + File.separator + "lisa.project");
                    Document doc = null;
                    try {
                        doc = projectStream != null ? XMLUtils.openXMLDoc(projectStream) : null;
                    } catch (SAXException e) {
                        log.error("Unable to open project file: " + marInfo.getProjectRoot() + File.separator
                                  + "lisa.project" + ". error: " + e.getMessage());
                        throw e;
                    }
                    if (doc != null) {
                        Element docRoot = doc.getDocumentElement();
                        String activeConfigFile = XMLUtils.findChildGetItsText(docRoot, "ActiveConfig");
                        if (activeConfigFile != null
                            && (activeConfigFile.contains("{{LISA_PROJ_ROOT}}") || activeConfigFile
                                    .contains("{{LISA_RELATIVE_PROJ_ROOT}}"))) {
                            // Backslashes are doubled in both the path and the project root, the
                            // placeholder is substituted, and then the doubles are collapsed back.
                            // The net result is a literal substitution of the root for the
                            // placeholder.
                            String escapedPath = StringUtils.replace(activeConfigFile, "\\", "\\\\");
                            String replacement =
                                    StringUtils.replace(projectRoot == null ? "" : projectRoot, "\\", "\\\\");
                            if (replacement != null) {
                                if (activeConfigFile.contains("{{LISA_PROJ_ROOT}}")) {
                                    activeConfigFile = escapedPath.replace("{{LISA_PROJ_ROOT}}", replacement);
                                } else if (activeConfigFile.contains("{{LISA_RELATIVE_PROJ_ROOT}}")) {
                                    activeConfigFile =
                                            escapedPath.replace("{{LISA_RELATIVE_PROJ_ROOT}}", replacement);
                                }
                                activeConfigFile = StringUtils.replace(activeConfigFile, "\\\\", "\\");
                            }
                            config = activeConfigFile.trim();
                        }
                    }
                } else {
                    config = (projectRoot == null ? "" : projectRoot + File.separator) + config;
                }
                // MAR entries are looked up with forward slashes, so a config path built with "\"
                // separators still resolves.
                config = StringUtils.replace(config, "\\", "/");
                // allow for cases where different jar files use either "\" or "/"
                if (log.isDebugEnabled()) {
                    log.debug("try to retrieve the properties from the configuration file: " + config + " from the mar file");
                }
                InputStream configStream = mar.openEntry(config);
                // If the config entry is not in the MAR, configuration stays null for projectless
                // archives and the group lookup runs without one.
                if (configStream != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("the configuration file: " + config + " is found in the mar file");
                    }
                    ParameterList configParams = new ParameterList();
                    configParams.readPropertyStream(configStream);
                    configuration = new Configuration(marInfo.getDeploymentParameter("Configuration"), configParams);
                }
            }
            resources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(resourceType, configuration, false);
        }
        return resources;
    }
}
