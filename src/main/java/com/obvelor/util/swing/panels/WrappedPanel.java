/*
 * A panel whose FlowLayout subclass measures the rows that flowing will wrap into, so its
 * preferred and minimum sizes are as tall as those rows. size packs components into rows no wider
 * than the available width, and addRow adds each row to the total.
 */
package com.obvelor.util.swing.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A flow panel whose rows wrap at its width and whose preferred height counts every row, so a
 * layout gives it the room the wrapped rows need.
 */
public class WrappedPanel extends JPanel {

    public WrappedPanel(int align, int hgap, int vgap) {
        super(new WrapLayout(align, hgap, vgap));
    }

    /**
     * A flow layout that sizes for its wrapped rows.
     */
    private static final class WrapLayout extends FlowLayout {

        WrapLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        public Dimension preferredLayoutSize(Container target) {
            return size(target, true);
        }

        public Dimension minimumLayoutSize(Container target) {
            Dimension d = size(target, false);
            // Trims the minimum width; for example, with hgap 5, zero insets and a widest row of
            // 200, size gives 210 and this leaves 204.
            d.width -= getHgap() + 1;
            return d;
        }

        private Dimension size(Container target, boolean preferred) {
            // The tree lock keeps the components from changing while they are measured.
            synchronized (target.getTreeLock()) {
                int targetWidth = target.getSize().width;
                Container c = target;
                // A target that has not been laid out yet has width 0, so the nearest ancestor
                // with a width is used.
                while (targetWidth == 0 && c.getParent() != null) {
                    c = c.getParent();
                    targetWidth = c.getSize().width;
                }
                // With no width anywhere, no row ever wraps.
                if (targetWidth == 0)
                    targetWidth = Integer.MAX_VALUE;
                Insets in = target.getInsets();
                // For example, width 300, insets of 5 on each side and hgap 5 leave 280 for a row.
                int maxWidth = targetWidth - in.left - in.right - getHgap() * 2;
                Dimension dim = new Dimension(0, 0);
                int rowWidth = 0, rowHeight = 0;
                for (Component m : target.getComponents()) {
                    if (!m.isVisible())
                        continue;
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                    // With 280 free, a 150 row followed by a 140 component wraps, since 290 is
                    // over 280; a row is never left empty, so a component wider than the limit
                    // gets a row of its own.
                    if (rowWidth + d.width > maxWidth && rowWidth > 0) {
                        addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    if (rowWidth != 0)
                        rowWidth += getHgap();
                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
                // The last row is added here; with no visible components this adds an empty row.
                addRow(dim, rowWidth, rowHeight);
                dim.width += in.left + in.right + getHgap() * 2;
                dim.height += in.top + in.bottom + getVgap() * 2;
                return dim;
            }
        }

        private void addRow(Dimension dim, int rowWidth, int rowHeight) {
            dim.width = Math.max(dim.width, rowWidth);
            // vgap goes between rows, not above the first.
            if (dim.height > 0)
                dim.height += getVgap();
            dim.height += rowHeight;
        }
    }
}
