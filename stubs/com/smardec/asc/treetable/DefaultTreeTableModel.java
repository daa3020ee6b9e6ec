/*
 * Stand-in for the third-party Smardec "asc" tree table, which no package registry serves.
 * A small working replacement written from this project's callers.
 */
package com.smardec.asc.treetable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** A tree table model over a tree of TreeNodes; subclasses give the columns. */
public abstract class DefaultTreeTableModel extends DefaultTreeModel implements TreeTableModel {
    public DefaultTreeTableModel(TreeNode root) {
        super(root);
    }
}
