/*
 * Checks the junitlisa ant task in two ways. One test runs it against an empty LISA home and reads
 * the XML report of the forked JVM. The other checks which nested elements, settings, and missing
 * inputs the task refuses. task() wires a task to a project and initialises it before any setter
 * is called.
 */
package com.obvelor.lisa.suites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.ant.JUnitLisaTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.junit.Test;

/**
 * The ant task junitlisa: it forks the JUnit runner on JUnitRunLISA and hands it the LISA
 * command line in the lisa.TestSuiteCmdLine system property.
 */
public class JUnitLisaTaskTest {

    private static JUnitLisaTask task(Project p) throws Exception {
        JUnitLisaTask t = new JUnitLisaTask();
        t.setProject(p);
        // init runs after setProject, so the task has a project to work with during
        // initialisation.
        t.init();
        return t;
    }

    /** The value of a property that the forked runner's XML report lists. */
    private static String property(String report, String key) {
        String start = "<property name=\"" + key + "\" value=\"";
        int i = report.indexOf(start);
        // Returns null when the property is missing. The value is cut at the next quote and stays
        // XML-escaped.
        return i < 0 ? null : report.substring(i + start.length(), report.indexOf('"', i + start.length()));
    }

    @Test
    public void forksTheRunnerWithTheLisaCommandLine() throws Exception {
        File home = Files.createTempDirectory("lisa-home-ant").toFile();
        File results = new File(home, "results");
        results.mkdirs();
        Project p = new Project();
        p.init();
        JUnitLisaTask t = task(p);
        t.setLisaHome(home.getPath());
        t.setTest("tests/a.tst");
        t.setSuite("my suites/all.ste");
        t.setRegistry("tcp://localhost:2010/Registry");
        t.setUser("bob");
        t.setPassword("secret");
        t.setToDir(results);
        t.setErrorProperty("lisa.error");
        // Saved because execute also sets LISA_HOME in this JVM; the finally block restores it or
        // clears it.
        String lisaHome = System.getProperty("LISA_HOME");
        try {
            t.execute();
        } finally {
            // the task sets LISA_HOME in this JVM too
            if (lisaHome == null) {
                System.clearProperty("LISA_HOME");
            } else {
                System.setProperty("LISA_HOME", lisaHome);
            }
        }

        // the forked JVM starts, gets the LISA command line and runs JUnitRunLISA, whose classes
        // this empty LISA_HOME lacks
        File xml = new File(results, "TEST-com.obvelor.lisa.testing.JUnitRunLISA.xml");
        String report = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The test and the default stage are joined by &run=. The suite is quoted because its path
        // has a space. Both & and the quotes appear escaped as they are in the XML report.
        assertEquals("-1 tests/a.tst&amp;run={{LISA_HOME}}/defaults/Run1User1Cycle.stg -s &quot;my suites/all.ste&quot;"
                + " -m tcp://localhost:2010/Registry -u bob -p secret", property(report, "lisa.TestSuiteCmdLine"));
        assertEquals(home.getPath(), property(report, "LISA_HOME"));
        // The empty home lacks the runner's classes, so the forked run fails to load them.
        assertTrue(report, report.contains("ClassNotFoundException"));
        // That failure sets the configured error property to "true".
        assertEquals("true", p.getProperty("lisa.error"));
    }

    @Test
    public void refusesOtherTestsAnInProcessRunAndARunWithoutLisaHomeOrTests() throws Exception {
        // This task has no LISA_HOME, so validate fails on that first.
        JUnitLisaTask t = task(new Project());
        try {
            t.addTest(new JUnitTest("some.Test"));
            fail("nested <test> accepted");
        } catch (BuildException expected) {
        }
        try {
            t.createBatchTest();
            fail("nested <batchtest> accepted");
        } catch (BuildException expected) {
        }
        try {
            t.setFork(false);
            fail("fork=false accepted");
        } catch (BuildException expected) {
        }

        // A suite is set, so the later failure can only come from the missing home.
        t.setSuite("all.ste");
        try {
            t.validate();
            fail("ran without a LISA_HOME");
        } catch (BuildException expected) {
        }

        Project p = new Project();
        // Here LISA_HOME comes from a project property but no test or suite is given, so validate
        // fails for lack of anything to run.
        p.setProperty("LISA_HOME", Files.createTempDirectory("lisa-home-ant").toString());
        try {
            task(p).validate();
            fail("ran with nothing to run");
        } catch (BuildException expected) {
        }
    }
}
