package com.obvelor.util.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSplitPane;

/**
 * Puts a split pane's divider at a proportion of its size the first time the pane is given a
 * size, then lets the user move it.
 */
public class DividerSetter extends ComponentAdapter {

    private final double proportion;
    private boolean done;

    public DividerSetter(double proportion) {
        this.proportion = proportion;
    }

    public void componentResized(ComponentEvent e) {
        if (done || !(e.getComponent() instanceof JSplitPane))
            return;
        JSplitPane sp = (JSplitPane) e.getComponent();
        // A pane not yet laid out has no size to take a proportion of, so placement waits for a
        // real size.
        if (sp.getWidth() <= 0 || sp.getHeight() <= 0)
            return;
        done = true;
        sp.setDividerLocation(proportion);
        // The listener removes itself after placing the divider once, so later resizes leave it
        // where the user put it.
        sp.removeComponentListener(this);
    }
}
