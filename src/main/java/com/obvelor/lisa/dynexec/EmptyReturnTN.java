/*
 * Leaf return node for a call with no value to show; it is labelled with a message and its tooltip
 * is the call's return documentation.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.javadoc.MethodDoc;

/**
 * Used internally
 *
 */
class EmptyReturnTN extends CustomTreeNode {

	public EmptyReturnTN(String msg) {
        super(CustomTreeNode.TYPE_RETURN);
		setUserObject(msg);
		setAllowsChildren(false);
	}

    public String getToolTip() {
        // The parent must be a call node holding a Callable; the casts are unchecked.
        CustomTreeNode call = (CustomTreeNode) getParent();
        Callable c = (Callable) call.getUserObject();
        try {
            MethodDoc md = c.getMethodInfo();
            return md.getReturnDoc();
        } catch (NoSuchMethodException e1) {
            return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
        } catch (ClassNotFoundException e1) {
            return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
        }
    }

    public String toString() {
		String ts = (String) getUserObject();
		// Long messages are cut to their first 20 characters, e.g. a 25-character message shows
		// only 20.
		if (ts.length() > 20) ts = ts.substring(0, 20);
		return ts;
	}

}
