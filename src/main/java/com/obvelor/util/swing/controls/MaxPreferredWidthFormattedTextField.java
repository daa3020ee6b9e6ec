package com.obvelor.util.swing.controls;

import java.awt.Dimension;
import java.text.Format;

import javax.swing.JFormattedTextField;

/**
 * A formatted field whose preferred width follows its text but never exceeds a number of columns.
 */
public class MaxPreferredWidthFormattedTextField extends JFormattedTextField {

    private final int maxColumns;

    public MaxPreferredWidthFormattedTextField(Format format, int maxColumns) {
        super(format);
        this.maxColumns = maxColumns;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (!isPreferredSizeSet()) {
            // getColumnWidth is the width of 'm', so 10 columns at 8 pixels cap the width at 80.
            // An explicitly set preferred size is kept.
            int max = maxColumns * getColumnWidth();
            if (d.width > max)
                d.width = max;
        }
        return d;
    }
}
