/*
 * Swing editor for a command-line execution step, with an edit form on the first tab and a result
 * view on the second. display() builds the widgets on its first call, then fills them from the
 * step that the controller holds. save() writes them back, and isEditorValid() checks them.
 * execute() validates and saves, runs the command behind a processing dialog, and shows stdout
 * followed by stderr as the node response. The four flags (wait, kill at end, spawn, shell) each
 * have a checkbox and an editable combo, and the allowProps checkbox decides which set is shown
 * and saved.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ExitCodeJTablePanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the CommandLineExecNode step.
 */

public class CommandLineExecEditor extends CustomEditor {
	
	/**
	 * Fully qualified name of this editor class.
	 */
	@NonNls
	public static final String CLASS = CommandLineExecEditor.class.getName();
	private static final long serialVersionUID = 1L;
	/**
	 * logging category
	 */
	protected static Log cat = LogFactory.getLog(CommandLineExecEditor.class);
			
	/**
	 * Internal name of step
	 */
	public static final String NAME = CommandLineExecController.NAME;
	
	/**
	 * Preference key passed, with the LISA preferences object, to the base-directory combo;
	 * saveCurrentEntry() in save() records entries under it.
	 */
	public static String BASE_DIR_KEY = "lisa.base.dir.key";
	

	
	/**
	 * Initial choices offered by the base-directory combo; the brace-wrapped entries are kept as
	 * text and are not resolved here.
	 */
	@NonNls 
	public static String[] DEFAULT_DIRS = {"./", "{{LISA_HOME}}",
			"{{user.home}}",
			"{{user.dir}}", };
			

	/**
	 * Controller for the edited node, set in setup(). Other code casts it to
	 * CommandLineExecController to reach the step, so it stays null until display() first runs.
	 */
	private TestNodeInfo ni;
	/**
	 * Tab 0 holds the form and tab 1 holds the results; execute() relies on index 1 to switch to
	 * the output.
	 */
	private JTabbedPane tabs;
	private JPanel editor;
	private ViewResultMasterPanel results;
	
	// UI components
	private JTextArea cmdLine;
	
	/**
	 * Holds Charset items, which save() and execute() cast back to Charset.
	 */
	private JComboBox charset;
	private PrefillCombo basedir;
	/**
	 * Text so a property expression can be stored as the max run time as well as a number of
	 * seconds.
	 */
	private JTextField timeOutSecs;
	/**
	 * Node to go to on timeout; exceptionNodeList below picks the node for the step's on-error
	 * setting.
	 */
	private NodeListDropdown nodeList;
	private NodeListDropdown exceptionNodeList;
	private ParametersJTablePanel envt;
	private ExitCodeJTablePanel exitt;
	
	/**
	 * When checked, the four flags are edited as strings in the editable combos instead of through
	 * the checkboxes.
	 */
	private JCheckBox  allowProps;
	private JCheckBox  wait;
	private JCheckBox  addToEnv;
	private JCheckBox  killAtEnd;
	private JCheckBox  spawn;
	private JCheckBox  shell;
	
	/**
	 * Label and combo pairs shown only in property mode; each combo starts with "true" and
	 * "false", then whatever CEProperty.refreshList supplies.
	 */
	private JLabel     waitL;
	private JComboBox  waitProp;
	private JLabel     killL;
	private JComboBox  killAtEndProp;
	private JLabel     spawnL;
	private JComboBox  spawnProp;
	private JLabel     shellL;
	private JComboBox  shellProp;
	
