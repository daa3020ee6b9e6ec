/*
 * Provides the Swing panel that edits one Configuration of a test case: its name, and whether its
 * properties are kept in an in-editor key/value table (internal) or read from a file location
 * (external). setConfiguration must be called before display, save or validation, since they all
 * read the configuration field. display copies the configuration into the fields, save writes the
 * name, type and location back and refreshes the test case's initial state, and isEditorValid
 * checks table keys or reloads the external file. For VS_MODEL test cases the value column gets a
 * wrapping editor and renderer that show an execution-mode combo on one special row.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerFactory;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.PropertyInfo;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Editor for developing configuration data
 */
public final class ConfigurationEditor extends CustomEditor implements Controller, ActionListener {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.model.ConfigurationEditor";

    /**
     * File filter
     */
    public static final SimpleFileFilter CONFIGURATION_FILE_FILTER = new SimpleFileFilter(new String[] {
        "config", "properties" }, ModuleCore.resources.get("autogen.editor.model.ConfigurationEditor.str.1"));

    // data
    private TestCaseInfo modelInfo;
    /**
     * Null until setConfiguration; display, save, handleTypeChange and the external branch of
     * isEditorValid all dereference it.
     */
    private Configuration configuration = null;
    /**
     * Written by isEditorValid: the latest failure message, or null after a passing check.
     */
    private String lastErrorMessage = null;

    // ui
    private JTextField name;
    /**
     * At most one of internal and external is selected, because setup puts both in one
     * ButtonGroup; display selects one from the configuration.
     */
    private JCheckBox internal;
    /**
     * Key/value table, visible only while internal is selected; handleTypeChange fills it from the
     * configuration.
     */
    private ParametersJTablePanel properties;
    private JButton load;
    private JButton save;
    private JCheckBox external;
    private JLabel fileLabel;
    /**
     * Its text is the external location that save stores and that isEditorValid and the edit
     * button read.
     */
    private PrefillCombo file;
    /**
     * Bound to the file combo's component, so a chosen stream lands in that combo.
     */
    private LisaBrowseForStreamButton browse;
    /**
     * Opens a properties-file dialog on the external file, after validation passes.
     */
    private JButton edit;

    // -----------------------------------------------------------------------
    // CONSTRUCTOR AND INTERNAL SETUP

    /**
     * Make a ConfigurationEditor, and make sure it initializes itself
     *
     * @param parent the TestCaseInfo that will own this editor
     */
    ConfigurationEditor(TestCaseInfo parent) {
        // Must run before setup, because setup reads modelInfo to decide whether to install the
        // value column editor.
        setEditorTarget(parent, null);
        setController(this);
        setup();
    }

