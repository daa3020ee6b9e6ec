/*
 * Swing editor for a file-system snapshot test step, with a base directory field and browse
 * button, three option checkboxes and an on-failure node dropdown placed above a result-viewing
 * panel. The components are built lazily the first time display runs (through setup), and then
 * display loads the controller's stored attributes into them. save writes the form back to the
 * controller and step, and isEditorValid returns a message when the path or the failure node is
 * empty. The run button resolves state references in the path and builds the snapshot inside a
 * cancellable processing dialog. It then stores the text on the controller, where the results
 * panel and a later save pick it up.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** LISA Editor for a FileSystemSnapshot test node
 */
public class FileSystemSnapshotEditor extends CustomEditor
{
	@NonNls
	public static final String CLASS = FileSystemSnapshotEditor.class.getName();

	private static final long serialVersionUID = 1L;
	protected static org.apache.commons.logging.Log cat = org.apache.commons.logging.LogFactory.getLog(CLASS);

	public static final String NAME = FileSystemSnapshotController.NAME;

	/**
	 * Test node of this editor's controller, cast in setup and null until display has run once;
	 * transient, so Java serialization skips it.
	 */
	private transient FileSystemSnapshotController snapshotController;
	private JPanel editor;
	private ViewResultMasterPanel results;

	private PrefillCombo basedir;
	private JButton dotdotdot;
	private JCheckBox recursiveCB, showSizeCB, showDateCB;
	private JButton tryme;
	private NodeListDropdown onFail;

	/**
	 * Builds the form once, and display calls it only while basedir is null, so basedir acts as
	 * the already-built flag. The cast assumes the controller's node is a
	 * FileSystemSnapshotController; any other node type throws ClassCastException here.
	 */
	private void setup()
	{
		snapshotController = (FileSystemSnapshotController)getController().getTestNode();
		setupEditor();
		setupResponseEditor();
		setLayout(new BorderLayout());
		add(editor, "North");
		add(results, "Center");
	}

