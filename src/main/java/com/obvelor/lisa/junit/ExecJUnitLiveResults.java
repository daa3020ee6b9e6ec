/*
 * Shows a JUnit suite's progress in a Swing split pane: a tree on the left, with the suite as root
 * and one leaf per direct test, and an editor on the right that shows the selected node's detail.
 * The panel listens to a TestResult, and its callbacks write each test's state into test2result.
 * That state is RUNNING_MSG, PASSED_MSG or the recorded Throwable. CellRenderer reads the same map
 * to choose status icons, and doSelectionChange reads it to fill the editor. setSuite rebuilds the
 * tree and clears the map, and setResult moves the listener to a new result.
 */
package com.obvelor.lisa.junit;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * Panel for JUnit results during execution
 * 
 * 
 */
public class ExecJUnitLiveResults extends JPanel implements TestListener {

	/**
	 * These message strings double as status markers stored in test2result and are compared with
	 * equals by endTest and the renderer.
	 */
	public static final String NOTRUNYET_MSG = ModuleCore.resources.get(
			"autogen.junit.ExecJUnitLiveResults.str.0", new String[] {});

	public static final String RUNNING_MSG = ModuleCore.resources.get(
			"autogen.coordinator.CVSManager.str.19", new String[] {});

	public static final String PASSED_MSG = ModuleCore.resources.get(
			"autogen.junit.ExecJUnitLiveResults.str.1", new String[] {});

	private TestSuite sweet;

	/**
	 * Keyed by Test; a missing key means the test has not started. The same map object is handed
	 * to the renderer through getTest2Result.
	 */
	private HashMap test2result = new HashMap();

	/**
	 * The result this panel is registered on, kept so it can be detached when replaced.
	 */
	private TestResult testResult;

	/**
	 * Text shown in the editor when the root node is selected.
	 */
	private String nodeResponse;

	private JTree tree;

	/**
	 * Replaced with a new node on every buildTree call.
	 */
	private DefaultMutableTreeNode root;

	private NetBeansEditorPanel textMsg;

	public ExecJUnitLiveResults() {
		setup();
	}

