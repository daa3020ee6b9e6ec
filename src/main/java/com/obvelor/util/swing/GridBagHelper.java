package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Builds label / field forms in a GridBagLayout, one row per call.
 */
public final class GridBagHelper {

    /**
     * 2 pixels around every cell.
     */
    private static final Insets CELL_INSETS = new Insets(2, 2, 2, 2);

    private GridBagHelper() {
    }

    /**
     * A row holding one component across the whole width.
     */
    public static void addRow2GB(Container p, Component c) {
        GridBagConstraints gbc = base(p);
        // REMAINDER ends the row, so the next call starts a new one.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(c, gbc);
    }

    public static void addRow2GB(Container p, String label, Component c) {
        // A null label becomes an empty label, so the field still sits in the second column.
        addRow2GB(p, new JLabel(label == null ? "" : label), c, null);
    }

    public static void addRow2GB(Container p, Component label, Component c) {
        addRow2GB(p, label, c, null);
    }

    public static void addRow2GB(Container p, String label, Component c, Component right) {
        addRow2GB(p, new JLabel(label == null ? "" : label), c, right);
    }

    /**
     * A row of a label, the field that takes the extra width and, when given, a component
     * (a button) at the right.
     */
    public static void addRow2GB(Container p, Component label, Component c, Component right) {
        GridBagConstraints gbc = base(p);
        // The label is aligned to the end of its cell, next to its field.
        gbc.anchor = GridBagConstraints.LINE_END;
        p.add(label, gbc);

        gbc = base(p);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Without a right component the field ends the row. With one, RELATIVE leaves the last
        // cell for it.
        gbc.gridwidth = right == null ? GridBagConstraints.REMAINDER : GridBagConstraints.RELATIVE;
        p.add(c, gbc);

        if (right != null) {
            gbc = base(p);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            p.add(right, gbc);
        }
    }

    private static GridBagConstraints base(Container p) {
        // The container switches to GridBagLayout on first use, and any other layout is replaced.
        if (!(p.getLayout() instanceof GridBagLayout))
            p.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = CELL_INSETS;
        return gbc;
    }

    /**
     * Keeps the width of a row's field between a minimum and a maximum number of columns.
     */
    public static void setCenterComponentBoundaries(JComponent c, int minColumns, int maxColumns) {
        // Columns are measured by the width of 'm'. With 8 pixels and 10 to 40 columns, the width
        // stays between 80 and 320, with the preferred width clamped into that range.
        int cw = c.getFontMetrics(c.getFont()).charWidth('m');
        Dimension pref = c.getPreferredSize();
        int h = pref.height;
        int w = Math.max(minColumns * cw, Math.min(pref.width, maxColumns * cw));
        c.setMinimumSize(new Dimension(minColumns * cw, h));
        c.setPreferredSize(new Dimension(w, h));
        c.setMaximumSize(new Dimension(maxColumns * cw, h));
    }
}
