package com.obvelor.util.swing.controls;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A word-wrapping text area that comes with its own scroll pane.
 */
public class LisaTextArea extends JTextArea {

    private JScrollPane scrollPane;

    public LisaTextArea(int rows, int columns) {
        super(rows, columns);
        setLineWrap(true);
        // Wraps at word boundaries rather than mid-word.
        setWrapStyleWord(true);
    }

    /**
     * The scroll pane holding this area, made on first use.
     */
    public JScrollPane getScrollPane() {
        // Created once and reused, so the area always sits in the same pane.
        if (scrollPane == null)
            scrollPane = new JScrollPane(this);
        return scrollPane;
    }
}
