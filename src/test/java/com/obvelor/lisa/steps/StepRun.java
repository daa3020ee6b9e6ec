package com.obvelor.lisa.steps;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a .tst resource of this package the way the runners do (TestCase.loadTestCase) and runs
 * it through a TestExec, recording the steps the engine executed and every event it raised.
 */
final class StepRun {

    final TestCase tc;
    final TestExec ts;
    final List<String> steps = new ArrayList<String>();
    /**
     * The listener records events from whatever thread raises them, so both lists are guarded by
     * events.
     */
    final List<TestEvent> events = new ArrayList<TestEvent>();

    private StepRun(TestCase tc) {
        this.tc = tc;
        this.ts = new TestExec(tc, "RUN", null, 1, 0);
        ts.getTestEventMgr().addListener(new TestEventListener() {
            public void testEvent(TestEvent event) {
                synchronized (events) {
                    events.add(event);
                    // Only events with id 15 are recorded as steps; the tests compare their short
                    // descriptions with step names.
                    if (event.getEventId() == 15) {
                        steps.add(event.getShortDesc());
                    }
                }
            }
        }, new int[0], true);
    }

    /** Loads the test case in resource {@code tst} of this package. */
    static StepRun load(String tst) throws Exception {
        String xml;
        try (InputStream in = StepRun.class.getResourceAsStream(tst)) {
            xml = new String(in.readAllBytes(), "UTF-8");
        }
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, tst), null);
        tc.prepare();
        return new StepRun(tc);
    }

    /** Runs the whole test from its first step. */
    StepRun run() {
        // steps and events keep growing, so a second run on the same StepRun appends to the first
        // run's record.
        tc.executeTest(ts);
        return this;
    }

    /** The long descriptions of the events with this id, in order. */
    List<String> eventText(int id) {
        List<String> l = new ArrayList<String>();
        synchronized (events) {
            for (TestEvent e : events) {
                if (e.getEventId() == id) {
                    l.add(e.getLongDesc());
                }
            }
        }
        return l;
    }
}
