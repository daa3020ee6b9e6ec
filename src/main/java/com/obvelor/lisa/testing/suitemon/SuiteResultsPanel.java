/*
 * Displays a staged suite's tests as a tree of run states and shows the report for the selected
 * test. The constructor builds the tree and split pane, then registers with the suite's event
 * sink. Each suite event schedules a repaint on the Swing thread and, when the embedded browser is
 * on, re-renders the current selection. Selection changes go through SelectionChanger into
 * doSelectionChange, which takes the test's status message and hands it to renderErrorText. That
 * method either turns a test-history fragment into a report file through the generator and opens
 * it, or renders the plain message.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import junit.framework.Test;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows the tests of a suite in a tree and the report of the selected test.
 */
public class SuiteResultsPanel extends JPanel implements GenericEventSink.Listener {

	private static final long serialVersionUID = 1L;

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.suitemon.SuiteResultsPanel");

	/** The suite */
	private StageRegressionRun srr;

	/** Ref to the status tree on the LHS */
	private JTree tree;

	/** Root node for tree */
	private DefaultMutableTreeNode root;

	/**
	 * Holds the embedded browser panel and is filled in setup only when browser support is on.
	 */
	private JPanel webViewPane;

	private BrowserUtils browserUtils;

	/**
	 * Null unless setup found browser support on; later code reaches it only after checking
	 * isOn(), or after a null check in renderWebView.
	 */
	private BrowserWrapper webBrowser;

	/**
	 * Turns the extracted test-history XML into a report file; renderErrorText sets its message
	 * and then asks for the report path.
	 */
	private ErrorReportGenerator generator;

	public SuiteResultsPanel(StageRegressionRun srr) {
		webViewPane = new JPanel(new BorderLayout());
		browserUtils = BrowserUtilFactory.getInstance();
		webBrowser = null;
		this.srr = srr;
		// setup reads webViewPane and browserUtils and builds the tree from srr, so these
		// assignments have to come first.
		setup();
		// Registration comes after setup, so the tree that eventReceipt repaints already exists.
		srr.getStagedSuite().getEventSink().addListener(this);
		
		generator = new ErrorReportGenerator(("com/obvelor/lisa/gui/xsl/error-report.xsl"));
		
	}

	public void done() {
		// nothing
	}

	private void setup() {
		buildTree();

		// buildTree has to run first, because the tree is created over the root node it assigns.
		tree = new ITKOTree(root);
		tree.setEditable(false);
		tree.putClientProperty("JTree.lineStyle", "Angled");

		SuiteResultsTreeCellRenderer renderer = new SuiteResultsTreeCellRenderer();
		tree.setCellRenderer(renderer);
		JPanel titlePanel = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.junit.ExecJUnitLiveResults.str.2"));

		JScrollPane treeScroll = new JScrollPane(tree);

		JPanel lhs = new JPanel();
		lhs.setLayout(new BorderLayout());
		lhs.add(titlePanel, BorderLayout.NORTH);
		lhs.add(treeScroll, BorderLayout.CENTER);

		JPanel sourceHolder = new JPanel(new BorderLayout());
		if (browserUtils.isOn()) {
			webBrowser = browserUtils.getRecorderBrowserWrapper(true);
			webViewPane.removeAll();
			webViewPane.add(webBrowser.getBrowserPanel(), BorderLayout.CENTER);
			sourceHolder.add(webViewPane, BorderLayout.CENTER);
		} else {
			JLabel label = new JLabel(ModuleCore.resources.get("autogen.gui.FailuresListPanel.str.0"));
			sourceHolder.add(label, BorderLayout.CENTER);
		}
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lhs, sourceHolder);
		// The test tree gets 200 pixels and the report side takes the rest.
		splitPane.setDividerLocation(200);

