/*
 * Stand-in for the third-party Smardec "asc" table helper, which no package registry serves.
 * A small working replacement written from this project's callers: a table model that shows the
 * rows of another model in sorted order and maps view rows back to the wrapped model's rows.
 */
package com.smardec.asc.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortedTableModel extends AbstractTableModel implements TableModelListener {
    private final TableModel model;
    private final List<Integer> rows = new ArrayList<Integer>();
    private int sortColumn = -1;
    private boolean ascending = true;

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

    /** Sorts the rows by the values of one column; a second call on the same column reverses. */
    public void sortByColumn(int column) {
        ascending = column == sortColumn ? !ascending : true;
        sortColumn = column;
        reindex();
        fireTableDataChanged();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void reindex() {
        rows.clear();
        for (int i = 0; i < model.getRowCount(); i++) {
            rows.add(i);
        }
        if (sortColumn < 0 || sortColumn >= model.getColumnCount()) {
            return;
        }
        Comparator<Integer> byValue = new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                Object va = model.getValueAt(a, sortColumn);
                Object vb = model.getValueAt(b, sortColumn);
                if (va == null || vb == null) {
                    return va == vb ? 0 : (va == null ? -1 : 1);
                }
                if (va instanceof Comparable && va.getClass().isInstance(vb)) {
                    return ((Comparable) va).compareTo(vb);
                }
                return va.toString().compareToIgnoreCase(vb.toString());
            }
        };
        Collections.sort(rows, ascending ? byValue : Collections.reverseOrder(byValue));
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
