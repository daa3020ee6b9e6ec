/*
 * Gives an etched titled border a bold title font taken from the look and feel.
 */
package com.obvelor.util.swing;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * An etched titled border whose title is bold.
 */
public class BoldTitledBorder extends TitledBorder {

    public BoldTitledBorder(String title) {
        super(BorderFactory.createEtchedBorder(), title);
        // Falls back to the label font; with neither set, the default title font stays.
        Font f = UIManager.getFont("TitledBorder.font");
        if (f == null)
            f = UIManager.getFont("Label.font");
        if (f != null)
            setTitleFont(f.deriveFont(Font.BOLD));
    }
}
