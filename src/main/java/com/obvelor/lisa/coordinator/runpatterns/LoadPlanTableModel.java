package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.core.ModuleCore;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;

/**
 * Controls the modeling of all aspects of a manual load change table - other than just the row data which you can get anywhere.
 */
public class LoadPlanTableModel extends DefaultTableModel {

	static Log cat = LoadPattern.cat;

	private List loadPlan = new LinkedList();

	private static final int TIME_CHANGE_COL = 0;

	private static final int INST_CHANGE_COL = 1;

	private static final int TIME_RUNNING_COL = 2;

	private static final int INST_RUNNING_COL = 3;

	private static final String COLUMNS[] = {
			ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPlanTableModel.str.0"),
			ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPlanTableModel.str.1"), 
			ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPlanTableModel.str.2"),
			ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPlanTableModel.str.3") };

	private static final boolean COLUMNS_EDITABLE[] = { true, true, false, false };

	/** Set the load plan in the model and notify the listeners of the structure change */
	public void setLoadPlan(List loadPlan) {
		// The list is shared, not copied, so cell edits change the caller's load changes directly;
		// a null list shows as an empty table.
		this.loadPlan = loadPlan;
		fireTableStructureChanged();
	}

	/** Return the number of rows, one per load change */
	public int getRowCount() {
		if (loadPlan == null)
			return 0;
		return loadPlan.size();
	}

	/** Return the number of columns in the table model */
	public int getColumnCount() {
		return COLUMNS.length;
	}

	/** Return the titles for the columns */
	public String getColumnName(int i) {
		return COLUMNS[i];
	}

	/** All columns are shown as strings */
	public Class getColumnClass(int i) {
		return String.class;
	}

	/** First row cannot be edit for time change since it is always zero */
	public boolean isCellEditable(int row, int col) {
		// First row cannot be edit for time change since it is always zero
		if (row == 0 && col == TIME_CHANGE_COL) {
			return false;
		}

		// Only the two change columns are editable; the running columns are derived by
		// refreshTotals.
		return COLUMNS_EDITABLE[col];
	}

	/** Get the value at a row and column */
	public Object getValueAt(int row, int col) {
		// Row 0 always shows a time change of zero, whatever its stored value, because the first
		// change happens at the start of the run.
		if (row == 0 && col == TIME_CHANGE_COL) {
			return "0s";
		}

		LoadChange lc = (LoadChange) loadPlan.get(row);

		switch (col) {
		case TIME_CHANGE_COL:
			return LoadPatternEditor.secondsToString(lc.getTimeChange());
		case INST_CHANGE_COL:
			return new Integer(lc.getInstancesChange());
		case TIME_RUNNING_COL:
			return LoadPatternEditor.secondsToString(lc.getTimeRunning());
		case INST_RUNNING_COL:
			return new Integer(lc.getInstancesRunning());
		default:
			return "";
		}
	}

	public void setValueAt(Object o, int row, int col) {
		LoadChange lc = (LoadChange) loadPlan.get(row);
		boolean doupdate = false;
		Number v;
		switch (col) {
		case TIME_CHANGE_COL:
			// Zero is accepted only on the first row; every later row needs at least one second.
			v = validateTimeChange(o, row == 0);
			// An invalid entry is logged and dropped, leaving the old value in place.
			if (v == null)
				return;
			lc.setTimeChange(v.intValue());
			doupdate = true;
			break;
		case INST_CHANGE_COL:
			v = validateInstChange(o);
			if (v == null)
				return;
			lc.setInstancesChange(v.intValue());
			doupdate = true;
			break;
		default:
			break;
		}

		// Totals are recalculated later on the event thread, after the editor has finished this
		// edit, rather than inside setValueAt.
		if (doupdate) {
			// recalculate all the running totals
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshTotals();
				}
			});
		}
	}

	private Integer validateInstChange(Object o) {
		Integer v = getNum(o);
		if (v == null) {
			cat.info("This is not a valid number: " + o);
			return null;
		}
		return v;
	}

	private Long validateTimeChange(Object o, boolean first) {
		Long v = LoadPatternEditor.stringToSeconds(o.toString());
		if (v == null) {
			cat.info("This is not a valid number: " + o);
			return null;
		}
		if (!first && v < 1L) {
			cat.info("Times cannot be negative or zero");
			return null;
		}
		return v;
	}

	/**
	 * Accepts an Integer as is, or any object whose text parses as an integer; anything else,
	 * including null, gives null.
	 */
	private Integer getNum(Object o) {
		if (o instanceof Integer) {
			return (Integer) o;
		}

		try {
			return new Integer(o.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/** Recalculate all the showing table cell running totals */
	public void refreshTotals() {
		// Running values are prefix sums; changes of (0s,+10), (60s,+10), (3600s,-20) give running
		// times 0, 60, 3660 and instances 10, 20, 0.
		int time = 0;
		int instances = 0;
		for (int i = 0; i < loadPlan.size(); i++) {
			LoadChange lc = (LoadChange) loadPlan.get(i);
			time += lc.getTimeChange();
			instances += lc.getInstancesChange();
			lc.setTimeRunning(time);
			lc.setInstancesRunning(instances);
			fireTableCellUpdated(i, TIME_RUNNING_COL);
			fireTableCellUpdated(i, INST_RUNNING_COL);
		}
	}

	/** refresh all the running totals */
	public static void refreshRunningTotals(List loadPlan) {

		if (loadPlan == null)
			return;

		int time = 0;
		int instances = 0;
		for (int i = 0; i < loadPlan.size(); i++) {
			LoadChange lc = (LoadChange) loadPlan.get(i);
			time += lc.getTimeChange();
			instances += lc.getInstancesChange();
			lc.setTimeRunning(time);
			lc.setInstancesRunning(instances);
		}
	}
}
