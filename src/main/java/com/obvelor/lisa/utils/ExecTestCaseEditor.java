/*
 * Provides the Swing editor for a step that runs another test case. On the first call, display()
 * builds the widgets, then copies the step's settings into them and loads the chosen test case.
 * refreshSubTest() lists that test's nodes in ordinal order in the start-node dropdown and warns
 * once if the test appears to call the file being edited. refreshParams() walks the sub-test's
 * nodes from the start node and adds a parameter for each property the nodes read but nothing
 * sets. save() writes the widget state back to the step, and refreshParams() relies on it before
 * reading the step.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.ListDropdown;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves as the editor panel, the label source for the node dropdown (makeLE) and the comparator
 * that sorts sub-test nodes for that dropdown.
 */
public class ExecTestCaseEditor extends CustomEditor implements NodeDropdownCallback, Comparator {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.utils.ExecTestCaseEditor";
	protected static Log cat = LogFactory.getLog(CLASS);
	public static final String NAME = ExecTestCaseController.NAME;

	/**
	 * Assigned in setup() and cast to ExecTestCaseController wherever the step is needed, so
	 * display() must run before any other method touches it.
	 */
	private TestNodeInfo ni;
	private ProjectAssetComboBox fileTF;
	private JButton open;
	private ListDropdown startNode;
	private JButton refresh;
	private JRadioButton singleExec;
	private JRadioButton fullExec;
	private JCheckBox getEvents;
	private JCheckBox sendState;
	private JCheckBox updateState;
	private NodeListDropdown onFail;
	/**
	 * Per-instance flag so the recursion warning dialog appears at most once, however often the
	 * sub-test is refreshed.
	 */
	private boolean recursionWarned;
	private ParametersJTablePanel paramsEditor;
	/**
	 * Holds the most recently loaded sub-test; if a later load fails, the earlier value is kept,
	 * so it is null only until one load succeeds.
	 */
	private transient TestCase subTestCase;

