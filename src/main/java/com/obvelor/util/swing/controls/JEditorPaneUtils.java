package com.obvelor.util.swing.controls;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * Helpers for HTML editor panes.
 */
public final class JEditorPaneUtils {

    private JEditorPaneUtils() {
    }

    /**
     * Makes the HTML shown in the pane use the look-and-feel's label font rather than the HTML
     * default serif font.
     */
    public static void setHtmlBodyFont(JEditorPane pane) {
        // With this set, the pane's own font styles the HTML body, so the font set below takes
        // effect.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        Font f = UIManager.getFont("Label.font");
        // If the look-and-feel has no "Label.font", the pane keeps its current font.
        if (f != null)
            pane.setFont(f);
    }
}
