/*
 * Paints a drop shadow as stacked translucent rounded rectangles, each offset further down and
 * right, then restores the graphics colour and antialiasing.
 */
package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Paints a soft shadow below and to the right of a rounded box.
 */
public final class DropShadow {

    private static final int SIZE = 4;
    private static final int ARC = 5;

    private DropShadow() {
    }

    public static void render(Graphics2D g2, Rectangle bounds) {
        Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Color hold = g2.getColor();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = SIZE; i > 0; i--) {
            // Outer offsets are lighter: with SIZE 4, i=4 paints alpha 12 at offset 4, down to i=1
            // with alpha 48 at offset 1, and the overlaps darken the inner edge.
            g2.setColor(new Color(0, 0, 0, 12 * (SIZE - i + 1)));
            g2.fillRoundRect(bounds.x + i, bounds.y + i, bounds.width, bounds.height, ARC + i, ARC + i);
        }
        g2.setColor(hold);
        if (aa != null)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
    }
}
