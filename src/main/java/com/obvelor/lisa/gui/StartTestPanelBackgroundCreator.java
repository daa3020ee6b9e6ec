/*
 * Stages a test away from the Swing event thread and then finishes on it. When run off the event
 * thread, it queues enabling the lab provision button, shows an info message, extends the registry
 * client's timeout and calls stage(). It then posts itself to the event thread, where the second
 * branch reports completion, refreshes the registry label and disables the button. A failure on
 * either thread disables the button, logs the error and shows an error dialog.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dcm.integration.CloudUtils;
import com.obvelor.lisa.net.RegistryClient;

import java.rmi.RemoteException;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartTestPanelBackgroundCreator implements Runnable {

    private static Log log = LogFactory.getLog(StartTestPanelBackgroundCreator.class);

    private StageTestSupport _stager;

    LisaMainPanelSwing _panel;

    public StartTestPanelBackgroundCreator(StageTestSupport stager, LisaMainPanelSwing panel) {
        _stager = stager;
        _panel = panel;
    }

    public void run() {
        try {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        LisaFrame.getLisaMainPanel().setLabProvisionButtonEnabled(true);
                    }
                });
                LisaGuiPanel.infoMsg(_panel, ModuleLegacy.resources.get("std.provision.title"), ModuleLegacy.resources.get("std.provision"));
                // Converts the sum of the two CloudUtils wait constants from seconds to
                // milliseconds, e.g. a sum of 600 gives 600000.
                if (_stager.getRegistry() instanceof RegistryClient) {
                    ((RegistryClient) _stager.getRegistry()).setTimeout((CloudUtils.SECS_TO_WAIT + CloudUtils.SECS_TO_WAIT_FOR_LISA) * 1000L);
                }
                _stager.stage();
                // Runs this same object again on the event thread, where it takes the else branch.
                SwingUtilities.invokeLater(this);
            } else {
                LisaGuiPanel.infoMsg(_panel, ModuleLegacy.resources.get("std.provision.complete.title"), ModuleLegacy.resources.get("std.provision.complete"));
                _panel.setTestRegistryLabel();
                LisaFrame.getLisaMainPanel().setLabProvisionButtonEnabled(false);
            }
        } catch (Exception e) {
            LisaFrame.getLisaMainPanel().setLabProvisionButtonEnabled(false);
            log.error(ModuleLegacy.resources.get("std.errorStaging.errorex") + e.getMessage(), e);
            // A RemoteException whose message contains this resource text gets the timeout dialog
            // instead of the general error.
            if ((e instanceof RemoteException) && e.getMessage().contains(ModuleCore.resources.get("autogen.gui.StartTestPanelBackgroundCreator.str.0"))) {
                LisaGuiPanel.errorMsg(_panel, ModuleLegacy.resources.get("std.title"), ModuleLegacy.resources.get("std.timeout.lab"));
                return;
            }
            LisaGuiPanel.errorMsg(_panel, ModuleLegacy.resources.get("std.title"), ModuleLegacy.resources.get("std.errorStaging.errorex") + " " + e.getMessage());
        }
    }
}
