package com.obvelor.util.swing;

import javax.swing.JComponent;

/**
 * A grid of rows that can change after it is built: rows can be replaced cell by cell, hidden,
 * cleared, and grouped into sub grids that keep their place among the rows around them.
 *
 * @param <T> the type of the cells
 */
public interface MutableGrid<T> {

    /**
     * Adds a row; each item fills the next column, a null item leaves its column empty.
     */
    void add(T... cells);

    /**
     * Adds a row whose first column is a label with the given text.
     */
    void add(String label, T[] cells);

    /** Adds a row holding one component across every column. */
    void addFullWidthComponent(JComponent c);

    /** Adds a row holding one component across every column that also takes the extra height. */
    void addFullHeightComponent(JComponent c);

    /** Adds a separator line across every column. */
    void addSeparator();

    /** Adds a group of rows at the current position; the group keeps its place when rows are added later. */
    MutableGrid<T> subGrid();

    /** The position the next row goes to. */
    int getCurrentRow();

    /**
     * Rows added afterwards go in at this position, as reported by getCurrentRow.
     */
    void setCurrentRow(int row);

    /** Replaces the cell of a row. */
    void changeValue(int row, int column, T cell);

    /** Paints the grid background behind the row. */
    void setBackgroundEnabled(int row, boolean enabled);

    /** Removes every row. */
    void clear();

    /**
     * Shows or hides every row of the grid.
     */
    void setVisible(boolean visible);

    /**
     * Enables or disables the cells of every row.
     */
    void setEnabled(boolean enabled);
}
