/*
 * Wraps an existing cell renderer and sets the "html.disable" client property on each JComponent
 * it returns, which keeps Swing from rendering HTML in that component. installInTable wraps the
 * renderer of each chosen column. A column without its own renderer first gets the table's default
 * renderer for its model class.
 */
package com.obvelor.util.swing;

import java.awt.Component;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows cell values that start with "&lt;html&gt;" as plain text rather than rendering the markup.
 */
public class NonHTMLTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * When null, this object's own DefaultTableCellRenderer behaviour renders the cell.
     */
    private final TableCellRenderer delegate;

    public NonHTMLTableCellRenderer(TableCellRenderer delegate) {
        this.delegate = delegate;
    }

    /**
     * Every column of the table.
     */
    public static void installInTable(JTable table) {
        installInTable(table, null);
    }

    /**
     * The columns whose header is one of the names (every column when names is null).
     */
    public static void installInTable(JTable table, List<?> columnNames) {
        for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements();) {
            TableColumn tc = e.nextElement();
            // Headers are compared as strings, so a list of names matches header values by their
            // text.
            if (columnNames != null && !columnNames.contains(String.valueOf(tc.getHeaderValue())))
                continue;
            TableCellRenderer r = tc.getCellRenderer();
            // The default renderer is looked up once at install time and fixed on the column.
            if (r == null)
                r = table.getDefaultRenderer(table.getModel().getColumnClass(tc.getModelIndex()));
            // Already-wrapped renderers are skipped, so installing twice does not stack wrappers.
            if (!(r instanceof NonHTMLTableCellRenderer))
                tc.setCellRenderer(new NonHTMLTableCellRenderer(r));
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Component c = delegate != null
                ? delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
                : super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The property goes on the component the delegate returns; a component that is not a
        // JComponent is returned unchanged.
        if (c instanceof JComponent)
            ((JComponent) c).putClientProperty("html.disable", Boolean.TRUE);
        return c;
    }
}
