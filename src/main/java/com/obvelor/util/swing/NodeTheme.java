/*
 * Supplies one shared theme for each NodeState, built once in the static block, with its colours,
 * border stroke and a cache of title gradient images by height. getTheme always returns the same
 * instance for a state, so all callers of that state share one image cache. getTitleImage is
 * synchronized for that shared use.
 */
package com.obvelor.util.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The colours of a graph node in a state: a title gradient over the background, the border and
 * the text colour.
 */
public class NodeTheme {

    private static final Map<NodeState, NodeTheme> THEMES = new EnumMap<NodeState, NodeTheme>(NodeState.class);

    static {
        // Argument order is background, gradient end, border, foreground and stroke; the selected
        // theme draws a 2-pixel border.
        THEMES.put(NodeState.NORMAL, new NodeTheme(new Color(232, 240, 250), new Color(196, 214, 238),
                new Color(120, 144, 176), Color.black, new BasicStroke(1f)));
        THEMES.put(NodeState.SELECTED, new NodeTheme(new Color(255, 236, 190), new Color(250, 200, 90),
                new Color(200, 130, 20), Color.black, new BasicStroke(2f)));
    }

    private final Color background;
    private final Color gradientEnd;
    private final Color border;
    private final Color foreground;
    private final Stroke stroke;
    /**
     * Keyed by height and never emptied, so it holds one image for each distinct height asked for.
     */
    private final Map<Integer, BufferedImage> titleImages = new HashMap<Integer, BufferedImage>();

    private NodeTheme(Color background, Color gradientEnd, Color border, Color foreground, Stroke stroke) {
        this.background = background;
        this.gradientEnd = gradientEnd;
        this.border = border;
        this.foreground = foreground;
        this.stroke = stroke;
    }

    public static NodeTheme getTheme(NodeState state) {
        return THEMES.get(state);
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBorder() {
        return border;
    }

    public Stroke getStroke() {
        return stroke;
    }

    /**
     * A one pixel wide vertical gradient of the given height, stretched across the title.
     */
    public synchronized BufferedImage getTitleImage(int height) {
        // Non-positive heights return null and are not cached, since an image needs a height of at
        // least one.
        if (height <= 0)
            return null;
        BufferedImage img = titleImages.get(Integer.valueOf(height));
        if (img == null) {
            img = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Runs from background at the top to gradientEnd at the bottom; the image is one pixel
            // wide so callers can stretch it across any title width.
            g.setPaint(new GradientPaint(0, 0, background, 0, height, gradientEnd));
            g.fillRect(0, 0, 1, height);
            g.dispose();
            // The cached image is shared by every later caller asking for the same height.
            titleImages.put(Integer.valueOf(height), img);
        }
        return img;
    }
}
