package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.LisaEventInfo;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table over the events a component recorded. The long description comes first, since
 * the panel shows column 0 of the selected row in its detail viewer.
 */
class LisaIntEventsTableModel extends AbstractTableModel {

    /**
     * The order must match LONG_COL and ID_COL. Any other column index shows the short
     * description.
     */
    static String[] COL_NAMES = {
	    ModuleCore.resources.get("autogen.lisaint.ui.LisaIntEventsTableModel.str.0"),
	    ModuleCore.resources.get("autogen.lisaint.ui.LisaIntEventsTableModel.str.1"),
	    ModuleCore.resources.get("autogen.lisaint.ui.LisaIntEventsTableModel.str.2")
    };

    final static int LONG_COL = 0;
    final static int ID_COL = 1;

    private List events = Collections.emptyList();

    public LisaIntEventsTableModel() {
    }

    /**
     * A null list shows as an empty table.
     */
    public void setLisaIntEvents(List events) {
	this.events = (events == null) ? Collections.emptyList() : events;
	fireTableDataChanged();
    }

    public int getRowCount() {
	return events.size();
    }

    public int getColumnCount() {
	return COL_NAMES.length;
    }

    public Class getColumnClass(int col) {
	return String.class;
    }

    public boolean isCellEditable(int row, int col) {
	return false;
    }

    public String getColumnName(int col) {
	return COL_NAMES[col];
    }

    /**
     * A bad row shows as an empty string instead of throwing.
     */
    public Object getValueAt(int row, int col) {
	try {
	    // The list is untyped. A row out of range, or an element of another class, ends in the
	    // empty string below.
	    LisaEventInfo ev = (LisaEventInfo) events.get(row);
	    switch (col) {
	    case LONG_COL:
		return ev.getLongDesc();
	    case ID_COL:
		return String.valueOf(ev.getEventID());
	    default:
		return ev.getShortDesc();
	    }
	} catch (Exception ex) {
	    return "";
	}
    }

    /**
     * Cells are never editable, so nothing is stored here.
     */
    public void setValueAt(Object aValue, int row, int col) {
    }
}