    /**
     * Build the UI fields and wire up their listeners
     */
    @SuppressWarnings("serial")
    private void setup() {
        // setup a basic layout
        setLayout(new ExpressionLayout("ConfigurationEditor"));

        name = new JTextField(16);
        internal = new JCheckBox(ModuleLegacy.resources.get("model.editor.configuration.internal"));

        // Starts with an empty list; handleTypeChange replaces it with the configuration's
        // properties when internal is shown.
        properties = new ParametersJTablePanel(new ParameterList(), false, false, true, true);
        load = new JButton(ModuleLegacy.resources.get("editor.proped.loadB"));
        save = new JButton(ModuleLegacy.resources.get("editor.proped.saveB"));
        external = new JCheckBox(ModuleLegacy.resources.get("model.editor.configuration.external"));
        fileLabel = new JLabel(ModuleLegacy.resources.get("model.editor.configuration.file"));

        file = new PrefillCombo(ClientUtils.FW_LARGE, "configsed.file", null, null, LisaPrefs.getLisaPrefsObj(),
            false, this);
        browse = new LisaBrowseForStreamButton(true, CONFIGURATION_FILE_FILTER, file.getComponent());
        edit = new JButton(ModuleLegacy.resources.get("model.editor.configuration.edit"));

        properties.setPopupCommandsEnabled(true);

        // The key column combo offers Configuration.SPECIAL_KEYS but is made editable, so any key
        // can still be typed.
        JComboBox cmb = new JComboBox(Configuration.SPECIAL_KEYS);
        ButtonGroup bg = new ButtonGroup();

        cmb.setEditable(true);

        SwingMisc.insertComboAsColumn(properties.getTable(), 0, cmb); // now alter the first col to include a popup option
        // customize the value column editor
        if (modelInfo.getTestCaseType() == TestCaseTypeData.Type.VS_MODEL) {
            JTable table = properties.getTable();
            TableColumn column = table.getColumnModel().getColumn(properties.getTableModel().getValueColId());
            // ValueEditor and ValueRenderer install themselves on the column in their
            // constructors, so the instances need not be kept.
            new ValueEditor(column);
            new ValueRenderer(column);
        }

        // Grouping makes the two check boxes behave as radio buttons; actionPerformed treats
        // either one as a type toggle.
        bg.add(internal);
        bg.add(external);

        // Each component is added under a string name used by the ExpressionLayout set above.
        add("nameLabel", new JLabel(ModuleLegacy.resources.get("model.editor.configuration.name"), JLabel.RIGHT));

        add("name", name);
        add("internal", internal);
        add("properties", properties);
        add("load", load);
        add("save", save);
        add("external", external);
        add("fileLabel", fileLabel);
        add("file", file.getComponent());
        add("browse", browse.getComponent());
        add("edit", edit);

        // Remembers the trimmed name on focus gain and checks it on focus loss. Example: previous
        // "default", typed "   " reverts to "default"; typed "prod" while another configuration is
        // named "prod" shows an error and also reverts to "default".
        name.addFocusListener(new FocusListener() {
            private String previousValue;

            public void focusGained(FocusEvent e) {
                previousValue = name.getText().trim();
            }

            public void focusLost(FocusEvent e) {
                String newValue = name.getText().trim();
                if (StrUtil.isEmpty(newValue)) { // don't allow empty names
                    name.setText(previousValue);
                } else if (!newValue.equals(previousValue)) {
                    String tested = checkForDuplicates(previousValue, newValue);
                    name.setText(tested);
                    // Keeping previousValue in step means a later edit is compared with the name
                    // actually shown.
                    previousValue = tested;
                }
            }
        });

        // for our looks
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // add in some actions
        internal.addActionListener(this);
        load.addActionListener(this);
        save.addActionListener(this);
        external.addActionListener(this);
        edit.addActionListener(this);
    }

