/*
 * A modal wait dialog that runs a ProcessingCallback and stays open until the task ends or the
 * user cancels. doTask starts the work and shows the dialog through showWhileRunning; whichever
 * thread runs the task sets finished and queues dispose, which ends the blocking modal show.
 * Cancel sets cancelled and disposes, so doTask returns early and throws
 * ProcessingDialogCancelledException. The task's own exception is rethrown on the calling thread.
 */
package com.obvelor.util.swing.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import com.obvelor.util.swing.SwingMisc;

/**
 * A modal "please wait" dialog that runs a task on a worker thread while it shows, and closes
 * when the task ends. The task's exception is thrown to the caller; a cancelled task throws
 * ProcessingDialogCancelledException.
 */
public class ProcessingDialog extends JDialog {

    /**
     * Shared by every dialog and read only in the constructor, so setIcon affects dialogs made
     * after it is called.
     */
    private static Icon icon;

    private final boolean canCancel;
    /**
     * Both flags are volatile because a task thread writes finished, and the event thread writes
     * cancelled, while another thread reads them.
     */
    private volatile boolean cancelled;
    private volatile boolean finished;

    private ProcessingDialog(Window owner, String title, String msg, String progressText, boolean canCancel) {
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.canCancel = canCancel;
        // The window close button does nothing, so only cancel or the end of the task closes the
        // dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel p = new JPanel(new BorderLayout(10, 10));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (icon != null)
            p.add(new JLabel(icon), BorderLayout.WEST);
        p.add(new JLabel(msg), BorderLayout.NORTH);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        // The bar paints text only when progressText is non-null.
        bar.setStringPainted(progressText != null);
        bar.setString(progressText);
        p.add(bar, BorderLayout.CENTER);
        if (canCancel) {
            // The button uses the look and feel's own cancel text.
            JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(cancel);
            p.add(buttons, BorderLayout.SOUTH);
        }
        setContentPane(p);
        pack();
    }

    public static ProcessingDialog makeProcessingDialog(Component owner, String title, String msg, String progressText,
            boolean canCancel) {
        return new ProcessingDialog(SwingMisc.getOwnerWindow(owner), title, msg, progressText, canCancel);
    }

    public static Icon getIcon() {
        return icon;
    }

    public static void setIcon(Icon i) {
        icon = i;
    }

    /**
     * Stops waiting for the task; doTask then throws ProcessingDialogCancelledException.
     */
    public void cancel() {
        // With cancelling turned off this does nothing, and doTask keeps waiting for the task.
        if (!canCancel)
            return;
        cancelled = true;
        // Disposing ends the modal setVisible call in showWhileRunning, which lets doTask go on.
        dispose();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs the callback with the cookie on a worker thread while the dialog shows, and returns
     * when it ends. Called off the event thread, the callback runs on the calling thread and
     * the dialog shows meanwhile.
     */
    public void doTask(final ProcessingCallback callback, final Object cookie) throws Throwable {
        // A one-element array lets the anonymous worker hand its exception back to doTask.
        final Throwable[] failure = new Throwable[1];
        if (!SwingUtilities.isEventDispatchThread()) {
            // Showing is queued because a modal show would block this thread, which must run the
            // task.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showWhileRunning();
                }
            });
            try {
                callback.doCallback(cookie);
            } finally {
                // finished is set before dispose is queued, so a show still waiting in the queue
                // sees it and skips.
                finished = true;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dispose();
                    }
                });
            }
            // Reached only when the callback returned normally; a thrown exception has already
            // left through the finally block.
            if (cancelled)
                throw new ProcessingDialogCancelledException();
            return;
        }
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    callback.doCallback(cookie);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    finished = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dispose();
                        }
                    });
                }
            }
        }, "ProcessingDialog: " + getTitle());
        // As a daemon, a task still running after a cancel does not keep the VM alive.
        worker.setDaemon(true);
        worker.start();
        // Blocks in the modal loop until the worker's queued dispose or a cancel closes the
        // dialog.
        showWhileRunning();
        // A cancel that arrives after the task finished is ignored, and the task's result or
        // failure is reported instead.
        if (cancelled && !finished)
            throw new ProcessingDialogCancelledException();
        if (failure[0] != null)
            throw failure[0];
    }

    private void showWhileRunning() {
        // A task that ended before the dialog could show opens no dialog at all.
        if (finished)
            return;
        SwingMisc.centerIn(getOwner(), this);
        setVisible(true);
    }
}
