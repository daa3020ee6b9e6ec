/*
 * No-op implementation of BrandedTableHandler, so subclasses override only the callbacks they
 * need.
 */
package com.obvelor.lisa.dynexec;

import javax.swing.JTable;

public class BrandedTableHandlerAdapter implements BrandedTableHandler {

    public void addRow(JTable currentOfTable) {
    }

    public void delRow(JTable currentOfTable) {
    }

    public void moveRowUp(JTable currentOfTable) {
    }

    public void moveRowDown(JTable currentOfTable) {
    }

    public void dblClick(JTable onTable, int row, int col) {
    }

}
