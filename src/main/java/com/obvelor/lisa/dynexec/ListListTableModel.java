package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * More or less like DynExecListTableModel, but
 * instead of being a true TableModel holding onto and interacting
 * with an entire object model, we extend AbstractTableModel and
 *  expect our caller to translate things in 2D lists.
 */
public abstract class ListListTableModel 
    extends AbstractTableModel 
    implements BrandedTableHandler {

    /**
     * A list of lists. Each nested list contains entries (columns)
     * in the list.
     */
    protected List rows;

    /**
     * List of column headers. Must be of type String
     */
    protected List columns;

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ListListTableModel");

    boolean editable = true; 

    public ListListTableModel() {
        setRowData(new ArrayList());
        setColumnHeaders(new ArrayList());
    }

    /**
     * Rows are set before columns, so the data event fires while columns may still be null.
     */
    public ListListTableModel(List columns, List rows) {
        setRowData(rows);
        setColumnHeaders(columns);
    }
    
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * List of lists. Nested lists are Strings
     */
    public void setRowData(List rows) {
        this.rows = rows;
        refresh();
    }

    /**
     * List of Strings
     */
    public void setColumnHeaders(List columns) {
        this.columns = columns;
        this.fireTableStructureChanged();
    }

    public List getRowData() {
        return this.rows;
    }

    /**
     * Causes the entire display of data to be refreshed.
     */
    public void refresh() {
        fireTableDataChanged();
    }

    /**
     * We expect the table - this - to only allow single rows to be selected
     * and we return the actual indexed value is the rows collection that
     * corresponds to the currently selected row (cached in the JTable). We'll
     * let the caller manage all the casting necessary. If no row is currently
     * selected, null is returned.
     */
    public Object getCurrentRow(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        if(row < 0) return null; // nothing selected
        return rows.get(row);
    }
    
    /*
     *  ---------------------- implements TableModel ----------------------
     */
    public int getRowCount() {
        return rows.size();
    }
    public int getColumnCount() {
        return columns.size();
    }
    private void setCurRowInView(JTable t, int row) {
        // Clamps into range; on an empty table row becomes -1 and the selection call receives -1.
        if(row < 0) {row = 0;}
        if(row > getRowCount() - 1) {row = getRowCount() - 1;}
        t.setEditingRow(row);
        t.setRowSelectionInterval(row, row);
    }

    public void delRow(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        if (row > -1) {
            delRow(row);
        }
        // Deleting the last row leaves the index one past the end, so select the new last row
        // instead; row 3 of 4 becomes row 2.
        if (row == getRowCount()) {
            row--;
        }
        // Also covers no selection and a table left empty.
        if (row < 0) {
            return;
        }
        setCurRowInView(curOfThisView, row);
    }
    public void delRow(int row) {
        rows.remove(row);
        fireTableDataChanged();
    }
    public void moveRowUp(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        moveRowUp(row);
        // Called even when no move happened, so row 0 stays selected through the clamp.
        setCurRowInView(curOfThisView, row - 1);
    }
    public void moveRowUp(int row) {
        // -1 means no selection; row 0 has nothing above it.
        if(row == -1) return;
        if(row == 0) return;
        Object o = rows.get(row);
        rows.remove(row);
        rows.add(row - 1, o);
        fireTableDataChanged();
    }
    public void moveRowDown(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        moveRowDown(row);
        setCurRowInView(curOfThisView, row + 1);
    }
    public void moveRowDown(int row) {
        if(row == -1) return;
        // The last row has nothing below it.
        if(row == (rows.size() - 1)) return;
        Object o = rows.get(row);
        rows.remove(row);
        rows.add(row + 1, o);
        fireTableDataChanged();
    }
    
    public Class getColumnClass(int col) {
        return String.class;
    }
    public boolean isCellEditable(int row, int col) {
        return editable;
    }
    public String getColumnName(int col) {
        try {
            return (String) columns.get(col);
        } catch (Exception ex) {
            return ModuleLegacy.resources.get("dynexec.lltm.naMsg");
        }
    }
}
