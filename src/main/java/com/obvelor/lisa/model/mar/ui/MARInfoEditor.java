/*
 * Edits one model archive info (.mari) file: it loads the file into a ModelArchiveInfo, shows its
 * name, type, optimize flag and notes next to a type-specific sub-panel and three file lists, and
 * writes the form back into that object on save. The constructor runs init, which checks the
 * current project and the file, then calls setup to build and wire the widgets. After that,
 * updateUIByType swaps the sub-panel, updateFileLists recomputes the file lists, and crossVerify
 * syncs enablement and title colours. Saving runs isEditorValid, updateMARInfo and marInfo.save,
 * while hasChanged compares the form with the loaded object to decide whether close and reload
 * prompt the user.
 */
package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.gui.ProjectTreePanel;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.FileHelper;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * User interface for creating and updating Model Archive Info files.
 */
public final class MARInfoEditor extends ProjectAssetPanel implements ListSelectionListener, ActionListener {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Acme Widgets.  All rights reserved";

    /**
     * The title bar contents for all model archive editors.
     */
    private static String TITLE = ModuleLegacy.resources.get("mar.info.title");

    /**
     * Restricts the Save As browser opened by getMARIFile to files with the mari extension.
     */
    private static final SimpleFileFilter MARI_FILES = new SimpleFileFilter(new String[]{"mari"}, ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.0"));
    private static final Icon DOC_ICON = ModuleCore.resources.getIcon("autogen.model.mar.ui.MARInfoEditor.str.1");
    /**
     * Gradient colours for the two file-list title bars while optimize is ticked; crossVerify
     * picks these or the disabled pair.
     */
    private static final Color ENABLED_COLOR_1 = ClientUtils.generalThemeStart;
    private static final Color ENABLED_COLOR_2 = ClientUtils.generalThemeEnd;
    /**
     * Derived once, when the class loads, from the current look-and-feel panel background, one
     * shade darker and one brighter.
     */
    private static final Color DISABLED_COLOR_1 = UIManager.getColor("Panel.background").darker();
    private static final Color DISABLED_COLOR_2 = UIManager.getColor("Panel.background").brighter();

    /**
     * The loaded archive info. hasChanged compares the form against it, updateMARInfo writes into
     * it before each save, and init replaces it on reload.
     */
    private ModelArchiveInfo marInfo;
    /**
     * Path of the edited .mari file; findExistingEditor and showEditor match tabs on it, and Save
     * As replaces it.
     */
    private String fileName;
    /**
     * Root stored in the file, or the current project's name when that is empty; hasChanged
     * compares it and updateMARInfo writes it back.
     */
    private String projectRoot;
    private JTextField name; // NLS-IGNORE
    private JComboBox archiveType;
    private JCheckBox optimize;
    /**
     * One sub-panel per archive type, all built in setup; only the one held in currentPanel is in
     * the layout at a time.
     */
    private TestCaseMARInfoPanel tcPanel;
    private SuiteMARInfoPanel suitePanel;
    private VSModelMARInfoPanel vsPanel;
    private MonitorMARInfoPanel tcMonPanel;
    private MonitorMARInfoPanel suiteMonPanel;
    private MARInfoPanel currentPanel;
    private JTextArea notes;
    private ClientUtils.LisaTitlePanel incTitle;
    /**
     * Files added on top of the required set; they are stored as extra file names only when
     * optimize is ticked, and are shown in extraFiles above includedFiles.
     */
    private ListListModel<File> extrasModel;
    private JList extraFiles;
    /**
     * Required files computed from the current sub-panel's primary asset; shown read-only, since
     * includedFiles uses NotSelectableModel.
     */
    private ListListModel<File> includedModel;
    private JList includedFiles;
    private JButton include;
    private JButton exclude;
    private JButton browse;

    private ClientUtils.LisaTitlePanel excTitle;
    /**
     * Every project file that is neither required nor an extra; include moves selected rows from
     * here into the extras.
     */
    private ListListModel<File> excludedModel;
    private JList excludedFiles;

    /**
     * See if an editor for the given file is already open.
     * @param fileName the file to look for
     * @return a MARInfoEditor if one is open for the given file, otherwise null
     */
    public static MARInfoEditor findExistingEditor(final String fileName) {
        // Walks the tabs of the main control panel and compares paths as exact strings, so two
        // different spellings of one path do not match.
        IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
        for (Component child : controlPanel.getComponents()) {
            if (child instanceof MARInfoEditor) {
                MARInfoEditor editor = (MARInfoEditor) child;
                if (editor.fileName.equals(fileName)) {
                    return editor;
                }
            }
        }
        return null;
    }

    /**
     * Displays the MARInfoEditor. If one already exists, that is displayed instead.
     */
    public static void showEditor(final String name) {
        // Selects the tab that already edits this path; otherwise it hands creation of a new tab
        // to the main panel.
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c instanceof MARInfoEditor) {
                MARInfoEditor editor = (MARInfoEditor) c;
                if (name.equals(editor.fileName)) {
                    controlPanel.setSelectedComponent(c);
                    return;
                }
            }
        }

