package com.obvelor.util.swing.controls;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree of the editors: it shows tool tips, and root handles even with the root hidden.
 */
public class ITKOTree extends JTree {

    public ITKOTree() {
        this(new DefaultMutableTreeNode());
    }

    public ITKOTree(TreeNode root) {
        super(root);
        init();
    }

    public ITKOTree(TreeModel model) {
        super(model);
        init();
    }

    private void init() {
        // Handles appear on the top-level nodes, so they can still be expanded when the root is
        // hidden.
        setShowsRootHandles(true);
        // A JTree shows renderer tool tips only once registered with the shared tool tip manager.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
}
