package com.obvelor.util.swing;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The borders the editors use around their groups of fields.
 */
public final class Borders {

    /** An empty border of two dialog units (about 3 pixels) on each side. */
    public static final Border DLU2_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

    /**
     * The margin in pixels inside a group box. The outer box uses twice that, 10 pixels.
     */
    private static final int GAP = 5;

    private Borders() {
    }

    /**
     * A titled etched box with a small inner margin; no title when it is null or empty.
     */
    public static Border createGroupBox(String title) {
        return createGroupBox(title, GAP, GAP, GAP, GAP);
    }

    public static Border createGroupBox(String title, int top, int left, int bottom, int right) {
        // An empty title gives a plain etched border rather than a titled one with no text.
        Border outer = (title == null || title.length() == 0)
                ? BorderFactory.createEtchedBorder()
                : new BoldTitledBorder(title);
        return BorderFactory.createCompoundBorder(outer, BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    /**
     * The empty margin around a whole editor.
     */
    public static Border createOuterBox() {
        return BorderFactory.createEmptyBorder(GAP * 2, GAP * 2, GAP * 2, GAP * 2);
    }
}
