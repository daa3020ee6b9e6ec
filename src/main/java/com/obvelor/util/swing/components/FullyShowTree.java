/*
 * Gives a tree tool tips only for rows it cannot show whole. clippedRow finds the row under the
 * mouse and reports it only when that row's bounds reach outside the visible rectangle.
 * getToolTipText then returns the row's text, and getToolTipLocation places the tip at the row's
 * top-left corner so it covers the row. Elsewhere both fall back to JTree's defaults.
 */
package com.obvelor.util.swing.components;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree that shows rows cut off by its scroll pane in full: the tool tip of such a row is its
 * whole text, placed over the row.
 */
public class FullyShowTree extends JTree {

    public FullyShowTree() {
        this(new javax.swing.tree.DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public FullyShowTree(TreeModel model) {
        super(model);
        // JTree shows no tool tips until registered with the shared manager, so without this
        // neither override would be asked.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    private int clippedRow(MouseEvent e) {
        int row = getRowForLocation(e.getX(), e.getY());
        if (row < 0)
            return -1;
        Rectangle r = getRowBounds(row);
        // A fully visible row, or one whose bounds are null, gives -1, so callers use the default
        // tip.
        return r != null && !getVisibleRect().contains(r) ? row : -1;
    }

    public String getToolTipText(MouseEvent e) {
        int row = clippedRow(e);
        if (row < 0)
            return super.getToolTipText(e);
        TreePath path = getPathForRow(row);
        // Uses the same text conversion the tree applies to the row, with focus passed as false.
        return convertValueToText(path.getLastPathComponent(), isRowSelected(row), isExpanded(row),
                getModel().isLeaf(path.getLastPathComponent()), row, false);
    }

    public Point getToolTipLocation(MouseEvent e) {
        int row = clippedRow(e);
        if (row < 0)
            return super.getToolTipLocation(e);
        Rectangle r = getRowBounds(row);
        return new Point(r.x, r.y);
    }
}
