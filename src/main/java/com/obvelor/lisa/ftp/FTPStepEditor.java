/*
 * Builds and runs the Swing editor for an FTP step. display copies a step's host, port,
 * credentials, paths, direction, mode, transfer type and error target into the form, and save
 * writes the form back. The form is built lazily on the first display, because the property combos
 * need the controller's test execution state. The execute button resolves the form through the
 * test state, runs an upload or download inside a processing dialog and stores the result on the
 * node, so that save can record it as the node's response.
 */
package com.obvelor.lisa.ftp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.panels.BaselinePanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.swing.panels.WrappedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FTP step editor
 */
public class FTPStepEditor extends CustomEditor {
    /**
     * The fully qualified name of this class, held as a string constant.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ftp.FTPStepEditor";
    /**
     * logger
     */
    protected static Log cat = LogFactory.getLog(FTPStepEditor.class);
    /**
     * Top form panel holding the grid of fields and the execute button; it is null until setup
     * runs.
     */
    private JPanel editor;
    /**
     * Result viewer placed under the form; both execute and display point it at the current node.
     */
    private ViewResultMasterPanel results;
    private PrefillCombo usernameCB;
    private JPasswordField passwordCB;
    private PrefillCombo hostCB;
    private PrefillCombo portCB;
    /**
     * The host path and local path fields keep fixed meanings, but which one maps to the step's
     * source or destination depends on the selected direction.
     */
    private PrefillCombo hostPathCB;
    private PrefillCombo localPathCB;
    private NodeListDropdown onError;
    private JRadioButton dirDownRB;
    private JRadioButton dirUpRB;
    private JRadioButton modePassiveRB;
    private JRadioButton modeActiveRB;
    private JRadioButton modeUsePropRB;
    /**
     * Holds a property name without braces; save and execute wrap it as {{name}} before it is
     * stored or resolved.
     */
    private PrefillCombo modePfCombo;
    private JRadioButton ttAsciiRB;
    private JRadioButton ttBinaryRB;
    private JRadioButton ttUsePropRB;
    private PrefillCombo ttPfCombo;

    /**
     * Runs once, from display, when usernameCB is still null; both panels must exist before they
     * are added to the layout.
     */
    private void setup() {
        setupEditor();
        setupResponseEditor();

        setLayout(new BorderLayout());
        add(editor, BorderLayout.NORTH);
        add(results, BorderLayout.CENTER);
    }

