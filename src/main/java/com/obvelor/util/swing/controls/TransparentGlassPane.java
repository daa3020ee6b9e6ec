package com.obvelor.util.swing.controls;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A glass pane that lets every event through to the window beneath (it paints nothing and takes
 * no mouse input) while it follows the mouse over its window, so the frame can tell where the
 * pointer is.
 */
public class TransparentGlassPane extends JComponent implements AWTEventListener {

    private final Component frame;
    private Point mousePoint;

    public TransparentGlassPane(Component frame) {
        this.frame = frame;
        // Not opaque, so nothing beneath is painted over.
        setOpaque(false);
    }

    /**
     * Not over any point, so the mouse events reach the components below.
     */
    public boolean contains(int x, int y) {
        return false;
    }

    /**
     * Receives events only while registered as a toolkit AWT event listener.
     */
    public void eventDispatched(AWTEvent event) {
        if (!(event instanceof MouseEvent))
            return;
        MouseEvent me = (MouseEvent) event;
        Component src = me.getComponent();
        // Events from other windows, or arriving while the frame is hidden, are ignored. The frame
        // itself counts, as well as its descendants.
        if (src == null || !frame.isShowing() || SwingUtilities.getWindowAncestor(src) != frame && src != frame)
            return;
        // Kept in this pane's coordinates.
        mousePoint = SwingUtilities.convertPoint(src, me.getPoint(), this);
    }
}
