package com.obvelor.lisa.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.TestEvent;

import java.util.Arrays;

import org.junit.Test;

/**
 * The BeanShell script step (ScriptNode) and the output log step (TestNodeLogger).
 */
public class ScriptAndLogStepsTest {

    private static StepRun run(String base) throws Exception {
        StepRun r = StepRun.load("script-and-log.tst");
        r.ts.setStateValue("base", base);
        return r.run();
    }

    @Test
    public void scriptResultAndStateFlowIntoTheLoggerStep() throws Exception {
        StepRun r = run("20");
        assertEquals(Arrays.asList("compute", "say", "end"), r.steps);
        assertEquals("40", r.ts.getStateValue("doubled"));
        assertEquals("sum=21", r.ts.getNodeResponse("compute"));
        assertEquals("doubled is 40", r.ts.getNodeResponse("say"));
        assertTrue(r.eventText(22).contains("doubled is 40"));
        // the script's security manager is gone once no script runs (a later JDBC step to an
        // embedded Derby would otherwise be refused)
        assertNull(System.getSecurityManager());
    }

    @Test
    public void scriptErrorsAndTestLevelAssertionsChooseTheNextStep() throws Exception {
        StepRun r = run("twenty");
        assertEquals(Arrays.asList("compute", "scriptError", "fail"), r.steps);
        assertEquals("bad base twenty", r.ts.getNodeResponse("scriptError"));

        // the assertion under the test case itself applies to every step
        r = run("-5");
        assertEquals(Arrays.asList("compute", "fail"), r.steps);
        assertEquals("sum=-4", r.ts.getNodeResponse("compute"));
        assertTrue(r.eventText(16).get(0).startsWith("[GLOBAL]"));
    }

    @Test
    public void theScriptAbortHelperLogsItsMessage() throws Exception {
        StepRun r = StepRun.load("script-and-log.tst");
        r.ts.setStateValue("base", "7");
        AbortStep.failTestAborted(r.ts, "aborted at {{base}}");
        boolean logged = false;
        for (TestEvent e : r.events) {
            logged |= e.getEventId() == TestEvent.EVENT_LOGMSG && "aborted at 7".equals(e.getShortDesc());
        }
        assertTrue(logged);
    }
}
