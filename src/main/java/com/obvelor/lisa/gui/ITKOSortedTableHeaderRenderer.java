package com.obvelor.lisa.gui;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that shows the sort direction of the column the table is sorted by, drawing the
 * header itself with a delegate renderer (by default the header's own).
 */
public class ITKOSortedTableHeaderRenderer implements TableCellRenderer {

    private final JTable table;
    private TableCellRenderer delegateRenderer;

    /**
     * @param table the table whose header this renders
     */
    public ITKOSortedTableHeaderRenderer(JTable table) {
        this.table = table;
        // A table with no header yet gives no delegate here; rendering then falls back to the
        // header's default renderer each time a cell is drawn.
        this.delegateRenderer = table.getTableHeader() == null ? null : table.getTableHeader().getDefaultRenderer();
    }

    public TableCellRenderer getDelegateRenderer() {
        return delegateRenderer;
    }

    public void setDelegateRenderer(TableCellRenderer delegateRenderer) {
        this.delegateRenderer = delegateRenderer;
    }

    public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        TableCellRenderer delegate = delegateRenderer;
        if (delegate == null) {
            delegate = t.getTableHeader().getDefaultRenderer();
        }
        // The delegate draws the header cell. Only a JLabel result gets a sort arrow; any other
        // component is returned unchanged.
        Component c = delegate.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            Icon sortIcon = getSortIcon(column);
            if (sortIcon != null) {
                label.setIcon(sortIcon);
                // LEADING puts the text before the icon, so the arrow follows the column title.
                label.setHorizontalTextPosition(JLabel.LEADING);
            }
        }
        return c;
    }

    /**
     * @return the arrow of the column when the table is sorted by it, else <code>null</code>
     */
    private Icon getSortIcon(int viewColumn) {
        RowSorter<?> sorter = table.getRowSorter();
        if (sorter == null || viewColumn < 0) {
            return null;
        }
        // Sort keys hold model indices, so the view column must be converted first or a moved
        // column would show the wrong arrow.
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
        // Only the primary sort key gets an arrow; columns sorted second or later show none.
        if (keys.isEmpty() || keys.get(0).getColumn() != modelColumn) {
            return null;
        }
        SortOrder order = keys.get(0).getSortOrder();
        if (order == SortOrder.ASCENDING) {
            return UIManager.getIcon("Table.ascendingSortIcon");
        }
        if (order == SortOrder.DESCENDING) {
            return UIManager.getIcon("Table.descendingSortIcon");
        }
        // UNSORTED gets no icon.
        return null;
    }
}
