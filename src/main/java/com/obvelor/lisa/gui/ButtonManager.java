package com.obvelor.lisa.gui;

import com.obvelor.util.swing.controls.ButtonManagerBase;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Button manager class
 */
public abstract class ButtonManager extends ButtonManagerBase {

    /** Margin of the icon buttons. */
    private static final Insets ICON_MARGIN = new Insets(1, 1, 1, 1);

    /**
     * Makes a button.  Every argument but the last may be <code>null</code>.
     *
     * @param text the button text
     * @param tip the tool tip
     * @param icon the icon
     * @param command the action command
     * @param listener the listener told when the button is pressed
     * @param rolloverIcon the icon shown while the mouse is over the button
     * @param pressedIcon the icon shown while the button is pressed
     * @param margin the margin between border and content
     * @param border the border
     * @param size the preferred size
     * @param focusable whether the button takes the keyboard focus
     * @return the button
     */
    public static JButton getButton(String text, String tip, Icon icon, String command, ActionListener listener,
                                    Icon rolloverIcon, Icon pressedIcon, Insets margin, Border border, Dimension size, boolean focusable) {
        JButton button = new JButton(text, icon);
        configure(button, tip, command, listener);
        if (rolloverIcon != null) {
            button.setRolloverIcon(rolloverIcon);
            button.setRolloverEnabled(true);
        }
        if (pressedIcon != null) {
            button.setPressedIcon(pressedIcon);
        }
        if (margin != null) {
            button.setMargin(margin);
        }
        if (border != null) {
            button.setBorder(border);
        }
        if (size != null) {
            button.setPreferredSize(size);
        }
        button.setFocusable(focusable);
        return button;
    }

    private static void configure(AbstractButton button, String tip, String command, ActionListener listener) {
        if (tip != null) {
            button.setToolTipText(tip);
        }
        if (command != null) {
            button.setActionCommand(command);
        }
        if (listener != null) {
            button.addActionListener(listener);
        }
    }

    /**
     * Makes a button showing only an icon.
     *
     * @param tip the tool tip, may be <code>null</code>
     * @param icon the icon
     * @param command the action command, may be <code>null</code>
     * @param listener the listener, may be <code>null</code>
     * @return the button
     */
    public static JButton makeIconButton(String tip, Icon icon, String command, ActionListener listener) {
        JButton button = new JButton(icon);
        button.setMargin(ICON_MARGIN);
        configure(button, tip, command, listener);
        return button;
    }

    public static JButton makeIconButton(String tip, Icon icon, String command) {
        return makeIconButton(tip, icon, command, null);
    }

    public static JButton makeIconButton(String tip, Icon icon, ActionListener listener) {
        return makeIconButton(tip, icon, null, listener);
    }

    public static JButton makeIconButton(String tip, Icon icon) {
        return makeIconButton(tip, icon, null, null);
    }

    public static JButton makeIconButton(Icon icon) {
        return makeIconButton(null, icon, null, null);
    }

    /**
     * Makes a button for an action, showing the action's icon and no text.
     *
     * @param tip the tool tip; without one the action's short description is shown
     * @param action the action
     * @return the button
     */
    public static JButton makeIconButton(String tip, Action action) {
        JButton button = new JButton(action);
        button.setHideActionText(true);
        button.setMargin(ICON_MARGIN);
        if (tip != null) {
            button.setToolTipText(tip);
        }
        return button;
    }

    public static JButton makeIconButton(Action action) {
        return makeIconButton(null, action);
    }

    /**
     * Makes a toggle button showing one icon while selected and another while not.
     *
     * @param tip the tool tip, may be <code>null</code>
     * @param selectedIcon the icon while selected
     * @param icon the icon while not selected
     * @param command the action command, may be <code>null</code>
     * @return the button
     */
    public static AbstractButton makeIconToggleButton(String tip, Icon selectedIcon, Icon icon, String command) {
        JToggleButton button = new JToggleButton(icon);
        button.setSelectedIcon(selectedIcon);
        button.setMargin(ICON_MARGIN);
        configure(button, tip, command, null);
        return button;
    }
}