		// Add in the components
		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);

		// The listener holds this panel only through a soft reference.
		tree.addTreeSelectionListener(new SelectionChanger(this));

	}

	/**
	 * @see com.obvelor.util.GenericEventSink.Listener#eventReceipt(Object)
	 */
	public void eventReceipt(Object event) {
		// The tree work is queued with invokeLater so it runs on the event dispatch thread,
		// whatever thread delivered the event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tree.repaint();
				// Re-renders the selected test on every suite event, so its report follows the run;
				// without an embedded browser the report is only opened when the selection changes.
				if (browserUtils.isOn()) {
					doSelectionChange(tree.getSelectionPath());
				}
			}
		});
	}

	/**
	 * Called to build up the tree of results.
	 */
	private void buildTree() {
		// The suite itself is the root user object, which lets the renderer label it, and each
		// test becomes a leaf that allows no children.
		root = new DefaultMutableTreeNode(srr.getStagedSuite(), true);

		for (Test t : srr.getStagedSuite().getAllTests()) {
			// Every entry from getAllTests is cast to RegressionRunner, so any other Test type
			// would throw ClassCastException here.
			RegressionRunner rr = (RegressionRunner) t;
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(rr, false);
			root.add(n);
		} // end build node per RR
	}

	/* ************** Tree Stuff *********************** */
	

	/**
	 * Grabs the currently selected test.
	 * 
	 * @return null if no test is selected
	 */
	public RegressionRunner getSelectedTest() {
		// Unwraps the node, so selecting the root (which holds the suite) or selecting nothing
		// gives null.
		Object o = tree.getLastSelectedPathComponent();
		if (o instanceof DefaultMutableTreeNode) {
			o = ((DefaultMutableTreeNode) o).getUserObject();
		}

		if (o instanceof RegressionRunner) {
			return (RegressionRunner) o;
		}
		return null;
	}

	/**
	 * Render the appropriate display depending on what is selected in the tree.
	 */
	static class SelectionChanger implements TreeSelectionListener {
		private Reference<SuiteResultsPanel> ref;

		public SelectionChanger(SuiteResultsPanel srp) {
			// A soft reference lets the panel be reclaimed while the tree still holds this
			// listener; after that, selection changes are ignored.
			ref = new SoftReference<SuiteResultsPanel>(srp);
		}


		public void valueChanged(TreeSelectionEvent e) {
			SuiteResultsPanel srp = ref.get();
			if (srp == null) {
				return;
			}
			// The new lead path is null when the selection is cleared, which leads to the
			// select-a-test message.
			srp.doSelectionChange(e.getNewLeadSelectionPath());
		}
	} 

	private void doSelectionChange(TreePath path) {
		if ((path == null) || (path.getLastPathComponent() == null)) {
			if (browserUtils.isOn()) {
				webBrowser.render("./", ModuleLegacy.resources.get("reports.suite.selecttest"), false);
			}
			return;
		}

		Object o = path.getLastPathComponent();
		if (o instanceof DefaultMutableTreeNode) {
			o = ((DefaultMutableTreeNode) o).getUserObject();
		}

		// Only test leaves have a report; selecting the root falls back to the select-a-test
		// message.
		if (o instanceof RegressionRunner) {
			RegressionRunner rr = (RegressionRunner) o;
			renderErrorText(rr.makeStatusMsg());
		} else {
			if (browserUtils.isOn()) {
				webBrowser.render("./", ModuleLegacy.resources.get("reports.suite.selecttest"), false);
			}
		}
	}

	/*
	 * ************ Render the results
	 */

	private void renderErrorText(String t) {
		// look for the test history
		if (t.indexOf(ModuleLegacy.resources.get("reports.suite.testhistorystart")) != -1) {
			// found
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// Keeps the text from the start of the history start marker through the end of the end
			// marker, so the XML prolog plus this fragment forms the document given to the
			// generator.
			sb.append(t.substring(t.indexOf(ModuleLegacy.resources.get("reports.suite.testhistorystart")), 
								  t.indexOf(ModuleLegacy.resources.get("reports.suite.testhistoryend"))
								  + ModuleLegacy.resources.get("reports.suite.testhistoryend").length()));
			String eventIDString = null;
			try {
				Document msgDoc = XMLUtils.openXMLDocFromStrBuffer(sb.toString(), false);
				// Takes the first CycleUniqueId element in any namespace that has text; a parse
				// failure is only logged, and the report is still generated.
				NodeList nodes = msgDoc.getElementsByTagNameNS("*", "CycleUniqueId");
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getTextContent() != null) {
						eventIDString = node.getTextContent();
						break;
					}
				}
			} catch (Exception e) {
				cat.error("Unable to load XML", e);
			}
			
			if (eventIDString == null) {
				cat.error("No valid CycleEvent found");
			}
			
			generator.setErrorMsg(sb.toString());
			String reportPath = generator.getReport();
			// A null path means no report was produced, so the method stops here without touching
			// any browser.
			if (reportPath == null) {
				cat.error("Unable to generate report. Report path is null");
				return;
			}
			
			if (browserUtils.isOn()) {
				this.renderWebView(new File(reportPath));
			} else {
				// Without the embedded browser, the report file opens in an external browser.
				ClientUtils.launchBrowser(null, reportPath);
			}

		} else {
			// no test history, show the plain text
			if (browserUtils.isOn()) {
				// Text without a history marker is shown as it is, and only when the embedded
				// browser exists.
				webBrowser.render("./", t, false);
			}
		}
	}

	private void renderWebView(File reportFile) {
		try {
			if (webBrowser != null) {
				// Converts the file to a URL string for the browser; any failure is logged, not
				// thrown.
				webBrowser.setLocation(reportFile.toURI().toURL().toString());
			}
		} catch (Exception ex) {
			cat.error("An unexpected exception while rendering report html.", ex);
		}
	}
}
