package com.obvelor.lisa.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A flat one pixel scroll pane border for the Metal look and feel, in place of its raised
 * double line.
 */
class MetalSPBorder extends AbstractBorder {

    private static final long serialVersionUID = 1L;
    private static final Insets INSETS = new Insets(1, 1, 1, 1);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color old = g.getColor();
        g.setColor(MetalLookAndFeel.getControlDarkShadow());
        // drawRect covers width + 1 by height + 1 pixels, so w - 1 and h - 1 keep the line inside
        // the component.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(old);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // A copy, so a caller that changes the returned insets cannot alter the shared constant.
        return (Insets) INSETS.clone();
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the caller's instance, so no new object is made.
        insets.set(INSETS.top, INSETS.left, INSETS.bottom, INSETS.right);
        return insets;
    }
}
