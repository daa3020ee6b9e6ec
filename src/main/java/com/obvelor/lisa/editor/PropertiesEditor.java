/*
 * Edits one properties file as a table of key/value rows, shown beside an asset list for the same
 * file. refreshParams reads the file into initialParams, and a clone of it goes to the table. A
 * table-model listener compares the table against that baseline to set hasChanged. save checks the
 * EDIT_CONFIGURATION permission and runs isEditorValid before writing the file, then makes the
 * written rows the new baseline and pushes the change to open project documents. For project
 * configurations, setUpProjectRelatedItems turns the key column into a combo of known keys, and a
 * mouse handler swaps the value editor for RESOURCE_GROUP and selenium.browser.type rows.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ControlPanel;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesEditor extends com.obvelor.lisa.gui.LisaGuiPanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Software Ltd.  All rights reserved";

    /**
     * Only CustomActionManager uses this helper, to build the extra popup action for the row under
     * the mouse.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

    protected static Log log;
    static {
        log = LogFactory.getLog("com.obvelor.lisa.editor.PropertiesEditor");
    }

    private static String title = ModuleLegacy.resources.get("editor.propeditor.title");

    private String fileName;
    /**
     * At first params is the same object as initialParams, so a panel built in setup before any
     * load shows the empty baseline; refreshParams later replaces params with a clone so that
     * edits never touch the baseline.
     */
    private ParameterList initialParams = new ParameterList();
    private ParameterList params = initialParams;
    private ParametersJTablePanel propertiesPanel;

    private boolean isProjectConfig;

    /**
     * Only the table listener sets this to true, and only save and refreshParams clear it.
     * Reverting an edit by hand leaves it true.
     */
    private boolean hasChanged;
    private JComboBox<String> specialKeys;
    /**
     * True while closePanel runs, so that setVisible(false) during teardown does not trigger the
     * automatic save.
     */
    private boolean isClosing;

    private JSplitPane split;
    private JPanel properties;
    private AssetListPanel assets;
    /**
     * The value column's original editor is captured in setup so the click handler can put it back
     * when a row other than RESOURCE_GROUP or selenium.browser.type is clicked.
     */
    private DefaultCellEditor defaultValueCellEditor = null;
    private javax.swing.table.TableColumn propertyValueColumn = null;
    /**
     * The combos and their editors are built lazily by setUpProjectRelatedItems and stay null if
     * that never runs or its remote lookup fails.
     */
    private JComboBox<String> resourceGroupCB = null;
    private DefaultCellEditor resourceGroupCE = null;
    private JComboBox<String> seBrowserTypeCB = null;
    private DefaultCellEditor seBrowserTypeCE = null;
    /**
     * Holds the view row of the last mouse click, or -1 until a click lands on a row or after a
     * click below the last row. The key combo's item listener writes into this row.
     */
    private int currentTableRowIndex = -1;

    /**
     * With no file, AssetListPanel is built with a null name, and no parameters are loaded until
     * setParamsFromFile is called.
     */
    public PropertiesEditor() {
        setup();
    }

    /**
     * fileName and isProjectConfig must be assigned before setup, because setup passes them to the
     * table panel and the asset panel.
     */
    public PropertiesEditor(String propertyFile, boolean projectConfig) {
        fileName = propertyFile;
        isProjectConfig = projectConfig;
        setup();
        refreshParams();
        // Stores the file's modification time once loading ends, for later comparison.
        // File.lastModified returns 0 if the file does not exist.
        lastModifiedTime = new File(fileName).lastModified();
    }

    /**
     * Builds the whole UI. reloadEditor calls it a second time after removeAll, so everything it
     * creates must be creatable again.
     */
    private void setup() {

        // ** the property panel itself
        properties = new JPanel(new BorderLayout());
        setLayout(new BorderLayout());

        // ** the title bit on top
        JPanel titlePanel = ClientUtils.getTitlePanel(title);
        properties.add(titlePanel,BorderLayout.NORTH);

        // ** create the JTable of parameters
        propertiesPanel = new CustomParametersJTablePanel(params, false, false, true, isProjectConfig);
        propertiesPanel.setPopupCommandsEnabled(true);
        propertiesPanel.getTableModel().setEditable(true);
        propertiesPanel.getTableModel().setNewKeyValueDefaults("","");
        // Each model change compares the full current list with the baseline. Any difference in
        // order, keys, values, encryption or dupe settings marks the editor dirty (see
        // doParamsMatch).
        propertiesPanel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (initialParams != null) {
                    ParameterList currentParams = propertiesPanel.getTableModel().getParameters();
                    if (!doParamsMatch(currentParams, initialParams)) {
                        hasChanged = true;
                    }
                }
            }
        });
        // This column already holds the newline-preserving text editor installed by
        // CustomParametersJTablePanel, so that editor becomes the default restored on ordinary
        // rows.
        propertyValueColumn = propertiesPanel.getTable().getColumnModel().getColumn(propertiesPanel.getTableModel().getValueColId());
        defaultValueCellEditor = (DefaultCellEditor)propertyValueColumn.getCellEditor();

        // Picks the value editor by the clicked row's key before the double-click edit starts. It
        // does nothing until setUpProjectRelatedItems has created resourceGroupCE.
        propertiesPanel.getTable().addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked( MouseEvent e ) {
                if (resourceGroupCE == null) {
                    return;
                }
                int rowIndex = propertiesPanel.getTable().rowAtPoint(e.getPoint());
                currentTableRowIndex = rowIndex;
                if (rowIndex >= 0) {
                    // Column 0 of the model is the key column, matching
                    // CustomParametersJTablePanel.KEY_COLUMN_INDEX.
                    String keyId = (String)propertiesPanel.getTable().getModel().getValueAt(rowIndex, 0);
                    if (keyId.equals("RESOURCE_GROUP")) {
                        if (propertyValueColumn.getCellEditor() != resourceGroupCE) {
                            propertyValueColumn.setCellEditor(resourceGroupCE);
                        }
                    } else if (keyId.equals("selenium.browser.type")) {
                        if (propertyValueColumn.getCellEditor() != seBrowserTypeCE) {
                            propertyValueColumn.setCellEditor(seBrowserTypeCE);
                        }
                    } else {
                        if (propertyValueColumn.getCellEditor() != defaultValueCellEditor) {
                            propertyValueColumn.setCellEditor(defaultValueCellEditor);
                        }
                    }
                }
            }
        });

        // Whenever this tab becomes the selected component of the main control panel, a project
        // config rebuilds its key list, so keys added to the default config elsewhere appear here.
        LisaFrame.getLisaMainPanel().getControlPanel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof ControlPanel) {
                    ControlPanel cp = (ControlPanel) e.getSource();
                    if (cp.getSelectedComponent() == PropertiesEditor.this ) {
                        if (isProjectConfig) {
                            setUpProjectRelatedItems();
                        }
                    }
                }
            }
        });

        final ObjectHolder q = new ObjectHolder();
        q.setO(Boolean.FALSE);

        // ** the properties table
        properties.add(propertiesPanel,BorderLayout.CENTER);

        // ** show the asset list panel for this file
        assets = new AssetListPanel(fileName);

        // ** create a split panel
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, properties, assets);
        split.setBorder(null);
        // A weight of 0.6 gives the properties side 60% of any extra width when the split is
        // resized.
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);

        addComponentsMouseListener();
    }
    
    /**
     * Builds the key choices for a project configuration: the default config's keys plus
     * Configuration.SPECIAL_KEYS, sorted. The first call also creates the value combos and
     * installs the key combo; later calls only swap the key combo's items.
     */
    private void setUpProjectRelatedItems() {
        
        List<String> allKeys = new ArrayList<>();
        String[] defaultKeys = null;
        // Default config keys are offered only when this file is not the project's default config.
        // When it is, or when getProps throws, defaultKeys stays null and only the special keys
        // are listed.
        if (!fileName.equals(LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfigFile())) {
            Configuration defaultConfig = LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig();
            try {
                ParameterList params = defaultConfig.getProps(null);
                defaultKeys = params.getKeyArray();
            } catch (TestDefException e) {
            }
        }
        if (defaultKeys != null) {
            for (String key : defaultKeys) {
                allKeys.add(key);
            }
        }
        
        // Special keys are always offered, whichever branch above ran.
        for (String key : Configuration.SPECIAL_KEYS) {
            allKeys.add(key);
        }
        Collections.sort(allKeys);
        
        // specialKeys is null on the first call and again after reloadEditor clears it, which is
        // how a rebuilt table gets a new key combo.
        if (specialKeys == null) {
            if (resourceGroupCB == null) {
                try {
                    List<String> resourceGroupNames = new ArrayList<>();
                    // Resource group names come from the security manager. A RemoteException
                    // leaves both resourceGroupCB and resourceGroupCE null, so the click handler
                    // stays inactive and isEditorValid skips the resource group check.
                    List<IResourceGroup> resourceGroups = LisaSecurityManager.getAvailableResourceGroups();
                    if (resourceGroups != null && !resourceGroups.isEmpty()) {
                        for (IResourceGroup resGrp : resourceGroups) {
                            resourceGroupNames.add(resGrp.getName());
                        }
                    }
                    
                    resourceGroupCB = new JComboBox<>(resourceGroupNames.toArray(new String[resourceGroupNames.size()]));
                    // Editable, so a name that is not in the list can be typed; isEditorValid then
                    // rejects it when saving.
                    resourceGroupCB.setEditable(true);
                    resourceGroupCB.setOpaque(true);
                    resourceGroupCE = new DefaultCellEditor(resourceGroupCB);
                    // Two clicks start editing, so the single click seen by the mouse handler can
                    // install this editor first.
                    resourceGroupCE.setClickCountToStart(2);
                    if (OSUtils.isOSX()) {
                        resourceGroupCB.setBorder(BorderFactory.createLineBorder(Color.GRAY));
                    }
                } catch (RemoteException e) {
                    log.error("An exception happened when trying to get the list of resource groups", e);
                }
            }
            if (seBrowserTypeCB == null) {
                try {
                    List<String> seBrowserNames = LisaSecurityManager.getAvailableSeBrowserTypes();
                    seBrowserTypeCB = new JComboBox<>(seBrowserNames.toArray(new String[seBrowserNames.size()]));
                    seBrowserTypeCB.setEditable(true);
                    seBrowserTypeCB.setOpaque(true);
                    seBrowserTypeCE = new DefaultCellEditor(seBrowserTypeCB);
                    seBrowserTypeCE.setClickCountToStart(2);
                    if (OSUtils.isOSX()) {
                        seBrowserTypeCB.setBorder(BorderFactory.createLineBorder(Color.GRAY));
                    }
                } catch (RemoteException | LisaException e) {
                    log.error("An exception happened when trying to get the list of selenium browser type", e);
                }
            }
            specialKeys = new JComboBox<>(allKeys.toArray(new String[allKeys.size()]));
            // Keys can be typed freely only when no default-config keys were found; otherwise the
            // key cell is limited to the listed names.
            specialKeys.setEditable(defaultKeys == null);
            ((JComponent)specialKeys.getEditor().getEditorComponent()).setBorder(null);
            SwingMisc.insertComboAsColumn(propertiesPanel.getTable(), propertiesPanel.getTableModel().getKeyColId(), specialKeys);
            // When RESOURCE_GROUP or selenium.browser.type is chosen as a key, the current row's
            // value (column 1) is replaced with the matching combo entry, or with the first entry
            // if none matches. For example, items [Dev, QA] with value "QA" keep "QA", while value
            // "X" becomes "Dev".
            specialKeys.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    String selectedItem = specialKeys.getSelectedItem().toString();
                    if (selectedItem.equals("RESOURCE_GROUP")) {
                        if (currentTableRowIndex >= 0) {
                            int itemCount = resourceGroupCB.getItemCount();
                            if (itemCount > 0) {
                                String value = (String)propertiesPanel.getTable().getModel().getValueAt(currentTableRowIndex, 1);
                                int index = 0;
                                for (int i = 0; i < itemCount; i++) {
                                    if (resourceGroupCB.getItemAt(i).equals(value)) {
                                        index = i;
                                        break;
                                    }
                                }
                                propertiesPanel.getTable().getModel().setValueAt(resourceGroupCB.getItemAt(index), currentTableRowIndex, 1);
                            }    
                        }
                    } else if (selectedItem.equals("selenium.browser.type")) {
                        if (currentTableRowIndex >= 0) {
                            int itemCount = seBrowserTypeCB.getItemCount();
                            if (itemCount > 0) {
                                String value = (String)propertiesPanel.getTable().getModel().getValueAt(currentTableRowIndex, 1);
                                int index = 0;
                                for (int i = 0; i < itemCount; i++) {
                                    if (seBrowserTypeCB.getItemAt(i).equals(value)) {
                                        index = i;
                                        break;
                                    }
                                }
                                propertiesPanel.getTable().getModel().setValueAt(seBrowserTypeCB.getItemAt(index), currentTableRowIndex, 1);
                            }    
                        }
                    }
                }
            });
        } else {
            // Later calls keep the combo and its listener and replace only the items, so keys from
            // a changed default config show up.
            specialKeys.setModel(new DefaultComboBoxModel<>(allKeys.toArray(new String[allKeys.size()])));
        }  
    }

    /**
     * Switches the editor to another file and reloads. The asset panel and the stored modification
     * time are not changed here.
     */
    public void setParamsFromFile(String filename) {
        fileName = filename;
        refreshParams();
    }

    /**
     * Loads the file into the baseline and resets the table to a clean copy of it. When fileName
     * is null, it only resyncs the table with the current baseline.
     */
    public void refreshParams() {
        try {
            if (fileName != null) {
                ParameterList newParams = PropertyInfo.readPropertyFile(fileName);
                // Merges into initialParams instead of replacing it, so any caller that wants a
                // fresh load must clear initialParams first, as reloadEditor does.
                initialParams.addAll(newParams, false);
                params = (ParameterList) initialParams.clone();
                propertiesPanel.getTableModel().refresh();
                hasChanged = false;
            }
        } catch (Throwable t) {
            errorMsg(LisaFrame.getMe(), fileName, ModuleLegacy.resources.get("editor.proped.badreadMsg")
                    + " " + t.getMessage(), t);
        }
        // This repeats the clone outside the try so the table is reset to the baseline even when
        // reading failed. setParameters hands the new list to the panel, and the dirty flag is
        // cleared after the listener events it raises.
        params = (ParameterList) initialParams.clone();
        propertiesPanel.setParameters(params);
        hasChanged = false;
        
        // Runs after the table has its parameters, so the key combo is built for the rows just
        // loaded.
        if (isProjectConfig) {
            setUpProjectRelatedItems();
        }
        
        assets.refreshParams();
    }

    public String getFileName() {
        return fileName;
    }

    public String getAppName() {
        return title;
    }

    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.props.editor.page");
    }

    protected boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Save As is hidden, so every save goes to fileName. Close All is only enabled here and gets
     * no listener.
     */
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        saveAs.setVisible(false);
        save.setEnabled(true);
        save.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // detectFileModification is checked before saving, and a true result abandons this
                // save.
                if (PropertiesEditor.this.detectFileModification()) {
                    return;
                }
                save(false);
            }
        });
        close.setEnabled(true);
        close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                closePanel(false);
            }
        });
        closeAll.setEnabled(true);
    }

    public boolean isProjectDependent() {
        return true;
    }

    /**
     * Returns false to keep the panel open, either on cancel or when the save fails or is not
     * permitted. Returns true after destroy.
     */
    public boolean closePanel(boolean isLisaExiting) {
        isClosing  = true;

        if (hasChanged()) {
            // YES saves and closes, CANCEL keeps the panel, and NO or a dismissed dialog falls to
            // default and discards the edits.
            switch(JOptionPane.showConfirmDialog(this,
                    ModuleLegacy.resources.get("propeditor.savechanges.askync"),
                    title, JOptionPane.YES_NO_CANCEL_OPTION)) {
                // ** yes
                case JOptionPane.YES_OPTION:
                    // The close prompt checks the EDIT_CONFIGURATION permission before saving.
                    // save itself also checks it for the menu Save and the automatic save on hide.
                    boolean hasEditConfigurationPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false);
                    if (!hasEditConfigurationPermission) {
                        User user = LisaSecurityManager.getCurrentUser();
                        String msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.EDIT_CONFIGURATION);
                        LisaGuiPanel.errorMsg(this, title, msg);
                        return false;
                    }

                    if (!save(false)) {
                        // ** file was not saved
                        return false;
                    }
                    break;

                    // ** cancel = keep the panel open
                case JOptionPane.CANCEL_OPTION:
                    return false;

                default:
            }
        }

        // Reached when nothing was changed, when the user chose not to save, or after a successful
        // save.
        destroy();

        // isClosing is reset on a later event-queue turn, so hide events raised by the teardown
        // still see it set and skip the automatic save.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                isClosing = false;
            }
        });

        return true;
    }

    /**
     * Writes the table's current parameters to fileName and returns true on success. The saveAs
     * argument is not read.
     */
    private boolean save(boolean saveAs) {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false)) {
            LisaGuiPanel.errorMsg(this, title, LisaSecurityManager.getAccessDeniedMessage(LisaSecurityManager.getCurrentUser(), ITKOActivity.EDIT_CONFIGURATION));
            return false;
        }
        String badMsg = isEditorValid();
        if (badMsg != null) {
            // A message ending in the save-anyway suffix is a warning (duplicate or blank keys)
            // that the user may override. Any other message is treated as a hard error that blocks
            // the save.
            if (badMsg.endsWith(ModuleLegacy.resources.get("propeditor.saveanyway.ask"))) {
                if (!LisaGuiPanel.askYesNo(this, title, badMsg)) {
                    return false;
                }
            } else {
                LisaGuiPanel.errorMsg(this, title, badMsg);
                return false;
            }
        }
        FileOutputStream fos = null;
        try {
            // The false argument truncates the file, so the whole table replaces the old contents.
            fos = new FileOutputStream(fileName, false);
            propertiesPanel.getTableModel().getParameters().writeEncryptedPropsFile(fos);
        } catch (FileNotFoundException fnfe) {
            // The inherited nicerWriteErrorMsg gets the first chance to explain the failure. The
            // generic error is shown only if it returns false, and the save is reported as failed
            // either way.
            if (!nicerWriteErrorMsg(fnfe)) {
                LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.PropertiesEditor.str.0",fnfe.getMessage()), fnfe);
            }
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    PropertiesEditor.log.error("Couldn't close file: " + fileName, e);
                }
            }
        }
        // Taken after the write so this editor's own save is not later mistaken for an outside
        // change.
        lastModifiedTime = new File(fileName).lastModified();

        // The written rows become the new baseline that the table listener compares against.
        initialParams = (ParameterList) this.propertiesPanel.getTableModel().getParameters().clone();

        hasChanged = false;
        
        // Runs only after a successful write, so open documents reload values that are really on
        // disk.
        refreshOpenProjectDocuments();
        return true;
    }
    
    /**
     * Reloads this file into the current project's config objects and into open editors of the
     * same project, so new values reach tests without reopening them.
     */
    private void refreshOpenProjectDocuments() {
        // The default config is matched by its file name and the active config by its location.
        // Only the first match is reloaded.
        if (LisaFrame.getLisaMainPanel().getCurrentProject() != null && 
            LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig() != null &&
            fileName.equals(LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfigFile())) {
            //Refresh default props in project
            try {
                LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig().reloadExternalProps(null);
            } catch (TestDefException e) {
                log.debug("Error refreshing the new prop values in project's defaultConfig object.", e);
            }
        } else if (LisaFrame.getLisaMainPanel().getCurrentProject() != null && 
                LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig() != null && 
                fileName.equals(LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig().getLocation())) {
            //Refresh active config props in project
            try {
                LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig().reloadExternalProps(null);
            } catch (TestDefException e) {
                log.debug("Error refreshing the new prop values in project's defaultConfig object.", e);
            }
        }
        // Refresh "Init states" for opened test cases, suites and run documents of the same project.
        IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c instanceof TestCaseEditor) {
                TestCaseInfo tci = ((TestCaseEditor) c).getTestCaseInfo();
                // Project membership is decided by comparing the project root of this file with
                // the document's project root. A null on either side skips the reload.
                if (tci.getProjectRoot() != null && ProjectManager.getProjectRoot(fileName) != null
                        && tci.getProjectRoot().equals(ProjectManager.getProjectRoot(fileName))) {
                    List<Configuration> tcConfigs = tci.configs;
                    if (tcConfigs != null && tcConfigs.size() > 0) {
                        for (Configuration config : tcConfigs) {
                            if (config.isExternal()
                                    && config.getLocation().equals(fileName)) {
                                try {
                                    config.reloadExternalProps(tci
                                            .getLaunchState());
                                } catch (TestDefException e) {
                                    log.error("Could not refresh configuration "
                                            + fileName
                                            + " for open test case: "
                                            + tci.name + "\n" + e.getMessage(),
                                            e);
                                }
                            }
                        }
                    }
                }
                // This init-state refresh runs for every open test case editor, including ones in
                // other projects or without a matching config.
                tci.refreshInitStateIntoTestExec();
            } 
            // Suites and run documents do not reload a single configuration; they re-add the whole
            // project's config properties to their launch state.
            if (c instanceof SuiteEditor) {
                SuiteInfo si = ((SuiteEditor) c).getSuiteInfo();
                if (si.getProjectRoot() != null && ProjectManager.getProjectRoot(fileName) != null
                        && si.getProjectRoot().equals(ProjectManager.getProjectRoot(fileName))) {
                    try {
                        si.addProjectConfigPropsToLaunchState(LisaFrame.getLisaMainPanel().getCurrentProject());
                    } catch (LisaException e) {
                        log.error("Could not refresh configuration "
                                + fileName
                                + " for open suite: "
                                + si.getName() + "\n" + e.getMessage(),
                                e);
                    }
                }
            }
            if (c instanceof RunDocEditor) {
                RunInfo ri = ((RunDocEditor) c).getRi();
                if (ri.getProjectRoot() != null && ProjectManager.getProjectRoot(fileName) != null
                        && ri.getProjectRoot().equals(ProjectManager.getProjectRoot(fileName))) {
                    try {
                        ri.addProjectConfigPropsToLaunchState(LisaFrame.getLisaMainPanel().getCurrentProject());
                    } catch (LisaException e) {
                        log.error("Could not refresh configuration "
                                + fileName
                                + " for open suite: "
                                + ri.getRunName() + "\n" + e.getMessage(),
                                e);
                    }
                }
            }
        }
    }

    /**
     * Returns null when valid, otherwise a message. Duplicate-key and blank-key messages end with
     * the save-anyway suffix, which save uses to tell warnings from errors.
     */
    public String isEditorValid() {
        // Ends any cell edit in progress so a value still being typed is part of the check.
        SwingMisc.endTableCellEditing(propertiesPanel.getTable());
        ParameterList currentParams = propertiesPanel.getTableModel().getParameters();
        // The duplicate check covers the whole list and comes before any per-row check.
        if (currentParams.hasDupeKey(true)) {
            return ModuleLegacy.resources.get("editor.proped.dupekey") + ModuleLegacy.resources.get("propeditor.saveanyway.ask");
        }
        for (Parameter param : currentParams) {
            if (StrUtil.isEmpty(param.getKey())) {
                return ModuleLegacy.resources.get("editor.proped.blankkey") + ModuleLegacy.resources.get("propeditor.saveanyway.ask");
            }
            // The resource group and browser type checks run only when their combo exists, that
            // is, after a successful lookup in setUpProjectRelatedItems.
            if (param.getKey().equals("RESOURCE_GROUP")) {
                if (resourceGroupCB != null) {
                    String value = param.getValue();
                    if (StrUtil.isNotEmpty(value)) {
                        // The value is a comma list, and each entry must be one of the combo's
                        // names. For example, "Dev,QA" against items [Dev] returns the error
                        // naming "QA".
                        List<String> propResourceGroups = new ArrayList<String>(Arrays.asList(StrUtil.makeArrayFromCommas(value)));
                        for (String resGrp : propResourceGroups) {
                            boolean bFound = false;
                            for (int i = 0; i < resourceGroupCB.getItemCount(); i++) {
                                if (resGrp.equals(resourceGroupCB.getItemAt(i))) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound) {
                                return ModuleLegacy.resources.get("editor.proped.invalid.resourcegroup", new String[]{resGrp});
                            }
                        }
                    }
                }
            } else if (param.getKey().equals("selenium.browser.type")) {
                if (seBrowserTypeCB != null) {
                    String value = param.getValue();
                    if (StrUtil.isNotEmpty(value)) {
                        // A value containing "{{" is accepted as is, and validation returns right
                        // away, so parameters after this one are not checked.
                        if (value.indexOf("{{") > -1) {
                            return null;
                        }
                        boolean bFound = false;
                        for (int i = 0; i < seBrowserTypeCB.getItemCount(); i++) {
                            if (value.equals(seBrowserTypeCB.getItemAt(i))) {
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound) {
                            return ModuleLegacy.resources.get("editor.proped.invalid.selenium.browser.type", new String[]{value});
                        }
                    }
                }
            }
        }
        // Reached only when no parameter triggered a message.
        return null;
    }

    public boolean isProjectConfig() {
        return this.isProjectConfig;
    }

    /**
     * Hiding the editor outside closePanel saves pending changes without asking. save may still
     * show its permission and validation dialogs and decline.
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        
        if (!b && !isClosing) {
            if (fileName != null && hasChanged()) {
                // ** don't ask
                save(false);
            }
        }
    }

    /**
     * The asset panel is torn down before the base panel.
     */
    protected void destroy() {
        assets.destroy();
        super.destroy();
    }

    /*
     * Compares two parameter lists: their dupe settings, their size and each parameter in order,
     * including its encrypted flag.
     */
    private static boolean doParamsMatch(ParameterList p1, ParameterList p2) {
        // Order matters: the same parameters in a different order do not match. Two null merge
        // delimiters count as equal.
        if (p1.isDupesAllowed() != p2.isDupesAllowed()) {
            return false;
        }
        if (p1.getMergeDupesDelimiter() != null ? 
                !p1.getMergeDupesDelimiter().equals(p2.getMergeDupesDelimiter()) :
                    p2.getMergeDupesDelimiter() != null) {
            return false;
        }

        if (p1.size() != p2.size()) {
            return false;
        }

        // Both lists have the same size here, so index i is valid in both.
        for (int i = 0; i < p1.size(); i++) {
            Parameter pn1 = p1.get(i);
            Parameter pn2 = p2.get(i);
            if (!pn1.equals(pn2)) {
                return false;
            }
            if (pn1.isEncrypted() != pn2.isEncrypted()) {
                return false;
            }
        }
        return true;

    }

    /**
     * Returns the open editor for a file so callers can reuse its tab instead of opening a second
     * one, or null if there is none.
     */
    public static PropertiesEditor findExistingEditor(File f) {
        IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
        controlPanel.getTabCount();
        Component[] comps = controlPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component c = comps[i];
            if (c instanceof PropertiesEditor) {
                PropertiesEditor pe = (PropertiesEditor) c;
                // Matches the stored name exactly against f.getPath(), so the same file written in
                // a different path form is not found.
                if (pe.getFileName() != null && pe.getFileName().equals(f.getPath())) {
                    return pe;
                }
            }
        }
        return null;
    }

    /**
     * Adds the multi-line value editor, the custom popup menu and blank new rows to the shared
     * parameters table.
     */
    public static class CustomParametersJTablePanel extends ParametersJTablePanel {
        public static final int KEY_COLUMN_INDEX = 0;
        public static final int VALUE_COLUMN_INDEX = 1;

        public CustomParametersJTablePanel(ParameterList params, boolean readOnly,
                boolean allowNameEdit, boolean allowPasswordEdit, boolean external) {
            super(params, readOnly, allowNameEdit, allowPasswordEdit, external);
            
            TableColumn c = getTable().getColumnModel().getColumn(getTableModel().getValueColId());
            // setup later captures this editor as defaultValueCellEditor and restores it on
            // ordinary rows.
            c.setCellEditor(new DefaultCellEditor(new ITKOTextField() {
                {
                    setBorder(BorderFactory.createLineBorder(Color.GRAY));
                }

                // After the superclass installs the document, the standard "filterNewlines"
                // property is set to false so line breaks pasted into a value are kept instead of
                // being stripped.
                public void setDocument(Document doc) {
                    super.setDocument(doc);
                    if (doc != null) {
                        doc.putProperty("filterNewlines", Boolean.FALSE);
                    }
                }
            }));
        }

        /**
         * This table supplies CustomActionManager, which adds the row-specific popup action.
         */
        @Override
        protected BrandedTable createBrandedTable(TableModel tableModel) {
            return new CustomBrandedTable(this, tableModel, false, null);
        }

        /**
         * Assumes the row that super.addRow added is the last entry of getKeyArray, and blanks its
         * key and value. isEditorValid reports that blank key until the row is named.
         */
        public void addRow(JTable currentOfTable) {
            super.addRow(currentOfTable);
            ParameterList params = getTableModel().getParameters();
            params.getParameter(params.getKeyArray()[params.size() - 1]).setValue("");
            params.getParameter(params.getKeyArray()[params.size() - 1]).setKey("");
        }
    }

    private static class CustomBrandedTable extends BrandedTable {
        public CustomBrandedTable(BrandedTableHandler brandedTableHandler, TableModel tableModel, boolean dynamicIndentForOutline, String defaultRendererClass) {
            super(brandedTableHandler, tableModel, dynamicIndentForOutline, defaultRendererClass);
        }

        @Override
        protected ActionManager createActionManager(JTable table) {
            return new CustomActionManager(table, true);
        }
    }

    /**
     * Adapts the table popup for each right-click: it trims the menu back to its fixed entries and
     * appends the helper's action for the clicked row, if there is one.
     */
    private static class CustomActionManager extends ActionManager {
        private JTable table;

        public CustomActionManager(JTable table, boolean wantPopup) {
            super(table, wantPopup);
            this.table = table;
        }

        protected void customizePopupMenu(JPopupMenu popupMenu,
                MouseEvent mouseEvent) {
            // The popup is reused between clicks, so the entry added last time has to be removed
            // first.
            removeCustomActions(popupMenu);
            Action customAction = getCustomAction(mouseEvent);
            if (customAction != null) {
                popupMenu.addSeparator();
                popupMenu.add(new JMenuItem(customAction));
            }
        }

        private String getPropertyValue(MouseEvent mouseEvent) {
            int rowIndex = table.rowAtPoint(mouseEvent.getPoint());
            if (rowIndex >= 0) {
                return (String)table.getModel().getValueAt(rowIndex, CustomParametersJTablePanel.VALUE_COLUMN_INDEX);
            } 
            return null;
        }

        /**
         * rowIndex is -1 and propertyValue is null when the click is outside any row. The helper
         * decides whether it returns an action for that case.
         */
        private Action getCustomAction(MouseEvent mouseEvent) {
            int rowIndex = table.rowAtPoint(mouseEvent.getPoint());
            String propertyValue = getPropertyValue(mouseEvent);
            return WSXML_HELPER2.createEditProjectXMLDiffOptionsAction(
                    table,
                    rowIndex, propertyValue);
        }

        /**
         * Keeps the first five items and removes everything after them, counting down so indexes
         * stay valid. For example, a seven-item menu loses items 6 and 5.
         */
        private static void removeCustomActions(JPopupMenu popupMenu) {
            for (int i = popupMenu.getComponentCount() - 1; i >= 5; i--) {
                popupMenu.remove(i);
            }
        }
    }

    /**
     * Asks whether to reload the file from disk. The message text depends on whether there are
     * unsaved edits. Returns false only when the user answers No.
     */
    @Override
    public boolean reloadEditor() {
        switch (JOptionPane.showConfirmDialog(this,
                ModuleLegacy.resources.get(hasChanged()?"lisa.gui.editor.file.modified.1":"lisa.gui.editor.file.modified.2",getFileName()),
                title, JOptionPane.YES_NO_OPTION)) {
            // Any answer other than No, including closing the dialog, reloads.
            case JOptionPane.NO_OPTION:
                // ** user did not wish to reload
                return false;
            default :
                // ** user wished to reload
                lastModifiedTime = new File(fileName).lastModified();
                // refreshParams merges into initialParams, so the baseline is emptied first to
                // keep deleted keys from surviving the reload.
                initialParams.clear();
                // The whole panel is rebuilt with its controls and the key combo is created again.
                // This drops the cached combos and the row-based editors only if setup rebuilds
                // them; specialKeys is cleared so the key combo is inserted into the new table.
                removeAll();
                specialKeys = null;
                setup();
                refreshParams();
                refreshOpenProjectDocuments();
                return true;
        }
    }

}
