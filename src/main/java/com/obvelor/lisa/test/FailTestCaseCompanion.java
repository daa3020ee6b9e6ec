/*
 * Companion that fails a test case after the run when any step reported an error. At test end it
 * reads the cycle's execution history and builds a summary with one line per step error message.
 * If the history counts errors or any message was collected, it raises an abend event with the
 * test name and that summary. It always sets a long message naming the test, and the other
 * listener and XML methods do nothing.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.NodeExecHistory;
import com.obvelor.lisa.history.StepMessage;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Companion that, when the test ends, collects the errors of all steps and
 * raises an error event failing the test case if any error occurred.
 */
@Companion(
    nameKey="com.obvelor.lisa.test.FailTestCaseCompanion.name",
    descriptionKey="com.obvelor.lisa.test.FailTestCaseCompanion.description",
    moduleKey="com.obvelor.lisa.core.ModuleCore",
    category="othercomps",
    controller="com.obvelor.lisa.editor.CompactCompanionController",
    editor="com.obvelor.lisa.editor.FailTestCaseCompanionEditor")
public class FailTestCaseCompanion extends CompanionBase implements TestEventListener, Serializable{

    private static final long serialVersionUID = 8581869492789078888L;
    private boolean testCaseFailed;
    private int version = 1;

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.test.FailTestCaseCompanion");

    /** {@inheritDoc} */
    @Override
    public void initialize(
        final Element element)
        throws TestDefException {
        // No configuration is read, because the companion has no settings of its own.
        return;
    }

    /** {@inheritDoc} */
    @Override
    public void testEnded(
        final TestExec testExec)
        throws TestRunException {
        LOGGER.debug("Test ended");
        
        // Without an execution history there is nothing to check, so the test is not failed.
        final CycleExecHistory history = testExec.getModelExecHistory();
        if(history == null) {
            // no execution history available
            return;
        }
        final int errorCount = history.getErrorCount();
        // Iteration runs over a copy of the step histories taken at this point.
        final List<NodeExecHistory> nehList = new ArrayList<NodeExecHistory>(history.getStepHistories());
        
        final StringBuilder errorSummary = new StringBuilder();
        for(final NodeExecHistory neh : nehList) {
            final List<StepMessage> errors = neh.getErrors();
            for(final StepMessage sm : errors) {
                // Each line is the step name, a space and the message, so two errors give two
                // lines.
                errorSummary.append(sm.getStep().getStepName()).append(" ").append(sm.getMessage()).append("\n");
            }
        }
        
        // Either signal alone is enough: an error count with no messages still fails the test,
        // with an empty summary.
        if (errorCount > 0 || !StrUtil.isEmpty(errorSummary.toString())) {
            final String msg = ModuleCore.resources.get("autogen.test.FailTestCaseCompanion.str.1", new String[]{testExec.getTestCase().getName(), errorSummary.toString()});
            testExec.raiseEvent(TestEvent.EVENT_ABEND, ModuleCore.resources.get("autogen.test.FailTestCaseCompanion.str.0"), msg);
        }
        setLongMsg(false, ModuleCore.resources.get("autogen.test.FailTestCaseCompanion.str.2", new String[]{testExec.getTestCase().getName()}));
        
    }

    /** {@inheritDoc} */
    @Override
    public String getTypeName() throws Exception {
        return ModuleCore.resources.get("autogen.test.FailTestCaseCompanion.str.0");
    }

    /** {@inheritDoc} */
    @Override
    public void testEvent(
        TestEvent e)
        throws Exception {

    }

    /** {@inheritDoc} */
    @Override
    public void testStarting(
        TestExec testExec)
        throws TestRunException {
        LOGGER.debug("Test starting");
    }

    /** {@inheritDoc} */
    @Override
    public void writeSubXML(
        PrintWriter ps) {

    }

}
