/*
 * Builds a right-aligned OK and Cancel row. Each button records the outcome in canceled and
 * disposes the window given to setActOnDialog, if any. canceled starts true, so a window closed
 * without either button reads as cancelled.
 */
package com.obvelor.util.swing;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The OK / Cancel button row of a dialog. It counts as cancelled until OK is pressed, so
 * closing the window is a cancel.
 */
public class OkCancelPanel extends JPanel {

    private final JButton ok;
    private final JButton cancel;
    /**
     * Only the OK button sets this to false.
     */
    private boolean canceled = true;
    private Window actOn;

    public OkCancelPanel() {
        super(new FlowLayout(FlowLayout.RIGHT));
        // Labels come from the look-and-feel defaults, with English text when the key is missing.
        ok = new JButton(text("OptionPane.okButtonText", "OK"));
        cancel = new JButton(text("OptionPane.cancelButtonText", "Cancel"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canceled = false;
                // Without a window set, the buttons only record the outcome.
                if (actOn != null)
                    actOn.dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canceled = true;
                if (actOn != null)
                    actOn.dispose();
            }
        });
        add(ok);
        add(cancel);
    }

    /**
     * The listener hears both buttons.
     */
    public OkCancelPanel(ActionListener l) {
        this();
        // The extra listener is told of both buttons; isCanceled tells it which one was pressed.
        ok.addActionListener(l);
        cancel.addActionListener(l);
    }

    private static String text(String key, String def) {
        String s = UIManager.getString(key);
        return s != null ? s : def;
    }

    public JButton getOk() {
        return ok;
    }

    public JButton getCancel() {
        return cancel;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Either button closes the given window.
     */
    public void setActOnDialog(Window w) {
        actOn = w;
    }
}
