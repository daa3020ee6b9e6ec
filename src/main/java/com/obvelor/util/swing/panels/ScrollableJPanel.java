package com.obvelor.util.swing.panels;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel for a scroll pane: it tracks the viewport width (so only vertical scrolling occurs),
 * and with force width set it takes the viewport width even when it would prefer to be narrower
 * or wider.
 */
public class ScrollableJPanel extends JPanel implements Scrollable {

    /**
     * Pixels scrolled per unit step.
     */
    private static final int UNIT = 16;

    private boolean forceWidth;

    public ScrollableJPanel() {
    }

    public ScrollableJPanel(LayoutManager layout) {
        super(layout);
    }

    public ScrollableJPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public void setForceWidth(boolean forceWidth) {
        this.forceWidth = forceWidth;
        // Revalidates so the scroll pane asks again whether the viewport width is tracked.
        revalidate();
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return UNIT;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Scrolls one visible extent less one unit, keeping 16 pixels of the previous view. A
        // viewport 300 high scrolls 284.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height - UNIT : visibleRect.width - UNIT;
    }

    public boolean getScrollableTracksViewportWidth() {
        if (forceWidth)
            return true;
        Container p = getParent();
        // The panel is stretched to the viewport width only when the viewport is wider than the
        // panel's preferred width. When the viewport is narrower, the panel keeps its width and
        // scrolls sideways.
        return p instanceof JViewport && p.getWidth() > getPreferredSize().width;
    }

    public boolean getScrollableTracksViewportHeight() {
        Container p = getParent();
        // The panel fills a taller viewport and scrolls vertically when the viewport is shorter.
        return p instanceof JViewport && p.getHeight() > getPreferredSize().height;
    }
}
