/*
 * Runs a test case one node at a time on user command. It builds a TestCase from the editor's
 * TestCaseInfo XML and creates a TestExec for it. After each node it records that node's starting
 * state, ending state, events and response as a WalkThruNodeExecInfo entry in the WalkThruInfo
 * history. The left-hand list shows that history, and selecting an entry refreshes the response,
 * state and event tabs on the right. The history can be written to an XML file and read back to
 * resume a run. Calls into the run are wrapped in a push and pop of the thread-context TestExec so
 * that node code finds the active exec.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.EventColorCellRenderer;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTransBase;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RMISecurityManager;
import java.security.Policy;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Serves as its own Controller: setEditorTarget registers this instance, and makeEditor and
 * showEditor both return it, so one panel object is both the controller and the editor.
 */
public class WalkThruPanel extends CustomEditor implements TestEventListener,
		Controller, PropertyChangeListener {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

	// ~... Static Fields/Initializers
	// ..........................................................................
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.WalkThruPanel";
	/**
	 * setupTest stores this key in the new exec's state with the value "true".
	 */
	public static final String IS_RUNNING_IN_ITR = "lisa.hidden.ITR";
	/**
	 * Limits the file browser opened by getITRFileName to files with the itr extension.
	 */
	public static SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "itr" }, ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.1", new String[0]));
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.WalkThruPanel");	
	static {
		// The RMI security manager installed around each step checks the program's own code too:
		// unless a policy is given, the shipped one grants the code loaded from local files.
		if (System.getProperty("java.security.policy") == null) {
			System.setProperty("java.security.policy", WalkThruPanel.class.getResource("/com/obvelor/lisa/resources/lisa.policy").toString());
			// Refreshing makes the Policy re-read its configuration, so the policy file named just
			// above takes effect instead of one already loaded.
			Policy.getPolicy().refresh();
		}
	}
	/**
	 * One shared instance; prepAndExecNode installs it just before a node runs, and
	 * executeNextNode puts the earlier manager back in its finally block.
	 */
	private static final SecurityManager rmiSM = new RMISecurityManager();
	
	/**
	 * Resolved once when the class loads; the edition check only picks which resource key supplies
	 * the text used for dialog titles and editor names.
	 */
	static final String title;
	
	static {
		String reso; 
		if (Environment.getEdition() == 6) {
			reso = "itr.vse.title";
		} else {
			reso = "itr.title";
		}
		title = ModuleLegacy.resources.get(reso, new String[0]);
	}
	/**
	 * Property name that propertyChange matches before rebuilding the tabs for a new user.
	 */
	public static final String USER = "user";
	// ~... Instance Fields
	// .........................................................................
	private WalkThruInfo wi;
	/**
	 * Becomes true only after setupTest or resynchToFile returns without throwing inside display;
	 * after that, display resyncs instead of restarting.
	 */
	private boolean testSetUp;

	// ~... true toplevel pieces
	private JTabbedPane holderTabs;
	/**
	 * Right side: the response tab always comes first, and the state and event tabs follow when
	 * permissions allow.
	 */
	private JTabbedPane tabbedPane;
	protected NodeListPanel nl;

	// ~... The ResponseTabs
	private WalkThruPropStateTable stateTable;
	private WalkThruEventTable events;
	private ViewResultMasterPanel results;

	/**
	 * Same object as wi's TestCaseInfo; it is also passed to the results panel and to the export
	 * dialog.
	 */
	private TestCaseInfo tc;// kept from source file

	private ChangeListener tabListener;
	private ListSelectionListener selListener;

	private WalkThruPanelPrefs prefsPanel;
	/**
	 * Static, so it is shared by every panel; within this class it is only ever set to true, by
	 * reloadFromITRState.
	 */
	private static boolean reloadFromITR = false;
	/**
	 * Read-only XML viewer placed under the event table and handed to that table's constructor.
	 */
	private NetBeansEditorPanel longEvent;

	private ParametersTableModel pModel;

	private com.obvelor.lisa.editor.WatchWindowDialog wwd;

	private JSplitPane testEventsSplitPane;

	private JPanel propertiesPanel;

	private JPanel rightPanel;

	// ~... Constructors
	// .........................................................................
	public WalkThruPanel() {
		// The panel registers for security manager changes so that propertyChange can rebuild the
		// tabs when the user changes; destroy unregisters it.
		LisaSecurityManager.addPropertyChangeListener(this);
		// A fresh, empty run description; migrate can replace it with another one.
		wi = new WalkThruInfo();
	}

	// ~... Instance Methods
	// ..............................................................................

	@Override
	public void destroy() {
		// Listeners are detached before the deferred removeAll calls run, so clearing the tabs and
		// list no longer reaches the results panel through the change or selection listeners.
		ActionManager.unregisterAll(this.tabbedPane);
		if (this.tabbedPane != null){
			this.tabbedPane.removeChangeListener(this.tabListener);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WalkThruPanel.this.tabbedPane.removeAll();
				}
			});
		}
		if (this.nl != null) {
			ActionManager.unregisterAll(this.nl);
			this.nl.removeListSelectionListener(this.selListener);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					WalkThruPanel.this.nl.removeAll();
				}
			});
		}
		// Ends the live run and unstages the test before the results panel and list are destroyed.
		endTest();
		if (this.results != null) {
			this.results.destroy();
		}
		if (this.nl != null) {
			this.nl.destroy();
		}
		this.tc = null;
		if (this.wwd != null) {
			this.wwd.disposeDialog();
			this.wwd = null;
		}
		SwingMisc.forceSwingGC(null);
		super.destroy();
		LisaSecurityManager.removePropertyChangeListener(this);
	}

	/**
	 * The walk-through has no step connections, property references or property assignments of its
	 * own, so these Controller methods report nothing.
	 */
	public void gatherStepConnections(Collection<StepConnection> stepConnections) {
	}

	public Collection<?> getPropertiesReferenced() {
		return null;
	}

	public Collection<?> getPropertiesSet() {
		return null;
	}

	public WalkThruPanelPrefs getPrefsPanel() {
		return this.prefsPanel;
	}

	public ParametersTableModel getPModel() {
		return this.pModel;
	}

	public void setPModel(ParametersTableModel model) {
		this.pModel = model;
	}

	public WatchWindowDialog getWwd() {
		return this.wwd;
	}

	public void setWwd(WatchWindowDialog wwd) {
		this.wwd = wwd;
	}

	/**
	 * Rebuilds the entire UI from scratch and is called at the end of setupTest and
	 * reloadFromITRState, after wi holds the history to show. Any earlier node list and results
	 * panel are destroyed before being replaced, so repeated restarts do not pile up old views.
	 */
	void init() {
		if (cat.isDebugEnabled()){
			cat.debug("init() entered");
		}
		removeAll();
		setLayout(new BorderLayout(0, 0));
		// ~... split pane
		JSplitPane jsp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		JPanel left;

		// tests
		if (this.nl != null) {
			this.nl.destroy();
		}
		this.nl = new NodeListPanel(this);
		left = this.nl;
		this.rightPanel = new JPanel(new BorderLayout());

		// ~... Tabbed Results Pane
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// On every tab switch, passes the title of the newly selected tab to the results panel so
		// it can clean up its view.
		this.tabListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (WalkThruPanel.this.results != null) {
					WalkThruPanel.this.results
							.cleanUpViewFromITRTabSwitch(WalkThruPanel.this.tabbedPane
									.getTitleAt(WalkThruPanel.this.tabbedPane
											.getSelectedIndex()));
				}
			}
		};

		this.tabbedPane.addChangeListener(this.tabListener);

		// Does the same cleanup as the tab listener, but when the history selection changes.
		this.selListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				WalkThruPanel.this.results
						.cleanUpViewFromITRTabSwitch(WalkThruPanel.this.tabbedPane
								.getTitleAt(WalkThruPanel.this.tabbedPane
										.getSelectedIndex()));
			}
		};

		this.nl.addListSelectionListener(this.selListener);

		// ~... Response Panel
		if (this.results != null) {
			this.results.destroy();
		}
		this.results = new ViewResultMasterPanel(false, false);
		// The results panel gets the same TestCaseInfo the panel edits, so it shows data from that
		// test case.
		this.results.setTC(this.tc);
		this.tabbedPane.addTab(
				ModuleLegacy.resources.get("itr.response.tab", new String[0]),
				this.results);

		// ~... Initial State Panel
		JScrollPane jc = new JScrollPane(
				this.stateTable = new WalkThruPropStateTable(this));
		PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(),
				ModuleLegacy.resources.get("itr.initstatepopout.title",
						new String[0]), this.stateTable, true, false,
				LisaPrefs.getLisaPrefsObj(), true, 80);

		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));

		JButton btnExport = createPropertiesExportButton();
		buttons.add(btnExport);

		this.propertiesPanel = new JPanel(new BorderLayout());
		this.propertiesPanel.add(jc, BorderLayout.CENTER);
		this.propertiesPanel.add(buttons, BorderLayout.SOUTH);

		// The state tab is added only for users allowed to view properties; updatePanel runs the
		// same check again and reuses the propertiesPanel built here.
		boolean hasViewITRPropertiesPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_PROPERTIES, false);
		if (hasViewITRPropertiesPermission) {
			this.tabbedPane.addTab(ModuleLegacy.resources.get(
					"itr.initState.tab", new String[0]), this.propertiesPanel);
		}

		// ~... Events tab
		this.longEvent = new NetBeansEditorPanel(EditorType.XML);

		// Events can be viewed here but not changed.
		this.longEvent.setEditable(false);

		JPanel sourceHolder = new JPanel(new BorderLayout());
		sourceHolder.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.4", new String[0])), "North");
		sourceHolder.add(this.longEvent, "Center");
		jc = new JScrollPane(this.events = new WalkThruEventTable(
				this.longEvent));
		PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(),
				ModuleLegacy.resources.get("itr.eventspopout.title",
						new String[0]), this.events, true, false,
				LisaPrefs.getLisaPrefsObj(), true, 80);

		EventColorCellRenderer.installInTable(this.events.getModel(), this.events);
		this.testEventsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jc, sourceHolder);

		// Gives 60% of any extra height to the event table and 40% to the XML viewer below it.
		this.testEventsSplitPane.setResizeWeight(0.6);
		// The events tab follows the same permission rule as the state tab above.
		boolean hasViewITRTestEventsPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_TEST_EVENTS, false);
		if (hasViewITRTestEventsPermission) {
			this.tabbedPane.addTab(ModuleLegacy.resources.get("itr.events.tab", new String[0]), this.testEventsSplitPane);
		}
		this.rightPanel.add(this.tabbedPane, "Center");
		
		// ~... Left tabs
		this.holderTabs = new JTabbedPane(3);
		this.holderTabs.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		this.holderTabs.add(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.0", new String[0]), left);

		this.prefsPanel = new WalkThruPanelPrefs();
		this.holderTabs.add(ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.5", new String[0]), this.prefsPanel);

		jsp1.add(this.holderTabs);
		jsp1.add(this.rightPanel);

		add(jsp1, "Center");

		SwingMisc.repaintContainer(this);
		// Filling and selecting the list is queued on the event thread so it runs after the new
		// components are added.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				WalkThruPanel.this.nl.updateList();
				WalkThruPanel.this.nl.selectLast();
			}
		});
		SwingMisc.repaintContainer(this);

		// reset dlg if there
		com.obvelor.lisa.editor.WatchWindowDialog.reset();
	}

	/**
	 * The export button opens a dialog with the state table's current rows and the test case,
	 * using the main frame as the dialog's owner.
	 */
	private JButton createPropertiesExportButton() {
		JButton btnExport = ButtonManager.makeIconButton(ModuleLegacy.resources.get("itr.prop-export.tt", new String[0]), ModuleLegacy.resources.getIcon("icon.tctree.filters", new Object[0]), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExportPropertiesDlg.showExportPropertyDlg(WalkThruPanel.this.stateTable.getOurData(), WalkThruPanel.this.tc, LisaFrame.getMe());
			}
		});
		return btnExport;
	}

	/**
	 * Returns an empty string, not null, before makeTestCase has built a test.
	 */
	public String getTestName() {
		if (this.wi.getTest() == null){
			return "";
		}
		return this.wi.getTest().getName();
	}

	/**
	 * The menu listeners are static nested classes, so they hold no hidden reference to the panel;
	 * the panel arrives as the target set through setTarget and is cast back on each action.
	 */
	private static class NextNode extends SoftRefActionListener {
		public void actionPerformed(Object target, ActionEvent e) {
			WalkThruPanel wp = (WalkThruPanel) target;
			wp.executeNextNode();
		}
	}

	/**
	 * Reload keeps the current run and state and only picks up edits to the test case; failures
	 * are shown in a dialog, not thrown.
	 */
	private static class Reload extends SoftRefActionListener {
		public void actionPerformed(Object target, ActionEvent e) {
			WalkThruPanel wp = (WalkThruPanel) target;
			try {
				wp.resynchToFile();
			} catch (Exception ex) {
				LisaGuiPanel.errorMsg(wp, WalkThruPanel.title, ModuleLegacy.resources.get("itr.reloadFailed.error", new String[0]), ex);
			}
		}
	}

	/**
	 * Does nothing if focus is not a valid tab index; for example, with two tabs, focus 2 is
	 * ignored.
	 */
	public void setTabFocus(int focus) {
		if (this.holderTabs.getComponentCount() > focus) {
			this.prefsPanel.setSliderValue(1);
			this.holderTabs.setSelectedIndex(focus);
		}
	}

	/**
	 * Restart throws away the current run and history through setupTest; errors use the same
	 * dialog message as Reload.
	 */
	private static class Restart extends SoftRefActionListener {
		public void actionPerformed(Object target, ActionEvent e) {
			WalkThruPanel wp = (WalkThruPanel) target;
			try {
				wp.setupTest();
			} catch (Exception ex) {
				LisaGuiPanel.errorMsg(wp, WalkThruPanel.title, ModuleLegacy.resources.get("itr.reloadFailed.error", new String[0]), ex);
			}
		}
	}

	private static class OpenITR extends SoftRefActionListener {
		public void actionPerformed(Object target, ActionEvent e) {
			WalkThruPanel wp = (WalkThruPanel) target;
			wp.openState();
		}
	}

	/**
	 * With as set to true, save always asks for a file; with false, it asks only when no file has
	 * been chosen yet.
	 */
	private static class Save extends SoftRefActionListener {
		private boolean as;

		public Save(boolean as) {
			this.as = as;
		}

		public void actionPerformed(Object target, ActionEvent e) {
			WalkThruPanel wp = (WalkThruPanel) target;
			wp.save(this.as);
		}
	}

	/**
	 * Builds the Commands menu: next node with Ctrl+Shift+N, reload, restart, a separator, then
	 * load and save. Each item gets its own listener instance aimed at this panel.
	 */
	public void add2CommandsMenu(JMenu commandsMenu) {
		JMenuItem nextNodeMenu = new JMenuItem(ModuleLegacy.resources.get(
				"itr.comm.nextNode", new String[0]));
		JMenuItem restartMenu = new JMenuItem(ModuleLegacy.resources.get(
				"itr.comm.restart", new String[0]));
		JMenuItem reloadMenu = new JMenuItem(ModuleLegacy.resources.get(
				"itr.comm.reload", new String[0]));
		JMenuItem save = new JMenuItem(ModuleLegacy.resources.get(
				"itr.comm.savestate", new String[0]));
		JMenuItem load = new JMenuItem(ModuleLegacy.resources.get(
				"itr.comm.load", new String[0]));

		JMenuItem mi;

		mi = nextNodeMenu;
		mi.setEnabled(true);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.SHIFT_MASK
				| InputEvent.CTRL_MASK));
		commandsMenu.add(mi);
		NextNode nn = new NextNode();
		nn.setTarget(this);
		mi.addActionListener(nn);

		commandsMenu.add(reloadMenu);
		Reload re = new Reload();
		re.setTarget(this);
		reloadMenu.addActionListener(re);
		commandsMenu.add(restartMenu);
		Restart res = new Restart();
		res.setTarget(this);
		restartMenu.addActionListener(res);
		commandsMenu.addSeparator();

		commandsMenu.add(load);
		OpenITR op = new OpenITR();
		op.setTarget(this);
		load.addActionListener(op);

		commandsMenu.add(save);
		Save sav = new Save(false);
		sav.setTarget(this);
		save.addActionListener(sav);

		Save sas = new Save(true);
		sas.setTarget(this);

	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.itr", new String[0]);
	}

	public Intersections getIntersections() {
		return null;
	}

	/**
	 * Stores the test case both on the panel and in wi, since makeTestCase and resynchToFile read
	 * it from wi.
	 */
	public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
		this.tc = tc;
		this.wi.setTc(tc);

		setController(this);
	}

	public TestNodeInfo getTestNode() {
		return null;
	}

	/**
	 * Replaces the whole run description; an object that is not a WalkThruInfo causes a
	 * ClassCastException.
	 */
	public void migrate(Object obj) {
		this.wi = (WalkThruInfo) obj;
	}

	public void setType(String type) {
	}

	/**
	 * Each call makes a new panel that is already targeted at the given test case; node is passed
	 * along, and setEditorTarget does not use it.
	 */
	static class Factory implements ControllerFactory {
		public Controller makeNewOne(Component owner, TestCaseInfo tc,
				TestNodeInfo node) throws LisaException {
			WalkThruPanel c = new WalkThruPanel();
			c.setEditorTarget(tc, node);
			return c;
		}
	}

	private static Factory factory;

	/**
	 * Creates the factory on first use and keeps it in a static field shared by all panels.
	 */
	public ControllerFactory getControllerFactory() {
		if (factory != null){
			return factory;
		}
		factory = new Factory();
		return factory;
	}

	public void writeXML(PrintWriter pw) {
	}

	public WalkThruInfo getWalkThruInfo() {
		return this.wi;
	}

	public String getEditorName() {
		return title;
	}

	public String getDisplayName() {
		return title;
	}

	public boolean isRenamingAllowed() {
		return false;
	}

	public String getElementName() {
		return "";
	}

	public void renameElement(String newName) {
	}

	public CustomEditor makeEditor() {
		return this;
	}

	public CustomEditor showEditor() {
		display();
		return this;
	}

	public boolean hasChanged() {
		return false;
	}

	/**
	 * Always returns null, so isInInvalidState is always false; it also clears lastErrorMessage.
	 */
	public String isEditorValid() {
		this.lastErrorMessage = null;
		return null;
	}

	public boolean isInInvalidState() {
		return (isEditorValid() != null);
	}

	public void save() {

	}

	public boolean confirmDelete() {
		// currently we are destroying the itr on any close
		destroy();
		return true;
	}

	public void objectDeleted() {
	}

	/**
	 * The first display builds the test and the exec; later displays only resync to edits, so the
	 * run's state and history are kept.
	 */
	public void display() {
		try {
			if (this.testSetUp){
				resynchToFile();
			}else{
				setupTest();
			}
			this.testSetUp = true;
		} catch (TestRunException tre) {
			LisaGuiPanel.errorMsg(this, title,
					ModuleLegacy.resources.get("editor.walkthru.badstartMsg",
							new String[0])
							+ ": " + tre.getMessage(), tre);
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, title,
					ModuleLegacy.resources.get("editor.walkthru.baddisplayMsg",
							new String[0])
							+ ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * A negative index, meaning no selection, clears all three views. Otherwise the index is a
	 * position in the history; for example, index 2 shows the third entry's ending and starting
	 * state, its events, and the entry itself as the response.
	 */
	public void setSelectedNode(int index) {
		if (index < 0) {
			this.stateTable.refresh(null, null, false);
			this.events.refresh(null);
			this.results.refresh(null);
		} else {
			WalkThruNodeExecInfo nei = this.wi
					.getNodeExecHistory().elementAt(index);
			this.stateTable.refresh(nei.postState, nei.initState, false);
			this.events.refresh(nei.events);
			this.results.refresh(nei);
		}
	}

	/**
	 * Rebuilds the TestCase only when the editor's XML differs from the text the current test was
	 * built from. Either way it points the live exec at wi's current test, so edits take effect
	 * while the run state stays, and then refreshes the list's next-node choices.
	 */
	public void resynchToFile() throws Exception {
		String xml = this.wi.getTc().getTestCaseXML();
		if (!xml.equals(StrUtil.safeString(this.wi.getTcXML()))) {// need to recompute
			makeTestCase();
		}
		this.wi.getTs().setTestCase(this.wi.getTest());// reload/resynch to the
														// test
		this.nl.refreshChangeNodeCombo();
	}

	/**
	 * Full restart. It ends the old run, builds a fresh test and exec, starts the test, resets the
	 * history and adds the first pending entry, then rebuilds the UI.
	 */
	public void setupTest() throws Exception {
		// out with the old
		if (this.wi.getTs() != null) {
			TestExec ts = this.wi.getTs();
			try {
				TestExecHelper.pushCurrentThreadContextTestExec(ts);
				// A run already marked to stop soon is not ended a second time.
				if (!ts.isStopSoon()){
					endTest();
				}
			}finally {
				TestExecHelper.popCurrentThreadContextTestExec();
			}
		}

		// For example, 26 nodes are built under a processing dialog, while 25 or fewer are built
		// directly on the calling thread.
		if (this.tc.getNodes().size() > 25){// this is a magic number... if big,
											// do processing dlg
			makeTestCaseWait();
		}else{
			makeTestCase();
		}
		// in with the new
		TestExec ts = new TestExec(this.wi.getTest(), this.wi.getRun(), null,
				0, 0);
		// put this in these here state values
		ts.setStateObject(IS_RUNNING_IN_ITR, "true");
		try {
			TestExecHelper.pushCurrentThreadContextTestExec(ts);
			this.wi.setTs(ts);

			// The listener is added before startupTest, so this panel gets every event the run
			// raises.
			ts.getTestEventMgr().addListener(this, TestEvent.noFilter);
			try {
				ts.startupTest();
			} catch (TestRunException tre) {
				// A startup failure is reported, but setup still goes on to reset the history and
				// rebuild the UI.
				LisaGuiPanel
						.errorMsg(this, title, ModuleLegacy.resources.get(
								"editor.walkthru.badstartMsg", new String[0])
								+ ": " + tre.getMessage(), tre);
			}
			this.wi.setNodeExecHistory(new Vector<WalkThruNodeExecInfo>());
			createNodeExec();
			init();
		}finally {
			TestExecHelper.popCurrentThreadContextTestExec();
		}
	}

	/**
	 * Runs makeTestCase under a processing dialog. Any failure, including cancelling the dialog,
	 * becomes an info message and the method returns normally, so setupTest goes on with whatever
	 * test wi holds.
	 */
	private void makeTestCaseWait() {
		try {
			LisaGuiPanel.doProcessingDialog(title, this, "",
					new ProcessingCallback() {
						public void doCallback(Object o) throws Throwable {
							WalkThruPanel.this.makeTestCase();
						}
					});
		} catch (Throwable e) {
			LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get(
					"itr.load.error.msg", new String[0]));
		}
	}

	private void makeTestCase() throws Exception {
		// reconstitute XML
		String xml = this.wi.getTc().getTestCaseXML();
		TestCase test = this.wi.getTc().makeTestCase(xml);
		// The XML is cached next to the test so that resynchToFile can tell whether the editor has
		// changed since.
		this.wi.setTcXML(xml);
		test.prepareToStage();
		test.prepare();
		this.wi.setTest(test);
		// Thinking is turned off and the pathfinder version is zeroed here; prepAndExecNode sets
		// the version from preferences before each node.
		test.setThinking(0);
		test.setPathfinderVersion(0);
	}

	/**
	 * Called after readITRState to resume a saved run with a new exec on the current test. The
	 * last history entry decides where to resume.
	 */
	public void reloadFromITRState() {
		cat.debug("reloadFromITRState() - enter");

		TestExec ts = new TestExec(this.wi.getTest(), this.wi.getRun(), null, 0, 0);
		try {
			TestExecHelper.pushCurrentThreadContextTestExec(ts);
			this.wi.setTs(ts);
			ts.getTestEventMgr().addListener(this, TestEvent.noFilter);
			cat.debug("reloadFromITRState() - getNodeExecHistory");
			List<?> nodeExecHistory = this.wi.getNodeExecHistory();
			if (nodeExecHistory.size()>0){
				WalkThruNodeExecInfo ne = (WalkThruNodeExecInfo) nodeExecHistory.get(nodeExecHistory.size()-1);
				// A finished last entry means its ending state is restored, the run starts over at
				// the root node, and a new pending entry is added. An unfinished one restores its
				// starting state and waits at that node, and it stays the current entry that
				// readITRState chose.
				if (ne.executedYet) {
					ts.setStateValues(ne.postState, false);
					ts.setNextNode(this.wi.getTest().getRootNode());
					createNodeExec();
				}else{
					ts.setStateValues(ne.initState, false);
					ts.setNextNode(ne.node.getName());
				}
			}
			setReloadFromITR(true);
			cat.debug("reloadFromITRState() - init");
			init();
		}finally{
			TestExecHelper.popCurrentThreadContextTestExec();
		}
	}

	/**
	 * Does nothing when the exec has no next node or that name is not in the test. Otherwise it
	 * snapshots the exec's state into a new pending entry, makes it current, and appends it, so
	 * the history ends with the node about to run.
	 */
	void createNodeExec() {
		String node = this.wi.getTs().getNextNode();
		if (node == null){
			return;
		}
		if (this.wi.getTest().getNode(node) == null) {
			return;
		}
		WalkThruNodeExecInfo cNodeExecInfo = new WalkThruNodeExecInfo();
		this.wi.setcNodeExecInfo(cNodeExecInfo);
		cNodeExecInfo.wi = this.wi;
		cNodeExecInfo.node = this.wi.getTest().getNode(node);
		cNodeExecInfo.initState = this.wi.getTs().getAllState();
		cNodeExecInfo.executedYet = false;
		this.wi.getNodeExecHistory().add(cNodeExecInfo);
	}

	/**
	 * Redirects the run to another node. If the current entry has not run yet, it is removed
	 * first, so the history never holds two pending entries. For example, with A done and B
	 * pending, choosing C leaves A done and C pending.
	 */
	void changeNextNode(String node) {
		try {
			TestExecHelper.pushCurrentThreadContextTestExec(this.wi.getTs());
			WalkThruNodeExecInfo cNodeExecInfo = this.wi.getcNodeExecInfo();
			if ((cNodeExecInfo != null) && (!cNodeExecInfo.executedYet)) {
				// we havent executed the current return so remove it from the
				// list
				this.wi.getNodeExecHistory().remove(cNodeExecInfo);
			}
			this.wi.getTs().setNextNode(node);
			createNodeExec();
		}finally{
			TestExecHelper.popCurrentThreadContextTestExec();
		}
	}

	/**
	 * Completes the current entry after its node has run: it marks the entry as run, stores the
	 * path data, the response and its charset (empty strings when there is none), and the exec's
	 * ending state. prepAndExecNode calls it from a finally block, so a node that threw is still
	 * recorded.
	 */
	void finishNodeExec() throws TestRunException {
		WalkThruNodeExecInfo cNodeExecInfo = this.wi.getcNodeExecInfo();
		TestExec ts = this.wi.getTs();
		try{
			TestExecHelper.pushCurrentThreadContextTestExec(ts);
			cNodeExecInfo.pathfinderStamp = PathfinderSupport.getLastPathHolder(ts, cNodeExecInfo.node);
			cNodeExecInfo.executedYet = true;
			if (ts.getLastResponse() == null) {
				cNodeExecInfo.resultCharset = "";
				cNodeExecInfo.result = "";
			} else {
				cNodeExecInfo.resultCharset = ts.getLastResponseCharset();
				cNodeExecInfo.result = ts.getLastResponse();
			}
			cNodeExecInfo.postState = ts.getAllState();
	
			// now store the parsed response
			TestNode tn = cNodeExecInfo.node;
			// Only nodes that are URLTransBase get parsedURL, set to an empty string when no
			// transaction or URL is available.
			if (tn != null && tn instanceof URLTransBase) {
				CommTrans ct = CommTrans.getCommTrans(ts, false);
				if ((ct != null) && (ct.getThisURL() != null)) {
					cNodeExecInfo.parsedURL = ct.getThisURL().toString();
				} else {
					cNodeExecInfo.parsedURL = "";
				}
			}
		}finally {
			TestExecHelper.popCurrentThreadContextTestExec();
		}
	}

	/**
	 * Overwrites the selected entry's starting state with the exec's current state and redraws it
	 * later on the event thread. It relies on list rows lining up with history positions.
	 */
	void refreshInitStateChange() {
		int index = this.nl.nodeList.getSelectedIndex();
		if (index < 0)
		{
			return;
		}
		WalkThruNodeExecInfo nei = this.wi
				.getNodeExecHistory().get(index);
		nei.initState = this.wi.getTs().getAllState();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				WalkThruPanel.this.setSelectedNode(index);
			}
		});
	}

	/**
	 * Events go to the current entry; events that arrive before any entry exists are dropped.
	 */
	public void testEvent(TestEvent e) {
		if (this.wi.getcNodeExecInfo() != null){
			this.wi.getcNodeExecInfo().events.add(e);
		}
	}

	/**
	 * Returns null when the run can go on; otherwise it returns a message saying there is no next
	 * node or that the named node is not in the test.
	 */
	String checkNextNode(TestExec ts) {
		String nd = ts.getNextNode();
		if (nd == null){
			return ModuleLegacy.resources.get("itr.noNextNode", new String[0]);
		}else {
			TestCase tc = ts.getTestCase();
			TestNode tn = tc.getNode(nd);
			if (tn == null){
				return ModuleLegacy.resources.get("itr.noNodeNamed.1arg",	new String[] { nd });
			}
		}
		return null;
	}

	/**
	 * Written by prepAndExecNode from the test's result and read afterwards by executeNextNode to
	 * decide whether to add a new pending entry.
	 */
	private boolean moreNodes = false;
	@NonNls
	public static final String ITRRUNTAGNAME = "ITRRun";
	private String lastErrorMessage;

	/**
	 * Runs one node under a processing dialog, then updates the list and, in auto-run mode,
	 * schedules or starts the next node. The security manager is saved first because
	 * prepAndExecNode swaps in rmiSM, and the finally block below puts it back.
	 */
	void executeNextNode() {
		cat.debug("(executeNextNode) enter");
		
		SecurityManager sm = System.getSecurityManager();
		TestCase test = this.wi.getTest();
		boolean stopAuto = false;
		TestExec ts = this.wi.getTs();
		try{
			TestExecHelper.pushCurrentThreadContextTestExec(ts);
			// disable these bits of info if the user has toggled them off
			// in the prefs panel and allow them if toggled on,

			if (!this.prefsPanel.isShowCallResultOn()) {
				// Each preference switch sets a state value to true when that information is off
				// and removes it when it is on, so the exec sees the user's current choice before
				// every node.
				ts.setStateValue(TestEvent.eventNames[28], "true");
			} else {
				ts.removeState(TestEvent.eventNames[28]);
			}

			if (!this.prefsPanel.isShowNodeResponseEventsOn()) {
				ts.setStateValue(TestEvent.eventNames[17], "true");
			} else {
				ts.removeState(TestEvent.eventNames[17]);
			}
	
			// The watch window is updated before the node runs and again in the outer finally
			// block.
			WatchWindowDialog.updateState(ts);
	
			try {
				String msg;
				if ((msg = checkNextNode(ts)) != null) {
					this.nl.setAutoRunButtonStatus();
					LisaGuiPanel.infoMsg(this, title, msg);
					return;
				}
	
				LisaGuiPanel.doProcessingDialog(title, this,
						ModuleLegacy.resources
								.get("itr.execNode.prog", new String[0]),
						new ProcessingCallback() {
							public void doCallback(Object o)
									throws TestRunException {
								prepAndExecNode(test, ts);
							}
						}, true);
				// Checked again after running: with no valid next node left, auto-run stops, the
				// user is told the test is complete, and the run is ended.
				if (checkNextNode(ts) != null) {
					stopAuto = true;
					this.nl.setAutoRunButtonStatus();
					LisaGuiPanel.infoMsg(this, getDisplayName(),	ModuleLegacy.resources.get(
						"editor.walkthru.testcompleteMsg", new String[0]));
					endTest();
				}
				// Adds the next pending entry only when the test reported more nodes.
				if (this.moreNodes){
					createNodeExec();
				}
				this.nl.updateList();
				this.nl.selectLast();
				this.nl.moveList();
				if (this.nl.isAutoRun()) {
					if (!stopAuto) {
						// wait a bit before the next node so that the GUI can update
						try {
							int think = this.prefsPanel.getAutoDelayPace();
							cat.debug("AutoDelay pace = " + think);
							// With a delay of 1 or more, the next node is scheduled as a one-shot
							// callback on the Swing thread. With 0 or less, executeNextNode calls
							// itself at once, adding one stack frame per node.
							if (think >= 1) {
								// Don't block the Swing thread, yet run code on
								// swing thread. This behaves like the javax.swing.Timer
								Pulse.addOneTimerSwing(think,
										new PulseCallback() {
											public void pulse() {
												// Auto-run is checked again when the delay ends, so
												// turning it off during the wait cancels the next
												// node.
												if (WalkThruPanel.this.nl
														.isAutoRun()){
													WalkThruPanel.this.executeNextNode();
												}
											}
										});
							} else {
								if (this.nl.isAutoRun()){
									executeNextNode();
								}
							}
						} catch (Exception te) {
							cat.debug(
									"Failure in sleeping thread for auto ITR run",
									te);
						}
					} else {
						this.nl.setAutoRunButtonStatus();
					}
				}
			} catch (ProcessingDialogCancelledException pdce) {
				this.nl.setAutoRunButtonStatus();
				if (this.prefsPanel.isAutoCleanupAutoOn()) {
					endTest();
					LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources
							.get("itr.autoEnd.msg", new String[0]));
				}else{
					LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources
							.get("itr.nodeExecCancel.msg", new String[0]));
				}
			} catch (Throwable ex) {
				String msg = ModuleLegacy.resources.get(
						"itr.execNode.errorex", new String[0])
						+ " " + ex.getMessage();
				LisaGuiPanel.errorMsg(this, title, msg, ex);
			} finally {
				// Puts back the security manager that was in place before the node replaced it
				// with rmiSM.
				System.setSecurityManager(sm);
			}
		}finally{
			WatchWindowDialog.updateState(ts);
			TestExecHelper.popCurrentThreadContextTestExec();
		}
	}

	/**
	 * The body of the processing-dialog callback. It marks the thread as an ITR thread, sets the
	 * context class loader and the chosen pathfinder version, and installs rmiSM just before the
	 * node runs. finishNodeExec then records the outcome whether or not the node threw, and the
	 * ITR thread property is removed after that.
	 */
	private void prepAndExecNode(TestCase test, TestExec ts) throws TestRunException {
		cat.debug("(prepAndExecNode) enter");
		try{
			try{
				TestExecHelper.pushCurrentThreadContextTestExec(ts);
				Environment.setThreadProperty("ITR", true);
				Environment.setCurrentThreadContextClassLoader();
		
				test.setPathfinderVersion(this.prefsPanel
					.getPathfinderVersion());
				System.setSecurityManager(rmiSM);
				this.moreNodes = test.executeNextNode(ts);
			}finally {
				TestExecHelper.popCurrentThreadContextTestExec();
			}
		}finally {
			finishNodeExec();
			Environment.removeThreadProperty("ITR");
		}
	}

	/**
	 * Ends the live exec, if any, and unstages the test so that staged resources are released.
	 */
	void endTest() {
		TestExec ts = this.wi.getTs();
		try {
			if (ts != null) {
				TestExecHelper.pushCurrentThreadContextTestExec(ts);
				ts.endTest();
			}
			if (this.wi.getTest() != null){
				this.wi.getTest().prepareToUnStage();
			}
		}finally {
			TestExecHelper.popCurrentThreadContextTestExec();
		}
	}

	/**
	 * Asks for a file when none has been chosen or when as is true, and returns false if the user
	 * cancels. Otherwise it writes the history to the chosen file and logs the path.
	 */
	public boolean save(boolean as) {
		try {
			if (StrUtil.isEmpty(this.wi.getItrDocFile())
					|| as) {
				String title = null;
				if (as) {
					title = ModuleLegacy.resources.get(
							"itr.comm.savestateAs", new String[0]);
				} else {
					title = ModuleLegacy.resources.get(
							"itr.comm.savestate", new String[0]);
				}
				if (!getITRFileName(title, ModuleLegacy.resources.get(
						"editor.walkthru.saveitrmsg", new String[0]), false)) {
					return false;
				}
			}
			writeITRState(this.wi.getItrDocFile());
			cat.info(ModuleLegacy.resources.get("editor.walkthru.savedto",
					new String[0])
					+ " " + this.wi.getItrDocFile());
			return true;
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("editor.walkthru.badsave",
					new String[0])
					+ " " + ex.toString();
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get(
					"editor.walkthru.badsaveMsg", new String[0]), msg);
			return false;
		}
	}

	/**
	 * Lets the user pick a file, reads its history, and resumes from it. readITRState first
	 * replaces the history with an empty one, so a failed read leaves an empty history for
	 * reloadFromITRState.
	 */
	public boolean openState() {
		if (!getITRFileName(ModuleLegacy.resources.get(
				"editor.walkthru.openstate", new String[0]),
				ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.6", new String[0]), true)) {
			return false;
		}
		readITRState(this.wi.getItrDocFile());

		cat.info(ModuleLegacy.resources.get("editor.walkthru.readfrom",
				new String[0])
				+ " " + this.wi.getItrDocFile());
		reloadFromITRState();
		return true;
	}

	/**
	 * An empty choice returns false and keeps the old path. Otherwise the path is stored in wi,
	 * where later saves without as reuse it.
	 */
	public boolean getITRFileName(String title, String help, boolean open) {
		String itrDocFile = BrowseForStreamButton.doBrowserDialog(StreamHelp.TYPE_FILE, open,
				title, this.wi.getItrDocFile(),
				fileFilter, this);

		if (StrUtil.isEmpty(itrDocFile)) {
			return false;
		}
		this.wi.setItrDocFile(itrDocFile);
		return true;
	}

	/**
	 * Writes an XML header, then an ITRRun element holding every history entry; failures are shown
	 * in a dialog, not thrown.
	 */
	private void writeITRState(String itrDocFile) {
		try {
			StreamHelp.FileWriter fw = new StreamHelp.FileWriter(itrDocFile, false, null);
			XMLUtils.streamXMLHeader(fw.getPW());

			XMLUtils.streamOpenTag(fw.getPW(), ITRRUNTAGNAME);
			WalkThruNodeExecInfo.writeAll(fw.getPW(), this.wi
					.getNodeExecHistory());
			XMLUtils.streamCloseTag(fw.getPW(), ITRRUNTAGNAME);
			fw.close();
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(
					this,
					title,
					ModuleLegacy.resources.get(
							"editor.walkthru.badwriteMsg", new String[0])
							+ " " + ex.getMessage(), ex);
		}
	}

	/**
	 * The new, empty history is put in place before reading. After a successful read, the last
	 * entry becomes the current one, which reloadFromITRState and changeNextNode rely on; an empty
	 * file leaves no current entry.
	 */
	private void readITRState(String itrDocFile) {
		Vector<WalkThruNodeExecInfo> nodeExecHistory = new Vector<WalkThruNodeExecInfo>();
		this.wi.setNodeExecHistory(nodeExecHistory);

		try {
			try (InputStream is = StreamHelp.fileOpener(itrDocFile)) {
				Document doc = XMLUtils.openXMLDoc(is);

				List<WalkThruNodeExecInfo> add = WalkThruNodeExecInfo.readAll(this.wi, doc
						.getDocumentElement());

				nodeExecHistory.addAll(add);

				this.wi.setcNodeExecInfo(null);
				if (nodeExecHistory.size() > 0){
					this.wi.setcNodeExecInfo(nodeExecHistory
							.elementAt(nodeExecHistory.size() - 1));
				}
			}
		} catch (Throwable tw) {
			LisaGuiPanel.errorMsg(
					this,
					title,
					ModuleLegacy.resources.get(
							"editor.walkthru.badreadMsg", new String[0])
							+ " " + tw.getMessage(), tw);
		}
	}

	/**
	 * Nothing in this class sets it to anything but null.
	 */
	public String getLastErrorMessage() {
		return this.lastErrorMessage;
	}

	public static boolean isReloadFromITR() {
		return reloadFromITR;
	}

	public static void setReloadFromITR(boolean reloadFromITR) {
		WalkThruPanel.reloadFromITR = reloadFromITR;
	}

	/**
	 * Keeps tab 0, the response tab, and removes the others from the end backwards so the
	 * remaining indices stay valid; with three tabs, index 2 is removed and then index 1. The
	 * state and event tabs are then added back according to the current user's permissions.
	 */
	private void updatePanel() {
		// Delete all tabs except for the first
		for (int i = this.tabbedPane.getTabCount() - 1; i >= 1; i--) {
			this.tabbedPane.removeTabAt(i);
		}

		// Now add each of the two tabs based on permissions.
		boolean hasViewITRPropertiesPermission = LisaSecurityManager
				.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_PROPERTIES, false);
		if (hasViewITRPropertiesPermission) {
			this.tabbedPane.addTab(ModuleLegacy.resources.get(
					"itr.initState.tab", new String[0]), this.propertiesPanel);
		}
		boolean hasViewITRTestEventsPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_TEST_EVENTS, false);
		if (hasViewITRTestEventsPermission) {
			this.tabbedPane.addTab(ModuleLegacy.resources.get("itr.events.tab", new String[0]), this.testEventsSplitPane);
		}
		this.rightPanel.revalidate();
		this.rightPanel.repaint();
	}

	/**
	 * Reacts only to "user" changes whose source is the LisaSecurityManager class itself, and
	 * rebuilds the tabs on the event thread.
	 */
	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		if (propertyChangeEvent != null
				&& LisaSecurityManager.class == propertyChangeEvent.getSource()
				&& USER.equals(propertyChangeEvent.getPropertyName())) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updatePanel();
				}
			});
		}
	}
}