	/**
	 * Set the model data
	 * 
	 * @param sweet
	 *            suite to set
	 */
	public void setSuite(TestSuite sweet) {
		this.sweet = sweet;
		// Cleared before rebuilding so that statuses from an earlier suite do not color the new
		// tree.
		test2result.clear();
		buildTree(); // build after we clean
		// Selecting row 0, the root, is deferred to the event queue; the selection listener then
		// fills the editor with the root text.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tree.setSelectionRow(0); // set up our selections
			}
		});

	}

	/**
	 * Get the JUnit test
	 * 
	 * @return TestSuite
	 */
	public TestSuite getSuite() {
		return sweet;
	}

	/**
	 * Get the test to result hash
	 * 
	 * @return HashMap
	 */
	public HashMap getTest2Result() {
		return test2result;
	}

	/**
	 * Set the result
	 * 
	 * @param result
	 *            the result
	 */
	public void setResult(TestResult result) {
		if (testResult != null) {
			// Detaches from the previous result so its later events no longer write into
			// test2result.
			testResult.removeListener(this);
		}
		testResult = result;
		// result must be non-null, since it is dereferenced here.
		testResult.addListener(this);
		// Refreshes the editor for whatever node is selected now.
		doSelectionChange(tree.getSelectionPath());// pick up most recently
		// selected
	}

	/**
	 * Get the response string to user selected node
	 * 
	 * @return String the last node clicked on
	 */
	public String getNodeResponse() {
		return nodeResponse;
	}

	/**
	 * Set the response to latest node selection.
	 * 
	 * @param nodeResponse
	 */
	public void setNodeResponse(String nodeResponse) {
		this.nodeResponse = nodeResponse;
		doSelectionChange(tree.getSelectionPath());// pick up most recently
		// selected
	}

	public void addError(Test test, Throwable t) {
		// Errors and failures store the Throwable itself; endTest then finds a value other than
		// RUNNING_MSG and keeps it.
		test2result.put(test, t);
	}

	public void addFailure(Test test, AssertionFailedError afe) {
		test2result.put(test, afe);
	}

	public void endTest(Test test) {
		Object cr = test2result.get(test);
		// Example: startTest stores RUNNING_MSG, addFailure replaces it with the
		// AssertionFailedError, and endTest returns here, so the leaf stays red; with no prior
		// entry or RUNNING_MSG the test is marked passed.
		if (cr != null) {
			if (!cr.equals(RUNNING_MSG)) {
				// already failed, don't override
				return;
			}
		}
		test2result.put(test, PASSED_MSG);
		// Repainting makes the renderer read the updated status for each leaf.
		tree.repaint();
	}

	public void startTest(Test test) {
		test2result.put(test, RUNNING_MSG);
		tree.repaint();
	}

	// ******************************* privates

	private void setup() {
		// root is still null here; buildTree below creates the real root node.
		tree = new ITKOTree(root);
		tree.setEditable(false);
		tree.putClientProperty("JTree.lineStyle", "Angled");
		// install cell renderer
		CellRenderer cellr = new CellRenderer(this);
		tree.setCellRenderer(cellr);

		buildTree();

		JPanel tp = ClientUtils.getTitlePanel(ModuleCore.resources.get(
				"autogen.junit.ExecJUnitLiveResults.str.2", new String[] {}));
		JScrollPane tsp = new JScrollPane(tree);

		JPanel lhs = new JPanel();
		lhs.setLayout(new BorderLayout());
		lhs.add(tp, BorderLayout.NORTH);
		lhs.add(tsp, BorderLayout.CENTER);

		textMsg = new NetBeansEditorPanel(EditorType.XML);
		textMsg.setEditable(true);

		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lhs,
				textMsg);
		// Left pane width in pixels.
		jsp.setDividerLocation(200);
		setLayout(new BorderLayout());
		add(jsp, BorderLayout.CENTER);

		// Added last, once the tree and editor exist, so selection events always find textMsg set.
		tree.addTreeSelectionListener(new SelectionChanger(this));
	}

	private void buildTree() {
		// Root label is the suite name, or a placeholder when no suite is set; its user object is
		// a String, which is why the renderer and doSelectionChange test isRoot before treating
		// nodes as tests.
		root = new DefaultMutableTreeNode(
				(sweet == null ? (ModuleCore.resources.get(
						"autogen.junit.ExecJUnitLiveResults.str.3",
						new String[] {})) : sweet.getName()), true);
		// Without a suite the method returns before installing a model.
		if (sweet == null) {
			return;
		}

		Enumeration tests = sweet.tests();
		// Only the suite's direct tests become leaves; a nested suite shows as a single leaf, and
		// leaves are created with allowsChildren false.
		while (tests.hasMoreElements()) {
			Test t = (Test) tests.nextElement();
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(t, false);
			root.add(n);
		}
		tree.setModel(new DefaultTreeModel(root));
	}

	/**
	 * A class for listening for selection changes and setting the sub-window
	 * accordingly
	 * 
	 * 
	 */
	static class SelectionChanger implements TreeSelectionListener {
		/**
		 * Soft reference, so this listener does not keep the panel strongly reachable; once
		 * cleared, events are ignored.
		 */
		private Reference ref;

		public SelectionChanger(ExecJUnitLiveResults srp) {
			this.ref = new SoftReference(srp);
		}

		public void valueChanged(TreeSelectionEvent e) {
			ExecJUnitLiveResults srp = (ExecJUnitLiveResults) ref.get();
			if (srp == null) {
				return;
			}
			srp.doSelectionChange(e.getNewLeadSelectionPath());
		}
	}

	private void doSelectionChange(TreePath path) {
		// With no selection the editor shows a placeholder message.
		if (path == null || path.getLastPathComponent() == null) {
			textMsg.setText(ModuleCore.resources.get(
					"autogen.junit.ExecJUnitLiveResults.str.4", new String[] {}));
			return;
		}
		Object o = path.getLastPathComponent();
		if (!(o instanceof DefaultMutableTreeNode)) {
			textMsg.setText(o.toString());
			return;
		}

		DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;

		if (n.isRoot()) {
			// Root selection shows nodeResponse when it is non-empty, otherwise a placeholder; the
			// caret is moved to 0 so long text opens at its top.
			if (StrUtil.isEmpty(nodeResponse)) {
				textMsg.setText(ModuleCore.resources.get(
						"autogen.junit.ExecJUnitLiveResults.str.5", new String[] {}));
			} else {
				textMsg.setText(nodeResponse);
				textMsg.setCaretPosition(0);
			}
		} else {
			Test test = (Test) n.getUserObject();
			Object r = test2result.get(test);
			// A leaf with no entry has not started; a Throwable is rendered as its full stack
			// trace, and a status string is shown as is.
			if (r == null) {
				textMsg.setText(NOTRUNYET_MSG);
			} else if (r instanceof Throwable) {
				Throwable error = (Throwable) r;
				// The 512 is only the initial buffer size; longer traces still fit.
				StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512);
				error.printStackTrace(bw.getPW());
				String msg = bw.close();
				textMsg.setText(msg);
				textMsg.setCaretPosition(0);
			} else {
				textMsg.setText(r.toString());
			}
		}
	}

	// ------------------------------------------------------ Cell renderer class

	/**
	 * Cell render class for test results panel
	 */
	static class CellRenderer extends JLabel implements TreeCellRenderer {

		private static String di = ModuleCore.resources.get(
				"autogen.junit.ExecJUnitLiveResults.CellRenderer.str.0",
				new String[] {});
		/**
		 * Loaded once per class; dNode and dLeaf reuse the default Swing tree icons for nodes that
		 * are not suite tests.
		 */
		private static Icon dNode, dLeaf, active, root, failed, success, waiting;
		static {
			dNode = null;
			dLeaf = null;
			active = null;
			root = null;
			failed = null;
			success = null;
			waiting = null;
			DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
			dNode = r.getOpenIcon();
			dLeaf = r.getLeafIcon();
			active = ModuleLegacy.resources.getIcon("icon.circle-arrow",
					new Object[] {});
			root = ModuleLegacy.resources.getIcon("icon.tctree.root",
					new Object[] {});
			failed = ModuleLegacy.resources.getIcon("icon.redball",
					new Object[] {});
			success = ModuleLegacy.resources.getIcon("icon.greenball",
					new Object[] {});
			waiting = ModuleLegacy.resources.getIcon("icon.greyball",
					new Object[] {});
		}

		private ExecJUnitLiveResults panel;

		public CellRenderer(ExecJUnitLiveResults panel) {
			this.panel = panel;
		}

		/**
		 * Get tree cell renderer
		 * 
		 * @param tree
		 *            tree itself in play.
		 * @param value
		 *            tree node in play
		 * @param selected
		 *            boolean true if selected
		 * @param expanded
		 *            boolean true if expanded
		 * @param leaf
		 *            boolean true if is leaf
		 * @param row
		 *            int row in play
		 * @param hasFocus
		 *            boolean True if has focus
		 * @return Component The render component
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// Opacity follows selection, so only the selected cell paints its background.
			if (selected) {
				setOpaque(true);
			} else {
				setOpaque(false);
			}
			if (value == null) {
				setIcon(dLeaf);
				setText(ModuleLegacy.resources.get("editor.tctreepan.nullgiven",
						new String[] {}));
			} else {
				// Assumes every node is a DefaultMutableTreeNode, as buildTree creates; other node
				// types fail the cast.
				DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) value;
				Object o = dtn.getUserObject();
				if (o != null) {
					// The root label comes from the panel's current suite rather than the node, so
					// it follows setSuite.
					if (dtn.isRoot()) {
						setIcon(root);
						if (panel.getSuite() == null) {
							setText(ModuleCore.resources.get(
									"autogen.junit.ExecJUnitLiveResults.str.3",
									new String[] {}));
						} else {
							setText(panel.getSuite().getName());
						}
					} else {
						Test test = (Test) dtn.getUserObject();
						Object result = panel.getTest2Result().get(test);
						setText(test.toString());
						// Icon rule: no entry gives grey waiting, RUNNING_MSG the running arrow,
						// PASSED_MSG green, and anything else, which is a recorded Throwable, red.
						if (result == null) {
							setIcon(waiting);
						} else if (result.equals(RUNNING_MSG)) {
							setIcon(active);
						} else if (result.equals(PASSED_MSG)) {
							setIcon(success);
						} else {
							setIcon(failed);
						}
					}
				} else {
					// A node whose user object is null is labelled from its own toString.
					setText(value.toString());
					if (!dtn.isLeaf()) {
						setIcon(dNode);
					} else {
						setIcon(dLeaf);
					}// leaf
				}
			}
			// The same label serves every cell, being reconfigured on each call.
			return this;
		}
	}
}
