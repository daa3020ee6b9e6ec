package com.obvelor.lisa.resultset;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jdbc.JDBCResultSetCache;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TableModel that can represent a ResultSetCache.
 * 
 */
public class ResultSetTableModel extends AbstractTableModel {

	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.resultset.ResultSetTableModel");

	/**
	 * Null means no data; every accessor below then reports an empty table instead of failing.
	 */
	private ResultSetCache rsc = null;

	/**
	 * ctor
	 */
	public ResultSetTableModel() {
		super();
	}

	/**
	 * ctor
	 */
	public ResultSetTableModel(ResultSetCache rsc) {
		this.rsc = rsc;
	}

	/**
	 * Set resultset and refresh
	 * 
	 * @param jdbcResultSet
	 */
	public void setResultSet(JDBCResultSetCache jdbcResultSet) {
		// Replacing the data fires a full change event so attached tables repaint with the new
		// rows and columns.
		rsc = jdbcResultSet;
		refresh();
	}

	/**
	 * get the result set cache
	 * 
	 * @return resultset cache
	 */
	public ResultSetCache getResultSet() {
		return rsc;
	}

	/**
	 * refresh the model data
	 */
	public void refresh() {
		fireTableDataChanged();
	}

	/**
	 * Returns a List representing the current row based on the row indicated by
	 * the given JTable view
	 * 
	 * @param curOfThisView
	 * @return the selected row, or null if there is no result set
	 */
	public List getCurrentRow(JTable curOfThisView) {
		if (rsc == null)
			return null;
		// With no selection getSelectedRow returns -1, and that index is passed straight to the
		// cache.
		int row = curOfThisView.getSelectedRow();
		return rsc.getRow(row);
	}

	/**
	 * see AbstractTableModel
	 */
	@Override
	public int getRowCount() {
		if (rsc == null)
			return 0;
		return rsc.getRowCount();
	}

	/**
	 * see AbstractTableModel
	 */
	@Override
	public int getColumnCount() {
		if (rsc == null)
			return 0;
		return rsc.getColumnCount();
	}

	/**
	 * see AbstractTableModel
	 */
	@Override
	public Class getColumnClass(int col) {
		// Every column is declared String, so the table uses the default string renderer and
		// editor.
		return String.class;
	}

	/**
	 * see AbstractTableModel
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rsc == null)
			return "";
		List row = rsc.getRow(rowIndex);
		// An absent or empty row shows blanks rather than raising an error for each cell.
		return (row == null || row.isEmpty()) ? "" : row.get(columnIndex);
	}

	/**
	 * see AbstractTableModel
	 */
	@Override
	public String getColumnName(int col) {
		try {
			if (rsc == null)
				return "";
			return rsc.getColumnNameFromIdx(col);
		} catch (Exception ex) {
			// no name, but don't hold up the show
			return ModuleLegacy.resources.get("rset.ressettblm.naMsg", new String[0]);
		}
	}
}
