package com.obvelor.util.xmltree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A tree view of a DOM document: elements with their attributes (shown as "@name=value") and
 * their non-blank text.
 */
public class DOMTree extends JTree {

    private static final long serialVersionUID = 1L;

    private final Document document;

    /**
     * The user object of each tree node: the DOM node it shows.
     */
    private static class NodeHolder {
        final Node node;

        NodeHolder(Node node) {
            this.node = node;
        }

        @Override
        public String toString() {
            switch (node.getNodeType()) {
                case Node.DOCUMENT_NODE:
                    return "#document";
                case Node.ATTRIBUTE_NODE:
                    return "@" + node.getNodeName() + "=" + node.getNodeValue();
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return node.getNodeValue().trim();
                case Node.COMMENT_NODE:
                    return "<!--" + node.getNodeValue() + "-->";
                default:
                    return node.getNodeName();
            }
        }
    }

    public DOMTree(Document document) {
        super(new DefaultTreeModel(build(document)));
        this.document = document;
        setRootVisible(true);
        setShowsRootHandles(true);
    }

    private static DefaultMutableTreeNode build(Node n) {
        DefaultMutableTreeNode t = new DefaultMutableTreeNode(new NodeHolder(n));
        if (n == null) {
            return t;
        }
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                t.add(new DefaultMutableTreeNode(new NodeHolder(attrs.item(i)), false));
            }
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            short type = c.getNodeType();
            if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) && c.getNodeValue().trim().length() == 0) {
                continue;
            }
            if (type == Node.ELEMENT_NODE) {
                t.add(build(c));
            } else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.COMMENT_NODE) {
                t.add(new DefaultMutableTreeNode(new NodeHolder(c), false));
            }
        }
        return t;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * @return the DOM node shown by a tree node (a path component of this tree), or null
     */
    public Node getNode(Object treeNode) {
        if (treeNode instanceof DefaultMutableTreeNode) {
            Object o = ((DefaultMutableTreeNode) treeNode).getUserObject();
            if (o instanceof NodeHolder) {
                return ((NodeHolder) o).node;
            }
        }
        return null;
    }

    /**
     * @return the DOM node of the selected tree node, or null when nothing is selected
     */
    public Node getCurrentNode() {
        TreePath p = getSelectionPath();
        return p == null ? null : getNode(p.getLastPathComponent());
    }
}