    /**
     * If the name provided already exists in this testcase, show a popup note about it and return the
     * oldName. OTherwise return the newName
     *
     * @param oldName name before said newName
     * @param newName name to test against other stuff in the testcase
     * @return the name actually used
     */
    String checkForDuplicates(String oldName, String newName) {
        // Counts configurations in modelInfo.configs whose name equals newName exactly
        // (case-sensitive); any count above zero rejects the new name.
        int y = 0;
        for (Configuration configuration : modelInfo.configs) {
            if (newName.equals(configuration.getName())) {
                y++;
            }
        }
        if (y > 0) {
            // The lowercased localized editor label is formatted into the duplicate-name message
            // as its one argument.
            Object[] args = { ModuleLegacy.resources.get("model.editor.configuration").toLowerCase() };
            String msg = MessageFormat.format(ModuleLegacy.resources.get("model.editor.dup.name"), args);
            String title = getEditorName();
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), title, msg);
            return oldName;
        }
        return newName;
    }

    // -----------------------------------------------------------------------
    // ACCESSOR METHODS

    /**
     * Set the configuration shown in this editor
     *
     * @param c the Configuration to have in this editor
     */
    void setConfiguration(Configuration c) {
        // Does not refresh the fields; display must be called afterwards to show the new
        // configuration.
        this.configuration = c;
    }

    // -----------------------------------------------------------------------
    // COMMON EDITOR SUPPORT

    /** {@inheritDoc} */
    @Override
    public boolean isRenamingAllowed() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getElementName() {
        // Null while no configuration has been set.
        return configuration == null ? null : configuration.getName();
    }

    /** {@inheritDoc} */
    @Override
    public void renameElement(String newName) {
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName() {
        return getEditorName();
    }

    /** {@inheritDoc} */
    @Override
    public String getEditorName() {
        return ModuleLegacy.resources.get("model.editor.configuration");
    }

    /** {@inheritDoc} */
    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("model.editor.configuration.help");
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChanged() {
        // always treated as changed
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean confirmDelete() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public CustomEditor makeEditor() {
        // The same instance serves as both controller and editor.
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public CustomEditor showEditor() {
        // Fields are refreshed from the configuration each time the editor is shown.
        display();
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void setEditorTarget(TestCaseInfo tci, TestNodeInfo tni) {
        // Only the test case is kept; the node argument is ignored.
        this.modelInfo = tci;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEditorCompact() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInInvalidState() {
        // Runs the full isEditorValid, with its side effects: ending table cell editing, possibly
        // changing the external location, and updating lastErrorMessage.
        return isEditorValid() != null;
    }

    // Utility
    private boolean canProceed() {
        // Same validation as isEditorValid, but a failure is also shown in an error dialog; used
        // before the edit dialog and before writing a properties file.
        String str = isEditorValid();
        if (str == null) {
            return true;
        } else {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), getEditorName(), str);
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    // -----------------------------------------------------------------------
    // COMMON CONTROLLER SUPPORT

    /**
     * This should validate the UI state before allowing this screen to be changed to something else. If a message is
     * returned, then the UI can collect a message about it, otherwise we are fine to move on.
     *
     * @return a String message of some sort, or null
     */
    @Override
    public String isEditorValid() {
        // Commits any cell edit in progress so the table model holds the typed text before the
        // keys are checked.
        SwingMisc.endTableCellEditing(properties.getTable());
        if (internal.isSelected()) {
            ParameterList pl = properties.getTableModel().getParameters();
            if (pl.hasDupeKey(true)) {
                lastErrorMessage = ModuleLegacy.resources.get("editor.proped.dupekey");
                return lastErrorMessage; // err
            }
            // The first parameter with a blank key stops the check.
            for (Parameter value : pl) {
                if (StrUtil.isEmpty(value.getKey())) {
                    lastErrorMessage = ModuleLegacy.resources.get("editor.proped.blankkey");
                    return lastErrorMessage; // err
                }
            }
        }
        // The typed path is applied to the configuration before reloading; on failure the old
        // location is put back, while on success the new location stays set even before save.
        if (external.isSelected()) {
            String oldLocation = configuration.getLocation();
            configuration.setLocation(file.getText());
            try {
                // Reloading the external properties from the typed path is the validity test; its
                // failure message becomes the returned error.
                configuration.reloadExternalProps(modelInfo.getLaunchState());
            } catch (TestDefException tde) {
                configuration.setLocation(oldLocation);
                lastErrorMessage = tde.getMessage();
                return lastErrorMessage;
            }
        }
        // Reached when all selected checks pass, or when neither box is selected.
        lastErrorMessage = null;
        return null;
    }

    /**
     * Returns the localized missing-file message when the combo text is empty, otherwise null.
     */
    private String isFileValid() {
        if (StrUtil.isEmpty(file.getText())) {
            return ModuleLegacy.resources.get("model.editor.configuration.missing.file"); // err
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void save() {
        // The name is stored trimmed, and the external flag comes straight from its check box.
        configuration.setName(name.getText().trim());
        configuration.setExternal(external.isSelected());
        // Internal mode clears the location; external mode takes it from the combo and asks the
        // combo to save its current entry.
        if (internal.isSelected()) {
            configuration.setLocation(null);
        } else {
            configuration.setLocation(file.getText());
            file.saveCurrentEntry();
        }
        // Pushes the updated configuration into the test case's initial state.
        modelInfo.refreshInitStateIntoTestExec();
    }

    /** {@inheritDoc} */
    @Override
    public void display() {
        // isExternal chooses which box to select; handleTypeChange then loads the matching data
        // and toggles visibility.
        name.setText(configuration.getName());
        if (configuration.isExternal()) {
            external.setSelected(true);
        } else {
            internal.setSelected(true);
        }
        handleTypeChange();
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Either check box lands here; handleTypeChange reads only internal's state, so which box
        // fired does not matter.
        if (source instanceof JCheckBox) {
            handleTypeChange();

        } else if (source == load) {
            loadProperties();

        } else if (source == save) {
            saveProperties();

        } else if (source == edit) {
            // Validation must pass first; the file text goes through the test exec's parseInState
            // before the dialog opens on it.
            if (canProceed()) {
                ParametersJTablePanel.doEditPropsFileDialog(
                    false, true, this, getEditorName(),
                    modelInfo.getTestExec().parseInState(file.getText(), true),
                    false, false); // open a live editor
            }
        }
    }

    // manage a toggle of the external state
    private void handleTypeChange() {
        // True means internal mode: table with load/save; false means external: file label, combo,
        // browse and edit.
        boolean state = internal.isSelected();

        // Initialize props to to display
        if (state) {
            try {
                // A TestDefException is ignored, so the table keeps whatever it showed before.
                properties.setParameters(configuration.getProps(modelInfo.getLaunchState()));
            } catch (TestDefException tde) {
                // ignored
            }
        } else {
            // In external mode the combo is reset to the stored location, replacing any unsaved
            // text.
            file.setText(configuration.getLocation());
        }

        properties.setVisible(state);
        load.setVisible(state);
        save.setVisible(state);
        fileLabel.setVisible(!state);
        file.getComponent().setVisible(!state);
        browse.getComponent().setVisible(!state);
        edit.setVisible(!state);
    }

    private void loadProperties() {
        try {
            // read a property file chosen by the user, merge it into the table, then save
            String myfile = BrowseForStreamButton.browseFilesystem(true, getDisplayName(), CONFIGURATION_FILE_FILTER,
                properties);
            // A null path means the dialog was cancelled and nothing changes.
            if (myfile != null) {
                ParameterList pl = PropertyInfo.readPropertyFile(myfile);
                ParameterList plmodel = properties.getTableModel().getParameters();
                // Loaded entries are merged into the table's current list, the model is refreshed,
                // and save then writes name, type and location to the configuration.
                plmodel.addAll(pl, false);
                properties.getTableModel().refresh();
                save();
            }
        } catch (Throwable th) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), getDisplayName(),
                ModuleLegacy.resources.get("editor.proped.badreadMsg") + " " + th.getMessage(), th);
        }
    }

    private void saveProperties() {
        try {
            // Ends cell editing so a value still being typed is included in the written file.
            SwingMisc.endTableCellEditing(properties.getTable());
            if (canProceed()) {
                ParameterList pl = properties.getTableModel().getParameters();
                String myfile = BrowseForStreamButton.browseFilesystem(false, getDisplayName(),
                    CONFIGURATION_FILE_FILTER, properties);
                if (myfile != null) {
                    // Overwrites any existing file and writes UTF-8 through an autoflushing
                    // PrintWriter; closing it closes the writer and stream beneath.
                    FileOutputStream fo = new FileOutputStream(myfile, false);
                    OutputStreamWriter writer = new OutputStreamWriter(fo, "UTF-8");
                    PrintWriter fp = new PrintWriter(writer, true);
                    pl.writePropertyFile(fp);
                    fp.close();
                }
            }
        } catch (Throwable th) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), getDisplayName(),
                ModuleLegacy.resources.get("editor.proped.badwriteMsg") + " " + th.getMessage(), th);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Intersections getIntersections() {

        // These Controller hooks report nothing for a configuration and return null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public java.util.Collection getPropertiesReferenced() {

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public java.util.Collection getPropertiesSet() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public TestNodeInfo getTestNode() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public ControllerFactory getControllerFactory() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void objectDeleted() {
        return;
    }

    /** {@inheritDoc} */
    @Override
    public void gatherStepConnections(Collection<StepConnection> into) {
        // no data to track, no op
    }

    /** {@inheritDoc} */
    @Override
    public void setType(String s) {
        // not supported
    }

    /** {@inheritDoc} */
    @Override
    public void migrate(Object testcase) {
    }

    /** {@inheritDoc} */
    @Override
    public void writeXML(PrintWriter out) {
    }

    /**
     * A cell editor for the Value column. It uses a combo box of execution modes for the execution mode row, and the
     * original cell editor (or a text field editor if there is none) for every other row. Listeners are registered on
     * both editors.
     */
    private static final class ValueEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * original is the column's previous editor, or a text-field editor if it had none;
         * usingOriginal records which editor last supplied the component, and cancel, stop and
         * getCellEditorValue follow it.
         */
        private TableCellEditor original;
        private JComboBox editor;
        private boolean usingOriginal;

        ValueEditor(TableColumn column) {
            original = column.getCellEditor();
            editor = new JComboBox(ExecutionMode.values());
            if (original == null) {
                original = new DefaultCellEditor(new JTextField());
            }
            // Picking a combo item stops editing at once, committing the chosen mode.
            editor.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    stopCellEditing();
                }
            });
            // Replaces the column's editor with this wrapper.
            column.setCellEditor(this);
        }

        // pass along listeners to the original and the super
        @Override
        public void addCellEditorListener(CellEditorListener l) {
            // Listeners go on both the wrapper and the original, so stop and cancel events from
            // either path reach the table.
            super.addCellEditorListener(l);
            original.addCellEditorListener(l);
        }

        @Override
        public void removeCellEditorListener(CellEditorListener l) {
            super.removeCellEditorListener(l);
            original.removeCellEditorListener(l);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
            // The row is recognized by its key column value. Example: an empty value selects
            // EFFICIENT in the combo; a value that is an ExecutionMode constant name selects that
            // mode; any other text goes to the original editor.
            if ("lisa.vse.execution.mode".equals(table.getModel().getValueAt(row, 0))) {
                ExecutionMode mode;
                String modeValue = (String) value;
                // An empty value shows as EFFICIENT. A non-empty value that is not an
                // ExecutionMode constant name is edited as stored by the original editor.
                try {
                    mode = StrUtil.isEmpty(modeValue) ? ExecutionMode.EFFICIENT : ExecutionMode.valueOf(modeValue);
                } catch (IllegalArgumentException e) {
                    usingOriginal = true;
                    return original.getTableCellEditorComponent(table, value, isSelected, row, col);
                }
                editor.setSelectedItem(mode);
                usingOriginal = false;
                return editor;
            }
            usingOriginal = true;
            return original.getTableCellEditorComponent(table, value, isSelected, row, col);
        }

        @Override
        public void cancelCellEditing() {
            if (usingOriginal) {
                original.cancelCellEditing();
            } else {
                // On the combo path AbstractCellEditor notifies the registered listeners of the
                // cancel.
                super.cancelCellEditing();
            }
        }

        @Override
        public Object getCellEditorValue() {
            // On the combo path the stored value is the constant's name(), not its toString, which
            // the renderer converts back for display.
            return usingOriginal ? original.getCellEditorValue() : ((ExecutionMode) editor.getSelectedItem()).name();
        }

        @Override
        public boolean isCellEditable(EventObject anEvent) {
            // Editability and cell selection are always decided by the original editor, even on
            // the execution-mode row.
            return original.isCellEditable(anEvent);
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            return original.shouldSelectCell(anEvent);
        }

        @Override
        public boolean stopCellEditing() {
            return usingOriginal ? original.stopCellEditing() : super.stopCellEditing();
        }
    }

    /**
     * A renderer for the Value column. Just decorate the original view.
     */
    private static final class ValueRenderer implements TableCellRenderer {
        /**
         * The column's renderer before this one was installed; all painting is delegated to it.
         */
        private TableCellRenderer original;

        ValueRenderer(TableColumn column) {
            original = column.getCellRenderer();
            column.setCellRenderer(this);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Shows the mode's toString form in place of its stored name; an empty value is shown
            // as EFFICIENT, and an unknown name is shown as stored.
            if ("lisa.vse.execution.mode".equals(table.getModel().getValueAt(row, 0))) {
                String modeValue = (String) value;
                if (StrUtil.isEmpty(modeValue)) {
                    modeValue = ExecutionMode.EFFICIENT.name();
                }
                try {
                    value = ExecutionMode.valueOf(modeValue).toString();
                } catch (IllegalArgumentException e) {
                    // not a mode name; shown as stored
                }
            }
            // Delegates with the value replaced only on the execution-mode row.
            return original.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
