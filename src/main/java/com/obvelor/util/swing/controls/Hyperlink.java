/*
 * Makes a JButton look like a link. It turns off the button's fill, border and focus painting,
 * colours the text blue and shows a hand cursor. A mouse listener records whether the pointer is
 * over the button and repaints it. paintComponent then draws a line under the text while the
 * pointer is over it, or at all times when alwaysUnderlined is set.
 */
package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button drawn as a link: blue text, a hand cursor, and an underline while the mouse is over
 * it (or always).
 */
public class Hyperlink extends JButton {

    private static final Color LINK = new Color(0, 70, 200);

    private boolean alwaysUnderlined;
    private boolean hover;

    public Hyperlink(String text) {
        super(text);
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setMargin(new Insets(1, 1, 1, 1));
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setForeground(LINK);
        setHorizontalAlignment(LEFT);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                hover = true;
                repaint();
            }

            public void mouseExited(MouseEvent e) {
                hover = false;
                repaint();
            }
        });
    }

    public void setAlwaysUnderlined(boolean alwaysUnderlined) {
        this.alwaysUnderlined = alwaysUnderlined;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // No line is drawn for null or empty text.
        if ((alwaysUnderlined || hover) && getText() != null && getText().length() > 0) {
            Insets in = getInsets();
            int w = g.getFontMetrics().stringWidth(getText());
            // The line starts at the left inset and moves past the icon: with a left inset of 1,
            // an icon 16 wide and a gap of 4, it starts at x = 21.
            int x = in.left;
            if (getIcon() != null)
                x += getIcon().getIconWidth() + getIconTextGap();
            // The line runs one pixel below the text baseline.
            int y = in.top + g.getFontMetrics().getAscent() + 1;
            g.setColor(getForeground());
            g.drawLine(x, y, x + w, y);
        }
    }
}
