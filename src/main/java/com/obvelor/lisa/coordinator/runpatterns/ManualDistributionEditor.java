package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.apache.commons.logging.Log;

/**
 * Hands on swing elements editor for everything to do with the manual distribution
 */
public class ManualDistributionEditor extends RunDocEditorPanel {
	
	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	protected static Log cat = DistributionPattern.cat;

	private static ManualDistribution last;

	private SimulatorTableModel model = null;

	private BrandedTable table = null;

	private RunInfo ri = null;

	private String lastTR = null;

	public ManualDistributionEditor() {
		setup();
	}

	private void setup() {
		setLayout(new BorderLayout(0, 0));

		// create model
		model = new SimulatorTableModel();

		// create gui
		table = new BrandedTable(model, model, true,
				ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualDistributionEditor.str.0"));

		// when the table becomes focused, recheck current testregistry
		// to see if sim drop down needs to change. This is needed because focus
		// can be stolen by tab change or dialog edit.
		table.getTable().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// The returned name is not stored back into lastTR, so each focus gain rebuilds
				// the editor.
				setupSimColDropDown(lastTR, table.getTable());
			}
		});

		// do a manual init as no focus change may occur in some conditions.
		setupSimColDropDown(lastTR, table.getTable());

		// setup table
		add(table, BorderLayout.CENTER);
	}

	/**
	 * Check if testregistry has changed, & if it has, then refill the combobox editor with up to date sim names.
	 */
	static String setupSimColDropDown(String lastTR, JTable table) {
		String tr = StrUtil.safeString(TestAdmin.getTestRegistryName());
		// ignore if the testregistry hasnt changed
		if (lastTR != null && lastTR.equals(tr)) {
			return lastTR;
		}

		// if it has changed then fill up to date update a dropdown for the tablecell editor that will hold sim names
		JComboBox combo = setupSimulatorDropDown();
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(combo));
		// changes the row heights depending on the component's height in a cell
		table.setRowHeight(table.getRowMargin() + (int) combo.getPreferredSize().getHeight());

		return tr;
	}

	/**
	 * Get list of registered simulators from current TestRegistry.
	 */
	private static JComboBox<SimulatorInfo> setupSimulatorDropDown() {
		try {
			TestRegistry tr = TestAdmin.getTestRegistry();
			Map<String, SimulatorServer> ht;

			if (tr != null) {
				// get simulator hash table from test registry server.
				ht = tr.getSimulators(null);
			} else {
				// in case there is no registry server, provide an empty dummy
				// hash table
				ht = new Hashtable<>();
			}

			List<IResource> simResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR);

			// build arraylist of simulator names
			ArrayList<SimulatorInfo> al = new ArrayList<>();
			// add the default sims - local and auto
			al.add(new SimulatorInfo("local", Integer.valueOf(0), "local"));
			al.add(new SimulatorInfo("auto", Integer.valueOf(0), "auto"));
			for (String s : ht.keySet()) {
				SimulatorServer ss = ht.get(s);

				// add to arraylist result for authorized simulators only.
				if (LisaSecurityManager.isResourceAuthorized(ss.getServiceName().getName(), ss.getLabName(), simResources)) {
					al.add(new SimulatorInfo(s, Integer.valueOf(0), ss.getServiceName().getName() + "@" + ss.getLabName()));
				}
			}

			// convert arraylist to array to be used in JComboBox.
			SimulatorInfo[] names = new SimulatorInfo[al.size()];
			names = al.toArray(names);
			JComboBox<SimulatorInfo> dd = new JComboBox<SimulatorInfo>(names);
			// Editable, so a name not in the list can still be typed.
			dd.setEditable(true);

			return dd;
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("editor.rundocsim.badreadsims") + " " + ex.toString(), ex);

			// for testEditor where no testRegistry is available, or anything
			// else goes wrong.
			JComboBox<SimulatorInfo> combo = new JComboBox<SimulatorInfo>();
			combo.setEditable(true);
			return combo;
		}
	}

	/** RunDoc has been opened, and tab in vision. Needs to be prepare to edit the passed in run info */
	public void setRunInfo(RunInfo ri) {
		this.ri = ri;
		// If the distribution pattern is not manual, then take a copy of the last one (if there is one) or set a new manual distribution
		if (!(ri.getDistributionPattern() instanceof ManualDistribution)) {
			try {
				// Reuses a clone of the last manual distribution so the previous setup carries
				// over between run documents.
				ri.setDistributionPattern(last == null ? new ManualDistribution() : last.clone());
			} catch (CloneNotSupportedException e) {
				// fall back to a fresh manual distribution
				ri.setDistributionPattern(new ManualDistribution());
			}
		}

		ManualDistribution md = (ManualDistribution) ri.getDistributionPattern();
		// An empty plan is seeded with one local simulator sized to the load pattern's
		// steady-state count; with no steady state it stays empty.
		if (md.getBasePlan().size() == 0) {
			// seed it with a local run of initial instances on the load patern(if any)
			LoadPattern lp = ri.getLoadPattern();
			int ss = lp.getSteadStateInstances();
			if (ss > 0) {
				md.addSimulator("local", new Integer(ss), "local");
			}
		}
		// Remembered for the next run document that switches to a manual distribution.
		last = md;
	}

	/** Display the content of the object we were set with. Tell the observers of the table model to recalc their views */
	public void display() {
		ManualDistribution md = (ManualDistribution) ri.getDistributionPattern();
		model.setRowData(md.getBasePlan());
	}

	/** Implement this to make sure everything is ok */
	public String validateEditor() {
		if (model.getRowCount() == 0)
			return ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualDistributionEditor.str.1");
		return null;
	}

	/** Warn if the distribution does not fit the load pattern's instance count */
	public void save() {
		LoadPattern lp = ri.getLoadPattern();
		int ss = lp.getSteadStateInstances();
		// A count below one means the load pattern cannot give its steady state, so only a general
		// warning is possible.
		if (ss < 1) {
			cat.warn("The load pattern you are using may not be compatible with a fixed-capacity distribution pattern.");
		} else {
			ManualDistribution md = (ManualDistribution) ri.getDistributionPattern();
			int total = countUpInstances(md.getBasePlan());
			// A mismatch is only logged; save still goes ahead.
			if (total != ss) {
				cat.warn("Please confirm that your load pattern's instance count matches the total here (" + total + ")");
			}
		}
	}

	/** how many do we have in total? */
	static int countUpInstances(List basePlan) {
		int total = 0;
		Iterator i = basePlan.iterator();
		while (i.hasNext()) {
			SimulatorInfo simi = (SimulatorInfo) i.next();
			total += simi.getInstances().intValue();
		}
		return total;
	}

	/** Finally, the name of it */
	public String toString() {
		return ModuleCore.resources.get("autogen.coordinator.runpatterns.ManualDistributionEditor.str.2");
	}

}
