/*
 * Abstract recording dialog that is also a ProxyListener, so transactions arrive through newTrans.
 * The dialog exposes its test case, collected nodes, mode and proxy panel to callers. doNextStep
 * and cancelRecording drive it from outside, and getPrepPanel supplies the setup panel.
 */
package com.obvelor.lisa.web.recorder.base;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.ProxyTrans;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;

public abstract class WebRecorder
        extends JDialog
        implements ProxyListener {
    /**
     * Looked up from the resource bundle once, when the class is initialized.
     */
    public static final String title = ModuleLegacy.resources.get("editor.webrecorder.title", new String[0]);

    public abstract void setTestCaseEditor(TestCaseEditor paramTestCaseEditor);

    public abstract TestCaseInfo getTestCase();

    public abstract int getMode();

    public abstract void doNextStep();

    public abstract void cancelRecording();

    public abstract Vector getNodes();

    public abstract void newTrans(ProxyTrans paramProxyTrans);

    public abstract void warning(String msg, Throwable tw);

    public abstract void error(String msg, Throwable tw);

    public abstract void setPreferredSize(Dimension paramDimension);

    public abstract WebProxyCompEditor.WebProxyPanel getProxyPanel();

    public abstract String getAppendToNode();

    public abstract PrepPanel getPrepPanel();

    /**
     * Inner and non-static, so every PrepPanel instance needs an enclosing WebRecorder; configure
     * receives the start URL and three proxy option flags.
     */
    public abstract class PrepPanel
            extends JPanel {
        public abstract void configure(String startUrl, boolean responsesOnly, boolean useExternal, boolean autoConfigureIE);

        public abstract boolean isEditorValid();
    }

}
