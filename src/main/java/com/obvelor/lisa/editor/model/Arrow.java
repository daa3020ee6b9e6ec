package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.text.MessageFormat;

import javax.swing.Icon;

final class Arrow implements Comparable<Arrow>
{
    /**
     * Arrow-head outlines as offsets from the tip at (0,0): a 4-point dart 8 wide and 6 deep,
     * pointing along the direction the last segment travels.
     */
    private static final int[] UpArrowXs = { 0, 4, 0, -4 };
    private static final int[] UpArrowYs = { 0, 6, 5, 6 };

    private static final int[] DownArrowXs = { 0, 4, 0, -4 };
    private static final int[] DownArrowYs = { 0, -6, -5, -6 };

    private static final int[] LeftArrowXs = { 0, 6, 5, 6 };
    private static final int[] LeftArrowYs = { 0, -4, 0, 4 };

    private static final int[] RightArrowXs = { 0, -6, -5, -6 };
    private static final int[] RightArrowYs = { 0, -4, 0, 4 };

    /**
     * Icon placement divisors per end direction, used by apply(): 0 leaves the coordinate alone,
     * -2 subtracts half the icon extent, -1 subtracts the whole extent.
     */
    private static final Point TO_RIGHT = new Point(0, -2);
    private static final Point TO_LEFT = new Point(-1, -2);
    private static final Point ABOVE = new Point(-2, -1);
    private static final Point BELOW = new Point(-2, 0);

    /**
     * Extra 2-pixel gap added to the icon position, chosen from the placement factor by
     * setTranslate.
     */
    private static final Point MOVE_TO_RIGHT = new Point(2, 0);
    private static final Point MOVE_TO_LEFT = new Point(-2, 0);
    private static final Point MOVE_ABOVE = new Point(0, -2);
    private static final Point MOVE_BELOW = new Point(0, 2);

    private static final Stroke HIGHLIGHT_STROKE = new BasicStroke(5.0f);

    /**
     * "increasing" means travelling toward larger x (right) or larger y (down), which decides the
     * tip direction.
     */
    private static final int[] getCoordinates(boolean horizontal, boolean increasing, boolean wantX)
    {
        if (wantX)
        {
            if (horizontal)
                return increasing ? RightArrowXs : LeftArrowXs;
            return increasing ? DownArrowXs : UpArrowXs;
        }
        if (horizontal)
            return increasing ? RightArrowYs : LeftArrowYs;
        return increasing ? DownArrowYs : UpArrowYs;
    }

    private static final Point getPlacementFactor(boolean horizontal, boolean increasing)
    {
        if (horizontal)
            return increasing ? TO_RIGHT : TO_LEFT;
        return increasing ? BELOW : ABOVE;
    }

    private static final Polygon createArrowHead(boolean horizontal, boolean increasing, int x, int y)
    {
        int[] xs = getCoordinates(horizontal, increasing, true);
        int[] ys = getCoordinates(horizontal, increasing, false);
        Polygon arrowHead = new Polygon(xs, ys, xs.length);
        arrowHead.translate(x, y);

        return arrowHead;
    }

    /**
     * The head uses the direction the PolyLine reports for its last segment. The local increasing
     * compares a value with itself, is always false, and is unused.
     */
    static Arrow createArrow(int[] coordinates, boolean startHorizontal)
    {
        boolean increasing = coordinates[2] > coordinates[2];
        PolyLine line = new PolyLine(startHorizontal, coordinates);
        Point end = line.getEndPoint();
        Polygon head = createArrowHead(line.getEndHorizontal(), line.getLastSegmentIncreases(), end.x, end.y);
        Point factor = getPlacementFactor(line.getEndHorizontal(), line.getLastSegmentIncreases());

        // No connection, so the tooltip stays null.
        return new Arrow(null, head, line, factor);
    }

    /**
     * Creates a straight horizontal arrow from the given starting point to the given ending x position.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param x2 the x-coordinate of the ending point
     * @return a new Arrow
     */
    static Arrow createHorizontalArrow(StepConnection connection, Point source, int x2)
    {
        boolean increasing = source.x < x2;
        PolyLine line = new PolyLine(true, source.x, source.y, x2);
        Polygon head = createArrowHead(true, increasing, x2, source.y);
        Point factor = getPlacementFactor(true, increasing);

        return new Arrow(connection, head, line, factor);
    }

