/*
 * Shows a staged regression suite run as a tree of tests next to a diff panel, and lets the user
 * accept, ignore or report differences between expected and actual results. eventReceipt follows
 * suite-level events: it moves currentTest along, subscribes this panel to each staged test's
 * coordinator and creates a fresh ExecutionResult for that test. testEvent then fills that result
 * from step messages. Choosing a tree node sets selectedTest, which the button actions act on.
 * Update and ignore actions run as command objects posted to undoSupport, and saveAll writes the
 * changes back to the test case, its .rsp response file and the suite document. execResults is
 * read and written from event callbacks and Swing handlers, so each access locks it.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaMainPanelBase;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import junit.framework.Test;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Has two listener roles: eventReceipt gets suite lifecycle events, and testEvent gets step events
 * from the coordinator of whichever test is currently staged.
 */
public class BaselineMonitor extends JPanel implements ISuiteMonitor, TestEventListener {
	/**
	 * Looked up once. It decides whether an assertion is a graphical XML diff and builds the
	 * undoable command for diff option changes.
	 */
	private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

	private static final long serialVersionUID = 1L;

	private static Log logger = LogFactory.getLog(BaselineMonitor.class);

	/**
	 * Property key passed to LisaMainPanelBase.getWebAppURL to get the reporting console base URL
	 * that viewSuite extends.
	 */
	private static final String REPORTING_PORTAL = "lisa.portal.reporting.console.base.url";

	/**
	 * Only these event ids are asked for from each running test's coordinator.
	 * setStepExecutionResult handles step messages and check results in its switch, and the abort
	 * and error ids after it.
	 */
	private static final int EVENTS_WE_CARE_ABOUT[] = {
		TestEvent.EVENT_NODEMSG, TestEvent.EVENT_CHECKRESULT, TestEvent.EVENT_ERROR, TestEvent.EVENT_TESTDEFERROR, TestEvent.EVENT_TESTRUNERROR, TestEvent.EVENT_ABORT
	};
	private static final int[] BASELINE_EVENT_FILTER = TestEvent.makeFilterGetOnly(EVENTS_WE_CARE_ABOUT);

	private StageRegressionRun srr;
	private ITKOTree tree;

	private DefaultMutableTreeNode root;
	private boolean running;
	/**
	 * Keyed by RegressionRunner.getName(), so two runners with the same name share one entry and
	 * the later initResults replaces the earlier one.
	 */
	private HashMap<String, ExecutionResult> execResults;
	/**
	 * currentTest is the runner whose events are arriving now, and is null between tests.
	 * selectedTest is the runner chosen in the tree, and the buttons act on it.
	 */
	private RegressionRunner currentTest;
	/**
	 * Incremented for each staged or inactive test and used as the tree row that updateTree
	 * scrolls to. It is reset to 0 when the suite starts.
	 */
	private int currentTestIndex;
	private RegressionRunner selectedTest;
	private Configuration configuration;

	private JButton rerunSuiteButton;
	private JButton stopButton;
	private JButton undoButton;
	private JButton redoButton;
	private JButton ignoreButton;
	private JButton saveButton;
	private JButton updateButton;
	private JButton viewMetricsButton;
	private JButton defectButton;

	private ExecutionResultDiffPanel diffPanel;
	/**
	 * Both are set lazily by the first initResults call and cleared by the rerun button, so they
	 * are resolved again against the rebuilt suite.
	 */
	private String localSuiteDocument;
	private String remoteProjectRoot;

	private UndoManager undoManager;
	/**
	 * Every edit posted here passes through the adapter built in the constructor into undoManager.
	 * The diff options listener posts here too, by way of the helper.
	 */
	UndoableEditSupport undoSupport;

	BaselineDefectIntegration defectIntegration;

	/**
	 * Passed to the diff panel at construction, so option changes in that panel become undoable
	 * edits.
	 */
	private PropertyChangeListener xmlDiffOptionsUndoListener = new XMLDiffOptionsPropertyChangeListener();

