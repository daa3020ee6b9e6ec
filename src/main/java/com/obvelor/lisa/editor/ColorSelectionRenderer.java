/*
 * A table cell renderer that returns itself for each cell. It keeps the cell's colour in a field
 * and fills that colour inside a matte border of the selection or table background. A value that
 * is not a Color draws as the table background with no tooltip.
 */
package com.obvelor.lisa.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell as a swatch of the colour, edited with {@link ColorSelectionEditor}; the
 * renderer of every Color column of an ITKOJTable.
 */
public class ColorSelectionRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    private Border unselectedBorder;
    private Border selectedBorder;
    /**
     * Set on every render call, before the paint that uses it.
     */
    private Color color;

    public ColorSelectionRenderer() {
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        color = value instanceof Color ? (Color) value : table.getBackground();
        if (isSelected) {
            // Both borders are created once, from the colours of the first table rendered, and
            // then reused for every later cell.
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
        // The tooltip is shown only for real Color values, as their red, green and blue parts.
        if (value instanceof Color) {
            setToolTipText("RGB " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
        } else {
            setToolTipText(null);
        }
        return this;
    }

    /** Paints the swatch inside the border, over whatever background a wrapping renderer gives. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets in = getInsets();
        g.setColor(color);
        // The fill stays inside the 2-pixel top and bottom and 5-pixel side insets, so a 40 by 20
        // cell gets a 30 by 16 swatch.
        g.fillRect(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
    }
}
