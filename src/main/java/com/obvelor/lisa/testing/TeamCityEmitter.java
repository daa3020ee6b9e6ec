/*
 * Turns test events into TeamCity service messages printed on standard output, one ##teamcity[...]
 * line each, all tagged with a flow id generated per emitter. testEvent maps suite start and
 * finish to testSuiteStarted and testSuiteFinished, and each staged test to testStarted. Failures
 * become testFailed followed by testFinished, and skips become testIgnored. Start times keyed by
 * run id give each finished test its duration, and the last abend, abort or definition-error text
 * becomes the details of the next failure.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TeamCityEmitter implements TestEventListener {

    /**
     * Keyed by staging uid, or by short description when the event has none. Entries are removed
     * when the test finishes, so a run id with no recorded start reports duration -1.
     */
    private Map<String, Long> runIdTostartTime = new ConcurrentHashMap<String, Long>();
    /**
     * Already escaped when stored; it is consumed by the next failed or aborted test and reset to
     * empty after each finished test.
     */
    private String lastFailureMessage = "";
    /**
     * Sent as flowId on every message so that this emitter's lines can be told apart from other
     * flows interleaved on the same output.
     */
    private final String UID = GUID.newGUID();
    private static Log logger = LogFactory.getLog(TeamCityEmitter.class);

    // the event ids handled in testEvent
    public static final int[] eventFilter = TestEvent.makeFilterGetOnly(new int[] {TestEvent.EVENT_ABEND, TestEvent.EVENT_ABORT,
            TestEvent.EVENT_TESTDEFERROR, TestEvent.EVENT_SUITE_STARTING, TestEvent.EVENT_SUITE_SKIPPED, TestEvent.EVENT_SUITE_FINISHED,
            TestEvent.EVENT_SUITE_TESTSTAGED, TestEvent.EVENT_SUITE_TESTNOTSTAGED, TestEvent.EVENT_SUITE_TESTABORTED,
            TestEvent.EVENT_SUITE_TESTFAILED, TestEvent.EVENT_SUITE_TESTPASSED, TestEvent.EVENT_TEST_NOT_ACTIVE});

    /**
     * Assist in outputting information to TeamCity in TeamCity gloss
     */
    public TeamCityEmitter() {
        super();
    }

    public void error(String text, String err) {
        emit(String.format("##teamcity[message text='%s' errorDetails='%s' status='ERROR'  flowId='%s']", escape(text), escape(err), UID));
    }

    public void normal(String text) {
        emit(String.format("##teamcity[message text='%s' status='NORMAL'  flowId='%s']", escape(text), UID));
    }

    public void warning(String text) {
        emit(String.format("##teamcity[message text='%s' status='WARNING'  flowId='%s']", escape(text), UID));
    }

    public void failure(String text) {
        emit(String.format("##teamcity[message text='%s' status='FAILURE'  flowId='%s']", escape(text), UID));
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    public void testEvent(TestEvent e) throws Exception {
        // runId ties a test's start to its finish. runName starts as the escaped test-run name
        // used by the suite-level messages, and is replaced by the escaped long description for
        // test-level ones.
        String runId = e.getStagingUid() == null ? e.getShortDesc() : e.getStagingUid();
        String runName = escape(e.getTestRun());
        if (logger.isDebugEnabled())
            logger.debug("EVENT: " + e.getEvent() + " run " + runId + " " + e.toString(true));
        switch (e.getEventId()) {
        	//capture details of the last failure
            case TestEvent.EVENT_ABEND:
            case TestEvent.EVENT_TESTDEFERROR:
            case TestEvent.EVENT_ABORT:
                lastFailureMessage = escape(e.getLongDesc()); // this is where we expect the detailed failure reason to be held
                break;

            // start of a group of tests
            case TestEvent.EVENT_SUITE_STARTING:
                emit(String.format("##teamcity[testSuiteStarted name='%s' flowId='%s']", runName, UID));
                break;
                
            // start of individual tests
            case TestEvent.EVENT_SUITE_TESTSTAGED:
            case TestEvent.EVENT_SUITE_TESTNOTSTAGED:
                runName = escape(e.getLongDesc());
                // Not-staged tests still get a start time and a testStarted line, so their later
                // finish reports a duration.
                runIdTostartTime.put(runId, e.getTimestamp().getTime());
                String msg = String.format("##teamcity[testStarted name='%s' flowId='%s']", runName, UID);
                emit(msg);
                break;

            // test failed, get the failure message, link a portal monitor URL if we have one
            case TestEvent.EVENT_SUITE_TESTFAILED:
            case TestEvent.EVENT_SUITE_TESTABORTED:
                runName = escape(e.getLongDesc());
                // The message attribute stays empty and the failure text goes into details. When a
                // portal monitor URL can be derived from that text, a resource-labelled line with
                // the URL is escaped and placed before it.
                String shortMsg = "";
                String longMsg = lastFailureMessage;
                String portalMonitorUrl = TestAuditor.generatePortalMonitorURL(lastFailureMessage);
                if (StrUtil.isNotEmpty(portalMonitorUrl))
                    longMsg = escape(String.format("%s\n%s\n\n", ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4"), portalMonitorUrl)) + longMsg;

                msg = String.format("##teamcity[testFailed name='%s' message='%s' details='%s' flowId='%s']", runName, shortMsg, longMsg, UID);
                emit(msg);
                //fall through;
                
            // end of individual tests 
            // failed tests come here after going through the handler above
            case TestEvent.EVENT_SUITE_TESTPASSED:
                runName = escape(e.getLongDesc());
                // Reached directly for passes and by fall-through after testFailed, so a failed
                // test also gets testFinished. For example, a start at 1000 ms and an event at
                // 1250 ms give duration 250.
                Long started = runIdTostartTime.remove(runId);
                long duration = started == null ? -1 : e.getTimestamp().getTime() - started;
                msg = String.format("##teamcity[testFinished name='%s' duration='%d' flowId='%s']", runName, duration, UID);
                emit(msg);
                lastFailureMessage = "";

                break;

            // test suite (scenario) is complete
            case TestEvent.EVENT_SUITE_FINISHED:
                // Uses the test-run name, not the long description, matching the name sent with
                // testSuiteStarted.
                emit(String.format("##teamcity[testSuiteFinished name='%s' flowId='%s']", runName, UID));
                break;

            // test marked as not to be run
            case TestEvent.EVENT_SUITE_SKIPPED:
            case TestEvent.EVENT_TEST_NOT_ACTIVE:
                msg = String.format("##teamcity[testIgnored name='%s' message='ignored' flowId='%s']", escape(e.getLongDesc()), UID);
                emit(msg);
                break;

            default:
            	// Any other id only logs a warning, and nothing is emitted.
            	logger.warn("Unexpected or not dealt with event in TeamCityEmitter: "+e);
                break;
        }

    }

    /**
     * Reports an exception as an ERROR message whose errorDetails is the stack trace, one frame
     * per line, with those newlines escaped to |n.
     */
    public void logException(Exception e) {
        StackTraceElement traceElements[] = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : traceElements)
            sb.append(element.toString()).append("\n");
        String msg = String.format("##teamcity[message text='%s' errorDetails='%s' status='ERROR' flowId='%s']", escape(e.getMessage()), escape(sb.toString()), UID);
        emit(msg);
    }

    /**
     * Prints to standard output, where the TeamCity build agent reads service messages; the debug
     * log gets a copy.
     */
    private void emit(String message) {
        System.out.println(message);
        if (logger.isDebugEnabled())
            logger.debug(message);
    }

    /**
     * Applies TeamCity's bar escaping, with null becoming empty. The bar itself is doubled first,
     * so bars added by later steps are not doubled again. For example, it's [x] becomes it|'s
     * |[x|], and a line break becomes |n. A backslash followed by u turns into |0x.
     */
    private static String escape(String s) {
        if (s == null)
            return "";
        s = s.replace("|", "||");
        s = s.replace("'", "|'");
        s = s.replace("[", "|[");
        s = s.replace("]", "|]");
        s = s.replace("\n", "|n");
        s = s.replace("\r", "|r");
        s = s.replace("\\u", "|0x");
        return s;
    }

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; 
}
