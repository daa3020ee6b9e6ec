/*
 * Swing panel that lists a test case's configurations on the left and edits the selected one on
 * the right: its name, whether its properties live in an inline key/value table or an external
 * file, and which configuration is the active one. The object is both the Controller and the
 * handler of its ListEditor, so the list editor is built with this as its handler and methods such
 * as displayInEditor, newOne, makeLE and save serve it. State is shared through tc, the list
 * editor's current element, lastc (the panel shown in the editor's center) and checkFilePath.
 * setEditorTarget must run before anything that reads tc or the current element, since most
 * methods dereference both without checks.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edit the active internal or external configuration
 */
public class ConfigurationsEditor extends CustomEditor implements ListEditorHandler, Controller {

    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    /** the qualified name */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.ConfigurationsEditor"; //$NON-NLS-1$

    /**
     * Shared logger; property read failures are logged here and the editor carries on rather than
     * showing a dialog.
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------

    private TestCaseInfo tc;
    /**
     * Only the first setEditorTarget call triggers le.display(); later calls just swap in the new
     * list.
     */
    private boolean firstTimeIn = true;
    private ListEditor le;
    private JPanel editor;
    /**
     * Set to true by radio clicks and by keys typed or pressed in the file combo, and set to false
     * when reloading the external file fails during validation.
     */
    private boolean checkFilePath = true;
    /**
     * Filter for the "config" and "properties" extensions, shared by the browse button and the
     * load and save dialogs.
     */
    public static final SimpleFileFilter configFF = new SimpleFileFilter(new String[] { "config", "properties" },
            ModuleCore.resources.get("autogen.editor.model.ConfigurationEditor.str.1")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Kept so setEditorTarget can hand the renderer the current test case.
     */
    private ConfigurationListCellRenderer cellRenderer;

    private ITKOTextField nameTF;
    private JLabel activeConfigL;
    private JButton load;
    private JButton save;
    /**
     * Both buttons sit in one ButtonGroup, so exactly one of inline properties or external file is
     * selected; doTypeChange copies that choice into Configuration.setExternal.
     */
    private JRadioButton propsRB, configFileRB;
    private ButtonGroup bg;
    private ActionListener onRadioHit;

    /**
     * Holds the external file path; save writes it to the configuration's location, and it is
     * added to the combo's remembered entries only when the file option is chosen and the text is
     * not empty.
     */
    private PrefillCombo configFileTF;
    private LisaBrowseForStreamButton bs;
    private JPanel filePanel;
    private JButton editExternal;
    private JPanel propsPanel;
    private ParametersJTablePanel propTable;

    /**
     * Editable so any key can be typed as well as one picked from Configuration.SPECIAL_KEYS.
     */
    private JComboBox specialKeys;

    /**
     * Panel currently placed in the editor's CENTER, either propsPanel or filePanel; it stays null
     * until the first doTypeChange, which uses it to remove the old panel and to skip work when
     * nothing changed.
     */
    private Component lastc;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public ConfigurationsEditor() {
        // Builds every component up front, so le and the buttons exist before setEditorTarget or
        // displayInEditor touch them.
        setup();
    }

    // ---------------------------------------------------------------------------------------------
    // Controller Methods
    // ---------------------------------------------------------------------------------------------

    public Intersections getIntersections() {
        return null;
    }

    /**
     * Get properties this <code>Intersections</code> somehow references.
     *
     * @return A collection of property keys ( <code>String</code> ) whose values matter to the <code>Intersections</code>
     */
    public Collection getPropertiesReferenced() {
        return null;
    }

    /**
     * Get properties this <code>Intersections</code> will alter.
     *
     * @return A collection of property keys ( <code>String</code> ) whose values might be set by the {@link Intersections}
     */
    public Collection getPropertiesSet() {
        // Collects keys from the first configuration, which serves as the default, plus the active
        // one when it is a different object; with no target or no configurations an empty list
        // comes back, and a read failure is logged while the keys gathered so far are still
        // returned.
        Collection c = new LinkedList();
        if (tc == null || tc.configs.size() == 0)
            return c;
        Configuration cfg1 = tc.configs.get(0);
        try {
            PropertyUserUtils.addAllKeys(c, cfg1.getProps(tc.getLaunchState()));
        } catch (Exception e) {
            cat.error("Could not refresh default configuration: " + e.getMessage(), e); //$NON-NLS-1$
        }
        // Example: configs [A, B] with B active gives the keys of A and B; with A active only A's
        // keys are added, because the equals check skips it.
        if (tc.configs.size() > 1) {
            if (tc.getConfig() != null && !tc.getConfig().equals(cfg1)) {
                try {
                    PropertyUserUtils.addAllKeys(c, tc.getConfig().getProps(tc.getLaunchState()));
                } catch (Exception e) {
                    cat.error("Could not refresh realtime configuration: " + e.getMessage(), e); //$NON-NLS-1$
                }
            }
        }
        return c;
    }

    /**
     * Get the String identifying the name of the editor. For editors embedded
     * as tabs, this will appear in the tab. For others, it will appear at the
     * top of the Editor pane with a shim.
     * 
     * @return the String denoting the name of the editor
     */
    public String getEditorName() {
        return ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.0");
    }

    /**
     * Get the String denoting the tooltip help.
     * 
     * @return the String denoting the tooltip help
     */
    public String getHelpString() {
        return ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.1");
    }

    /**
     * Get the name of the element being edited.
     * 
     * @return the String identifying the name of the object in the editor
     */
    public String getDisplayName() {
        return getEditorName();
    }

    /**
     * Whether or not renaming the editor is allowed.
     * 
     * @return whether or not renaming the editor is allowed
     */
    public boolean isRenamingAllowed() {
        return false;
    }

    /**
     * Get the name of the element being edited.
     * 
     * @return the String identifying the name of the object in the tree
     */
    public String getElementName() {
        return ""; //$NON-NLS-1$
    }

    /**
     * Do a rename.
     * 
     * @param newName the new name to set the object to
     */
    public void renameElement(String newName) {
    }

    /**
     * Does some setup
     */
    private void setup() {
        // List editor on the left and edit panel on the right of a split pane, with the active
        // configuration label along the bottom.
        setLayout(new BorderLayout(0, 0));

        editor = makeEditorPanel();

        le = new ListEditor(this, ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.0"), editor); //$NON-NLS-1$
        le.setAllowEmpty(false);
        le.setMustShowSomething(true);
        cellRenderer = new ConfigurationListCellRenderer(le);
        le.addListCellRenderer(cellRenderer);

        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        jsp.setBorder(null);
        jsp.add(le);
        jsp.add(editor);
        // Gives the list pane a fixed initial width of 130 pixels.
        jsp.setDividerLocation(130);
        add(jsp, BorderLayout.CENTER);

        activeConfigL = new JLabel();
        JPanel ccp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ccp.setBorder(Borders.createOuterBox());
        ccp.add(new JLabel(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.2"))); //$NON-NLS-1$
        ccp.add(activeConfigL);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JButton setConfigB = new JButton(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.3")); //$NON-NLS-1$
        setConfigB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With the file option chosen, a blank path is rejected here before
                // setActiveConfig runs its own full validation.
                if (!configFileRB.isSelected())
                    setActiveConfig();
                else {
                    if (validateConfigFileTF()) {
                        setActiveConfig();
                    }
                }
            }
        });
        buttons.add(setConfigB);
        load = new JButton(ModuleLegacy.resources.get("editor.proped.loadB"));
        load.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadProps();
            }
        });
        buttons.add(load);

