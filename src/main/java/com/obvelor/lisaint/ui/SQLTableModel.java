/*
 * Read-only table model over a list of logged SQL statements, one row per statement. Its columns
 * hold the SQL text, elapsed milliseconds, whether the statement was prepared, and connection
 * info. The whole list is replaced through setSQLs, which notifies listeners. buildRes renders a
 * statement's logged result-set rows as newline-separated text for a detail view.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.LoggedResultSet;
import com.obvelor.lisaint.LoggedSql;
import com.obvelor.util.StrUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class SQLTableModel extends AbstractTableModel {
	
	@NonNls
	static String [] COL_NAMES = {
			ModuleCore.resources.get("autogen.lisaint.ui.SQLTableModel.str.0"),	
			ModuleCore.resources.get("autogen.lisaint.ui.SQLTableModel.str.1"),
			ModuleCore.resources.get("autogen.lisaint.ui.SQLTableModel.str.2"),
			"Connection"};
	/**
	 * Types line up with COL_NAMES by index. JTable's default renderers use them, so the Boolean
	 * column shows as a check box.
	 */
	static Class [] COL_TYPES = {
			String.class,
			Long.class,
			Boolean.class,
			String.class};

	static final int SQL_COL = 0;
	static final int EXEC_COL = 1;	
	static final int PREPARED_COL = 2;
	static final int CONN_COL = 3;
	
	/**
	 * Starts empty, so the row count is 0 before any setSQLs.
	 */
	private List sqls = Collections.EMPTY_LIST;

	public SQLTableModel() {
		super();
	}
	
	/**
	 * Keeps the given list itself rather than a copy; changing it later without calling this again
	 * leaves the table stale.
	 */
	public void setSQLs(List usqls) {
		this.sqls = usqls;
		fireTableDataChanged();
	}
	
	public List getSQLs() { return sqls; }

	public int getRowCount() { return sqls.size(); }

	public int getColumnCount() { return COL_NAMES.length; }

	public Class getColumnClass(int col) { return COL_TYPES[col]; }

	public void setValueAt(Object aValue, int row, int col)  {
		// nothing
	}

	public boolean isCellEditable(int row, int col) { return false; }

	public String getColumnName(int col) { return COL_NAMES[col]; }

	/**
	 * Any exception, such as a bad row index or an element that is not a LoggedSql, yields an
	 * empty string instead of propagating.
	 */
	public Object getValueAt(int row, int col) {
		try {
			LoggedSql sql = (LoggedSql)sqls.get(row);
			switch(col) {
				case PREPARED_COL:
					String prep = sql.getPrepared();
					// A statement counts as prepared when its prepared text is non-empty.
					return (StrUtil.isEmpty(prep)) ? Boolean.FALSE : Boolean.TRUE;
				case SQL_COL:
					return sql.getSQL();
				case EXEC_COL:
					return new Long(sql.getElapsedMs());
				case CONN_COL:
					return sql.getConnectionInfo();					
				default:
					return "";
			}
		} catch(Exception ex) {
			return "";
		}
	}
	
	/**
	 * Returns a fixed message when there are no result sets. Otherwise it appends every row of
	 * every set, each followed by a newline, and skips sets whose row list is null. Example: sets
	 * with rows [a, b] and [c] give "a\nb\nc\n".
	 */
	protected String buildRes(LoggedSql sql) {
		List rs = sql.getLoggedResultSets();
		if(rs == null || rs.size() == 0) return ModuleCore.resources.get("autogen.lisaint.ui.SQLTableModel.str.3");
				
		// The initial capacity of 40 chars per set is only a starting size; the buffer grows as
		// needed.
		StringBuffer sb = new StringBuffer(rs.size() * 40);
		Iterator i = rs.iterator();
		while(i.hasNext()) {
			LoggedResultSet lrs = (LoggedResultSet)i.next();
			List loggedRows = lrs.getRows();
			if(loggedRows == null) continue;
			for (Iterator li = loggedRows.iterator(); li.hasNext();) {
				String s = (String)li.next();
				sb.append(s);
				sb.append("\n"); //$NON-NLS-1$
			}				
		}		
		return sb.toString();
	}
}
