/*
 * Builds and backs a Swing form for editing a JDBC driver connection asset: driver class,
 * connection URL, username, password and a connection-pool flag. getComponent builds its panel
 * once through addToGrid, which calls setUpGUI to create the controls, add them as grid rows and
 * fill them from the asset. hasChanged compares the controls with the asset, isEditorValid checks
 * the driver and URL, and updatePayload copies the control values back into the asset. The control
 * fields are assigned only in setUpGUI, so those three methods need addToGrid or getComponent to
 * have run first. A class-browsing dialog, shared by all instances, fills the driver field.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Lets users edit the JDBC Driver Connection, and is used to add a proper panel
 * to the payload editor when the payload (spec) is a JDBC asset.
 * 
 */
public class JDBCDriverConnectionAssetEditorPlugin implements SpecPayloadEditorPlugin {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved"; //$NON-NLS-1$
    /**
     * Looked up once when the class loads and passed into both validation messages in
     * isEditorValid.
     */
    private static final String EDITOR_NAME = ModuleJDBC.resources.get("jdbc.driver.connection.asset.editor.title"); //$NON-NLS-1$

    private JDBCDriverConnectionAsset asset;
    /**
     * When true, setUpGUI disables every control and adds no browse action to the driver combo.
     */
    private boolean readOnly;

    private JPanel panel;

    private PrefillCombo jdbcDriverCB;
    private PrefillCombo connectStringCB;
    private PrefillCombo dbUsernameCB;
    private JPasswordField dbPasswordFld;
    private JCheckBox useConnPoolCB;

    /**
     * Static, so every editor instance shares one dialog; doDriverDlg creates it on the first
     * browse and reuses it after that.
     */
    private static ClasspathDlg driverDlg = null; // used to search for
                                                  // drivers.

    public JDBCDriverConnectionAssetEditorPlugin(JDBCDriverConnectionAsset asset, boolean readOnly) {
        this.asset = asset;
        this.readOnly = readOnly;
    }

