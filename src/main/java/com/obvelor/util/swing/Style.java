package com.obvelor.util.swing;

import java.awt.Color;

/**
 * The look handed to parameter editors. The colours are shared by every style.
 */
public class Style {

    /**
     * Static, so a colour set here applies to every editor that reads it afterwards.
     */
    private static Color foreground = Color.black;
    private static Color background = Color.white;

    public static void setForeground(Color c) {
        foreground = c;
    }

    public static void setBackground(Color c) {
        background = c;
    }

    public static Color getForeground() {
        return foreground;
    }

    public static Color getBackground() {
        return background;
    }
}
