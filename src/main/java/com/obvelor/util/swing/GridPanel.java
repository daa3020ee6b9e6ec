package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Builds a form panel: a row per label and field, the fields taking the extra width.
 */
public class GridPanel {

    /**
     * The layout is set here, so GridBagHelper keeps it instead of replacing it.
     */
    private final JPanel panel = new JPanel(new GridBagLayout());

    /**
     * A row of a label and its field.
     */
    public void add(String label, Component c) {
        GridBagHelper.addRow2GB(panel, label, c);
    }

    /**
     * A row of a label component (none when null) and its field.
     */
    public void add(Component label, Component c) {
        // A null label becomes an empty JLabel, so the field keeps its column.
        GridBagHelper.addRow2GB(panel, label == null ? new JLabel() : label, c);
    }

    /**
     * A row of a label, its field and a component (a button) at the right.
     */
    public void add(String label, Component c, Component right) {
        GridBagHelper.addRow2GB(panel, label, c, right);
    }

    /**
     * A row of three components: left (a label), center (taking the extra width) and right.
     */
    public void add(Component left, Component center, Component right) {
        GridBagHelper.addRow2GB(panel, left, center, right);
    }

    /**
     * A row holding one component across the width.
     */
    public void add(Component c) {
        GridBagHelper.addRow2GB(panel, c);
    }

    /**
     * A separator line across the width.
     */
    public void addSeparator() {
        // Built without GridBagHelper's defaults: the anchor stays CENTER, and there are 4 pixels
        // above and below instead of the 2 that rows get.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(4, 2, 4, 2);
        panel.add(new JSeparator(), gbc);
    }

    public JPanel getPanel() {
        return panel;
    }
}
