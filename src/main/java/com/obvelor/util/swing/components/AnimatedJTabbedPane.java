/*
 * Fades in the content of a newly selected tab. A selection change sets alpha to one sixth and
 * restarts a Swing timer. Every 25 ms the timer raises alpha by a sixth until it reaches 1, then
 * stops. While alpha is below 1, paintChildren draws the tab content through a translucent
 * composite.
 */
package com.obvelor.util.swing.components;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed pane whose newly selected tab fades in.
 */
public class AnimatedJTabbedPane extends JTabbedPane {

    private static final int STEPS = 6;
    private static final int STEP_MILLIS = 25;

    private float alpha = 1f;
    private final Timer timer;

    public AnimatedJTabbedPane(int tabPlacement) {
        super(tabPlacement);
        timer = new Timer(STEP_MILLIS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Math.min caps alpha at 1 so float rounding cannot overshoot; reaching 1 both
                // stops the timer and returns painting to the normal path.
                alpha = Math.min(1f, alpha + 1f / STEPS);
                if (alpha >= 1f)
                    timer.stop();
                repaint();
            }
        });
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Selection changes while the pane is not on screen, such as tabs added before
                // display, leave alpha at 1 and skip the fade.
                if (isShowing()) {
                    alpha = 1f / STEPS;
                    timer.restart();
                }
            }
        });
    }

    protected void paintChildren(Graphics g) {
        if (alpha >= 1f) {
            super.paintChildren(g);
            return;
        }
        // Paints through a copy so the composite does not carry into later painting; dispose in
        // finally frees the copy even if a child throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            super.paintChildren(g2);
        } finally {
            g2.dispose();
        }
    }
}
