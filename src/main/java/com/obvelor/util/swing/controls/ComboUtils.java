package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

import com.obvelor.util.swing.PrefillCombo;

/**
 * The common setup of the editors' combo boxes: a longer drop-down list that is as wide as its
 * widest entry, even when the combo itself is narrow.
 */
public final class ComboUtils {

    private static final int MAX_ROWS = 20;

    private ComboUtils() {
    }

    public static void setupCombo(JComboBox<?> combo) {
        combo.setMaximumRowCount(MAX_ROWS);
        // Calling setupCombo again on the same combo adds no second WidePopup.
        for (PopupMenuListener l : combo.getPopupMenuListeners())
            if (l instanceof WidePopup)
                return;
        combo.addPopupMenuListener(new WidePopup(combo));
    }

    /**
     * Sets up the combo and gives it a preferred width in pixels.
     */
    public static void setupCombo(JComboBox<?> combo, int width) {
        setupCombo(combo);
        // Only the width changes; the height stays the combo's current preferred height.
        combo.setPreferredSize(new Dimension(width, combo.getPreferredSize().height));
    }

    public static void setupPrefillCombo(PrefillCombo combo) {
        setupCombo(combo.getCombo());
    }

    public static void setupPrefillCombo(PrefillCombo combo, int width) {
        setupCombo(combo.getCombo(), width);
    }

    /**
     * The size of a text field that shows the whole string, plus extra pixels of width.
     */
    public static Dimension getFitsStringDimension(String s, int extra) {
        // This field is never shown. It only supplies the look and feel's font, insets and height.
        JTextField tf = new JTextField();
        FontMetrics fm = tf.getFontMetrics(tf.getFont());
        // A null string is measured as empty. For example, text 60 px wide with insets of 2 and 2
        // and extra 10 gives a width of 74.
        int w = fm.stringWidth(s == null ? "" : s) + tf.getInsets().left + tf.getInsets().right + extra;
        return new Dimension(w, tf.getPreferredSize().height);
    }

    /**
     * Widens the drop-down list to the widest entry when it opens.
     */
    private static final class WidePopup implements PopupMenuListener {
        private final JComboBox<?> combo;

        WidePopup(JComboBox<?> combo) {
            this.combo = combo;
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // This runs later, once the popup has actually been shown, so the sizes it reads are
            // the real ones rather than those from before it opened.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Child 0 is the popup only under Basic-derived looks. Any other child leaves
                    // the popup at its normal width.
                    Object child = combo.getAccessibleContext().getAccessibleChild(0);
                    if (!(child instanceof BasicComboPopup))
                        return;
                    BasicComboPopup popup = (BasicComboPopup) child;
                    JList<?> list = popup.getList();
                    int width = list.getPreferredSize().width;
                    Component scroller = SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
                    if (scroller instanceof JScrollPane)
                        width += ((JScrollPane) scroller).getVerticalScrollBar().getPreferredSize().width;
                    // The popup is only ever widened, never made narrower than the combo.
                    if (width > popup.getWidth()) {
                        popup.setPopupSize(width, popup.getHeight());
                        // A new popup size takes effect on the next show, so a visible popup is
                        // hidden and shown again below the combo.
                        if (popup.isShowing()) {
                            popup.setVisible(false);
                            popup.show(combo, 0, combo.getHeight());
                        }
                    }
                }
            });
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
        }
    }
}
