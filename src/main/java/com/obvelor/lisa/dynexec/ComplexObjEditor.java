/*
 * Builds a Swing editor for a complex dynamic object, showing either a preparation panel or a
 * split view with an execution tree on the left and an editor on the right. Calling setObject runs
 * setup, which picks the view; in the split view each tree selection goes through
 * handleSelectionChange, which builds the right-hand component and points the shared documentation
 * viewer at the selected object and call. Popup menus and the call button bars execute, reset or
 * delete calls or constructors, and then refresh the tree so that the selection, and with it the
 * right-hand side, is rebuilt. An expert-mode checkbox picks between the expert CallEditor and the
 * simpler DTOServiceCallEditor for calls, and its state is saved as a preference. The fields rhs,
 * lasteditor and lastSelection carry state between these steps.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.callparamtree.DTOServiceCallEditor;
import com.obvelor.lisa.dynexec.docviewer.DocViewPanel;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComplexObjEditor extends DynObjectEditorBase {

	/**
	 * Module helper, used only to tell whether this editor is a web-service object editor when an
	 * execution fails with NoSuchMethodException.
	 */
	private final static WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
	
	private static Log cat = LogFactory.getLog(ComplexObjEditor.class.getName());

	// NOTE for use with script interaction: if there is no TestNodeInfo,
	// then the ScriptedInteraction.Viewer class is used,
	// otherwise the ScriptedInteraction is used

	private static final String title = ModuleLegacy.resources.get("dynexec.coe.title");
	private static Rectangle lastBounds = null;

	/**
	 * Script tabs are shown only when the system property "lisa.scriptobj" converts to true; it
	 * defaults to false.
	 */
	private static final boolean DO_SCRIPT_WORK = TestExec.convertStateBoolean(System.getProperty("lisa.scriptobj"),
			false);
	/**
	 * The same key serves as the system property that enables expert mode and as the preference
	 * that remembers the last checkbox state.
	 */
	private static final String LAST_EXPERT_MODE = "lisa.obj.expertMode";
	/**
	 * Expert mode support is on unless the system property turns it off; when it is off, no
	 * checkbox is built and every call uses the expert editor.
	 */
	private final static boolean DO_EXPERT_MODE = TestExec.convertStateBoolean(System.getProperty(LAST_EXPERT_MODE),
			true);

    /**
     * Lets anonymous listeners pass this editor as a dialog parent, since "this" inside them names
     * the listener.
     */
    private ComplexObjEditor me = this;

	// these are set on construction, prior to UI setup
    
    /**
     * Prepare panel extra keys.
     */
    private Collection prepPanelExtraKeys;
	/**
	 * Three states: null lets setup decide from the object's property keys, TRUE forces the
	 * preparation panel, and FALSE skips it.
	 */
	private Boolean forcePreparePanel;

	private ComplexObj ourObj;
	private TestNodeInfo tni = null;
	/**
	 * Whether execution shows progress dialogs; executeAll and the expert call editor read it.
	 */
	private boolean progDialogs = false;

	private ExecutionTreePanel treePanel = null;
	private JCheckBox expertMode;

	private JSplitPane rhsContainer;
	/**
	 * Component built by the last do* method, placed as the right side of the split pane by
	 * handleSelectionChange.
	 */
	private Component rhs = null;
	/**
	 * Last call or constructor editor that was built; it can differ from rhs, which may wrap it in
	 * tabs. execute and onExpertModeToggle dispatch on its type.
	 */
	private Component lasteditor;
	private DocViewPanel jdocViewer;
	/**
	 * Tree path that was selected before; it is restored when the current right-hand editor fails
	 * validation.
	 */
	private TreePath lastSelection;

	/**
	 * Builds no UI; setObject must be called before the editor is shown.
	 */
	public ComplexObjEditor() {}

	/**
	 * Prepopulate the editor with a DynObject.
	 */
	public ComplexObjEditor(DynObject ourObj, TestNodeInfo tni) {
		// A null force flag leaves the choice of the preparation panel to setup.
		this(ourObj, tni, null);
	}

	/**
	 * Prepopulate the editor with a DynObject.
	 */
	public ComplexObjEditor(DynObject ourObj, TestNodeInfo tni, Boolean forcePreparePanel, Collection prepPanelExtraKeys) {
	    // Assigned before setObject because setup may build the preparation panel, which takes
	    // these keys.
	    this.prepPanelExtraKeys = prepPanelExtraKeys;
	    setObject(tni, ourObj, forcePreparePanel);
	}
	
	/**
	 * Prepopulate the editor with a DynObject.
	 */
	public ComplexObjEditor(DynObject ourObj, TestNodeInfo tni, Boolean forcePreparePanel) {	    
	    setObject(tni, ourObj, forcePreparePanel);
	}

	public void setObject(TestNodeInfo tni, DynObject objToEdit) {
	    setObject(tni, objToEdit, null);
	}
	
	/**
	 * The object is cast to ComplexObj, so any other DynObject subtype fails here with a
	 * ClassCastException.
	 */
	public void setObject(TestNodeInfo tni, DynObject objToEdit, Boolean forcePreparePanel) {
		ourObj = (ComplexObj) objToEdit;
		this.tni = tni;
		this.forcePreparePanel = forcePreparePanel;
		setup();
	}

	public DynObject getObject() {
		return ourObj;
	}

	public TestNodeInfo getTestNodeInfo() {
		return tni;
	}

	public ExecutionTreePanel getExecutionTreePanel() {
		return treePanel;
	}

	private void setup() {
		// A focus listener is added on every call, so calling setObject again stacks more refresh
		// listeners.
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				cat.debug("Got focus on COE, so we regen the tree");
				if (ourObj != null && treePanel != null) {
					treePanel.refresh();
				}
			}

			public void focusLost(FocusEvent e) {}
		});

		// With no test node info there is no TestExec for the preparation panel, so it is always
		// skipped; this also guarantees renderPrepareEditor only runs with a non-null tni.
		if (tni == null) {
			forcePreparePanel = Boolean.FALSE;
		}

		// Example: with forcePreparePanel null and property keys in use, doPrep is true; with it
		// null and no keys, false; with TRUE or FALSE, the flag's own value decides.
		boolean doPrep;
		if (forcePreparePanel == null && PrepareComplexEditorPanel.arePropKeysEvenUsed(ourObj)) {
			doPrep = true;
		} else {
			if (forcePreparePanel == null) {
				doPrep = false;
			} else {
				if (forcePreparePanel.booleanValue()) {
					doPrep = true;
				} else {
					doPrep = false;
				}
			}
		}

		if (doPrep) {
			renderPrepareEditor();
		} else {
			// prepareForRealEditor always returns true, so in practice the fallback to the
			// preparation panel is never taken.
			if (!prepareForRealEditor()) {
				renderPrepareEditor();
			} else {
				renderRealEditor();
			}
		}
	}

	private boolean prepareForRealEditor() {
		// The real editor can always be shown.
		return true;
	}

	/**
	 * Clears the earlier view so the preparation and real editors can replace each other on the
	 * same panel.
	 */
	private void setupPanel() {
		removeAll();
		setLayout(new java.awt.BorderLayout(5, 5));
		setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.coe.objeditT")));
	}

	private void renderPrepareEditor() {
		setupPanel();

		// The listener runs when the preparation panel is done and swaps in the real editor;
		// failures are reported in an error dialog instead of being thrown.
		final PrepareComplexEditorPanel prepPanel = new PrepareComplexEditorPanel(ourObj, tni.getTestCaseInfo()
				.getTestExec(), prepPanelExtraKeys, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (!prepareForRealEditor()) {
						return;
					}
					renderRealEditor();
				} catch (Exception ex) {
					LisaGuiPanel.errorMsg(me, title, ModuleLegacy.resources.get("dynexec.coe.badloadobjMsg") + " "
							+ ex.getMessage(), ex);
				}
			}
		});
		add(prepPanel, BorderLayout.CENTER);
	}

	private void renderRealEditor() {
		setupPanel();

		// The tree is rebuilt from ourObj each time, so earlier listeners and selection go with
		// the old tree panel.
		treePanel = new ExecutionTreePanel(ourObj);
		treePanel.expandAll();

		treePanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				handleSelectionChange();
			}
		});
		treePanel.getTree().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked because platforms differ on which of them is
				// the popup trigger.
				if (e.isPopupTrigger()) {
					doPopupMenu(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					doPopupMenu(e);
				}
			}
		});

		JPanel treePlay = new JPanel(new BorderLayout());
		treePlay.add(treePanel, BorderLayout.CENTER);

		if (DO_EXPERT_MODE) {
			JPanel exPanel = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
			expertMode = new JCheckBox(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.0"));
			expertMode.setOpaque(false);
			expertMode.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent a) {
					onExpertModeToggle(true);
				}
			});
			exPanel.add(expertMode);
			treePlay.add(exPanel, BorderLayout.SOUTH);
			// Restores the saved checkbox state; the toggle below runs with checkForSwap false, so
			// it may force expert mode without writing the preference.
			expertMode.setSelected(LisaPrefs.getBool(LAST_EXPERT_MODE, false));
			onExpertModeToggle(false);
		}

		rhsContainer = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		rhsContainer.setLeftComponent(treePlay);
		// A single documentation viewer instance is reused by every right-hand layout; adding it
		// to a new tabbed pane takes it out of the old one.
		jdocViewer = DocViewPanel.getDocViewPanel();

		// Builds the first right-hand side from the current selection before the split pane is
		// added to this panel.
		handleSelectionChange();
		rhsContainer.setDividerLocation(250);
		add(rhsContainer, BorderLayout.CENTER);
		SwingMisc.repaintContainer(this);
	}

	/**
	 * Syncs the checkbox with the object's needs and, when checkForSwap is true, saves the choice
	 * and rebuilds the open call editor if it no longer matches the mode.
	 */
	private void onExpertModeToggle(boolean checkForSwap) {
		if (ourObj == null) {
			return;
		}
		expertMode.setEnabled(true);
		boolean expert = expertMode.isSelected();
		// Objects that need expert mode get the checkbox ticked and locked, so the user cannot go
		// back to the simple editor.
		boolean mustBeExpert = checkForExperCall(ourObj);
		if (mustBeExpert) {
			if (!expert) {
				expertMode.setSelected(true);
				expert = true;
			}
			expertMode.setEnabled(false);
		}

		// No editor has been built yet, so there is nothing to swap.
		if (lasteditor == null) {
			return;
		}

		boolean needsSwap = false;
		Call lastcall = null;
		if (checkForSwap) {
			LisaPrefs.setPersistentPref(LAST_EXPERT_MODE, expert ? Boolean.TRUE : Boolean.FALSE);
		}

		// A CallEditor is replaced only when leaving expert mode, and a DTOServiceCallEditor only
		// when entering it; other editors are left alone.
		if (checkForSwap && lasteditor != null) {
			if (lasteditor instanceof CallEditor) {
				if (expert) {
					needsSwap = false;
				} else {
					needsSwap = true;
					CallEditor ce = (CallEditor) lasteditor;
					lastcall = ce.getCall();
				}
			} else if (lasteditor instanceof DTOServiceCallEditor) {
				if (!expert) {
					needsSwap = false;
				} else {
					needsSwap = true;
					DTOServiceCallEditor ce = (DTOServiceCallEditor) lasteditor;
					lastcall = ce.getCall();
				}
			}
		}

		if (needsSwap && lastcall != null) {
			// Rebuilds the right side for the same selection, and handleSelectionChange now picks
			// the editor that matches the mode.
			handleSelectionChange();
		}
	}

	/**
	 * Expert mode is required when the object has a constructor, or when any parameter of any call
	 * is typed as an interface or java.lang.Object, or holds a ComplexObj that has its own calls.
	 * Example: a call with a java.util.List parameter returns true at the first such parameter.
	 */
	private boolean checkForExperCall(ComplexObj ourObj) {
		if (ourObj.getConstructor() != null) {
			return true;
		}
		Iterator i = ourObj.getCalls().iterator();
		while (i.hasNext()) {
			Call call = (Call) i.next();
			for (int np = 0; np < call.getNumParameters(); np++) {
				Class npc = call.getParameterType(np);
				if (npc != null && (npc.isInterface() || Object.class.getName().equals(npc.getName()))) {
					cat.info("This object must use Expert Mode because " + npc.getName() + " isInterface = "
							+ npc.isInterface() + " or npc is java.lang.Object");
					return true;
				}

				DynObject d = call.getParameter(np);
				if (d instanceof ComplexObj) {
					ComplexObj co = (ComplexObj) d;
					if (co.getCalls().size() != 0) {
						cat.info("This object must use Expert Mode because complex object has calls ("
								+ co.getCalls().size() + ")");
						return true;
					}
				}

			}
		}
		return false;
	}

	private void doPopupMenu(MouseEvent e) {

		// Without test node info no popup menus are offered.
		if (tni == null) {
			return;
		}
		TreePath path = treePanel.getTree().getClosestPathForLocation(e.getX(), e.getY());

		// The menu depends on the node's user object: calls and constructors get execute, reset
		// and delete items, and the root object gets the execute-all and reset-all items.
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) path.getLastPathComponent();
		Object o = n.getUserObject();

		if (o instanceof CallCtorCommon) {
			buildCallCtorPopup((CallCtorCommon) o, e);
		} else if (o instanceof ComplexObj) {
			buildRootPopup((ComplexObj) o, e);
		}
	}

	private void buildRootPopup(final ComplexObj co, MouseEvent e) {
		JPopupMenu pop = new JPopupMenu(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.1"));
		JMenuItem mi = new JMenuItem(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.2"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				treePanel.setCurrentTarget(co);
				// The work is deferred so the popup can close and setCurrentTarget can take effect
				// before the object executes.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						executeAll(co);
					}
				});
			}
		});
		pop.add(mi);
		mi = new JMenuItem(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.3"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				treePanel.setCurrentTarget(co);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Clears every call of the object, then refresh reselects the first row so
						// the right side is rebuilt.
						co.resetAllCalls();
						refresh();
					}
				});
			}
		});
		pop.add(mi);
		pop.show((Component) e.getSource(), e.getX(), e.getY());
	}

	private void buildCallCtorPopup(final CallCtorCommon canexec, MouseEvent e) {
		JPopupMenu pop = new JPopupMenu(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.1"));
		JMenuItem mi = new JMenuItem(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.4"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				treePanel.setCurrentTarget(canexec);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						execute(canexec);
					}
				});
			}
		});
		pop.add(mi);
		mi = new JMenuItem(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.5"));
		// Resetting only makes sense after the call has run, so the item is disabled until then.
		mi.setEnabled(canexec.isCallMade());
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				canexec.setIsCallMade(false);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		});
		pop.add(mi);
		mi = new JMenuItem(ModuleCore.resources.get("autogen.dynexec.BrandedTable.str.1"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				treePanel.setCurrentTarget(canexec);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Ctor and StaticCtor are checked first because anything else is treated
						// as a Call.
						if (canexec instanceof Ctor) {
							delete((Ctor) canexec);
						} else if (canexec instanceof StaticCtor) {
							delete((StaticCtor) canexec);
						} else {
							delete((Call) canexec);
						}
					}
				});
			}
		});
		pop.add(mi);
		pop.show((Component) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Based on the current tree node and the left panel, handle selection.
	 */
	private void handleSelectionChange() {
		cat.debug("handleSelectionChange()");
		if (treePanel.ignoreSelectionChanges()) {
			cat.debug("Ignoring selection change");
			return; // this is just an update
		}

		if (lastSelection != null && rhs instanceof FullDynExecEditor) {
			FullDynExecEditor ed = (FullDynExecEditor) rhs;
			String msg = ed.isEditorValid();
			if (msg != null) {
				LisaGuiPanel.errorMsg(this, title, msg);
				treePanel.setIgnoreSelectionChanges(true);
				treePanel.getTree().setSelectionPath(lastSelection);
				treePanel.setIgnoreSelectionChanges(false);
				return;
			} else {
				ed.save();
			}
		}
		// Recorded before the editor is built, so later validation failures return to this path.
		lastSelection = treePanel.getTree().getSelectionPath();
		try {
			DynObject d = null;
			Callable call = null;
			Object o = treePanel.getCurrentUserObject();
			// Nodes that show the result of a call that threw get the exception text instead of an
			// editor.
			if (handleFailedExec(lastSelection)) {
				// do nothing, because we exec failed
			} else if (o instanceof Ctor) {
				call = (Ctor) o;
				d = ((Ctor) o).getForObj();
				doCtorEditor((CallCtorCommon) o);
			} else if (o instanceof StaticCtor) {
				call = (StaticCtor) o;
				d = ((StaticCtor) o).getTargetComplexObj();
				doCtorEditor((CallCtorCommon) o);
			} else if (o instanceof Call) {
				call = (Call) o;
				d = ((Call) o).getTargetObject();
				// Only reached with DO_EXPERT_MODE true, where the checkbox exists.
				if (DO_EXPERT_MODE) {
					if (expertMode.isSelected()) {
						doExpertCallEditor((Call) o);
					} else {
						doSimpleCallEditor((Call) o);
					    // Re-check expert mode later, which may swap to the expert editor
					    SwingUtilities.invokeLater(new Runnable() {
					            public void run() {
					                onExpertModeToggle(true);
					            }
					    });
					}
				} else {
					doExpertCallEditor((Call) o);
				}
			} else if (o instanceof ComplexObj) {
				ComplexObj co = (ComplexObj) o;
				d = co;
				// An object with no value gets a property editor when its value comes from a
				// property, and otherwise a message that depends on whether it is null.
				if (co.getValue() == null) {
					if (co.isPropForValue()) {
						doDynObjEditor(co);
					} else {
						handleNullCO(co);
					}
				} else {
					doAvailableCallList((ComplexObj) o, treePanel.isCurrentNodeEditable());
				}
			} else if (o instanceof DynObject) {
				d = (DynObject) o;
				doDynObjEditor((DynObject) o);
			} else if (o != null) {
				doToString(o);
			} else {
				rhs = new JLabel(" " + ModuleLegacy.resources.get("dynexec.coe.selectonleftL"));
			}

			// The divider position is read first and restored afterwards because replacing the
			// right component can move it; a value of 0 or less is not restored.
			int dl = rhsContainer.getDividerLocation();
			rhsContainer.setRightComponent(rhs);
			if (dl > 0) {
				rhsContainer.setDividerLocation(dl);
			}

			try {
				// Runs for every branch, including those where d and call stay null.
				jdocViewer.setObject(d, call);
			} catch (ClassNotFoundException e) {
				if(cat.isDebugEnabled()) {
	                cat.warn("ComplexObjEditor: class not found.", e);
				}
			}
		} catch (Throwable ex) {
			String msg = DynObject.explainException(ex);
			LisaGuiPanel.errorMsg(this, title,
					ModuleLegacy.resources.get("dynexec.coe.badselectchangeMsg") + " " + msg, ex);
		}
	}

	/**
	 * Returns true only for a return-type CustomTreeNode whose parent node holds a Call that was
	 * made and threw; then rhs shows the exception. Example: the path [root, call node, return
	 * node] with a thrown call gives true, and a path of one element gives false.
	 */
	private boolean handleFailedExec(TreePath lastSelection) {
		if (lastSelection == null) {
			return false;
		}

		Object[] allobjs = lastSelection.getPath();
		if (allobjs == null || allobjs.length < 2) {
			return false;
		}

		DefaultMutableTreeNode tryMe = (DefaultMutableTreeNode) allobjs[allobjs.length - 1];
		if (!(tryMe instanceof CustomTreeNode)) {
			return false;
		}

		CustomTreeNode ctn = (CustomTreeNode) tryMe;
		if (ctn.getType() != CustomTreeNode.TYPE_RETURN) {
			return false;
		}

		tryMe = (DefaultMutableTreeNode) allobjs[allobjs.length - 2];
		Object shouldBeCall = tryMe.getUserObject();
		if (!(shouldBeCall instanceof Call)) {
			return false;
		}
		Call c = (Call) shouldBeCall;
		if (!c.isCallMade() || !c.didCallThrowEx()) {
			return false;
		}
		doToString(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.6", new String[]{ c.getCallEx().toString()}));
		return true;
	}

	/**
	 * Shows the object's toString in a read-only BeanShell editor panel under a title.
	 */
	private void doToString(Object o) {
		JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("dynexec.coe.stringvalue"));
		NetBeansEditorPanel sep = new NetBeansEditorPanel(EditorType.BEANSHELL);
		sep.setText(o.toString());
		sep.setEditable(false);
		// Moves the caret to the start so long text opens at its top; it is skipped for empty
		// text.
		if (sep.getText().length() > 0) {
			sep.setCaretPosition(0);
		}

		JPanel all = new JPanel(new BorderLayout());
		all.add(tp, BorderLayout.NORTH);
		all.add(sep, BorderLayout.CENTER);
		rhs = all;
	}

	private void doMessage(String msg) {
		rhs = new DocoPanel(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.7"), msg);
	}

	// @todo add a properties panel too.
	private void doDynObjEditor(DynObject d) {
		// Every DynObject editor gets the tree panel, so edits can reach the tree.
		rhs = new FullDynExecEditor(tni, d, true, treePanel);
	}

	private void handleNullCO(ComplexObj co) {
		if (co.isNull()) {
			doMessage(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.8"));
		} else {
			doMessage(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.9"));
		}
	}

	/**
	 * The panel is built first. In read-only mode the call table gets no add or double-click
	 * handler, but the state and call list are still shown on the right.
	 */
	private void doAvailableCallList(ComplexObj co, boolean editable) throws DynExecEx {
		final ComplexObjDisplayPanel cod = new ComplexObjDisplayPanel(co.getAvailableCalls());

		if (editable) {
		cod.getTable().setBth(new BrandedTableHandlerAdapter() {
			public void addRow(JTable tb) {
				Callable c = cod.getCurrentCall();
				if (c == null) {
					return;
				}
				cod.hideQuickSearch();
				invoke(c);
			}
			public void dblClick(JTable onTable, int row, int col) {
				try {
					Callable c = cod.getCurrentCall();
					if (c == null) {
						return;
					}
					cod.hideQuickSearch();
					invoke(c);
				} catch (Exception ex) {
					LisaGuiPanel.errorMsg(cod, title,
							ModuleLegacy.resources.get("dynexec.coe.badbuildcallMsg"), ex);
				}
			}
		});
		}
		// Selecting a row in the call table updates the documentation viewer for that call while
		// keeping the last class.
		cod.getTable().getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				Callable call = cod.getCurrentCall();
				if (call != null) {
					jdocViewer.setObject(jdocViewer.getLastClass(), call, false);
				}
			}
		});

		// Tabs appear in this order: current state, an optional script tab, available calls, then
		// documentation.
		ObjectStatePanel osp = new ObjectStatePanel(tni == null ? null : tni.getTestCaseInfo());
		osp.setObject(co);

		JTabbedPane whole = new JTabbedPane(SwingConstants.TOP);
		whole.add(osp, ModuleLegacy.resources.get("dynexec.coe.currentstate"));
		// With tni present the interactive script panel gets the test's executor; without it only
		// the viewer is shown.
		if (DO_SCRIPT_WORK) {
			if (tni != null) {
				TestExec ts = tni.getTestCaseInfo().getTestExec();
				ScriptedInteraction si = new ScriptedInteraction(ts, co);
				whole.add(si, ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.10"));
			} else {
				ScriptedInteraction.Viewer v = new ScriptedInteraction.Viewer(co);
				whole.add(v, ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.11"));
			}
		}
		whole.add(cod, ModuleLegacy.resources.get("dynexec.coe.availcalls"));
		whole.add(jdocViewer, ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.12"));
		jdocViewer.addTabSelectListener(whole);
		rhs = whole;
	}

	private void doCtorEditor(CallCtorCommon ctor) {
		CtorEditor ce = new CtorEditor(ctor, tni, true, true);
		rhs = ce;
		// Recorded so that execute can find this editor and reset and rerun its constructor.
		lasteditor = ce;
	}

	private void doSimpleCallEditor(Call c) {
		try {
			TestExec ts = null;
			if (tni != null) {
				ts = tni.getTestCaseInfo().getTestExec();
			}

			// A DynExecEx while building the simple editor falls back to the expert editor and
			// ticks the checkbox to match.
			DTOServiceCallEditor se = new DTOServiceCallEditor(this, ts, tni, c, treePanel);

			JPanel callEd = new JPanel(new BorderLayout());
			callEd.add(se, BorderLayout.CENTER);
			Component bar = makeCallEdButtonBar(c);
			callEd.add(bar, BorderLayout.SOUTH);

			JTabbedPane jt = new JTabbedPane(SwingConstants.TOP);
			jt.add(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.1"), callEd);
			jt.add(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.13"), jdocViewer);

			jdocViewer.addTabSelectListener(jt);
			rhs = jt;
			lasteditor = se;
		}  catch (DynExecEx dex) {
		    cat.error("Could not create Simple editor for this call, will switch to expert.", dex);
		    expertMode.setSelected(true);
		    doExpertCallEditor(c);
		}
	}

	private void doExpertCallEditor(Call c) {
		CallEditor ce = new CallEditor(c, tni, treePanel, true);
		// Picks up the current progress dialog setting, which the CallEditor execute path sets
		// again before invoking.
		ce.setProgressDialogsOn(progDialogs);
		JPanel callEd = new JPanel(new BorderLayout());
		callEd.add(ce, BorderLayout.CENTER);
		Component bar = makeCallEdButtonBar(c);
		callEd.add(bar, BorderLayout.SOUTH);

		JTabbedPane jt = new JTabbedPane(SwingConstants.TOP);
		jt.add(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.1"), callEd);
		jt.add(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.13"), jdocViewer);
		jdocViewer.addTabSelectListener(jt);
		rhs = jt;
		lasteditor = ce;
	}

	/**
	 * The bar's delete and execute buttons act on this call, not on the current tree selection.
	 */
	private Component makeCallEdButtonBar(final Call c) {
		CallEditorButtonBar bar = new CallEditorButtonBar();
		bar.getDelButton().addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete(c);
			}
		});
		bar.getExecButton().addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execute(c);
			}
		});
		return bar;
	}

	/**
	 * @return whether to continue.
	 */
	protected boolean aboutToExecCallable(CallCtorCommon call) {
		return true;
	}

	/**
	 * Hook that can veto executing the whole object; it is checked inside the progress dialog
	 * callback when dialogs are on.
	 */
	protected boolean aboutToExecAll(ComplexObj co) {
		return true;
	}

	/**
	 * Reconstitutes the complexobj, using the test's executor when the tni is available.
	 */
	private void executeAll(final ComplexObj co) {
		try {
			final TestExec ts = tni != null ? tni.getTestCaseInfo().getTestExec() : null;
			if (ts != null) {
				// Clears the executor's next node before the object is rebuilt with it; this is
				// skipped when there is no test context.
				ts.setNextNode(null);
			}
			if (progDialogs) {
				try {
					LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("dynexec.callEditor.execpriormsg"),
							new ProcessingCallback() {
								public void doCallback(Object o) throws Throwable {
									if (aboutToExecAll(co)) {
										co.reconstitute(ts, true);
									}
								}
							}, true);
				} catch (ProcessingDialogCancelledException pce) {
					cat.info(ModuleLegacy.resources.get("dynexec.callEditor.cancelled"));
				} catch (DynExecEx dex) {
					throw dex;
				} catch (Throwable tw) {
					throw new DynExecEx(ModuleLegacy.resources.get("dynexec.callEditor.ex") + " "
							+ tw.getMessage(), tw);
				}
			} else {
				if (aboutToExecAll(co)) {
					co.reconstitute(ts, true);
				}
			}
			refresh();
		} catch (DynExecEx dex) {
			LisaGuiPanel.errorMsg(this, title, dex.getMessage(), dex);
		}
	}

	private void execute(CallCtorCommon c) {
		// Tree target to reselect afterwards; it starts as the callable and becomes the call's
		// result when there is one.
		Object t = c;
		if (!aboutToExecCallable(c)) {
			return;
		}

		// Only runs when the open editor matches the callable's type; without a match it logs and
		// returns without reselecting.
		if ((c instanceof Call) && (lasteditor instanceof CallEditor)) {
			CallEditor ce = (CallEditor) lasteditor;
			ce.setProgressDialogsOn(areProgressDialgsOn());
			ce.invoke();
			t = ce.getCall().getResult();
			if (t == null) {
				t = c;
			}
		} else if ((c instanceof Call) && (lasteditor instanceof DTOServiceCallEditor)) {
		    DTOServiceCallEditor ce = (DTOServiceCallEditor) lasteditor;
		    try {
		        ce.invoke();
		      
		        if (ce.getCall().didCallThrowEx()) {
		            String message = ce.getCall().getCallEx().getMessage();
		            cat.error("Execution failed: " + message, ce.getCall().getCallEx());
		            LisaGuiPanel.errorMsg(this, title, message, ce.getCall().getCallEx());
		        }
            } catch (DynExecEx dynExecEx) {
                String message = dynExecEx.getMessage();
                if (WSXML_HELPER2.isWSComplexObjEditor(this) && dynExecEx.getCaught() instanceof NoSuchMethodException) {
                  message += ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.14");
                }
                cat.error("Execution failed: " + message, dynExecEx);
                LisaGuiPanel.errorMsg(this, title, message, dynExecEx);
            }
            t = ce.getCall().getResult();
            if (t == null) {
                t = c;
            }
			// handleExecuteResults is only reached from the DTOServiceCallEditor path; by default
			// it does nothing.
			handleExecuteResults(t);
		} else if ((c instanceof Ctor) && (lasteditor instanceof CtorEditor)) {
			CtorEditor ce = (CtorEditor) lasteditor;
			// Clearing the made flag lets the constructor run again; the reselect target stays the
			// constructor.
			ce.getCallCtorCommon().setIsCallMade(false); // reset so the constructor runs again
			ce.invoke();
		} else {
			cat.debug("We attempt to execute but we don't have right sync");
			return;
		}

		// reselect the executed target once the tree has been updated
		final Object ft = t;
		// Deferred so the tree can finish updating from the execution before the target is
		// selected.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				treePanel.setCurrentTarget(ft);
			}
		});
	}

	protected void handleExecuteResults(Object t) {
	}

	/**
	 * Clearing the constructor on the object removes it from the tree once the tree is refreshed.
	 */
	private void delete(Ctor ctor) {
		ctor.getForObj().setConstructor(null);
	}

	private void delete(StaticCtor staticCtor) {
		staticCtor.getTargetComplexObj().setStaticConstructor(null);
	}

	private void invoke(Callable call) {
		try {
			// The new call is added to the tree's current complex object, not to the object passed
			// to the call list panel.
			Call newOne = (Call) call.makeExecutableCall();
			ComplexObj co = treePanel.getCurrentComplexObj();
			co.addCall(newOne);
			treePanel.refresh();
			treePanel.setCurrentTarget(newOne);
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("dynexec.coe.titleMsg"),
					ModuleLegacy.resources.get("dynexec.coe.badbuildcall"), ex);
		}
	}

	/**
	 * Removes the call from its target's list and then selects the target, so the right side shows
	 * that object.
	 */
	private void delete(Call c) {
		ComplexObj co = (ComplexObj) c.getTargetObject();
		co.getCalls().remove(c);
		treePanel.refresh();
		treePanel.setCurrentTarget(co);
	}

	/**
	 * Ends any cell edit in the expert call table and always reports valid by returning null.
	 */
	public String isEditorValid() {
		if (lasteditor != null && lasteditor instanceof CallEditor) {
			BrandedTable.cancelEditMode(((CallEditor) lasteditor).getTable());
		}
		return null;
	}

	public void save() {
		// does nothing
	}

	public void setProgressDialogsOn(boolean b) {
		progDialogs = b;
	}

	public boolean areProgressDialgsOn() {
		return progDialogs;
	}

	/**
	 * Reselecting the first row later runs handleSelectionChange again on the refreshed tree.
	 */
	public void refresh() {
		treePanel.refresh();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				treePanel.getTree().setSelectionRow(0);
			}
		});
	}

	/**
	 * Sends the refresh to whichever call or constructor editor is open, and only when there is
	 * test node info.
	 */
	public void refreshPropCombos() {
		if (tni != null) {
			if (lasteditor instanceof CallEditor) {
				((CallEditor) lasteditor).refreshPropCombos();
			}
			if (lasteditor instanceof CtorEditor) {
				((CtorEditor) lasteditor).refreshPropCombos();
			}
			if (lasteditor instanceof DTOServiceCallEditor) {
				((DTOServiceCallEditor) lasteditor).refreshPropCombos();
			}

		}
	}

}
