package com.obvelor.util.swing.controls;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A progress bar a worker thread can drive: bump counts one step, and the bar is updated on the
 * event thread once every update threshold steps (every step by default).
 */
public class ProgressBar extends JProgressBar {

    /**
     * Counted atomically, so several worker threads may bump at once.
     */
    private final AtomicInteger count = new AtomicInteger();
    private volatile int threshold = 1;

    public ProgressBar() {
        setStringPainted(false);
    }

    /**
     * Updates the bar only once every given number of bumps, so fast loops do not flood the
     * event thread.
     */
    public void setUpdateThreshhold(int threshold) {
        // Values below 1 become 1, so the modulo in bump never divides by zero.
        this.threshold = Math.max(1, threshold);
    }

    /**
     * Counts one step of progress.
     */
    public void bump() {
        final int n = count.incrementAndGet();
        // With a threshold of 10 and a maximum of 95, updates go out at 10, 20, …, 90, and on
        // every step from 95 on.
        if (n % threshold == 0 || n >= getMaximum())
            onEventThread(new Runnable() {
                public void run() {
                    ProgressBar.super.setValue(n);
                }
            });
    }

    public void setValue(final int n) {
        // Resets the count so that later bumps continue from n.
        count.set(n);
        onEventThread(new Runnable() {
            public void run() {
                ProgressBar.super.setValue(n);
            }
        });
    }

    public void setMinimum(final int n) {
        onEventThread(new Runnable() {
            public void run() {
                ProgressBar.super.setMinimum(n);
            }
        });
    }

    public void setMaximum(final int n) {
        onEventThread(new Runnable() {
            public void run() {
                ProgressBar.super.setMaximum(n);
            }
        });
    }

    private static void onEventThread(Runnable r) {
        // On the event thread the runnable runs at once, in call order, without being queued.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }
}