        LisaFrame.getLisaMainPanel().setMARInfoEditorPanel(name);
    }

    /**
     * Opens the shared stream browser filtered to .mari files, with defaultSaveFileName proposed;
     * saveChanges treats a null result as a cancelled dialog.
     */
    private static String getMARIFile(final String title, final int type,
        final String help, final boolean open, final String defaultSaveFileName) {
        return BrowseForStreamButton.doBrowserDialog(type, open, title, "", MARI_FILES, LisaFrame.getInstance(), defaultSaveFileName);
    }

    /** Create new instance. */
    public MARInfoEditor(final String fileName) {
        // The constructor only delegates, so reloadEditor can rebuild this same instance by
        // calling init again.
        init(fileName);
    }

    private void init(final String fileName) {
        // A current project is required; without one an IllegalStateException is thrown before any
        // field is set.
        Project current = LisaFrame.getLisaMainPanel().getCurrentProject();
        if (current == null) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.2"));
        }

        this.fileName = fileName;

        // On a failed check the panel closes with mustClose; the name field is still null here, so
        // hasChanged returns false and no save prompt appears before destroy.
        if (!ensureProperProject(fileName)) {
            closePanel(true);
            return;
        }

        // The loaded info must pass checkUsable for the current project; a RuntimeException shows
        // its message and closes the panel by the same no-prompt path.
        this.marInfo = ModelArchiveInfo.load(new File(fileName));
        try {
            this.marInfo.checkUsable(current);
        } catch (RuntimeException e) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage());
            closePanel(true);
            return;
        }
        // The file's timestamp is recorded only after a successful load, as the baseline for later
        // checks for outside modification.
        this.lastModifiedTime = new File(fileName).lastModified();

        LisaFrame.getLisaMainPanel().getControlPanel().getQuickStartPanel().resetNeeded();

        // setup and everything it calls never read projectRoot, so it is safe to resolve the root
        // after the UI is built.
        setup();

        this.projectRoot = this.marInfo.getProjectRoot();
        // When the stored root is empty this fallback differs from marInfo.getProjectRoot(), so
        // hasChanged reports such a file as changed until it is saved with the root filled in.
        if (StrUtil.isEmpty(this.projectRoot)) {
            this.projectRoot = current.getName(); 
        }
    }

    private void setup() {
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();

        final ModelArchiveInfoType type = this.marInfo.getType();

        ScrollableJPanel includesPanel = new ScrollableJPanel(new BorderLayout(1, 1));

        Renderer renderer = new Renderer();

        // An empty stored name is replaced in the field by the file name without its extension.
        String marInfoName = this.marInfo.getName();
        if (StrUtil.isEmpty(marInfoName)) {
            marInfoName = ProjectManager.getFileNameNoExtension(new File(fileName));
        }
        this.name = new JTextField(marInfoName, 16);

        this.archiveType = new JComboBox<ModelArchiveInfoType>(ModelArchiveInfoType.values());
        this.optimize = new JCheckBox(ModuleLegacy.resources.get("mar.info.optimized"), this.marInfo.isOptimized());

        // All five sub-panels are built up front and never rebuilt, so edits in one survive
        // switching the type away and back.
        this.tcPanel = new TestCaseMARInfoPanel(project, null);
        this.suitePanel = new SuiteMARInfoPanel(project, null);
        this.vsPanel = new VSModelMARInfoPanel(project, null);
        this.tcMonPanel = new MonitorMARInfoPanel(project, ModelArchiveInfoType.TEST_MONITOR, null);
        this.suiteMonPanel = new MonitorMARInfoPanel(project, ModelArchiveInfoType.SUITE_MONITOR, null);

        this.notes = new JTextArea(this.marInfo.getNotes(), 4, 20);

        this.incTitle = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("mar.info.included"));
        // Extras and required files share one scrolled panel, extras in NORTH and required in
        // CENTER, so they scroll together; the extras list is hidden while it is empty.
        this.extraFiles = new JList<File>(this.extrasModel = new ListListModel<File>(new ArrayList<File>()));
        this.includedFiles = new JList<File>(this.includedModel = new ListListModel<File>(new ArrayList<File>()));
        this.include = ButtonManager.makeIconButton(
                ModuleLegacy.resources.get("mar.info.include.tip"),
                ModuleLegacy.resources.getIcon("mar.info.include.icon"),
                ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.3"));
        this.exclude = ButtonManager.makeIconButton(
                ModuleLegacy.resources.get("mar.info.exclude.tip"),
                ModuleLegacy.resources.getIcon("mar.info.exclude.icon"),
                ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.4"));
        this.browse = ButtonManager.makeIconButton(
                ModuleLegacy.resources.get("mar.info.browse.tip"),
                ModuleLegacy.resources.getIcon("mar.info.browse.icon"),
                ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.6"));
        this.excTitle = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("mar.info.excluded"));
        this.excludedFiles = new JList<File>(this.excludedModel = new ListListModel<File>(new ArrayList<File>()));

        // The type is selected before updateUIByType reads it. Listeners are attached only at the
        // end of setup, so this selection fires no actionPerformed.
        this.archiveType.setSelectedItem(type);
        // Required files can never be selected, so the exclude button can only move user-added
        // extras.
        this.includedFiles.setSelectionModel(new NotSelectableModel());
        this.includedFiles.setCellRenderer(renderer);
        this.includedFiles.setEnabled(false);

        this.extraFiles.setCellRenderer(renderer);
        this.extraFiles.setVisible(false);

        includesPanel.setForceWidth(false);
        includesPanel.setBackground(Color.black);
        includesPanel.add(this.extraFiles, BorderLayout.NORTH);
        includesPanel.add(this.includedFiles, BorderLayout.CENTER);

        this.excludedFiles.setCellRenderer(renderer);

        // Using the editor's own path as the prototype gives all three lists a fixed cell size
        // without measuring every row; Renderer widens it when a longer entry appears.
        File prototypeCellValue = new File(this.fileName);
        this.includedFiles.setPrototypeCellValue(prototypeCellValue);
        this.extraFiles.setPrototypeCellValue(prototypeCellValue);
        this.excludedFiles.setPrototypeCellValue(prototypeCellValue);

        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // Each add below passes a constraint name that this layout uses to position the component.
        setLayout(new ExpressionLayout("MARInfoEditor"));

        add("title", ClientUtils.getTitlePanel(TITLE));
        add("nameLabel", new LisaLabel(ModuleLegacy.resources.get("mar.info.name")));
        add("name", this.name);
        add("typeLabel", new LisaLabel(ModuleLegacy.resources.get("mar.info.type")));
        add("type", this.archiveType);
        add("optimize", this.optimize);
        add("notesLabel", ClientUtils.getTitlePanel(ModuleLegacy.resources.get("mar.info.notes")));
        add("notes", new JScrollPane(this.notes));
        add("sep", new JSeparator(JSeparator.HORIZONTAL));
        add("sep2", new JSeparator(JSeparator.HORIZONTAL));
        add("incTitle", this.incTitle);
        add("include", new JScrollPane(includesPanel));
        add("incButton", this.include);
        add("excButton", this.exclude);
        add("browseButton", this.browse);
        add("excTitle", this.excTitle);
        add("exclude", new JScrollPane(this.excludedFiles));

        // Order matters: the sub-panel is chosen, then filled from marInfo, and only then are the
        // file lists computed, because they need that panel's primary asset.
        updateUIByType();
        this.currentPanel.display(this.marInfo);
        updateFileLists();

        this.archiveType.addActionListener(this);
        this.optimize.addActionListener(this);
        this.include.addActionListener(this);
        this.exclude.addActionListener(this);
        this.browse.addActionListener(this);
        this.extraFiles.addListSelectionListener(this);
        this.excludedFiles.addListSelectionListener(this);

        // Called last, once every child component exists.
        addComponentsMouseListener();
    }

    private void updateUIByType() {
        // On the first call currentPanel is null, so nothing is removed and no revalidate is
        // needed, since the first layout pass still lies ahead.
        ModelArchiveInfoType type = (ModelArchiveInfoType) this.archiveType.getSelectedItem();

        boolean notFirstTime = this.currentPanel != null;
        if (notFirstTime) {
            remove(this.currentPanel);
        }

        // Maps each of the five types to its prebuilt panel; any other value throws InternalError.
        switch (type) {
            case TEST:
                this.currentPanel = this.tcPanel;
                break;
            case SUITE:
                this.currentPanel = this.suitePanel;
                break;
            case VIRTUAL_SERVICE:
                this.currentPanel = this.vsPanel;
                break;
            case TEST_MONITOR:
                this.currentPanel = this.tcMonPanel;
                break;
            case SUITE_MONITOR:
                this.currentPanel = this.suiteMonPanel;
                break;
            default:
                throw new InternalError(ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.16"));
        }

        // The new panel is added under the same "mari" constraint, so it takes the old panel's
        // slot.
        add("mari", this.currentPanel);

        if (notFirstTime) {
            revalidate();
            repaint();
        }
    }

    /**
     * Only the required and excluded lists are cleared; extras persist, so files the user moved in
     * survive toggling optimize or changing the type.
     */
    void updateFileLists() {
        final boolean needLists = this.optimize.isSelected();

        this.includedModel.clear();
        this.excludedModel.clear();

        if (needLists) {
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();

            List<File> requiredFiles;
            // Without a primary asset nothing is required; otherwise a temporary info built from
            // the current panel drives determineRequiredFiles.
            if (this.currentPanel.getPrimaryAssetName() == null) {
                requiredFiles = Collections.emptyList();
            } else {
                ModelArchiveInfo marInfo = this.currentPanel.createMARInfo();
                requiredFiles = ModelArchiveUtils.determineRequiredFiles(project, marInfo, false);
            }

            // Previous extra files
            for (String extra : this.marInfo.getExtraFileNames()) {
                File file = ModelArchiveUtils.asFile(project, extra);
                // The contains check keeps repeated calls from adding a stored extra twice.
                if (!this.extrasModel.contains(file)) {
                    this.extrasModel.add(file);
                }
            }
            // Required files are not kept as extras
            this.extrasModel.removeAll(requiredFiles);
            this.includedModel.addAll(requiredFiles);
            
            // Excluded starts as the full project file list minus required files and extras, so
            // each file shows in at most one list. Example: with files A, B and C, A required and
            // B an extra, excluded holds only C.
            this.excludedModel.addAll(ModelArchiveUtils.getFullFileList(project, false));

            this.excludedModel.removeAll(this.includedModel);
            this.excludedModel.removeAll(this.extrasModel);

            this.extraFiles.setVisible(this.extrasModel.size() > 0);
        } else {
            this.extraFiles.setVisible(false);
        }

        // With optimize off the lists are emptied and disabled, although extras keep their
        // contents.
        this.extraFiles.setEnabled(needLists);
        this.excludedFiles.setEnabled(needLists);

        crossVerify();
    }

    private void crossVerify() {
        final boolean enableAll = this.optimize.isSelected();

        // The include button needs a row selected in the excluded list, and the exclude button
        // needs one in the extras list; both also need optimize ticked.
        final boolean incsSelected = this.extraFiles.getSelectedValue() != null;
        final boolean excsSelected = this.excludedFiles.getSelectedValue() != null;

        this.incTitle.setColor1(enableAll ? ENABLED_COLOR_1 : DISABLED_COLOR_1);
        this.incTitle.setColor2(enableAll ? ENABLED_COLOR_2 : DISABLED_COLOR_2);
        this.incTitle.setTitleColor(enableAll ? Color.white : UIManager.getColor("Label.foreground"));
        this.includedFiles.setEnabled(enableAll);
        this.include.setEnabled(enableAll && excsSelected);
        this.exclude.setEnabled(enableAll && incsSelected);

        this.excTitle.setColor1(enableAll ? ENABLED_COLOR_1 : DISABLED_COLOR_1);
        this.excTitle.setColor2(enableAll ? ENABLED_COLOR_2 : DISABLED_COLOR_2);
        this.excTitle.setTitleColor(enableAll ? Color.white : UIManager.getColor("Label.foreground"));
        this.excludedFiles.setEnabled(enableAll);
    }

    /**
     * Returns the name stored in the model archive info.
     */
    public String getMARInfoName() {
        // Returns the name last loaded or saved, not the current text of the name field.
        return this.marInfo.getName();
    }

    /** {@inheritDoc} */
    public String getAppName() {
        return TITLE;
    }

    /** {@inheritDoc} */
    public String getFileName() {
        return this.fileName;
    }

    /** {@inheritDoc} */
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.mar.info.editor.page");
    }

    /** {@inheritDoc} */
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        open.setEnabled(false);
        save.setEnabled(true);

        // Save stops when detectFileModification returns true; otherwise it writes to the current
        // path.
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (detectFileModification()) {
                    return;
                }
                saveChanges(false);
            }
        });

        saveAs.setEnabled(true);
        saveAs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Save As runs the same check but calls saveChanges(true) whatever it returns.
                detectFileModification();
                saveChanges(true);
            }
        });

        close.setEnabled(true);
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Passes mustClose false, so the unsaved-changes prompt offers Cancel.
                closePanel(false);
            }
        });

        closeAll.setEnabled(true);
    }

    /** {@inheritDoc} */
    protected boolean hasChanged() {
        // Nothing can have been edited before the editor was set up
        if (this.name == null) {
            return false;
        }

        // Compares the trimmed name, the root, the type, the optimize flag and the current
        // sub-panel's own fields against marInfo.
        boolean result =
            !this.name.getText().trim().equals(this.marInfo.getName()) ||
            !this.projectRoot.equals(this.marInfo.getProjectRoot()) ||
            this.marInfo.getType() != (ModelArchiveInfoType) this.archiveType.getSelectedItem() ||
            this.marInfo.isOptimized() != this.optimize.isSelected() ||
            this.currentPanel.hasChanged(this.marInfo);

        if (!result) {
            // Empty note text counts as unchanged only when the stored notes are null; non-empty
            // text must equal the stored notes exactly.
            String notes = this.marInfo.getNotes();
            String text = this.notes.getText();

            result =
                (StrUtil.isEmpty(text) && notes != null) ||
                (!StrUtil.isEmpty(text) && (notes == null || !text.equals(notes)));
        }

        // Extras are compared only when optimize is on; with optimize off no extras are stored.
        if (!result && this.optimize.isSelected()) {
            List<String> extras = this.marInfo.getExtraFileNames();

            // Equal sizes fall through to a membership test, so order does not matter. Example:
            // stored [a, b] and model [b, a] both have size 2, each entry is found, and the result
            // is unchanged.
            int count1 = extras.size();
            int count2 = this.extrasModel.size();

            if (count1 == 0 && count2 == 0) {
                return false;
            }

            if (count1 != count2) {
                return true;
            }

            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            for (int loop = 0; loop < count1; loop++) {
                // Each File is turned back into its asset name so it matches the stored strings.
                String extra = ModelArchiveUtils.asAsset(project, this.extrasModel.get(loop));
                if (!extras.contains(extra)) {
                    return true;
                }
            }

            return false;
        }

        return result;
    }

    /** {@inheritDoc} */
    public boolean closePanel(boolean mustClose) {
        boolean result = true;
        if (hasChanged()) {
            // With mustClose the prompt offers only Yes and No, since the panel closes either way.
            int option = mustClose ? JOptionPane.YES_NO_OPTION : JOptionPane.YES_NO_CANCEL_OPTION;
            switch (JOptionPane.showConfirmDialog(LisaFrame.getInstance(), ModuleLegacy.resources.get("mar.info.unsaved.changes"), TITLE, option)) {
                case JOptionPane.YES_OPTION:
                    // Saving from the prompt needs the EDIT_TEST_CASE activity; without it an
                    // access-denied message appears and false is returned before the destroy step.
                    boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_TEST_CASE, false);
                    if (!hasEditTestCasePermission) {
                        User user = LisaSecurityManager.getCurrentUser();
                        String msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.EDIT_TEST_CASE);
                        String title = ModuleLegacy.resources.get("editor.tced.title");
                        LisaGuiPanel.errorMsg(this, title, msg);
                        return false;
                    }

                    // A failed save keeps the panel open unless mustClose is set.
                    if (!saveChanges(false)) {
                        result = false;
                    }
                    break;

                case JOptionPane.CANCEL_OPTION:
                    result = false;
                    break;

                case JOptionPane.NO_OPTION:
                    break;

                // Any other answer, such as dismissing the dialog, leaves the panel open and
                // returns false.
                default:
                    return false;
            }
        }

        // mustClose destroys the panel even after Cancel or a failed save.
        if (mustClose || result) {
            destroy();
        }

        return result;
    }

    boolean saveChanges(boolean saveAs) {
        // A null message means valid; otherwise the message is shown and nothing is written.
        String message = isEditorValid();
        boolean result = true;

        if (message == null) {
            // The form is copied into marInfo before the Save As path is chosen.
            updateMARInfo();
            master.getControlPanel().getQuickStartPanel().resetNeeded();

            if (saveAs) {
                String newName = getMARIFile(ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.17"), JFileChooser.SAVE_DIALOG, null, false, this.fileName);
                if (newName == null) {
                    return false;
                }
                this.fileName = newName;

                ensureProperProject(this.fileName);
            }

            try {
                // After writing, the tab title and the recorded timestamp are refreshed, so the
                // next modification check compares against this write.
                this.marInfo.save(new File(this.fileName));
                master.setTabTitle(this.marInfo.getName(), this.fileName, this);
                this.lastModifiedTime = new File(this.fileName).lastModified();
            } catch (Throwable th) {
                // nicerWriteErrorMsg gets the first chance to report the error; the generic
                // message with the throwable appears only when it returns false.
                if (!nicerWriteErrorMsg(th)) {
                    LisaGuiPanel.errorMsg(this, TITLE, ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.18"), th);
                }
                result = false;
            }
        } else {
            result = false;
            LisaGuiPanel.errorMsg(this, TITLE, message);
        }

        return result;
    }

    private void updateMARInfo() {
        this.marInfo.setName(this.name.getText().trim());
        this.marInfo.setProjectRoot(this.projectRoot);
        this.marInfo.setType((ModelArchiveInfoType) this.archiveType.getSelectedItem());
        this.marInfo.setOptimized(this.optimize.isSelected());
        this.marInfo.setNotes(this.notes.getText());

        // Only the current sub-panel writes its type-specific fields; edits left in the other
        // sub-panels are not saved.
        this.currentPanel.save(this.marInfo);

        // Extras are rebuilt from scratch and stored only when optimize is ticked, which matches
        // the extras comparison in hasChanged.
        this.marInfo.getExtraFileNames().clear();
        if (this.optimize.isSelected()) {
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            for (int loop = 0; loop < this.extrasModel.getSize(); loop++) {
                this.marInfo.addExtraFile(project, this.extrasModel.get(loop));
            }
        }
    }

    private String isEditorValid() {
        String name = this.name.getText().trim();
        // The trimmed name must be non-empty; after that the current sub-panel has the final say.
        if (StrUtil.isEmpty(name)) {
            return ModuleLegacy.resources.get("mar.info.missing.name");
        }

        return this.currentPanel.isEditorValid();
    }

    /** {@inheritDoc} */
    public void valueChanged(ListSelectionEvent event) {
        // Intermediate events during a drag selection are skipped, so crossVerify runs once the
        // selection has settled.
        if (event.getValueIsAdjusting()) {
            return;
        }

        crossVerify();
    }

    /** {@inheritDoc} */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == this.archiveType) {
            // The sub-panel must change before the lists are recomputed, because the required
            // files come from its primary asset.
            updateUIByType();
            updateFileLists();
        } else if (source == this.optimize) {
            updateFileLists();
        } else if (source == this.include) {
            moveFilesToInclude();
        } else if (source == this.exclude) {
            moveFilesToExclude();
        } else if (source == this.browse) {
            browseFilesToInclude();
        }
    }

    private void moveFilesToInclude() {
        final int[] selected = this.excludedFiles.getSelectedIndices();
        if (selected != null && selected.length > 0) {
            // Removes from the highest index down so earlier removals do not shift the indices
            // still to come. Example: with [1, 3] selected, row 3 goes first, then row 1; removing
            // row 1 first would move the old row 3 to index 2.
            for (int loop = selected.length - 1; loop >= 0; loop--) {
                ((ListListModel) this.extrasModel).add(this.excludedModel.remove(selected[loop]));
            }

            // Keeps the extras in File natural order after the move.
            Collections.sort(this.extrasModel);

            // The extras list now has at least one entry, so it is shown.
            this.extraFiles.setVisible(true);
            crossVerify();
        }
    }

    private void moveFilesToExclude() {
        final int[] selected = this.extraFiles.getSelectedIndices();
        if (selected != null && selected.length > 0) {
            // Mirrors moveFilesToInclude, again removing from the highest index down.
            for (int loop = selected.length - 1; loop >= 0; loop--) {
                ((ListListModel) this.excludedModel).add(this.extrasModel.remove(selected[loop]));
            }

            Collections.sort(this.excludedModel);

            // Hides the extras list again once its last entry has been moved out.
            if (this.extrasModel.size() == 0) {
                this.extraFiles.setVisible(false);
            }
            crossVerify();
        }
    }

    /**
     * Lets the user browse the file system for extra files to include. An error message is shown for each
     * selected file that does not lie inside the project.
     */
    private void browseFilesToInclude() {
        File projectDir = LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir();
        // The chooser opens in the project directory and allows several files to be picked at
        // once.
        JFileChooser jfc = new JFileChooser(projectDir);
        
        jfc.setMultiSelectionEnabled(true);
        
        int returnVal = jfc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File[] files = jfc.getSelectedFiles();
            for (int i = 0; i < files.length; i++) {
                // Each chosen file is turned into a path relative to the project with UNDER_BASE
                // and kept only if its absolute path starts with the project directory's; the
                // error message is given the project directory's parent.
                File relativeFile = FileHelper.getRelativePath(files[i], projectDir, FileHelper.UNDER_BASE);
                if (relativeFile.getAbsolutePath().startsWith(projectDir.getAbsolutePath())) {
                    this.extrasModel.add(relativeFile);
                } else {
                    JOptionPane.showMessageDialog(this, ModuleLegacy.resources.get("mar.info.browse.outOfRange",  // NLS-IGNORE
                            new String[] { projectDir.getParent() }), "", JOptionPane.ERROR_MESSAGE);
                }
            }
            
            // Sorts the extras into File natural order, as the move methods do.
            Collections.sort(this.extrasModel);

            this.extraFiles.setVisible(true);
        }
    }

    /**
     * Shared by all three lists, it shows each File as its project asset name with the project
     * tree's icon, falling back to DOC_ICON, and widens the list's prototype when a cell is wider
     * than the list.
     */
    private static final class Renderer extends StripedListRenderer {

        public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean selected, final boolean focused) { // NLS-IGNORE
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            File file = (File) value;
            Icon icon = ProjectTreePanel.getIconForFile(project, file);
            // The value is swapped for the asset name before the superclass renders it, so the
            // text shown is the asset name and not the full path.
            value = ModelArchiveUtils.asAsset(project, file);

            super.getListCellRendererComponent(list, value, index, selected, focused);
            
            setIcon(icon == null ? DOC_ICON : icon);
            
            // Setting this file as the prototype makes the list measure its fixed cell width again
            // from the longer value.
            if (getPreferredSize().width > list.getSize().width) {
                // A guess, but considerably faster then checking the cell textual content
                // Pretty much impossible for the cell text to not be as long as the prototype cell
                list.setPrototypeCellValue(file);
            }
            return this;
        }
    }

    /**
     * Every mutator does nothing and every query reports an empty selection, so clicks never
     * select a row, getSelectedValue stays null and no listener is kept or notified.
     */
    private static final class NotSelectableModel implements ListSelectionModel {
        /** {@inheritDoc} */
        public void addListSelectionListener(final ListSelectionListener x) {}
        /** {@inheritDoc} */
        public void removeListSelectionListener(final ListSelectionListener x) {}
        /** {@inheritDoc} */
        public void addSelectionInterval(final int anchor, final int lead) {}
        /** {@inheritDoc} */
        public void clearSelection() {}
        /** {@inheritDoc} */
        public int getAnchorSelectionIndex() { return -1; }
        /** {@inheritDoc} */
        public int getLeadSelectionIndex() { return -1; }
        /** {@inheritDoc} */
        public int getMaxSelectionIndex() { return -1; }
        /** {@inheritDoc} */
        public int getMinSelectionIndex() { return -1; }
        /** {@inheritDoc} */
        public int getSelectionMode() { return ListSelectionModel.SINGLE_SELECTION; }
        /** {@inheritDoc} */
        public boolean getValueIsAdjusting() { return false; }
        /** {@inheritDoc} */
        public void insertIndexInterval(final int index, final int length, final boolean before) {}
        /** {@inheritDoc} */
        public boolean isSelectedIndex(final int index) { return false; }
        /** {@inheritDoc} */
        public boolean isSelectionEmpty() { return true; }
        /** {@inheritDoc} */
        public void removeIndexInterval(final int index0, final int index1) {}
        /** {@inheritDoc} */
        public void removeSelectionInterval(final int index0, final int index1) {}
        /** {@inheritDoc} */
        public void setAnchorSelectionIndex(final int index) {}
        /** {@inheritDoc} */
        public void setLeadSelectionIndex(final int index) {}
        /** {@inheritDoc} */
        public void setSelectionInterval(final int index0, final int index1) {}
        /** {@inheritDoc} */
        public void setSelectionMode(final int selectionMode) {}
        /** {@inheritDoc} */
        public void setValueIsAdjusting(final boolean isAdjusting) {}
    }

    /*
     * {@inheritDoc}
     */
    public boolean reloadEditor() {
        // The message depends on whether there are unsaved edits. Only No keeps the editor as it
        // is; Yes, or closing the dialog, reloads it.
        switch(JOptionPane.showConfirmDialog(LisaFrame.getInstance(), ModuleLegacy.resources.get(hasChanged() ?
                "lisa.gui.editor.file.modified.1" : "lisa.gui.editor.file.modified.2", new String[]{this.fileName}), TITLE,
                JOptionPane.YES_NO_OPTION)) {
            case JOptionPane.NO_OPTION:
                return false;

            default:
                // Reloading resets the timestamp, removes every child and runs init again, which
                // loads the file anew and rebuilds the UI; unsaved edits are discarded.
                this.lastModifiedTime = new File(this.fileName).lastModified();
                removeAll();
                init(this.fileName);
                break;
        }

        return true;
    }
}
