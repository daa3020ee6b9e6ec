/*
 * Groups the running views in one tabbed panel for tests, simulators, coordinator servers and
 * virtual service environments, each tab built once with this panel's manager.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunningTests extends LisaGuiPanel {

    protected static Log cat = LogFactory.getLog(
            RunningTests.class.getName());

    public RunningTests() {
        setup();
    }

    /**
     * Tab order follows the add calls; the last three tabs each refresh only while visible, which
     * in a tabbed pane means while selected.
     */
    private void setup() {
        setLayout(new BorderLayout());
        JTabbedPane jb = new JTabbedPane(JTabbedPane.TOP);
        jb.add(ModuleLegacy.resources.get("rtest.Tests"),
                new AllRunningTests(manager));
        jb.add(ModuleLegacy.resources.get("rtest.Simulators"),
                new RunningSims(manager));
        jb.add(ModuleLegacy.resources.get("rtest.CoordServers"),
                new RunningCSes(manager));
        jb.add(ModuleLegacy.resources.get("rtest.VSEnvs"),
                new RunningVSEs(manager));
        add(jb, BorderLayout.CENTER);
    }

    @Override
    public String getAppName() {
        return ModuleLegacy.resources.get("rtest.title");
    }

    @Override
    public boolean hasChanged() {
        return false;
    }

    @Override
    public boolean closePanel(boolean mustClose) {
        // Closing never refuses: destroy() runs and true is returned whatever mustClose says.
        destroy();
        return true;
    }

    @Override
    public String getContextHelpPage() {
        return null;
    }

    @Override
    public boolean isRegistryDependent() {
        return true;
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.runningTests");
    }
}
