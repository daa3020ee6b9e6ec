package com.obvelor.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.SoftReference;

/**
 * An action listener that holds its target softly, so a menu or button listening for a window
 * does not keep the window from being collected. Once the target is gone, events are ignored.
 */
public abstract class SoftRefActionListener implements ActionListener {

    private SoftReference<Object> target;

    public void setTarget(Object target) {
        this.target = new SoftReference<Object>(target);
    }

    public final void actionPerformed(ActionEvent e) {
        // Does nothing before setTarget is called, or once the collector has cleared the soft
        // reference, which it may do when memory runs low.
        Object t = target == null ? null : target.get();
        if (t != null)
            actionPerformed(t, e);
    }

    /**
     * Handles the event for the target.
     */
    public abstract void actionPerformed(Object target, ActionEvent e);
}
