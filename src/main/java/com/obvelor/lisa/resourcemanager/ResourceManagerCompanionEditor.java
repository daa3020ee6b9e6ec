/*
 * Provides the Swing companion editor that lets a user view and add named resources held by a
 * ResourceManager attached to a test case. The editor gets its companion through the
 * CompanionController given to setCompanionInfo, and display lazily builds a panel whose read-only
 * table model reads its rows straight from that manager. Adding a row opens one shared dialog; a
 * window listener attached for that single opening reads the dialog's name and file when it
 * closes, adds the resource and refreshes the table. A save-as action on the table writes a
 * selected resource's bytes to a file the user picks. Two static helpers find or attach the
 * companion on a TestCaseInfo directly.
 */
package com.obvelor.lisa.resourcemanager;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceManagerCompanionEditor extends CustomCompanionEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.resourcemanager.ResourceManagerCompanionEditor";

    private ResourceManagerCompanionEditorPanel editorPanel;
    /**
     * Set by the first display call together with editorPanel; it guards display so the panel is
     * built and added only once.
     */
    private boolean initialized = false;

    /**
     * Supplied by setCompanionInfo; until then getResourceManagerCompanion returns null.
     */
    private CompanionController companionController;

    @Override
    protected void setCompanionInfo(TestCaseInfo indata, CompanionController info) {
        // The controller must be stored before the lookup below, because
        // getResourceManagerCompanion reads the custom parameters through this field.
        this.companionController = info;
        ResourceManagerCompanion rmc = getResourceManagerCompanion();
        // A controller with no custom parameters gets a fresh companion, so display can later rely
        // on a non-null companion. If the parameters hold some other type, the cast in
        // getResourceManagerCompanion throws ClassCastException instead.
        if (rmc == null) { // set initial
            rmc = new ResourceManagerCompanion();
            info.setCustomParams(rmc);
        }
    }

    @Override
    public String getHelpString() {
        return ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanion.str.3");
    }

    @Override
    public String isEditorValid() {
        return null;
    }

    @Override
    public void display() {
        // Later calls do nothing, so the panel keeps pointing at the manager chosen here even if
        // the companion's manager is replaced afterwards.
        if (!initialized) {
            ResourceManagerCompanion rmc = getResourceManagerCompanion();
            // Relies on setCompanionInfo having run first; without a controller rmc is null and
            // this line throws NullPointerException.
            ResourceManager resourceManager = rmc.getResourceManager();
            // A companion without a manager gets a new, empty one, which the table then edits.
            if (resourceManager == null) {
                resourceManager = new ResourceManager();
                rmc.setResourceManager(resourceManager);
            }
            // The panel and its table model share this manager instance, so resources added
            // through the dialog land directly in the companion's manager.
            editorPanel = new ResourceManagerCompanionEditorPanel(resourceManager);
            setLayout(new BorderLayout());
            this.add(editorPanel, BorderLayout.CENTER);
            initialized = true;
        }
    }

    @Override
    public void save() {
    }

    public ResourceManagerCompanion getResourceManagerCompanion() {
        if (companionController != null) {
            // Casts whatever the controller holds; an object that is not a
            // ResourceManagerCompanion raises ClassCastException.
            return (ResourceManagerCompanion) companionController.getCustomParameters();
        }
        return null;
    }

    /**
     * Convenience method to find the resource manager companion within a <code>TestCaseInfo</code>.
     * 
     * @param tci The test case.
     * @return The resource manager companion or <code>null</code> if none was found.
     */
    public static ResourceManagerCompanion getResourceManagerCompanion(TestCaseInfo tci) {
        // Scans the companions in list order and returns the first whose custom parameters are a
        // ResourceManagerCompanion; null parameters fail instanceof and are skipped, and an empty
        // list yields null. Because the list is raw, each element is cast to CompanionController,
        // and any other element type throws ClassCastException.
        List companions = tci.companions;
        Iterator iter = companions.iterator();
        while (iter.hasNext()) {
            CompanionController ci = (CompanionController) iter.next();
            Object o = ci.getCustomParameters();
            if (o instanceof ResourceManagerCompanion) {
                return (ResourceManagerCompanion) o;
            }
        }
        return null;
    }
    
    /**
     * Convenience method to add a resource manager companion to a test case.
     * 
     * @param tci The test case.
     * @return The new resource manager companion.
     */
    public static ResourceManagerCompanion addResourceManagerCompanion(TestCaseInfo tci) {
        // No check is made for an existing companion, so calling this twice adds a second one,
        // while getResourceManagerCompanion(tci) keeps returning the earlier entry in list order.
        ResourceManagerCompanion resourceManagerCompanion = new ResourceManagerCompanion();
        CompanionController companionController = new CompanionController(tci, resourceManagerCompanion);
        tci.companions.add(companionController);
        return resourceManagerCompanion;
    }
    
    /**
     * Hosts the resource table and serves as its BrandedTableHandler, so the table's add request
     * arrives at addRow here; the delete, move and double-click callbacks have empty bodies.
     */
    private static class ResourceManagerCompanionEditorPanel extends JPanel implements BrandedTableHandler {
        private static final Log logger = LogFactory.getLog("com.obvelor.lisa.resourcemanager.ResourceManagerCompanionEditorPanel");

        /**
         * The same manager the table model reads; the add-dialog listener writes new resources
         * into it.
         */
        private ResourceManager resourceManager;

        private ResourceManagerTableModel tableModel;

        /**
         * Created once per panel and attached to the shared dialog only for the length of one add;
         * it removes itself when the dialog closes.
         */
        private WindowAdapter addResourceDialogWindowAdapter;

        private BrandedTable resourcesTable;

        public ResourceManagerCompanionEditorPanel(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
            initialize();
        }

        private void initialize() {
            // Make GUI here.
            setLayout(new BorderLayout());

            tableModel = new ResourceManagerTableModel(resourceManager);
            // Passing this panel as handler routes the table's add request to addRow below.
            resourcesTable = new BrandedTable(this, tableModel, true, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.0")) {
                @Override
                protected void registerActions(boolean assignFlag) {
                    // 'assignFlag' is ignored and we provide our own actions
                    super.registerActions(false);

                    // Adding 1 sets InputEvent.SHIFT_MASK, whose value is 1, on top of the
                    // platform menu key: Ctrl (2) gives 3, Ctrl+Shift, and Meta (4) gives 5,
                    // Command+Shift. Plain addition works because the two masks share no bits.
                    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 1;

                    am.registerAction(addAction, KeyStroke.getKeyStroke(KeyEvent.VK_A, mask));
                    // Delete gets its own binding with no modifier, in addition to the shifted D
                    // shortcut below.
                    am.registerAction(false, delAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

                    am.registerAction(delAction, KeyStroke.getKeyStroke(KeyEvent.VK_D, mask));
                    am.registerAction(upAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, mask));
                    am.registerAction(downAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, mask));

                    // save as here
                    Action saveAs = new AbstractAction(ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.1")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Lets the table pick the row the event came from before the selection
                            // is read; with nothing selected the action ends silently.
                            resourcesTable.setRowFromActionEvent(e);
                            int row = resourcesTable.getTable().getSelectedRow();
                            if (row < 0) {
                                return;
                            }
                            // Column 0 of the model holds the resource name, which is the key used
                            // to fetch the bytes from the manager.
                            String resourceName = (String) tableModel.getValueAt(row, 0);

                            String tFile = LisaBrowseForStreamButton.browseFilesystem(false, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.2"), SimpleFileFilter.allFilesFilter, resourcesTable);
                            if (tFile == null) {
                                return;
                            }

                            // A directory path cannot be written as a file, so the user gets an
                            // error and nothing is fetched.
                            if (new File(tFile).isDirectory()) {
                                LisaGuiPanel.errorMsg(resourcesTable, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.2"), ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.3"));
                                return;
                            }

                            byte[] content;
                            try {
                                // Fetching happens only after a valid target is chosen; if the
                                // manager throws ResourceException it is logged and shown, and no
                                // file is created.
                                content = (resourceManager.getResource(resourceName)).getValue();
                            } catch (ResourceException re) {
                                logger.error("Couldn't get resource, resourceName=" + resourceName);
                                LisaGuiPanel.errorMsg(resourcesTable, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.2"), ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.4"), re);
                                return;
                            }

                            try {
                                // Writes the whole byte array to the chosen path, replacing any
                                // existing file there; an IOException is logged and reported to
                                // the user.
                                FileOutputStream fos = new FileOutputStream(tFile);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                bos.write(content);
                                bos.close();
                                fos.close();
                            } catch (IOException ioe) {
                                logger.error("Couldn't save resource as file, resourceName=" + resourceName);
                                LisaGuiPanel.errorMsg(resourcesTable, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.2"), ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerCompanionEditorPanel.str.5"), ioe);
                            }
                        }
                    };

                    // Menu key plus Shift plus S triggers the save-as, for example Ctrl+Shift+S
                    // where the menu key is Ctrl.
                    am.registerAction(saveAs, KeyStroke.getKeyStroke(KeyEvent.VK_S, mask));
                }
            };
            resourcesTable.render(false);

            // Build dialog window adapter.
            addResourceDialogWindowAdapter = new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent evt) {
                    // The dialog is a singleton, so getInstance returns the same window whose
                    // close fired this event.
                    AddResourceDialog dialog = AddResourceDialog.getInstance();
                    // Cancel leaves the manager untouched; the listener still detaches so the next
                    // add does not fire it again.
                    if (dialog.isCancelled()) {
                        dialog.removeWindowListener(this);
                        return;
                    }
                    try {
                        // The name and path come from the dialog fields that actionPerformed
                        // already checked: a non-empty name and a readable regular file.
                        ResourceManagerCompanionEditorPanel.this.resourceManager.addResource(dialog.getResourceName(), dialog.getFile());
                        // Tells the table the whole model changed, so it re-reads the row count
                        // and cells from the manager and the new resource appears.
                        ResourceManagerCompanionEditorPanel.this.tableModel.fireTableDataChanged();
                    } catch (IOException ioe) {
                        // Failures are only logged; the user sees no message and the table stays
                        // as before.
                        logger.error("An unexpected exception occurred adding a resource.", ioe);
                    } catch (ResourceException re) {
                        logger.error("An unexpected exception occurred adding a resource.", re);
                    } finally {
                        // Removing in finally detaches the adapter after success or failure alike;
                        // otherwise it would stay on the shared dialog, and every later close,
                        // including one started from another panel, would run it again.
                        dialog.removeWindowListener(this);
                    }
                }
            };

            add(resourcesTable, BorderLayout.CENTER);
        }

        /**
         * Returns the resourceManager.
         * 
         * @return ResourceManager
         */
        public ResourceManager getResourceManager() {
            return this.resourceManager;
        }

        @Override
        public void addRow(JTable currentOfTable) {
            // The shared dialog gets this panel's listener for this opening only, and both fields
            // are cleared so entries from a previous add are not shown. The table argument is not
            // used.
            AddResourceDialog dialog = AddResourceDialog.getInstance();
            dialog.addWindowListener(addResourceDialogWindowAdapter);
            dialog.setResourceName(null);
            dialog.setFile(null);
            dialog.setVisible(true);
        }

        @Override
        public void delRow(JTable currentOfTable) {
        }

        @Override
        public void moveRowUp(JTable currentOfTable) {
        }

        @Override
        public void moveRowDown(JTable currentOfTable) {
        }

        @Override
        public void dblClick(JTable onTable, int row, int column) {
        }
    }

    /**
     * Presents the manager as a three-column read-only table of name, friendly content type and
     * size text. It overrides counting and cell lookup rather than storing rows, so changes in the
     * manager appear after fireTableDataChanged.
     */
    private static class ResourceManagerTableModel extends DefaultTableModel {

        private ResourceManager resourceManager;

        public ResourceManagerTableModel(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getRowCount() {
            // A null manager shows as an empty table, which also keeps getValueAt, which has no
            // null check, from being called.
            if (resourceManager != null) {
                return resourceManager.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell is read-only; resources change only through the add dialog.
            return false;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Fetches the full array on every cell read, so a row index maps to the array position
            // from getAllResources; the count from size() must match that array's length or this
            // indexing fails.
            Resource[] allResources = resourceManager.getAllResources();
            Resource resource = allResources[row];
            switch (column) {
                case 0: {
                    return resource.getResourceName();
                }
                case 1: {
                    // A resource with no extension shows the default content type; otherwise the
                    // extension gets a leading dot before lookup, so txt is looked up as .txt.
                    String fileExtension = resource.getFileExtension();
                    if (fileExtension == null) {
                        return ResourceManager.DEFAULT_CONTENT_TYPE.getFriendlyName();
                    } else {
                        return ResourceManager.getContentType('.' + fileExtension).getFriendlyName();
                    }
                }
                case 2: {
                    long resourceLength = resource.getLength();
                    // A zero length gets its own message; any other length is passed as an
                    // argument to a formatted message, so a 2048-byte resource supplies 2048.
                    if (resourceLength == 0) {
                        return ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerTableModel.str.0");
                    } else {
                        return ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerTableModel.str.1", resourceLength);
                    }
                }
                // Any column past 2 lies outside getColumnCount and raises a RuntimeException
                // naming the column.
                default: {
                    throw new RuntimeException(ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerTableModel.str.2", column));
                }
            }
        }

        @Override
        public String getColumnName(int column) {
            // Header order must match the column order in getValueAt: name, content type, size.
            switch (column) {
                case 0: {
                    return ModuleCore.resources.get("autogen.util.license.License.str.28");
                }
                case 1: {
                    return ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerTableModel.str.3");
                }
                case 2: {
                    return ModuleCore.resources.get("autogen.util.license.License.str.30");
                }
                default: {
                    throw new RuntimeException(ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.ResourceManagerTableModel.str.2", column));
                }
            }
        }
    }

    /**
     * Input window for a resource name and a file path, shared by all editor panels through
     * getInstance. OK with valid input clears the cancelled flag and disposes the window, Cancel
     * sets the flag and disposes, and the caller's window listener reads the result on close.
     */
    private static class AddResourceDialog extends AutoSizeJDialog implements ActionListener {

        /**
         * Preference keys derive from the binary class name; for this nested class that is
         * com.obvelor.lisa.resourcemanager.ResourceManagerCompanionEditor$AddResourceDialog, so
         * the name key ends in $AddResourceDialog.resourceName.
         */
        private static final String ADD_RESOURCE_DIALOG_KEY = AddResourceDialog.class.getName();

        private static final String RESOURCE_NAME_PREFERENCES_KEY = ADD_RESOURCE_DIALOG_KEY + ".resourceName";

        private static final String FILE_PREFERENCES_KEY = ADD_RESOURCE_DIALOG_KEY + ".file";

        /**
         * Used as both the minimum and the starting size, 500 by 160 pixels.
         */
        private static final Dimension MINIMUM_SIZE = new Dimension(500, 160);

        /**
         * Lazily created single instance; after the first creation every caller, from any panel,
         * gets this same window.
         */
        private static AddResourceDialog instance;

        /**
         * Changed only by the OK and Cancel branches of actionPerformed; read by the add listener
         * after the window closes.
         */
        private boolean cancelled;

        private PrefillCombo resourceNameComboBox;

        private PrefillCombo fileComboBox;

        /**
         * Synchronized so concurrent first calls cannot build two dialogs.
         */
        public static synchronized AddResourceDialog getInstance() {
            if (instance == null) {
                instance = new AddResourceDialog();
            }
            return instance;
        }

        private AddResourceDialog() {
            initialize();
            setMinimumSize(MINIMUM_SIZE);
            setSize(MINIMUM_SIZE);
            // Centering happens once, at construction, relative to the main frame.
            Utils.centerWindow(LisaFrame.getMe(), this);
        }

        private void initialize() {
            // Make GUI here.
            setTitle(ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.0"));
            JPanel contentPanel = new JPanel(new GridBagLayout());
            contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            // One constraints object is reused for every component, so each field stays in force
            // until changed; that is why fill, gridwidth and weightx are reset between rows.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;

            JLabel resourceNameLabel = new JLabel(ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.1"));
            resourceNameComboBox = new PrefillCombo(RESOURCE_NAME_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
            contentPanel.add(resourceNameLabel, gridBagConstraints);
            contentPanel.add(Box.createHorizontalStrut(5), gridBagConstraints);
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            // REMAINDER ends the row after the name combo; it also stays set for the spacer that
            // follows, which therefore takes a row of its own.
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            contentPanel.add(resourceNameComboBox.getComponent(), gridBagConstraints);

            gridBagConstraints.fill = GridBagConstraints.NONE;
            contentPanel.add(Box.createVerticalStrut(13), gridBagConstraints);

            JLabel fileLabel = new JLabel(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.2"));
            fileComboBox = new PrefillCombo(FILE_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
            JButton browseFileSystemButton = new JButton("...");
            browseFileSystemButton.setMargin(new Insets(0, 2, 0, 2));
            browseFileSystemButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // A cancelled browse returns null and leaves the field as it was; a chosen
                    // path replaces the text and is recorded with saveCurrentEntry.
                    String tFile = LisaBrowseForStreamButton.browseFilesystem(true, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.2"), SimpleFileFilter.allFilesFilter, fileComboBox.getComponent());
                    if (tFile == null) {
                        return;
                    }
                    fileComboBox.setText(tFile);
                    fileComboBox.saveCurrentEntry();
                }
            });
            // Back to single cells so label, spacer, file combo and browse button share one row.
            gridBagConstraints.gridwidth = 1;
            contentPanel.add(fileLabel, gridBagConstraints);
            contentPanel.add(Box.createHorizontalStrut(5), gridBagConstraints);
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            // Only the file combo gets horizontal weight, so extra width widens it while the
            // browse button keeps its size.
            gridBagConstraints.weightx = 1.0;
            contentPanel.add(fileComboBox.getComponent(), gridBagConstraints);
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.weightx = 0.0;
            contentPanel.add(browseFileSystemButton, gridBagConstraints);

            gridBagConstraints.fill = GridBagConstraints.NONE;
            contentPanel.add(Box.createVerticalStrut(13), gridBagConstraints);
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton okButton = new JButton(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5"));
            // The localized label doubles as the action command, and actionPerformed compares
            // against the same resource strings; changing one key without the other stops the
            // button from working.
            okButton.setActionCommand(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5"));
            okButton.addActionListener(this);
            JButton cancelButton = new JButton(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6"));
            cancelButton.setActionCommand(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6"));
            cancelButton.addActionListener(this);
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            contentPanel.add(buttonPanel, gridBagConstraints);

            gridBagConstraints.weightx = 1.0;
            // The last empty strut takes all spare height, keeping the rows packed at the top when
            // the window grows.
            gridBagConstraints.weighty = 1.0;
            contentPanel.add(Box.createVerticalStrut(0), gridBagConstraints);

            getContentPane().add(contentPanel, BorderLayout.CENTER);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Events without a command are ignored and leave the window open.
            if (evt == null) {
                return;
            } else if (evt.getActionCommand() == null) {
                return;
            }

            String actionCommand = evt.getActionCommand();
            if (ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5").equals(actionCommand)) {
                String resourceName = getResourceName();
                // A null or empty name shows an error and returns before dispose, so the dialog
                // stays open for correction.
                if (resourceName == null || "".equals(resourceName)) {
                    LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.3"), ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.4"));
                    return;
                }

                boolean isFileGoodEnough = true;
                // The path must name an existing regular file that can be read; directories and
                // missing or unreadable paths are rejected alike, again without closing.
                if (getFile() == null) {
                    isFileGoodEnough = false;
                } else {
                    File test = new File(getFile());
                    if (!test.isFile() || !test.canRead()) {
                        isFileGoodEnough = false;
                    }
                }

                if (!isFileGoodEnough) {
                    LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.3"), ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanionEditor.AddResourceDialog.str.5"));
                    return;
                }

                // Reached only when both the name and the file checks pass.
                setCancelled(false);
            }

            // Cancel sets the flag; after either branch the window is disposed, which fires
            // windowClosed on the listener that addRow attached.
            if (ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6").equals(actionCommand)) {
                setCancelled(true);
            }

            // dispose of our window
            dispose();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public String getResourceName() {
            // The combo's current text, used both by the OK check and by the add listener.
            return resourceNameComboBox.getText();
        }

        public void setResourceName(String resourceName) {
            resourceNameComboBox.setText(resourceName);
        }

        public String getFile() {
            return fileComboBox.getText();
        }

        public void setFile(String tFile) {
            fileComboBox.setText(tFile);
        }
    }
}