    /**
     * Creates a straight vertical arrow from the given starting point to the given ending y position.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param y2 the y-coordinate of the ending point
     * @return a new Arrow
     */
    static Arrow createVerticalArrow(StepConnection connection, Point source, int y2)
    {
        boolean increasing = source.y < y2;
        PolyLine line = new PolyLine(false, source.x, source.y, y2);
        Polygon head = createArrowHead(false, increasing, source.x, y2);
        Point factor = getPlacementFactor(false, increasing);

        return new Arrow(connection, head, line, factor);
    }

    /**
     * Creates an arrow shaped like an 'L' from the given starting point to the given ending inflection point.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param x2 the x-coordinate of the ending point
     * @param y2 the y-coordinate of the ending point
     * @return a new Arrow
     */
    static Arrow createRUArrow(StepConnection connection, Point source, int x2, int y2)
    {
        // The L runs horizontally first, then ends vertically at (x2, y2), so the head points up
        // or down.
        boolean increasing = source.y < y2;
        PolyLine line = new PolyLine(true, source.x, source.y, x2, y2);
        Polygon head = createArrowHead(false, increasing, x2, y2);
        Point factor = getPlacementFactor(false, increasing);

        return new Arrow(connection, head, line, factor);
    }

    /**
     * Creates an arrow shaped like a Z from the given starting point through the given ending inflection points.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param cx the x-coordinate of the ending inflection point
     * @param target the ending point of the arrow
     * @return a new Arrow
     */
    static Arrow createRURArrow(StepConnection connection, Point source, int cx, Point target)
    {
        boolean increasing = cx < target.x;
        PolyLine line = new PolyLine(true, source.x, source.y, cx, target.y, target.x);
        Polygon head = createArrowHead(true, increasing, target.x, target.y);
        Point factor = getPlacementFactor(true, increasing);

        return new Arrow(connection, head, line, factor);
    }

    /**
     * Creates an arrow shaped like a backward S from the given starting point through the given ending inflection
     * points.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param bx1 the first x-coordinate of the ending inflection point
     * @param cy the y-coordinate of the ending inflection point
     * @param bx2 the second x-coordinate of the ending inflection point
     * @param target the ending point of the arrow
     * @return a new Arrow
     */
    static Arrow createBackSArrow(StepConnection connection, Point source, int bx1, int cy, int bx2, Point target)
    {
        // Only the final horizontal run from bx2 to target.x decides which way the head points.
        boolean increasing = bx2 < target.x;
        PolyLine line = new PolyLine(true, source.x, source.y, bx1, cy, bx2, target.y, target.x);
        Polygon head = createArrowHead(true, increasing, target.x, target.y);
        Point factor = getPlacementFactor(true, increasing);

        return new Arrow(connection, head, line, factor);
    }

    /**
     * Creates an arrow shaped like a U from the given starting point to the given ending inflection point.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param cx the x-coordinate of the ending inflection point
     * @param cy the y-coordinate of the ending inflection point
     * @param target the ending point of the arrow
     * @return a new Arrow
     */
    static Arrow createBackUArrow(StepConnection connection, Point source, int cx, int cy, Point target)
    {
        // Ends on a vertical segment down or up to the target, so the head is vertical.
        boolean increasing = cy < target.y;
        PolyLine line = new PolyLine(true, source.x, source.y, cx, cy, target.x, target.y);
        Polygon head = createArrowHead(false, increasing, target.x, target.y);
        Point factor = getPlacementFactor(false, increasing);

        return new Arrow(connection, head, line, factor);
    }

    /**
     * Creates an arrow that combines the shape of an N and a U from the given starting point through the given ending
     * inflection points.
     * 
     * @param connection the originating connection
     * @param source the starting point of the arrow
     * @param cx1 the first x-coordinate of the ending inflection point
     * @param cy1 the first y-coordinate of the ending inflection point
     * @param cx2 the second x-coordinate of the ending inflection point
     * @param cy2 the second y-coordinate of the ending inflection point
     * @param target the ending point of the arrow
     * @return a new Arrow
     */
    static Arrow createBackQArrow(StepConnection connection, Point source, int cx1, int cy1, int cx2, int cy2, Point target)
    {
        boolean increasing = cy2 < target.y;
        PolyLine line = new PolyLine(true, source.x, source.y, cx1, cy1, cx2, cy2, target.x, target.y);
        Polygon head = createArrowHead(false, increasing, target.x, target.y);
        Point factor = getPlacementFactor(false, increasing);

        return new Arrow(connection, head, line, factor);
    }

    private StepConnection connection;
    private Polygon arrowHead;
    private PolyLine line;
    private Color color;
    private Color highlight;
    private Point factor;
    private Point translate;
    private Icon icon;
    private String toolTipText;

