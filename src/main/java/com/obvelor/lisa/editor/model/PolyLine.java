/*
 * Models an orthogonal connector line as a start point plus a list of coordinates, each of which
 * ends one horizontal or vertical leg. The constructor derives the end point and the final leg's
 * axis from that list. Length, bounds, hit testing, corner overlap and drawing all repeat the same
 * walk: begin at start and flip the axis after each bend. sharesEndLine and shortenRelativeTo
 * compare two lines that arrive at the same point, and the latter rewrites this line's bends and
 * end from the other's. Drawing trims each leg near a turn and joins the legs with quarter arcs.
 */
package com.obvelor.lisa.editor.model;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Mutable class represents a many-point connector line.
 */
final class PolyLine
    implements Comparable<PolyLine>
{
    private static final int  NEAR_TOLERANCE = 3;                  // pixels away you still consider a click to be on the line
    /**
     * Distance, in pixels, that each leg is pulled back from an inner corner so a quarter arc can
     * join it to the next leg.
     */
    private static final int  CURVE_RADIUS   = 5;
    /**
     * Works out to 9, and is used as both the width and the height of each arc's bounding box.
     */
    private static final int  CURVE_DIAMETER = CURVE_RADIUS * 2 - 1;
    private Point             start;
    private Point             end;
    /**
     * Axis of the first leg. bends[i] is an x coordinate exactly when i is even and this is true,
     * or i is odd and this is false, because the axis flips after every bend.
     */
    private boolean           startHorizontal;
    private boolean           endHorizontal;
    /**
     * One coordinate per leg: the x a horizontal leg runs to, or the y a vertical leg runs to. The
     * other coordinate carries over from the previous point.
     */
    private int[]             bends;

    /**
     * Needs at least two values: the first two are the start point and the rest become bends. For
     * example, true, 10, 20, 50, 80, 30 gives start (10,20) and legs to x=50, y=80 and x=30, so
     * the end is (30,80) and the last leg is horizontal.
     */
    PolyLine(boolean firstHorizontal, int... points)
    {
        start = new Point(points[0], points[1]);
        end = new Point(start);
        startHorizontal = firstHorizontal;

        bends = new int[points.length - 2];
        System.arraycopy(points, 2, bends, 0, bends.length);

        boolean horiz = firstHorizontal;
        for (int loop = 0; loop < bends.length; loop++)
        {
            if (horiz)
            {
                end.x = bends[loop];
            }
            else
            {
                end.y = bends[loop];
            }
            horiz = !horiz;
        }
        // The loop flips horiz once past the last bend, so negating it restores that bend's axis.
        // With no bends, end equals start and this becomes the opposite of firstHorizontal.
        endHorizontal = !horiz;
    }

    /**
     * Only the stored coordinate changes; start, end and endHorizontal keep their current values.
     */
    void setBend(int which,
                 int val)
    {
        bends[which] = val;
    }

    /**
     * Each bend moves by dx or dy according to its axis, so the whole shape shifts by the same
     * offset as start and end.
     */
    void translate(int dx,
                   int dy)
    {
        boolean horiz = startHorizontal;
        start.translate(dx, dy);
        end.translate(dx, dy);
        for (int loop = 0; loop < bends.length; loop++)
        {
            bends[loop] += (horiz ? dx : dy);
            horiz = !horiz;
        }
    }

    int getSegmentCount()
    {
        return bends.length;
    }

    /**
     * Sums the Manhattan length of each leg; the constructor's example line measures 40 + 60 + 20
     * = 120.
     */
    int length()
    {
        boolean b = startHorizontal;
        int x = start.x;
        int y = start.y;
        int dist = 0;
        for (int loop = 0; loop < bends.length; loop++)
        {
            int newX = b ? bends[loop] : x;
            int newY = b ? y : bends[loop];
            dist += StrictMath.abs(newX - x) + StrictMath.abs(newY - y);

            x = newX;
            y = newY;
            b = !b;
        }
        return dist;
    }

    /**
     * Returns the line's own Point rather than a copy, so changes made by the caller move this
     * line's end.
     */
    Point getEndPoint()
    {
        return end;
    }

    boolean getEndHorizontal()
    {
        return endHorizontal;
    }

    /**
     * The last leg runs along endHorizontal's axis and starts at the previous bend on that axis,
     * two entries back. When there are at most two bends, it starts at the start point's matching
     * coordinate instead. In the example line prev is 50 and last is 30, so this returns false.
     */
    boolean getLastSegmentIncreases()
    {
        int prev = bends.length > 2 ? bends[bends.length - 3] : endHorizontal ? start.x : start.y;
        int last = endHorizontal ? end.x : end.y;
        return (last > prev);
    }

    /**
     * Walks the legs from the start. A point counts as near when it lies between a leg's ends
     * along the leg, inclusive, and 0 to 2 pixels across it, because the tolerance test is strict.
     */
    boolean isPointNear(Point p)
    {
        int x0 = 0;
        int y0 = 0;
        int x1 = start.x;
        int y1 = start.y;
        boolean horiz = startHorizontal;
        for (int loop = 0; loop < bends.length; loop++)
        {
            x0 = x1;
            y0 = y1;
            if (horiz)
            {
                x1 = bends[loop];
                if (inRange(x0, p.x, x1) && StrictMath.abs(y1 - p.y) < NEAR_TOLERANCE)
                {
                    return true;
                }
            }
            else
            {
                y1 = bends[loop];
                if (inRange(y0, p.y, y1) && StrictMath.abs(x1 - p.x) < NEAR_TOLERANCE)
                {
                    return true;
                }
            }
            horiz = !horiz;
        }
        return false;
    }

    private boolean inRange(int e1,
                            int val,
                            int e2)
    {
        // Inclusive range check that works whichever end is larger.
        return e1 < e2 ? (e1 <= val && val <= e2) : (e2 <= val && val <= e1);
    }

    /**
     * Walks the same corner points as getBounds and returns true on the first one inside bounds;
     * the start point itself is never tested.
     */
    boolean ducksBehind(Rectangle bounds)
    {
        int x0 = 0;
        int y0 = 0;
        int x1 = start.x;
        int y1 = start.y;
        boolean horiz = startHorizontal;
        for (int loop = 0; loop < bends.length; loop++)
        {
            x0 = x1;
            y0 = y1;
            if (horiz)
            {
                x1 = bends[loop];
            }
            else
            {
                y1 = bends[loop];
            }
            horiz = !horiz;

            // either dim of endpoint is ok, but neither is ok on the last segment
            if (x1 != end.x && y1 != end.y && bounds.contains(x1, y1))
            {
                return true;
            }
        }
        return false;
    }

    boolean sharesEndLine(PolyLine p)
    {
        // Lines are only compared further when they meet at the same point along the same axis.
        if (!end.equals(p.end) || endHorizontal != p.endHorizontal)
        {
            return false;
        }

        // The last bend equals the end coordinate on its own axis, so the direction of each final
        // leg is taken from the coordinate before it on that axis.
        // does first line at endpoint leg  aim the same way as second?
        boolean myCentering    = getLastSegmentIncreases();
        boolean theirCentering = p.getLastSegmentIncreases();
        if (myCentering != theirCentering)
        {
            return false;
        }
        return true;
    }

    /**
     * Uses the run of equal trailing bends shared with p to rebuild this line's tail from p's
     * first differing bend; only this line changes, and true means it was rewritten. For example,
     * with bends 50, 80, 30 against p's 60, 80, 30, both starting horizontal, two bends match and
     * index 0 differs. Index 2 then becomes 60 and the end becomes (60,80); the 2-pixel drift
     * leaves a final bend and end x of 58.
     */
    boolean shortenRelativeTo(PolyLine p)
    {
        // A single leg has no earlier bend to branch from, so the line is left alone.
        if (bends.length == 1)
        {
            return false;
        }

        int mBendIndex = bends.length - 1;
        int pBendIndex = p.bends.length - 1;

        // find out where this line and p branch
        boolean horiz = startHorizontal;
        while (mBendIndex >= 0 && pBendIndex >= 0 && bends[mBendIndex] == p.bends[pBendIndex])
        {
            mBendIndex--;
            pBendIndex--;
            // endHorizontal flips once per matched bend, so an even number of matches leaves it as
            // it was.
            endHorizontal = !endHorizontal;
        }

        // After the loop, mBendIndex is the last mismatching index, or -1 when every bend matched;
        // adding 2 selects the second bend of the shared run. The range check rejects a run of
        // fewer than two matches, and a p with no bend left before the run.
        mBendIndex += 2;
        if (mBendIndex < 0 || mBendIndex >= bends.length || pBendIndex < 0 || pBendIndex >= p.bends.length)
        {
            return false;
        }

        bends[mBendIndex] = p.bends[pBendIndex];
        // The array is cut to end at the rewritten bend, and end is then rebuilt from start
        // through the kept bends.
        int[] newBends = new int[mBendIndex + 1];
        System.arraycopy(bends, 0, newBends, 0, newBends.length);
        bends = newBends;

        end = new Point(start);
        for (int i = 0; i < bends.length; i++)
        {
            if (horiz)
            {
                end.x = bends[i];
            }
            else
            {
                end.y = bends[i];
            }
            horiz = !horiz;
        }

        // Pulls the new end 2 pixels back against the direction of the last leg. Both end and the
        // stored last bend move, so the two stay equal.
        int drift = getLastSegmentIncreases() ? -2 : 2;
        if (endHorizontal)
        {
            end.x += drift;
        }
        else
        {
            end.y += drift;
        }
        bends[mBendIndex] += drift;

        return true;
    }

    Rectangle getBounds()
    {
        // Starts as an empty rectangle at start and grows to include every corner; the example
        // line gives x from 10 to 50 and y from 20 to 80.
        Rectangle r  = new Rectangle(start);
        int       x1 = start.x;
        int       y1 = start.y;
        boolean horiz = startHorizontal;
        for (int loop = 0; loop < bends.length; loop++)
        {
            if (horiz)
            {
                x1 = bends[loop];
            }
            else
            {
                y1 = bends[loop];
            }
            r.add(x1, y1);
            horiz = !horiz;
        }
        return r;
    }

    void render(Graphics2D g)
    {
        boolean horiz = startHorizontal;
        int     x1 = start.x;
        int     y1 = start.y;
        for (int loop = 0; loop < bends.length; loop++)
        {
            boolean first = loop == 0;
            boolean last  = loop == bends.length - 1;
            int     x2 = horiz ? bends[loop] : x1;
            int     y2 = horiz ? y1 : bends[loop];
            // The next bend is the coordinate the following leg turns toward. It is only read when
            // drawing arcs, so the last leg passes 0.
            int     x3 = last ? 0 : bends[loop + 1];

            renderSegment(g, x1, y1, x2, y2, x3, first, last, horiz);

            x1 = x2;
            y1 = y2;
            horiz = !horiz;
        }
    }

    /**
     * Draws one leg shortened at each inner end and, unless it is the last leg, the quarter arc at
     * its far corner. The first leg keeps its start and the last leg keeps its end.
     */
    private void renderSegment(Graphics2D g,
                               int x1,
                               int y1,
                               int x2,
                               int y2,
                               int x3,
                               boolean first,
                               boolean last,
                               boolean horiz)
    {
        // Only the coordinate along the leg's axis is trimmed. For a horizontal middle leg from x
        // 10 to 50, lx1 becomes 15 and lx2 moves toward it to 45, leaving room for two 5-pixel
        // arcs.
        int lx1 = first ? x1 : horiz ? moveCloser(x1, x2) : x1;
        int ly1 = first ? y1 : horiz ? y1 : moveCloser(y1, y2);
        int lx2 = last ? x2 : horiz ? moveCloser(x2, lx1) : x2;
        int ly2 = last ? y2 : horiz ? y2 : moveCloser(y2, ly1);

        g.drawLine(lx1, ly1, lx2, ly2);

        if (!last)
        {
            if (horiz)
            {
                // The heading comes from the trimmed start compared with the corner, and the turn
                // from the next bend (a y value here) compared with the corner's y. Box position,
                // start angle and sweep are picked so the arc spans the quadrant between the two
                // legs.
                if (lx1 < x2)
                {
                    // heading east
                    if (x3 < y2)
                    {
                        // turning north
                        g.drawArc(x2 - CURVE_DIAMETER, y2 - CURVE_DIAMETER, CURVE_DIAMETER, CURVE_DIAMETER, 270, 90);
                    }
                    else
                    {
                        // turning south
                        g.drawArc(x2 - CURVE_DIAMETER, y2, CURVE_DIAMETER, CURVE_DIAMETER, 90, -90);
                    }
                }
                else
                {
                    // heading west
                    if (x3 < y2)
                    {
                        // turning north
                        g.drawArc(x2, y2 - CURVE_DIAMETER, CURVE_DIAMETER, CURVE_DIAMETER, 270, -90);
                    }
                    else
                    {
                        // turning south
                        g.drawArc(x2, y2, CURVE_DIAMETER, CURVE_DIAMETER, 90, 90);
                    }
                }
            }
            else
            {
                // Same choice for a vertical leg, where the next bend is an x value compared with
                // the corner's x.
                if (ly1 < y2)
                {
                    // heading south
                    if (x3 < x2)
                    {
                        // turning west
                        g.drawArc(x2 - CURVE_DIAMETER, y2 - CURVE_DIAMETER, CURVE_DIAMETER, CURVE_DIAMETER, 0, -90);
                    }
                    else
                    {
                        // turning east
                        g.drawArc(x2, y2 - CURVE_DIAMETER, CURVE_DIAMETER, CURVE_DIAMETER, 180, 90);
                    }
                }
                else
                {
                    // heading north
                    if (x3 < x2)
                    {
                        // turning west
                        g.drawArc(x2 - CURVE_DIAMETER, y2, CURVE_DIAMETER, CURVE_DIAMETER, 0, 90);
                    }
                    else
                    {
                        // turning east
                        g.drawArc(x2, y2, CURVE_DIAMETER, CURVE_DIAMETER, 180, -90);
                    }
                }
            }
        }
    }

    /**
     * Moves num 5 pixels toward towards; when the two are equal it moves down by 5.
     */
    private int moveCloser(int num,
                           int towards)
    {
        return num < towards ? num + CURVE_RADIUS : num - CURVE_RADIUS;
    }

    /**
     * Shorter lines sort first; the result is the difference of the two summed leg lengths.
     */
    @Override
    public int compareTo(PolyLine theOther)
    {
        // order by length
        return this.length() - theOther.length();
    }

    @Override
    public boolean equals(Object theOther)
    {
        return this == theOther;
    }

    @Override
    public int hashCode()
    {
        // Built from the start and end points; since equals is identity, equal objects always hash
        // alike.
        return 31 * start.hashCode() + end.hashCode();
    }
}
