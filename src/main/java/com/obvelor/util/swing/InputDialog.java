package com.obvelor.util.swing;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Asks the user for a value with a custom input component.
 */
public final class InputDialog {

    /**
     * The part of the dialog the user enters the value in.
     */
    public interface InputComponent {

        /** The value entered. */
        String getInput();

        /** The component shown in the dialog. */
        JComponent getComponent();
    }

    private InputDialog() {
    }

    /**
     * Shows the message above the input component with OK and Cancel.
     *
     * @param messageType a JOptionPane message type (its icon is shown)
     * @param allowEmpty whether an empty value counts as an answer
     * @return the value entered, or null when the user cancels (or leaves the value empty when
     *         that is not allowed)
     */
    public static String showInputDialog(Component owner, String title, String message, int messageType,
            InputComponent input, boolean allowEmpty) {
        // JOptionPane shows the array items stacked, the message above the input component.
        Object[] content = { message, input.getComponent() };
        int r = JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(owner), content, title,
                JOptionPane.OK_CANCEL_OPTION, messageType);
        // Closing the window gives CLOSED_OPTION, which counts as a cancel.
        if (r != JOptionPane.OK_OPTION)
            return null;
        String s = input.getInput();
        // A value of only spaces counts as empty, but a value that is kept is returned untrimmed.
        if (!allowEmpty && (s == null || s.trim().length() == 0))
            return null;
        return s;
    }
}
