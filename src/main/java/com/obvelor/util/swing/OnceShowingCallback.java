package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.SwingUtilities;

import com.obvelor.util.GenericEventSink;

/**
 * Calls a listener once, the first time a component shows on screen.
 */
public final class OnceShowingCallback implements HierarchyListener {

    private final Component comp;
    private final GenericEventSink.Listener listener;

    private OnceShowingCallback(Component comp, GenericEventSink.Listener listener) {
        this.comp = comp;
        this.listener = listener;
    }

    /**
     * The listener receives the component as its event, on the event thread, once the component
     * shows (at once if it already does).
     */
    public static void addOnceShowingCallback(final Component comp, final GenericEventSink.Listener listener) {
        // Even when already showing, the call is posted, so the listener never runs inside the
        // caller.
        if (comp.isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.eventReceipt(comp);
                }
            });
            return;
        }
        comp.addHierarchyListener(new OnceShowingCallback(comp, listener));
    }

    public void hierarchyChanged(HierarchyEvent e) {
        // SHOWING_CHANGED fires on hiding too; isShowing keeps only the change to shown.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && comp.isShowing()) {
            // Removed before the call is posted, so later showings do not call again.
            comp.removeHierarchyListener(this);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.eventReceipt(comp);
                }
            });
        }
    }
}
