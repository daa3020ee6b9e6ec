package com.obvelor.util.win32.wperfmon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The counters of one performance category on one machine as a tree: the category at the root,
 * its counters below it and each counter's instances below the counter. The model of a category
 * without counters holds the root alone.
 */
public class CounterTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = -1772014396457128361L;

    private final String machineName;
    private final String category;
    /** counter name -> its description */
    private final Map<String, String> descriptions = new HashMap<String, String>();

    public CounterTreeModel(String machineName, String category) {
        super(new DefaultMutableTreeNode(category));
        this.machineName = machineName;
        this.category = category;
    }

    /**
     * Adds a counter with its instances; a counter without instances has no children.
     */
    public void addCounter(String counterName, String description, List<String> instances) {
        DefaultMutableTreeNode c = new DefaultMutableTreeNode(counterName);
        if (instances != null) {
            for (String instance : instances) {
                c.add(new DefaultMutableTreeNode(instance, false));
            }
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        insertNodeInto(c, root, root.getChildCount());
        descriptions.put(counterName, description);
    }

    /**
     * The counter a selected path names: a counter node (when it has no instances) or an
     * instance node. Null for the root and for a counter that has instances.
     */
    public CounterInfo makeCounterInfoFrom(TreePath path) {
        if (path == null) {
            return null;
        }
        Object[] nodes = path.getPath();
        if (nodes.length == 2) {
            DefaultMutableTreeNode counter = (DefaultMutableTreeNode) nodes[1];
            if (counter.getChildCount() > 0) {
                return null;
            }
            return new CounterInfo(machineName, category, String.valueOf(counter.getUserObject()), "");
        }
        if (nodes.length == 3) {
            String counter = String.valueOf(((DefaultMutableTreeNode) nodes[1]).getUserObject());
            String instance = String.valueOf(((DefaultMutableTreeNode) nodes[2]).getUserObject());
            return new CounterInfo(machineName, category, counter, instance);
        }
        return null;
    }

    /**
     * The description of the counter on the path (also for its instances); null for the root.
     */
    public String getDescriptionForPath(TreePath path) {
        if (path == null || path.getPathCount() < 2) {
            return null;
        }
        Object counter = ((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject();
        return descriptions.get(String.valueOf(counter));
    }
}
