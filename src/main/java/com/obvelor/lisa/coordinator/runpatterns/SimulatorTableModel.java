/*
 * Two-column table model over a list of SimulatorInfo rows: column 0 shows a simulator's UI name
 * and column 1 its instance count. The column 1 header can be replaced through valueColumnName.
 * setValueAt renames a simulator or sets its count, rejecting counts below 1 by logging rather
 * than throwing, and then fires a cell update. The methods that take a JTable first commit any
 * cell edit in progress so the pending value lands before rows change. New rows default to a
 * simulator named "local" with 1 instance.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.lisa.simulator.SimulatorInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** table model for the <code>SimulatorInfo</code> objects on the run editor */
public class SimulatorTableModel extends ListListTableModel {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.runpatterns.SimulatorTableModel");

    private String valueColumnName = null;

    /**
     * Starts with an empty row list.
     */
    public SimulatorTableModel() {
	this(new ArrayList());
    }

    public SimulatorTableModel(List rows) {
	super();

	ArrayList l = new ArrayList();
	l.add(ModuleLegacy.resources.get("editor.rundocsim.simname"));
	l.add(ModuleLegacy.resources.get("editor.rundocsim.instances"));
	setColumnHeaders(l);

	setRowData(rows);
    }

    public String getValueColumnName() {
	return valueColumnName;
    }

    /**
     * <p>
     * Use this to set the column 1 name when the data in the column can mean
     * different things in different contexts (percent/instances).
     * </p>
     */
    public void setValueColumnName(String valueColumnName) {
	this.valueColumnName = valueColumnName;
    }

    @Override
    public String getColumnName(int col) {
	// The custom header applies only to column 1 and only once set; otherwise the superclass
	// header is used.
	if (col == 1 && valueColumnName != null)
	    return valueColumnName;
	else
	    return super.getColumnName(col);
    }

    /**
     * <p>
     * Add a row with the given <code>SimulatorInfo</code> to the given table
     * model and the table displaying it.
     * </p>
     */
    public void addRow(JTable updateThisView, SimulatorInfo s) {
	addRow(s);
	updateThisView.setEditingRow(getRowCount());
	// Selects the new last row; with 3 rows after the add, index 2 is selected.
	updateThisView.setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
    }

    @Override
    public void addRow(JTable toThisView) {
	// Commits the value being typed so it is not lost when the table changes.
	TableCellEditor tce = toThisView.getCellEditor();
	if (tce != null)
	    tce.stopCellEditing(); // commit pending work
	addRow(toThisView, new SimulatorInfo("local", new Integer(1), "local"));
    }

    /**
     * <p>
     * Add a row with the given <code>SimulatorInfo</code> object.
     * </p>
     */
    public void addRow(SimulatorInfo t) {
	// A null simulator is replaced by a "local" one with 1 instance.
	if (t == null) {
	    t = new SimulatorInfo("local", new Integer(1), "local");
	}
	rows.add(t);
	fireTableDataChanged();
    }

    @Override
    public void delRow(JTable curOfThisView) {
	TableCellEditor tce = curOfThisView.getCellEditor();
	if (tce != null)
	    tce.stopCellEditing(); // commit pending work
	super.delRow(curOfThisView);
    }

    public Object getValueAt(int row, int col) {
	// Any column past 1 shows an empty string.
	SimulatorInfo sim = (SimulatorInfo) rows.get(row);
	if (col == 0) {
	    return sim.getUIName();
	} else if (col == 1) {
	    return sim.getInstances();
	}
	return "";
    }

    public void setValueAt(Object aValue, int row, int col) {
	SimulatorInfo sim = (SimulatorInfo) rows.get(row);
	if (col == 0) {
	    // A SimulatorInfo value copies both its short name and full name onto the row.
	    if (aValue instanceof SimulatorInfo) {
		SimulatorInfo simInfoValue = (SimulatorInfo) aValue;
		sim.setShortName(simInfoValue.getShortName());
		sim.setName(simInfoValue.getName());
	    } else {
		// A string equal to the current UI name is ignored. Otherwise, as long as
		// isValueInSelections returns false, the short name takes the whole string and the name
		// takes the part before "@": "sim1@host" gives short name "sim1@host" and name "sim1".
		String strVal = (String) aValue;
		if (!sim.getUIName().equals(strVal)) {
		    boolean bFound = isValueInSelections(sim, strVal);
		    if (!bFound) {
			sim.setShortName(strVal);
			int pos = strVal.indexOf("@");
			if (pos != -1)
			    strVal = strVal.substring(0, pos);
			sim.setName(strVal);
		    }
		}
	    }
	} else if (col == 1) {
	    Integer i;
	    try {
		// A value below 1 or a non-integer string is caught below and only logged, so the row
		// keeps its old count. For example, "2.5" gets the decimal message and "0" gets the
		// general one.
		if (aValue instanceof Integer) {
		    i = (Integer) aValue;
		    if (i.intValue() < 1)
			throw new Exception("<1");
		    sim.setInstances(i);
		} else {
		    i = new Integer(aValue.toString());
		    if (i.intValue() < 1)
			throw new Exception("<1");
		    sim.setInstances(i);
		}
	    } catch (Exception ex) {
		if (aValue.toString().indexOf('.') > -1) {
		    cat.error("Please provide a whole number (no decimal)");
		} else {
		    cat.error("The value you entered is not valid.  You should provide a whole number");
		}
	    }
	}
	// Fired even when a value was rejected, so the view redraws the cell with its stored value.
	fireTableCellUpdated(row, col);
    }

    public void dblClick(JTable onTable, int row, int col) {
	// does nothing
    }

    /**
     * Returning false means every changed name string is applied; a subclass can override this to
     * match names against known choices.
     */
    public boolean isValueInSelections(SimulatorInfo sim, String aValue) {
	return false;
    }

}
