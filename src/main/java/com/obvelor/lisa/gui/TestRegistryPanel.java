package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.NamingSupport;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Display one set for a test registry. We record the most recently used ones.
 * And it allows editing
 */
public class TestRegistryPanel extends JPanel {
    private String title;

    private PrefillCombo tb = null;

    /**
     * Construct it
     * 
     * @param title the dialog title
     */
    public TestRegistryPanel(String title) {
        this.title = title;

        // Without a current registry name, the default registry URL fills the field and the
        // preload list.
        String thisTR = TestAdmin.getOurLocalName();

        if (StrUtil.isEmpty(thisTR)) {
            thisTR = Environment.getDefaultTestRegistryUrl();
        }

        tb = new PrefillCombo(ClientUtils.FW_LARGE, //
                "TestRegistryDialog.trlist", // the key
                null, //
                new String[] { thisTR }, // preload
                LisaPrefs.getLisaPrefsObj(), true, this);

        tb.setText(thisTR);

        // setup the combo a bit
        ComboUtils.setupPrefillCombo(tb, 280);

        // setup the layout

        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        add(new LisaLabel(ModuleLegacy.resources.get("trdlg.trname.l")), gbc);

        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(5, 0, 5, 5);
        add(tb.getComponent(), gbc);
    }

    /**
     * Get the registry combo
     * 
     * @return the combo
     */
    public PrefillCombo getTestRegistryCombo() {
        return tb;
    }

    /**
     * Get the registry name
     * 
     * @return the name
     */
    public String getTestRegistryName() {
        return tb.getText();
    }

    /**
     * Check the entered registry name
     * 
     * @return an error message, or null if the name is valid
     */
    public String isEditorValid() {
        String name = tb.getText();
        if (StrUtil.isEmpty(name)) {
            return ModuleLegacy.resources.get("gui.trpan.neednameMsg");
        }

        // Only a plain space is rejected. Tabs and other whitespace pass this check.
        if (name.indexOf(" ") >= 0) {
            return ModuleLegacy.resources.get("gui.trpan.nospacesallowed");
        }

        return null;
    }

    /**
     * Set the entry named to LISA's local name
     */
    public void setToLocalMode() {
        tb.setText(TestAdmin.LOCAL_MODE_REGISTRY_NAME);
    }

    /**
     * Save it as the new registry
     * 
     * @return true if it was saved
     */
    public boolean saveNewTestRegistry() {
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, title, msg);
            return false;
        }

        String tr = tb.getText();
        String originalTr = TestAdmin.getOurLocalName();
        // Tabs that depend on the registry are closed only when the name changes. If the user
        // cancels that close, nothing is saved.
        if (!originalTr.equals(tr)) {
            LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
            if ((lmp != null) && !lmp.closeRegistryDependentTabComponents()) {
                return false;
            }
        }
        
        TestRegistry testRegistry;
        try {
            // Any Throwable, errors included, is shown to the user and the save fails.
            testRegistry = TestAdmin.setTestRegistry(this, tr, false);
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, title, //
                    ModuleLegacy.resources.get("trdlg.nofind.error") + "  " + NamingSupport.describeTheProblem(tw), tw);
            return false;
        }

        if (testRegistry != null) {
            // Only a name that resolved to a registry joins the recent-entries list.
            tb.saveCurrentEntry();
        }

        return testRegistry != null;
    }

}
