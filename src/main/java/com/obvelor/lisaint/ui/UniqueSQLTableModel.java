/*
 * Presents a list of UniqueSql records as a read-only Swing table with seven columns.
 * setUniqueSQLs swaps in the list and fires a data-changed event, after which the JTable asks for
 * the row count, column names, column types and each cell through getValueAt. The COL_NAMES array,
 * the COL_TYPES array and the *_COL index constants all share one column order, so they must be
 * changed together.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.UniqueSql;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for unique jdbc callouts
 * 
 */
class UniqueSQLTableModel extends AbstractTableModel {

    /**
     * Header text is looked up from resources when the class loads, and entry i must match the
     * *_COL constant whose value is i.
     */
    static String[] COL_NAMES = {
		ModuleCore.resources.get("autogen.lisaint.ui.UniqueSQLTableModel.str.0"),
		ModuleCore.resources.get("autogen.lisaint.ui.SQLTableModel.str.0"),
		ModuleCore.resources.get("autogen.lisaint.ui.UniqueSQLTableModel.str.1"),
		ModuleCore.resources.get("autogen.lisaint.ui.UniqueSQLTableModel.str.2"),
		ModuleCore.resources.get("autogen.lisaint.ui.UniqueSQLTableModel.str.3"),
		ModuleCore.resources.get("autogen.lisaint.ui.UniqueSQLTableModel.str.4"),
		ModuleCore.resources.get("autogen.lisaint.ui.SQLTableModel.str.2")
    };
    static Class[] COL_TYPES = {
	String.class,
	String.class,
	Integer.class,
	Long.class,
	Long.class,
	Integer.class,
	Boolean.class
    };

    static final int ID_COL = 0;
    static final int SQL_COL = 1;
    static final int NUM_COL = 2;
    static final int AVG_COL = 3;
    static final int TOTAL_COL = 4;
    static final int BATCH_COL = 5;
    static final int PREPARED_COL = 6;

    /**
     * The list starts empty, so the table has zero rows until setUniqueSQLs is called. The list
     * passed in later is kept by reference and must not be null, because getRowCount calls size on
     * it.
     */
    private List usqls = Collections.emptyList();

    public UniqueSQLTableModel() {
    }

    public void setUniqueSQLs(List sqls) {
	usqls = sqls;
	fireTableDataChanged();
    }

    public List getUniqueSQLs() {
	return usqls;
    }

    public int getRowCount() {
	return usqls.size();
    }

    public int getColumnCount() {
	return COL_NAMES.length;
    }

    public Class getColumnClass(int col) {
	return COL_TYPES[col];
    }

    public boolean isCellEditable(int row, int col) {
	return false;
    }

    public String getColumnName(int col) {
	return COL_NAMES[col];
    }

    /**
     * Any exception, such as a row past the end or an element that is not a UniqueSql, yields an
     * empty string. A column outside the seven cases also yields an empty string.
     */
    public Object getValueAt(int row, int col) {
	try {
	    UniqueSql usql = (UniqueSql) usqls.get(row);
	    switch (col) {
		case ID_COL:
		    return usql.getId();
		case SQL_COL:
		    return usql.getSql();
		case BATCH_COL:
		    return new Integer(usql.getBatchCount());
		case PREPARED_COL:
		    return usql.isPreparedStatement();
		case NUM_COL:
		    return new Integer(usql.getNumInvocations());
		case AVG_COL:
		    return new Long(usql.getAverageExecMillis());
		case TOTAL_COL:
		    return new Long(usql.getTotalExecMillis());
	    }
	}
		catch (Exception e) {
	    // suppressing exceptions and just returning an empty string
	}
	return "";
    }

    public void setValueAt(Object value, int row, int col) {
	// not editable
    }

}
