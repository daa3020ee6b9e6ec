/*
 * Swing panel that shows a ComplexObj as a tree: its constructor or static constructor, each call
 * with its parameters and result, and arrays with their elements. rebuild walks the object
 * recursively into CustomTreeNode subclasses, and refresh installs a fresh model while restoring
 * the previous expansion and selection. One GenericEventSink is handed to the object and to every
 * constructor and call, so any change they report comes back through refreshFromUpdate.
 * igSelChanges is true while the panel changes the selection itself, so listeners can tell those
 * events apart from user actions.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.FullyShowTree;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used internally
 *
 */
public class ExecutionTreePanel extends JPanel {
    /**
     * Package-visible so DynObjectTN logs through the same logger.
     */
    static final Log cat = LogFactory.getLog(ExecutionTreePanel.class.getName());
    private static final String NULL_MSG = ModuleLegacy.resources.get("dynexec.exectreepanel.nullMsg");
    /**
     * Object rebuild reads to build the tree; null yields a placeholder root.
     */
    private ComplexObj obj = null;
	private GenericEventSink sink = null;
	private JTree objTree = null;
	private DynObjectTN root;
    /**
     * Read through ignoreSelectionChanges; each method that sets it resets it in a finally block.
     */
    private boolean igSelChanges = false;

    public ExecutionTreePanel(ComplexObj obj) {
		// setup runs before obj is assigned, so the first tree is only the placeholder root;
		// setObject then attaches the sink and rebuilds.
		setup();
		sink = new GenericEventSink();
		sink.addListener(new GenericEventSink.Listener() {
			public void eventReceipt(Object event) {
				// A "reset" event clears all recorded calls before refreshing; any other event,
				// including null, only refreshes.
				if (event != null && event.equals("reset")) {
					if (ExecutionTreePanel.this.obj != null) {
                        ExecutionTreePanel.this.obj.resetAllCalls();
                    }
				}
				refreshFromUpdate();
			}
			
		});
		setObject(obj);
	}

    public boolean ignoreSelectionChanges() {
        return igSelChanges;
    }

    public void setIgnoreSelectionChanges(boolean b) {
        igSelChanges = b;
    }

	private void refreshFromUpdate() {
        try {
            // Selection is saved as row numbers, so after a rebuild the same rows are selected
            // even if different nodes now sit there.
            int sel[] = objTree.getSelectionRows();
            refresh();
            // refresh clears the flag in its own finally, so it is raised again to cover the
            // reselection below.
            igSelChanges = true;
            if (sel != null && sel.length > 0) {
                objTree.setSelectionRows(sel);
                objTree.scrollRowToVisible(sel[0]);
                TreePath tp = objTree.getPathForRow(sel[0]);
                objTree.expandPath(tp);
            }
            SwingMisc.repaintContainer(this);
        } finally {
            igSelChanges = false;
        }
	}

	public void setObject(ComplexObj obj) {
		this.obj = obj;
		// After this, changes reported by obj call back into refreshFromUpdate.
		obj.setEventSink(sink);
		refresh();
		// Row 0 is the root node.
		objTree.setSelectionRow(0);
	}

	public JTree getTree() {
		return objTree;
	}

	public GenericEventSink getObjChangeEventSink() {
		return sink;
	}

    public void refresh() {
        try {
            igSelChanges = true;
            int selectedRows[] = objTree.getSelectionRows();
            List openObjs = new LinkedList();
            // Expanded nodes are remembered by user object rather than by node, because rebuild
            // creates new nodes around the same model objects; matching below uses contains, so
            // equal objects count as the same.
            for (int i = 0; i < objTree.getRowCount(); i++) {
                if (objTree.isExpanded(i)) {
                    TreePath tp = objTree.getPathForRow(i);
                    CustomTreeNode cn = (CustomTreeNode) tp.getLastPathComponent();
                    Object userObj = cn.getUserObject();
                    openObjs.add(userObj);
                }
            }
            rebuild();
            TreeModel m = new DefaultTreeModel(root);
            objTree.setModel(m);
            Enumeration enumeration = root.breadthFirstEnumeration();
            while (enumeration.hasMoreElements()) {
                DefaultMutableTreeNode ctn = (DefaultMutableTreeNode) enumeration.nextElement();
                // Nodes without a user object, like the null placeholder root, are never
                // re-expanded.
                if (ctn.getUserObject() == null) continue;
                if (openObjs.contains(ctn.getUserObject())) {
                    TreePath tp = new TreePath(ctn.getPath());
                    objTree.expandPath(tp);
                }
            }
            // Rows are restored by index, so the saved indices may point at other nodes if the
            // tree shape changed.
            objTree.setSelectionRows(selectedRows);
        } finally {
            igSelChanges = false;
        }
    }

