package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.replay.InstantReplayEngine;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * The editor's Replay: the test opened into the editor model runs from its first step through
 * the step named, and the TestExec left holds the state of that run.
 */
public class InstantReplayTest {

    @Test
    public void replaysThroughTheNamedStepOnly() throws Exception {
        String tst = new File(getClass().getResource("replay.tst").toURI()).getPath();
        TestCase tc;
        try (InputStream in = StreamHelp.fileOpenerWithInfo(tst).getStream()) {
            tc = TestCaseInfo.createTestCase(in, tst, TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE));
        }
        // Replay runs only through the step named "first". The run therefore leaves "second" as
        // the next node, and b unset.
        InstantReplayEngine engine = new InstantReplayEngine(TestCaseInfo.createTestCaseInfo(tc), "first");
        engine.run();

        TestExec ts = engine.getTestExec();
        assertFalse(engine.isCanceled());
        assertEquals("1", ts.getStateValue("a"));
        assertNull(ts.getStateValue("b"));
        // The response of a step is kept under lisa.<step name>.rsp.
        assertEquals("one", ts.getStateValue("lisa.first.rsp"));
        assertEquals("second", ts.getNextNode());
    }
}
