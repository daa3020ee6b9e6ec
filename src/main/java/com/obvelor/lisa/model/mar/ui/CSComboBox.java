/*
 * Flags coordinator servers in a combo box that cannot meet a mobile test's device needs, and asks
 * the user before any flagged one is chosen. When the test file is a mobile test, setupSelections
 * asks every listed server for its attached mobile devices, runs the capacity validator on them
 * and caches each non-empty error message by server name. The renderer and setSelectedItem both
 * read that cache, so it must be filled before they can flag anything. On a workstation the first
 * pass runs through a processing dialog callback; elsewhere it runs directly in the constructor.
 */
package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide a CS select combo box with validation capacity for mobile
 * ModelArchiveInfo.
 *
 */

public class CSComboBox extends JComboBox<String> {
    /**
     * For a flagged item, isSelected is passed as false, so it never shows the selection
     * highlight; its text is then drawn in gray.
     */
    class DisabledItemRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            String item = (String) value;
            Component c = super.getListCellRendererComponent(list, value, index,
                                                             isSelected
                                                                     && !isDisabled(item),
                                                             cellHasFocus);
            if (isDisabled(item)) {
                // Here we can set special colors for disabled items
                c.setForeground(Color.GRAY);
            }
            return c;
        }
    }

    /**
     * An item counts as disabled only while its name is a key in disabledCSMap, which
     * setupSelections alone fills.
     */
    private boolean isDisabled(String item) {
        return disabledCSMap.keySet().contains(item);
    }

    /** Logging */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.model.mar.ui.CSComboBox");

    private File testFile_;

    private Project project_;

    final MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);

    /**
     * Maps a server name to its validation error message. The instance initializer creates it
     * before the constructor body runs setupSelections.
     */
    final Map<String, String> disabledCSMap;

    {
        disabledCSMap = new HashMap<String, String>();
    }

    public CSComboBox(Project project, File testFile, JComboBox<String> combo) {
        // Shares the given combo's model object, so both boxes show the same items and selection.
        super(combo.getModel());
        setRenderer(new DisabledItemRenderer());
        testFile_ = testFile;
        project_ = project;
        if (Environment.isWorkstation()) {
            try {
                // Any Throwable from the dialog is printed and swallowed, which can leave the
                // cache empty so that no server is flagged.
                LisaGuiPanel.doProcessingDialog(null, this, null,
                                                new ValidateCapacityCallback(this),
                                                true);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            setupSelections();
        }
    }

    /**
     * @param file the test file to validate coordinator servers against
     */
    public void setTestFile(File file) {
        File previous = testFile_;
        testFile_ = file;
        // Compares references, not paths: a new File object for the same path still triggers a
        // full revalidation.
        if (file != previous) {
            setupSelections();
        }
    }

    private void setupSelections() {
        // Cleared first, so a null or non-mobile test file leaves every server enabled.
        disabledCSMap.clear();
        if (testFile_ == null || !helper.isMobileTestFile(testFile_)) {
            return;
        }

        for (int i = 0; i < this.getItemCount(); i++) {
            String coordinator = this.getItemAt(i);
            String err = validateSelectedCS(coordinator);
            // cache the err msg
            if (err != null && !err.isEmpty()
                    && !disabledCSMap.containsKey(coordinator)) {
                disabledCSMap.put(coordinator, err);
            }
        }

    }

    /**
     * check if this is a mobile MAR
     * 
     * @return true if the test file is a mobile test
     */
    protected boolean hasMobileAssets() {
        return testFile_ != null && helper.isMobileTestFile(testFile_);
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Null and Integer arguments skip the check; any other value is cast to String.
        if (anObject != null && !(anObject instanceof Integer)) {
            String newSelection = (String) anObject;
            String validation_err = "";
            if (disabledCSMap.containsKey(newSelection)) {
                validation_err = disabledCSMap.get(newSelection);
            }
            if (validation_err != null && !validation_err.isEmpty()) {
                final String selectionConfMsg = ModuleLegacy.resources.get("mar.staging.cs.confirm");
                String message = String.format(selectionConfMsg, newSelection,
                                               testFile_, validation_err);
                // Answer No clears the selection instead of choosing the flagged server.
                if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(this, message,
                                                      "Invalid Selection",
                                                      JOptionPane.YES_NO_OPTION)) {
                    // The recursive call with null skips the check and clears the selection, and
                    // the return keeps the flagged server from being selected.
                    setSelectedItem(null);
                    return;
                }
            }
        }
        super.setSelectedItem(anObject);
    }

    /**
     * Checks the mobile capacity of the given coordinator server against the
     * test file.
     *
     * @param csName coordinator server name
     * @return an error message, or an empty string if the capacity is sufficient
     */
    private String validateSelectedCS(String csName) {
        // Find coordinator server
        Map<String, MobileDeviceInfo> devices = null;
        // Any failure here leaves devices null, which is reported below as no capacity rather than
        // thrown.
        try {
            CoordinatorServer cs = Environment.getTestRegistry()
                    .<CoordinatorServer> getCoordinatorServer(csName);
            TestCoordinator tc = cs.startTestCoordinator();
            devices = tc.getAttachedMobileDevices();

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // setup err msg
        String err = "";
        // Mobile Capacity validator
        MobileCapacityValidatorHelper capacityValidator = helper.createCapacityValidator(project_,
                                                                                testFile_);

        // A server with no devices, or one that could not be reached, gets a fixed message.
        // Otherwise the validator's message is returned, and an empty string means the server
        // passes.
        if (devices == null || devices.keySet().size() <= 0) {
            // show warning
            err = "no mobile capacity detectected";
        } else {
            err = capacityValidator.validateMobileCapacity(devices);
            if (!err.isEmpty()) {
                // show warning
                cat.info(err);
            }
        }
        return err;
    }

    /**
     * callback class to validate specific file.
     * 
     */
    class ValidateCapacityCallback implements ProcessingCallback {

        CSComboBox cs_;

        ValidateCapacityCallback(CSComboBox cs) {
            cs_ = cs;
        }

        @Override
        public void doCallback(Object arg0) throws Throwable {
            // Runs the validation pass inside the processing dialog opened by the constructor.
            cs_.setupSelections();
        }
    }

}
