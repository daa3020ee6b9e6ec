package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only block of message text, word wrapped, optionally in a scroll pane.
 */
public class TextMessage {

    private final JTextArea area;
    private final Component component;

    public TextMessage(String text, int rows, int columns, boolean wrap) {
        this(text, rows, columns, wrap, true);
    }

    /**
     * @param rows the rows shown, or -1 to fit the text
     * @param columns the columns shown, or -1 to fit the layout
     * @param wrap whether lines wrap at word boundaries
     * @param scroll whether the text scrolls
     */
    public TextMessage(String text, int rows, int columns, boolean wrap, boolean scroll) {
        // JTextArea rejects negative sizes, so -1 becomes 0 and the text and layout decide the
        // size.
        area = new JTextArea(text, Math.max(rows, 0), Math.max(columns, 0));
        area.setEditable(false);
        area.setLineWrap(wrap);
        // Word wrapping only takes effect with line wrap on; both follow the same flag.
        area.setWrapStyleWord(wrap);
        // Label font so the message reads like label text rather than an editor.
        area.setFont(UIManager.getFont("Label.font"));
        // Transparent so the parent's background shows through; applyColors turns opacity back on
        // when given a background.
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        if (scroll) {
            JScrollPane sp = new JScrollPane(area);
            // Scroll pane and viewport are also made borderless and transparent, otherwise they
            // would draw their own frame and background around the text.
            sp.setBorder(null);
            sp.setOpaque(false);
            sp.getViewport().setOpaque(false);
            component = sp;
        } else {
            component = area;
        }
    }

    public Component getComponent() {
        return component;
    }

    public void setText(String text) {
        area.setText(text);
        // Caret to the start so a long message shows from its top.
        area.setCaretPosition(0);
    }

    public String getText() {
        return area.getText();
    }

    /**
     * Puts an empty margin of the given width around the text.
     */
    public void setThickerBorder(int width) {
        area.setBorder(BorderFactory.createEmptyBorder(width, width, width, width));
    }

    /**
     * Sets the text and background colours; a null colour keeps the current one. A background
     * makes the text opaque.
     */
    public void applyColors(Color foreground, Color background) {
        if (foreground != null)
            area.setForeground(foreground);
        if (background != null) {
            area.setOpaque(true);
            area.setBackground(background);
        }
    }
}
