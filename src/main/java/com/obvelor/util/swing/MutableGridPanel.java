/*
 * Keeps a tree of rows and nested groups and lays it out as a GridBagLayout panel. Every public
 * grid call goes to the root group, and every change that affects layout calls rebuild. rebuild
 * flattens the visible groups into the shown list, gives each row its own grid row, and places
 * cells using the per-column fill and weight. GridPane then paints background bands from the
 * laid-out bounds of the shown rows, so shown and the panel's children must be rebuilt together. A
 * group's insertion cursor lets rows be added in the middle of the grid instead of at its end.
 */
package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A mutable grid shown in a GridBagLayout panel. Each column has a fill and a weight (set with
 * addFillWeight, one call per column). The rows are rebuilt into the panel whenever they change.
 */
public class MutableGridPanel implements MutableGrid<Component> {

    /**
     * The kind of a Row: a CELLS row puts each cell in its own column, and the other kinds place
     * only cells[0] across all columns.
     */
    private static final int FULL_WIDTH = 1, FULL_HEIGHT = 2, SEPARATOR = 3, CELLS = 0;

    /**
     * hgap is the left and right inset of every placed component, and vgap the top and bottom
     * inset; vgap also widens each painted background band.
     */
    private final int hgap, vgap;
    /**
     * fills and weights are parallel lists indexed by column; addFillWeight always grows both
     * together, so rebuild may read weights.get(c) whenever c < fills.size().
     */
    private final List<Integer> fills = new ArrayList<Integer>();
    private final List<Double> weights = new ArrayList<Double>();
    private final Group root = new Group();
    private Color background;
    private Color disabledBackground;
    private final GridPane panel = new GridPane();

    public MutableGridPanel() {
        this(2, 2);
    }

    public MutableGridPanel(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
        // Non-opaque so the empty space the filler takes below the rows shows the panel's own
        // painting.
        filler.setOpaque(false);
    }

    /**
     * Sets the fill (a GridBagConstraints fill) and weight of the next column.
     */
    public void addFillWeight(int fill, double weight) {
        // Columns are configured in call order, so the n-th call sets column n-1; the rebuild
        // applies it to rows already added.
        fills.add(Integer.valueOf(fill));
        weights.add(Double.valueOf(weight));
        rebuild();
    }

    /** The colour painted behind rows whose background is enabled. */
    public void setBackground(Color c) {
        background = c;
        // Only a repaint is needed because paintComponent reads the colour on every paint.
        panel.repaint();
    }

    /** The row background colour while the grid is disabled. */
    public void setDisabledBackground(Color c) {
        disabledBackground = c;
        panel.repaint();
    }

    public JPanel getPanel() {
        return panel;
    }

    private int columns() {
        // At least one, so rows spanning all columns get a gridwidth of 1 before any column is
        // configured.
        return Math.max(1, fills.size());
    }

    // ---------------------------------------------------------------- MutableGrid (the root group)

    public void add(Component... cells) {
        root.add(cells);
    }

    public void add(String label, Component[] cells) {
        root.add(label, cells);
    }

    public void addFullWidthComponent(JComponent c) {
        root.addFullWidthComponent(c);
    }

    public void addFullHeightComponent(JComponent c) {
        root.addFullHeightComponent(c);
    }

    public void addSeparator() {
        root.addSeparator();
    }

    public MutableGrid<Component> subGrid() {
        return root.subGrid();
    }

    public int getCurrentRow() {
        return root.getCurrentRow();
    }

    public void setCurrentRow(int row) {
        root.setCurrentRow(row);
    }

    public void changeValue(int row, int column, Component cell) {
        root.changeValue(row, column, cell);
    }

    public void setBackgroundEnabled(int row, boolean enabled) {
        root.setBackgroundEnabled(row, enabled);
    }

    public void clear() {
        root.clear();
    }

    public void setVisible(boolean visible) {
        root.setVisible(visible);
    }

    public void setEnabled(boolean enabled) {
        // The panel's enabled state chooses the band colour in paintComponent, while the root
        // passes the state to each cell component.
        panel.setEnabled(enabled);
        root.setEnabled(enabled);
    }

    // ---------------------------------------------------------------- model

    private static final class Row {
        final int kind;
        /**
         * May hold nulls, for example after changeValue grows the array; rebuild and the painter
         * skip them.
         */
        final Component[] cells;
        boolean background;

