/*
 * Stand-in for the third-party Smardec "asc" tree table, which no package registry serves.
 * A small working replacement written from this project's callers.
 */
package com.smardec.asc.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values. A column whose class is TreeTableModel.class
 * shows the tree.
 */
public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