	/**
	 * Builds all widgets and listeners; display() calls it only when fileTF is still null, so it
	 * runs once per editor.
	 */
	private void setup() {
		this.ni = getController().getTestNode();
		final JPanel info = new JPanel(new ExpressionLayout());
		final ButtonGroup bg = new ButtonGroup();
		this.fileTF = ProjectAssetComboBox.createTestsCB();
		this.open = new JButton(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.1"));
		this.startNode = new ListDropdown(null, this);
		this.refresh = new JButton(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.3"));
		this.singleExec = new JRadioButton(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.0"));
		this.fullExec = new JRadioButton(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.1"));
		this.getEvents = new JCheckBox(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.2"));
		this.sendState = new JCheckBox(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.3"));
		this.updateState = new JCheckBox(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.4"));
		this.onFail = new NodeListDropdown(false, true);

		this.open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				ExecTestCaseEditor.this.openSubTest();
			}
		});

		this.refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				ExecTestCaseEditor.this.refreshSubTest();
			}
		});

		// The group makes the two execution modes mutually exclusive.
		bg.add(this.singleExec);
		bg.add(this.fullExec);

		// labels
		info.add(new JLabel(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.9"), SwingConstants.RIGHT), "name = 'fnL'; w = max(w, ssL.w, exL.w, oeL.w); h = max(h, fn.h, open.h)");
		info.add(this.fileTF, "name = 'fn'; x = fnL.rx + 4; h = fnL.h; place: rx = open.x - 4");
		// Browse and refresh share the larger of their two widths and stick to the right edge,
		// with the combo and dropdown stretching to fill the space.
		info.add(this.open, "name = 'open'; w = max(w, refresh.w); h = fnL.h; size: x = fn.rx + 8; place: x = parent.rx - w");
		info.add(new JLabel(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.5"), SwingConstants.RIGHT), "name = 'ssL'; y = fnL.by + 4; w = fnL.w; h = max(h, ss.h, refresh.h)");
		info.add(this.startNode, "name = 'ss'; x = ssL.rx + 4; y = ssL.y; h = ssL.h; place: rx = refresh.x - 8");
		info.add(this.refresh, "name = 'refresh'; y = ssL.y; h = ssL.h; size: x = ss.rx + 8; place: x = parent.rx - w");
		info.add(new JLabel(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.6"), SwingConstants.RIGHT), "name = 'exL'; y = ssL.by + 4; w = fnL.w; h = max(h, jts.h, h2e.h)");
		info.add(this.singleExec, "name = 'jts'; x = exL.rx + 4; y = exL.y; h = exL.h");
		info.add(this.fullExec, "name = 'h2e'; x = jts.rx + 4; y = exL.y; h = exL.h");
		info.add(this.getEvents, "name = 'getEvents'; x = jts.x; y = exL.by + 4");
		info.add(this.sendState, "name = 'sendState'; x = getEvents.x; y = getEvents.by + 4");
		info.add(this.updateState, "name = 'updateState'; x = sendState.x; y = sendState.by + 4");
		info.add(new JLabel(ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.0"), SwingConstants.RIGHT), "name = 'oeL'; y = updateState.by + 4; w = fnL.w; h = max(h, oe.h)");
		info.add(this.onFail, "name = 'oe'; x = oeL.rx + 4; y = oeL.y; h = oeL.h");

		this.paramsEditor = new ParametersJTablePanel(false);
		this.paramsEditor.setBorder(Borders.createGroupBox("Parameters"));
		this.paramsEditor.setPopupCommandsEnabled(true);

		final JButton refreshparams = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.7"), ModuleLegacy.resources.getIcon("icon.direction-arrows"), "REF");

		refreshparams.addActionListener(new ActionListener() {
			@Override
      public void actionPerformed(final ActionEvent e) {
				ExecTestCaseEditor.this.refreshParams();
			}

		});

		// The parameters refresh button goes into the table's own button bar rather than the form
		// above it.
		this.paramsEditor.getBrandedTable().getButtonPanel().addButton(refreshparams);

		info.setBorder(Borders.createGroupBox(ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.8")));

		this.setLayout(new BorderLayout());
		this.add(info, BorderLayout.NORTH);
		this.add(this.paramsEditor, BorderLayout.CENTER);
	}

	@Override
	public void display() {
		// Lazy one-time construction of the UI.
		if (this.fileTF == null) {
			this.setup();
		}

		final ExecTestCaseNode n = ((ExecTestCaseController) this.ni).getStep();
		this.onFail.setList(this.ni.getTestCaseInfo().getNodes());

		// A blank error target is written into the step itself as "fail", even if the editor is
		// never saved.
		if (StrUtil.isEmpty(n.getOnError())) {
			n.setOnError("fail");
		}
		this.onFail.setCurrElement(n.getOnError());

		// The widgets are filled before refreshSubTest(), which may reach refreshParams() and
		// save(); save() copies these widgets back into the step, so they must already hold the
		// step's values.
		this.singleExec.setSelected(!n.getFullExec());
		this.fullExec.setSelected(n.getFullExec());
		this.getEvents.setSelected(n.getGetEvents());
		this.sendState.setSelected(n.getSendState());
		this.updateState.setSelected(n.getUpdateState());

		// The file must be selected first because refreshSubTest() reads it from this combo.
		this.fileTF.setSelectedItem(n.getTcFile());

		this.refreshSubTest();// fill the list

		// safeString turns a missing start node into a string before it is selected, after the
		// list has been refilled.
		this.startNode.setCurrElement(StrUtil.safeString(n.getStartNode()));

		this.singleExec.setSelected(!n.getFullExec());
		this.fullExec.setSelected(n.getFullExec());
		this.getEvents.setSelected(n.getGetEvents());
		this.sendState.setSelected(n.getSendState());
		this.updateState.setSelected(n.getUpdateState());

		// A step with no parameters gets an empty list shown in the table; the list is not stored
		// on the step here.
		ParameterList pl = n.getParams();
		if (pl == null) {
			pl = new ParameterList();
		}
		this.paramsEditor.setParameters(pl);
		// Column 1 of the parameter table becomes a property combo fed by the enclosing test case.
		CEProperty.setTableColumnAsPropCombo(this.paramsEditor.getTable(), 1, this.ni.getTestCaseInfo(), true, true);
	}

	/**
	 * An empty selection and a path that is not an existing file each show their own error;
	 * otherwise the sub-test opens in its own editor.
	 */
	private void openSubTest() {
		final String f = this.fileTF.getSelectedFileName();
		if (StrUtil.isEmpty(f)) {
			LisaGuiPanel.errorMsg(this, NAME, ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.9"));
		}
		else {
			final File file = new File(f);
			if (file.isFile()) {
				TestCaseEditor.showEditor(f);
			}
			else {
				LisaGuiPanel.errorMsg(this, NAME, ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.10"));
			}
		}
	}

	/**
	 * With no file selected the dropdown is cleared to an empty list; if loading fails, the method
	 * returns before touching the dropdown, which keeps its old contents.
	 */
	private void refreshSubTest() {
		final LinkedList l = new LinkedList();

		// get start nodes
		final String f = this.fileTF.getSelectedFileName();
		if (!StrUtil.isEmpty(f)) { // open up the test case
			try {
				final TestCaseDocument doc = TestCase.openTestCaseDoc(f);
				this.subTestCase = TestCase.loadTestCase(doc, null);
				TestNode[] all = this.subTestCase.getNodes().values().toArray(new TestNode[0]);
				// Sorts with this class's compare(), i.e. by node ordinal.
				Arrays.sort(all, this);
				l.addAll(Arrays.asList(all));

				this.checkForRecursion(all);

			}
			catch (final Exception e) { // bail out and don't fill (assume no test case assigned as of yet)
				cat.info("Could not open the given test case: " + f, e);
				return;
			}
		}

		// set start nodes
		final ExecTestCaseNode n = ((ExecTestCaseController) this.ni).getStep();
		final String start = n.getStartNode();
		this.startNode.setList(l);
		if (!StrUtil.isEmpty(start)) {
			this.startNode.setCurrElement(start);
		}

		// Parameters are filled in automatically only when the step has none yet and a start node
		// is chosen.
		if (((n.getParams() == null) || (n.getParams().size() == 0)) &&!StrUtil.isEmpty(n.getStartNode())) {
			this.refreshParams();
		}
	}

	/**
	 * Compares only the final path name, case-insensitively, of each exec step's target in the
	 * sub-test with the current test's file name. Example: editing /a/Main.tst, a sub-test step
	 * pointing at x/main.TST after state expansion matches, so the warning is shown and the flag
	 * is set. Errors are only logged.
	 */
	private void checkForRecursion(final TestNode[] all) {
		if (this.recursionWarned) {
			return;
		}

		try {
			final File f = new File(this.ni.getTestCaseInfo().getTestCaseFileName());
			final String ourFile = StrUtil.safeString(f.getName());
			for (int i = 0; i < all.length; i++) {
				if (all[i] instanceof ExecTestCaseNode) {
					final ExecTestCaseNode execn = (ExecTestCaseNode) all[i];
					String tcf = StrUtil.safeString(execn.getTcFile());
					// The target string is passed through the test exec's parseInState before its
					// name is taken.
					tcf = this.ni.getTestCaseInfo().getTestExec().parseInState(tcf);
					try {
						final File check = new File(tcf);
						final String checkFile = check.getName();
						if (checkFile.equalsIgnoreCase(ourFile)) {
							LisaGuiPanel.errorMsg(this, NAME, ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.11"));
							this.recursionWarned = true;
							return; // done ...
						}
					}
					catch (final Exception e) {
						cat.debug("Error checking for recursion: " + e.getMessage(), e);
					}
				}
			}
		}
		catch (final Exception e) {
			cat.debug("Error checking for recursion: " + e.getMessage(), e);
		}
	}

	/**
	 * Needs a loaded sub-test and a valid editor; it saves the widgets so the step's start node
	 * and mode are current, seeds the set-properties list from configuration, then walks the
	 * sub-test's nodes. If sn turns out null, the walk throws and the catch below reports it in a
	 * dialog.
	 */
	private void refreshParams() {
		try {
			if (this.subTestCase == null) {
				this.refreshSubTest();
			}
			if (this.subTestCase == null) {
				return; // bail out
			}
			final String msg = this.isEditorValid();
			if (msg != null) {
				LisaGuiPanel.errorMsg(this, NAME, msg);
				return;
			}
			this.save();
			final ExecTestCaseNode n = ((ExecTestCaseController) this.ni).getStep();
			final TestCaseInfo subinfo = new TestCaseInfo();
			subinfo.initFromTestCase(this.subTestCase);
			final Collection propsSet = new LinkedList();

			// Properties supplied by the sub-test's configuration count as already set, so they
			// never become parameters.
			this.addConfigToPropsSet(propsSet);

			ParameterList params = n.getParams();
			// The step gets a stored list here, so the parameters added below persist on the step.
			if (params == null) {
				n.setParams(new ParameterList());
				params = n.getParams();
			}
			final TestNodeInfo sn = subinfo.findNode(n.getStartNode());
			final ParameterList allstate = this.ni.getTestCaseInfo().getAllStateVariables();
			this.processParamsForNode(params, subinfo, sn, n.getFullExec(), propsSet, allstate, new ArrayList());

			this.paramsEditor.setParameters(params);
			// propsSet holds every property found set along the walk, configuration included.
			cat.info("Want to see this? Properties Set: " + propsSet);
		}
		catch (final Throwable tw) {
			LisaGuiPanel.errorMsg(this, NAME, ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.12", new String[] { tw.getMessage() }), tw);
		}
	}

	/**
	 * Any failure leaves propsSet unchanged and is logged at debug level only.
	 */
	private void addConfigToPropsSet(final Collection propsSet) {
		try {
			final Configuration config = this.subTestCase.getRealTimeConfig();
			final ParameterList pl = config.getProps(this.subTestCase.getLaunchState());
			PropertyUserUtils.addAllKeys(propsSet, pl);
		}
		catch (final Exception e) {
			cat.debug("Could not add configuration to the property set.");
		}
	}

	/**
	 * Adds the node's set properties to propsSet before checking its referenced ones, so a node
	 * that both sets and reads "token" does not produce a "token" parameter. A reference missing
	 * from params and propsSet becomes a parameter whose value is "{{name}}" when the parent test
	 * has a state variable of that name, otherwise "". Example: refs {user, token}, sets {token},
	 * parent state has user, giving user={{user}}.
	 */
	private void processParamsForNode(final ParameterList params, final TestCaseInfo tci, final TestNodeInfo nodeInfo, final boolean fullExec, final Collection propsSet, final ParameterList allstate, final List<TestNodeInfo> visited) {
		// gather params we reference ...
		Collection c = nodeInfo.getPropertiesReferenced();

		if (c == null) {
			c = new LinkedList();
		}

		final Collection moresetters = nodeInfo.getPropertiesSet();
		for (final Iterator mi = moresetters.iterator(); mi.hasNext();) {
			final String s = (String) mi.next();
			if (!propsSet.contains(s)) {
				propsSet.add(s);
			}
		}
		for (final Iterator i = c.iterator(); i.hasNext();) {
			final String s = (String) i.next();
			if ((params.getParameter(s) == null) &&!propsSet.contains(s)) {
				String value = "";
				if (allstate.getParameter(s) != null) {
					value = "{{" + s + "}}";
				}
				params.addParameter(new Parameter(s, value));
			}
		}

		// Only full execution follows step connections, depth first; the visited list keeps a node
		// from being processed twice, so cycles end.
		if (fullExec) {
			final Collection allconn = nodeInfo.getStepConnections();
			for (final Iterator conni = allconn.iterator(); conni.hasNext();) {
				final StepConnection sc = (StepConnection) conni.next();
				// we ask the tci because it could be the error stuff ...
				final TestNodeInfo deepNodeInfo = tci.findNode(sc.getTargetStep());
				if (!visited.contains(deepNodeInfo)) {
					visited.add(deepNodeInfo);
					this.processParamsForNode(params, tci, deepNodeInfo, fullExec, propsSet, allstate, visited);
				}
			}
		}
	}

	@Override
	public String isEditorValid() {
		if (StrUtil.isEmpty(this.fileTF.getSelectedAsset())) {
			return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.17");
		}

		final String f = this.fileTF.getSelectedFileName();
		try {
			final TestCaseDocument doc = TestCase.openTestCaseDoc(f);
			TestCase.loadTestCase(doc, null);
		}
		catch (final Exception e) {
			return ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.13", new String[] { f });
		}

		if (this.singleExec.isSelected()) {
			if (StrUtil.isEmpty(this.startNode.getCurrElement())) {
				return ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.14");
			}
		}

		if (StrUtil.isEmpty(this.onFail.getCurrentNodeName())) {
			return ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.15");
		}

		return null;
	}

	@Override
	public void save() {
		final ExecTestCaseNode n = ((ExecTestCaseController) this.ni).getStep();
		n.setTcFile(this.fileTF.getSelectedAsset());
		n.setStartNode(this.startNode.getCurrElement());
		n.setFullExec(this.fullExec.isSelected());
		n.setGetEvents(this.getEvents.isSelected());
		n.setSendState(this.sendState.isSelected());
		n.setUpdateState(this.updateState.isSelected());

		// the on-fail dropdown holds the error target
		n.setOnError(this.onFail.getCurrentNodeName());
	}

	@Override
	public String toString() {
		return ModuleCore.resources.get("autogen.utils.ExecTestCaseEditor.str.16", new Object[] { ((ExecTestCaseController) this.ni).getStep() });
	}

	@Override
	public void newItemSelected(final Object o) {}

	@Override
	public String makeLE(final Object o) {
		final TestNode n = (TestNode) o;
		return n.getName();
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		final TestNode n1 = (TestNode) o1;
		final TestNode n2 = (TestNode) o2;
		return (n1.getOrdinal() - n2.getOrdinal());
	}

}
