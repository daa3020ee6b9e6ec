/*
 * Shows a project's directory as a Swing tree and turns its rows into context-menu actions that
 * create, open, import, copy, rename, delete, stage, run, package and deploy project documents.
 * The constructor builds an ignore pattern and passes it, with the project, to a FileSystemModel.
 * Rendering, mouse handling, selection tracking and clipboard transfer go to the inner renderer,
 * mouse listener, selection bridge and transfer handler, which all read the shared project and the
 * current tree selection. Each right-click builds a fresh popup from lazily created items that are
 * cached in fields and filtered by the current user's permissions. Menu actions extend FileAction,
 * which looks up the selected File when the item fires, so every action works on the row selected
 * at that moment.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.ContinuousValidationService;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.dcm.integration.LisaCloudBroker;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.model.ConfigurationEditor;
import com.obvelor.lisa.gui.menu.MenuUtil;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ui.CreateMARInfoDialog;
import com.obvelor.lisa.repo.DotProjectDialog;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.CommandLineExecNode;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.ShowFileUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.CutCopyPasteHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.components.FullyShowTree;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens for LisaSecurityManager property changes so that the tree is redrawn when the logged-in
 * user changes. Every node in the model is a java.io.File, and the code casts each path component
 * straight to File.
 */
public class ProjectTreePanel extends FullyShowTree implements PropertyChangeListener {

