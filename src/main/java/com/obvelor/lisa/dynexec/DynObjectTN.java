/*
 * Tree node that wraps a DynObject in the execution tree, keeps a fixed label, and builds its
 * tooltip from documentation. A parameter node finds its position among the parent call node's
 * children and shows that parameter's doc; if there is none, it falls through to the call's return
 * doc. A root node shows the full Javadoc HTML of the value's class. When no doc is found, or an
 * error is caught below, the label is used instead.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.javadoc.ClassDoc;
import com.obvelor.util.javadoc.MethodDoc;

import java.util.Enumeration;

/**
 * Used internally
 *
 */
class DynObjectTN extends CustomTreeNode {
    /**
     * Label fixed at construction; it is what toString returns and the tooltip fallback.
     */
    private String toString = null;

	public DynObjectTN(DynObject o, boolean hasChildren, int type, String toString) {
        super(type);
		setUserObject(o);
		setAllowsChildren(hasChildren);
		this.toString = toString;
	}

    /**
     * Only a return node that holds a SimpleObj is read-only; every other node reports itself
     * editable.
     */
    public boolean isEditable() {
        if (getType() == CustomTreeNode.TYPE_RETURN) {
            if (getUserObject() instanceof SimpleObj) {
                return false;
            }
        }
        return true;
    }

    public String getToolTip() {
        try {
            switch (getType()) {
                case CustomTreeNode.TYPE_PARAMETER:
                    CustomTreeNode call = (CustomTreeNode) getParent();
                    if (!(call.getUserObject() instanceof Callable)) return toString;
                    Callable c = (Callable) call.getUserObject();

                    // The index is this node's position among its siblings, which matches the
                    // parameter order because ExecutionTreePanel adds parameter nodes first and
                    // the result node last; e.g. the third child asks for parameter doc 2.
                    Enumeration e = call.children();
                    int index = 0;
                    while (e.hasMoreElements()) {
                        CustomTreeNode child = (CustomTreeNode) e.nextElement();
                        if (child == this) break;
                        index++;
                    }
                    try {
                        MethodDoc md = c.getMethodInfo();
                        String msg = md.getParamDoc(index);
                        if (msg != null) {
                            return msg;
                        }
                    } catch (NoSuchMethodException e1) {
                        return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
                    } catch (ClassNotFoundException e1) {
                        return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
                    }
                    // no parameter doc: fall through to the return value doc
                case CustomTreeNode.TYPE_RETURN:
                    // Reached by return nodes and by parameter nodes without parameter doc; in
                    // both cases the call is the parent node, not this node's own user object.
                    call = (CustomTreeNode) getParent();
                    // This checks the node's user object for Callable; when it fails the
                    // tooltip is null and the caller falls back to the node label.
                    if (!(call.getUserObject() instanceof Callable)) return null;
                    c = (Callable) call.getUserObject();
                    try {
                        MethodDoc md = c.getMethodInfo();
                        return md.getReturnDoc();
                    } catch (NoSuchMethodException e1) {
                        return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
                    } catch (ClassNotFoundException e1) {
                        return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
                    }
                case CustomTreeNode.TYPE_ROOT:
                    // A null value class or an unloadable class breaks out of the switch, so the
                    // label is returned.
                    DynObject d = (DynObject) getUserObject();
                    ClassDoc cd;
                    try {
                        Class valueClass = d.getValueClass();
                        if (valueClass == null) {
                            break;
                        }
                        cd = new ClassDoc(valueClass);
                    } catch (ClassNotFoundException ex) {
                        break;
                    }
                    return cd.getFullJavaDocHTML();
            }
        } catch (Throwable tw) {
            ExecutionTreePanel.cat.debug("Problem with tooltip: " + tw.getMessage(), tw);
        }
        return toString;
    }

	public String toString() {
		return toString;
	}

}
