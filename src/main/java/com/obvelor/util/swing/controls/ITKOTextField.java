package com.obvelor.util.swing.controls;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * The text field of the editors: it selects its text when tabbed into.
 */
public class ITKOTextField extends JTextField {

    public ITKOTextField() {
        this("", 0);
    }

    public ITKOTextField(int columns) {
        this("", columns);
    }

    public ITKOTextField(String text, int columns) {
        super(text, columns);
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Temporary focus changes, such as a menu opening, do not select. Read-only fields
                // leave their selection as it is.
                if (!e.isTemporary() && isEditable())
                    selectAll();
            }
        });
    }
}
