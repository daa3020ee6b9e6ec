/*
 * Recolours the cells that a table's existing renderers produce, so that rows alternate between
 * two colour pairs. The install helpers wrap the default renderer of each listed type and each
 * column's own renderer in an instance. Each instance asks its delegate for the component, then
 * sets that component's background and foreground. A control, either passed in or found on the
 * table model, may supply colours per model cell, and a null from it falls back to the selection
 * colours or the stripe colours.
 */
package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Wraps a table's cell renderers so the rows alternate between two colours. A model (or a control
 * given) implementing IStripedTableCellRendererControl may colour single cells.
 */
public class StripedTableCellRenderer implements TableCellRenderer {

    /**
     * Only these column classes get a striped default renderer installed directly.
     */
    private static final Class<?>[] TYPES = { Object.class, String.class, Number.class, Double.class, Float.class,
            Integer.class, Long.class, Boolean.class, Date.class, Icon.class };

    private final TableCellRenderer delegate;
    private final Color evenBackground, evenForeground, oddBackground, oddForeground;
    private final IStripedTableCellRendererControl control;

    public StripedTableCellRenderer(TableCellRenderer delegate, Color evenBackground, Color evenForeground,
            Color oddBackground, Color oddForeground, IStripedTableCellRendererControl control) {
        // Unwrapping an already striped renderer means a second install replaces the colours
        // instead of stacking one wrapper inside another.
        this.delegate = delegate instanceof StripedTableCellRenderer ? ((StripedTableCellRenderer) delegate).delegate
                : delegate;
        this.evenBackground = evenBackground;
        this.evenForeground = evenForeground;
        this.oddBackground = oddBackground;
        this.oddForeground = oddForeground;
        this.control = control;
    }

    /**
     * Stripes the table with the look-and-feel's background and a slightly darker shade.
     */
    public static void installInTable(JTable table) {
        installInTable(table, null);
    }

    public static void installInTable(JTable table, IStripedTableCellRendererControl control) {
        Color bg = UIManager.getColor("Table.background");
        if (bg == null)
            bg = Color.white;
        Color fg = UIManager.getColor("Table.foreground");
        if (fg == null)
            fg = Color.black;
        Color alt = UIManager.getColor("Table.alternateRowColor");
        // Example: a white background of 255,255,255 gives 241,245,251, and Math.max keeps a dark
        // background's channels from going below zero, which Color would reject.
        if (alt == null)
            alt = new Color(Math.max(0, bg.getRed() - 14), Math.max(0, bg.getGreen() - 10), Math.max(0, bg.getBlue() - 4));
        install(table, bg, fg, alt, fg, control);
    }

    public static void installInTable(JTable table, Color evenBackground, Color evenForeground, Color oddBackground,
            Color oddForeground) {
        install(table, evenBackground, evenForeground, oddBackground, oddForeground, null);
    }

    private static void install(JTable table, Color eb, Color ef, Color ob, Color of,
            IStripedTableCellRendererControl control) {
        // An explicit control wins, and the model is consulted only when none is given.
        if (control == null && table.getModel() instanceof IStripedTableCellRendererControl)
            control = (IStripedTableCellRendererControl) table.getModel();
        for (Class<?> type : TYPES)
            table.setDefaultRenderer(type, new StripedTableCellRenderer(table.getDefaultRenderer(type), eb, ef, ob, of, control));
        for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements();) {
            TableColumn tc = e.nextElement();
            // A column without its own renderer already uses the wrapped defaults, so only
            // non-null column renderers are wrapped.
            if (tc.getCellRenderer() != null)
                tc.setCellRenderer(new StripedTableCellRenderer(tc.getCellRenderer(), eb, ef, ob, of, control));
        }
        table.repaint();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Stripes follow view rows, so they keep alternating after sorting, while the control is
        // asked with model indices; an index outside the table, such as -1, is passed through
        // unconverted.
        int mr = row, mc = column;
        if (row >= 0 && row < table.getRowCount())
            mr = table.convertRowIndexToModel(row);
        if (column >= 0 && column < table.getColumnCount())
            mc = table.convertColumnIndexToModel(column);
        // View row 0 counts as even, so the first visible row gets the even colours.
        boolean even = row % 2 == 0;
        Color bg, fg;
        if (isSelected) {
            bg = control == null ? null : control.getSelectedBackground(mr, mc);
            fg = control == null ? null : control.getSelectedForeground(mr, mc);
            // Selected cells ignore the stripe, and a null from the control means the table's own
            // selection colours.
            if (bg == null)
                bg = table.getSelectionBackground();
            if (fg == null)
                fg = table.getSelectionForeground();
        } else if (even) {
            bg = control == null ? null : control.getEvenBackground(mr, mc);
            fg = control == null ? null : control.getEvenForeground(mr, mc);
            if (bg == null)
                bg = evenBackground;
            if (fg == null)
                fg = evenForeground;
        } else {
            bg = control == null ? null : control.getOddBackground(mr, mc);
            fg = control == null ? null : control.getOddForeground(mr, mc);
            if (bg == null)
                bg = oddBackground;
            if (fg == null)
                fg = oddForeground;
        }
        c.setBackground(bg);
        c.setForeground(fg);
        // Without opacity, a transparent delegate component would not paint the background set
        // above.
        if (c instanceof JComponent)
            ((JComponent) c).setOpaque(true);
        return c;
    }
}
