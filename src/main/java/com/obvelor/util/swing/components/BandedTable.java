/*
 * Gives odd view rows (1, 3, ...) a second background band. That band is the look and feel's
 * alternate row colour when one is defined, else the table background darkened slightly. Selected
 * rows keep the renderer's selection colours.
 */
package com.obvelor.util.swing.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.obvelor.util.swing.controls.ITKOJTable;

/**
 * A table whose rows alternate between two background bands.
 */
public class BandedTable extends ITKOJTable {

    public BandedTable() {
    }

    public BandedTable(TableModel model) {
        super(model);
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (!isRowSelected(row)) {
            Color bg = getBackground();
            // Example: a white background of 255,255,255 gives 243,247,253; Math.max keeps each
            // channel from going below 0.
            if (row % 2 == 1) {
                Color alt = UIManager.getColor("Table.alternateRowColor");
                bg = alt != null ? alt
                        : new Color(Math.max(0, bg.getRed() - 12), Math.max(0, bg.getGreen() - 8), Math.max(0, bg.getBlue() - 2));
            }
            // Even rows are set too, because a renderer component is reused across cells and would
            // otherwise keep the band colour of the last odd row.
            c.setBackground(bg);
        }
        return c;
    }
}
