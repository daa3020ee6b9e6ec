/*
 * Read-only table for running tests; with auto-resize off, columns keep their own widths, and a
 * wider table scrolls sideways inside a scroll pane.
 */
package com.obvelor.lisa.gui;

import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

class RunningTestsJTable extends ITKOJTable {

    public RunningTestsJTable(DefaultTableModel dm) {
        super(dm);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

}