        Row(int kind, Component[] cells) {
            this.kind = kind;
            this.cells = cells;
        }
    }

    /**
     * A list of rows and sub groups; the root group is the grid itself.
     */
    private final class Group implements MutableGrid<Component> {
        /**
         * Each entry is either a Row or a nested Group, in display order.
         */
        private final List<Object> entries = new ArrayList<Object>();
        /**
         * -1 means append. Otherwise it is the insert index, and it moves forward after each
         * insert so consecutive adds keep their order: with current 2, adding A then B puts A at 2
         * and B at 3 and leaves current at 4.
         */
        private int current = -1;
        private boolean visible = true;

        private void insert(Object entry) {
            // A cursor past the end falls back to appending and stays where it is.
            if (current < 0 || current > entries.size())
                entries.add(entry);
            else
                entries.add(current++, entry);
            // Every insert rebuilds the whole panel.
            rebuild();
        }

        public void add(Component... cells) {
            // The array is cloned so later changes to the caller's array do not change the row; a
            // null array gives a row with no cells that still takes a grid row.
            insert(new Row(CELLS, cells == null ? new Component[0] : cells.clone()));
        }

        public void add(String label, Component[] cells) {
            // The label takes column 0 and the cells move one column right: two cells become an
            // array of three.
            Component[] all = new Component[(cells == null ? 0 : cells.length) + 1];
            all[0] = new JLabel(label);
            if (cells != null)
                System.arraycopy(cells, 0, all, 1, cells.length);
            insert(new Row(CELLS, all));
        }

        public void addFullWidthComponent(JComponent c) {
            insert(new Row(FULL_WIDTH, new Component[] { c }));
        }

        public void addFullHeightComponent(JComponent c) {
            insert(new Row(FULL_HEIGHT, new Component[] { c }));
        }

        public void addSeparator() {
            insert(new Row(SEPARATOR, new Component[] { new JSeparator() }));
        }

        public MutableGrid<Component> subGrid() {
            Group g = new Group();
            // The sub group is a single entry here; at rebuild its rows are flattened in its
            // place, and it keeps its own cursor.
            insert(g);
            return g;
        }

        public int getCurrentRow() {
            // Indices count entries of this group, and a sub group counts as one. Without a cursor
            // this is entries.size(), the index the next add will take.
            return current < 0 ? entries.size() : current;
        }

        public void setCurrentRow(int row) {
            // Not range-checked; a negative value returns the group to appending.
            current = row;
        }

        private Row row(int row) {
            // An index outside the entries makes List.get throw; an index naming a sub group
            // throws IllegalArgumentException below.
            Object o = entries.get(row);
            if (!(o instanceof Row))
                throw new IllegalArgumentException("Row " + row + " is a sub grid");
            return (Row) o;
        }

        public void changeValue(int row, int column, Component cell) {
            Row r = row(row);
            // The cells array cannot grow in place, so a longer copy replaces the row in entries,
            // keeping its kind and background. Writing column 4 of a two-cell row gives length 5,
            // with indices 2 and 3 left null.
            if (column >= r.cells.length) {
                Component[] cells = new Component[column + 1];
                System.arraycopy(r.cells, 0, cells, 0, r.cells.length);
                Row n = new Row(r.kind, cells);
                n.background = r.background;
                entries.set(row, n);
                r = n;
            }
            r.cells[column] = cell;
            // The rebuild also refreshes shown so the painter sees the replacement row.
            rebuild();
        }

        public void setBackgroundEnabled(int row, boolean enabled) {
            row(row).background = enabled;
            // A repaint is enough because the band is computed at paint time.
            panel.repaint();
        }

        public void clear() {
            entries.clear();
            // Clearing also returns the cursor to appending.
            current = -1;
            rebuild();
        }

        public void setVisible(boolean visible) {
            // A hidden group keeps its entries; collect skips it, so its rows leave the panel
            // until it is shown again.
            this.visible = visible;
            rebuild();
        }

        public void setEnabled(boolean enabled) {
            // Recurses into every sub group, hidden or not.
            for (Object o : entries) {
                if (o instanceof Group) {
                    ((Group) o).setEnabled(enabled);
                } else {
                    for (Component c : ((Row) o).cells)
                        if (c != null)
                            c.setEnabled(enabled);
                }
            }
        }

