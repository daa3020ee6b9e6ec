package com.obvelor.util.swing.controls;

import javax.swing.Icon;

/**
 * A label used to measure the text baseline that other components line up with.
 */
public class LisaBaselineLabel extends LisaLabel {

    /**
     * Adds nothing to LisaLabel; the type alone marks the baseline label.
     */
    public LisaBaselineLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }
}
