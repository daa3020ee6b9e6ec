package com.obvelor.util.swing.panels;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose baseline is the baseline of its first child that has one, so it lines up with
 * labels in baseline-aligned layouts.
 */
public class BaselinePanel extends JPanel {

    public BaselinePanel() {
    }

    public BaselinePanel(LayoutManager layout) {
        super(layout);
    }

    public int getBaseline(int width, int height) {
        // Lays out the children first, so their positions are current when read below.
        if (getLayout() != null)
            doLayout();
        for (Component c : getComponents()) {
            if (!c.isVisible())
                continue;
            // The actual size is used once the child is laid out; before that, the preferred size.
            int b = c.getBaseline(c.getWidth() > 0 ? c.getWidth() : c.getPreferredSize().width,
                    c.getHeight() > 0 ? c.getHeight() : c.getPreferredSize().height);
            // The first visible child with a baseline decides. Without one, -1 means no baseline.
            if (b >= 0)
                return c.getY() + b;
        }
        return -1;
    }

    public BaselineResizeBehavior getBaselineResizeBehavior() {
        return BaselineResizeBehavior.CONSTANT_ASCENT;
    }
}
