package com.obvelor.lisa.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ScriptAndLogStepsTest {

    @Test
    public void scriptResultAndStateFlowIntoTheLoggerStep() throws Exception {
        StepRun r = StepRun.load("script-and-log.tst", null);
        r.ts.setStateValue("base", "20");
        r.run();
        assertEquals(Arrays.asList("compute", "say", "end"), r.steps);
        assertEquals("40", r.ts.getStateValue("doubled"));
        assertTrue(r.eventText(17).contains("sum=21"));
        assertEquals("doubled is 40", r.ts.getNodeResponse("say"));
    }
}