	private void rebuild() {
		if (obj == null) {
            // Placeholder root with a null user object, labelled with the localized null message.
            root = new DynObjectTN(obj, true, CustomTreeNode.TYPE_ROOT, NULL_MSG);
        } else {
            addDynObject(null, obj, CustomTreeNode.TYPE_ROOT, obj.toDisplayString());
        }
    }

	// special cases
	private void addDynObject(DefaultMutableTreeNode parent, DynObject d, int type, String toString) {
		// A ComplexObj expands when it is not null, or when its class was not found so that state
		// still shows as a branch; arrays always expand; anything else becomes a leaf. A null
		// parent makes the new node the root.
		if (d instanceof ComplexObj && (!d.isNull() || d.isClassNotFound())) {
            addDynObjectX(parent, (ComplexObj) d, type, toString);
		} else if (d instanceof ArrayObj) {
			addDynObjectX(parent, (ArrayObj) d, type, toString);
		} else {
			DynObjectTN dn = new DynObjectTN(d, false, type, toString);
			if (parent == null) {
                root = dn;
            } else {
                parent.add(dn);
            }
		}
	}

	private void addDynObjectX(DefaultMutableTreeNode parent, ComplexObj d, int type, String toString) {
		// The node allows children only if it has a call, a constructor or a static constructor;
		// when both constructors exist, only the instance constructor is shown.
		DynObjectTN dn = new DynObjectTN(d, d.getCalls().size() > 0 || d.getConstructor() != null || d.getStaticConstructor() != null, type, toString);
		if (parent == null) {
            root = dn;
        } else {
            parent.add(dn);
        }
		if (d.getConstructor() != null) {
			// Each shown constructor and call gets the panel's sink so that edits to them refresh
			// this tree.
			d.getConstructor().setEventSink(sink);
			CtorTN ctn = new CtorTN(d.getConstructor());
			dn.add(ctn);
			addCall(ctn, d.getConstructor());
		} else if (d.getStaticConstructor() != null) {
			d.getStaticConstructor().setEventSink(sink);
			CtorTN ctn = new CtorTN(d.getStaticConstructor());
			dn.add(ctn);
			addCall(ctn, d.getStaticConstructor());
		}

		List calls = d.getCalls();
		Iterator i = calls.iterator();
		while (i.hasNext()) {
			Call call = (Call) i.next();
			call.setEventSink(sink);
			CallTN cn = new CallTN(call);
			dn.add(cn);
			// Parameters are added before the result, which DynObjectTN's tooltip index depends
			// on.
			addCall(cn, call);
			addCallResult(cn, call);
		}
	}

	/**
	 * Handle the case of an ArrayObj.
	 * @param parent the parent node
	 * @param d the specific array object
	 * @param toString the string representation
	 */
	private void addDynObjectX(DefaultMutableTreeNode parent, ArrayObj d, int type, String toString) {
		DynObjectTN dn = new DynObjectTN(d, true, type, toString);
		if (parent == null) {
            root = dn;
        } else {
            parent.add(dn);
        }

		// check the sample object to see if it is a complex object or other
		// case that we treat specially, so we can make sure to add rows to show all those
		// values, before we add the elements within the array itself
		try {
			// A non-null complex sample element is shown first under the iterator label, before
			// the elements themselves; errors while reading it are only logged, so the elements
			// are still listed.
			DynObject sample = d.getSampleObj();
			if (sample instanceof ComplexObj) {
				// note that for null complex objects, the holder class is a ComplexObj but the return value
				// can be a null object
				if (sample.getValue() != null && !sample.isNull()) {
					//add the dyn object (recursive)
					addDynObject(dn, sample, type, ModuleLegacy.resources.get("dynexec.exectreepanel.iterator"));
				}
			}
		} catch (com.obvelor.lisa.dynexec.DynExecEx e) {
			cat.debug("Unexpected error checking value of object " + d.toString());
		} catch (ClassNotFoundException e) {
			cat.debug("Unexpected error checking value of object " + d.toString());
		}


		// add each element within the array to the UI tree
		List arrayObjs = d.getArrayValues();
		Iterator i = arrayObjs.iterator();
		while (i.hasNext()) {
			// get this element
			Object obj = i.next();
			// convert to a dynobject
			DynObject arrayElem;
			// Plain values become SimpleObj instances typed by the element's runtime class.
			if (obj instanceof DynObject) {
				arrayElem = (DynObject) obj;
			} else {
				// wrap in a SimpleObj
				arrayElem = new SimpleObj(obj.getClass(), obj);
			}

			// generate name for this element
			String ts = arrayElem.toDisplayString();
			// add it to the tree
			addDynObject(dn, arrayElem, type, ts);
		}
	}

