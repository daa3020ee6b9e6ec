/*
 * Read-only table model over a list of LoggedMessage entries, with logger, level and message
 * columns. setLogMessages swaps the list and notifies listeners, and every column reports String
 * as its class.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.LoggedMessage;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class LogMessageTableModel extends AbstractTableModel {

    /**
     * The order here must match LOGGER_COL, LEVEL_COL and MSG_COL, and LogMessagesPanel compares
     * header text against these names.
     */
    static String[] COL_NAMES = { 
	    ModuleCore.resources.get("autogen.lisaint.ui.LogMessageTableModel.str.0"),
	    ModuleCore.resources.get("autogen.lisaint.ui.LogMessageTableModel.str.1"),
	    ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.7")
    };

    final static int LOGGER_COL = 0;

    final static int LEVEL_COL = 1;
    final static int MSG_COL = 2;
    private List logs = Collections.emptyList();

    public LogMessageTableModel() {

    }

    public void setLogMessages(List logs) {
	this.logs = logs;
	fireTableDataChanged();
    }

    public int getRowCount() {
	return logs.size();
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
     * Any column other than 0 or 1 falls through to the message. A bad row index or an element
     * that is not a LoggedMessage yields an empty string instead of an exception.
     */
    public Object getValueAt(int row, int col) {
	try {
	    LoggedMessage log = (LoggedMessage) logs.get(row);
	    switch (col) {
	    case LOGGER_COL:
		return log.getLogger();
	    case LEVEL_COL:
		return log.getLevel();
	    default:
		return log.getMessage();
	    }
	} catch (Exception ex) {
	    return "";
	}
    }
    
    public void setValueAt(Object aValue, int row, int col) {
    }
}
