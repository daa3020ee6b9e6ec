package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.BrandedTableHandlerForLists;
import com.obvelor.lisa.editor.RunDocEditorPanel;

import java.awt.BorderLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

import org.apache.commons.logging.Log;

public class ManualLoadEditor extends RunDocEditorPanel {

	static Log cat = LoadPattern.cat;

	private static ManualLoadPattern last;

	private RunInfo ri = null;

	private LoadPlanTableModel model;

	private BrandedTableHandlerForLists bth;

	public ManualLoadEditor() {
		setup();
	}

	private void setup() {
        // create model
        model = new LoadPlanTableModel();
        // New rows go into the pattern's own plan, one second and one instance, so the handler's
        // list and the model stay on the same list.
        bth = new BrandedTableHandlerForLists(model, new LinkedList()) {
        	public void addRow(JTable currentOfTable) {
				ManualLoadPattern lp = (ManualLoadPattern)ri.getLoadPattern();
				List loadPlan = lp.getLoadPlan();
        		loadPlan.add(new LoadChange(1, 1));
        		model.fireTableDataChanged();
        	}
        };
        // create gui
        com.obvelor.lisa.dynexec.BrandedTable table = new com.obvelor.lisa.dynexec.BrandedTable(model, true, ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualLoadEditor.str.0"), true);
        table.setBth(bth);
        setLayout(new BorderLayout());
        add(table, BorderLayout.CENTER);
	}



    /** RunDoc has been opened, and tab in vision. Needs to be prepare to edit the passed in run info */
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        if(!(ri.getLoadPattern() instanceof ManualLoadPattern)) {
			try {
				// Cloning the last saved pattern gives a deep copy, so edits here never change the
				// earlier run document's plan.
				ri.setLoadPattern( last==null ? new ManualLoadPattern() : last.clone() );
			} catch (CloneNotSupportedException e) {
				// fall back to a fresh manual load pattern
				ri.setLoadPattern(new ManualLoadPattern());
			}
        }

        ManualLoadPattern lp = (ManualLoadPattern)ri.getLoadPattern();
        List loadPlan = lp.getLoadPlan();
        // An empty plan gets the default ramp; a plan read from the document is left alone.
        if(loadPlan.size() == 0)
        	seedThePlan(loadPlan);
    }

    /** Display the content of the object we were set with. Tell the observers of the table model to recalc their views */
    public void display() {
        ManualLoadPattern lp = (ManualLoadPattern)ri.getLoadPattern();
        List loadPlan = lp.getLoadPlan();
        model.setLoadPlan(loadPlan);
        bth.setList(loadPlan);
        // Running totals are derived, so they are rebuilt every time the plan is shown.
        model.refreshTotals();
    }

    /** Seed an empty plan with a ramp up, a hold and a ramp down */
    private void seedThePlan(List loadPlan) {
    	// Running instances are 10, 20, then 0 at 3660 seconds, which ends the test.
    	loadPlan.add(new LoadChange(0, 10));
    	loadPlan.add(new LoadChange(60, 10));
    	loadPlan.add(new LoadChange(3600, -20));
    } 
    
    /** Recalculate the totals and check the plan */
    public String validateEditor() {
    	model.refreshTotals();
		ManualLoadPattern lp = (ManualLoadPattern)ri.getLoadPattern();
    	List loadPlan = lp.getLoadPlan();
    	// At least one change plus a terminal change are needed.
    	if(loadPlan.size() < 2) {
    		return ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualLoadEditor.str.1");
    	}
    	// Make sure there is more then zero instances for the duration of the test
		// The lowest point cannot be the last since it is the terminal point
    	for(int i=0; i<loadPlan.size()-1; i++) {
    		LoadChange lc = (LoadChange)loadPlan.get(i);
    		if(lc.getInstancesRunning() < 1) {
    			return ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualLoadEditor.str.2",i+1);
    		}
    	}
    	return null;
    }
    
    public boolean isTablePanel() {
    	return true;
    }

    /** Save the current list in the object so we can pick it up later */
    public void save() {
    	// Kept so the next run document switching to a manual load starts from this plan.
    	last = (ManualLoadPattern)ri.getLoadPattern();
    }

}