        /**
         * Depth-first, so nested rows land in the order of their entries.
         */
        void collect(List<Row> rows) {
            if (!visible)
                return;
            for (Object o : entries) {
                if (o instanceof Group)
                    ((Group) o).collect(rows);
                else
                    rows.add((Row) o);
            }
        }
    }

    // ---------------------------------------------------------------- view

    private final List<Row> shown = new ArrayList<Row>();

    private void rebuild() {
        // The panel is emptied and refilled completely, so its cost grows with the whole grid
        // rather than with the change.
        panel.removeAll();
        // shown is shared with GridPane.paintComponent and is refilled here in step with the
        // panel's children.
        shown.clear();
        root.collect(shown);
        int cols = columns();
        Insets insets = new Insets(vgap, hgap, vgap, hgap);
        // y counts only shown rows, so hidden groups leave no empty grid rows.
        int y = 0;
        boolean fillsHeight = false;
        for (Row r : shown) {
            // Any full-height row takes the vertical slack, which makes the filler unnecessary.
            fillsHeight |= r.kind == FULL_HEIGHT;
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy = y++;
            gbc.insets = insets;
            gbc.anchor = GridBagConstraints.LINE_START;
            if (r.kind != CELLS) {
                gbc.gridx = 0;
                gbc.gridwidth = cols;
                gbc.weightx = 1.0;
                // Full-height rows fill both ways and get weighty 1; full-width and separator rows
                // fill only horizontally.
                gbc.fill = r.kind == FULL_HEIGHT ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
                gbc.weighty = r.kind == FULL_HEIGHT ? 1.0 : 0.0;
                panel.add(r.cells[0], gbc);
                continue;
            }
            // The array index is the grid column; a null cell leaves that column empty in this
            // row.
            for (int c = 0; c < r.cells.length; c++) {
                if (r.cells[c] == null)
                    continue;
                // A copy per cell keeps one column's fill and weight from leaking into the next
                // cell.
                GridBagConstraints cc = (GridBagConstraints) gbc.clone();
                cc.gridx = c;
                // Columns beyond those configured keep the GridBagConstraints defaults (no fill,
                // weightx 0) but are still placed.
                if (c < fills.size()) {
                    cc.fill = fills.get(c).intValue();
                    cc.weightx = weights.get(c).doubleValue();
                }
                panel.add(r.cells[c], cc);
            }
        }
        if (!fillsHeight) {
            // keeps the rows at the top when the panel is taller than they need
            GridBagConstraints fc = new GridBagConstraints();
            // The filler sits in the grid row after the last shown row and spans all columns.
            fc.gridy = y;
            fc.gridwidth = cols;
            fc.weighty = 1.0;
            panel.add(filler, fc);
        }
        // revalidate because the children changed; repaint so the bands follow the new bounds.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Declared here, but as a field initializer it runs before the constructor body that sets it
     * non-opaque.
     */
    private final JPanel filler = new JPanel(null);

    /**
     * The grid's panel; it paints the background of the rows that have it enabled.
     */
    private final class GridPane extends JPanel {
        GridPane() {
            super(new GridBagLayout());
        }

        protected void paintComponent(Graphics g) {
            // Bands are drawn after the panel's own background and before the children, so the
            // components draw over them.
            super.paintComponent(g);
            // The disabled colour is used only when set; otherwise the normal colour is used
            // either way, and with no colour nothing is drawn.
            Color c = isEnabled() || disabledBackground == null ? background : disabledBackground;
            if (c == null)
                return;
            g.setColor(c);
            for (Row r : shown) {
                if (!r.background)
                    continue;
                Rectangle band = null;
                for (Component comp : r.cells) {
                    // Components that are not currently children of this panel are left out of the
                    // band.
                    if (comp == null || comp.getParent() != this)
                        continue;
                    band = band == null ? comp.getBounds() : band.union(comp.getBounds());
                }
                // The band runs across the full panel width and grows by vgap above and below to
                // cover the insets: a component at y 40 with height 20 and vgap 2 gives a fill
                // from y 38 with height 24.
                if (band != null)
                    g.fillRect(0, band.y - vgap, getWidth(), band.height + 2 * vgap);
            }
        }
    }
}