	/**
	 * Builds both panels before adding the tabs, so the tab order matches the indices used in
	 * execute().
	 */
	private void setup() {
		ni = getController().getTestNode();
		setupEditor();
		setupResponseEditor();
		tabs = new JTabbedPane(JTabbedPane.BOTTOM);
		tabs.addTab(ModuleCore.resources.get("autogen.editor.TestCaseInfo.str.0"),editor);
		tabs.addTab(ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.5"),results);
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
	}
	
	/**
	 * Every component gets a name in its ExpressionLayout constraint, and other constraints refer
	 * to it by that name. Renaming one means updating each constraint that mentions it.
	 */
	private void setupEditor() {
		editor = new JPanel(new ExpressionLayout());

		basedir = new PrefillCombo(ClientUtils.FW_LARGE, BASE_DIR_KEY, null,
				DEFAULT_DIRS, LisaPrefs.getLisaPrefsObj(), false, this);

		JButton dotdotdot = new JButton("...");
		JButton tryme = new JButton(ModuleLegacy.resources.get("editor.cmde.execb"));
		timeOutSecs  = new JTextField(6);
		nodeList = new NodeListDropdown(ModuleLegacy.resources.get("editor.cmde.tonode"));
		exceptionNodeList = new NodeListDropdown(ModuleLegacy.resources.get("editor.cmde.exceptionnode"));
		allowProps = new JCheckBox(ModuleCore.resources.get("autogen.utils.CommandLineExecEditor.str.1")); 
		// These initial selections are replaced by handleAllowPropsCheck() in checkbox mode, which
		// display() calls.
		wait = new JCheckBox(ModuleLegacy.resources.get("editor.cmde.wait"), true);
		killAtEnd = new JCheckBox(ModuleLegacy.resources.get("editor.cmde.killAtEnd"), true);
		spawn = new JCheckBox(ModuleLegacy.resources.get("editor.cmde.spawn"), false);
		shell = new JCheckBox(ModuleLegacy.resources.get("editor.cmde.execShell"), false);
		addToEnv = new JCheckBox(ModuleLegacy.resources.get("editor.cmde.addToEnv"), false);
		
		waitL = new LisaLabel(ModuleCore.resources.get("autogen.utils.CommandLineExecEditor.str.2")); 
		waitProp = makeAPropDrop();
		killL = new LisaLabel(ModuleCore.resources.get("autogen.utils.CommandLineExecEditor.str.3"));
		killAtEndProp = makeAPropDrop();
		spawnL = new LisaLabel(ModuleCore.resources.get("autogen.utils.CommandLineExecEditor.str.4"));
		spawnProp = makeAPropDrop();
		shellL = new LisaLabel(ModuleCore.resources.get("autogen.utils.CommandLineExecEditor.str.5"));
		shellProp = makeAPropDrop();
		
		
		dotdotdot.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(ActionEvent event) {
				doDotDotDot();
			}
		});
		// Neither dropdown accepts an empty choice, and both accept a property in place of a node
		// name.
		nodeList.setAllowEmpty(false);
		nodeList.setAllowProperty(true);
		exceptionNodeList.setAllowEmpty(false);
		exceptionNodeList.setAllowProperty(true);
		allowProps.addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent actionEvent) {
				handleAllowPropsCheck();
			}
		});

		tryme.addActionListener(new java.awt.event.ActionListener() {
			@Override
            public void actionPerformed(ActionEvent event) {
				execute();
			}
		});

		//
		// command line
		//
		cmdLine = new JTextArea();
		// The command text area scrolls inside a titled panel, which becomes the top half of the
		// vertical split.
		JPanel cp = new JPanel(new BorderLayout(0, 0));
		JScrollPane jsp = new JScrollPane(cmdLine);
		cp.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.cmde.cmdT")), BorderLayout.NORTH);
		cp.add(jsp, BorderLayout.CENTER);

		charset = new CharsetComboBox();
		
		//
		// env
		//
		JPanel envp = new JPanel(new BorderLayout(0, 0));
		envt = new ParametersJTablePanel(false);
		envt.setPopupCommandsEnabled(true);
		envp.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.cmde.env") ),
				BorderLayout.NORTH);
		envp.add(envt, BorderLayout.CENTER);
		
		//
		// exit codes
		//
		JPanel exitp = new JPanel(new BorderLayout(0, 0));
		exitt = new ExitCodeJTablePanel();
		exitt.setPopupCommandsEnabled(true);
		exitp.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.cmde.exitCodes")),
				BorderLayout.NORTH);
		exitp.add(exitt, BorderLayout.CENTER);


		// Environment and exit-code tables split side by side at half width, below the command
		// area at a quarter of the height.
		JSplitPane sp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, envp, exitp);
		JSplitPane sp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, cp, sp1);
		sp1.addComponentListener(new DividerSetter(0.5));
		sp2.addComponentListener(new DividerSetter(0.25));
		
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(tryme);
			
		editor.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.cmde.basic")), "name = 'basic'; place: rx = parent.rx");
		// Label width is the largest of the labels and checkbox in this column, so the fields to
		// their right line up.
		editor.add(new LisaLabel(ModuleLegacy.resources.get("editor.cmde.bd")),  "name = 'bdL'; y = basic.by + 4; w = max(w, tosL.w, ap.w, encLabel.w); h = max(h, bd.h, ddd.h)");
		editor.add(basedir.getComponent(), "name = 'bd'; y = bdL.y; h = bdL.h; x = bdL.rx + 4; place: rx = ddd.x - 4");
		editor.add(dotdotdot,   "name = 'ddd'; y = bdL.y; h = bdL.h; size: x = bd.rx + 4; place: x = parent.rx - w");
		editor.add(new LisaLabel(ModuleLegacy.resources.get("editor.cmde.setto")), "name = 'tosL'; y = bdL.by + 4; w = bdL.w; h = max(h, tos.h, oto.h, oe.h)");
		editor.add(timeOutSecs, "name = 'tos'; x = tosL.rx + 4; y = tosL.y + ((tosL.h - h) / 2)");
		editor.add(nodeList,    "name = 'oto'; x = tos.rx + 4; y = tosL.y; h = tosL.h");
		editor.add(exceptionNodeList,    "name = 'oe'; x = oto.rx + 4; y = tosL.y; h = tosL.h");
		editor.add(new LisaLabel(ModuleLegacy.resources.get("editor.cmde.outputEncoding")), "name = 'encLabel'; y = tosL.by + 4; w = bdL.w; h = max(h, enc.h)");
		editor.add(charset, "name = 'enc'; x = encLabel.rx + 4; y = encLabel.y; h = encLabel.h; place: rx = min(x + w, parent.rx - 4)");
		editor.add(allowProps, "name = 'ap'; x = tos.x - w - 4; y = encLabel.by + 4");
		// The checkboxes share the row at ap.y with the property widgets below; only one set is
		// visible at a time, so the overlap never shows.
		editor.add(wait,    "name = 'wait'; x = tos.x; y = ap.y");
		editor.add(killAtEnd,     "name = 'kae'; x = wait.rx + 8; y = ap.y");
		editor.add(spawn,    "name = 'spawn'; x = kae.rx + 8; y = ap.y");
		editor.add(shell,    "name = 'shell'; x = spawn.rx + 8; y = ap.y");
		editor.add(addToEnv,    "name = 'ate'; x = tos.x; y = wait.by + 4");
		
		editor.add(waitL,    "name = 'wpL'; x = tos.x; y = ap.y; w = max(w, spL.w); h = max(h, wp.h)");
		editor.add(waitProp,    "name = 'wp'; x = wpL.rx + 4; y = ap.y; w = max(w, sp.w); h = wpL.h");
		editor.add(killL,    "name = 'kpL'; x = wp.rx + 8; y = ap.y; w = max(w, shpL.w); h = max(h, kp.h)");
		editor.add(killAtEndProp,     "name = 'kp'; x = kpL.rx + 4; y = ap.y; w = max(w, shp.w); h = kpL.h");
		editor.add(spawnL,    "name = 'spL'; x = tos.x; y = wpL.by + 4; w = wpL.w; h = max(h, sp.h)");
		editor.add(spawnProp,    "name = 'sp'; x = spL.rx + 4; y = spL.y; w = wp.w; h = spL.h");
		editor.add(shellL,    "name = 'shpL'; x = kpL.x; y = spL.y; w = kpL.w; h = max(h, shp.h)");
		editor.add(shellProp,    "name = 'shp'; x = kp.x; y = shpL.y; w = kp.w; h = shpL.h");
		
		// The split pane fills the space between the option rows and the button bar.
		editor.add(sp2, "name = 'sp2'; y = (ate.by | shp.by) + 4; place: rx = parent.rx; by = buttons.y - 4");
		// Run button is centred and pinned to the bottom edge of the form.
		editor.add(buttons, "name = 'buttons'; size: y = sp2.by + 4; place: x = (parent.w - w) / 2; y = parent.by - h");
		
	}
	
	
	/**
	 * Editable so the user can type a value or expression that is not in the list.
	 */
	private JComboBox makeAPropDrop(){
		JComboBox cb = new JComboBox();
		cb.setEditable(true);
		return cb;
	}
	
	/**
	 * Inserting at 0 and then 1 puts "true" and "false" ahead of whatever refreshList added; for
	 * example, list [A, B] becomes [true, false, A, B].
	 */
	private void refreshPropDrop(TestCaseInfo tc, JComboBox combo){
		CEProperty.refreshList(combo, tc, true);
		combo.insertItemAt(String.valueOf(Boolean.TRUE), 0);
		combo.insertItemAt(String.valueOf(Boolean.FALSE), 1);
	}
	
	/**
	 * Syncs the widgets with the allowProps checkbox and the step's stored flag strings. In
	 * property mode it reloads each combo and selects the raw stored string. Otherwise it resolves
	 * each string with parseInState and sets the checkbox, with wait defaulting to checked and the
	 * rest to unchecked. It returns before changing visibility if the step is null.
	 */
	private void handleAllowPropsCheck() {
		TestExec ts = ni.getTestCaseInfo().getTestExec();
		CommandLineExecNode exec = ((CommandLineExecController)ni).getStep();
		if (exec == null){
			return;
		}
		boolean useProps = allowProps.isSelected();
		if (useProps){
			TestCaseInfo tc = ni.getTestCaseInfo();
			refreshPropDrop(tc, waitProp);
			refreshPropDrop(tc, killAtEndProp);
			refreshPropDrop(tc, spawnProp);
			refreshPropDrop(tc, shellProp);
			
			waitProp.setSelectedItem(exec.getWaiting());
			killAtEndProp.setSelectedItem(exec.getKillAtEnd());
			spawnProp.setSelectedItem(exec.getSpawnProcess());
			shellProp.setSelectedItem(exec.getExecShell());
		} else {
			// The second argument is the fallback, so a stored wait value that does not resolve to
			// a boolean leaves the box checked.
			wait.setSelected(StrUtil.safeBooleanValue(ts.parseInState(exec.getWaiting()), true));
			killAtEnd.setSelected(StrUtil.safeBooleanValue(ts.parseInState(exec.getKillAtEnd()), false));
			spawn.setSelected(StrUtil.safeBooleanValue(ts.parseInState(exec.getSpawnProcess()), false));
			shell.setSelected(StrUtil.safeBooleanValue(ts.parseInState(exec.getExecShell()), false));
			addToEnv.setSelected(StrUtil.safeBooleanValue(ts.parseInState(exec.getAddToEnv()), false));
		}
		
		// addToEnv has no combo, so in property mode it is simply hidden.
		wait.setVisible(!useProps);
		killAtEnd.setVisible(!useProps);
		spawn.setVisible(!useProps);
		shell.setVisible(!useProps);
		addToEnv.setVisible(!useProps);

		waitL.setVisible(useProps);
		waitProp.setVisible(useProps);
		killL.setVisible(useProps);
		killAtEndProp.setVisible(useProps);
		spawnL.setVisible(useProps);
		spawnProp.setVisible(useProps);
		shellL.setVisible(useProps);
		shellProp.setVisible(useProps);
		
		// Visibility changes alter the layout, so the panel is laid out and painted again.
		revalidate();
		repaint();
		
	}

	private void setupResponseEditor() {
		results = new ViewResultMasterPanel(false, true);
	}

	/**
	 * Leaves the field unchanged if the browse dialog returns no directory. The chosen path is
	 * turned into a property string relative to the project root; the root is null when the
	 * controller is not a TestNodeInfo.
	 */
	private void doDotDotDot() {
		File dir = LisaBrowseForStreamButton.browseForDirectory(NAME, basedir.getText(), basedir.getComponent());
		if (dir == null) {
			return;
		}
		String projectRoot = null;
		if (getController() instanceof TestNodeInfo) {
			TestNodeInfo tni = (TestNodeInfo) getController();
			projectRoot = tni.getTestCaseInfo().getProjectRoot();
		}
		basedir.setText(ProjectManager.convertPathToPropertyString(dir.getPath(), projectRoot));
	}

	/**
	 * Builds the UI lazily on the first call, then loads every field from the step.
	 */
	@Override
    public void display() {
		if (ni == null) {
			setup();
		}
		CommandLineExecNode exec = ((CommandLineExecController)ni).getStep();
		
		if (basedir == null) {
			setup();
		}
		
		cmdLine.setText(exec.getCommandLine());
		basedir.setText(exec.getBaseDir());
		charset.setSelectedItem(exec.getCharset());
		// Property mode is turned on when any of the four flags holds state according to
		// TestExec.hasState. This must come before handleAllowPropsCheck(), which reads the
		// checkbox.
		allowProps.setSelected(
				TestExec.hasState(exec.getWaiting()) ||
				TestExec.hasState(exec.getKillAtEnd()) ||
				TestExec.hasState(exec.getSpawnProcess()) ||
				TestExec.hasState(exec.getExecShell()));
		handleAllowPropsCheck();
		timeOutSecs.setText(String.valueOf(exec.getMaxRunTime()));
		// Each dropdown is given the current node list before its selection is set, so the stored
		// name can be matched against it.
		nodeList.setList(ni.getTestCaseInfo().getNodes());
		nodeList.setCurrentNodeName(exec.getTimeoutNode());
		exceptionNodeList.setList(ni.getTestCaseInfo().getNodes());
		exceptionNodeList.setCurrentNodeName(exec.getOnError());
		envt.setParameters(exec.getEnvironment());
		exitt.setParameters(exec.getExitCodes());
		exitt.setNodeList(ni.getTestCaseInfo().getNodes());
		results.setNodeInfo(ni.getTestCaseInfo(), ni);
	}

	/**
	 * Returns null when the form is valid, otherwise the message for the first failing check. The
	 * checks run in this order: timeout, timeout node, command line, then exit-code targets.
	 */
	@Override
    public String isEditorValid() {
		// Ends any cell edit still in progress in the environment table before its values are
		// read.
		BrandedTable.cancelEditMode(envt.getTable());
		List<TestNodeInfo> nn = ni.getTestCaseInfo().getNodes();
		Set<String> names = new HashSet<String>();
		for (Iterator<TestNodeInfo> iter = nn.iterator(); iter.hasNext();) {
			names.add((iter.next()).getName());
		}

		if (wait.isSelected()) {
			// Text that does not convert gives -1. For example, "0" gives 0 and "abc" gives -1,
			// and both fail unless hasState accepts the text; "30" passes.
			int x = TestExec.convertStateInt(timeOutSecs.getText(), -1);
			if (x < 1 && ! TestExec.hasState(timeOutSecs.getText())) {
				return ModuleLegacy.resources.get("editor.cmde.needto");
			}

			TestNodeInfo ton = nodeList.getCurrentNode();
			if (ton == null) {
				return ModuleLegacy.resources.get("editor.cmde.badnode");
			}
		}
		if (StrUtil.isEmpty(cmdLine.getText())) {
			return ModuleLegacy.resources.get("editor.cmde.needcmdline");
		}
		// Each exit-code target is converted from its display label to a step name, and that name
		// must match a node in the test case.
		String[] exitNodeValues = exitt.getTableModel().getParameters().getValueArray();
		for (int i = 0; i < exitNodeValues.length; i++) {
			if (!names.contains(TestNodeInfo.getStepNameForDisplayLabel(exitNodeValues[i]))) {
				return ModuleLegacy.resources.get("editor.cmde.badexit");
			}
		}
		return null;
	}

	/**
	 * Validates and saves the settings, runs the command line and shows the output in the results tab.
	 */
	private void execute() {
		String msg = isEditorValid();
		if (msg != null) {
			LisaGuiPanel.errorMsg(this, NAME, msg);
			return;
		}

		// The callback reads from the step, so it must first hold the current widget values.
		save(); // save settings so they are available to execute method
		// Final buffers and list let the anonymous callback hand its output and result back to
		// this method.
		final StringBuffer sb = new StringBuffer(128);
		final StringBuffer stderr = new StringBuffer(128);
		final LinkedList<Boolean> ll = new LinkedList<Boolean>(); // this is to
		// hold
		// the
		// response
		// from
		// another
		// thread
		final TestExec ts = ni.getTestCaseInfo().getTestExec();
		final CommandLineExecNode exec = ((CommandLineExecController)ni).getStep();
		try {
			LisaGuiPanel.doProcessingDialog(NAME, LisaFrame.getMe(),
					ModuleLegacy.resources.get("editor.cmde.execing"), new ProcessingCallback() {
				@Override
                public void doCallback(Object o) throws Throwable {
					// The command line is expanded through the test state before it is run, while
					// the base directory and environment go in unexpanded.
					String execThis = ts.parseInState(exec.getCommandLine());
					
					boolean finished = CommandLineExecNode.executeCmdLine(ts, 
							exec.getBaseDir(), 
							execThis, 
							exec.getEnvironment(), 
							exec.getMaxRunTime(), 
							String.valueOf(false),
							sb, stderr, exec.getWaiting(), String.valueOf(false), exec.getExecShell(), 
							(Charset)charset.getSelectedItem());
					ll.add(Boolean.valueOf(finished));
				}
			}, true);
		} catch (ProcessingDialogCancelledException can) {
			cat.info(ModuleLegacy.resources.get("editor.cmde.can"));
			return;
		} catch (Throwable tw) {
			String cmd = ts.parseInState(exec.getCommandLine());
			LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("test.cmde.badexe") + cmd, tw);
			return;
		}

		// Reached only when the dialog returned without throwing, which means the callback got as
		// far as adding its result.
		Boolean worked = ll.get(0);
		if (!worked) {
			LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("test.cmde.timeout"));
			return;
		}

		// stderr is appended after stdout, so the node response holds both streams in that order.
		sb.append(stderr);
		
		String response = sb.toString();
		ni.setRet(response);
		results.setNodeInfo(ni.getTestCaseInfo(), ni);
		// The tab switch is queued on the event thread to run after the current event is handled.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				tabs.setSelectedIndex(1);
			}
		});
	}

	@Override
    public void save() {
		// Stores the node's current response in the test exec under the node name before the
		// settings are written.
		ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
		CommandLineExecNode exec = ((CommandLineExecController)ni).getStep();
		exec.setCommandLine(cmdLine.getText());
		exec.setBaseDir(basedir.getText());
		// Records the entered base directory among the combo's saved entries.
		basedir.saveCurrentEntry();
		exec.setCharset((Charset)charset.getSelectedItem());
		exec.setMaxRunTime(timeOutSecs.getText());
		exec.setTimeoutNode(nodeList.getCurrentNodeName());
		exec.setOnError(exceptionNodeList.getCurrentNodeName());
		// In property mode the combos' selected items are stored as raw strings. In checkbox mode
		// the boxes are stored as "true" or "false", and only this mode writes addToEnv.
		if (allowProps.isSelected()){
			exec.setWaiting((String)waitProp.getSelectedItem());
			exec.setKillAtEnd((String)killAtEndProp.getSelectedItem());
			exec.setSpawnProcess((String)spawnProp.getSelectedItem());
			exec.setExecShell((String)this.shellProp.getSelectedItem());
		} else {
			exec.setWaiting(String.valueOf(wait.isSelected()));
			exec.setAddToEnv(String.valueOf(addToEnv.isSelected()));
			exec.setKillAtEnd(String.valueOf(killAtEnd.isSelected()));
			exec.setSpawnProcess(String.valueOf(spawn.isSelected()));
			exec.setExecShell(String.valueOf(shell.isSelected()));
		}
		}

	@Override
    public String toString() {
		// Describes the editor by the step it edits.
		return "CommandLineExecEditor: " + ((CommandLineExecController)ni).getStep() + "";
	}
}
