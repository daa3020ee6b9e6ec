package com.obvelor.lisa.editor;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main edit frame for a RunDocument object.
 */
public class RunDocEditor extends ProjectAssetPanel {
    /**
     * Our logging thing
     */
    protected static Log cat = LogFactory.getLog(RunDocEditor.class.getName());
    static String title = ModuleLegacy.resources.get("editor.runeditor.title");
    /**
     * Label for run documents
     */
    public static String RUN_DOC_LABEL = ModuleLegacy.resources.get(
            "editor.runeditor.rundoclabel");
    /**
     * If one isn't specified, this is it.
     */
    private static final String DEF_RUNDOC = Environment.lisaProps
            .getProperty("rundoc.default",
                    "com.obvelor.lisa.resources.defaultrun.xml");
    /**
     * run doc filter
     */
    public static SimpleFileFilter fileFilter = new SimpleFileFilter(
            new String[]{"stg"}, ModuleCore.resources.get("autogen.editor.RunDocEditor.str.1"));
    /**
     * Reference for ourself
     */
    private RunDocEditor me = this;
    /**
     * Our run document
     */
    private RunInfo ri;
    /**
     * The file we used
     */
    private String fileName = "";
    /**
     * the xml of file
     */
    private String origFile = "";
    /**
     * Where to put file name was loaded from
     */
    private JLabel fileSavedAs;
    /**
     * Where it came from
     */
    private StreamHelp.Info info;
    private RunDocEditorPanel[] editors = null;
    private static final String openHelp = ModuleCore.resources.get("autogen.editor.RunDocEditor.str.2");
    private static final String saveHelp = ModuleCore.resources.get("autogen.editor.RunDocEditor.str.3");
    /**
     * Prefill prefix key
     */
    public static final String PREFILL_KEY = "Run Document";
    private static final String DEFAULT_DOC = "com.obvelor.lisa.files.1user1cycle.stg";
    private File rdDir = null;

    /**
     * Builds and throws away one editor on the default document so later real editors open faster.
     * Any failure is swallowed so preflight never affects startup.
     */
    public static void preflight() {
        try {
            new RunDocEditor();
        } catch (Throwable t) {
        }
    }

    /**
     * Default constructor
     */
    private RunDocEditor() {
        // setup must run before load, because load calls display and that needs the editor panels.
        setup();
        load(DEFAULT_DOC);
    }

    public RunDocEditor(String rdFile) {
        this(rdFile, null);
    }

    public RunDocEditor(String rdFile, File rdDir) {
        init(rdFile, rdDir, true);
    }

