package com.obvelor.util.swing;

import java.awt.Color;

/**
 * Lets a table model choose the colours of single cells under a StripedTableCellRenderer. Each
 * method gets the row and column of the table's model and returns null to keep the stripe colour.
 */
public interface IStripedTableCellRendererControl {

    /**
     * Model indices stay the same when the view is sorted or its columns are moved. Returning null
     * keeps the renderer's own colour.
     */
    Color getEvenBackground(int modelRow, int modelColumn);

    Color getOddBackground(int modelRow, int modelColumn);

    Color getEvenForeground(int modelRow, int modelColumn);

    Color getOddForeground(int modelRow, int modelColumn);

    Color getSelectedBackground(int modelRow, int modelColumn);

    Color getSelectedForeground(int modelRow, int modelColumn);
}