    protected void setUpGUI(MutableGrid<Component> grid, boolean readOnly) {

        // Preparation runs only while no dialog has been built yet; once doDriverDlg has created
        // one, later setups skip this step.
        if (driverDlg == null) { // so that it doesn't take much time to show up
                                 // later on.
            ClasspathDlg.prepareForUse();
        }

        jdbcDriverCB = new PrefillCombo("lisa.prefill.jdbc.jdbcDrivers", System.getProperties(), null, //$NON-NLS-1$
                LisaPrefs.getLisaPrefsObj(), true, null);
        jdbcDriverCB.setEnabled(!readOnly);
        if (!readOnly) {
            jdbcDriverCB.addAction(ModuleCore.resources.get("autogen.jdbc.JDBCDriverConnectionAssetEditorPlugin.str.0"), //$NON-NLS-1$
                    null, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            doDriverDlg();
                        }
                    });
        }
        // Each row is a caption plus a two-cell array whose first cell is left null and whose
        // second holds the control.
        grid.add(ModuleLegacy.resources.get("jdbc.editor.driverL"), new Component[] { null, jdbcDriverCB.getComponent() }); //$NON-NLS-1$

        connectStringCB = new PrefillCombo("lisa.prefill.jdbc.jdbcConnectionURLs", System.getProperties(), null, //$NON-NLS-1$
                LisaPrefs.getLisaPrefsObj(), true, null);
        connectStringCB.setEnabled(!readOnly);
        grid.add(ModuleLegacy.resources.get("jdbc.editor.connectL"), new Component[] { null, connectStringCB.getComponent() }); //$NON-NLS-1$

        dbUsernameCB = new PrefillCombo(this.getClass().getName() + ".dbusername", null, LisaPrefs.getLisaPrefsObj(), //$NON-NLS-1$
                false, null);
        dbUsernameCB.setEnabled(!readOnly);
        grid.add(ModuleLegacy.resources.get("jdbc.editor.userL"), new Component[] { null, dbUsernameCB.getComponent() }); //$NON-NLS-1$

        dbPasswordFld = new JPasswordField();
        dbPasswordFld.setEnabled(!readOnly);
        grid.add(ModuleLegacy.resources.get("jdbc.editor.pwdL"), new Component[] { null, dbPasswordFld }); //$NON-NLS-1$

        useConnPoolCB = new JCheckBox(ModuleLegacy.resources.get("jdbc.editor.useconnpool") + " "); //$NON-NLS-1$ //$NON-NLS-2$
        useConnPoolCB.setEnabled(!readOnly);
        // The caption is empty because the checkbox carries its own label text.
        grid.add("", new Component[] { null, useConnPoolCB }); //$NON-NLS-1$

        // Values are loaded only after every row exists, from the same getters that hasChanged and
        // updatePayload later work against.
        jdbcDriverCB.setText(asset.getJdbcDriver());
        connectStringCB.setText(asset.getConnectString());
        dbUsernameCB.setText(asset.getDbUsername());
        dbPasswordFld.setText(asset.getDbPassword());
        useConnPoolCB.setSelected(asset.getUseConnPool());
    }

    // brought up when the user wants to browse to a driver, rather than put in
    // the path manually
    private void doDriverDlg() {
        if (driverDlg == null) {
            driverDlg = ClasspathDlg.makeClasspathDlg(null, new ClasspathFilter(null, "class", null, null, false, //$NON-NLS-1$
                    PackageBrowser.getDefaultInstance()));
        }
        // A null result leaves the driver text as it was.
        String driverPath = driverDlg.getClassFromUser();
        if (driverPath != null) {
            jdbcDriverCB.setText(driverPath);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getOuterControl(boolean darkBackground) {
        // No outer control is offered, so callers receive null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProSupported() {
        // Pro mode is not supported, which is why setPro does nothing.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPro(boolean pro) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToGrid(MutableGridManager gridManager) {

        MutableGrid<Component> grid = gridManager.getGrid();
        // Uses the readOnly flag given to the constructor, not one chosen by the grid manager.
        setUpGUI(grid, readOnly);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent(boolean incPro) {
        // Builds the panel only on the first call and returns the same panel afterward, so incPro
        // has no effect. Calling addToGrid again directly would create new controls and repoint
        // the fields at them.
        if (panel == null) {
            DefaultMutableGridManager gridManager = new DefaultMutableGridManager();
            addToGrid(gridManager);

            panel = gridManager.getPanel();
        }
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChanged() {
        // The password field returns a char array, so it is turned into a String to compare with
        // the stored value. A difference in any one field makes the result true.
        String pwd = new String(dbPasswordFld.getPassword());
        return !jdbcDriverCB.getText().equals(asset.getJdbcDriver())
                || !connectStringCB.getText().equals(asset.getConnectString())
                || !dbUsernameCB.getText().equals(asset.getDbUsername()) || !pwd.equals(asset.getDbPassword())
                || useConnPoolCB.isSelected() != asset.getUseConnPool();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String isEditorValid() {
        // Trimming makes whitespace-only input count as missing: "  " trims to "" and yields the
        // driver message. The driver is checked first, so with both fields blank only the driver
        // message is returned; null means the form is valid.
        if (jdbcDriverCB.getText().trim().isEmpty()) {
            return ModuleLegacy.resources.get("jdbc.editor.needdriverMsg", EDITOR_NAME); //$NON-NLS-1$
        }
        if (connectStringCB.getText().trim().isEmpty()) {
            return ModuleLegacy.resources.get("jdbc.editor.needconnstringMsg", EDITOR_NAME); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePayload() {
        // Values are stored exactly as typed, untrimmed, so " jdbc:x " keeps its spaces in the
        // asset.
        asset.setJdbcDriver(jdbcDriverCB.getText());
        asset.setConnectString(connectStringCB.getText());
        asset.setDbUsername(dbUsernameCB.getText());
        asset.setDbPassword(new String(dbPasswordFld.getPassword()));
        asset.setUseConnPool(useConnPoolCB.isSelected());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void assetContextChanged(AssetContext arg0) {
    }

}
