package com.obvelor.util.swing.controls;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label whose preferred width never exceeds a number of character columns, so long text
 * does not widen its layout.
 */
public class MaxPreferredWidthLabel extends JLabel {

    private final int maxColumns;

    public MaxPreferredWidthLabel(int maxColumns) {
        this("", maxColumns);
    }

    public MaxPreferredWidthLabel(String text, int maxColumns) {
        super(text);
        this.maxColumns = maxColumns;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // An explicitly set preferred size is kept as it is.
        if (!isPreferredSizeSet()) {
            // Measured in widths of 'm': 30 columns at 7 pixels cap the width at 210. The height
            // is unchanged.
            int max = maxColumns * getFontMetrics(getFont()).charWidth('m');
            if (d.width > max)
                d.width = max;
        }
        return d;
    }
}
