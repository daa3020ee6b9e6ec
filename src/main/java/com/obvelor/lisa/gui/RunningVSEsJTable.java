/*
 * Table for the virtual service environment list; isCellEditable returns false for every cell, so
 * rows can be viewed and selected but never edited.
 */
package com.obvelor.lisa.gui;

import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.table.DefaultTableModel;

class RunningVSEsJTable extends ITKOJTable {

    private static final long serialVersionUID = 1L;

    RunningVSEsJTable(DefaultTableModel model) {
        super(model);
    }

    /**
     * @see javax.swing.JTable#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