    private void setupEditor() {
        // Each combo gets a distinct key made from the class name plus a suffix, and they all
        // share the LisaPrefs object.
        usernameCB = new PrefillCombo(getClass().getName() + ".user", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        passwordCB = new JPasswordField();
        hostCB = new PrefillCombo(getClass().getName() + ".host", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        portCB = new PrefillCombo(getClass().getName() + ".port", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        hostPathCB = new PrefillCombo(getClass().getName() + ".hostpath", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        localPathCB = new PrefillCombo(getClass().getName() + ".localpath", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        // The error target may not be left empty, but it may be a property; isEditorValid rejects
        // a null current node.
        onError = new NodeListDropdown(null);
        onError.setAllowEmpty(false);
        onError.setAllowProperty(true);

        // Runs the transfer with the current form values, without saving them to the step first.
        JButton trymeB = new JButton(ModuleLegacy.resources.get("editor.fsss.exec"));
        trymeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                execute();
            }
        });
        // Adds a browse action whose chosen file replaces the local path text.
        localPathCB.addAction(ModuleCore.resources
                .get("autogen.ftp.FTPStepEditor.str.5"), ModuleLegacy.resources.getIcon("icon.browse"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doFileChooser(localPathCB);
            }
        });

        modePassiveRB = new JRadioButton(ModuleCore.resources
                .get("autogen.ftp.FTPStepEditor.str.6"));
        modeActiveRB = new JRadioButton(ModuleCore.resources
                .get("autogen.coordinator.CVSManager.str.23"));
        modeUsePropRB = new JRadioButton();
        // getTestExec goes through the controller, so this line needs a controller to be set,
        // which holds when setup is reached through display.
        modePfCombo = new PrefillCombo(getClass().getName() + ".modePfCombo", null,
                getTestExec().getStateProps(), LisaPrefs.getLisaPrefsObj(), true, null);

        JPanel modePanel = createRbPropPanel(modePassiveRB, modeActiveRB,
                modeUsePropRB, modePfCombo);

        ttAsciiRB = new JRadioButton("ASCII");
        ttBinaryRB = new JRadioButton(ModuleCore.resources
                .get("autogen.ftp.FTPStep.str.11"));
        ttUsePropRB = new JRadioButton();
        ttPfCombo = new PrefillCombo(getClass().getName() + ".ttPfCombo", null,
                getTestExec().getStateProps(), LisaPrefs.getLisaPrefsObj(), true, null);

        JPanel ttPanel = createRbPropPanel(ttAsciiRB, ttBinaryRB,
                ttUsePropRB, ttPfCombo);

        JPanel dirPanel = new WrappedPanel(FlowLayout.LEFT, 5, 0);
        // Download and upload share one group, so selecting one clears the other; display always
        // selects one of them.
        ButtonGroup dirBG = new ButtonGroup();
        dirDownRB = new JRadioButton(ModuleCore.resources
                .get("autogen.ftp.FTPStepEditor.str.9"));
        dirPanel.add(dirDownRB);
        dirBG.add(dirDownRB);
        dirUpRB = new JRadioButton(ModuleCore.resources
                .get("autogen.ftp.FTPStepEditor.str.10"));
        dirPanel.add(dirUpRB);
        dirBG.add(dirUpRB);

        GridPanel gp = new GridPanel();
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.11"), hostCB.getComponent());
        gp.add(ModuleCore.resources.get("autogen.util.licensemgr.LicenseActivationProxySettingsPanel.str.5"), portCB.getComponent());
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.12"), usernameCB.getComponent());
        gp.add(ModuleCore.resources.get("autogen.util.licensemgr.LicenseActivationPanel.str.4"), passwordCB);
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.13"), dirPanel);
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.14"), modePanel);
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.15"), ttPanel);
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.16"), hostPathCB.getComponent());
        gp.add(ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.17"), localPathCB.getComponent());
        gp.add(ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.0"), onError);

        // A right-aligned row with the execute button, added to the grid with no label.
        JPanel p = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT));
        p.add(trymeB);
        gp.add((Component) null, p);

        editor = new JPanel(new BorderLayout());
        editor.setBorder(Borders.createGroupBox(null));
        editor.add(gp.getPanel(), BorderLayout.CENTER);
    }

    private void setupResponseEditor() {
        results = new ViewResultMasterPanel(false, true);
    }

    /**
     * Resolves every field through the test state before validating, so a value such as a {{prop}}
     * reference is expanded here; validation then checks the raw field text, not the resolved
     * values.
     */
    private void execute() {
        final TestNodeInfo ni = (TestNodeInfo) getController();
        TestCaseInfo tci = ni.getTestCaseInfo();
        TestExec ts = tci.getTestExec();

        final String user = ts.parseInState(usernameCB.getText());
        final String pwd = ts.parseInState(new String(passwordCB.getPassword()));
        final String host = ts.parseInState(hostCB.getText());
        String tmpPath1 = null;
        String tmpPath2 = null;
        // For an upload the local file is the source and the host path the destination; for a
        // download it is the other way round.
        if (dirUpRB.isSelected()) {
            tmpPath1 = ts.parseInState(localPathCB.getText());
            tmpPath2 = ts.parseInState(hostPathCB.getText());
        } else {
            tmpPath1 = ts.parseInState(hostPathCB.getText());
            tmpPath2 = ts.parseInState(localPathCB.getText());
        }
        final String spath = tmpPath1;
        final String dpath = tmpPath2;

        // Passive is on when its button is selected, or when the property button is selected and
        // the named property resolves to "passive" in any case. Example: the combo holds ftpMode,
        // it becomes {{ftpMode}}, and a value of PASSIVE gives true, while any other value gives
        // active mode.
        final boolean passive = ((modePassiveRB.isSelected())
                || (modeUsePropRB.isSelected()
                && "passive".equalsIgnoreCase(ts
                .parseInState(propertize(modePfCombo.getText())))));

        // True means an ASCII transfer. It follows the same rule as the mode: the ASCII button, or
        // the property button with a value equal to "ASCII" in any case; anything else means
        // binary.
        final boolean ttype = ((ttAsciiRB.isSelected())
                || (ttUsePropRB.isSelected() && "ASCII".equalsIgnoreCase(ts
                .parseInState(propertize(ttPfCombo.getText())))));

        final String msg = isEditorValid();
        if (null != msg) {
            LisaGuiPanel.infoMsg(this, getName(), msg);
            return;
        }
        try {
            // A port that does not resolve to an integer throws here, before the dialog opens, and
            // ends up in the Throwable branch below as an error message.
            final int port = Integer.parseInt(ts.parseInState(portCB.getText()));
            // The callback runs the transfer while the processing dialog is shown; its exceptions
            // surface through this call into the catch blocks.
            LisaGuiPanel.doProcessingDialog(getName(), this, ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.18"), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    String sret = "";
                    if (dirUpRB.isSelected()) {
                        cat.debug("Uploading file " + spath);
                        // The log shows the user, host, port and path, with the password written
                        // as asterisks.
                        cat.debug("To " + user + ":****@" + host + ":" + port + File.separator + dpath);
                        sret = FTPStep.runUpload(host, port, user, pwd, spath, dpath, ttype, passive);
                    } else {
                        cat.debug("Downloading file " + user + ":****@" + host + ":" + port + File.separator + spath);
                        cat.debug("To " + dpath);
                        sret = FTPStep.runDownload(host, port, user, pwd, spath, dpath, ttype, passive);
                    }

                    String wholeFile = sret;
                    // if the flag was set to download, get the whole file
                    if (dirDownRB.isSelected()) {
                        // For a download, the string returned by runDownload is read as a file
                        // path, and the file's whole contents become the node's return value; for
                        // an upload the returned string is stored as is.
                        wholeFile = StreamHelp.readFileIntoString(sret);
                    }

                    ni.setRet(wholeFile);
                }
            }, true);
        } catch (ProcessingDialogCancelledException can) {
            // Cancelling only closes the dialog; the message says the transfer keeps running in
            // the background, and no return value is set here.
            cat.info("You gave up, but the FTP will continue until it completes in the background.");
        } catch (Throwable tw) {
            // Both the exception object and the dialog carry the same localized message, built
            // from the caught throwable's message.
            TestRunException tre = new TestRunException(ModuleCore.resources
                    .get("autogen.ftp.FTPStep.str.14",
                            new String[]{tw.getMessage()}), null);
            LisaGuiPanel.errorMsg(this, getName(), ModuleCore.resources
                    .get("autogen.ftp.FTPStep.str.14",
                            new String[]{tw.getMessage()}), tre);
        }

