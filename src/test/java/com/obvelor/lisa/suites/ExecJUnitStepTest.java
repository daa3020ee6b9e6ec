package com.obvelor.lisa.suites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "Execute JUnit Test" step inside a test case: it runs the named JUnit class and goes on to
 * its next step, or to its failure step when a JUnit test fails.
 */
public class ExecJUnitStepTest {

    /** A JUnit 4 class the step runs. */
    public static class Passing {
        @Test
        public void adds() {
            assertEquals(4, 2 + 2);
        }
    }

    /** A JUnit 3 class whose test fails. */
    public static class Failing extends junit.framework.TestCase {
        public void testSubtracts() {
            assertEquals("expected failure", 1, 2 - 2);
        }
    }

    @BeforeClass
    public static void home() throws Exception {
        SuiteFixture.home();
    }

    /** Runs junit-step.tst with the step pointed at the class; returns the steps executed. */
    private static List<String> run(Class<?> junitClass, TestExec[] exec) throws Exception {
        String xml;
        try (InputStream in = ExecJUnitStepTest.class.getResourceAsStream("junit-step.tst")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The placeholder takes the binary class name plus ".class", e.g.
        // "com.obvelor.lisa.suites.ExecJUnitStepTest$Passing.class".
        xml = xml.replace("${class}", junitClass.getName() + ".class");
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, "junit-step.tst"), null);
        tc.prepare();
        TestExec ts = new TestExec(tc, "RUN", null, 1, 0);
        // Filled by the event listener and guarded by itself, since events may arrive on another
        // thread.
        final List<String> steps = new ArrayList<String>();
        ts.getTestEventMgr().addListener(new TestEventListener() {
            public void testEvent(TestEvent event) {
                if (event.getEventId() == TestEvent.EVENT_NODEEXEC) {
                    synchronized (steps) {
                        steps.add(event.getShortDesc());
                    }
                }
            }
        }, new int[0], true);
        tc.executeTest(ts);
        // exec is an out-parameter: the caller gets the TestExec, to read node responses alongside
        // the returned steps.
        exec[0] = ts;
        return steps;
    }

    @Test
    public void runsAJUnitClassAndFailsOnItsFailures() throws Exception {
        TestExec[] ts = new TestExec[1];
        assertEquals(Arrays.asList("junit", "end"), run(Passing.class, ts));
        String out = String.valueOf(ts[0].getNodeResponse("junit"));
        // The step's response is the JUnit text runner's summary.
        assertTrue(out, out.contains("OK (1 test)"));

        // A failing JUnit test sends the step to fail instead of end, and the response holds the
        // assertion message.
        assertEquals(Arrays.asList("junit", "fail"), run(Failing.class, ts));
        out = String.valueOf(ts[0].getNodeResponse("junit"));
        assertTrue(out, out.contains("expected failure") && out.contains("FAILURES!!!"));
    }
}
