package com.obvelor.lisa.editor.replay;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialog;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.Component;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replays the editor's test in a fresh TestExec, from its first step through the named step (or
 * to its end when no step is named), one step at a time the way the interactive test run does.
 */
public class InstantReplayEngine extends ReplayEngine {

    private static final Log cat = LogFactory.getLog(InstantReplayEngine.class);

    @NonNls private static final String RUN_NAME = "Replay";

    private final TestCaseInfo tc;
    private final String throughStep;
    private TestExec ts;
    /**
     * Set once a cancel is seen, and never cleared.
     */
    private volatile boolean canceled;

    /**
     * @param throughStep the last step to run; null or empty runs the whole test
     */
    public InstantReplayEngine(TestCaseInfo tc, String throughStep) {
        this.tc = tc;
        this.throughStep = throughStep;
    }

    public TestExec getTestExec() {
        return ts;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Runs {@link #run()} behind a progress dialog whose Cancel stops the replay after the step
     * in progress.
     *
     * @return this engine; null when the replay failed (the error has been shown)
     */
    public ReplayEngine replay(Component parent) {
        String title = ModuleLegacy.resources.get("editor.replay.title");
        try {
            LisaGuiPanel.doProcessingDialog(title, parent, ModuleLegacy.resources.get("editor.replay.prog"), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    run();
                }
            }, true);
        } catch (ProcessingDialogCancelledException e) {
            // A cancel is not an error, so the engine is still returned and callers check
            // isCanceled.
            canceled = true;
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(parent, title, ModuleLegacy.resources.get("editor.replay.errorMsg") + " " + tw.getMessage(), tw);
            return null;
        }
        return this;
    }

    /**
     * Builds the test from the editor's current XML and executes its steps from the first one
     * until the named step has run, the test ends, or the replay is cancelled.
     */
    public void run() throws Exception {
        TestCase test = tc.makeTestCase(tc.getTestCaseXML());
        test.prepareToStage();
        test.prepare();
        test.setThinking(0);
        // Assigned before the steps run, so getTestExec also returns the run after a failure or a
        // cancel.
        ts = new TestExec(test, RUN_NAME, null, 0, 0);
        try {
            TestExecHelper.pushCurrentThreadContextTestExec(ts);
            Environment.setCurrentThreadContextClassLoader();
            ts.startupTest();
            boolean more = true;
            // Cancel is checked only between steps, so the step in progress always finishes.
            while (more && !isCancelRequested()) {
                // The name is taken before the step runs, so the check below compares it with the
                // step just executed.
                String step = ts.getNextNode();
                cat.debug("Replaying step " + step);
                more = test.executeNextNode(ts);
                // A null or empty throughStep never matches, and neither does a name that never
                // comes up; either way the loop runs until executeNextNode returns false.
                if (!StrUtil.isEmpty(throughStep) && throughStep.equals(step)) {
                    break;
                }
            }
        } finally {
            // Popped in finally so this thread's context does not keep the replay's TestExec after
            // a failure.
            TestExecHelper.popCurrentThreadContextTestExec();
        }
    }

    private boolean isCancelRequested() {
        // The dialog's cancel flag is polled; once seen, it sticks in canceled even if no dialog
        // is found later.
        ProcessingDialog dlg = LisaGuiPanel.getLastProcessingDialogStarted();
        if (dlg != null && dlg.isCancelled()) {
            canceled = true;
        }
        return canceled;
    }
}
