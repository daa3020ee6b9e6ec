/*
 * Simulator list table whose isCellEditable returns false for every cell, keeping rows selectable
 * but read-only.
 */
package com.obvelor.lisa.gui;

import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.table.DefaultTableModel;

class RunningSimsJTable extends ITKOJTable {
    public RunningSimsJTable(DefaultTableModel dm) {
        super(dm);
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

}
