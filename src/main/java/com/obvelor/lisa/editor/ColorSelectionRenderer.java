package com.obvelor.lisa.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell as a swatch of the colour, edited with {@link ColorSelectionEditor}.
 */
class ColorSelectionRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    private Border unselectedBorder;
    private Border selectedBorder;

    ColorSelectionRenderer() {
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Color color = value instanceof Color ? (Color) value : table.getBackground();
        setBackground(color);
        if (isSelected) {
            if (selectedBorder == null) {
                selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
            }
            setBorder(selectedBorder);
        } else {
            if (unselectedBorder == null) {
                unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
            }
            setBorder(unselectedBorder);
        }
        if (value instanceof Color) {
            setToolTipText("RGB " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
        } else {
            setToolTipText(null);
        }
        return this;
    }
}
