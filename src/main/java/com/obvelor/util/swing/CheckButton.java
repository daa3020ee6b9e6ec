package com.obvelor.util.swing;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A button with a check box beside it, for an action that can also be set to happen by itself
 * (the check box). Action listeners hear the button.
 */
public class CheckButton extends JPanel {

    private final JCheckBox checkBox = new JCheckBox();
    private final JButton button;

    public CheckButton(String text) {
        // Left-aligned, with 2 pixels between the check box and the button and no vertical gap.
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        button = new JButton(text);
        add(checkBox);
        add(button);
    }

    public JCheckBox getCheckBox() {
        return checkBox;
    }

    public void setChecked(boolean checked) {
        checkBox.setSelected(checked);
    }

    /**
     * Only the button's clicks reach listeners. Toggling the check box fires nothing here.
     */
    public void addActionListener(ActionListener l) {
        button.addActionListener(l);
    }

    /**
     * Both children are set too, since disabling a panel does not disable what it contains.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }
}
