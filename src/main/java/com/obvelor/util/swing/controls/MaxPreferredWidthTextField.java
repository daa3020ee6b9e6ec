package com.obvelor.util.swing.controls;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * A text field whose preferred width follows its text but never exceeds a number of columns.
 */
public class MaxPreferredWidthTextField extends JTextField {

    private static final int DEFAULT_MAX_COLUMNS = 20;

    public MaxPreferredWidthTextField() {
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (!isPreferredSizeSet()) {
            // Capped at 20 widths of 'm', which is 160 pixels at 8 each. An explicitly set size is
            // left alone.
            int max = DEFAULT_MAX_COLUMNS * getColumnWidth();
            if (d.width > max)
                d.width = max;
        }
        return d;
    }
}