    private void init(String rdFile, File rdDir, boolean checkExist) {
        try {
            this.rdDir = rdDir;
            // If the file does not belong to the proper project, the panel closes before any UI is
            // built.
            if (!ensureProperProject(rdFile)) {
                closePanel(true);
                return;
            }
            setup();
            // A successful load ends init. A failed or duplicate load has already closed this
            // panel and also ends init. Without a file name a default document is built instead.
            if (load(rdFile, checkExist) || rdFile != null) {
                return;
            }
            ri = new RunInfo();
            ri.setDefaultValues();
            // origFile is captured before fileName is cleared, so a fresh default document does
            // not count as changed.
            updateOriginalFile();
            fileName = "";
            // The project root is set only when the file, or rdDir when no file is given, lies
            // under the current project's directory.
            if (LisaFrame.getLisaMainPanel().getCurrentProject() == null ||
                    !ProjectManager.hasDirInPath(rdFile != null ? new File(rdFile) : rdDir,
                            LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir())) {
                return;
            }
            ri.setProjectRoot(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir().getPath());
            // A named file does not reach this point, so the default document is never written
            // over it.
            if (rdFile != null) {
                return;
            }
            boolean created = createDefaultStagingDocForProject(rdDir);
            if (created) {
                return;
            }
            // The user cancelled or the default document could not be written, so there is nothing
            // to edit.
            closePanel(true);
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, title,
                    ModuleLegacy.resources.get("editor.runeditor.badopenMsg") + " " +
                            tw.getMessage(), tw);
            closePanel(true);
        }
    }

    private boolean createDefaultStagingDocForProject(File rdDir) {
        File dir = rdDir == null ? new File(ProjectManager.getStagingDocsPath(LisaFrame.getLisaMainPanel().getCurrentProject())) : rdDir;
        String defaultName = "StagingDoc";
        String name = defaultName;
        // Assumes dir is a listable directory. A missing path makes list() return null, and this
        // check then throws.
        if (dir != null && dir.list().length > 0) {
            List<String> list = Arrays.asList(dir.list());
            int i = 0;
            // Appends 1, 2, ... until the name is free, e.g. StagingDoc.stg and StagingDoc1.stg
            // taken gives StagingDoc2. The loop is capped by the entry count, so the proposal may
            // still collide and is caught later by the exists check.
            while (list.contains(name + ".stg") && i < list.size()) {
                name = defaultName + ++i;
            }
        }
        name = LisaGuiPanel.getTextField(
                LisaFrame.getInstance(), ModuleLegacy.resources.get("project.new.stgdoc.prompt.title"),
                ModuleLegacy.resources.get("project.new.stgdoc.prompt.request"), name);
        if (name == null) {
            return false;
        }
        // fileName is set before the user confirms, so a later "no" leaves it pointing at the
        // declined path.
        fileName = dir.getPath() + File.separator + name + ".stg";
        boolean exists = StreamHelp.checkFileStreamExists(fileName);
        if (exists) {
            int resp = JOptionPane.showConfirmDialog(LisaFrame.getInstance(),
                    ModuleLegacy.resources.get("odd.overwrite.ask"), title,
                    JOptionPane.YES_NO_OPTION);
            // Only the Yes button proceeds. No, or closing the dialog, keeps the existing file.
            if (resp != JOptionPane.YES_OPTION) {
                return false;
            }
            RunDocEditor rde = findExistingEditor(fileName);
            if (rde != null) {
                boolean yes = LisaGuiPanel.askYesNo(
                        this, ModuleLegacy.resources.get("editor.lisadoc.overwrite.title"),
                        ModuleLegacy.resources.get("editor.lisadoc.overwrite.question",
                                new String[]{ModuleCore.resources.get("autogen.editor.RunDocEditor.str.5"),
                                        fileName}));
                if (!yes) {
                    return false;
                }
                // The other editor on the same file is removed without its own save prompt. The
                // user has already agreed to overwrite.
                master.getControlPanel().remove(rde);
            }
        }
        // ri must already exist here; init calls this only after creating a default RunInfo.
        ri.setRunName(name);
        updateOriginalFile();
        try {
            writeFile();
            // Reloading from disk makes the new file the editor's source, so the prefill,
            // last-modified time and origFile match what was written.
            load(fileName);
        } catch (Exception ex) {
            String exMsg = ex.toString();
            String msg = ModuleLegacy.resources.get("editor.runeditor.badsave") + " " + exMsg;
            // Looks for a resource-defined marker in the exception text. The check is "> 0", so a
            // match at position 0 is ignored.
            if (exMsg.indexOf(ModuleCore.resources.get("autogen.editor.RunDocEditor.str.6")) > 0) {
                msg = ModuleLegacy.resources.get("editor.runeditor.badsave") + " " +
                        ModuleLegacy.resources.get("editor.runeditor.badsave2");
            }
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("editor.runeditor.badsave"), msg);
            return false;
        }
        master.refreshProjectPanel();
        return true;
    }

    public Frame getFrame() {
        return (Frame) getManager();
    } // getFrame

    public String getAppName() {
        return title;
    } // getAppName

    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.runeditor.page");
    } // getContextHelpPage

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.runeditor");
    } // getHelpString

    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs,
                              JMenuItem close, JMenuItem closeAll) {
        save.setEnabled(true);
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Save stops if the file changed on disk and the user handled it by reloading.
                // Save As ignores that result and always writes.
                if (RunDocEditor.this.detectFileModification()) {
                    return;
                }
                save2XML(false);
            } // actionPerformed
        });
        saveAs.setEnabled(true);
        saveAs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                detectFileModification();
                save2XML(true);
            } // actionPerformed
        });
        close.setText(ModuleLegacy.resources.get("editor.runeditor.closeMsg"));
        close.setEnabled(true);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A hidden editor is closed without the save prompt.
                closePanel(!me.isShowing());
            } // actionPerformed
        });
        closeAll.setEnabled(true);
    } // setupFileMenu

    public void add2CommandsMenu(JMenu commandsMenu) {
    } // add2CommandsMenu

    /**
     * Sets up the UI
     */
    private void setup() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        JTabbedPane jt = new JTabbedPane(SwingConstants.BOTTOM);
        boolean vsource = FeatureMatrix.canViewSource();
        // Index order matters: updateModel casts slots 0, 2 and 4 to fixed types, and slot 6
        // exists only when source viewing is allowed.
        editors = new RunDocEditorPanel[vsource ? 7 : 6];
        editors[0] = new RunDocBaseInfoEditor();
        editors[0].setRunDocEditor(this);
        jt.add(ModuleLegacy.resources.get("editor.runeditor.baseinfo"), editors[0]);
        editors[1] = new RunDocEventEditor(false);
        jt.add(ModuleLegacy.resources.get("editor.runeditor.reports"), editors[1]);
        // Slot 2 has no tab. It is still filled, displayed, validated and saved with the others.
        editors[2] = new RunDocEventFilterSetEditor();
        editors[3] = new RunDocMetricEditor();
        jt.add(ModuleLegacy.resources.get("editor.runeditor.metrics"), editors[3]);
        editors[4] = new RunDocDocumentationEditor();
        jt.add(ModuleLegacy.resources.get("editor.runeditor.documentation"), editors[4]);
        editors[5] = new RunDocIPSpoofingEditor();
        jt.add(ModuleLegacy.resources.get("editor.runeditor.ip.spoofing"), editors[5]);
        if (vsource) {
            editors[6] = new RunDocSourceEditor(this);
            jt.add(ModuleLegacy.resources.get("editor.runeditor.sourceview"), editors[6]);
        }
        add(jt, BorderLayout.CENTER);
        // where we save the file
        JPanel bt = new JPanel(new BorderLayout());
        bt.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        fileSavedAs = new JLabel("");
        bt.add(fileSavedAs, BorderLayout.CENTER);
        add(bt, BorderLayout.SOUTH);
        // Deferred so the listener is attached after the tab components are fully added.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                addComponentsMouseListener();
            }
        });
    } // setup

    /**
     * Given our info, put it on the GUI
     */
    private void display() {
        for (int i = 0; i < editors.length; i++) {
            RunDocEditorPanel editor = editors[i];
            // Every panel gets the same RunInfo before it displays, so all tabs edit one shared
            // model.
            editor.setRunInfo(ri);
            editor.display();
        }
        String f = fileName;
        if (fileName.length() == 0) {
            f = ModuleLegacy.resources.get("editor.runeditor.na");
        }
        fileSavedAs.setText(ModuleLegacy.resources.get("lpe.savedas.appened", new String[]{f}));
        String name = ri.getRunName();
        if (name == null || name.length() == 0) {
            name = title;
        }
        // The tab falls back to the editor title when the run name is empty.
        master.setTabTitle(name, f, this);
    }

    /**
     * Validate entries on GUI
     * @return null if ok, otherwise the error message
     */
    public String isEditorValid() {
        for (int i = 0; i < editors.length; i++) {
            RunDocEditorPanel editor = editors[i];
            // The first failing panel's message wins, in tab index order.
            String vm = editor.validateEditor();
            if (vm != null) {
                return vm;
            }
        }
        // OK
        return null;
    }

    /**
     * If the runinfo is there
     */
    public boolean isClosed() {
        return ri == null;
    }

    /**
     * Loads info from GUI
     */
    public void save() {
        for (int i = 0; i < editors.length; i++) {
            RunDocEditorPanel editor = editors[i];
            editor.save();
        }
    }

    public void updateModel() {
        // only a few save themselves from other info src
        ((RunDocBaseInfoEditor) editors[0]).updateModel();
        ((RunDocEventFilterSetEditor) editors[2]).updateModel();
        ((RunDocDocumentationEditor) editors[4]).updateModel();
    }

    /**
     * Prompt for file to load
     * @param type file or url
     * @return the file loaded or null if none
     */
    public static String fileOpen(int type) {
        return getRunDocFile(
                ModuleLegacy.resources.get("editor.runeditor.opentitle"),
                type, openHelp, true, "");
    }

    /**
     * get a config docs file
     * @param title the dialog's title
     * @param type the stream type to browse for
     * @param help the help text
     * @param open if true open, else assume save
     * @param defaultSaveFileName the default name
     * @return null if cancel, else the URL
     */
    public static String getRunDocFile(String title, int type, String help,
                                       boolean open, String defaultSaveFileName) {
        return BrowseForStreamButton.doBrowserDialog(type, open, title,
                "", fileFilter, LisaFrame.getMe(),
                defaultSaveFileName);
    } // getRunDocFile

    /**
     * Save to a file
     * @param as if true, save as
     * @return true if success, false other wise
     */
    public boolean save2XML(boolean as) {
        // validate the entries first
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, title, msg);
            return false;
        }
        // copy GUI values into the model
        save();
        QuickStartPanel quickStartPanel = master.getControlPanel().getQuickStartPanel();
        if (quickStartPanel != null) {
            quickStartPanel.resetNeeded();
        }
        String oldRun = fileName;
        try {
            // ask for a file name if needed
            if (fileName == null || fileName.length() == 0 || as ||
                    (info != null && info.getType() != StreamHelp.TYPE_FILE)) {
                fileName = getRunDocFile(
                        ModuleLegacy.resources.get("editor.runeditor.saveruntitle"),
                        StreamHelp.TYPE_FILE, saveHelp, false,
                        ((RunDocBaseInfoEditor) editors[0]).getEditorName());
                if (fileName == null) {
                    // cancelled, keep the previous name
                    fileName = oldRun;
                    return false;
                }
            }
            if (as) {
                // On Save As, the run name is taken from the new file name without its .stg
                // extension.
                ri.setRunName(StreamHelp.stripNameAway(fileName, ".stg"));
            }
            writeFile();
            if (!LisaFrame.getInstance().isEclipsePlugin()) {
                master.refreshProjectPanel();
            }
            display();
            cat.info(ModuleLegacy.resources.get("editor.runeditor.saved2") + " " + fileName);
            return true;
        } catch (Exception ex) {
            // If a more specific write error was already shown, the generic message is skipped.
            if (nicerWriteErrorMsg(ex)) {
                return false;
            }
            String exMsg = ex.toString();
            msg = ModuleLegacy.resources.get("editor.runeditor.badsave") + " " + exMsg;
            if (exMsg.indexOf(ModuleCore.resources.get("autogen.editor.RunDocEditor.str.7")) > 0) {
                msg = ModuleLegacy.resources.get("editor.runeditor.badsave") + " " +
                        ModuleLegacy.resources.get("editor.runeditor.badsave2");
            }
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("editor.runeditor.badsave"), msg);
        }
        return false;
    } // save2XML

    /**
     * Does the writing
     * Prefil next time
     * unset dirty bit
     * @throws IOException
     */
    private void writeFile() throws IOException {
        String s = writeToString(ri);
        StreamHelp.writeFileOfString(fileName, s);
        PrefillCombo.addPrefillEntry(PREFILL_KEY, LisaPrefs.getLisaPrefsObj(),
                fileName);
        // The on-disk timestamp is recorded so an external change can be detected later.
        lastModifiedTime = new File(fileName).lastModified();
        // After a successful write, the new content becomes the clean baseline and hasChanged
        // returns false.
        origFile = s;
    } // writeFile

    /**
     * @param runInfo the run info to serialize
     * @return the run info as xml
     */
    public static String writeToString(RunInfo runInfo) {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(2048, null);
        runInfo.writeXML(bw.getPW());
        return bw.close();
    }

    /**
     * @return Returns the run doc file or "" if no file
     */
    public String getRunFile() {
        if (fileName == null) {
            return "";
        }
        return fileName;
    }

    /**
     * @return Returns the ri.
     */
    public RunInfo getRunInfo() {
        return ri;
    }

    /**
     * Finds an existing run doc editor for the given name. Can be used to avoid duplicate opening of run doc editors.
     * @param runDoc Name of run doc for which we're looking for an existing editor.
     * @return Existing run doc editor or null if none found.
     */
    private RunDocEditor findExistingEditor(String runDoc) {
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            // Skips itself, so a new editor is not reported as a duplicate of its own file.
            if (c == this) {
                continue;
            }
            if (c instanceof RunDocEditor) {
                RunDocEditor tce = (RunDocEditor) c;
                if (tce.getRunFile().equals(runDoc)) {
                    return tce;
                }
            }
        }
        return null;
    }

    /**
     * sets origFile field with current run info in xml format
     */
    private void updateOriginalFile() {
        // Pushes the model into the GUI and back before serializing, so the baseline uses the same
        // normalization that hasChanged applies.
        display();
        updateModel();
        origFile = writeToString(ri);

    }

    /**
     * loads a staging doc from path.
     * @param fn path
     * @return boolean true/false on succes/failure
     */
    public boolean load(String fn) {
        return load(fn, true);
    }

    /**
     * loads a staging doc from path.
     * @param fn path
     * @param checkExist boolean if true, check if this doc is already loaded, if false skip that check
     * @return boolean true/false on succes/failure
     */
    public boolean load(String fn, boolean checkExist) {
        boolean result = false;
        if (fn != null && !(checkExist && checkFileDupesExist(fn))) {
            try {
                info = StreamHelp.fileOpenerWithInfo(fn);
                origFile = StreamHelp.readFileIntoString(info.getStream());
                ri = new RunInfo(new RunDocument(fn, ".stg"));
                fileName = fn;
                lastModifiedTime = new File(fileName).lastModified();
                // The built-in default document is kept out of the recently-used list.
                if (!DEFAULT_DOC.equals(fileName)) {
                    PrefillCombo.addPrefillEntry(PREFILL_KEY, LisaPrefs.getLisaPrefsObj(), fn);
                }
                if (cat.isDebugEnabled()) {
                    cat.debug("Run Doc loaded");
                }
                updateOriginalFile();
                result = true;
            } catch (Throwable tw) {
                LisaGuiPanel.errorMsg(this, title,
                        ModuleLegacy.resources.get("editor.runeditor.badopenMsg") + " " +
                                tw.getMessage(), tw);
                // Any load failure closes this panel. Callers then see false and an editor whose
                // ri may be null.
                closePanel(true);
            }
        }
        return result;
    }

    /**
     * check if a particular RunDocEditor is already loaded. If so, show it and close this one.
     * @return true if dup exists, and "this" is closed, false if no dupe exists.
     */
    private boolean checkFileDupesExist(String fn) {
        RunDocEditor rde = findExistingEditor(fn);
        if (rde != null) {
            //if dupe exists, set it to the forefront
            closePanel(true); //discard this editor, because we are setting it to the previously open one.
            master.setSelectedAppTab(rde);
            return true;
        }
        return false;
    }

    public boolean hasChanged() {
        if (ri == null) {
            return false;
        }
        try {
            updateModel();
            String newFile = writeToString(ri);
            return !newFile.equals(origFile);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("editor.runeditor.exception"), ex);
            // If serializing fails, the document is treated as changed so a close still prompts.
            return true;
        }
    } // hasChanged

    public void setDirtyBit() {
        setDirtyBitTo(hasChanged());
    } // setDirtyBit

    public boolean closePanel(boolean mustClose) {
        try {
            if (!mustClose && hasChanged()) {
                // This check is kept as a guard, though hasChanged already returns false when ri
                // is null.
                if (ri == null) {
                    return false;
                }
                switch (JOptionPane.showConfirmDialog(this,
                        ModuleLegacy.resources.get("editor.runeditor.saverequest") + " " +
                                ri.getRunName(), title,
                        JOptionPane.YES_NO_CANCEL_OPTION)) {
                    case 0: {
                        // Yes
                        boolean hasEditStagingDocPermission =
                                LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_STAGING_DOCUMENT, false);
                        if (!hasEditStagingDocPermission) {
                            User user = LisaSecurityManager.getCurrentUser();
                            String msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.EDIT_STAGING_DOCUMENT);
                            LisaGuiPanel.errorMsg(me, title, msg);
                            return false;
                        }
                        if (!save2XML(false)) {
                            return false;
                        }
                    }
                    break;
                    case 2:
                        // Cancel
                        return false;
                    default:
                        // No, or dialog dismissed: close without saving
                        break;
                }
            }
            if (editors != null) {
                for (int i = 0; i < editors.length; i++) {
                    editors[i].destroy();
                }
            }
            // Setting ri to null marks the editor as closed for isClosed and hasChanged.
            ri = null;
            destroy();

            return true;
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.runeditor.badclose");
            LisaGuiPanel.errorMsg(this, title, msg, ex);
            return false;
        }
    } // closePanel

    /**
     * @return Returns the ri.
     */
    public RunInfo getRi() {
        return ri;
    }

    /**
     * Set run info object for this instance.
     * @param ri RunInfo to be used for this instance.
     */
    public void setRi(RunInfo ri) {
        this.ri = ri;
    }

    public String getFileName() {
        return fileName;
    } // getFileName

    /**
     * Sets the file name.
     * @param fileName the new file name.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    } // setFileName

    /**
     * If we dont already have an editor, load it
     * @param name load the doc
     */
    public static void showEditor(String name) {
        RunDocEditor re = findExistingRunDocEditor(name);
        if (re == null) {
            LisaFrame.getLisaMainPanel().setRunEditorPanel(name);
        }
    } // showEditor

    /**
     * @param name the run doc to look for
     * @return the editor found or null
     */
    public static RunDocEditor findExistingRunDocEditor(String name) {
        if (name == null) {
            return null;
        }
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c instanceof RunDocEditor) {
                RunDocEditor re = (RunDocEditor) c;
                if (re.getRunFile().equals(name)) {
                    // Side effect: a match is also selected in the control panel.
                    controlPanel.setSelectedComponent(c);
                    return re;
                }
            }
        }
        return null;
    } // findExistingRunDocEditor

    public boolean reloadEditor() {
        // The prompt text differs depending on whether there are unsaved edits that a reload would
        // discard.
        switch (JOptionPane.showConfirmDialog(this,
                ModuleLegacy.resources.get(
                        hasChanged() ? "lisa.gui.editor.file.modified.1" : "lisa.gui.editor.file.modified.2",
                        new String[]{getFileName()}), title, JOptionPane.YES_NO_OPTION)) {
            case JOptionPane.NO_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return false;
            default:
                // The timestamp is refreshed before rebuilding so the same external change is not
                // reported again.
                lastModifiedTime = new File(getFileName()).lastModified();
                ri = null;
                if (editors != null) {
                    for (int i = 0; i < editors.length; i++) {
                        editors[i].destroy();
                    }
                }
                removeAll();
                // checkExist is false because this editor is already registered for the file and
                // would otherwise count as its own duplicate.
                init(getFileName(), rdDir, false);
                return true;
        }
    }
} // RunDocEditor
