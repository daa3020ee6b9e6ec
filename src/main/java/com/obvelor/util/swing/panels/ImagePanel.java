package com.obvelor.util.swing.panels;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel that shows an image at its top left corner and is as big as the image.
 */
public class ImagePanel extends JPanel {

    private final Icon image;

    public ImagePanel(Icon image) {
        this.image = image;
        // Not opaque, so the parent shows through around the image and through its transparent
        // pixels.
        setOpaque(false);
    }

    public Dimension getPreferredSize() {
        // An explicit preferred size, or no image, falls back to the default sizing.
        if (image == null || isPreferredSizeSet())
            return super.getPreferredSize();
        return new Dimension(image.getIconWidth(), image.getIconHeight());
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null)
            image.paintIcon(this, g, 0, 0);
    }
}
