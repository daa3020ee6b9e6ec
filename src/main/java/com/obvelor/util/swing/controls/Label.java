package com.obvelor.util.swing.controls;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label whose text may be set from any thread; the change is made on the event thread.
 */
public class Label extends JLabel {

    public Label() {
    }

    public Label(String text) {
        super(text);
    }

    public void setText(final String text) {
        // On the event thread the text changes at once. Elsewhere the change is queued, so getText
        // may briefly return the old text.
        if (SwingUtilities.isEventDispatchThread()) {
            super.setText(text);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Label.super.setText(text);
            }
        });
    }
}
