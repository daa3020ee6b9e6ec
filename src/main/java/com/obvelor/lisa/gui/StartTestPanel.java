/*
 * Collects what a test run needs before it starts: a coordinator server, an optional test case, a
 * run (staging) document and an optional config file. The static initializer scans the defaults
 * directory for ".stg" files and offers their base names as run document choices, writing one
 * default document when none exist. The run document combo resolves a default name to its absolute
 * path, parses the file into a RunInfo and shows its run name in a label. validateSave checks and
 * resolves the entries into fields, and the getters return what it stored, so it has to be called
 * before them.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Panel used to request information from the user prior to starting a test execution. Used in a variety of places.
 */
public class StartTestPanel extends javax.swing.JPanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Declared above the static block so that it is already set when that block logs a write
     * failure, because static initializers run in textual order.
     */
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.gui.StartTestPanel");

    /*
     * On creation of this class we check to see if any staging documents exist in the default directory
     * and use those as the defaults for the run document prefill combo
     * otherwise we create a default staging document
     */
    public static String[] defaultRunDocs = null;
    /**
     * Absolute path of Run1User1Cycle.stg, set only when the scan finds that file; it stays null
     * when the static block creates the file itself.
     */
    public static String basicDefaultRunDoc = null;
    static {
        File defaultsDir = Environment.getDefaultsDir();
        // File.listFiles returns null when the directory cannot be listed, which the next check
        // treats the same as finding no files.
        File[] stgFiles = defaultsDir.listFiles(new SimpleFileFilter(new String[]{".stg"}, ModuleCore.resources.get("autogen.gui.StartTestPanel.str.0")));
        if ((null == stgFiles) || (stgFiles.length <= 0)) {
            defaultRunDocs = new String[1];

            // The default document is the serialized form of a RunInfo built with its no-argument
            // constructor.
            String stgStr = RunDocEditor.writeToString(new RunInfo());

            try {
                File defaultFile = new File(defaultsDir, "Run1User1Cycle.stg");
                StreamHelp.writeFileOfString(defaultFile.getAbsolutePath(), stgStr);
                // Strips the extension, so "Run1User1Cycle.stg" becomes "Run1User1Cycle"; if the
                // write throws, this slot is left null.
                defaultRunDocs[0] = defaultFile.getName().substring(0, defaultFile.getName().indexOf(".stg"));
            } catch (IOException ex) {
                log.error("Error adding a default staging doc to the defaukts directory", ex);
                // doesn't really matter, we tried
            }
        } else {
            defaultRunDocs = new String[stgFiles.length];
            for (int i = 0; i < stgFiles.length; i++) {
                // Keeps the part of the name before the first ".stg", e.g. "load.stg" becomes
                // "load".
                defaultRunDocs[i] = stgFiles[i].getName().substring(0, stgFiles[i].getName().indexOf(".stg"));
                if (defaultRunDocs[i].equals("Run1User1Cycle")) {
                    basicDefaultRunDoc = stgFiles[i].getAbsolutePath();
                }
            }
        }
    }

    // where we keep the registry info
    private TestRegistry myTR = TestAdmin.getTestRegistry();
    /**
     * Built by getRegistryInfoPanel during setup; validateSave reads the selection from it.
     */
    private JComboBox factoryList = null;
    private PrefillCombo runFileTF;
    private PrefillCombo testFileTF;
    private PrefillCombo configFileTF;
    private JLabel runName;
    /**
     * When false the test case row is never built, testFileTF stays null and validateSave skips
     * the test case check.
     */
    private boolean askForTC;
    private String[] prefillConfigs;
    private String defaultConfig;
    /**
     * Set from the combo by validateSave and mapped by getCoordinatorServer.
     */
    private String selectedCS;

    /**
     * Shared by every instance; slot 0 holds the test file, slot 1 the run file and slot 2 the
     * config file, written only when validateSave succeeds.
     */
    private static String[] last = { "", "", "" };

    /**
     * These three fields hold the results of validateSave and stay null until it has been called.
     */
    private String runFile = null;
    private String testFile = null;
    private String configFile = null;

    /**
     * Asks for a test case, with no prefilled configs and no default config.
     */
    public StartTestPanel() {
        this(true, null, null);
    }

    public StartTestPanel(boolean askForTC, String[] prefillConfigs, String defaultConfig) {
        this.askForTC = askForTC;
        this.prefillConfigs = prefillConfigs;
        this.defaultConfig = defaultConfig;
        try {
            // An exception from setup is printed and swallowed, so the panel can end up only
            // partly built.
            setup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Without a label the combo gets no listeners; otherwise gaining focus, losing focus and
     * changing the selection all refresh the label through setRunName.
     */
    public static PrefillCombo makeRunDocPrefillCombo(final JLabel getsRunName) {
        final PrefillCombo runFileTF = new PrefillCombo(ClientUtils.FW_LARGE, "Run Document", null, defaultRunDocs, LisaPrefs.getLisaPrefsObj(), false, null);
        if (getsRunName == null) {
            return runFileTF;
        }

        runFileTF.addFocusListener(new FocusListener() {
            @SuppressWarnings("synthetic-access")
            public void focusGained(FocusEvent evt) {
                setRunName(runFileTF, getsRunName);
            }

            @SuppressWarnings("synthetic-access")
            public void focusLost(FocusEvent evt) {
                setRunName(runFileTF, getsRunName);
            }
        });

        runFileTF.addItemListener(new ItemListener() {

            @SuppressWarnings("synthetic-access")
            public void itemStateChanged(ItemEvent e) {
                setRunName(runFileTF, getsRunName);
            }

        });
        return runFileTF;
    }

    /**
     * Builds three one-column grids of three rows each, with blank spacer labels in the outer
     * columns so the centre rows line up: the registry name, the coordinator label and the
     * coordinator combo.
     */
    private JPanel getRegistryInfoPanel() {
        JPanel out = new JPanel(new BorderLayout(0, 0));
        out.setBorder(BorderFactory.createEtchedBorder());
        JPanel pa = new JPanel(new GridLayout(3, 1, 0, 0));
        JPanel pb = new JPanel(new GridLayout(3, 1, 0, 0));
        JPanel pc = new JPanel(new GridLayout(3, 1, 0, 0));

        JPanel ctrH = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ctrH.add(new JLabel(ModuleLegacy.resources.get("stp.testreg.l") + " ", SwingConstants.LEFT));
        JLabel reg = new JLabel(TestAdmin.getTestRegistryName());
        reg.setForeground(ClientUtils.DARK_BLUE);
        ctrH.add(reg);

        pa.add(new JLabel("      ", SwingConstants.LEFT));
        pb.add(ctrH);
        pc.add(new JLabel("      ", SwingConstants.LEFT));

        // Also assigns the field that validateSave later reads.
        factoryList = TestAdmin.generateFactoryList(true);
        pa.add(new JLabel("      ", SwingConstants.LEFT));
        pb.add(new JLabel(ModuleLegacy.resources.get("stp.coordserver.l"), SwingConstants.LEFT));
        pc.add(new JLabel("      ", SwingConstants.LEFT));

        pa.add(new JLabel("      ", SwingConstants.LEFT));
        pb.add(factoryList);
        pc.add(new JLabel("      ", SwingConstants.LEFT));
        // When the list has more than one entry, the second one is selected instead of the first.
        if (factoryList.getItemCount() > 1) {
            factoryList.setSelectedIndex(1);
        }

        JPanel hold = new JPanel(new BorderLayout(0, 0));
        hold.add(pa, "West");
        hold.add(pb, "Center");
        hold.add(pc, "East");

        out.add(hold, "North");
        return out;
    }

    /* Builds the GUI. */
    private void setup() {
        try {
            // The registry panel goes North and the input grid South; the grid has seven rows, of
            // which only five are filled when askForTC is false.
            JPanel main = new JPanel(new BorderLayout(0, 0));
            main.setBorder(BorderFactory.createEtchedBorder());

            main.add(getRegistryInfoPanel(), "North");

            JPanel pa = new JPanel(new GridLayout(7, 1, 0, 0));
            JPanel pb = new JPanel(new GridLayout(7, 1, 0, 0));
            JPanel pc = new JPanel(new GridLayout(7, 1, 0, 0));

            BrowseForStreamButton browse = null;

            // Adds two rows: a label, then the combo in the middle column with its browse button
            // on the right.
            if (askForTC) {
                JPanel tcH = new JPanel(new BorderLayout(0, 0));
                testFileTF = new PrefillCombo("Test Case", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
                browse = new BrowseForStreamButton(true, TestCaseEditor.fileFilter, testFileTF.getComponent());
                browse.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

                pa.add(new JLabel("      ", SwingConstants.LEFT));
                pb.add(new JLabel(ModuleLegacy.resources.get("stp.testcase.l"), SwingConstants.LEFT));
                pc.add(new JLabel("      ", SwingConstants.LEFT));

                tcH.add(testFileTF.getComponent(), "North");
                pa.add(new JLabel("      ", SwingConstants.LEFT));
                pb.add(tcH);
                pc.add(browse.getComponent());
            }

            JPanel rdH = new JPanel(new BorderLayout(0, 0));
            runName = new JLabel();
            runName.setForeground(ClientUtils.DARK_BLUE);
            // Passing runName wires the combo so that the label follows whatever run document is
            // entered.
            runFileTF = makeRunDocPrefillCombo(runName);
            // The browse variable is reused for each row, and each button is bound to its own
            // combo component.
            browse = new BrowseForStreamButton(true, RunDocEditor.fileFilter, runFileTF.getComponent());
            browse.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

            pa.add(new JLabel("      ", SwingConstants.LEFT));
            pb.add(new JLabel(ModuleLegacy.resources.get("stp.rundoc.l"), SwingConstants.LEFT));
            pc.add(new JLabel("      ", SwingConstants.LEFT));
            rdH.add(runFileTF.getComponent(), "North");
            pa.add(new JLabel("      ", SwingConstants.LEFT));
            pb.add(rdH);
            pc.add(browse.getComponent());

            JPanel rnH = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            rnH.add(new JLabel(ModuleLegacy.resources.get("gui.starttestpan.runL") + " ", SwingConstants.LEFT));
            rnH.add(runName);

            pa.add(new JLabel("      ", SwingConstants.LEFT));
            pb.add(rnH);
            pc.add(new JLabel("      ", SwingConstants.LEFT));

            JPanel cfH = new JPanel(new BorderLayout(0, 0));
            // The key is the same string as CONFIG_PREFILL_KEY.
            configFileTF = new PrefillCombo("config.prefill.key", null, prefillConfigs, LisaPrefs.getLisaPrefsObj(), false, this);
            if (defaultConfig != null) {
                // A supplied default replaces the text the combo was prefilled with.
                configFileTF.setText(defaultConfig);
            }
            // configFF is a static field, so it is already initialized when an instance reaches
            // this line.
            browse = new BrowseForStreamButton(true, configFF, configFileTF.getComponent());
            browse.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

            pa.add(new JLabel("      ", SwingConstants.LEFT));
            pb.add(new JLabel(ModuleLegacy.resources.get("stp.configfile.l"), SwingConstants.LEFT));
            pc.add(new JLabel("      ", SwingConstants.LEFT));
            cfH.add(configFileTF.getComponent(), "North");
            pa.add(new JLabel("      ", SwingConstants.LEFT));
            pb.add(cfH);
            pc.add(browse.getComponent());

            JPanel hold = new JPanel(new BorderLayout(0, 0));
            hold.add(pa, "West");
            hold.add(pb, "Center");
            hold.add(pc, "East");
            main.add(hold, "South");

            setLayout(new BorderLayout(0, 0));

            add(main, "North");
        } catch (Exception fe) {
            JPanel err = new JPanel();
            err.add(new JLabel(ModuleLegacy.resources.get("stp.cslistprob.error")));
            err.add(new JLabel(fe.toString()));
        }
    }

    /**
     * Same string as the one passed when the config combo is built in setup.
     */
    public static final String CONFIG_PREFILL_KEY = "config.prefill.key";

    /**
     * Static and shared by every run document combo: the last path that parsed successfully, used
     * to skip parsing the same file again.
     */
    private static String lastrdoc = "";

    /**
     * Resolves a default document name to its path and returns early when the path equals the last
     * one parsed. Empty input clears the label. Otherwise it parses the XML into a RunInfo and
     * shows the run name; any failure shows the "gui.starttestpan.na" text and leaves lastrdoc
     * unchanged, so the next event tries again.
     */
    private static void setRunName(PrefillCombo runFileTF, JLabel runName) {
        String rdoc = TestExec.parseInState(runFileTF.getText(), null);
        if (isDefaultRunDoc(rdoc)) {
            rdoc = getDefaultRunDocPath(rdoc);
        }
        if (lastrdoc.equals(rdoc)) {
            return;
        }

        if (StrUtil.isEmpty(rdoc)) {
            runName.setText("");
            return;
        }

        try {
            Document d = XMLUtils.openXMLDoc(rdoc);
            RunInfo ri = new RunInfo(d);
            runName.setText(ri.getRunName());
            lastrdoc = rdoc;
        } catch (Throwable tw) {
            runName.setText(ModuleLegacy.resources.get("gui.starttestpan.na"));
        }
    }

    /**
     * Takes a staging document name and returns the appropriate absolute path to that default staging document that can
     * be passed to the run staging process.
     *
     * @param rdoc
     *            - file name of the staging document w/o the extension
     * @return the absolute path to the staging document WITH its extension
     */
    public static String getDefaultRunDocPath(String rdoc) {
        // E.g. "Run1User1Cycle" gives the absolute path of Run1User1Cycle.stg inside
        // Environment.getDefaultsDir().
        return new File(Environment.getDefaultsDir(), rdoc + ".stg").getAbsolutePath();
    }

    /**
     * Takes a staging document name and returns a boolean as to whether it is a default staging document.
     *
     * @param rDoc
     *            - file name of the staging doc w/o the extension
     * @return whether it is a default staging document
     */
    public static boolean isDefaultRunDoc(String rDoc) {
        // Exact, case-sensitive match against each base name in turn.
        for (int i = 0; i < defaultRunDocs.length; i++) {
            if (rDoc.equals(defaultRunDocs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order the coordinator selection, the run document (a default name is first
     * resolved to its path), the test case when askForTC is set, and finally the config, which may
     * be empty. When a message is set, it shows an error dialog and returns false. When none is
     * set, it records the values in last, saves each entry in its combo, and returns true.
     */
    public boolean validateSave() {
        String msg = null;

        // check factory
        selectedCS = (String) factoryList.getSelectedItem();
        if (selectedCS == null) {
            msg = ModuleLegacy.resources.get("stp.nocsselected");
        }

        try {
            if (msg == null) {
                String rdoc = TestExec.parseInState(runFileTF.getText(), null);
                if (isDefaultRunDoc(rdoc)) {
                    rdoc = getDefaultRunDocPath(rdoc);
                }
                runFile = OpenDocumentDialog.checkEnteredFileName(rdoc, true);
            }
            if (StrUtil.isEmpty(runFile)) {
                msg = ModuleLegacy.resources.get("gui.starttestpan.needrun");
            }
        } catch (Exception ex) {
            // Any exception from resolving the run document is reported with the "stp.badrun"
            // message.
            msg = ModuleLegacy.resources.get("stp.badrun");
        }

        if ((msg == null) && askForTC) {
            try {
                testFile = OpenDocumentDialog.checkEnteredFileName(testFileTF.getText(), true);
                if (StrUtil.isEmpty(testFile)) {
                    msg = ModuleLegacy.resources.get("gui.starttestpan.needtc");
                }
            } catch (Exception ex) {
                msg = ModuleLegacy.resources.get("stp.badtc");
            }

        }

        // The config file is optional, so an empty entry becomes null without raising an error.
        if (msg == null) {
            configFile = configFileTF.getText();
            if (StrUtil.isEmpty(configFile)) {
                configFile = null;
            }
        }

        // Fields set earlier in this call keep their new values even when false is returned.
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("stp.title"), msg);
            return false;
        }

        last[0] = testFile;
        last[1] = runFile;
        last[2] = configFile;

        // testFileTF exists only when askForTC is set, so it is saved only then.
        if (askForTC) {
            testFileTF.saveThisEntry(testFile);
        }
        runFileTF.saveThisEntry(runFile);
        configFileTF.saveThisEntry(configFile);

        return true;
    }

    /**
     * If any of the staging documents we asked for the user to enter was a default staging document, this helper method
     * allows the run staging process to find replaced the name of the default staging document with its absolute path
     * in the file system.
     *
     * @return the absolute paths to all default staging documents.
     */
    public static String[] getDefaultRunDocFiles() {
        // The paths come back in the same order as defaultRunDocs.
        String[] runDocFiles = new String[defaultRunDocs.length];
        for (int i = 0; i < defaultRunDocs.length; i++) {
            runDocFiles[i] = getDefaultRunDocPath(defaultRunDocs[i]);
        }
        return runDocFiles;
    }

    /**
     * The registry captured when this panel was created.
     */
    public TestRegistry getTR() {
        return myTR;
    }

    public String getCoordinatorServer() {
        // Returns null both when nothing is selected and when the selection equals
        // TestAdmin.RUN_LOCAL_CS.
        if ((selectedCS == null) || selectedCS.equals(TestAdmin.RUN_LOCAL_CS)) {
            return null;
        }
        return selectedCS;
    }

    /**
     * The run document path resolved by the last validateSave.
     */
    public String getRunFile() {
        return runFile;
    }

    /**
     * Stays null when askForTC is false.
     */
    public String getTestFile() {
        return testFile;
    }

    /**
     * Null when the user left the config entry empty.
     */
    public String getConfigFile() {
        return configFile;
    }

    /**
     * File filter for the config row's browse button, with the extensions "properties" and
     * "config".
     */
    public static SimpleFileFilter configFF = new SimpleFileFilter(new String[]{ "properties", "config" }, ModuleCore.resources.get("autogen.gui.StartTestPanel.str.3"));
}