        // Reached after success, cancel or error, but not after a failed validation, which returns
        // earlier.
        results.setNodeInfo(tci, ni);
    }

    /**
     * Builds the form on first use, then loads every field from the controller's step, overwriting
     * anything typed before.
     */
    public void display() {
        if (usernameCB == null) {
            setup();
        }
        FTPStepController ni = (FTPStepController) getController();
        FTPStep ftp = ni.getStep();
        usernameCB.setText(ftp.getUsername());
        passwordCB.setText(ftp.getPassword());
        hostCB.setText(ftp.getHost());
        portCB.setText(ftp.getPort());
        // Mirrors the path mapping used in execute and save, so a step loads into the same fields
        // it was saved from.
        if (ftp.isUpload()) {
            dirUpRB.setSelected(true);
            localPathCB.setText(ftp.getSrcpath());
            hostPathCB.setText(ftp.getDestpath());
        } else {
            dirDownRB.setSelected(true);
            localPathCB.setText(ftp.getDestpath());
            hostPathCB.setText(ftp.getSrcpath());
        }
        // The error dropdown is refilled from the test case's current nodes on every display.
        onError.setList(ni.getTestCaseInfo().getNodes());

        // active or passive mode
        String mode = ftp.getMode();
        // A null mode counts as passive; "active" in any case selects active; any other text is
        // taken as a property reference. Example: {{ftpMode}} selects the property button and
        // shows ftpMode.
        if (mode == null || "passive".equalsIgnoreCase(mode)) {
            modePassiveRB.setSelected(true);
        } else if ("active".equalsIgnoreCase(mode)) {
            modeActiveRB.setSelected(true);
        } else {
            modeUsePropRB.setSelected(true);
            modePfCombo.setText(depropertize(mode));
        }

        // ascii or binary transfer
        String tt = ftp.getTtype();
        // Same scheme as the mode: null or "ASCII" gives ASCII, the binary constant gives binary,
        // and anything else is shown as a property name.
        if (tt == null || ("ASCII".equalsIgnoreCase(tt))) {
            ttAsciiRB.setSelected(true);
        } else if (FTPStep.TRANSFER_TYPE_BINARY.equalsIgnoreCase(tt)) {
            ttBinaryRB.setSelected(true);
        } else {
            ttUsePropRB.setSelected(true);
            ttPfCombo.setText(depropertize(tt));
        }

        // on error
        if (!StrUtil.isEmpty(ftp.getOnError())) {
            onError.setCurrentNodeName(ftp.getOnError());
        } else {
            onError.setCurrentNodeName("fail");
        }

        results.setNodeInfo(ni.getTestCaseInfo(), ni);
    }

    /**
     * Returns the first failing check's message, or null when the form is usable. Checks run in
     * order: host, port, local path, host path, then the error node. Username and password are not
     * required.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(hostCB.getText())) {
            return ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.20");
        }
        if (StrUtil.isEmpty(portCB.getText())) {
            return ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.21");
        }
        if (StrUtil.isEmpty(localPathCB.getText())) {
            return ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.22");
        }
        if (StrUtil.isEmpty(hostPathCB.getText())) {
            return ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.23");
        }
        if (onError.getCurrentNode() == null) {
            return ModuleCore.resources.get("autogen.ftp.FTPStepEditor.str.24");
        }
        return null;
    }

    /**
     * Saves the last execute result as the node response first, then copies the form into the step
     * in the same shapes that display reads back.
     */
    public void save() {
        FTPStepController ni = (FTPStepController) getController();
        // Saves whatever return value the controller holds, which is whatever the last execute
        // stored on the node.
        ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(),
                ni.getRet());
        FTPStep ftp = ni.getStep();
        ftp.setUsername(usernameCB.getText());
        ftp.setPassword(new String(passwordCB.getPassword()));
        ftp.setHost(hostCB.getText());
        ftp.setPort(portCB.getText());
        if (dirUpRB.isSelected()) {
            ftp.setSrcpath(localPathCB.getText());
            ftp.setDestpath(hostPathCB.getText());
        } else {
            ftp.setSrcpath(hostPathCB.getText());
            ftp.setDestpath(localPathCB.getText());
        }
        // The upload flag is written after the paths, using the same selection that chose the
        // mapping above.
        ftp.setUpload(dirUpRB.isSelected());

        ftp.setOnError(onError.getCurrentNodeName());

        // Stores "passive" or "active" literally, otherwise the combo text wrapped in braces;
        // example: ftpMode is stored as {{ftpMode}}, which display later unwraps.
        ftp.setMode(modePassiveRB.isSelected()
                ? "passive" : (modeActiveRB.isSelected()
                ? "active" : propertize(modePfCombo.getText())));

        ftp.setTtype(ttAsciiRB.isSelected()
                ? "ASCII" : (ttBinaryRB.isSelected()
                ? FTPStep.TRANSFER_TYPE_BINARY
                : propertize(ttPfCombo.getText())));
    }
    // ACTIONS ----------------------------------------------------------------

    private void doFileChooser(PrefillCombo cb) {
        // The chooser opens at the current field text when it is non-empty, otherwise at its
        // default directory.
        try {
            String cur = cb.getText();
            JFileChooser chooser = null;
            if (cur != null && cur.length() > 0) {
                chooser = new JFileChooser(cur);
            } else {
                chooser = new JFileChooser();
            }

            chooser.setApproveButtonText(ModuleCore.resources
                    .get("autogen.util.swing.ParameterFileStream.str.3"));

            int option = chooser.showOpenDialog(this);
            if (option == JFileChooser.APPROVE_OPTION) {
                File shownFile = chooser.getSelectedFile();
                // The chosen file's canonical path is converted by ProjectManager against the test
                // case's project root before being shown. If resolving the canonical path throws
                // an IOException, the field stays unchanged.
                cb.setText(ProjectManager.convertPathToPropertyString(
                        shownFile.getCanonicalPath(),
                        ((TestNodeInfo)getController()).getTestCaseInfo().getProjectRoot()));
            }
        } catch (IOException ex) {
        }
    }

    // HELPERS ----------------------------------------------------------------

    private TestExec getTestExec() {
        // Reaches the test execution through the controller's test node and its test case.
        return getController().getTestNode().getTestCaseInfo().getTestExec();
    }

    /**
     * Puts two fixed choices and a property choice into one button group, so at most one of the
     * three is selected at a time. The property combo sits beside its button in a separate
     * baseline panel.
     */
    private JPanel createRbPropPanel(JRadioButton rb1, JRadioButton rb2,
                                     final JRadioButton pfRB,
                                     final PrefillCombo pfCombo) {
        JPanel panel = new WrappedPanel(FlowLayout.LEFT, 5, 0);
        ButtonGroup bg = new ButtonGroup();
        panel.add(rb1);
        bg.add(rb1);
        panel.add(rb2);
        bg.add(rb2);
        JPanel p2 = new BaselinePanel(new GridBagLayout());
        p2.add(pfRB);
        bg.add(pfRB);
        pfCombo.setShowPropertyIndicators(true);
        // Focusing the property combo selects its radio button, so typing a property name also
        // switches the choice to it.
        pfCombo.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                pfRB.setSelected(true);
            }

            public void focusLost(FocusEvent e) {
            }
        });
        p2.add(pfCombo.getComponent());

        panel.add(p2);

        return panel;
    }

    /**
     * Wraps a name as {{name}}; null stays null, and an empty name gives {{}}.
     */
    private static String propertize(String propName) {
        if (propName == null) {
            return null;
        }
        return "{{" + propName + "}}";
    }

    /**
     * Removes every {{ and }} anywhere in the text, not only at the ends; null stays null.
     */
    private static String depropertize(String prop) {
        if (prop == null) {
            return null;
        }
        return prop.replace("{{", "").replace("}}", "");
    }
}
