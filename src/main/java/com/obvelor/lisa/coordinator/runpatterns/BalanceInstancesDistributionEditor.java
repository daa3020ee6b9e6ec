/*
 * A Swing panel that selects the balance-instances pattern for a run document. It shows only a
 * descriptive text panel and has no input fields. Because of that, display and save do nothing and
 * validation always passes.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;

import org.apache.commons.logging.Log;

public class BalanceInstancesDistributionEditor extends RunDocEditorPanel
{
    /**
     * Logs through the logger shared with DistributionPattern.
     */
    protected static Log cat = DistributionPattern.cat;
    @NonNls
	private static final String TITLE = "Balance Instances Distribution Editor";

    /**
     * Creates a new BalanceInstancesDistributionEditor object.
     */
    public BalanceInstancesDistributionEditor()
    {
	setup();
    }

    private void setup()
    {
	setLayout(new BorderLayout(0, 0));
	DocoPanel dp = new DocoPanel(null, ModuleCore.resources.get("autogen.coordinator.runpatterns.BalanceInstancesDistributionEditor.str.1"));
	add(dp, BorderLayout.CENTER);
	setBorder(Borders.createGroupBox(null, 10, 10, 10, 10));
    }

    public void setRunInfo(RunInfo ri)
    {
	// instanceof is false for null, so a missing pattern is replaced as well. An existing
	// BalanceInstancesDistribution is kept as it is.
	if (!(ri.getDistributionPattern() instanceof BalanceInstancesDistribution))
	{
	    ri.setDistributionPattern(new BalanceInstancesDistribution());
	}
    }

    public void display()
    {
    }

    public String validateEditor()
    {
	// Null signals that there is no validation error.
	return null;
    }

    public void save()
    {
    }

    public String toString()
    {
	return TITLE;
    }
}