	private void addCall(DefaultMutableTreeNode objNode, CallCtorCommon c) {
		// Each parameter becomes a TYPE_PARAMETER node labelled with its name and, in brackets,
		// the value's display string, or the declared type when no value is set.
		for (int i = 0; i < c.getNumParameters(); i++) {
			DynObject d = c.getParameter(i);
			String toString;
            if (d == null)
                toString = c.getNiceParamName(i) + " (" + c.getNiceParamType(i) + ")";
            else
                toString = c.getNiceParamName(i) + " (" + d.toDisplayString() + ")";
			addDynObject(objNode, d, CustomTreeNode.TYPE_PARAMETER, toString);
		}
	}

	private void addCallResult(DefaultMutableTreeNode objNode, Call c) {
		DynObject r = c.getResult();
		
		// need to check for existence of result class right here or else we never
		// notify the user that the result class is missing.
		if (r != null) {
			// The resource text stays as the class name only when getClassName throws; the
			// not-found flag is then recomputed by loading the class through the test
			// environment's class loader, skipping proxy class names.
			String className  = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
			try{		
				className = r.getClassName();
			} catch (ClassNotFoundException e1){
			}
		   // reset the flag and recheck whether the class can actually be loaded
	       r.setClassNotFound( false );
	       if (className != null && !DynObject.isProxyClassName(className)) {
               try {
                   Class.forName(className, true, Environment.getClassLoader());
               } catch (ClassNotFoundException e) {
                   r.setClassNotFound(true);
                   if (cat.isDebugEnabled()) {
                       cat.warn("ExecutionTreePanel: class not found: " + className, e);
                   }
               }
           }
		}
		Object val = null;
		try {
			// A failure to read the value is logged and leaves val null.
			val = r != null ? r.getValue() : null;
		} catch (Exception ex) {
			cat.debug("Error getting value of returned object", ex);
		}
		// A VoidObj gets the void message. A missing result, or a null value whose class was
		// found, gets the null message. A null value whose class is missing falls through, so the
		// missing class stays visible. Simple results become one SimpleReturnTN; others expand as
		// TYPE_RETURN subtrees.
		if (r instanceof VoidObj) {
			EmptyReturnTN dtn = new EmptyReturnTN(ModuleLegacy.resources.get("dynexec.exectreepanel.voidreturn"));
			objNode.add(dtn);
		} else if (r == null || ((val == null) && !r.isClassNotFound())) {
			EmptyReturnTN dtn = new EmptyReturnTN(ModuleLegacy.resources.get("dynexec.exectreepanel.null"));
			objNode.add(dtn);
		} else {
			if (cat.isDebugEnabled()) {
                cat.debug("got result : " + r.toString());
            }
			if (r.isSimple()) {
				SimpleReturnTN dtn = new SimpleReturnTN(r);
				objNode.add(dtn);
			} else {
				addDynObject(objNode, r, CustomTreeNode.TYPE_RETURN, r.toDisplayString());
			}
		}
	}

