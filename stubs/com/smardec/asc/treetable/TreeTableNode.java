/*
 * Stand-in for the third-party Smardec "asc" tree table, which no package registry serves.
 * A small working replacement written from this project's callers.
 */
package com.smardec.asc.treetable;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/** A tree table node that starts with the given children. */
public class TreeTableNode extends DefaultMutableTreeNode {
    public TreeTableNode(Object[] children) {
        this(Arrays.asList(children));
    }

    public TreeTableNode(Collection<?> children) {
        for (Object child : children) {
            add((MutableTreeNode) child);
        }
    }
}