	private void setupEditor()
	{
		editor = new JPanel(new ExpressionLayout());

		// Combo seeded with CommandLineExecEditor's default directories and tied to LISA
		// preferences under this class name plus ".bd".
		basedir = new PrefillCombo(ClientUtils.FW_LARGE, getClass().getName() + ".bd", null, CommandLineExecEditor.DEFAULT_DIRS, LisaPrefs.getLisaPrefsObj(), false, this);

		dotdotdot = new JButton("...");
		recursiveCB = new JCheckBox(ModuleLegacy.resources.get("editor.fsss.recurse"));
		showSizeCB = new JCheckBox(ModuleLegacy.resources.get("editor.fsss.size"));
		showDateCB = new JCheckBox(ModuleLegacy.resources.get("editor.fsss.date"));
		onFail = new NodeListDropdown(false, true);
		tryme = new JButton(ModuleLegacy.resources.get("editor.fsss.exec"));

		dotdotdot.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				doDotDotDot();
			}
		});

		tryme.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				execute();
			}
		});

		// ExpressionLayout constraints name each component so later constraints can refer to it.
		// This label takes the wider of its own width and the on-error label's width, so both
		// rows' fields start at the same x. Its height matches the tallest of the label, the combo
		// and the browse button.
		editor.add(new LisaLabel(ModuleLegacy.resources.get("editor.fsss.bd")), 
				"name = 'bdL'; x = 4; w = max(w, onErrorL.w); h = max(h, bd.h, ddd.h)");

		editor.add(basedir.getComponent(), 
				"name = 'bd'; x = bdL.rx + 4; h = bdL.h; place: rx = ddd.x - 4");

		// The browse button is pinned to the panel's right edge, and the combo's right side is
		// placed 4 pixels to its left.
		editor.add(dotdotdot, 
				"name = 'ddd'; h = bdL.h; size: x = bd.rx + 4; place: x = parent.rx - max(w, tryMe.w)");

		editor.add(recursiveCB, 
				"name = 'recursive'; x = 48; y = bdL.by + 4");

		editor.add(showSizeCB, 
				"name = 'showSize'; x = recursive.rx + 8; y = recursive.y");

		editor.add(showDateCB, 
				"name = 'showDate'; x = showSize.rx + 8; y = showSize.y");

		editor.add(new LisaLabel(ModuleLegacy.resources.get("editor.fsss.onfailL")), 
				"name = 'onErrorL'; x = bdL.x; w = bdL.w; y = recursive.by + 4; h = max(h, onError.h, tryMe.h)");

		editor.add(onFail, 
				"name = 'onError'; x = onErrorL.rx + 4; y = onErrorL.y; h = onErrorL.h");

		editor.add(tryme, 
				"name = 'tryMe'; y = onErrorL.y; h = onErrorL.h; size: x = onError.rx + 8; place: x = parent.rx - max(w, ddd.h)");
	}

	private void setupResponseEditor()
	{
		results = new ViewResultMasterPanel(false, true);
	}

	/**
	 * Opens a directory chooser at the current text; a null result (cancel) leaves the field
	 * untouched. Otherwise the chosen path is converted with
	 * ProjectManager.convertPathToPropertyString, passing a project root that is set only when the
	 * controller is a TestNodeInfo and is otherwise null.
	 */
	private void doDotDotDot()
	{
		File dir = LisaBrowseForStreamButton.browseForDirectory(NAME, basedir.getText(), basedir.getComponent());
		if (dir == null)
			return;

		String projectRoot = null;
		if (getController() instanceof TestNodeInfo) {
			final TestNodeInfo tni = (TestNodeInfo) getController();
			projectRoot = tni.getTestCaseInfo().getProjectRoot();
		}
		basedir.setText(ProjectManager.convertPathToPropertyString(dir.getPath(), projectRoot));
	}

	/**
	 * Returns the bad-path message when nothing exists at the path and null otherwise; a plain
	 * file passes as well, because only existence is tested.
	 */
	private String checkBaseDir(String bd)
	{
		File f = new File(bd);
		if (!f.exists())
			return ModuleLegacy.resources.get("editor.fsss.badpath");
		return null;
	}

	private void execute()
	{
		// State references are resolved before the existence check, so a property-based location
		// is checked as the test would see it.
		final String bd = snapshotController.getTestCaseInfo().getTestExec().parseInState(basedir.getText());
		String msg = checkBaseDir(bd);
		if (msg != null)
		{
			LisaGuiPanel.errorMsg(this, NAME, msg);
			return;
		}

		// The scan runs in the dialog's callback. On cancel the ongoing scan is stopped and the
		// cancel is only logged, and any other error is shown to the user with its message.
		try
		{
			LisaGuiPanel.doProcessingDialog(NAME, LisaFrame.getMe(), ModuleLegacy.resources.get("editor.fsss.execing"), 
					new ProcessingCallback() 
			{
				public void doCallback(Object parm) throws Throwable 
				{
					String ss = FileSystemSnapshot.buildSnapShot(bd, recursiveCB.isSelected(), showSizeCB.isSelected(), showDateCB.isSelected());
					// The snapshot text is kept on the controller; save later hands it to
					// saveNodeResponse.
					snapshotController.setRet(ss);
				}
			}, true);
		} catch (ProcessingDialogCancelledException can)
		{
			FileSystemSnapshot.stopOngoingScan();
			cat.info(ModuleLegacy.resources.get("editor.fsss.can"));
		} catch (java.lang.Throwable tw)
		{
			LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("editor.fsss.error") + " " + tw.getMessage(), tw);
		}
		// Runs after success, cancel and error alike, so the panel always shows whatever ret the
		// controller now holds.
		results.setNodeInfo(snapshotController.getTestCaseInfo(), snapshotController);
	}

	/**
	 * Display in the Editor
	 */
	public void display()
	{
		if (basedir == null)
			setup();
		FileSystemSnapshot step = snapshotController.getStep();
		basedir.setText((String)snapshotController.getAttribute("location"));
		recursiveCB.setSelected(TestExec.convertStateBoolean(snapshotController.getAttribute("recursive"), true));
		showSizeCB.setSelected(TestExec.convertStateBoolean(snapshotController.getAttribute("size"), true));
		showDateCB.setSelected(TestExec.convertStateBoolean(snapshotController.getAttribute("date"), true));
		results.setNodeInfo(snapshotController.getTestCaseInfo(), snapshotController);
		onFail.setList(snapshotController.getTestCaseInfo().getNodes());
		// The default is written to the step model itself, so just opening the editor changes an
		// empty on-error target to abort.
		if (StrUtil.isEmpty(step.getOnError()))
			step.setOnError("abort"); // default so we don't end with null
		onFail.setCurrElement(step.getOnError());

	}

	/**
	 * Checks on the editor
	 * @return null if ok else a message for the user
	 */
	public String isEditorValid()
	{
		// Only emptiness is checked here; whether the path exists is tested only by the run
		// button.
		if (StrUtil.isEmpty(basedir.getText()))
			return ModuleLegacy.resources.get("editor.fsss.badpath");
		if (StrUtil.isEmpty(onFail.getCurrentNodeName()))
			return ModuleLegacy.resources.get("editor.fsss.needErrNodeErr");
		return null;
	}

	/**
	 * Save details to the Model
	 */
	public void save()
	{
		FileSystemSnapshot step = snapshotController.getStep();

		// Saves the controller's current ret as the node's response under the node name, whether
		// or not the run button was used in this session.
		snapshotController.getTestCaseInfo().getTestExec().saveNodeResponse(snapshotController.getName(), snapshotController.getRet());
		snapshotController.putAttribute("location", basedir.getText());
		basedir.saveCurrentEntry();
		// Options are stored as Boolean objects under the same keys that display reads back.
		snapshotController.putAttribute("recursive", new Boolean(recursiveCB.isSelected()));
		snapshotController.putAttribute("date", new Boolean(showDateCB.isSelected()));
		snapshotController.putAttribute("size", new Boolean(showSizeCB.isSelected()));

		step.setOnError(onFail.getCurrentNodeName());
	}

	/**
	 * The step's pretty name
	 */
	public String toString()
	{
		// Reads the stored location attribute, not the combo, so it shows the last saved value;
		// snapshotController must already be set by display.
		return "FileSystemSnapshot: " + snapshotController.getAttribute("location") + "";
	}

}
