/*
 * A list cell renderer that returns the entry itself when it is a JCheckBox. Any other value is
 * drawn with one shared fallback box, unchecked, labelled with its toString or left empty for
 * null. Either way the box takes the list's colours, font and enabled state.
 */
package com.obvelor.lisa.editor;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renders list entries that are check boxes themselves (see {@link ListOfCheckboxes}), in the
 * list's colours.
 */
public class CheckBoxRenderer implements ListCellRenderer {

    /**
     * Reused for every entry that is not a check box, so its text and check state are set again on
     * each call.
     */
    private final JCheckBox fallback = new JCheckBox();

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JCheckBox box;
        if (value instanceof JCheckBox) {
            box = (JCheckBox) value;
        } else {
            box = fallback;
            box.setText(value == null ? "" : value.toString());
            box.setSelected(false);
        }
        box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        box.setEnabled(list.isEnabled());
        box.setFont(list.getFont());
        box.setFocusPainted(false);
        box.setBorderPainted(true);
        // The null case clears a focus border left from an earlier paint of the same component.
        box.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null);
        return box;
    }
}
