package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * The label of a field in an editor: the look-and-feel's label font and colour.
 */
public class LisaLabel extends JLabel {

    public LisaLabel() {
        // The empty text goes through the String constructor, so this label gets the same font and
        // colour.
        this("");
    }

    public LisaLabel(String text) {
        super(text);
        updateFontAndColor(this);
    }

    public LisaLabel(Icon icon) {
        super(icon);
        updateFontAndColor(this);
    }

    public LisaLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        updateFontAndColor(this);
    }

    /**
     * Gives any component (a check box or radio button used as a label) the label font and colour.
     */
    public static void updateFontAndColor(JComponent c) {
        Font f = UIManager.getFont("Label.font");
        if (f != null)
            c.setFont(f);
        Color fg = UIManager.getColor("Label.foreground");
        if (fg != null)
            c.setForeground(fg);
    }
}
