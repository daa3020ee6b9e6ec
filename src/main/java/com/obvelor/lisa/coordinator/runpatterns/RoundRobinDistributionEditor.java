/*
 * Editor panel for round-robin distribution, which has no settings: it shows only a description
 * and makes sure the run uses a RoundRobinDistribution. display and save do nothing, and
 * validateEditor always reports valid by returning null.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;

import org.apache.commons.logging.Log;

/**
 * Editor for round robin
 */
public class RoundRobinDistributionEditor extends RunDocEditorPanel {

    protected static Log cat = DistributionPattern.cat;

    /**
     * constructor
     */
    public RoundRobinDistributionEditor() {
        setup();
    }

    private void setup() {
        setLayout(new BorderLayout(0, 0));

        DocoPanel dp = new DocoPanel(null, ModuleCore.resources.get("autogen.coordinator.runpatterns.BalanceInstancesDistributionEditor.str.1"));
        add(dp, BorderLayout.CENTER);
        setBorder(Borders.createGroupBox(null, 10, 10, 10, 10));
    }

    @Override
    public void setRunInfo(RunInfo ri) {
        // A run already using round robin keeps its pattern; any other pattern is replaced by a
        // new RoundRobinDistribution.
        if (!(ri.getDistributionPattern() instanceof RoundRobinDistribution)) {
            ri.setDistributionPattern(new RoundRobinDistribution());
        }
    }

    @Override
    public void display() {
        // nothing to do
    }

    @Override
    public String validateEditor() {
        return null;
    } // valid

    @Override
    public void save() {
        // nothing to do
    }

    /**
     * for rendering in the list
     */
    public String toString() { return ModuleCore.resources.get("autogen.coordinator.runpatterns.RoundRobinDistributionEditor.str.0"); }
}
