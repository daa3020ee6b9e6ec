/*
 * Combines several icons into one Icon whose size and painting follow the chosen axis. The width
 * and height methods add up sizes along the layout axis and take the largest size across it.
 * paintIcon uses those totals to centre each icon across the axis while it moves a running offset
 * along it. Null entries are skipped everywhere, so they take no space.
 */
package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Several icons shown as one: side by side, stacked, or painted over each other.
 */
public class CompoundIcon implements Icon {

    /**
     * X_AXIS lays the icons out left to right, Y_AXIS top to bottom, Z_AXIS paints each over the
     * one before, centred.
     */
    public enum Axis {
        X_AXIS, Y_AXIS, Z_AXIS
    }

    private final Axis axis;
    private final Icon[] icons;

    public CompoundIcon(Axis axis, Icon[] icons) {
        this.axis = axis;
        // The array is copied, so replacing entries in the caller's array later does not change
        // this icon, though the icons themselves are shared.
        this.icons = icons.clone();
    }

    public int getIconWidth() {
        int w = 0;
        for (Icon i : icons) {
            if (i == null)
                continue;
            // For example, with widths 16 and 10, X_AXIS gives 26, while Y_AXIS and Z_AXIS give
            // 16.
            w = axis == Axis.X_AXIS ? w + i.getIconWidth() : Math.max(w, i.getIconWidth());
        }
        return w;
    }

    public int getIconHeight() {
        int h = 0;
        for (Icon i : icons) {
            if (i == null)
                continue;
            h = axis == Axis.Y_AXIS ? h + i.getIconHeight() : Math.max(h, i.getIconHeight());
        }
        return h;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = getIconWidth(), h = getIconHeight();
        int px = x, py = y;
        for (Icon i : icons) {
            if (i == null)
                continue;
            switch (axis) {
            case X_AXIS:
                // Each icon is centred vertically in the total height: with h = 20 and an icon 12
                // high, it is drawn at y + 4.
                i.paintIcon(c, g, px, y + (h - i.getIconHeight()) / 2);
                px += i.getIconWidth();
                break;
            case Y_AXIS:
                i.paintIcon(c, g, x + (w - i.getIconWidth()) / 2, py);
                py += i.getIconHeight();
                break;
            default:
                i.paintIcon(c, g, x + (w - i.getIconWidth()) / 2, y + (h - i.getIconHeight()) / 2);
            }
        }
    }
}
