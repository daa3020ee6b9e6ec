package com.obvelor.util.swing;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A message for the user, kept until it can be shown (for instance after a processing dialog).
 */
public class UserMessage {

    /**
     * Same values as JOptionPane's message types, so type goes to showMessageDialog unchanged.
     */
    public static final int ERROR_MSG = JOptionPane.ERROR_MESSAGE;
    public static final int WARNING_MSG = JOptionPane.WARNING_MESSAGE;
    public static final int INFO_MSG = JOptionPane.INFORMATION_MESSAGE;

    private final Component from;
    private final int type;
    private final String title;
    private final String msg;
    private final Throwable error;

    public UserMessage(Component from, int type, String title, String msg, Throwable error) {
        this.from = from;
        this.type = type;
        this.title = title;
        this.msg = msg;
        this.error = error;
    }

    /**
     * Shows the message in a dialog over the component's window; an error's stack trace shows
     * below the message.
     */
    public void show() {
        Object content = msg;
        if (error != null) {
            StringWriter sw = new StringWriter();
            // The full trace, causes included, goes into a scrolling 12 by 60 area.
            error.printStackTrace(new PrintWriter(sw));
            JTextArea trace = new JTextArea(sw.toString(), 12, 60);
            trace.setEditable(false);
            trace.setCaretPosition(0);
            // Given an array, JOptionPane stacks its elements: the text, then the trace.
            content = new Object[] { msg, new JScrollPane(trace) };
        }
        // Owner is the window holding from, else the active window.
        JOptionPane.showMessageDialog(SwingMisc.getOwnerWindow(from), content, title, type);
    }
}