    private Arrow(StepConnection connection, Polygon arrowHead, PolyLine line, Point factor)
    {
        this.connection = connection;
        this.arrowHead = arrowHead;
        this.line = line;
        color = color;
        color = Color.black;
        highlight = null;
        this.factor = factor;
        icon = null;
        // Tooltip is built only for real connections; the format receives type, source step and
        // target step in that order.
        toolTipText = connection == null ? null : MessageFormat.format(ModuleLegacy.resources.get("model.editor.graph.arrow.tt"),
                connection.getType().toString(), connection.getSourceStep(), connection.getTargetStep());

        // Must follow the factor assignment, since translate is derived from it.
        setTranslate();
    }

    StepConnection getConnection()
    {
        return connection;
    }

    private void setTranslate()
    {
        // MOVE_BELOW is also the fallback for any factor not matched above.
        if (TO_RIGHT.equals(factor))
            translate = MOVE_TO_RIGHT;
        else if (TO_LEFT.equals(factor))
            translate = MOVE_TO_LEFT;
        else if (ABOVE.equals(factor))
            translate = MOVE_ABOVE;
        else
            translate = MOVE_BELOW;
    }

    void setColor(Color color)
    {
        this.color = color == null ? Color.black : color;
    }

    void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    void setHighlight(Color color)
    {
        this.highlight = color;
    }

    String getToolTipText()
    {
        return toolTipText;
    }

    void setToolTipText(String text)
    {
        toolTipText = text;
    }

    void translate(int dx, int dy)
    {
        arrowHead.translate(dx, dy);
        line.translate(dx, dy);
    }

    PolyLine getLine()
    {
        return line;
    }

    boolean isPointNear(Point point)
    {
        return line.isPointNear(point);
    }

    boolean sharesEndLine(Arrow arrow)
    {
        return line.sharesEndLine(arrow.line);
    }

    void shortenRelativeTo(Arrow arrow)
    {
        // When the line changes, head, factor and translate are rebuilt from the new end so they
        // stay aligned with it.
        if (line.shortenRelativeTo(arrow.line))
        {
            Point end = line.getEndPoint();
            boolean horizontal = line.getEndHorizontal();
            boolean increasing = line.getLastSegmentIncreases();
            arrowHead = createArrowHead(horizontal, increasing, end.x, end.y);
            factor = getPlacementFactor(horizontal, increasing);

            setTranslate();
        }
    }

    /**
     * Includes the icon area so repaint regions cover it.
     */
    Rectangle getBounds()
    {
        Rectangle bounds = line.getBounds();
        bounds.add(arrowHead.getBounds());

        if (icon != null)
        {
            Point point = determineIconLocation();
            bounds.add(new Rectangle(point.x, point.y, icon.getIconWidth(), icon.getIconHeight()));
        }

        return bounds;
    }

    void render(Graphics2D g2)
    {
        // The wide highlight stroke is drawn first so the normal line paints over its middle; the
        // caller's stroke is restored afterwards.
        if (highlight != null)
        {
            Stroke stroke = g2.getStroke();
            g2.setColor(highlight);
            g2.setStroke(HIGHLIGHT_STROKE);
            line.render(g2);
            g2.setStroke(stroke);
        }

        g2.setColor(color);
        line.render(g2);
        g2.fill(arrowHead);

        if (icon != null)
        {
            Point point = determineIconLocation();
            icon.paintIcon(null, g2, point.x, point.y);
        }
    }

    private Point determineIconLocation()
    {
        Point point = new Point(line.getEndPoint());
        point.x = apply(point.x, factor.x, icon.getIconWidth()) + translate.x;
        point.y = apply(point.y, factor.y, icon.getIconHeight()) + translate.y;

        return point;
    }

    /**
     * Integer division: with factor -2 and a 16-pixel icon, the coordinate moves 8 pixels back.
     */
    private int apply(int coordinate, int factor, int extent)
    {
        return factor == 0 ? coordinate : coordinate + extent / factor;
    }

    public int compareTo(Arrow theOther)
    {
        return line.compareTo(theOther.line);
    }

    /**
     * Identity equality, while ordering goes by line; two distinct arrows may compare as 0 but
     * still be unequal.
     */
    @Override
    public boolean equals(Object theOther)
    {
        return this == theOther;
    }

    @Override
    public int hashCode()
    {
        // Derived from the head and line, which translate() changes, so the hash can shift after
        // the arrow is placed in a hashed collection.
        return 31 * arrowHead.hashCode() + line.hashCode();
    }
}
