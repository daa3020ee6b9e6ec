package com.obvelor.util.swing.components;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * A read-only, monospaced view of a (possibly very large) text.
 */
public class ReadOnlyTextView extends JTextArea {

    public ReadOnlyTextView() {
        setEditable(false);
        // Keeps the current font size; only the family changes.
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
    }

    public void setText(String text) {
        super.setText(text);
        // Caret to the start so new text shows from its first line.
        setCaretPosition(0);
    }
}
