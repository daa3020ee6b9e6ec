/*
 * Renders each wire log cell by letting the default Swing renderer set it up, then restyling the
 * same component: a fixed-width font always, and for a WireLogEntry its text, its icon and, unless
 * the row is selected, its entry type's colour.
 */
package com.obvelor.lisa.http.debug;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a wire log line in a fixed-width font, in the colour of its entry type and with its
 * icon, if any.
 */
class WireLogTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setFont(FONT);
        // One component draws every cell, so the icon left by the previous cell is cleared first;
        // values that are not entries then show no icon.
        setIcon(null);
        if (value instanceof WireLogEntry) {
            WireLogEntry entry = (WireLogEntry) value;
            setText(entry.getValue());
            setIcon(entry.getIcon());
            if (!isSelected && entry.getEntryType() != null) {
                setForeground(entry.getEntryType().getColor());
            }
        } else if (!isSelected) {
            // Restores the table's colour on a non-entry value, since an entry drawn earlier may
            // have left its type colour on the shared component.
            setForeground(table.getForeground());
        }
        return this;
    }
}
