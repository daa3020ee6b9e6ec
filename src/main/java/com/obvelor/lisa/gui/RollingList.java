package com.obvelor.lisa.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.JComponent;

/**
 * A two-column list (name and version) that scrolls slowly upwards through its rows, one pixel per
 * frame, and starts over at the end; used for the component versions of the About box.  The owner
 * advances it with {@link #nextFrame()} and paints it.
 */
class RollingList extends JComponent {

    private static final long serialVersionUID = 1L;
    private static final Font FONT = new Font("Arial", Font.PLAIN, 11);
    private static final int GAP = 12;

    private final int visibleItems;
    private final String[][] rows;
    private int offset;

    /**
     * @param visibleItems the number of rows shown at once
     * @param rows the rows, each a name and a version
     */
    RollingList(int visibleItems, String[][] rows) {
        this.visibleItems = visibleItems;
        this.rows = rows;
        setFont(FONT);
        setForeground(Color.DARK_GRAY);
    }

    private int getRowHeight() {
        return getFontMetrics(getFont()).getHeight();
    }

    /**
     * Scrolls one pixel; once all rows have passed the list starts again from the bottom.
     */
    void nextFrame() {
        // One cycle is the rows plus one screen of empty rows, in pixels, so the last row leaves
        // the top before the list starts over. Example: 10 rows, 4 visible, 14 pixel rows gives
        // 196 frames. Math.max keeps the modulus at 1 or more when the cycle would be 0.
        int total = (rows.length + visibleItems) * getRowHeight();
        offset = (offset + 1) % Math.max(1, total);
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int nameWidth = 0;
        int versionWidth = 0;
        for (String[] row : rows) {
            nameWidth = Math.max(nameWidth, fm.stringWidth(cell(row, 0)));
            versionWidth = Math.max(versionWidth, fm.stringWidth(cell(row, 1)));
        }
        // The height fits exactly visibleItems rows. With that height a row just leaves at the top
        // when the cycle restarts.
        return new Dimension(nameWidth + GAP + versionWidth, visibleItems * fm.getHeight());
    }

    private static String cell(String[] row, int column) {
        // A null row, a short row or a null cell shows as an empty string.
        return row != null && row.length > column && row[column] != null ? row[column] : "";
    }

    @Override
    public void paint(Graphics g) {
        Shape oldClip = g.getClip();
        // Keeps the drawing inside the component's bounds; the old clip is restored at the end.
        g.clipRect(0, 0, getWidth(), getHeight());
        g.setFont(getFont());
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        int rowHeight = fm.getHeight();
        int versionX = getWidth();
        // rows enter at the bottom edge and leave at the top
        int y = getHeight() - offset + fm.getAscent();
        for (String[] row : rows) {
            // Only rows that overlap the visible height are drawn. At offset 0 the first row sits
            // just below the bottom edge.
            if (y > -rowHeight && y - fm.getAscent() < getHeight()) {
                g.drawString(cell(row, 0), 0, y);
                String version = cell(row, 1);
                // Versions are right-aligned to the component's right edge.
                g.drawString(version, versionX - fm.stringWidth(version), y);
            }
            y += rowHeight;
        }
        g.setClip(oldClip);
    }
}