	private void setup() {
		rebuild();
		TreeModel m = new DefaultTreeModel(root);
        // JTree shows tooltips only once it is registered with ToolTipManager, which happens just
        // below; the override sends each lookup to getTTText.
        objTree = new FullyShowTree(m) {
            public String getToolTipText(MouseEvent event) {
                return getTTText(event);
            }
        };
        ToolTipManager.sharedInstance().registerComponent(objTree);
        objTree.setEditable(false);
		objTree.setBackground(ClientUtils.WHITE);
		objTree.putClientProperty("JTree.lineStyle", "Angled");	//$NON-NLS-1$ //$NON-NLS-2$
		// Expands the root so its first level is visible at once.
		objTree.expandPath(new TreePath(root.getPath()));
        objTree.setExpandsSelectedPaths(true);
		CallEditorTreeCellRenderer r = new CallEditorTreeCellRenderer();
        objTree.setCellRenderer(r);
        JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("dynexec.exectreepanel.objcalltree"));
        JScrollPane tsp = new JScrollPane(objTree);
		setLayout(new BorderLayout());
		add(tp, BorderLayout.NORTH);
		add(tsp, BorderLayout.CENTER);
	}

	private String getTTText(MouseEvent event) {
        // Returns null over empty space; otherwise the node's tooltip, or its label when the
        // tooltip is null or empty.
        TreePath tp = objTree.getPathForLocation(event.getX(), event.getY());
        if (tp == null) {
            return null;
        }
        CustomTreeNode node = (CustomTreeNode) tp.getLastPathComponent();
        if (node == null) {
            return null;
        }
        String msg = node.getToolTip();
        if (!StrUtil.isEmpty(msg)) {
            return msg;
        }
        msg = node.toString();
        return msg;
    }

	/**
	 * @return the Call that is currently selected, or null
	 */
	public Call getCurrentCall() {
		TreePath path = objTree.getSelectionPath();
		if (path == null) {
            return null;
        }
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (node == null) {
            return null;
        }
		Object o = node.getUserObject();
		// instanceof already excludes null, so the result is null unless the selected node holds a
		// Call.
		if (o == null || !(o instanceof Call)) {
            return null;
        }
		return (Call) o;
	}

	/**
	 * @return the ComplexObj that is currently selected, or null
	 */
	public ComplexObj getCurrentComplexObj() {
		TreePath path = objTree.getSelectionPath();
		if (path == null) {
            return null;
        }
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (node == null) {
            return null;
        }
		Object o = node.getUserObject();
		if (o == null || !(o instanceof ComplexObj)) {
            return null;
        }
		return (ComplexObj) o;
	}

	/**
	 * @return the ArrayObj that is currently selected, or null
	 */
	public ArrayObj getCurrentArrayObj() {
		TreePath path = objTree.getSelectionPath();
		if (path == null) {
            return null;
        }
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (node == null) {
            return null;
        }
		Object o = node.getUserObject();
		if (o == null || !(o instanceof ArrayObj)) {
            return null;
        }
		return (ArrayObj) o;
	}

    public void setCurrentTarget(Object o) {
        // A null target or null root falls back to selecting the root when there is one.
        if (root == null || o == null) {
            cat.debug("You asked me to set the current object when it's null.");
            if (root != null) {
                objTree.setSelectionPath(new TreePath(root.getPath()));
            }
            return;
        }
        Enumeration enumeration = root.breadthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) enumeration.nextElement();
            if (n.getUserObject() == null) continue;
            // Matches by identity, not equals, and selects the first match in breadth-first order,
            // so the shallowest node holding the object wins.
            if (n.getUserObject() == o) {
                TreePath tp = new TreePath(n.getPath());
                objTree.setSelectionPath(tp);
                objTree.expandPath(tp);
                return;
            }
        }
        cat.debug("Couldn't find requested object: " + o.toString());
    }

	/**
	 * @return the currently selected node, or null
	 */
	DefaultMutableTreeNode getCurrentNode() {
		TreePath path = objTree.getSelectionPath();
		if (path == null) {
            return null;
        }
		return (DefaultMutableTreeNode) path.getLastPathComponent();
	}

	/**
	 * @return the currently selected user object, or null
	 */
	Object getCurrentUserObject() {
		DefaultMutableTreeNode node = getCurrentNode();
		if (node == null) {
            return null;
        }
		return node.getUserObject();
	}

	public boolean isCurrentNodeEditable() {
		DefaultMutableTreeNode node = getCurrentNode();
		// Only CustomTreeNode instances can report themselves editable.
		if (node == null || !(node instanceof CustomTreeNode)) {
            return false;
        } else {
            CustomTreeNode ctn = (CustomTreeNode) node;
            return ctn.isEditable();
        }
	}

	// expands each row present when the call starts
	public void expandAll() {
		if (objTree == null) {
            return;
        }
		int rows = objTree.getRowCount();
		for (int i = 0; i < rows; i++) {
            objTree.expandRow(i);
        }
	}
}