    /** copyright info */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    /**
     * Looked up once when the class loads. During import it is asked for a service image name, to
     * decide whether an XML file counts as a service image.
     */
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
    private static final MobileHelper MOBILE_HELPER = ModuleUtils.getModuleHelper(MobileHelper.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The static block fills all of these once, before any panel exists. VSM_ICON and VRS_ICON are
	 * loaded from the same resource key, so both file types show the same picture.
	 */
	private static final Icon MAR_ICON;
	private static final Icon MARI_ICON;
	private static final Icon TC_ICON;
	private static final Icon VSM_ICON;
	private static final Icon VRS_ICON;
	private static final Icon VSI_ICON;
	private static final Icon SUITE_ICON;
	private static final Icon STAGING_DOC_ICON;
	private static final Icon DATA_FILE_ICON;
    /**
     * These four config icons are public. Together they cover the states a configuration file can
     * have: plain, default, active, and default-and-active. getConfigIcon and getIconForFile
     * choose among them with the same rules.
     */
    public static final Icon   CONFIG_ICON;
    public static final Icon   DEFAULT_CONFIG_ICON;
    public static final Icon   DEFAULT_ACTIVE_CONFIG_ICON;
    public static final Icon   ACTIVE_CONFIG_ICON;
	private static final Icon AUDIT_DOC_ICON;
	private static final Icon XML_ICON;

    static final Log    log   = LogFactory.getLog("com.obvelor.lisa.gui.ProjectTreePanel");

    public static final String title = ModuleLegacy.resources.get("project.tree.label");
    /**
     * Created once and disabled in the static block. It is a single Swing component, so it can sit
     * in only one menu at a time.
     */
    static final JMenuItem DISABLED_RUN;

    /**
     * Text colours the renderer uses for the project's default config row and its active config
     * row. Both rows also get a light grey background.
     */
    private static final Color DEFAULT_CONFIG_FG_COLOR = new Color(204, 154, 0);
    private static final Color ACTIVE_CONFIG_FG_COLOR = new Color(85, 84, 125);

    static {
        MAR_ICON = ModuleLegacy.resources.getIcon("icon.mar");
        MARI_ICON = ModuleLegacy.resources.getIcon("icon.mari-editor");
        TC_ICON = ModuleLegacy.resources.getIcon("icon.tc-editor");
        VSM_ICON = ModuleLegacy.resources.getIcon("icon.vsm-editor");
        VRS_ICON = ModuleLegacy.resources.getIcon("icon.vsm-editor");
        VSI_ICON = ModuleLegacy.resources.getIcon("icon.vs-image-editor");
        SUITE_ICON = ModuleLegacy.resources.getIcon("icon.suite-editor");
        STAGING_DOC_ICON = ModuleLegacy.resources.getIcon("icon.rundoc-editor");
        DATA_FILE_ICON = ModuleLegacy.resources.getIcon("model.editor.step.datasets.icon");
        CONFIG_ICON = ModuleLegacy.resources.getIcon("project.config.icon");
        DEFAULT_CONFIG_ICON = ModuleLegacy.resources.getIcon("project.config.default.icon");
        DEFAULT_ACTIVE_CONFIG_ICON = ModuleLegacy.resources.getIcon("project.config.default.active.icon");
        ACTIVE_CONFIG_ICON = ModuleLegacy.resources.getIcon("project.config.active.icon");
        AUDIT_DOC_ICON = ModuleLegacy.resources.getIcon("icon.audit-editor");
        XML_ICON = ModuleLegacy.resources.getIcon("model.editor.as.xml.icon.small");
        DISABLED_RUN = new JMenuItem(ModuleLegacy.resources.get("project.tree.run"));
        DISABLED_RUN.setEnabled(false);
    }

    /**
     * Builds the run entry for the application's actions menu. It asks for the compact file popup
     * (fullMenu false), which holds only the staging or run items for the selected file. One item
     * is returned as it is. Two items, such as the local and remote suite runs, are wrapped in a
     * submenu. Any other count returns null, as does a missing main panel or project panel.
     */
    static JMenuItem getAppActionsMenuItem() {
        if (LisaFrame.getLisaMainPanel() == null)
            return null;
        ProjectTreePanel panel = LisaFrame.getLisaMainPanel().getProjectPanel();
        if (panel != null) {
            JPopupMenu popup = panel.getProjectFileMenu(false);
            switch (popup.getComponentCount()) {
            case 1:
                // single
                return (JMenuItem) popup.getComponent(0);
            case 2:
                // multiple
                JMenu menu = new JMenu(ModuleLegacy.resources.get("project.tree.run.suite"));
                menu.add(popup.getComponent(0));
                // Index 0 is used twice on purpose. Adding a component to the new menu removes it
                // from the popup, so after the first add the former second item is now at index 0.
                menu.add(popup.getComponent(0));
                return menu;
            }
        }
        return null;
    }

    /**
     * Replaced whenever the project changes. renameProjectTo keeps the same model and only resets
     * its root.
     */
    private FileSystemModel model;

	/**
	 * Shared by the renderer, listeners and every menu action. Icon choice, config highlighting
	 * and all file operations read it when they run, not when the item was built.
	 */
	private Project project;
	/**
	 * Enabled or disabled by SelectorBridge on each selection change. This panel never reads its
	 * state.
	 */
	private JButton srdTBB;

	/**
	 * Each item below is created on first use by its getter and then reused. Because a Swing
	 * component can have only one parent, adding a cached item to a newly built popup takes it out
	 * of any earlier popup.
	 */
	private JMenuItem renameProjectMI;
	private JMenuItem viewEditProjectMI;
	private JMenuItem openFileMI;
	private JMenuItem renameFileMI;
	private JMenuItem deleteFileMI;
	private Action copyFileMI;
	private Action pasteFileMI;
	private JMenuItem makeConfigActiveMI;
    private JMenuItem addFolder;
    private JMenuItem mobileMergeTest;
	private JMenuItem buildMARMI;
    private JMenuItem quickTestMI;
    private JMenuItem createMARInfoMI;
    private JMenuItem createMonitorMARInfoMI;

    private JMenuItem newTCMenuItem;
    private JMenuItem newVSMMenuItem;
    private JMenuItem newStgMenuItem;
    private JMenuItem newSuiteMenuItem;
    private JMenuItem newConfigMenuItem;
    private JMenuItem newAuditMenuItem;
	private JMenuItem importToProjectMenuItem;

    /**
     * Combined from two lisa properties by getFileIgnorePattern. It is null when both are set to
     * empty strings, and is passed unchanged to every FileSystemModel this panel builds.
     */
    private Pattern ignorePattern;
    /**
     * Guards detectCfgFileModification against running again before the event queue has drained.
     * It is cleared through invokeLater, not at the end of the method.
     */
    private boolean isDetectProcessing = false;

	/**
	 * The order matters. The ignore pattern must exist before setup builds the first
	 * FileSystemModel, and the project directory is recorded in the "Projects" prefill list only
	 * after the tree is ready.
	 */
	public ProjectTreePanel(Project project, JButton srdTBB) {
        this.project = project;
        this.srdTBB = srdTBB;
        ignorePattern = getFileIgnorePattern();
        setup();
        PrefillCombo.addPrefillEntry("Projects",
                LisaPrefs.getLisaPrefsObj(),
                project.getProjectDir().getPath());

    	// Added on top of the ProjectTreeMouseListener that setup installs, so both listeners
    	// receive every mouse event on the tree.
    	this.addMouseListener(new LisaGuiPanelMouseListener(this));
    }

    /**
     * Wires the tree once, for the project given to the constructor. setProject later swaps only
     * the model; the renderer, listeners and transfer handler stay in place and read the project
     * field at use time.
     */
    private void setup() {
        // A change of the logged-in user reaches propertyChange, which redraws the tree. Popups
        // always reflect the new user's permissions, because they are rebuilt on every
        // right-click.
        LisaSecurityManager.addPropertyChangeListener(this);
        model = new FileSystemModel(project, ignorePattern);
        setModel(model);
        setEditable(false);
        putClientProperty("JTree.lineStyle", "Angled");
        setBackground(ClientUtils.WHITE);
        expandTreeToDefaultLevels();
        ProjectTreeCellRenderer renderer = new ProjectTreeCellRenderer();
        setCellRenderer(renderer);
        MouseListener mListener = new ProjectTreeMouseListener();
        addMouseListener(mListener);
        getSelectionModel().addTreeSelectionListener(new SelectorBridge());

        // The custom handler does the file copying. The helper calls enable the copy and paste
        // actions that getCopyMenuItem and getPasteMenuItem later take from CutCopyPasteHelper,
        // and declare the file-list flavour as the only one accepted.
        setTransferHandler(new FileTransferHandler());
        CutCopyPasteHelper.setCopyEnabled(this, true);
        CutCopyPasteHelper.setPasteEnabled(this, true);
        CutCopyPasteHelper.registerDataFlavors(this, new DataFlavor[] {
            DataFlavor.javaFileListFlavor
        });
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    /**
     * Expands each first-level directory that holds at least one project file or subdirectory.
     * Inside the directory named by ProjectManager's VS model setting, it also expands child
     * directories that hold project files. For example, a root with Tests (two .tst files), Data
     * (empty) and VirtualServices/Orders (one .vsm) expands Tests, VirtualServices and
     * VirtualServices/Orders, and leaves Data closed.
     */
    private void expandTreeToDefaultLevels() {
        // expand the first-level directories that have content,
        // plus the second level below the VS Model Directory.
        List<TreePath> pathsToExpand = new ArrayList<>();
        File root = (File) model.getRoot();
        // A model without a root, such as one built for a missing project directory, is left
        // collapsed.
        if (root == null) return;
        int count = model.getChildCount(root);
        TreePath rootPath = new TreePath(root);

        for (int loop = 0; loop < count; loop++) {
            File file = (File) model.getChild(root, loop);
            // The project-file filter and the directory filter both come from ProjectManager. A
            // directory that holds only ignored or unrecognised files stays closed.
            if ((file != null)
                    && (file.isDirectory()
                            && ((file.list(ProjectManager.projectFilesFilter).length > 0)
                                    || (file.list(
                                            ProjectManager.directoriesFilter)).length > 0))) {
                TreePath path = rootPath.pathByAddingChild(file);
                pathsToExpand.add(path);
                if (file.getName()
                        .equals(
                                ProjectManager.getInstance()
                                        .getVSModelDir())) {
                    expandNestedDirectory(file, path, pathsToExpand);
                }
            }
        }

        // Paths are gathered first and expanded afterwards, so the child counts read above are not
        // affected by expansions done while the loop is still running.
        for (TreePath treePath : pathsToExpand) {
            expandPath(treePath);
        }
    }

    /**
     * Goes only one level below the given directory and counts only project files, not
     * subdirectories. A nested folder that holds only other folders is not expanded.
     */
    private void expandNestedDirectory(File file, TreePath path, List<TreePath> pathsToExpand) {
        int subCount = model.getChildCount(file);
        for (int inner = 0; inner < subCount; inner++) {
            File nested = (File) model.getChild(file, inner);
            if (nested.isDirectory()
                    && (nested.list(ProjectManager.projectFilesFilter)
                            .length > 0)) {
                pathsToExpand.add(path.pathByAddingChild(nested));
            }
        }
    }

    /**
     * Rebuilds the model at once, so the tree shows the new project straight away. It then queues
     * a second rebuild, prefill entry, expansion and refresh on the event thread, which run after
     * the events already waiting in the queue.
     */
    public void setProject(final Project project) {
        this.project = project;
        
        model = new FileSystemModel(project, ignorePattern);
        setModel(model);

        PrefillCombo.addPrefillEntry("Projects",
                LisaPrefs.getLisaPrefsObj(),
                project.getProjectDir().getPath());
        expandTreeToDefaultLevels();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setPojectModel(project);
                PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(), project.getProjectDir().getPath());
                expandTreeToDefaultLevels();
                refreshProjectTree();
            }            
        });
    }

    /**
     * Only swaps the model. Expansion and refresh are left to the caller, as the deferred task in
     * setProject shows.
     */
    private void setPojectModel(Project project) {
        
        model = new FileSystemModel(project, ignorePattern);
        setModel(model);

    }

    /**
     * updateUI reinstalls the tree's look-and-feel delegate, so every row is measured and painted
     * again with the current renderer state. Config highlighting and icons change this way after a
     * config is activated, renamed or deleted.
     */
    public void refreshProjectTree() {
        updateUI();
    }

	public void saveCurrentProject() {
		project.saveProject();
	}

	/**
	 * Chooses an icon by lower-cased extension, and the first match wins. For example,
	 * "Orders.TST" gets TC_ICON, and any ".xml" file gets XML_ICON before the configuration filter
	 * is ever consulted. Directories get the look-and-feel's closed-folder icon. Paths that are
	 * neither file nor directory, and files that match no rule, return null; the renderer then
	 * shows them in grey with the default leaf icon.
	 */
	public static Icon getIconForFile(Project project, File file) {
		Icon icon = null;
		if (!file.isFile()) {
			if (file.isDirectory()) {
				icon = UIManager.getIcon("Tree.closedIcon");
			} 
		} else {
			String name = file.getName().toLowerCase();
			if (name.endsWith(".mar")) {
				icon = MAR_ICON;
			} else if (name.endsWith(".mari")) {
				icon = MARI_ICON;
			} else if (name.endsWith(".tst")) {
				icon = TC_ICON;
			} else if (file.getName().endsWith(".wss")) {
                icon = ModuleLegacy.resources.getIcon("icon.wss-editor");
			} else if (name.endsWith(".vsm")) {
				icon = VSM_ICON;
			} else if (name.endsWith(".vrs")) {
				icon = VRS_ICON;
			} else if (name.endsWith(".vsi")) {
				icon = VSI_ICON;
			} else if (name.endsWith(".ste")) {
				icon = SUITE_ICON;
			} else if (name.endsWith(".stg")) {
				icon = STAGING_DOC_ICON;
			} else if (name.endsWith(".aud")) {
				icon = AUDIT_DOC_ICON;
			} else if (name.endsWith(".xml")) {
				icon = XML_ICON;
			}else if (ConfigurationEditor.CONFIGURATION_FILE_FILTER
					.accept(file)) {
                if (project.getDefaultConfigFile().equals(file.getPath()))
                    icon = (project.getActiveConfig() != null
                            && !new File(project.getActiveConfig().getLocation())
                                    .equals(file)) ? DEFAULT_CONFIG_ICON
                                            : DEFAULT_ACTIVE_CONFIG_ICON;
                else if (project.getActiveConfig() != null
                        && new File(project.getActiveConfig()
                                .getLocation()).equals(file))
                    icon = ACTIVE_CONFIG_ICON;
                else
                    icon = CONFIG_ICON;
			} else if (ProjectManager
					.isValidDataFile(file, project.getProjectDir())) {
				icon = DATA_FILE_ICON;
			}
		}
		return icon;
	}

    /**
     * Applies the same rules as the config branch of getIconForFile, without checking that the
     * file is a configuration. For example, with default "project.config" and active "dev.config":
     * project.config gives DEFAULT_CONFIG_ICON, dev.config gives ACTIVE_CONFIG_ICON, and qa.config
     * gives CONFIG_ICON. If no config is active, project.config gives DEFAULT_ACTIVE_CONFIG_ICON.
     */
    public static Icon getConfigIcon(Project project, File file) {
        if (project.getDefaultConfigFile().equals(file.getPath()))
            return (project.getActiveConfig() != null
                    && !new File(project.getActiveConfig().getLocation())
                            .equals(file)) ? DEFAULT_CONFIG_ICON
                                    : DEFAULT_ACTIVE_CONFIG_ICON;
        else if (project.getActiveConfig() != null
                && new File(project.getActiveConfig().getLocation())
                        .equals(file))
            return ACTIVE_CONFIG_ICON;
        return CONFIG_ICON;
    }

    /**
     * One renderer instance paints every row. Each call therefore resets opacity and colours
     * before applying the row's own look, or a previous row's highlight would carry over.
     */
    class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {
    	private static final long serialVersionUID = 1L;
    	
    	public ProjectTreeCellRenderer() {
		}
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
		
			// The superclass sets default text, icon and colours first. Everything after this
			// overrides them for this tree's style.
			super.getTreeCellRendererComponent(tree, value, selected, expanded,
					leaf, row, hasFocus);
			if (selected) {
				this.setOpaque(true);
				this.setBackground(ClientUtils.DARK_BLUE);
				this.setForeground(ClientUtils.WHITE);
			} else {
				this.setOpaque(false);
				this.setForeground(Color.BLACK);
			}
			
			File file = (File) value;
			// Shows File.toString() rather than the bare name, so the label is whatever path
			// string the model's File holds.
			setText(file.toString());
			
			if (file.equals(project.getProjectDir())) {
				// the root of the project
				this.setIcon(ProjectManager.PROJECT_ICON);
			} else if (file.isDirectory()) {
				if (expanded) {
					this.setIcon(getDefaultOpenIcon());
				} else {
					this.setIcon(getDefaultClosedIcon());
				}
			} else {
				Icon icon = getIconForFile(project, file);
				// A null icon means getIconForFile did not recognise the file. Such files are
				// greyed out, unless selected, and use the default leaf icon.
				if (icon == null) {
					renderNonStandardFile(selected);
                    icon = getDefaultLeafIcon();
				}
                setIcon(icon);
                // Runs after the selection colours have been applied, so the default or active
                // config keeps its highlight colour even while it is selected.
                if (ConfigurationEditor.CONFIGURATION_FILE_FILTER
                        .accept(file)) {
                    // highlight the default and the active config files in the tree
                    if (project.getDefaultConfigFile().equals(file.getPath())) {
                        setForeground(DEFAULT_CONFIG_FG_COLOR);
                        setBackground(Color.LIGHT_GRAY);
                    } else if (project.getActiveConfig() != null
                            && new File(project.getActiveConfig().getLocation())
                            .equals(file)) {
                        setForeground(ACTIVE_CONFIG_FG_COLOR);
                        setBackground(Color.LIGHT_GRAY);
                    }
                }
			}
			
			return this;
		}

		/**
		 * Differs from the unselected branch above only in using grey instead of black. When
		 * selected, it repeats the normal selection colours.
		 */
		private void renderNonStandardFile(boolean selected) {
			if(selected){
				this.setOpaque(true);
				this.setBackground(ClientUtils.DARK_BLUE);
				this.setForeground(ClientUtils.WHITE);
			} else {
				this.setOpaque(false);
				this.setForeground(Color.GRAY);
			}
		}
	}

    /**
     * Shows the context menus for tree rows and opens files on double click.
     */
    class ProjectTreeMouseListener extends MouseAdapter {
    	
    	/**
    	 * Takes focus first, so that keyboard copy and paste act on this tree after a click. It
    	 * then selects the clicked row, because every menu action reads the selection rather than
    	 * the click position.
    	 */
    	@Override
		public void mousePressed(MouseEvent e) {
			if (!hasFocus()) {
				if (!isRequestFocusEnabled())
					setRequestFocusEnabled(true);
				requestFocus();
			}
    		
		    int rowClicked = getRowForLocation(e.getX(), e.getY());
			// A click below the last row or beside the rows is ignored and leaves the current
			// selection as it was.
			if (rowClicked < 0) {
				return;
			}
			setSelectionPath(getPathForLocation(e.getX(), e.getY()));
    	    TreePath selPath =  getSelectionPath();
			if (rowClicked != -1) {
                // Popups are opened here and again on release, because platforms differ in which
                // mouse event Swing reports as the popup trigger.
                if (e.isPopupTrigger()) {
                    handleRightClick(e, rowClicked, selPath);
                } else if (e.getClickCount() == 2) {
                    handleDoubleClick(rowClicked, selPath);
                }
            }
    	}

        /**
         * Handles the platforms where the release, not the press, is the popup trigger. It
         * reselects the row under the pointer in the same way as mousePressed.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            int rowClicked = getRowForLocation(e.getX(), e.getY());
            if (rowClicked < 0) {
                return;
            }
            setSelectionPath(getPathForLocation(e.getX(), e.getY()));
            TreePath selPath = getSelectionPath();
            if (rowClicked != -1 && e.isPopupTrigger()) {
                handleRightClick(e, rowClicked, selPath);
            }
        }

        /**
         * Picks the popup by what the clicked row is: the project root, a standard project
         * directory (the Configs directory gets its own menu), a configuration file, any other
         * file, or any other directory. MenuUtil may then add its own entries for the file. If
         * none of these branches applies, for example for a path that no longer exists, no popup
         * is shown.
         */
        private void handleRightClick(MouseEvent e, int rowClicked, TreePath selPath) {
            File file = (File) selPath.getLastPathComponent();
            JPopupMenu popup = null;
            // Row 0 is always the model root, which is the project directory.
            if (rowClicked == 0) {
                // project root
                JMenu menu = getProjectRootMenu();
                MenuUtil.INSTANCE.populateProjectSubMenu(menu, file);
                popup = menu.getPopupMenu();
            } else {
                String dirType = ProjectManager.isStandardProjectDirectoryType(file, project);
                if (dirType != null) {
                    JMenu menu;
                    if (dirType.equals("Configs")) {
                        menu = getProjectConfigDirMenu(file.getPath());
                    } else {
                        menu = getProjectDirMenu(dirType);
                        MenuUtil.INSTANCE.populateProjectSubMenu(menu.getPopupMenu(), file);
                    }
                    // Opening the menu on a standard directory also expands it, so its contents
                    // are visible while the menu is open.
                    expandPath(selPath);
                    popup = menu.getPopupMenu();
                } else if (ProjectManager.isValidProjectConfigFile(file, project)) {
                    JMenu menu = getConfigFileMenu();
                    // if it is default project.config then no renaming or deletion.
                    if (!ProjectManager.isDefaultProjectConfig(file, project)
                            && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false)) {
                        menu.add(getRenameMenuItem());
                        menu.add(getDeleteMenuItem());
                    }
                    popup = menu.getPopupMenu();
                } else if (file.isFile()) {
                    popup = getProjectFileMenu(true);
                    MenuUtil.INSTANCE.populateProjectSubMenu(popup, file);
                } else if (file.isDirectory()) {
                    JMenu menu = getAnyNewItemMenu();
                    getCommonDirMenuItems(menu);
                    boolean hasEditConfigationPermission = LisaSecurityManager
                            .canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false);
                    if (hasEditConfigationPermission) {
                        menu.addSeparator();
                        menu.add(getRenameMenuItem());
                        menu.add(getDeleteMenuItem());
                    }
                    MenuUtil.INSTANCE.populateProjectSubMenu(menu, file);
                    popup = menu.getPopupMenu();
                }
            }

            // A "reveal" item is added only on macOS and Windows. Its label comes from one of two
            // OS-specific resource keys, so the neutral key read first is always replaced on these
            // two systems.
            if (popup != null) {
                if (OSUtils.isOSX() || OSUtils.isWindows()) {
                    popup.addSeparator();

                    String name = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.ProjectTreeMouseListener.str.2");
                    if (OSUtils.isWindows()) {
                        name = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.ProjectTreeMouseListener.str.0");
                    } else if (OSUtils.isOSX()) {
                        name = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.ProjectTreeMouseListener.str.1");
                    }
                    JMenuItem reveal = new JMenuItem(name);
                    reveal.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ShowFileUtils.showFile(file);
                        }
                    });
                    popup.add(reveal);
                }
                popup.show((JComponent) e.getSource(), e.getX(), e.getY());
            }
        }

        /**
         * Row 0 (the project root) and .mar files are never opened. Directories are skipped here,
         * so only the tree's default expand handling applies to them.
         */
        private void handleDoubleClick(int rowClicked, TreePath selPath) {
            if (rowClicked != 0) {

                // This is the real double click open file
                File file = (File) selPath.getLastPathComponent();
                if (file.isFile() && !file.getName().toLowerCase().endsWith(".mar")) {
                    openFile(file);
                }
            }
        }
    }

	/**
	 * Opens a file by kind. Known document types go to the matching editor through GuiMenuBar.
	 * Configuration files go to the properties editor. Recognised data files are handed to the
	 * operating system, and any other file is ignored. A file that cannot be written still opens,
	 * after a warning dialog.
	 */
	private void openFile(File f){
		if (!f.canWrite()) {
			LisaGuiPanel.doFirstTimeHelpMsgDlg(LisaFrame.getInstance(), "lisa.file.out.writeable.warning", title, ModuleLegacy.resources.get("lisa.file.not.writeable.warning"));
		}
		if (f.getName().endsWith(".mari") ||
				f.getName().endsWith(".tst") ||
				f.getName().endsWith(".vsm") ||
				f.getName().endsWith(".vsi") ||
				f.getName().endsWith(".ste") ||
				f.getName().endsWith(".stg") ||
				f.getName().endsWith(".aud")
			){
			// Only suites, staging documents and audit documents show the wait cursor, but the
			// cursor is reset to the default after every document type.
			if (f.getName().endsWith(".ste") || f.getName().endsWith(".stg") || f.getName().endsWith(".aud")) {
				LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
				
			GuiMenuBar.loadDocIntoEditorByType(f.getAbsolutePath(),project);
			
			LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (ConfigurationEditor.CONFIGURATION_FILE_FILTER.accept(f)) {
    		LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            LisaFrame.getLisaMainPanel().setPropertiesEditorPanel(f, true);
            
    		LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else if (ProjectManager.isValidDataFile(f,project.getProjectDir())){
			// open the data file with an external command
	        StringBuilder cmdLine = new StringBuilder(f.getAbsolutePath());

	        // Builds the shell command around the absolute path. On Windows a prefix from the
	        // resources goes in front and a closing quote at the end. On macOS it becomes e.g.
	        // "open /proj/Data/rates.xls". On other systems the bare path is run as the command.
	        if (Utilities.isWindows()) {
	        	cmdLine.insert(0, 
	            ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.14"))
	            .append(
	            "\"");
	        } else if (Utilities.isOSX()) {
				cmdLine.insert(0, "open ");	
	        }
	        
			try {
	    		LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        	
	        	// Runs from the working directory "./" with fresh output buffers. A failure is
	        	// shown as an error dialog that includes the exception message.
	        	CommandLineExecNode.executeCmdLine(
	        			TestExec.makeSimpleTestExec(),
	        			"./", 
	        			cmdLine.toString(),
	        			null,
	        			0,
	        			false,
	        			new StringBuffer(),
	        			new StringBuffer(),
	        			false,
	        			true,
	        			true,
	        			StreamHelp.DEFAULT_CHARSET
	        			);
	    		LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        } catch (Exception exp) {
	        	LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.3",exp.getMessage()), exp);
	        }
		}
	}

    /**
     * The root menu combines the new-document items, the folder, import and paste items, and the
     * project rename and metadata items.
     */
    private JMenu getProjectRootMenu() {
        JMenu fileNewMenuPopup = getAnyNewItemMenu();

		getCommonDirMenuItems(fileNewMenuPopup);
        fileNewMenuPopup.addSeparator();
        fileNewMenuPopup.add(getRenameProjectMenuItem());
		fileNewMenuPopup.add(getViewEditProjectMetaData());

        return fileNewMenuPopup;
    }
    
    /**
     * The chooser allows several files and directories at once, and starts in the path stored in
     * slot 1 of LisaBrowseForStreamButton. Approving stores the first selection's path back in
     * that slot, so the next import opens there.
     */
    private JMenuItem getImportMenuItem() {
    	if (importToProjectMenuItem == null) {
    		importToProjectMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.tree.project.import"));
    		importToProjectMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setDialogTitle(ModuleLegacy.resources.get("project.tree.project.import.title"));
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES );
				    if (LisaBrowseForStreamButton.getLastPath(1) != null)
				    	fileChooser.setCurrentDirectory(new File(LisaBrowseForStreamButton.getLastPath(1)));
					fileChooser.setMultiSelectionEnabled(true);
					if (fileChooser.showOpenDialog(LisaFrame.getMe()) == JFileChooser.APPROVE_OPTION) {
						File[] selectedFiles = fileChooser.getSelectedFiles();
						LisaBrowseForStreamButton.setLastPath(1, selectedFiles[0].getPath());
						importFiles(selectedFiles);
					}
				}
			});
    	}
    	return importToProjectMenuItem;
    }
    
    /**
     * Imports into the selected tree row. It first asks whether apparent service images should
     * become .vsi files. Then, inside a processing dialog, it copies the files, loads the copied
     * tests and configs into a map, merges their configs into the project and projectizes the
     * tests. Errors thrown inside the dialog end up in one error message. Open config editors and
     * the tree are refreshed in every case.
     */
    private void importFiles(final File[] selectedFiles) {
    	TreePath selPath = getSelectionPath();
    	final File toDir = (File) selPath.getLastPathComponent();
		// The question is asked only when at least one selected file, or any file under a selected
		// directory, looks like a service image. Answering no leaves such XML files with their
		// names unchanged.
		boolean siInvolved = checkForApparentSIs(selectedFiles);
		if (siInvolved) {
			siInvolved = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.tree.project.import.si.title"), ModuleLegacy.resources.get("project.tree.project.import.si.question"));
		}
		
		final boolean migrateSIs = siInvolved;
		try {
			LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("project.tree.project.importing"), this, ModuleLegacy.resources.get("project.tree.project.importing")+" "+project.getProjectDir(), new ProcessingCallback() {
				@Override
				public void doCallback(Object o) throws Throwable {
					ArrayList<File> newFiles = new ArrayList<>();
					copyFiles(selectedFiles, toDir, newFiles, migrateSIs);
					LinkedHashMap<String, TestCase> allTestsMap = new LinkedHashMap<String, TestCase>();
					addFilesToMap(newFiles.toArray(new File[newFiles.size()]), allTestsMap);
					// A non-null return is a message about merging the imported configs. It is
					// shown as a warning, and the import continues.
					String msg = NewProjectPanel.extractConfigsFromTestCasesForProject(project, allTestsMap);
					if (msg != null) {
						LisaGuiPanel.warningMsg(ProjectTreePanel.this, ModuleLegacy.resources.get("project.tree.project.import"), msg);
					}
					// Only the map's keys, the copied .tst, .vsm and .config paths, are passed on.
					// The LinkedHashMap keeps them in the order the copy produced them.
					NewProjectPanel.projectizeTheseFiles(project, allTestsMap.keySet().toArray(new String[allTestsMap.size()]), true);
				}
			});
		} catch (Throwable exp) {
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("project.new.panel.create.error.title"), ModuleLegacy.resources.get("project.new.panel.create.error.msg")+exp.getMessage());
		}
    	refreshAllOpenConfigs();
    	refreshProjectTree();
    }
    
	/**
	 * Searches files and directories depth-first and stops at the first XML file for which
	 * VSE_HELPER returns a service image name.
	 */
	private boolean checkForApparentSIs(File[] selectedFiles) {
		for (File file : selectedFiles) {
			boolean result = false;
			if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
				String name = VSE_HELPER.getServiceImageName(file.getAbsolutePath());
				result = (name != null);
			} else if (file.isDirectory()) {
				result = checkForApparentSIs(file.listFiles()); 
			}
			if (result) 
				return true;
		}
		return false;
	}

    /**
     * Walks files and directories recursively. Each .tst or .vsm path is mapped to its loaded
     * TestCase, and each .config path to null. A test that fails to load is only logged at debug
     * level and left out of the map. Other extensions are ignored.
     */
    private void addFilesToMap(File[] selectedFiles, LinkedHashMap<String, TestCase> allTestsMap) {
        for (File selectedFile : selectedFiles) {
            if (selectedFile != null) {
                if (selectedFile.isFile()) {
                    String path = selectedFile.getPath();
                    if (path.endsWith(".tst") || path.endsWith(".vsm")) {
                        try {
                            TestCase tc = TestCase.loadTestCase(new TestCaseDocument(path), null);
                            allTestsMap.put(path, tc);
                        } catch (Exception e) {
                            log.debug("There was a problem when trying to combine the configs of existing test cases", e);
                        }
                    } else if (path.endsWith(".config")) {
                        allTestsMap.put(path, null);
                    }
                } else if (selectedFile.isDirectory()) {
                    File[] filesInDir = selectedFile.listFiles();
                    addFilesToMap(filesInDir, allTestsMap);
                }
            }
        }
    }

    /**
     * Copies files and folders into toDir and adds every resulting File to newFiles for the
     * caller. The project's own lisa.project file is never copied. .pfi files are handed to
     * PathfinderFileImporter, and .mari files are collected and listed to the user at the end.
     * Directories are recreated and copied recursively. The in and out channels are shared across
     * the loop and closed after each file.
     */
    private void copyFiles(File[] files, File toDir, ArrayList<File> newFiles, boolean migrateSIs) {
        if (files == null || toDir == null) return;
        FileChannel in = null;
        FileChannel out = null;
        List<String> mariFilesSkipped = new ArrayList<String>();
        fileLoop:
        for (File file : files) {
            if (file.isFile() && !file.getName().equals("lisa.project")) {
                try {
                    String name = file.getName();
                    if (name.endsWith(".pfi")) {
                        new PathfinderFileImporter(project, file).doImport();
                        continue;
                    } else if (name.endsWith(".mari")) {
                        // mari files are not imported, they are listed to the user afterwards
                        mariFilesSkipped.add(file.getAbsolutePath());
                        continue;
                    }
                    // service images get the .vsi extension
                    if (migrateSIs) {
                        if (name.toLowerCase().endsWith(".xml")) {
                            String siName = VSE_HELPER.getServiceImageName(file.getAbsolutePath());
                            if (siName != null) {
                                int dotIndex = name.lastIndexOf('.');
                                name = name.substring(0, dotIndex) + ".vsi";
                            }
                        }
                    }
                    File newFile = new File(toDir, name);
                    boolean yes = true;
                    // Keeps asking for a new name until the target does not exist. The suggestion
                    // is "CopyOf" plus the clashing name, so a second clash proposes
                    // "CopyOfCopyOf…". An empty answer or a cancel stops the prompt and skips the
                    // copy.
                    while (newFile.exists()) {
                        if (newFile.getName().endsWith(".config")) {
                            // the existing config is kept and the source config goes
                            // to the collector
                            newFiles.add(file);
                            continue fileLoop;
                        }
                        // ask if they want to rename
                        String newName = LisaGuiPanel.getTextField(
                        LisaFrame.getMe(),
                        ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.4"),
                        ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.5",newFile.getParentFile().getAbsolutePath()),
                            "CopyOf" + newFile.getName() //$NON-NLS-1$
                        );
                        if (StrUtil.isEmpty(newName)) {
                            yes = false;
                            break;
                        }
                        newFile = new File(toDir, newName);
                    }
                    if (yes) {
                        in = new FileInputStream(file).getChannel();
                        out = new FileOutputStream(newFile).getChannel();
                        in.transferTo(0, in.size(), out);
                    }
                    newFiles.add(newFile);
                } catch (IOException e) {
                    log.debug("Couldn't copy files to " + toDir.getPath(), e);
                } finally {
                    StreamHelp.close(in);
                    StreamHelp.close(out);
                }
            } else {
                // The directory branch checks the path strings. Importing the target folder into
                // itself is refused, and so is importing a folder that the target lies inside,
                // e.g. "/p/Tests" into "/p/Tests/sub", since the copy would then recurse into its
                // own output.
                if (toDir.getPath().equals(file.getPath())) {
                    LisaGuiPanel.errorMsg(
                            this,
                            ModuleCore.resources.get("gui.ProjectTreePanel.import.title"),
                            ModuleCore.resources.get("gui.ProjectTreePanel.import.files.dup",toDir.getPath())
                            );
                } else if (toDir.getPath().startsWith(file.getPath())) {
                    // the target folder lies inside the folder being imported
                    LisaGuiPanel.errorMsg(
                        this,
                        ModuleCore.resources.get("gui.ProjectTreePanel.import.title"),
                        ModuleCore.resources.get("gui.ProjectTreePanel.import.files.ancestor",
                                    file.getPath(),toDir.getPath())
                    );
                } else {
                    // Subfolders are copied only when mkdir succeeds. If a folder of that name
                    // already exists in the target, that folder's contents are not copied.
                    File dir = new File(toDir, file.getName());
                    if (dir.mkdir()) {
                        copyFiles(file.listFiles(), dir, newFiles, migrateSIs);
                    }
                }
            }
        }
        // The skipped .mari files are reported in one information dialog, one absolute path per
        // line. This happens at every recursion level that skipped some.
        if (mariFilesSkipped.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String fileName : mariFilesSkipped) {
                sb.append(fileName).append(System.lineSeparator());
            }
            LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("gui.ProjectTreePanel.import.title"),
                    ModuleCore.resources.get("gui.ProjectTreePanel.import.files.ignored", sb.toString()));
        }
    }

    /**
     * Refreshes the parameters of each open PropertiesEditor, because merging imported configs may
     * have changed the config files they show.
     */
    private void refreshAllOpenConfigs() {
        IControlPanel controlPanel = LisaFrame.getLisaMainPanel()
                .getControlPanel();
        for (Component c : controlPanel.getComponents()) {
           if (c instanceof PropertiesEditor) {
                final PropertiesEditor pe = (PropertiesEditor) c;
                pe.refreshParams();
            }
        }
    }

    /**
     * Builds a new, unlabelled menu. Each of the five new-document items is added only if the user
     * may perform the matching activity, so a user with no such rights gets an empty menu here.
     */
    private JMenu getAnyNewItemMenu() {
        JMenu fileNewMenuPopup = new JMenu();
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
            fileNewMenuPopup.add(getNewTCMenuItem());
        }
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
            fileNewMenuPopup.add(getNewVSMenuItem());
        }
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
            fileNewMenuPopup.add(getNewStgMenuItem());
        }
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
            fileNewMenuPopup.add(getNewSuiteMenuItem());
        }
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
            fileNewMenuPopup.add(getNewAuditMenuItem());
            

        }
        
        return fileNewMenuPopup;
    }
    
    /**
     * Despite its name, this adds items rather than returning them. The folder, import and paste
     * items, with a separator before them, appear only for users who may edit configurations.
     */
    private void getCommonDirMenuItems(JMenu fileNewMenuPopup) {
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false)) {
            fileNewMenuPopup.addSeparator();
            fileNewMenuPopup.add(getAddFolderMenuItem());
            fileNewMenuPopup.add(getImportMenuItem());
            fileNewMenuPopup.add(getPasteMenuItem());
        }
    }

    /**
     * A null answer means the dialog was cancelled. An unchanged or empty name is still passed on
     * to renameProjectTo.
     */
    private JMenuItem getRenameProjectMenuItem() {
        if (renameProjectMI == null) {
            renameProjectMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.project.rename"));
            renameProjectMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String newName = LisaGuiPanel.getTextField(LisaFrame.getInstance(), 
                            ModuleLegacy.resources.get("project.rename.prompt.title"),
                            ModuleLegacy.resources.get("project.rename.prompt.request"),
                            project.getProjectDir().getName());
                    if (newName != null) {
                        renameProjectTo(newName);
                    }
                }
            });
        }

        return renameProjectMI;
    }

	/**
	 * Asks ProjectManager to rename the project. On failure it logs at debug level, shows a
	 * generic error and leaves the tree as it was. On success it points the existing model at the
	 * new project directory, then expands and redraws the tree, records the new path for the
	 * "Projects" prefill list and resets the quick-start panel if there is one.
	 */
	void renameProjectTo(String newName) {
        try{
		ProjectManager.renameProject(this.project, newName);
        }catch(Exception e){
            if(log.isDebugEnabled())
                log.debug("Error renaming the project.", e);
            LisaGuiPanel.errorMsg(this, "", ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.6"));
            return;
        } 
		model.setRoot(project.getProjectDir());
		expandTreeToDefaultLevels();
		refreshProjectTree();
        PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(), project.getProjectDir().getPath());
		QuickStartPanel qsp = LisaFrame.getLisaMainPanel().getControlPanel().getQuickStartPanel();
		if(qsp!=null)
			qsp.reset();
		
	}

	/**
	 * Builds the menu for a standard project directory. The directory type decides which
	 * new-document items are offered and in what order; for example, the Tests and subprocess
	 * directories put the new test case first, followed by a separator. After the type-specific
	 * items come the common folder, import and paste items, then rename and delete for editors of
	 * configuration, except for "Configs".
	 */
	private JMenu getProjectDirMenu(String itemDirName) {
		JMenu dirMenuPopup = new JMenu();
		// The directory type is stored on the menu under "MENU_ID", so that other code can
		// identify the menu.
		dirMenuPopup.putClientProperty("MENU_ID", itemDirName);
		
		ProjectManager pm = ProjectManager.getInstance();
		String auditDocDir = pm.getAuditDocDir();
		String stagingDocDir = pm.getStagingDocDir();
		String subprocessesDir = pm.getSubprocessesDir();
		String suiteDir = pm.getSuiteDir();
		String vsImageDir = pm.getVSImageDir();
		String vsModelDir = pm.getVSModelDir();
		
		if (itemDirName.equals("Configs")) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_CONFIGURATION, false)) {
                dirMenuPopup.add(getNewConfigMenuItem());
            }
		} else if (itemDirName.equals("MARInfos")) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
				dirMenuPopup.add(getNewAuditMenuItem());
			}
		} else if (itemDirName.equals("Tests") ||
					itemDirName.equals(subprocessesDir)) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
                dirMenuPopup.addSeparator();
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
                dirMenuPopup.add(getNewAuditMenuItem());
            }
		} else if (itemDirName.equals(vsModelDir)) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.insertSeparator(2);                
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.insert(getNewTCMenuItem(), 3);
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.insert(getNewStgMenuItem(), 5);
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.insert(getNewSuiteMenuItem(), 6);
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
                dirMenuPopup.insert(getNewAuditMenuItem(), 7);
            }
		} else if (itemDirName.equals(vsImageDir)) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
                dirMenuPopup.add(getNewAuditMenuItem());
            }
		} else if (itemDirName.equals(stagingDocDir)) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
                dirMenuPopup.addSeparator();
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
            	dirMenuPopup.add(getNewAuditMenuItem());
			}
		} else if (itemDirName.equals(suiteDir)) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
                dirMenuPopup.addSeparator();
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
            	dirMenuPopup.add(getNewAuditMenuItem());
			}
		} else if (itemDirName.equals(auditDocDir)) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
            	dirMenuPopup.add(getNewAuditMenuItem());
                dirMenuPopup.addSeparator();
			}
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
            }
		} else if (!itemDirName.equals("Setup") &&
					!itemDirName.equals("Monitors")) {
			// only the Data directory gets the new-document items here
			if (itemDirName.equals("Data")) {
	            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
	                dirMenuPopup.add(getNewTCMenuItem());
	            }
	            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
	                dirMenuPopup.add(getNewVSMenuItem());
	            }
	            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
	                dirMenuPopup.add(getNewStgMenuItem());
	            }
	            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
	                dirMenuPopup.add(getNewSuiteMenuItem());
	            }
	            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
	                dirMenuPopup.add(getNewAuditMenuItem());
	            }
			}
		} else {
			// Setup and Monitors directories
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
                dirMenuPopup.add(getNewTCMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false)) {
                dirMenuPopup.add(getNewVSMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
                dirMenuPopup.add(getNewStgMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
                dirMenuPopup.add(getNewSuiteMenuItem());
            }
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
                dirMenuPopup.add(getNewAuditMenuItem());
            }
		}
			
		getCommonDirMenuItems(dirMenuPopup);
		if (!itemDirName.equals("Configs") && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false)) {
    		dirMenuPopup.addSeparator();
    		dirMenuPopup.add(getRenameMenuItem());
    		dirMenuPopup.add(getDeleteMenuItem());
		}
		return dirMenuPopup;
	}

    /**
     * Menu for a configuration directory. Rename and delete are offered only when the path does
     * not end in "Configs". For example, "/p/Configs" gets neither, while "/p/Configs/qa" gets
     * both if the user may edit configurations.
     */
    private JMenu getProjectConfigDirMenu(String configsDir) {
        JMenu dirMenuPopup = new JMenu();
        log.debug("Atempting to load components into popup...");
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_CONFIGURATION, false)) {
            dirMenuPopup.add(getNewConfigMenuItem());
        }
        getCommonDirMenuItems(dirMenuPopup);
        if (!configsDir.endsWith("Configs")
                && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false)) {
            dirMenuPopup.addSeparator();
            dirMenuPopup.add(getRenameMenuItem());
            dirMenuPopup.add(getDeleteMenuItem());
        }
        return dirMenuPopup;
    }
    
    /**
     * Creates a .config file in the selected directory and opens it in the properties editor. The
     * suggested name comes from a resource pattern filled with the number of existing configs plus
     * one, e.g. 4 when three configs exist, or 1 when the project reports none.
     */
    private JMenuItem getNewConfigMenuItem() {
        if (newConfigMenuItem == null) {
            newConfigMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.menu.new.config"));
            newConfigMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.tctree.props"));
            newConfigMenuItem.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    String configName = LisaGuiPanel
                            .getTextField(
                                    LisaFrame.getInstance(),
                                ModuleLegacy.resources.get("project.new.config.prompt.title"),
                                ModuleLegacy.resources.get("project.new.config.prompt.request"),
                                        ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.7",
                                                (project.getAllConfigs() != null) ? project
                                                        .getAllConfigs().length + 1
                                                    : 1));
                    if (configName == null)
                        return;

                    File configFile = new File(selFile,
                            configName + ".config");
                    // Replacing an existing config takes up to two confirmations. The first is for
                    // the overwrite itself. The second is asked only if the file is open in an
                    // editor, and that editor is closed before the file is deleted. Declining
                    // either question leaves the existing file untouched.
                    if (configFile.exists()) {
                        // ask if the user wants to replace the existing config
                        // file with the new one.
                        int resp = JOptionPane.showConfirmDialog(
                                LisaFrame.getInstance(),
                                ModuleLegacy.resources.get("odd.overwrite.ask"),
                                ProjectTreePanel.title,
                                JOptionPane.YES_NO_OPTION);
                        if (resp != JOptionPane.YES_OPTION) {
                            return;
                        }
                        PropertiesEditor se = PropertiesEditor.findExistingEditor(configFile);
                        if (se != null) {
                            // config already open in an editor, get approval to continue
                            boolean yes = LisaGuiPanel.askYesNo(LisaFrame.getInstance(),
                                    ModuleLegacy.resources.get("editor.lisadoc.overwrite.title"),
                                ModuleLegacy.resources.get("editor.lisadoc.overwrite.question",
                                    new String[] {"config", configFile.getPath()}));
                            if (!yes) {
                                return;
                            }
                            // close the open editor
                            LisaFrame.getLisaMainPanel().getControlPanel().remove(se);
                        }
                        // A failed delete is only logged. createNewFile then returns false for the
                        // file that still exists, and that raises the RuntimeException below.
                        try {
                            if (!configFile.delete()) {
                                log.debug("Error deleting the existing config file "
                                        + configFile
                                        + " , for replacement with a new one.");
                            }
                        } catch (Exception e) {
                            log.debug("Error deleting the existing config file "
                                    + configFile
                                    + " , for replacement with a new one.", e);
                        }
                    }
                    // create new config file.
                    try {
                        // The failure inside the try is caught by the catch that follows, so both
                        // paths raise a RuntimeException with the same resource message, the
                        // second with the cause attached.
                        if (!configFile.createNewFile()) {
                            throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.8"));
                        }
                    } catch (Exception exp) {
                        throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.8"), exp);
                    }
                    // Open an editor panel against it

                    LisaFrame.getLisaMainPanel().setPropertiesEditorPanel(configFile, true);
                    refreshProjectTree();
                }
            });
        }
        return newConfigMenuItem;
    }

    /**
     * Opens a suite editor for the selected location. The licence check sits outside the creation
     * block, so it runs every time the item is fetched. It can only disable the item, never enable
     * it again.
     */
    private JMenuItem getNewSuiteMenuItem() {
        if (newSuiteMenuItem == null) {
            newSuiteMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.menu.new.suite"));
            newSuiteMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.suite-editor"));
            newSuiteMenuItem.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    LisaFrame.getMe().setCursor(
                            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

                    SuiteEditor rde = lmp.setSuiteEditorPanel(null, selFile);

                    // A null or already closed editor counts as a failure. It is logged, the
                    // cursor is reset, and display is skipped.
                    if (rde == null || rde.isClosed()) {
                        log.error(ModuleLegacy.resources.get("gui.menubar.suiteprob"));
                        LisaFrame.getMe().setCursor(
                                Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        return;
                    }

                    rde.display();

                    LisaFrame.getMe().setCursor(
                            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
        }
        // disabled when suites are not available
        if (!FeatureMatrix.canTestSuites()) {
            newSuiteMenuItem.setEnabled(false);
            newSuiteMenuItem
                    .setToolTipText(ModuleLegacy.resources.get("menu.filenew.suitenolicTT"));
        }
        return newSuiteMenuItem;
    }

	/**
	 * Opens an audit editor for the selected location. The action command "AUDIT" is set on the
	 * item, but doFileAction here ignores it. The licence check uses the suite capability and runs
	 * only when the item is first created.
	 */
	private JMenuItem getNewAuditMenuItem() {
        if (newAuditMenuItem == null) {
            newAuditMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.menu.new.audit"));
			newAuditMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.audit-editor"));
            newAuditMenuItem.putClientProperty("MENU_ID", "project.menu.new.audit");
			newAuditMenuItem.setActionCommand("AUDIT");
			newAuditMenuItem.addActionListener(new FileAction() {
				@Override
				void doFileAction(File selFile, String cmd) {
					LisaFrame.getMe().setCursor(
					        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

					AuditEditor rde = lmp.setAuditEditorPanel(null, selFile);

					if (rde == null) {
					    log.error(ModuleLegacy.resources.get("gui.menubar.auditprob"));
					    LisaFrame.getMe().setCursor(
					            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					    return;
					}

					LisaFrame.getMe().setCursor(
					        Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
			// disabled when suites are not available
			if (!FeatureMatrix.canTestSuites()) {
			    newAuditMenuItem.setEnabled(false);
			}
		}
		return newAuditMenuItem;
	}

    /**
     * Opens the run editor for the selected location. Like the audit item, it is disabled once at
     * creation when staging documents are not licensed, and gets an explanatory tooltip.
     */
    private JMenuItem getNewStgMenuItem() {
        if (newStgMenuItem == null) {
            newStgMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.menu.new.run"));
            newStgMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.rundoc-editor"));
            newStgMenuItem.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    LisaFrame.getMe().setCursor(
                            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    LisaFrame.getLisaMainPanel().setRunEditorPanel(null,
                            selFile);

                    LisaFrame.getMe().setCursor(
                            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
            if (!FeatureMatrix.canRunDoc()) {
                newStgMenuItem.setEnabled(false);
                newStgMenuItem.setToolTipText(ModuleLegacy.resources.get("menu.filenew.runnolicTT"));
            }
        }
        return newStgMenuItem;
    }

    /**
     * Passes null and the selected row to the main panel's VSE model editor setup. No licence or
     * permission check is made here; callers add the item only when NEW_VSM is allowed.
     */
    private JMenuItem getNewVSMenuItem() {
        if (newVSMMenuItem == null) {
            newVSMMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.menu.new.vse"));
            newVSMMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.vsm-editor"));
            newVSMMenuItem.putClientProperty("MENU_ID", "project.menu.new.vse");
            newVSMMenuItem.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    LisaFrame.getLisaMainPanel().setVSEModelEditorTTPanel(null, selFile);

                }
            });
        }
        
        return newVSMMenuItem;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="REC", justification="We don't care what exception caused it to failed, just that it did.")
    private boolean isPCAPOnLibrayPath() {
    	boolean value = false;
    	List<String> paths = new ArrayList<String>();
    	
    	Field sysPathsField = null;
    	Field usrPathsField = null;
    	try {
			sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
			sysPathsField.setAccessible(true);
			String[] systemPaths = (String[]) (sysPathsField.get(null));
			paths.addAll(Arrays.asList(systemPaths));
			usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
			usrPathsField.setAccessible(true);
			String[] userPaths = (String[]) usrPathsField.get(null);
			paths.addAll(Arrays.asList(userPaths));
		} catch (Exception e) {
			log.debug("Error checking library path", e);
		} finally {
			if (sysPathsField != null) {
				sysPathsField.setAccessible(false);
			}
			if (usrPathsField != null) {
				usrPathsField.setAccessible(false);
			}
		}
    	String libName = System.mapLibraryName("jnetpcap");
    	for (String path: paths) {
            if (path.endsWith(libName) && new File(path).exists()
                    || new File(path, libName).exists()) {
        		value = true;
        		break;
        	}
        }
    	
    	return value;
    }

    /**
     * Hands null and the selected row to the main panel's test case editor setup, in the same way
     * as the VSE model item.
     */
    private JMenuItem getNewTCMenuItem() {
        if (newTCMenuItem == null) {
            newTCMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.menu.new.tc"));
            newTCMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.tc-editor"));
            newTCMenuItem.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    LisaFrame.getLisaMainPanel().setTestCaseEditorTTPanel(null, selFile);
                }
            });
        }
        return newTCMenuItem;
    }
    
	/**
	 * Prompts for a folder name and creates it under the selected row, then redraws the tree. A
	 * cancelled prompt does nothing. createNewFolder's result is not checked, so a failed creation
	 * shows no message.
	 */
	public JMenuItem getAddFolderMenuItem() {
        if (addFolder == null) {
            addFolder = new JMenuItem(ModuleLegacy.resources.get("project.tree.add.folder"));
            addFolder.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    // get the name of the new folder
                    String name = LisaGuiPanel.getTextField(
                            LisaFrame.getInstance(),
                            ModuleLegacy.resources.get("project.file.add.folder.prompt.title"),
                            ModuleLegacy.resources.get("project.file.add.folder.prompt.request"));
                    if (name != null) {
                        createNewFolder(selFile, name);
                        refreshProjectTree();
                    }
                }
            });
        }
        return addFolder;
    }

	/**
	 * Returns false when the parent is not a directory. Otherwise it returns mkdir's result, which
	 * is false for a name that already exists. Exceptions from File become a RuntimeException with
	 * a resource message.
	 */
	protected boolean createNewFolder(File directory, String folderName) {
		if (!directory.isDirectory()) {
			return false;
		}
		
		try {
			final File newFolder= new File(directory, folderName);
			return newFolder.mkdir();
		} catch (Exception e) {
			throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.13"));
		}
	}
	
	/**
	 * Builds a new menu around the cached "make active" item and the shared copy action.
	 * Activating a config goes through ProjectManager.activateConfig, then a redraw that updates
	 * the config icons and highlighting.
	 */
	private JMenu getConfigFileMenu() {
		JMenu configMenu = new JMenu();
		if (makeConfigActiveMI == null) {
			makeConfigActiveMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.config.file.makeactive"));
			makeConfigActiveMI.addActionListener(new FileAction() {
				@Override
				void doFileAction(File selFile, String cmd) {
				    ProjectManager.activateConfig(
				            project,
				            selFile.getAbsolutePath());
                    refreshProjectTree();
                }
			});
		}
		configMenu.add(makeConfigActiveMI);
		configMenu.add(getCopyMenuItem());
		return configMenu;
	}

    /**
     * Builds a file popup. With fullMenu true it adds open, then copy, rename and delete for users
     * who may edit test cases. In both modes it adds the staging, run and deploy items that fit
     * the selected file's extension and the user's rights. With fullMenu false only those run
     * items are added, which getAppActionsMenuItem relies on when it counts the components. An
     * empty selection yields just the fixed items.
     */
    private JPopupMenu getProjectFileMenu(boolean fullMenu) {
		JPopupMenu lisaFileMenu = new JPopupMenu();

		if (fullMenu) {
		    lisaFileMenu.add(getOpenMenuItem());
		    boolean hasEditTestCasePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_TEST_CASE, false);
		    if (hasEditTestCasePermission) {
		        lisaFileMenu.addSeparator();
		        lisaFileMenu.add(getCopyMenuItem());
		        lisaFileMenu.add(getRenameMenuItem());
		        lisaFileMenu.add(getDeleteMenuItem());
		    }
		}

		TreePath selPath =  getSelectionPath();
		File selFile = (selPath == null) ? null : (File) selPath.getLastPathComponent();

        if (selFile == null)
            return lisaFileMenu;

        String name = selFile.getName().toLowerCase();
        if (fullMenu) {
            // openFileMI is set only with fullMenu, when getOpenMenuItem above has created it. The
            // cached item is disabled for .mar files and re-enabled for every other file.
            openFileMI.setEnabled(!name.endsWith(".mar"));
        }

        if (name.endsWith(".mari")) {
            ModelArchiveInfo marInfo = ModelArchiveInfo.load(selFile);
            // For a .mari the stored type decides. Tests offer staging. Suites offer local and
            // remote runs. Both monitor types offer deployment as a monitor. Other types add
            // nothing besides the build-archive item in the full menu.
            switch (marInfo.getType()) {
                case TEST:
                    boolean hasStageTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_TEST, ITKOActivityNumericLimit.MAX_TESTS_STAGED, false);
                    if (hasStageTestPermission) {
                        if (fullMenu) {
                            lisaFileMenu.addSeparator();
                        }
                        lisaFileMenu.add(getStageTestMenuItem());
                    }
                    break;
                case SUITE:
                    // add both suite local and deployed run menu items
                    boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, false);
                    boolean hasStageLocalSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_LOCAL_SUITE, false);
                    if (hasStageSuitePermission || hasStageLocalSuitePermission) {
                        if (fullMenu) {
                            lisaFileMenu.addSeparator();
                        }
                        addSuiteRunMenuItems(lisaFileMenu);
                    }
                    break;
                case TEST_MONITOR:
                case SUITE_MONITOR:
                    if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, false)) {
                        if (fullMenu) {
                            lisaFileMenu.addSeparator();
                        }
                        lisaFileMenu.add(getDeployMonitorMenuItem());
                    }
                    break;
                default:
                    break;
            }
            if (fullMenu) {
                lisaFileMenu.addSeparator();
				lisaFileMenu.add(getBuildMARMenuItem());
			}
        } else if (name.endsWith(".tst")) {
            boolean hasStageTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_TEST, ITKOActivityNumericLimit.MAX_TESTS_STAGED, false);
            if (hasStageTestPermission) {
                if (fullMenu) {
                    lisaFileMenu.addSeparator();
                }
                lisaFileMenu.add(getStageTestMenuItem());
            }
            if (fullMenu) {
                boolean hasQuickStageTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.QUICK_STAGE_TEST, false);
                if (hasQuickStageTestPermission) {
                    lisaFileMenu.add(getQuickTestMenuItem());
                }
                boolean hasCVSDeployPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, false);
				if (hasCVSDeployPermission) {
                    lisaFileMenu.add(getDeployAsMonitorMenuItem());
                }
                if (hasQuickStageTestPermission || hasCVSDeployPermission) {
                    lisaFileMenu.addSeparator();
                }
                boolean hasEditStagingDocumentPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_STAGING_DOCUMENT, false);
                if (hasEditStagingDocumentPermission) {
                    lisaFileMenu.add(getCreateMARInfoMenuItem());
					lisaFileMenu.add(getCreateMonitorMARInfoMenuItem());
                }
            }
        } else if (name.endsWith(".ste")) {
            boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, false);
            boolean hasStageLocalSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_LOCAL_SUITE, false);
            if (hasStageSuitePermission ||  hasStageLocalSuitePermission) {
                if (fullMenu) {
                    lisaFileMenu.addSeparator();
                }                

                addSuiteRunMenuItems(lisaFileMenu);
            }
            if (fullMenu) {
            	boolean hasCVSDeployPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, false);
				if (hasCVSDeployPermission) {
                    lisaFileMenu.add(getDeployAsMonitorMenuItem());
                }
                if (hasStageSuitePermission || hasCVSDeployPermission) {
                    lisaFileMenu.addSeparator();
                }
                boolean hasEditStagingDocumentPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_STAGING_DOCUMENT, false);
                if (hasEditStagingDocumentPermission) {
                    lisaFileMenu.add(getCreateMARInfoMenuItem());
					lisaFileMenu.add(getCreateMonitorMARInfoMenuItem());
                }
            }

        } else if (name.endsWith(".vsm")) {
            if (fullMenu) {
				lisaFileMenu.addSeparator();
				lisaFileMenu.add(getCreateMARInfoMenuItem());
			}
        }

		return lisaFileMenu;
    }

	/**
	 * The copy and paste actions come from CutCopyPasteHelper and are cached after the first call.
	 * They act through the tree's FileTransferHandler.
	 */
	private Action getCopyMenuItem() {
		if (copyFileMI == null) {
            copyFileMI = CutCopyPasteHelper.getCopyAction();
        }
		return copyFileMI;
	}
	
	private Action getPasteMenuItem() {
		if (pasteFileMI == null) {
            pasteFileMI = CutCopyPasteHelper.getPasteAction();
        }
		return pasteFileMI;
	}

	/**
	 * Opens the project metadata dialog. A null result means cancel and changes nothing. A
	 * non-blank name that differs from the current one renames the project first. In every
	 * non-cancel case the project is then saved.
	 */
	private JMenuItem getViewEditProjectMetaData() {
		if (viewEditProjectMI == null) {
            viewEditProjectMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.project.view.edit"));
            viewEditProjectMI.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String newName = DotProjectDialog.showDialog(project);
                    if (newName != null) {
                        if (newName.trim().length() > 0
                                && !newName.equals(project.getName())) {
                            renameProjectTo(newName);
                        }

						saveCurrentProject();
                    }
                }
            });
        }

		return viewEditProjectMI;
	}

	/**
	 * Opens the selected row only if it is a file. The menu builders disable the item for .mar
	 * files.
	 */
	private JMenuItem getOpenMenuItem() {
        if (openFileMI == null) {
            openFileMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.file.open"));
            openFileMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    if (selFile.isFile())
                        openFile(selFile);
                }
            });
        }

		return openFileMI;
	}

    /**
     * Renames the selected file or folder through a chain of checks. The default project config is
     * refused. A file open in an editor is refused. A standard project directory needs an extra
     * confirmation. The prompt suggests the current name without its extension, and null means
     * cancel.
     */
    private JMenuItem getRenameMenuItem() {
        if (renameFileMI == null) {
            renameFileMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.file.rename"));
            renameFileMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    // if it is default project.config then no renaming.
                    boolean isDefalutConfig = ProjectManager
                            .isDefaultProjectConfig(
                                    project.getAbsoluteProjectPath(),
                                    selFile.getAbsolutePath());
                    if (isDefalutConfig) {
                        LisaGuiPanel
                                .errorMsg(
                                        LisaFrame.getInstance(),
                                        ModuleLegacy.resources.get("project.file.rename.prompt.title"),
                                        ModuleLegacy.resources.get("project.file.rename.default.cofig.error"));
                        return;
                    }
                    if (isFileOpenInWorkstation(selFile)) {
                        LisaGuiPanel
                                .errorMsg(
                                        LisaFrame.getInstance(),
                                        ModuleLegacy.resources.get("project.file.rename.prompt.title"),
                                        ModuleLegacy.resources.get("project.file.rename.error.message"));
                        return;
                    }
                    // confirm before renaming a standard project folder
                    boolean isStandardProjectDir = ProjectManager.isStandardProjectDirectory(selFile, project);
                    if (isStandardProjectDir) {
                        boolean confirmRename = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.file.rename.prompt.title"), ModuleLegacy.resources.get("project.file.rename.standard.dir.question"));

                        if (!confirmRename)
                            return;
                    }
                    String newName = LisaGuiPanel
                            .getTextField(
                                    LisaFrame.getInstance(),
                                    ModuleLegacy.resources.get("project.file.rename.prompt.title"),
                                    ModuleLegacy.resources.get("project.file.rename.prompt.request"),
                                    ProjectManager
                                            .getFileNameNoExtension(selFile));
                    if (newName != null) {
                        // The companion response file and config asset directory are worked out
                        // from the old path before the rename, because the path no longer matches
                        // once the main file has moved. Each companion is renamed only if it
                        // exists.
                        File rspFile = ProjectManager.convertTestFileToResponseFile(
                                        project,
                                        selFile);
                        File assetDir = ProjectManager.convertConfigFileToAssetFile(
                                        project,
                                        selFile);
                        ProjectManager.renameProjectFile(selFile, newName);
                        if (rspFile != null && rspFile.exists()) {
                            ProjectManager.renameProjectFile(rspFile, newName);
                        }
                        if (assetDir != null && assetDir.exists()) {
                            ProjectManager.renameProjectFile(assetDir, newName);
                        }
                        refreshProjectTree();
                    }
                }
            });
        }
        return renameFileMI;
    }

    /**
     * Matches any open LisaGuiPanel whose file name string is exactly file.getPath(). A relative
     * and an absolute spelling of the same file therefore do not match.
     */
    protected static boolean isFileOpenInWorkstation(File file) {
        IControlPanel controlPanel = LisaFrame.getLisaMainPanel()
                .getControlPanel();
        Component[] comps = controlPanel.getComponents();
        for (Component c : comps) {
            if (c instanceof LisaGuiPanel) {
                LisaGuiPanel pe = (LisaGuiPanel) c;
                if ((pe.getFileName() != null)
                        && (pe.getFileName().length() > 0)
                        && pe.getFileName().equals(file.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Deletes the selected row after confirmation. The default project config is refused outright.
	 * A file must not be open in an editor, and a failed delete is reported. A directory gets one
	 * of three questions and is then removed recursively. After either kind of delete, the project
	 * reloads its configs from disk so that deleted configurations disappear.
	 */
	private JMenuItem getDeleteMenuItem() {
		if (deleteFileMI == null) {
            deleteFileMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.file.delete"));
            deleteFileMI.putClientProperty("MENU_ID", "project.tree.file.delete");
            deleteFileMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {

                    // if it is default project.config, then throw error
                    boolean isDefalutConfig = ProjectManager.isDefaultProjectConfig(project.getAbsoluteProjectPath(), selFile.getAbsolutePath());
                    if (isDefalutConfig) {
                        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.file.delete.prompt.title"), ModuleLegacy.resources.get("project.file.delete.default.cofig.error"));
                        return;
                    }

                    if (selFile.isFile()) {
                        Object[] args = { selFile.getName() };
                        boolean confirmDelete = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.file.delete.prompt.title"), ModuleLegacy.resources.get("project.file.delete.prompt.question", args));
                        if (confirmDelete) {
                            // refuse to delete a file that is open in the workstation
                            if (isFileOpenInWorkstation(selFile)) {
                                LisaGuiPanel.errorMsg(
                                        LisaFrame.getInstance(),
                                        ModuleLegacy.resources.get(
                                                "project.file.delete.prompt.title"),
                                        ModuleLegacy.resources.get(
                                                "project.file.delete.error.message"));
                                return;
                            }

                            boolean fileDeleted = ProjectManager.deleteProjectFile(selFile, project);
                            if (!fileDeleted) {
                                LisaGuiPanel.errorMsg(
                                        LisaFrame.getInstance(),
                                        ModuleLegacy.resources.get("project.file.delete.prompt.title"),
                                        ModuleLegacy.resources.get("project.file.delete.error.message2"));
                                return;
                            }
                            // refresh the configs known to the project
                            try {
                                project.refreshConfigsFromFileSystem();
                            } catch (TestDefException e1) {
                                log.error("Error refreshiing the configs in project", e1);
                            }
                            refreshProjectTree();
                        }
                    } else {
                        // The question depends on the folder. A standard project directory gets
                        // its own warning. Otherwise an empty or unreadable folder (null or
                        // zero-length list) gets one question and a non-empty folder gets another.
                        String key;
                        boolean isStandardProjectDir = ProjectManager.isStandardProjectDirectory(selFile, project);
                        if (isStandardProjectDir) {
                            // trying to delete standard project dir, asks for confirmation
                            key = "project.file.delete.standard.dir.question";
                        } else {
                            String[] children = selFile.list();
                            if ((children == null) || (children.length == 0))
                                key = "project.file.delete.dir.q2";
                            else
                                key = "project.file.delete.dir.q1";
                        }
                        boolean confirmDelete = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.file.delete.dir.prompt.title"), ModuleLegacy.resources.get(key));
                        if (confirmDelete) {
                            deleteProjectDir(selFile);
                            // refresh the configs known to the project
                            try {
                                project.refreshConfigsFromFileSystem();
                            } catch (TestDefException e1) {
                                log.error("Error refreshiing the configs in project", e1);
                            }
                            refreshProjectTree();
                        }
                    }
                }
            });

        }
        return deleteFileMI;
    }

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. Each result
	 * is only logged at debug level, so a file that cannot be deleted leaves its parent folders in
	 * place without any message.
	 */
	private void deleteProjectDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child: children) {
				deleteProjectDir(child);
			}
		}
	
		log.debug("File " + file + " was " + (file.delete() ? "" :  "not ") + "successfully deleted.");
	}

	/**
	 * A new item is built on every call, not cached. The stageTest check is repeated when the
	 * action runs, this time with the file name.
	 */
	private JMenuItem getStageTestMenuItem() {
		JMenuItem stageTestMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.stage.test"));
		stageTestMI.addActionListener(new FileAction() {
			@Override
			void doFileAction(File selFile, String cmd) {
				stageTest(selFile);
				}
			});
		return stageTestMI;
	}
	
	/**
	 * Stages a test as a test monitor. A .mari is loaded directly. A .tst goes through the
	 * archive-info dialog, which writes a temporary "_testcase_.mari"; that file is loaded and
	 * then deleted. A cancelled dialog (null file) or any other extension means nothing is staged
	 * and no error is shown.
	 */
	private void stageTest(File file) {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_TEST, ITKOActivityNumericLimit.MAX_TESTS_STAGED, file.getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STAGE_TEST));
        }

		String message = null;
		Throwable cause = null;

		String name = file.getName().toLowerCase();
		ModelArchiveInfo marInfo = null;
		if (name.endsWith(".mari")) {
			marInfo = ModelArchiveInfo.load(file);
		} else if (name.endsWith(".tst")) {
			File mariFile = CreateMARInfoDialog.createMARInfoFile(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.18"), project, file, "_testcase_.mari");
			if (mariFile != null) {
				marInfo = ModelArchiveInfo.load(mariFile);
				if (!mariFile.delete()) {
					log.warn("Unable to delete temporary mari file " + mariFile);
				}
			}
		}

		if (marInfo != null) {
			// check that resources required to be available locally are here
            try {
                marInfo.checkUsable(project);
            } catch (RuntimeException e) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage());
                return;
            }
			try {
				// does it have a coord server parameter, check the string is of the valid form, else dissallow
                String csName = marInfo.getDeploymentParameter("CoordinatorServerName");
                if (!StrUtil.isEmpty(csName) && (TestAdmin.getTestRegistry() != null)) {
					String cnameToLookFor;
                    // A name containing "@", or one already known to a lab, is taken as a full
                    // name. Otherwise the full name is built from the parsed server name, "@" and
                    // the lab name, e.g. "cs1" becomes LabUtils.parseServerName("cs1") + "@" +
                    // LabUtils.getOrMakeLabName("cs1").
                    if (csName.contains("@") || LisaCloudBroker.isServerInALab(csName)) { //$NON-NLS-1$
						cnameToLookFor = csName;
						// take it that this is a fullName
					} else {
						cnameToLookFor = ""+LabUtils.parseServerName(csName)+"@"+LabUtils.getOrMakeLabName(csName)+"";
					}

                    List<String> list = TestAdmin.getTestRegistry().getCoordinatorServersAvailableToStage(LabUtils.getOrMakeLabName(csName));
					if (!list.contains(cnameToLookFor)) {
						// this is not one coord servers that can be used
                        message = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.20",cnameToLookFor,list);
					}
				}
				if (message == null) {
					ModelArchive mar = new ModelArchive(project, marInfo);
					LisaFrame.getLisaMainPanel().createTestMonitor(TestAdmin.getTestRegistry(), mar);
				}

			} catch (Throwable th) {
                message = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.21");
				cause = th;
			}
		}

		if (message != null) {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), title, message, cause);
		}

    }

    /**
     * Runs a quick test of the selected file through the main panel. Any Throwable is shown with
     * its message, after the resource text for a bad quick-test setup.
     */
    private JMenuItem getQuickTestMenuItem() {
        if (quickTestMI == null) {
            quickTestMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.quick.test.run"));
            quickTestMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    try {
                        LisaFrame.getLisaMainPanel().stageQuickTest(
                                project, selFile.getAbsolutePath());
                    } catch (Throwable tw) {
                        LisaGuiPanel
                                .errorMsg(
                                        ProjectTreePanel.this,
                                        ProjectTreePanel.title,
                                        ModuleLegacy.resources.get("editor.tced.badqtsetupMsg")
                                                + " " + tw.getMessage(), tw);
                    }
                }
            });
        }
        return quickTestMI;
    }

    /**
     * Adds up to two run items. The local one needs STAGE_LOCAL_SUITE. The remote one needs
     * STAGE_SUITE within the staged-suites limit and a reachable test registry, whose name goes
     * into the label. Each item checks its permission again when clicked, this time with different
     * arguments.
     */
    private void addSuiteRunMenuItems(JPopupMenu lisaFileMenu) {
        boolean hasStageLocalSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_LOCAL_SUITE, false);
        if (hasStageLocalSuitePermission) {
            JMenuItem runSuiteLocalMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.run.suite.local"));
            runSuiteLocalMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_LOCAL_SUITE, true)) {
                        throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STAGE_LOCAL_SUITE));
                    }
                    runSuite(selFile, false);
                }
            });
            lisaFileMenu.add(runSuiteLocalMI);
        }

        // the remote stage suite menu is only offered when a registry is available
        boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, false);
        if (hasStageSuitePermission) {
            TestRegistry tr = TestAdmin.getTestRegistry();
            if (tr != null) {
                // staging a suite needs at least one coordinator and one simulator
                JMenuItem runSuiteRemoteMI = new JMenuItem(ModuleLegacy.resources.get(
                        "project.tree.run.suite.remote", TestAdmin.getTestRegistryName()));
                runSuiteRemoteMI.addActionListener(new FileAction() {
                    @Override
                    void doFileAction(File selFile, String cmd) {
                        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, selFile.getName(), null)) {
                            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STAGE_SUITE));
                        }

                        try {
                            List<String> coords = null;
                            // Coordinators come from the user's granted resource groups when that
                            // call returns a list, skipping inactive resources. Otherwise they
                            // come from the registry. Staging is refused when there is no
                            // coordinator or no simulator, and also when looking them up throws.
                            List<IResource> csResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
                            if (csResources != null) {
                                List<String> csResNames = new ArrayList<String>();
                                for (IResource res : csResources) {
                                    if (!res.isActive()) {
                                        continue;
                                    }
                                    csResNames.add(res.getFullName());
                                }
                                coords = csResNames;
                            } else {
                                coords = tr.getCoordinatorServersAvailableToStage(null);
                            }
                            Map<String, SimulatorServer> sims = tr.getSimulators(null);
                            if (coords == null || coords.isEmpty() || sims == null || sims.isEmpty()) {
                                LisaGuiPanel.errorMsg(ProjectTreePanel.this, ProjectTreePanel.title, ModuleCore.resources.get("project.tree.cannot.stage.no.coord.sim"));
                                return;
                            }

                        } catch (RemoteException e) {
                            LisaGuiPanel.errorMsg(ProjectTreePanel.this, ProjectTreePanel.title, ModuleCore.resources.get("project.tree.cannot.stage.remote.error"), e);
                            return;
                        } catch (Exception e) {
                            LisaGuiPanel.errorMsg(ProjectTreePanel.this, ProjectTreePanel.title, ModuleCore.resources.get("project.tree.cannot.stage.remote.error"), e);
                            return;
                        }

                        runSuite(selFile, true);
                    }
                });
                lisaFileMenu.add(runSuiteRemoteMI);
            }
        }
    }

    /**
     * Runs a suite locally or remotely from a .mari or a .ste. A .ste goes through the
     * archive-info dialog and a temporary "_suite_.mari" that is deleted once loaded. If the
     * archive's required local resources are missing, an error is shown and nothing runs.
     */
    private void runSuite(File file, boolean remote) {
		String message = null;
		Throwable cause = null;

		String name = file.getName().toLowerCase();
		ModelArchiveInfo marInfo = null;
		if (name.endsWith(".mari")) {
			marInfo = ModelArchiveInfo.load(file);
		} else if (name.endsWith(".ste")) {
			// This title is visible only inside the .ste branch. The error dialog at the end of
			// the method uses the class-level title instead.
			String title = null;
			try {
                // Reading the registry name for the remote title can throw. In that case the
                // message is set, no archive-info dialog is shown, and the generic error is
                // reported at the end.
                title = remote ? ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.22",TestAdmin.getTestRegistry().getName()) : ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.23"); //$NON-NLS-2$
			} catch (Throwable th) {
                message = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.24"); //$NON-NLS-1$
				cause = th;
			}

			if (message == null) {
				File mariFile = CreateMARInfoDialog.createMARInfoFile(title, project, file, "_suite_.mari");
				if (mariFile != null) {
					marInfo = ModelArchiveInfo.load(mariFile);
					if (!mariFile.delete()) {
						log.warn("Unable to delete temporary mari file "+mariFile);
					}
				}
			}
		}

		if (marInfo != null) {
			// check that resources required to be available locally are here
            try {
                marInfo.checkUsable(project);
            } catch (RuntimeException e) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage());
                return;
            }
			try {
				ModelArchive mar = new ModelArchive(project, marInfo);
				LisaFrame.getLisaMainPanel().setSuiteRunner(mar, remote);
			} catch (Throwable th) {
                message = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.21"); //$NON-NLS-1$
				cause = th;
			}
		}

		if (message != null) {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), title, message, cause);
		}
    }

    private JMenuItem getMobileMergeTestMenuItem() {
        if (mobileMergeTest == null) {
            mobileMergeTest = new JMenuItem(ModuleLegacy.resources.get("project.tree.mobile.merge.test"));
            mobileMergeTest.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    MOBILE_HELPER.mergeTests(selFile);
                }
            });
        }
        return mobileMergeTest;
    }
    
	/**
	 * Writes a .mar built from the selected .mari into a file the user picks. The suggested name
	 * is the archive's name with illegal characters stripped and spaces replaced, e.g. "Order
	 * Service" becomes "Order_Service.mar". The chooser starts in the .mari's own folder. A
	 * cancelled chooser does nothing, and missing local resources stop the build with an error.
	 */
	private JMenuItem getBuildMARMenuItem() {
		if (buildMARMI == null) {
            buildMARMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.build.mar"));
            buildMARMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    String defaultDirectory = selFile.getParent();

                    // discover name of mar to create, plus strip out bad chars from mar name
                    ModelArchiveInfo marInfo = ModelArchiveInfo.load(selFile);
                    String name = StreamHelp.stripBadFileChars(marInfo.getName()).replace(' ', '_') + ".mar";

                    String fileName = BrowseForStreamButton
                            .doBrowserDialog(
                                    1,
                                    false,
                                ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"),
                                    defaultDirectory,
                                    ModelArchive.MAR_FILES,
                                    LisaFrame.getInstance(),
                                    name);

                    if (fileName != null) {
						// check that resources required to be available locally are here
                        try {
                            marInfo.checkUsable(project);
                        } catch (RuntimeException e) {
                            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage());
                            return;
                        }
                        ModelArchive mar = new ModelArchive(project, marInfo);
                        mar.writeModelArchive(new File(fileName));
                        refreshProjectTree();
                    }
                }
            });
        }
		return buildMARMI;
	}
	
    /**
     * Opens the archive-info dialog for the selected test, suite or model. The tree is redrawn
     * only when the dialog returns a file, so a cancel leaves the tree as it is.
     */
    private JMenuItem getCreateMARInfoMenuItem() {
        if (createMARInfoMI == null) {
            createMARInfoMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.create.mari"));
            createMARInfoMI.addActionListener(new FileAction() {
                @Override
                void doFileAction(File selFile, String cmd) {
                    // create a mar info for the selected file
                    if (CreateMARInfoDialog.createMARInfoFile(null, project, selFile, null) != null) {
                        refreshProjectTree();
                    }
                }
            });
        }
        return createMARInfoMI;
    }
    
	/**
	 * Same as the plain archive-info item, with the extra true argument that asks the dialog for a
	 * monitor archive.
	 */
	private JMenuItem getCreateMonitorMARInfoMenuItem() {
		if (createMonitorMARInfoMI == null) {
            createMonitorMARInfoMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.create.monitor.mari"));
            createMonitorMARInfoMI.addActionListener(new FileAction() {
                @Override
				void doFileAction(File selFile, String cmd) {
					// create a monitor mar info for the selected file
                    if (CreateMARInfoDialog.createMARInfoFile(null, project, selFile, null, true) != null) {
						refreshProjectTree();
					}
				}
			});
		}
		return createMonitorMARInfoMI;
	}

    /**
     * Rebuilt on every call, and enabled only while a test registry is reachable when the menu is
     * built. deployToCVS checks the registry again when the item is clicked.
     */
    private JMenuItem getDeployMonitorMenuItem() {
        JMenuItem deployMonitorMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.deploy.to.cvs"));
        deployMonitorMI.addActionListener(new FileAction() {
            @Override
            void doFileAction(File selFile, String cmd) {
            	deployToCVS(selFile);
            }
        });
        deployMonitorMI.setEnabled(TestAdmin.getTestRegistry() != null);
        return deployMonitorMI;
    }
    
	private JMenuItem getDeployAsMonitorMenuItem() {
		JMenuItem deployAsMonitorMI = new JMenuItem(ModuleLegacy.resources.get("project.tree.as.monitor.to.cvs"));
		deployAsMonitorMI.addActionListener(new FileAction() {
			@Override
			void doFileAction(File selFile, String cmd) {
				deployToCVS(selFile);
            }
        });
		deployAsMonitorMI.setEnabled(TestAdmin.getTestRegistry() != null);
		return deployAsMonitorMI;
	}

	/**
	 * Deploys a .mari, or a .tst or .ste wrapped in a temporary "_monitor_.mari", as a monitor
	 * through the registry's ContinuousValidationService. The permission is checked against the
	 * file name first. Without a registry the user gets an error, and a cancelled archive dialog
	 * ends the call silently.
	 */
	private void deployToCVS(File file) {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, file.getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DEPLOY_MONITOR));
        }

        String message = null;
		Throwable cause = null;

        if (TestAdmin.getTestRegistry() == null) {
            message = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.32");
        } else {
			String name = file.getName().toLowerCase();
			ModelArchiveInfo marInfo = null;
			if (name.endsWith(".mari")) {
				marInfo = ModelArchiveInfo.load(file);
			} else if (name.endsWith(".tst") || name.endsWith(".ste")) {
                File mariFile = CreateMARInfoDialog.createMARInfoFile(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.45"),
					project, file, "_monitor_.mari", true);
				if (mariFile != null) {
					marInfo = ModelArchiveInfo.load(mariFile);
					if (!mariFile.delete()) {
						log.warn("Unable to delete temporary mari file "+mariFile);
					}
				}
			}
			if (marInfo != null) {
				// check that resources required to be available locally are here
                try {
                    marInfo.checkUsable(project);
                } catch (RuntimeException e) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44"), e.getMessage());
                    return;
                }

				try {
		            ContinuousValidationService cvs = TestAdmin.getTestRegistry().getContinuousValidationService();
		            ModelArchive mar = new ModelArchive(project, marInfo);
	                try {
	                    cvs.deployMonitor(mar);
	                } catch (IllegalArgumentException iae) { 
	                    message = iae.getMessage();
	                    if (message.contains(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.47"))) {
	                        if (!LisaGuiPanel.askYesNo(LisaFrame.getInstance(), title, ModuleLegacy.resources.get("project.tree.redeploy.to.cvs"))) {
	                            return;
	                        }
	                        try {
	                            cvs.redeployMonitor(mar);
	                            message = null;
	                        } catch (IllegalArgumentException iae2) { 
	                            message = iae2.getMessage();
	                        }
	                    }
	                }
	                
	                if (message == null) {
                        LisaGuiPanel.infoMsg(LisaFrame.getInstance(), title, ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.48"));
	                }
	            } catch (Throwable th) {
                    message = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.49");
	                cause = th;
	            }
			}
		}

		if (message != null) {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), title, message, cause);
		}
	}

	/**
	 * Base for all tree menu actions. The final actionPerformed reads the selection when the click
	 * happens and does nothing if no row is selected. Subclasses implement the two-argument hook
	 * and receive the selected File and the event's action command.
	 */
	private abstract class FileAction implements ActionListener {
		@Override
		public final void actionPerformed(ActionEvent event) {
			TreePath selectedPath = getSelectionPath();
			File selectedFile = (selectedPath == null) ? null : (File) selectedPath.getLastPathComponent();
			if (selectedFile != null) {
				doFileAction(event, selectedFile, event.getActionCommand());
			}
		}
		/**
		 * An overridable step between the event and the abstract hook. No subclass shown here
		 * overrides it, so the event is dropped and only the file and command are passed on.
		 */
		protected void doFileAction(ActionEvent e, File file, String cmd) {
			doFileAction(file, cmd);
		}

		abstract void doFileAction(File selFile, String cmd);
	}

	/**
	 * Keeps the srdTBB button in step with the selection. The button is enabled only when the
	 * selected file maps to an archive type and the application's run entry exists and is enabled.
	 * The actions menu is then rebuilt through GuiMenuBar.
	 */
	private class SelectorBridge implements TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent event) {
		    JMenuItem actionsItem = getAppActionsMenuItem();
			ModelArchiveInfoType type = getSelectedFileType();
			srdTBB.setEnabled(type != null && actionsItem != null && actionsItem.isEnabled());
			GuiMenuBar.resetActionsMenu();
		}

		/**
		 * Maps the selection to an archive type: a .mari by loading its stored type, and .tst,
		 * .ste and .vsm by extension. Anything else, including an empty selection, gives null.
		 */
		private ModelArchiveInfoType getSelectedFileType() {
			TreePath selectedPath = getSelectionPath();
			File selectedFile = (selectedPath == null) ? null : (File) selectedPath.getLastPathComponent();
			if (selectedFile == null) {
				return null;
			}
			String name = selectedFile.getName().toLowerCase();
			if (name.endsWith(".mari")) {
				return ModelArchiveInfo.load(selectedFile).getType();
			} else if (name.endsWith(".tst")) {
				return ModelArchiveInfoType.TEST;
			} else if (name.endsWith(".ste")) {
				return ModelArchiveInfoType.SUITE;
			} else if (name.endsWith(".vsm")) {
				return ModelArchiveInfoType.VIRTUAL_SERVICE;
			}
			return null;
		}
	}
	
    /**
	 * Transfer handler for copying and pasting project files in the tree.
	 */
	private class FileTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		/**
		 * Accepts a transfer only if it offers the file-list flavour. Plain text and other
		 * flavours are refused.
		 */
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			for (DataFlavor flavor : transferFlavors)
				if (flavor.equals(DataFlavor.javaFileListFlavor))
					return true;

			return false;
		}
		
		/**
		 * Puts only the selected row on the clipboard, as a one-element file list.
		 */
		@Override
		public void exportToClipboard (JComponent comp, Clipboard clipboard, int action) throws IllegalStateException {
			File selFile = (File) getSelectionPath().getLastPathComponent();
			List<File> files = new ArrayList<>();
        	files.add(selFile);
			clipboard.setContents(new FileTransferable(files), null);
		}		

		/**
		 * Pastes only the first file of the transferred list into the selected directory. A .pfi
		 * goes to PathfinderFileImporter. Any other file is copied, and for configs and tests
		 * their companion data is copied too, before dependent references are updated through
		 * ProjectManager. The tree is redrawn in the finally block, whatever the outcome.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public boolean importData(JComponent comp, Transferable transferable) {
			try {
				List<File> files = null;
				
				if (transferable.getTransferData(DataFlavor.javaFileListFlavor) instanceof List<?>) {
					files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

				}
				
				if (files == null || files.size() == 0) {
					return false;
				}

				File srcFile = files.get(0);
				// The extension includes the dot and is empty when the name has none, e.g.
				// "login.tst" gives ".tst" and "README" gives "".
				String fileExtension = srcFile.getName().lastIndexOf('.') < 0 ? "" : srcFile.getName().substring(srcFile.getName().lastIndexOf('.'), srcFile.getName().length());
				// implies it's a pathfinder file
				if (fileExtension != null && fileExtension.equals(".pfi")) {
					return (new PathfinderFileImporter(project, srcFile)).doImport();
				}
				File dest = handleDrop(srcFile);
				
				if(dest == null)
					return false;
				boolean fixUid = false;
				
				// Copying a config also copies its asset directory, resolved from both the source
				// and the destination config paths. If that copy returns null, the paste reports
				// failure, although the config file itself has already been copied.
				if (fileExtension != null && fileExtension.equals(".config")) {
					// copy the config asset data directory.
					Path assetSrcDir = ProjectManager.convertConfigFileToAssetDirPath(srcFile);
				    Path assetTargetDir = ProjectManager.convertConfigFileToAssetDirPath(dest);
					Path result = StreamHelp.copy(assetSrcDir, assetTargetDir);
					if (result == null) {
						//TODO: report back that the child failed to copy?
						return false;
					}
				} else if (fileExtension != null
						&& (fileExtension.equals(".tst") || fileExtension
								.equals(".vsm"))) {
					if (fileExtension.equals(".tst")) {
						fixUid = true;
					}
					Path rspSrcDir = ProjectManager.convertTestFileToResponseFile(srcFile, fileExtension);
					Path rspTargetDir = ProjectManager.convertTestFileToResponseFile(dest, fileExtension);
					if(rspSrcDir.toFile().exists()) {
						Path result = StreamHelp.copy(rspSrcDir, rspTargetDir);
						if (result == null) {
							return false;
						}
						ProjectManager.checkForDependentXMLRename(rspTargetDir.toFile(), ".rsp");
					}
					
				}
				
				ProjectManager.checkForDependentXMLRename(dest, fileExtension, fixUid);
				return true;
			} catch (UnsupportedFlavorException e) {
			  log.debug("Error pasting file", e);
			} catch (IOException e) {
				log.debug("Error pasting file", e);			
			} finally {
				refreshProjectTree();
			}
			return true;
		}
		
		/**
		 * Copies the source into the selected row when that row is a directory, and returns null
		 * otherwise. A name clash prompts with "CopyOf" plus the name. An empty answer cancels the
		 * copy. An answer without the source's extension gets it appended, e.g. "login2" becomes
		 * "login2.tst".
		 */
		private File handleDrop(File srcFile) throws IOException {
			File destDir = (File) getSelectionPath().getLastPathComponent();
			if (destDir.isDirectory()) {
				File destFile = new File(destDir, srcFile.getName());
				
				if(destFile.exists()) {
					String newName = LisaGuiPanel.getTextField(ProjectTreePanel.this, ModuleLegacy.resources.get("project.tree.copy.dupe.title"), ModuleLegacy.resources.get("project.tree.copy.dupe.request"), "CopyOf"+srcFile.getName()+"");
					if (StrUtil.isEmpty(newName)) {
						return null;
					}
					String fileExtension = srcFile.getName().lastIndexOf('.') < 0 ? "" : srcFile.getName().substring(srcFile.getName().lastIndexOf('.'), srcFile.getName().length());
					if(!newName.endsWith(fileExtension))
						newName+=fileExtension;
					destFile = new File(destDir, newName);			        	
				}
				
				StreamHelp.copy(srcFile.toPath(), destFile.toPath());
				return destFile;
			}
			
			return null;
		}
		
		/**
		 * Only copying is offered. Dragging or cutting from this tree never moves or removes the
		 * source file.
		 */
		@Override
		public int getSourceActions(JComponent c){
			return TransferHandler.COPY;
		}
	}
    /**
     * 
     * An implementation of the <code>Transferable</code> interface for a list of files
     * 
     */
    private class FileTransferable implements Transferable {

        private List<File> files;

        /**
         * Keeps the given list as it is and hands out that same list from getTransferData.
         */
        public FileTransferable(List<File> files) {
            this.files = files;
        }

        // List of supported data flavors
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
        }

        // Check if we support this flavor
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(DataFlavor.javaFileListFlavor);
        }

        // Return the file
        @Override
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return files;
        }
    }
    
    /**
     * Builds the file-hiding regex from two lisa properties. A missing default property falls back
     * to the built-in pattern. An invalid default or user pattern causes a warning dialog and
     * falls back to the built-in pattern or is dropped, respectively. An empty default disables
     * the built-in part. Non-empty parts are joined with "|", e.g. default "a|b" and user "tmp.*"
     * give "a|b|tmp.*". When both parts are empty the result is null.
     */
    private Pattern getFileIgnorePattern() {
        String projectIgnoreDefault = Environment.lisaProps
                .getProperty("lisa.project.ignore.default");
        if (projectIgnoreDefault == null) {
            projectIgnoreDefault = "lisa.project|.settings|.*\\.rsp";
        } else if (projectIgnoreDefault != null
                && !projectIgnoreDefault.equals("")) { //$NON-NLS-N$
            try {
                Pattern.compile(projectIgnoreDefault);
            } catch (PatternSyntaxException e) {
                LisaGuiPanel
                        .warningMsg(
                                this,
                                ModuleCore.resources.get("project.ignore.files.invalid.default.regex.warning"),
                                e.getDescription());
                projectIgnoreDefault = "lisa.project|.settings|.*\\.rsp";
            }
        }
        String projectIgnore = Environment.lisaProps
                .getProperty("lisa.project.ignore");
        if (projectIgnore != null && !projectIgnore.equals("")) { //$NON-NLS-N$
            try {
                Pattern.compile(projectIgnore);
            } catch (PatternSyntaxException e) {
                LisaGuiPanel
                        .warningMsg(
                                this,
                                ModuleCore.resources.get("project.ignore.files.invalid.regex.warning"),
                                e.getDescription());
                projectIgnore = null;
            }
        }

        String regex;
        if (!projectIgnoreDefault.equals("")) { //$NON-NLS-N$
            if (projectIgnore != null && !projectIgnore.equals("")) { //$NON-NLS-N$
                regex = projectIgnoreDefault + "|" + projectIgnore; //$NON-NLS-N$
            } else {
                regex = projectIgnoreDefault;
            }
        } else if (projectIgnore != null && !projectIgnore.equals("")) { //$NON-NLS-N$
            regex = projectIgnore;
        } else {
            return null;
        }
        return Pattern.compile(regex);
    }


	/**
	 * Reacts only to a "user" change fired with LisaSecurityManager's class as the source. The
	 * redraw is queued on the event thread, because the event may arrive on another thread.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		if (propertyChangeEvent != null &&
				LisaSecurityManager.class == propertyChangeEvent.getSource() &&
				"user".equals(propertyChangeEvent.getPropertyName())) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Refresh the tree
					ProjectTreePanel.this.refreshProjectTree();
				}
			});
		}
	}

    /**
     * Reloads the active and the default configuration, or their open editors,
     * when their files were changed outside the workstation.
     */
    public void detectCfgFileModification() {
    	// Does nothing while a previous run is still pending, or when the project has no active
    	// config.
    	if (isDetectProcessing || project.getActiveConfig() == null) {
    		return;
    	}
    	isDetectProcessing = true;

        long activeCurrentModified = new File(project.getActiveConfig().getLocation()).lastModified();
        long activeLastModifiedTime = project.getActiveConfig().getLastModifiedTime();
        boolean activeConfigModified = false;
        boolean defaultConfigModified = false;
        // Differences of up to one second between the file's timestamp and the recorded one are
        // ignored. For example, a recorded 10,000 ms against a file time of 10,800 counts as
        // unchanged, while 11,200 counts as modified.
        if (Math.abs(activeCurrentModified - activeLastModifiedTime) > 1000) {
            activeConfigModified = true;
        }
        // When the active config is also the default, the default counts as modified exactly when
        // the active one does, and it is reloaded only once below.
        if (!project.getActiveConfig().getLocation().equals(project.getDefaultConfig().getLocation())) {
            long defaultCurrentModified = new File(project.getDefaultConfig().getLocation()).lastModified();
            long defaultLastModifiedTime = project.getDefaultConfig().getLastModifiedTime();
            if (Math.abs(defaultCurrentModified - defaultLastModifiedTime) > 1000) {
                defaultConfigModified = true;
            }
        } else {
            defaultConfigModified = activeConfigModified;
        }

        if (activeConfigModified || defaultConfigModified) {
            log.debug("active config modified outside");
            PropertiesEditor activeConfigEditor = null;
            PropertiesEditor defaultConfigEditor = null;
            IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
            // Looks for open editors showing the active and default config files, and stops once
            // both are found.
            for (Component c : controlPanel.getComponents()) {
                if (c instanceof PropertiesEditor) {
                    if (((PropertiesEditor) c).getFileName().equals(project.getActiveConfig().getLocation())) {
                        activeConfigEditor = (PropertiesEditor) c;
                    } else if (((PropertiesEditor) c).getFileName().equals(project.getDefaultConfig().getLocation())) {
                        defaultConfigEditor = (PropertiesEditor) c;
                    }
                }
                if (activeConfigEditor != null && defaultConfigEditor != null) {
                    break;
                }
            }
            try {
                // A config open in an editor is reloaded through that editor. Otherwise only the
                // project's in-memory properties are reloaded from the file.
                if (activeConfigEditor == null) {
                    log.debug("reloading active config because of outside changes");
                    project.getActiveConfig().reloadExternalProps(null);
                } else {
                    log.debug("reloading active config editor because of outside changes");
                    activeConfigEditor.reloadEditor();
                }
                if (!project.getActiveConfig().getLocation().equals(project.getDefaultConfig().getLocation())) {
                    if (defaultConfigEditor == null) {
                        project.getDefaultConfig().reloadExternalProps(null);
                    } else {
                        defaultConfigEditor.reloadEditor();
                    }
                }
            } catch (Exception e) {
                ; // it doesn't matter
            }
        }
        // The guard is cleared only after the events already queued have run, so a check triggered
        // again by this method's own reloads is skipped.
        SwingUtilities.invokeLater(new Runnable() {
        	@Override
			public void run() {
        		ProjectTreePanel.this.isDetectProcessing = false;
        	}
        });
    }
}
