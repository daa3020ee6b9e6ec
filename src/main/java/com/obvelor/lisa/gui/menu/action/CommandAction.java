package com.obvelor.lisa.gui.menu.action;

import java.awt.event.ActionListener;

/**
 * Binds an action command to the listener a module runs for it; see
 * {@code MenuUtil#getGlobalCommandListener()}.
 */
public class CommandAction {

    private final String command;
    private final ActionListener actionListener;

    /**
     * @param command the action command
     * @param actionListener the listener run for it
     */
    public CommandAction(String command, ActionListener actionListener) {
        // Both are stored as given, without checks; the pair never changes after construction.
        this.command = command;
        this.actionListener = actionListener;
    }

    public String getCommand() {
        return command;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }
}
