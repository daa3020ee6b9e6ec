/*
 * Quick-start panel that creates a new .tst test case in the project's Tests directory and starts
 * recording it, either with the built-in web recorder or a Web 2.0 recorder reached through
 * reflection. createContentPanel builds the URL combo, the two recorder radio buttons and the
 * recorder options, and crossVerify keeps those options enabled only while the web recorder is
 * chosen. On go, isEditorValid checks the URL, creates and configures a WebRecorder and checks the
 * file name; createProjectFile then uses that stored recorder, so it depends on validation having
 * run first. createProjectFile writes an empty TestCase, loads it into a TestCaseEditor and opens
 * the chosen recorder on it.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Web test editor which wraps the web recorder
 */
final class NewWebTestPanel extends NewProjectFilePanel {
    private static final long serialVersionUID = 1L;

    /**
     * Helper looked up once for the class and shared by all instances for recorder creation and
     * the proxy response filter.
     */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);

    private static final String URL_PREFILL_KEY = "editor.webrecorder.urls";
    private static final String USE_EXTERNAL_KEY = "WebRecorder.useExternal";
    private static final String AUTO_IE_KEY = "WebRecorder.autoIE";

    // ================================
    // instance members

    private PrefillCombo url;
    private JRadioButton webRecorder;
    private JRadioButton web20Recorder;
    private JCheckBox responsesOnly;
    private JCheckBox useExternal;
    private JCheckBox autoConfigureIE;
    private JButton proxySettings;
    private WebProxyCompEditor.WebProxyPanel proxyPanel;

    /**
     * Created in isEditorValid and consumed by createProjectFile on the same go action; cleared
     * when the recorder's prep panel rejects its settings.
     */
    private WebRecorder recorder;

    NewWebTestPanel() {
        // New tests go in the Tests directory with the .tst extension.
        super("Tests", ".tst");
    }

    @Override
    protected final JPanel createContentPanel() {
        final ExpressionLayout e = new ExpressionLayout("NewWebTestPanel");
        final JPanel content = createPanel(e, false);

        final ButtonGroup group = new ButtonGroup();

        this.url = new PrefillCombo(URL_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
        this.webRecorder = new JRadioButton(ModuleLegacy.resources.get("qsp.web.test.web.recorder", new String[0]), true);
        this.responsesOnly = new JCheckBox(ModuleLegacy.resources.get("qsp.web.test.responses.only", new String[0]), true);
        this.useExternal = new JCheckBox(ModuleLegacy.resources.get("qsp.web.test.use.external", new String[0]), LisaPrefs.getBool(USE_EXTERNAL_KEY, false));
        this.autoConfigureIE = new JCheckBox(ModuleLegacy.resources.get("qsp.web.test.auto.configure.ie", new String[0]), false);
        this.proxySettings = new JButton(ModuleLegacy.resources.get("qsp.web.test.proxy.settings", new String[0]));
        this.web20Recorder = new JRadioButton(ModuleLegacy.resources.get("qsp.web.test.web.20", new String[0]), false);
        this.proxyPanel = new WebProxyCompEditor.WebProxyPanel(true);

        // clean up opacity
        clearOpacity(this.url.getComponent());
        // Non-opaque controls let the content panel's background show through.
        this.webRecorder.setOpaque(false);
        this.responsesOnly.setOpaque(false);
        this.useExternal.setOpaque(false);
        this.web20Recorder.setOpaque(false);
        this.autoConfigureIE.setOpaque(false);
        this.autoConfigureIE.setToolTipText(ModuleLegacy.resources.get("editor.webrecorder.autoIEhelp", new String[0]));

        if (LisaPrefs.getBool(USE_EXTERNAL_KEY, true)) {
            this.useExternal.setSelected(true);
        }

        // The group makes the built-in and Web 2.0 recorders mutually exclusive, so at most one
        // radio button is selected.
        group.add(this.webRecorder);
        group.add(this.web20Recorder);

        content.add("urlLabel", new JLabel(ModuleLegacy.resources.get("qsp.web.test.url", new String[0]), SwingConstants.RIGHT));
        content.add("url", this.url.getComponent());
        content.add("rec", this.webRecorder);
        content.add("respOnly", this.responsesOnly);
        content.add("external", this.useExternal);
        content.add("autoIE", this.autoConfigureIE);
        content.add("settings", this.proxySettings);
        content.add("rec20", this.web20Recorder);

        // Off Windows both choices are hidden and webRecorder stays selected, so the built-in
        // recorder is always used there.
        if (!Utilities.isWindows()) {
            this.webRecorder.setVisible(false);
            this.web20Recorder.setVisible(false);
        } else {
            this.web20Recorder.setVisible(TestCaseEditor.shouldEnableWeb20());
        }

        // Sets the initial enabled state; with webRecorder selected and the options already
        // enabled, no reset happens and the initial check box values stay.
        crossVerify();

        // Listeners are added only after the initial setup, so building the panel fires no
        // actions; useExternal gets no listener and is read only when validating.
        this.webRecorder.addActionListener(this);
        this.responsesOnly.addActionListener(this);
        this.autoConfigureIE.addActionListener(this);
        this.proxySettings.addActionListener(this);
        this.web20Recorder.addActionListener(this);

        return content;
    }

    /**
     * Enables the recorder options only while webRecorder is selected; reset is true only when the
     * enabled state actually changes. Example: switching from Web 2.0 back to the web recorder
     * flips the options from disabled to enabled, so responsesOnly is checked and the other two
     * reload from preferences; clicking the already selected web recorder changes nothing and
     * keeps the user's choices. Switching away unchecks all three.
     */
    private void crossVerify() {
        final boolean enabled = this.webRecorder.isSelected();
        final boolean reset = this.responsesOnly.isEnabled() != enabled;
        this.responsesOnly.setEnabled(enabled);
        this.useExternal.setEnabled(enabled);
        this.autoConfigureIE.setEnabled(enabled);
        this.proxySettings.setEnabled(enabled);
        if (enabled) {
            if (reset) {
                this.responsesOnly.setSelected(true);
                this.useExternal.setSelected(LisaPrefs.getBool(USE_EXTERNAL_KEY, false));
                this.autoConfigureIE.setSelected(LisaPrefs.getBool(AUTO_IE_KEY, true));
            }
        } else {
            this.responsesOnly.setSelected(false);
            this.useExternal.setSelected(false);
            this.autoConfigureIE.setSelected(false);
        }
    }

    @Override
    void activate() {
        this.url.requestFocus();
    }

    @Override
    protected String isEditorValid() {
        final String problem = null;
        if (StrUtil.isEmpty(this.url.getText())) {
            return ModuleLegacy.resources.get("qsp.web.test.missing.url", new String[0]);
        }
        // A new recorder is built on every validation, configured with the current URL and
        // options.
        if (this.webRecorder.isSelected()) {
            this.recorder = HTTP_WEB_HELPER.createWebRecorder(this.proxyPanel);
            // init the recorder for the panel here
            final com.obvelor.lisa.web.recorder.base.WebRecorder.PrepPanel prep = this.recorder.getPrepPanel();
            prep.configure(this.url.getText(), this.responsesOnly.isSelected(), this.useExternal.isSelected(), this.autoConfigureIE.isSelected());
            // The prep panel reports its own problem, so the recorder is dropped and the sentinel
            // stops actionPerformed without a second dialog.
            if (!prep.isEditorValid()) {
                this.recorder = null;
                return NO_MESSAGE_HALT;
            }
        }
        // Checked after the recorder is prepared, so a missing file name is reported only once the
        // recorder settings pass.
        if (getSpecifiedFile() == null) {
            return ModuleLegacy.resources.get("qsp.web.test.missing.file", new String[0]);
        }
        return problem;
    }

    @Override
    protected boolean createProjectFile(final Project project, final String fileName, final File file) {
        final TestCaseEditor tce = createTestCaseEditor(project, fileName, file);
        // Returning false makes the base actionPerformed skip reset, leaving the typed values in
        // place.
        if (tce == null) {
            return false;
        }
        if (this.webRecorder.isSelected()) {
            this.recorder.setTestCaseEditor(tce);
            // The recorder is bound to the new editor before being sized, centered and shown.
            this.recorder.doNextStep();
            this.recorder.pack();
            SwingMisc.centerWindow(this.recorder);
            this.recorder.setVisible(true);
        } else {
            try {
                // Looks up a static showRecorder(TestCaseEditor, String) on the Web 2.0 driver by
                // name; any failure is wrapped in a RuntimeException, which the base
                // actionPerformed catches and shows as a creation error.
                final Class c = Class.forName("com.obvelor.lisa.web20.driver.Web20Driver");
                final Method m = c.getMethod("showRecorder", new Class[] { TestCaseEditor.class, String.class });
                m.invoke(null, new Object[] { tce, this.url.getText() });
            } catch (final Throwable tw) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.gui.quickstart.NewWebTestPanel.str.6", new String[0]), tw);
            }
        }
        // Tells the editor's model that its step count changed after the recorder has been opened.
        tce.getModelEditor().stepCountChanged();
        return true;
    }

    /**
     * Writes an empty test case named after the file name and rooted at the project path, then
     * loads it into an editor; a failed write, already reported by writeFile, yields null.
     */
    private TestCaseEditor createTestCaseEditor(final Project project, final String fileName, final File file) {
        final TestCase testCase = new TestCase(fileName);
        testCase.setProjectRoot(project.getAbsoluteProjectPath());
        return writeFile(testCase, file) ? GuiMenuBar.loadTestCaseIntoEditor(file.getAbsolutePath()) : null;
    }

    @Override
    protected void reset() {
        // Clears the URL and leaves webRecorder selected, because the group keeps only the last
        // selection, before the base reset clears the name.
        this.url.setText(null);
        this.web20Recorder.setSelected(true);
        this.webRecorder.setSelected(true);
        super.reset();
    }

    // ================================
    // EventListener method

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Object source = e.getSource();
        // Either recorder choice re-runs crossVerify to update the dependent options.
        if (source instanceof JRadioButton) {
            crossVerify();
        } else if (source == this.responsesOnly) {
            // Applies the responses-only setting to the helper as soon as it is toggled, not only
            // when recording starts.
            HTTP_WEB_HELPER.setProxyHtmlOnlyFilter(this.responsesOnly.isSelected());
        } else if (source == this.autoConfigureIE) {
            // Auto-configuring IE forces the external option on; unchecking it leaves the external
            // option unchanged.
            if (this.autoConfigureIE.isSelected()) {
                this.useExternal.setSelected(true);
            }
        } else if (source == this.proxySettings) {
            this.proxyPanel.doWeProxyDialog();
        } else {
            // The name field and go button fall through to the base class, which validates and
            // creates the file.
            super.actionPerformed(e);
        }
    }


    @Override
    boolean shouldBeIncluded() {
        // Offered only to users allowed to perform the new-test-case activity.
        return LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false);
    }
}
