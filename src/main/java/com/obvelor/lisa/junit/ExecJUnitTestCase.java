/*
 * Runs a JUnit 3 or JUnit 4 test, chosen by a string that may hold property references, as a test
 * step and reports its outcome through the run's events. execute resolves the string, makeTest
 * turns it into a TestSuite from a .class name or file, a directory of compiled classes or a
 * script result, and execTestCase runs that suite with a printer writing into a byte buffer. The
 * buffer and the JUnit TestResult are instance state, reset at the start of each execute and read
 * afterwards for the step response and the pass/fail decision. initialize and writeSubXML read and
 * write the same three XML children.
 */
package com.obvelor.lisa.junit;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Execute a JUnit Test Case
 * 
 */

@Step(nameKey = "com.obvelor.lisa.junit.ExecJUnitTestCase.name", descriptionKey = "com.obvelor.lisa.junit.ExecJUnitTestCase.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "externalNodes", controller = ExecJUnitTestController.CLASS, editor = "com.obvelor.lisa.junit.ExecJUnitTestEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.junit", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.junit.lg")
public class ExecJUnitTestCase extends TestNode implements PropertyUser, StepWithErrorHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    public static final String DEFAULT_STEP_NAME = ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.0", new String[0]);

    @NonNls
    private static final String TESTCASE = "testCase";
    @NonNls
    private static final String PARENT_DIR = "parentDir";
    @NonNls
    private static final String ONFAILURE = "onFailure";
    @NonNls
    private static final String REGEX_DOT = "\\.";
    private String parentDir;
    private String testCase;
    private String onError;
    /**
     * Null until execTestCase builds it, so getTestResult returns null before the first run or
     * after a run whose test could not be built.
     */
    private TestResult result;

    /**
     * Holds the printed JUnit report and is reused across runs, so execute must reset it first or
     * the previous run's text would prefix the new response.
     */
    private ByteArrayOutputStream respBuffer = new ByteArrayOutputStream(512);

    private static Log LOGGER = LogFactory.getLog("com.obvelor.lisa.junit.ExecJUnitTestCase");

    public ExecJUnitTestCase() {
        // Default failure policy handed to raiseNodeFailedEvent; initialize replaces it with
        // whatever the XML holds.
        onError = "abort";
    }

    public String getTypeName() {
        return ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.4", new String[0]);
    }

    public String generateName() {
        StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
        if (!StringUtils.isEmpty(testCase)) {
            // Splits on dots, backslashes and slashes and keeps the second-to-last segment, so
            // "com/foo/MyTest.class" gives [com, foo, MyTest, class] and appends "MyTest"; with no
            // separator the whole value is used.
            String[] parsed = testCase.split("[\\.\\\\\\/]");
            String leaf = parsed.length > 1 ? parsed[parsed.length - 2] : testCase;
            buf.append(" ").append(leaf);
        }
        return buf.toString();
    }

    public String getTestCase() {
        return testCase;
    }

    public void setTestCase(String testCase) {
        this.testCase = testCase;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    /**
     * Calls TestSuite for a TestCase execution. Status result is set based on the result statistics
     */
    public void execute(TestExec ts) throws TestRunException {
        // Clearing both before the run keeps a failure in makeTest from leaving the previous run's
        // report or result in place.
        respBuffer.reset();
        result = null;
        String tc = ts.parseInState(testCase);
        try {
            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, tc, false);
            ts.raiseEvent(TestEvent.EVENT_REQUEST, name, tc, false);

            long s = System.currentTimeMillis();
            // The measured time covers building the suite as well as running it, so class loading
            // and script evaluation are included.
            execTestCase(ts);
            long exec = System.currentTimeMillis() - s;

            ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);

            boolean worked = didWork();
            String msg = getResultMsg();

            ts.setLastResponse(msg);

            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, msg, false);
            // Failed or errored JUnit tests raise a node failure with the configured onError
            // policy, while exceptions from building or running the suite land in the catch block
            // as a test run error instead.
            if (!worked) {
                raiseNodeFailedEvent(ts, getOnError(), name, msg, null, false);
            }
        } catch (Exception ex) {
            String msg = ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.6", new String[] { tc });
            String bigMsg = LisaException.exceptionToString(msg, name, ex.getMessage(), ex, true);
            ts.setLastResponse(bigMsg);
            ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, name, bigMsg);
        }
    }

    /*
     * Inspects junit result to see if any failures/errors reported or not
     */
    private boolean didWork() {
        return result.wasSuccessful();
    }

    /*
     * sets up and executes the junit test case, printing the results into the response buffer
     */
    private void execTestCase(TestExec ts) throws ClassNotFoundException, EvalError, IOException, TestDefException {
        String tcClass = ts.parseInState(testCase);

        Test test = makeTest(ts, tcClass);

        result = new TestResult();

        PrintStream ps = new PrintStream(respBuffer);

        ResultPrinter rp = new ResultPrinter(ps);
        // As a listener the printer writes per-test progress while test.run executes; print then
        // appends the summary with the measured run time.
        result.addListener(rp);

        long startTime = System.currentTimeMillis();
        test.run(result);
        long endTime = System.currentTimeMillis();
        long runTime = endTime - startTime;

        rp.print(result, runTime);

        // Flushing ensures everything printed has reached respBuffer before getResultMsg reads it.
        ps.flush();
    }

    /**
     * Make a Test to execute given a classname or suitename, etc.
     * 
     * @param ts
     * @param tcase
     * @return a junit test
     * @throws ClassNotFoundException
     * @throws EvalError
     * @throws IOException
     * @throws TestDefException
     */
    public static TestSuite makeTest(TestExec ts, String tcase) throws ClassNotFoundException, EvalError, IOException, TestDefException {
        // Checks go in order: a .class suffix, a .jar suffix, an existing directory, then a string
        // holding property references that is evaluated as a script; anything else ends in a
        // TestDefException.
        if (tcase.endsWith(".class")) {

            return doClassSelection(tcase);

        } else if (tcase.endsWith(".jar")) {
            return doJarSelection(tcase);
        } else if (new File(tcase).isDirectory()) {
            return doDirSelection(tcase, ts);
        }
        if (TestExec.hasState(tcase)) {
            // A returned suite is used as is, while any other Test is replaced by a new TestSuite
            // built from its class, not from the returned instance.
            Test test = (Test) ScriptExecHandler.executeScript(ts, tcase);
            if (test instanceof TestSuite) {
                return (TestSuite) test;
            } else {
                return new TestSuite(test.getClass());
            }
        }
        // Values containing path separators get a different message key from bare names.
        if (tcase != null && (tcase.contains("/") || tcase.contains("\\"))) {
            throw new TestDefException(ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.7", new String[] { tcase }), new IllegalArgumentException());
        }
        throw new TestDefException(ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.8", new String[] { tcase }), new IllegalArgumentException());
    }

    private static TestSuite doDirSelection(String dirname, TestExec ts) throws IOException {

        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

        final Object projectRoot = ts.getStateValue("LISA_RELATIVE_PROJ_ROOT");
        // The suite is named by the directory path converted against the project root held in
        // state, or against null when no root is set.
        TestSuite junitSuite = new TestSuite(ProjectManager.convertPathToPropertyString(dirname, projectRoot != null ? projectRoot.toString() : null));

        if (!(currentClassLoader instanceof HotDeployClassLoader)) {
            throw new IOException(ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.9", new String[0]));
        }
        HotDeployClassLoader hdcl = (HotDeployClassLoader) currentClassLoader;
        Set<File> candidates = new HashSet<File>();
        Set<Class> junit3testCases = new HashSet<Class>();
        StreamHelp.loadDirectory(candidates, new File(dirname), ".class");
        if (candidates.size() == 0) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.10", new String[] { dirname }));
        }
        URL url = new File(dirname).toURI().toURL();
        // Let the HotDeployClassLoader load classes from the dir
        if (!Arrays.asList(hdcl.getURLs()).contains(url)) {
            hdcl.addURL(url);
        }
        for (File f : candidates) {
            String className = fqpnToClassName(f, dirname);
            cat.debug("Attempting to load " + className);
            try {
                Class clazz = hdcl.loadClass(className);
                if (Modifier.isAbstract(clazz.getModifiers()))
                    continue;
                // JUnit 3 suites and test cases are collected, JUnit 4 classes are added directly
                if (TestSuite.class.isAssignableFrom(clazz)) {
                    cat.debug("will try to add junit.framework.TestSuite " + clazz.getName());
                    junit3testCases.add(clazz);
                } else if (TestCase.class.isAssignableFrom(clazz)) {
                    cat.debug("will try to add junit.framework.TestCase " + clazz.getName());
                    junit3testCases.add(clazz);
                } else {
                    Method[] methods = clazz.getMethods();
                    // Only public methods are checked; the first one annotated with org.junit.Test
                    // adds the class once and ends the scan, and classes with no such method are
                    // left out.
                    for (Method m : methods) {
                        if (m.getAnnotation(org.junit.Test.class) != null) {
                            cat.debug("will try to add @Test enabled  " + clazz.getName());
                            junitSuite.addTest(new JUnit4TestAdapter(clazz));
                            break;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // A class that fails to load is logged and skipped, so the rest of the directory
                // still runs.
                cat.error("ClassNotFound ?? unexpected...", e);
            }
        }
        // JUnit 3 classes are added after the loop, also through JUnit4TestAdapter; as they come
        // from a HashSet their order is not fixed.
        for (Class tc : junit3testCases) {
            junitSuite.addTest(new JUnit4TestAdapter(tc));
        }
        return junitSuite;
    }

    /**
     * Turns a class file path under dirname into a class name by putting both absolute paths in
     * dotted form and removing the directory prefix. For dirname "/work/classes" and file
     * "/work/classes/com/foo/MyTest.class", ".work.classes.com.foo.MyTest.class" loses
     * ".work.classes", then its leading dot, then ".class", giving "com.foo.MyTest".
     */
    private static String fqpnToClassName(File f, String dirname) {
        String filename = f.getAbsolutePath();
        if (!filename.endsWith(".class")) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.11", new Object[] { f }));
        }
        filename = filename.replace("\\", "/");
        filename = filename.replace("/", ".");
        dirname = new File(dirname).getAbsolutePath().replace("\\", "/");
        dirname = dirname.replace("/", ".");
        String className = filename.replaceFirst(dirname, "");
        className = className.replaceFirst(REGEX_DOT, "");
        className = className.substring(0, className.length() - ".class".length());
        return className;
    }

    private static TestSuite doJarSelection(String jfqJrFilename) {
        throw new RuntimeException(ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.12", new String[0]));
    }

    /**
     * Loads and initializes the class through Environment's class loader, then prefers its public
     * suite() method, wrapping a non-suite Test in a new TestSuite. Without suite() the class is
     * adapted as JUnit 4 and kept if that yields any test; an inaccessible or throwing suite(), or
     * a zero-count adapter, falls back to new TestSuite(class).
     */
    private static TestSuite doClassSelection(String tcase) throws ClassNotFoundException {
        // it could be an unclassed filename or a class name, so we try to convert FS to classname
        tcase = unClassify(tcase);

        // load the test class using our app's env classloader
        Class typClass = Class.forName(tcase, true, Environment.getClassLoader());

        try {
            // see if the test class has a suite() method
            Method m = typClass.getMethod("suite");
            Object[] noArgs = new Object[0];
            // For a static suite() the receiver passed to invoke is ignored.
            Test test = (Test) m.invoke(typClass, noArgs);

            LOGGER.info("Target class has a suite() method, we invoked that and will run " + test);
            if (test instanceof TestSuite) {
                return (TestSuite) test;
            } else {

                TestSuite sweet = new TestSuite();
                sweet.addTest(test);
                return sweet;
            }
        } catch (IllegalAccessException e) {
            return commonExceptionReturn(tcase, typClass);
        } catch (NoSuchMethodException e) {
            final TestSuite suite = new TestSuite();
            suite.addTest(new JUnit4TestAdapter(typClass));
            return suite.testCount() > 0 ? suite : commonExceptionReturn(tcase, typClass);
        } catch (InvocationTargetException e) {
            // caused by broken test suites
            return commonExceptionReturn(tcase, typClass);
        }
    }

    private static TestSuite commonExceptionReturn(String tcase, Class typClass) {
        // the simple/standard approach
        LOGGER.info("We will run a new TestSuite(" + tcase + ".class)");
        return new TestSuite(typClass);
    }

    /**
     * When cls names an existing file, strips ".class" and tries ever longer dotted suffixes of
     * the path, returning the first that loads: "out/com/foo/MyTest.class" tries MyTest,
     * foo.MyTest, then com.foo.MyTest. If nothing loads or cls is not a file, only a trailing
     * ".class" is removed.
     */
    public static String unClassify(String cls) {
        File maybe = new File(cls);
        if (maybe.isFile()) {
            // scari logic to try to find the class from the file name
            // would fail miserably and horribly for classes in packages
            // with dots in their names, but those probably don't use FS
            // identifiers like these, so this might just work even for
            // inner classes. we do the best we can with what we get.
            if (cls.endsWith(".class")) {
                cls = cls.substring(0, cls.length() - ".class".length());
            }

            String unixStyle = cls.replace("\\", "/");
            String[] components = unixStyle.split("/");
            String fqcn = null;
            for (int i = components.length; i > 0; i--) {
                String component = components[i - 1];
                if (fqcn == null) {
                    fqcn = component;
                } else {
                    fqcn = component + "." + fqcn;
                }

                // try to find the class
                try {
                    // Passing false skips static initialization, so probing wrong names runs none
                    // of their initializers.
                    Class.forName(fqcn, false, Environment.getClassLoader());
                    return fqcn;
                } catch (ClassNotFoundException e) {
                    // keep nibbling one...
                }
            }
        }

        if (cls.endsWith(".class")) {
            return cls.substring(0, cls.length() - ".class".length());
        }
        return cls;
    }

    public String getResultMsg() {
        return respBuffer.toString();
    }

    public TestResult getTestResult() {
        return result;
    }

    public String toString() {
        return ModuleCore.resources.get("autogen.junit.ExecJUnitTestCase.str.13", new String[] { name, this.type });
    }

    /**
     * Reads the testCase, parentDir and onFailure child texts and rejects an empty testCase. A
     * TestDefException is rethrown unchanged so only other failures get wrapped with the
     * build-problem message.
     */
    public void initialize(com.obvelor.lisa.test.TestCase test, Element node) throws TestDefException {
        try {
            testCase = XMLUtils.findChildGetItsText(node, TESTCASE);
            parentDir = XMLUtils.findChildGetItsText(node, PARENT_DIR);
            onError = XMLUtils.findChildGetItsText(node, ONFAILURE);
            if (StrUtil.isEmpty(testCase))
                throw new TestDefException(name, ModuleLegacy.resources.get("test.filen.needloc", new String[0]), null);
        } catch (TestDefException def) {
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.filen.buildprob", new String[0]), ex);
        }
    }

    /**
     * Writes the same tags initialize reads, so a saved step loads back with the same values;
     * onError is stored under the onFailure tag.
     */
    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, PARENT_DIR, parentDir);
        XMLUtils.streamTagAndChild(pw, TESTCASE, testCase);
        XMLUtils.streamTagAndChild(pw, ONFAILURE, onError);
    }

    /**
     * Collects the properties referenced in each of the three settings.
     */
    public void fillAllPropertiesReferenced(Collection l) {
        PropertyUserUtils.fillGettersFromString(l, parentDir);
        PropertyUserUtils.fillGettersFromString(l, testCase);
        PropertyUserUtils.fillGettersFromString(l, onError);
    }

    /**
     * The step reads properties but sets none, so nothing is added.
     */
    public void fillAllPropertiesSet(Collection l) {
    }

}
