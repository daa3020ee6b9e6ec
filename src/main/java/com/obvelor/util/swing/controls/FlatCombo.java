package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A borderless combo whose selected entry shows with an icon, for use in title bars.
 */
public class FlatCombo extends JComboBox<String> {

    private Font labelFont;

    public FlatCombo(String[] items, final Icon icon) {
        super(items);
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(false);
        setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The superclass call resets this cell's icon and font from the list, so the
                // combo's own icon and font do not carry over into the list rows.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // An index of -1 is the combo showing its selected entry rather than a row of the
                // list.
                if (index < 0) {
                    setIcon(icon);
                    if (labelFont != null)
                        setFont(labelFont);
                }
                return this;
            }
        });
    }

    /**
     * The font of the selected entry shown in the combo.
     */
    public void setLabelFont(Font font) {
        this.labelFont = font;
        // Repainting lets the shown entry pick up the new font straight away.
        repaint();
    }
}
