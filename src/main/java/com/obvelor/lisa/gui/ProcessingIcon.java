package com.obvelor.lisa.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * The busy indicator of the processing dialog: a ring of dots one of which lights up in turn.
 * Each paint asks the component to paint again shortly, so the ring turns while it is shown.
 */
class ProcessingIcon implements Icon {

    private static final int SIZE = 32;
    private static final int DOTS = 8;
    private static final int DOT_SIZE = 6;
    private static final long FRAME_MS = 100L;
    private static final Color LIT = new Color(32, 77, 92);
    private static final Color DIM = new Color(190, 200, 205);

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A copy of the graphics, so the hint and colour changes don't reach the caller's
        // graphics; it is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The lit dot follows the clock: 100 ms per dot, 800 ms per turn. At 1234 ms, 12 % 8 =
            // 4 lights dot 4.
            int lit = (int) ((System.currentTimeMillis() / FRAME_MS) % DOTS);
            // Radius (32 - 6) / 2 = 13 keeps every dot inside the 32 pixel square.
            double radius = (SIZE - DOT_SIZE) / 2.0;
            double centre = SIZE / 2.0;
            for (int i = 0; i < DOTS; i++) {
                double angle = 2 * Math.PI * i / DOTS;
                // Half a dot is taken off to centre the oval on the ring. Dot 0 (angle 0) gives dx
                // = round(16 + 13 - 3) = 26, so it spans x + 26 to x + 32.
                int dx = (int) Math.round(centre + radius * Math.cos(angle) - DOT_SIZE / 2.0);
                int dy = (int) Math.round(centre + radius * Math.sin(angle) - DOT_SIZE / 2.0);
                g2.setColor(i == lit ? LIT : DIM);
                g2.fillOval(x + dx, y + dy, DOT_SIZE, DOT_SIZE);
            }
        } finally {
            g2.dispose();
        }
        if (c != null) {
            // Asks for another paint of the icon area within 100 ms. The ring keeps turning only
            // while something keeps painting it.
            c.repaint(FRAME_MS, x, y, SIZE, SIZE);
        }
    }
}
