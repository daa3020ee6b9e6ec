package com.obvelor.lisa.dynexec;

import javax.swing.JTable;

/**
 * Callbacks a BrandedTable makes for its row actions; any cell editor has already been removed
 * before the add, delete and move calls.
 */
public interface BrandedTableHandler {
    
    /**
     * The add button has been pressed.
     */
    void addRow(JTable currentOfTable);
    
    /**
     * The delete button has been pressed.
     */
    void delRow(JTable currentOfTable);
    
    /**
     * The up arrow button has been pressed.
     */
    void moveRowUp(JTable currentOfTable);
    
    /**
     * The down arrow button has been pressed.
     */
    void moveRowDown(JTable currentOfTable);

    /**
     * The row/col has been double-clicked.
     */
    void dblClick(JTable onTable, int row, int col);
    
}
