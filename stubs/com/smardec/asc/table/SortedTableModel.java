/*
 * Stand-in for the third-party Smardec "asc" table helper, which no package registry serves.
 * A small working replacement written from this project's callers: a table model that shows the
 * rows of another model and maps view rows back to the wrapped model's rows (no caller sorts).
 */
package com.smardec.asc.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortedTableModel extends AbstractTableModel implements TableModelListener {
    private final TableModel model;
    private final List<Integer> rows = new ArrayList<Integer>();

    public SortedTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(this);
        reindex();
    }

    /** The model whose rows this one shows. */
    public TableModel getModel() {
        return model;
    }

    /** Maps a row of this model to the row of the wrapped model; -1 stays -1. */
    public int getRealRowIndex(int row) {
        if (row < 0 || row >= rows.size()) {
            return row;
        }
        return rows.get(row);
    }

    private void reindex() {
        rows.clear();
        for (int i = 0; i < model.getRowCount(); i++) {
            rows.add(i);
        }
    }

    public void tableChanged(TableModelEvent e) {
        reindex();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(getRealRowIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(getRealRowIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, getRealRowIndex(row), column);
    }
}
