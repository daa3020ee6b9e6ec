/*
 * Swing panel that edits a PercentDistribution's base plan as a table of simulator rows and
 * percents. setRunInfo must run before display or validateEditor, since both read the pattern from
 * the stored RunInfo. setRunInfo also makes sure the run uses a PercentDistribution with at least
 * one row. The table model resolves typed simulator names through the first column's drop-down,
 * and validation requires the percents to total 100 and forbids auto alongside other simulators.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.simulator.SimulatorInfo;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import org.apache.commons.logging.Log;

/**
 * Edit a percent distribution
 */
public class PercentDistributionEditor extends RunDocEditorPanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved"; //$NON-NLS-1$
    protected static Log cat = DistributionPattern.cat;

    /**
     * Shared by all editors: the last distribution set up, which is cloned as the starting point
     * when another run has no percent distribution yet.
     */
    private static PercentDistribution last;
    private SimulatorTableModel model = null;
    private BrandedTable table = null;
    private RunInfo ri = null;
    private String lastTR = null;

    /**
     * Constructor
     */
    public PercentDistributionEditor() {
        setup();
    }

    private void setup() {
        setLayout(new BorderLayout(0, 0));

        model = new SimulatorTableModel() {
        	@Override
            public boolean isValueInSelections(SimulatorInfo sim, String aValue) {
                // The first column's cell editor is expected to wrap a JComboBox whose items are
                // SimulatorInfo objects; the casts throw otherwise.
                JComboBox combo = (JComboBox) ((DefaultCellEditor) table.getTable().getColumnModel().getColumn(0).getCellEditor()).getComponent();
                for (int i = 0; i < combo.getItemCount(); i++) {
                    SimulatorInfo simInfo = (SimulatorInfo) combo.getItemAt(i);
                    // A typed value matches on either short name or full name, and the row is then
                    // completed with the other name from the matching item; a value with no match
                    // is rejected by returning false.
                    if (simInfo.getShortName().equals(aValue) || simInfo.getName().equals(aValue)) {
                        if (simInfo.getShortName().equals(aValue)) {
                            sim.setName(simInfo.getName());
                            sim.setShortName(aValue);
                        } else {
                            sim.setShortName(simInfo.getShortName());
                            sim.setName(aValue);
                        }
                        return true;
                    }
                }

                return false;
            }
        };
        model.setValueColumnName(ModuleCore.resources.get("autogen.coordinator.runpatterns.PercentDistributionEditor.str.0"));
        table = new BrandedTable(model, model, true, " ");
        // The drop-down is rebuilt on every focus gain as well as once at setup, so its choices
        // are refreshed whenever the table is used.
        table.getTable().addFocusListener(new FocusAdapter() {
        	
    		@Override
            public void focusGained(FocusEvent e) {
                ManualDistributionEditor.setupSimColDropDown(lastTR, table.getTable());
            }
        });
        ManualDistributionEditor.setupSimColDropDown(lastTR, table.getTable());
        
        add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.PercentDistributionEditor.str.1")), BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
    }

    @Override
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        // Only a run whose pattern is not already a PercentDistribution gets a replacement: a
        // clone of the last one, or a new one if there is none or cloning fails.
        if (!(ri.getDistributionPattern() instanceof PercentDistribution)) {
            try {
                ri.setDistributionPattern(last == null ? new PercentDistribution() : (PercentDistribution) last.clone());
            } catch (CloneNotSupportedException e) {
                ri.setDistributionPattern(new PercentDistribution());
            }
        }
        PercentDistribution md = (PercentDistribution) ri.getDistributionPattern();
        // An empty base plan is seeded with local at 100 percent, which satisfies validateEditor's
        // total check.
        if (md.getBasePlan().size() == 0) {
            md.addSimulator("local", new Integer(100), "local");
        }
        // Remembered so the next run switched to this pattern starts from a copy of this one.
        last = md;
    }

    @Override
    public void display() {
        PercentDistribution md = (PercentDistribution) ri.getDistributionPattern();
        model.setRowData(md.getBasePlan());
    }

    @Override
    public String validateEditor() {
        PercentDistribution md = (PercentDistribution) ri.getDistributionPattern();

        int total = ManualDistributionEditor.countUpInstances(md.getBasePlan());

        // The summed instances fields are percents here, so any total but exactly 100 is rejected
        // with a message; a null return means valid.
        if (total != 100) {
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.PercentDistributionEditor.str.2");
        }
        
		// A single 'auto' entry is allowed on its own, but not together
		// with other simulators.
		List bp = md.getBasePlan();
		// A single entry may be auto; the name check ignores letter case.
		if(bp.size()>1){
			for(Iterator i = bp.iterator();i.hasNext();){
				SimulatorInfo simi = (SimulatorInfo)i.next();
				if(simi.getName().equalsIgnoreCase("auto")){
					return ModuleCore.resources.get("autogen.coordinator.runpatterns.PercentDistributionEditor.str.3");
				}
			}
		}

        return null;
    }

    @Override
    public void save() {
        // nothing to do
    }

    /**
     * for rendering the string name
     */
    public String toString() { return ModuleCore.resources.get("autogen.coordinator.runpatterns.PercentDistributionEditor.str.4"); }
}