	/**
	 * The adapter must be registered before setup, because commands posted later rely on it to
	 * reach undoManager and refresh the view. If setup throws, the exception is only printed and
	 * the initial refreshUndoRedo is skipped, since it is in the same try block.
	 */
	public BaselineMonitor(StageRegressionRun srr) {
		this.srr = srr;
		execResults = new HashMap<String, ExecutionResult>();
		defectIntegration = new BaselineDefectIntegration(this);
		undoManager = new UndoManager();
		undoSupport = new UndoableEditSupport();
		UndoableEditListener undoAdapter = new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent evt) {
				UndoableEdit edit = evt.getEdit();
				undoManager.addEdit(edit);
				refreshUndoRedo();
			}
		};
		undoSupport.addUndoableEditListener(undoAdapter);

		try {
			setup();
			refreshUndoRedo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The full view refresh runs after every undo, redo, save, selection change and relevant suite
	 * event. updateDiffViewer may read the test files from disk to fill in a missing expected
	 * text.
	 */
	public void refreshUndoRedo() {
		updateTree();
		updateDiffViewer();
		updateButtons();
		undoButton.setText(undoManager.getUndoPresentationName());
		undoButton.setEnabled(undoManager.canUndo());
		redoButton.setText(undoManager.getRedoPresentationName());
		redoButton.setEnabled(undoManager.canRedo());
	}

	/**
	 * The event object is cast to StagedSuite.SuiteEvent. A staged test gets a listener, a higher
	 * row index and a fresh result. A test that is not active gets only the index and the result,
	 * with no listener and no refresh. Pass, fail and abort clear currentTest, and start and
	 * finish toggle running, which decides whether rerun or stop is visible.
	 */
	public void eventReceipt(Object event) {
		StagedSuite.SuiteEvent se = (StagedSuite.SuiteEvent) event;
		boolean doRefresh = false;
		switch (se.getEvent()) {
			case TestEvent.EVENT_SUITE_STARTING:
				running = true;
				currentTestIndex = 0;
				doRefresh = true;
				break;
			case TestEvent.EVENT_SUITE_TESTSTAGED:
				// Listen for the running test's events and set up its execution result
				currentTest = (RegressionRunner) se.getSource();
				try {
					currentTest.getRunningCoordinator().addTestEventListener(this, BASELINE_EVENT_FILTER);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				currentTestIndex++;
				doRefresh = true;
				// initResults replaces any result left by an earlier run of a runner with the same
				// name, so values from the old run do not carry over.
				initResults(currentTest);
				break;
			case TestEvent.EVENT_TEST_NOT_ACTIVE:
				currentTest = (RegressionRunner) se.getSource();
				currentTestIndex++;
				initResults(currentTest);
				break;
			case TestEvent.EVENT_SUITE_TESTPASSED:
			case TestEvent.EVENT_SUITE_TESTFAILED:
			case TestEvent.EVENT_SUITE_TESTABORTED:
				currentTest = null;
				doRefresh = true;
				break;
			case TestEvent.EVENT_SUITE_FINISHED:
				running = false;
				doRefresh = true;
				break;
			default: 
		}
		// Queued with invokeLater so that the tree, the diff panel and the buttons are updated on
		// the Swing event dispatch thread.
		if (doRefresh) SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshUndoRedo();
			}
		});
	}

	/**
	 * Only the event directly before is remembered, so a repeat that comes after some other event
	 * is processed again.
	 */
	private TestEvent lastEvent;

	public void testEvent(TestEvent event) throws Exception {
		// Guard against duplicate events
		if (!event.equals(lastEvent)) {
			setStepExecutionResult(event);
			lastEvent = event;
		}
	}
	
	/**
	 * Step messages are sorted by the ending of their short description, compared against resource
	 * strings. The first ending records the expected text, the step name and the XML type. The
	 * second records the actual text. The third is excluded from the text diff branch, and an
	 * ending that matches either AssertDiffEngine suffix (minus its first four characters) records
	 * parameters, step name and the TEXT type. Abort and error ids are checked after the switch,
	 * whatever case ran.
	 */
	private void setStepExecutionResult(TestEvent event) throws Exception {
			switch (event.getEventId()) {
				case TestEvent.EVENT_NODEMSG:
					if (event.getShortDesc().endsWith(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.3"))) {
						ExecutionResult diffResult = getExecutionResultForCurrentTest();
						diffResult.setExpected(event.getLongDesc());
						diffResult.setStepName(event.getStepName());
						diffResult.setAssertionType(ExecutionResult.AssertionType.XML);
					} else if (event.getShortDesc().endsWith(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.4"))) {
						ExecutionResult diffResult = getExecutionResultForCurrentTest();
						diffResult.setActual(event.getLongDesc());
					} else if (!event.getShortDesc().endsWith(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.5")) && 
									 (event.getShortDesc().endsWith(ModuleCore.resources.get("autogen.test.AssertDiffEngine.str.0.suffix").substring(4)) ||
									 event.getShortDesc().endsWith(ModuleCore.resources.get("autogen.test.AssertDiffEngine.str.0.suffix.deprecated").substring(4)))) {
						ExecutionResult diffResult = getExecutionResultForCurrentTest();
						diffResult.setParams(event.getLongDesc());
						diffResult.setStepName(event.getStepName());
						diffResult.setAssertionType(ExecutionResult.AssertionType.TEXT);
					}
				break;
				case TestEvent.EVENT_CHECKRESULT:
					ExecutionResult diffResult = getExecutionResultForCurrentTest();
					diffResult.setTestResult(event.getLongDesc());
				break;
				default:
				break;
			}
			if (TestEvent.isAbortErrorEventID(event.getEventId())) {
				ExecutionResult result = getExecutionResultForCurrentTest();
				result.setAbortText(event.getLongDesc());
			}
	}

	public void done() {
	}

	public JPanel getPanel() {
		return this;
	}

	/**
	 * The tree must be built before the ITKOTree is created from root, and the buttons are created
	 * last, after the split pane.
	 */
	private void setup() {
		buildTree();
		tree = new ITKOTree(root);
		tree.setEditable(false);
		tree.putClientProperty("JTree.lineStyle", "Angled");
		SuiteResultsTreeCellRenderer renderer = new SuiteResultsTreeCellRenderer(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.7"));
		tree.setCellRenderer(renderer);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// If doTreeSelectionChange refuses, because the user cancelled the save prompt,
				// the old selection is put back. Selecting it again calls this listener once more,
				// but that path's runner equals selectedTest, so the call returns true and does
				// not loop.
				if (!doTreeSelectionChange(e.getNewLeadSelectionPath())) {
					if (e.getSource() != null) {
						if (e.getOldLeadSelectionPath() != null && e.getNewLeadSelectionPath() != null) {
							tree.clearSelection();
							tree.setSelectionPath(e.getOldLeadSelectionPath());
						}
					}
				}
			}
		});

		JPanel titlePanel = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.8"));
		JScrollPane treeScrollPane = new JScrollPane(tree);
		JPanel leftPanel = new JPanel();
	    leftPanel.setLayout(new BorderLayout());
	    leftPanel.add(titlePanel, BorderLayout.NORTH);
	    leftPanel.add(treeScrollPane, BorderLayout.CENTER);
	    configuration = LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig();
		diffPanel = new ExecutionResultDiffPanel(xmlDiffOptionsUndoListener);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, diffPanel);
		splitPane.setDividerLocation(200);
		this.setLayout(new BorderLayout());
		this.add(splitPane, BorderLayout.CENTER);
		createButtonBar();
	}

	/**
	 * The root holds the StagedSuite, and there is one leaf per test in getAllTests order. Each
	 * test is cast to RegressionRunner, so any other Test type throws ClassCastException here.
	 */
	private void buildTree() {
		root = new DefaultMutableTreeNode(srr.getStagedSuite(), true);
		for (Test test : srr.getStagedSuite().getAllTests()) {
			RegressionRunner runner = (RegressionRunner) test;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(runner, false);
			root.add(node);
		}
	}

	/**
	 * The tooltip goes to makeIconButton, and the label is set afterwards and drawn centred under
	 * the icon in a 10-point font.
	 */
	private JButton createButton(String text, Icon icon, String tooltip) {
		JButton button = ButtonManager.makeIconButton(tooltip, icon, "");
		button.setText(text);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setFont(button.getFont().deriveFont(10.0f));
		return button;
	}

	/**
	 * The order of these calls fixes the left-to-right order of the bar. The two labels head the
	 * result actions and the suite actions.
	 */
	private void createButtonBar() {
		JPanel buttonBar = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		buttonBar.add(new JLabel(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.12")));
		createAndAddIgnoreButton(buttonBar);
		createAndAddSaveButton(buttonBar);
		createAndAddUpdateButton(buttonBar);
		createAndAddUndoButton(buttonBar);
		createAndAddRedoButton(buttonBar);
		createAndAddDefectButton(buttonBar);
		buttonBar.add(new JLabel(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.13")));
		createAndAddRerunSuiteButton(buttonBar);
		createAndAddStopSuiteButton(buttonBar);
		createAndAddViewMetricsButton(buttonBar);
		add(buttonBar, BorderLayout.SOUTH);
	}

	private void createAndAddViewMetricsButton(JPanel buttonBar) {
		viewMetricsButton = createButton(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.14"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.15"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.14"));
		viewMetricsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewSuite();
			}
		});
		buttonBar.add(viewMetricsButton);
	}

	/**
	 * Starts hidden. updateButtons shows it only while running is true, so it takes the place of
	 * the rerun button during a run.
	 */
	private void createAndAddStopSuiteButton(JPanel buttonBar) {
		stopButton = createButton(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.16"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.17"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.16"));
		stopButton.setToolTipText(ModuleLegacy.resources.get("testing.stagerr.stop"));
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				srr.hitCancel();
			}
		});
		stopButton.setVisible(false);
		buttonBar.add(stopButton);
	}

	/**
	 * Unsaved edits are handled first, and cancelling the prompt leaves everything as it was. The
	 * path fields and results are cleared before the rebuild so that initResults resolves them
	 * again for the new run.
	 */
	private void createAndAddRerunSuiteButton(JPanel buttonBar) {
		rerunSuiteButton = createButton(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.18"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.19"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.18"));
		rerunSuiteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!handleActionRequest()) return;
				remoteProjectRoot = null;
				localSuiteDocument = null;
				synchronized (execResults) {
					execResults.clear();
				}
				srr.rebuildSuiteAndExecute();
			}
		});
		buttonBar.add(rerunSuiteButton);
	}

	/**
	 * Does nothing when no test is selected. The tooltip is chosen once, here, from whether the
	 * defect integration is active.
	 */
	private void createAndAddDefectButton(JPanel buttonBar) {
		defectButton = createButton(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.20"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.21"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.22"));
		defectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (selectedTest == null) return;
				ExecutionResult execResult = getExecutionResult(selectedTest);
				defectIntegration.raiseAsDefect(execResult);
			}
		});
		if (defectIntegration.isActive()) {
			defectButton.setToolTipText(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.23", defectIntegration.getOslcName()));
		} else {
			defectButton.setToolTipText(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.24"));
		}
		buttonBar.add(defectButton);
	}

	private void createAndAddRedoButton(JPanel buttonBar) {
		redoButton = createButton(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.25"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.26"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.25"));
		// Enabled only when undoManager.canRedo() is true, as set in refreshUndoRedo, so redo()
		// always has an edit to apply.
		redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undoManager.redo();
				refreshUndoRedo();
			}
		});
		buttonBar.add(redoButton);
	}

	private void createAndAddUndoButton(JPanel buttonBar) {
		undoButton = createButton(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.27"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.28"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.27"));
		// Enabled only when canUndo() is true. The undone change goes back into the view through
		// the refreshUndoRedo that follows.
		undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undoManager.undo();
				refreshUndoRedo();
			}
		});
		buttonBar.add(undoButton);
	}

	private void createAndAddUpdateButton(JPanel buttonBar) {
		updateButton = createButton(ModuleCore.resources.get("autogen.gui.LoadOptimizerFrame.str.2"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.29"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.30"));
		// The command is executed first and then posted, so it lands on the undo stack already
		// applied.
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateExpectedResultWithActualResult();
			}
		});
		buttonBar.add(updateButton);
	}

	private void createAndAddSaveButton(JPanel buttonBar) {
		saveButton = createButton(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.2"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.31"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.32"));
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refreshing afterwards disables undo and redo when saveAll has discarded the
				// history.
				saveAll();
				refreshUndoRedo();
			}
		});
		buttonBar.add(saveButton);
	}

	private void createAndAddIgnoreButton(JPanel buttonBar) {
		ignoreButton = createButton(ModuleCore.resources.get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.22"),
				ModuleCore.resources.getIcon("autogen.testing.suitemon.BaselineMonitor.str.33"),
				ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.34"));
		// The button text changes between two labels in updateButtons, depending on whether the
		// selected test is active.
		ignoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				markSelectedTestAsIgnored();
			}
		});
		buttonBar.add(ignoreButton);
	}
	
	/**
	 * Order matters: the diff options and test are written before the suite document, and the undo
	 * history is cleared only afterwards, and only when both were written. From then on, saved
	 * changes can no longer be undone. Returns false when a write failed.
	 */
	private boolean saveAll() {
		diffPanel.saveConfiguration();
		boolean saved = saveModifiedTest();
		// saveSuiteDocument is the left operand, so it runs even when saveModifiedTest has already
		// failed, and only the combined result clears the history.
		saved = saveSuiteDocument() && saved;
		if (saved) undoManager.discardAllEdits();
		return saved;
	}

	/**
	 * getPathForRow gives null for an index past the last visible row. JTree.scrollPathToVisible
	 * then does nothing and only the repaint happens.
	 */
	private void updateTree() {
		tree.scrollPathToVisible(tree.getPathForRow(currentTestIndex));
		tree.repaint();
	}

	/**
	 * Rerun and stop swap visibility with running, and metrics can only be opened when no run is
	 * in progress. Save, ignore and update follow whether a test is selected. The defect button is
	 * enabled only when a test is selected and the integration is active.
	 */
	private void updateButtons() {
		rerunSuiteButton.setVisible(!running);
		stopButton.setVisible(running);
		viewMetricsButton.setEnabled(!running);
		if (selectedTest != null) {
			saveButton.setEnabled(true);
			ignoreButton.setEnabled(true);
			ignoreButton.setText(selectedTest.isActive() ? ModuleCore.resources.get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.22") : ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.35"));
			updateButton.setEnabled(true);
			if (defectIntegration.isActive()) {
				defectButton.setEnabled(true);
			} 
		} else {
			saveButton.setEnabled(false);
			ignoreButton.setEnabled(false);
			updateButton.setEnabled(false);
			defectButton.setEnabled(false);
			if (defectIntegration.isActive()) {
				defectButton.setEnabled(false);
			}
		}	
	}

	/**
	 * Adds a fragment with the suite's unique id and the suiteChart view to the portal base URL,
	 * then opens it in a browser. A null suite does nothing, and any failure is logged, not
	 * thrown.
	 */
	private void viewSuite() {
		try {
			StagedSuite suite = srr.getStagedSuite();
			if (null == suite) {
				return;
			}
			String url = LisaMainPanelBase.getWebAppURL(REPORTING_PORTAL);
			url += "#id=" + suite.getUniqueId() + ";view=suiteChart";  
			StageRegressionRun.log.debug("Spawning browser for: " + url);
			ClientUtils.launchBrowser(this, url);
		} catch (Exception e) {
			StageRegressionRun.log.error(ModuleLegacy.resources.get("gui.runningtests.loadtestprob"), e);
		}
	}

	private void updateExpectedResultWithActualResult() {
		if (selectedTest == null) return;
		ExecutionResult execResult = getExecutionResult(selectedTest);
		UpdateExpectedWithActualCommand cmd = new UpdateExpectedWithActualCommand(execResult);
		cmd.execute();
		undoSupport.postEdit(cmd);
	}

	/**
	 * Returns true without writing when no test is selected or no step name was recorded.
	 * Otherwise it reloads the test case from disk and finds the first node named like the step.
	 * On its first graphical XML diff assertion it changes nothing. On its first AssertDiffEngine
	 * it applies the panel's text expression and writes the expected text into the .rsp file. The
	 * whole test case is then written back, even when no node matched.
	 */
	private boolean saveModifiedTest() {
		if (selectedTest == null) return true;
		boolean saved = true;
		try {
			TestCase testCase = TestCase.loadTestCase(TestCase.openTestCaseDoc(getSelectedTestCasePath()), null);
			ExecutionResult execResult = getExecutionResult(selectedTest);
			String stepName = execResult.getStepName();
			if (stepName == null) return true;
			// Only the first matching step and its first text diff assertion are updated
			for (Map.Entry<String,TestNode> entry : testCase.getNodes().entrySet()) {
				if (stepName.equals(entry.getValue().getName())) {
					for (Assertion assertion : entry.getValue().getAssertions()) {
						if (WSXML_HELPER2.isGraphicalXMLDiffAssertion(assertion, execResult)) {
							break;
						} else if (assertion instanceof AssertDiffEngine) {
							String expression = diffPanel.getTextExpression();
							AssertDiffEngine txtDiffAssert = (AssertDiffEngine)assertion;
							txtDiffAssert.setParam(AssertDiffEngine.getParamsArray(expression));
							execResult.setParams(expression);
							// The result of the .rsp write becomes the return value unless the
							// test case write below throws.
							saved = updateTestResponse(execResult.getStepName(), execResult.getExpected());
							break;
						}
					}
					break;
				}
			}
			try (PrintWriter writer = new PrintWriter(new File(getSelectedTestCasePath()))) {
				testCase.writeXML(writer);
				writer.flush();
			} 
		} catch (TestDefException | SAXException | IOException e) {
			StageRegressionRun.log.error("Error updating selected test with actual results", e);
			return false;
		}
		return saved;
	}

	/**
	 * Acts only on a selected test. The command keeps the execution result so that undo can
	 * restore the earlier active state.
	 */
	private void markSelectedTestAsIgnored() {
		if (selectedTest == null) return;
		IgnoreTestCommand cmd = new IgnoreTestCommand(selectedTest, getExecutionResult(selectedTest));
		cmd.execute();
		undoSupport.postEdit(cmd);
	}

	/**
	 * Returns false only when the user cancels the save prompt. Reselecting the current test
	 * returns true without a prompt. A new test discards the undo history once the user chooses
	 * save or no save. A node without a runner, such as the suite root, clears the selection. A
	 * null path changes nothing and returns true.
	 */
	private boolean doTreeSelectionChange(TreePath path) {
		if(path != null && path.getLastPathComponent() != null) {
			Object selected = path.getLastPathComponent();
			if(selected instanceof DefaultMutableTreeNode) {
				selected = ((DefaultMutableTreeNode) selected).getUserObject();
			}
			if(selected instanceof RegressionRunner) {
				RegressionRunner test = (RegressionRunner) selected;
				if (test == selectedTest) {
					return true;
				}
				if (!handleActionRequest()) {
					return false;
				}					
				selectedTest = test;
				undoManager.discardAllEdits();
			} else {
				selectedTest = null;
			}
			refreshUndoRedo();
		}
		return true;
	}

	/**
	 * Prompts only when there is something to undo or redo. Index 0 saves everything (and returns
	 * false if the save fails), 1 continues without saving, and 2 cancels and returns false.
	 * Closing the dialog returns -1, which matches none of these and continues.
	 */
	private boolean handleActionRequest() {
		boolean canContinue = true;
		if (undoManager.canRedo() || undoManager.canUndo()) {
			Object[] options = {ModuleCore.resources.get("autogen.coordinator.CVSManager.str.20"), "No", ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6")};
			int idx = JOptionPane.showOptionDialog(this, ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.38"),
					ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.39"), JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
			if (idx == 0) {
				// A failed save cancels, so the unsaved edits and their undo history stay.
				if (!saveAll()) return false;
			} else if (idx == 1) {
				// Continue without saving
			} else if (idx == 2) {
				return false;
			}
		}
		return canContinue;
	}

	/**
	 * For a TEXT result with no expected text, the text is loaded once from the .rsp file, and the
	 * value is kept on the result so later refreshes skip the disk. The last two arguments say
	 * "nothing selected" and "selected but not yet run".
	 */
	private void updateDiffViewer() {
		ExecutionResult result = getExecutionResult(selectedTest);
		if (result != null && result.getAssertionType() == ExecutionResult.AssertionType.TEXT && StrUtil.isEmpty(result.getExpected())) {
			result.setExpected(getTestExpectedResponse(result.getStepName()));
		}
		diffPanel.updateDiffViewer(result, selectedTest == null, selectedTest != null && !selectedTest.hasRun());
	}

	/**
	 * Callers need a selected test that has a result. getExecutionResult(null) returns null, and
	 * getTestPath would then be called on null.
	 */
	private String getSelectedTestCasePath() {
		ExecutionResult execResult = getExecutionResult(selectedTest);
		return execResult.getTestPath();
	}

	/**
	 * The response file is the test path with its extension replaced, so /proj/Tests/login.tst
	 * becomes /proj/Tests/login.rsp. Only the first node with the step's name gets the new return
	 * value, and the whole file is then written again. Returns false on any load, parse or write
	 * error.
	 */
	private boolean updateTestResponse(String stepName, String result) {
		try {
			TestCase testCase = TestCase.loadTestCase(TestCase.openTestCaseDoc(getSelectedTestCasePath()), null);
	    	TestCaseInfo testCaseInfo = TestCaseInfo.createTestCaseInfo(testCase);
	    	String respFile = FilenameUtils.removeExtension(getSelectedTestCasePath()) + ".rsp";
	    	testCaseInfo.loadResults(respFile);
			for (Iterator it = testCaseInfo.getNodes().iterator(); it.hasNext();) {
				TestNodeInfo nodeInfo = (TestNodeInfo) it.next();
				if (nodeInfo.getName().equals(stepName)) {
					nodeInfo.setRet(result);
					break;
				}
			}
			try (PrintWriter writer = new PrintWriter(new File(respFile))) {
		    	testCaseInfo.saveResults(writer);
		    	writer.flush();
			} 
		} catch (TestDefException | IOException | SAXException e) {
			StageRegressionRun.log.error("Error retrieving expected result for step '" + stepName + "'", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same .rsp lookup as updateTestResponse but only reads. It returns an empty string
	 * when no node matches or when loading fails, and the failure is also logged.
	 */
	private String getTestExpectedResponse(String stepName) {
		String expectedResult = "";
		try {
			TestCase testCase = TestCase.loadTestCase(TestCase.openTestCaseDoc(getSelectedTestCasePath()), null);
	    	TestCaseInfo testCaseInfo = TestCaseInfo.createTestCaseInfo(testCase);
	    	String respFile = FilenameUtils.removeExtension(getSelectedTestCasePath()) + ".rsp";
	    	testCaseInfo.loadResults(respFile);
			for (Iterator it = testCaseInfo.getNodes().iterator(); it.hasNext();) {
				TestNodeInfo nodeInfo = (TestNodeInfo) it.next();
				if (nodeInfo.getName().equals(stepName)) {
					expectedResult = (String) nodeInfo.getRet();
					break;
				}
			}
		} catch (TestDefException | IOException | SAXException e) {
			e.printStackTrace();
			StageRegressionRun.log.error("Error retrieving expected result for step '" + stepName + "'", e);
		}
		return expectedResult;
	}
	
	private ExecutionResult getExecutionResultForCurrentTest() {
		return getExecutionResult(currentTest);
	}

	/**
	 * A runner with no stored result gets one created on demand, with a warning logged. The lookup
	 * and the creation happen under the same lock, so the put in initResults and the get below see
	 * one consistent map. A null runner gives null.
	 */
	private ExecutionResult getExecutionResult(RegressionRunner rr) {
		ExecutionResult result = null;
		if (rr == null) return result;
		synchronized (execResults) {
			if (execResults.containsKey(rr.getName())) {
				result = execResults.get(rr.getName()); 
			} else {
				StageRegressionRun.log.warn("BaselineMonitor.getXmlDiffResult - diffResult not found, created new one...");
				initResults(rr);
				result = execResults.get(rr.getName());
			}
		}
		return result;
	}

	/**
	 * The first call after construction or a rerun works out the deployed project root from the
	 * suite document, and the local suite document path from that root. Every test path is then
	 * mapped to the local project with that root. The active flag is copied here so that ignore
	 * commands and saveSuiteDocument can change it.
	 */
	private void initResults(RegressionRunner rr) {
		ExecutionResult result = new ExecutionResult();
		if (StrUtil.isEmpty(remoteProjectRoot)) {
			String suiteDocument = srr.getStagedSuite().getSuiteInfo().getSuiteDocPath();
			remoteProjectRoot = ProjectManager.getProjectRoot(suiteDocument);
			localSuiteDocument = convertDeployedPathToLocal(remoteProjectRoot, suiteDocument);
		}
		String testPath = rr.getTestCase();
		result.setTestPath(convertDeployedPathToLocal(remoteProjectRoot, testPath));
		result.setActive(rr.isActive());
		synchronized (execResults) {
			execResults.put(rr.getName(), result);
		}
	}

	/**
	 * Drops as many leading characters as the root has and appends the rest to the local project
	 * path. With root /srv/Proj and file /srv/Proj/Tests/a.tst, the rest is /Tests/a.tst, which
	 * goes after the local project's absolute path. The file must lie under the root, and a
	 * shorter path throws StringIndexOutOfBoundsException. If either argument is null, the result
	 * is null.
	 */
	public static String convertDeployedPathToLocal(String remoteProjectRoot, String deployedFile) {
		if (deployedFile != null && remoteProjectRoot != null) {
			String relativePath = deployedFile.substring(remoteProjectRoot.length());
			Project localProject = LisaFrame.getLisaMainPanel().getCurrentProject();
			return localProject.getAbsoluteProjectPath() + relativePath;
		}
		return null;
	}

	private boolean saveSuiteDocument() {
		Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
		String projectRoot = project.getAbsoluteProjectPath();
		List<SuiteEntry> entries = srr.getStagedSuite().getSuiteInfo().getEntries();
		// Each entry's spec is expanded through a fresh TestExec state and turned into a local
		// path. The first result with the same test path gives its active flag, and entries with
		// no matching result keep their current flag.
		for (SuiteEntry se : entries) {
			String suiteEntryPath = TestExec.makeSimpleTestExec().parseInState(se.getSpec());
			suiteEntryPath = ProjectManager.convertPropertyStringToPath(suiteEntryPath, projectRoot);
			synchronized (execResults) {
				for (Map.Entry<String, ExecutionResult> entry : execResults.entrySet()) {
					if (suiteEntryPath.equals(entry.getValue().getTestPath())) {
						se.setActive(entry.getValue().isActive());
						break;
					}
				}
			}
		}
		// The whole suite description is written to the local suite document. Only
		// FileNotFoundException is caught, and it makes the method return false.
		try (PrintWriter writer = new PrintWriter(new File(localSuiteDocument))) {
			srr.getStagedSuite().getSuiteInfo().writeXML(writer);
			writer.flush();
		} catch (FileNotFoundException e) {
			StageRegressionRun.log.error("Error marking selected test as ignored", e);
			return false;
		}
		return true;
	}

	/**
	 * Changes made while no test is selected are ignored, so they never reach the undo history.
	 */
	private class XMLDiffOptionsPropertyChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if (selectedTest == null) return;
			WSXML_HELPER2.executeXmlDiffOptionsChangeCommand(diffPanel, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue(), undoSupport);
		}
	}

}