        save = new JButton(ModuleLegacy.resources.get("editor.proped.saveB"));
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveProps();
            }
        });
        buttons.add(save);

        editExternal = new JButton(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.4"));
        editExternal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the property file dialog on the path after passing it through the test
                // exec's parseInState; this needs tc, so it only works after setEditorTarget.
                if (validateConfigFileTF()) {
                    ParametersJTablePanel.doEditPropsFileDialog(false, true, ConfigurationsEditor.this, getEditorName(), tc
                            .getTestExec().parseInState(configFileTF.getText(), true), false, false);
                }
            }
        });
        buttons.add(editExternal);

        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(buttons, BorderLayout.NORTH);
        // Buttons go in the editor's SOUTH slot, because CENTER is reserved for the props or file
        // panel that doTypeChange swaps.
        editor.add(p, BorderLayout.SOUTH);

        add(ccp, BorderLayout.SOUTH);
    }

    /**
     * Make the editor panel
     * 
     * @return a panel
     */
    private JPanel makeEditorPanel() {
        nameTF = new ITKOTextField(20);
        nameTF.addFocusListener(new FocusListener() {
            // The starting value is replaced on every focus gain, so focusLost always compares
            // against the text seen when the field was entered.
            @NonNls
            private String lastName = "CB";

            public void focusGained(FocusEvent e) {
                lastName = nameTF.getText();
                updateName();
            }

            public void focusLost(FocusEvent e) {
                // Did we actually change anything?
                if (lastName.equals(nameTF.getText())) {
                    updateName();
                } else {
                    // Did they delete it? if so, restore it
                    if (StrUtil.isEmpty(nameTF.getText())) {
                        nameTF.setText(lastName);
                    }
                    ((Configuration) le.getCurrElement()).setName(nameTF.getText());
                    checkDuplicateConfigName(lastName);
                    updateName();
                }
            }
        });

        propsRB = new JRadioButton(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.6")); //$NON-NLS-1$
        configFileRB = new JRadioButton(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.7")); //$NON-NLS-1$

        configFileTF = new PrefillCombo(ClientUtils.FW_LARGE, "configsed.file", null, null, LisaPrefs.getLisaPrefsObj(), false,
                this);
        bs = new LisaBrowseForStreamButton(true, configFF, configFileTF.getComponent());
        bs.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

        bg = new ButtonGroup();
        bg.add(propsRB);
        bg.add(configFileRB);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.add(propsRB);
        buttons.add(configFileRB);

        // Shared by both radio buttons: the shown panel and the external flag are switched first,
        // then the path is marked for rechecking.
        onRadioHit = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doTypeChange();
                checkFilePath = true;
            }
        };
        propsRB.addActionListener(onRadioHit);
        configFileRB.addActionListener(onRadioHit);

        filePanel = makeFilePanel();
        propsPanel = makePropsPanel();

        // Three two-row grids form the label column, the name and radio column and a spacer
        // column, so the name label lines up with the name field and the radios sit on the second
        // row.
        JPanel pa = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel pb = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel pc = new JPanel(new GridLayout(2, 1, 0, 0));

        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.setBorder(Borders.createOuterBox());
        JPanel northH = new JPanel(new BorderLayout(0, 0));
        northH.add(nameTF, BorderLayout.NORTH);
        pa.add(new JLabel(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.8"), SwingConstants.LEFT)); //$NON-NLS-1$
        pb.add(northH);
        pc.add(new JLabel("      ", SwingConstants.LEFT)); //$NON-NLS-1$
        pa.add(new JLabel("      ", SwingConstants.LEFT)); //$NON-NLS-1$
        pb.add(buttons);
        pc.add(new JLabel("      ", SwingConstants.LEFT)); //$NON-NLS-1$

        JPanel hold = new JPanel(new BorderLayout(0, 0));
        hold.add(pa, BorderLayout.WEST);
        hold.add(pb, BorderLayout.CENTER);
        hold.add(pc, BorderLayout.EAST);
        p.add(hold, BorderLayout.NORTH);

        JPanel tmp = new JPanel(new BorderLayout(0, 0));
        p.add(tmp, BorderLayout.CENTER);

        JPanel detailsTop = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.9")); //$NON-NLS-1$

        JPanel header = new JPanel(new BorderLayout(0, 0));
        header.add(detailsTop, BorderLayout.NORTH);
        header.add(p, BorderLayout.CENTER);

        JPanel all = new JPanel(new BorderLayout(0, 0));
        all.add(header, BorderLayout.NORTH);

        return all;
    }

    public CustomEditor showEditor() {
        makeEditor();
        display();
        return this;
    }

    /**
     * Does nothing when there is one configuration or the name is unchanged. Otherwise it counts
     * configurations whose name matches exactly, the current one included; a count above one means
     * another configuration already has the name, so both the model and the field go back to
     * lastName and an error is shown. Example: configs "A" and "B", renaming B to "A" gives a
     * count of 2 and B is restored. The match is case-sensitive, unlike findByName.
     */
    public void checkDuplicateConfigName(String lastName) {
        Configuration c = (Configuration) le.getCurrElement();
        String curConfigName = c.getName();
        List configs = tc.configs;
        if (null == configs || configs.size() == 1) {
            return;
        }
        if (lastName.equals(curConfigName)) {
            return;
        }
        int count = 0;
        for (int i = 0; i < configs.size(); i++) {
            Configuration config = (Configuration) configs.get(i);
            String configName = config.getName();
            if (configName.equals(curConfigName)) {
                count++;
            }
        }
        if (count > 1) {
            String configMsg = ModuleLegacy.resources.get("lisa.editor.ConfigNotExisting.Message");
            String configTitle = ModuleLegacy.resources.get("lisa.editor.ConfigTitle");
            c.setName(lastName);
            nameTF.setText(lastName);
            LisaGuiPanel.errorMsg(this, configTitle, configMsg);
        }
    }

    /**
     * Save the current element in the list editor
     */
    private void updateName() {
        // Skips saving when the list has no current element.
        Configuration c = (Configuration) le.getCurrElement();
        if (c == null)
            return;
        le.save(false);
    }

    /**
     * Make the file panel
     * 
     * @return a panel
     */
    private JPanel makeFilePanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagHelper.addRow2GB(
                p,
                new JLabel(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.10")), configFileTF.getComponent(), bs.getComponent()); //$NON-NLS-1$
        p.setBorder(Borders.createOuterBox());
        // Any key typed or pressed marks the path for rechecking.
        configFileTF.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                checkFilePath = true;
            }

            public void keyPressed(KeyEvent e) {
                checkFilePath = true;
            }

            public void keyReleased(KeyEvent e) {
            }
        });
        return p;
    }

    /**
     * Make the props panel
     * 
     * @return a panel
     */
    private JPanel makePropsPanel() {
        JPanel p = new JPanel(new BorderLayout());
        // Starts with an empty list; displayInEditor supplies the real parameters for each
        // configuration.
        propTable = new ParametersJTablePanel(new ParameterList(), false, false, true, true);
        propTable.setPopupCommandsEnabled(true);
        specialKeys = new JComboBox(Configuration.SPECIAL_KEYS);
        specialKeys.setEditable(true);
        // The key column, column 0, is edited through the special keys combo instead of a plain
        // text cell.
        SwingMisc.insertComboAsColumn(propTable.getTable(), 0, specialKeys);
        p.add(propTable, BorderLayout.CENTER);
        return p;
    }

    /**
     * Do type change
     */
    private void doTypeChange() {
        // Picks the panel from the radio state and returns early when it is already shown, so
        // setExternal and buttonStatus run only on an actual switch or on the first call. It then
        // swaps the panels and repaints. It needs a current element, since that element is
        // dereferenced.
        Component newlastc;
        if (propsRB.isSelected())
            newlastc = propsPanel;
        else
            newlastc = filePanel;

        if (lastc != null && lastc.equals(newlastc))
            return;

        Configuration c = (Configuration) le.getCurrElement();
        c.setExternal(configFileRB.isSelected());
        buttonStatus();

        if (lastc != null)
            editor.remove(lastc);

        lastc = newlastc;
        editor.add(lastc, BorderLayout.CENTER);
        SwingMisc.repaintContainer(editor);
    }

    /**
     * Try the current state as active one.
     */
    private void setActiveConfig() {
        // Without a current element it only logs. When validation fails, the isEditorValid message
        // is shown and nothing changes. Otherwise the element is saved, becomes tc's active
        // configuration and its name goes into the label.
        Configuration c = (Configuration) le.getCurrElement();
        if (c == null) {
            cat.debug("No current config!"); //$NON-NLS-1$
            return;
        }
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, getEditorName(), msg);
            return;
        }
        le.save(false);
        tc.setConfig(c);
        activeConfigL.setText(c.getName());
    }

    /**
     * Load the current properties.
     */
    private void loadProps() {
        try {
            // A cancelled dialog returns null and nothing happens. Loaded properties are added to
            // the table's existing parameters instead of replacing them, and then save() pushes
            // the name and location into the model. Any Throwable is reported as a read error.
            String f = LisaBrowseForStreamButton.browseFilesystem(true, getDisplayName(), configFF, propTable);
            if (f == null)
                return;
            ParameterList pl = PropertyInfo.readPropertyFile(f);
            propTable.getTableModel().getParameters().addAll(pl, false);
            propTable.getTableModel().refresh();
            save();
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, getDisplayName(), ModuleLegacy.resources.get("editor.proped.badreadMsg") + " "
                    + tw.getMessage(), tw);
        }
    }

    /**
     * Save the current properties.
     */
    private void saveProps() {
        try {
            // Name and location are copied into the configuration first, and cell editing is ended
            // so a value still being typed is part of pl. Duplicate keys, or an inline
            // configuration with no rows, stop the save before any file dialog opens.
            Configuration c = (Configuration) le.getCurrElement();
            c.setName(nameTF.getText());
            c.setLocation(configFileTF.getText());
            SwingMisc.endTableCellEditing(propTable.getTable());
            ParameterList pl = propTable.getTableModel().getParameters();
            // check for dupes
            if (pl.hasDupeKey(true)) {
                LisaGuiPanel.errorMsg(propTable.getTable(), ModuleLegacy.resources.get("lisa.editor.ConfigurationMessage"),
                        ModuleLegacy.resources.get("editor.proped.dupekey"));
                return;
            }

            if (!c.isExternal()) {
                JTable table = propTable.getTable();
                if (null != table && table.getRowCount() < 1 && null != save) {
                    LisaGuiPanel.errorMsg(table, ModuleLegacy.resources.get("lisa.editor.ConfigurationMessage"),
                            ModuleLegacy.resources.get("editor.proped.noKeyValue"));
                    return;
                }
            }

            String f = LisaBrowseForStreamButton.browseFilesystem(false, getDisplayName(), configFF, propTable);
            if (f == null)
                return;
            // Opened with append set to false, so an existing file is overwritten; the parameters
            // are written with writeEncryptedPropsFile.
            FileOutputStream fos = new FileOutputStream(f, false);
            pl.writeEncryptedPropsFile(fos);
            fos.flush();
            fos.close();

        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, getDisplayName(), ModuleLegacy.resources.get("editor.proped.badwriteMsg") + " "
                    + tw.getMessage(), tw);
        }
    }

    /**
     * Stores the test case, passes it to the renderer and gives its configs list to the list
     * editor; the controller is then set to this object.
     */
    public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
        this.tc = tc;
        if (cellRenderer != null)
            cellRenderer.setTci(tc);
        le.setList(tc.configs);
        if (firstTimeIn)
            le.display();
        firstTimeIn = false;

        setController(this);
    }

    public TestNodeInfo getTestNode() {
        return null;
    }

    public void migrate(Object testCaseObj) {
    }

    public void setType(String type) {
    }

    public void writeXML(PrintWriter pw) {
    }

    // ---------------------------------------------------------------------------------------------
    // Controller Methods
    // ---------------------------------------------------------------------------------------------

    public ControllerFactory getControllerFactory() {
        return null;
    }

    /**
     * Ends cell editing, then checks for duplicate keys, then blank keys, then whether an external
     * file can be reloaded; the first failure wins. Every return also sets lastErrorMessage, so
     * getLastErrorMessage reports the result of the latest check.
     */
    public String isEditorValid() {
        SwingMisc.endTableCellEditing(propTable.getTable());
        ParameterList pl = propTable.getTableModel().getParameters();
        // check for dupes
        if (pl.hasDupeKey(true)) {
            return lastErrorMessage = ModuleLegacy.resources.get("editor.proped.dupekey");
        }
        // check for blank keys
        for (Enumeration en = pl.terms(); en.hasMoreElements();) {
            Parameter p = (Parameter) en.nextElement();
            if (StrUtil.isEmpty(p.getKey())) {
                return lastErrorMessage = ModuleLegacy.resources.get("editor.proped.blankkey");
            }
        }

        Configuration c = (Configuration) le.getCurrElement();
        // The external file is reloaded on every validation, so a path that still cannot be read
        // keeps failing each time it is checked.
        if (c.isExternal()) {
            try {
                c.reloadExternalProps(tc.getLaunchState());
            } catch (Exception e) {
                // The exception's message becomes the error shown to the user, and the path is
                // marked as already checked.
                checkFilePath = false;
                return lastErrorMessage = e.getMessage();
            }
        }

        return lastErrorMessage = null;

    }

    /**
     * Runs the full validation on every call, including reloading an external file.
     */
    public boolean isInInvalidState() {
        return isEditorValid() != null;
    }

    /**
     * Fills the fields from the configuration and takes the label from tc.getConfig(), so an
     * active configuration must be set. setSelected on a radio button fires no ActionEvent, which
     * is why doTypeChange is called explicitly at the end. External configurations show an empty
     * table, while inline ones load their properties.
     */
    public void displayInEditor(Object o) {
        Configuration c = (Configuration) o;
        activeConfigL.setText(tc.getConfig().getName());
        nameTF.setText(c.getName());
        configFileTF.setText(c.getLocation());
        propsRB.setSelected(!c.isExternal());
        configFileRB.setSelected(c.isExternal());
        if (c.isExternal()) {
            propTable.setParameters(new ParameterList());
        } else {
            try {
                propTable.setParameters(c.getProps(tc.getLaunchState()));
            } catch (Exception e) {
                cat.error("Could not read configuration info: " + e.getMessage(), e); //$NON-NLS-1$
            }
        }
        buttonStatus();
        doTypeChange();
    }

    /**
     * Load and save apply only to inline properties and edit-external only to file-based ones, so
     * exactly one of the two modes has its buttons enabled.
     */
    private void buttonStatus() {
        Configuration c = (Configuration) le.getCurrElement();
        load.setEnabled(!c.isExternal());
        save.setEnabled(!c.isExternal());
        editExternal.setEnabled(c.isExternal());
        configFileRB.setToolTipText(ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.11")); //$NON-NLS-1$

    }

    /**
     * The list shows each configuration by its name.
     */
    public String makeLE(Object o) {
        Configuration c = (Configuration) o;
        return c.getName();
    }

    /**
     * Base for names made by newOne; numbered suffixes are added to it when a name is taken.
     */
    public static final String NEW_NAME = ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.12");
    /**
     * Written by every return of isEditorValid and read back by getLastErrorMessage.
     */
    private String lastErrorMessage;

    /**
     * Finds a free name by appending 1, 2, ... to the base and comparing case-insensitively.
     * Example: with the base "Cfg" and existing names "cfg" and "CFG1", the new configuration is
     * "Cfg2". It then copies a clone of the first configuration's properties; any failure,
     * including an empty list, leaves the new properties empty.
     */
    public Object newOne() {
        int count = 1;
        String name = NEW_NAME;
        String newName = NEW_NAME;

        while (findByName(name) != null) {
            name = newName + (count++);
        }

        Configuration c = new Configuration(name, new ParameterList());

        try {
            Configuration cfg1 = tc.configs.get(0);
            c.setProps((ParameterList) cfg1.getProps(tc.getLaunchState()).clone());
        } catch (Throwable t) {
        }
        return c;
    }

    /**
     * Linear, case-insensitive search that returns the first match or null.
     */
    private Configuration findByName(String nm) {
        Iterator i = tc.configs.iterator();
        while (i.hasNext()) {
            Configuration cfg = (Configuration) i.next();
            if (nm.equalsIgnoreCase(cfg.getName())) {
                return cfg;
            }
        }
        return null;
    }

    public void saveFromEditor(Object o) {
    }

    public CustomEditor makeEditor() {
        return this;
    }

    public void display() {
    }

    /**
     * Always reports a change, so callers never skip a save on the grounds that nothing changed.
     */
    public boolean hasChanged() {
        return true;
    }

    /**
     * Copies the name and location into the current configuration and saves it through the list
     * editor. The path joins the combo's remembered entries only when the file option is chosen
     * and the path is not empty; an empty path shows the error dialog but does not stop the
     * refresh of the init state into the test exec.
     */
    public void save() {
        Configuration c = (Configuration) le.getCurrElement();
        c.setName(nameTF.getText());
        c.setLocation(configFileTF.getText());
        le.save(false);
        if (configFileRB.isSelected() && validateConfigFileTF())
            configFileTF.saveCurrentEntry();
        tc.refreshInitStateIntoTestExec();
    }

    public boolean confirmDelete() {
        return false;
    }

    public void objectDeleted() {
    }

    public void gatherStepConnections(Collection<StepConnection> stepConnections) {
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Only an exactly empty string is rejected, since the text is not trimmed; a rejection also
     * shows the error dialog, so callers need not report it themselves.
     */
    private boolean validateConfigFileTF() {
        if (configFileTF.getText().equals("")) {
            LisaGuiPanel.errorMsg(ConfigurationsEditor.this, ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.13"), //$NON-NLS-1$
                    ModuleCore.resources.get("autogen.editor.ConfigurationsEditor.str.14")); //$NON-NLS-1$
            return false;
        }
        return true;
    }

}
