/*
 * Builds a Swing panel for a suite's base settings: a three-tab area (name with startup and
 * teardown tests; defaults for base directory, staging doc, audit doc and coordinator; run mode)
 * above a SuiteEntriesEditor. The constructor builds every widget, but setSuiteInfo must be called
 * before display, save or validateEditor, because all three read the SuiteInfo field without a
 * null check. display copies SuiteInfo values into the widgets, and save writes them back and then
 * calls the entries editor's own save. The run-mode radio buttons and the allow-duplicates box
 * also write into the SuiteInfo on every click, while the other fields reach it only through save.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.CommandLineExecEditor;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class SuiteBaseInfoEditor extends SuiteEditorPanel {
	
	/**
	 * Null until setSuiteInfo runs; display, save, validateEditor and the run-mode listeners
	 * dereference it directly.
	 */
	private SuiteInfo si = null;
	/**
	 * Created in setup and filled into the centre of the layout; display and
	 * setSuiteBaseInfoEditorForSSE link it back to this panel.
	 */
	private SuiteEntriesEditor see;
	private JPanel basicsTab;
	private JTextField nameTF;
	private ProjectAssetComboBox startupTestTF;
	private ProjectAssetComboBox teardownTestTF;
	private JPanel defaultsTab;
	private ProjectAssetComboBox defStageTF;
	private JComboBox defCSCB;
	private ProjectAssetComboBox defAuditTF;
	private PrefillCombo baseDirTF;
	private JPanel runModeTab;
	private JRadioButton rtSerial;
	private JRadioButton rtConcurrent;
	private JCheckBox allowDupesCB;
	/**
	 * Builds all tabs and the entries editor up front, so every widget field is non-null once
	 * construction ends.
	 */
	public SuiteBaseInfoEditor() {
		setup();
	}
	@SuppressWarnings("unused")
	private JTextField checkpointSecsTF = new JTextField(10);
	@SuppressWarnings("unused")
	private JTextField dcmUserTF = new JTextField(10);
	@SuppressWarnings("unused")
	private JTextField dcmPwdTF = new JTextField(10);
	@SuppressWarnings("unused")
	private JTextField dcmLabNameTF = new JTextField(10);
	@SuppressWarnings("unused")
	private JTextField maxSimsTF = new JTextField(10);
	/**
	 * Stays null until setSe is called; handleModeSelection skips its mobile check while it is
	 * null, and buildTestList reads the suite file from it.
	 */
	private SuiteEditor se;

	/**
	 * @return the se
	 */
	public SuiteEditor getSe() {
		return se;
	}
	/**
	 * @param se the se to set
	 */
	public void setSe(SuiteEditor se) {
		this.se = se;
	}
	/**
	 * Shared title for error dialogs and the directory browser in this class.
	 */
	private static String title = ModuleLegacy.resources.get("testing.suiteed.title", new String[0]);
	
	/**
	 * The three make methods must run before the tabs are added, since they assign the panel
	 * fields that tabs.add receives.
	 */
	private void setup() {
		makeBasicsTab();
		makeDefaultsTab();
		makeRunModeTab();
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
		tabs.add(ModuleCore.resources.get(
		    "autogen.testing.SuiteBaseInfoEditor.str.0"), basicsTab);
		tabs.add(ModuleCore.resources.get(
		    "autogen.util.swing.PrefillCombo.str.10"), defaultsTab);
		tabs.add(ModuleCore.resources.get(
		    "autogen.testing.SuiteBaseInfoEditor.str.1"), runModeTab);
		JPanel top = new JPanel(new BorderLayout());
		top.add (ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("testing.suiteed.title", new String[0])), BorderLayout.NORTH);
		top.add(tabs, BorderLayout.CENTER);
		see = new SuiteEntriesEditor();
		setLayout(new BorderLayout());
		// With BorderLayout, the tabs keep their preferred height at the top and the entries
		// editor takes all remaining space.
		add(tabs, BorderLayout.NORTH);
		add(see, BorderLayout.CENTER);
	}
	
	/**
	 * Each row pairs a label and a field with a button: the name row gets a button that lists the
	 * suite's tests, and the startup and teardown rows get an Open button for the chosen test.
	 */
	private void makeBasicsTab() {
		GridPanel gp = new GridPanel();
		nameTF = new JTextField();
		JButton testListB = new JButton(ModuleLegacy.resources.get("testing.suiteed.listBTL", new String[0]));
		testListB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				buildTestList();
			}
		});
		gp.add(ModuleLegacy.resources.get("testing.suiteed.name", new String[0]), nameTF, testListB);
		JButton openStartup = new JButton(ModuleLegacy.resources.get("common.open.b", new String[0]));
		startupTestTF = ProjectAssetComboBox.createTestTypesCB();
		gp.add(ModuleLegacy.resources.get(
		    "suite.editor.startupL"), startupTestTF, openStartup);
		openStartup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				showEditorForTest(startupTestTF.getSelectedFileName());
			}
		});
		JButton openTeardown = new JButton(ModuleLegacy.resources.get("common.open.b", new String[0]));
		teardownTestTF = ProjectAssetComboBox.createTestTypesCB();
		gp.add(ModuleLegacy.resources.get(
		    "suite.editor.teardownL"), teardownTestTF, openTeardown);
		openTeardown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				showEditorForTest(teardownTestTF.getSelectedFileName());
			}
		});
		basicsTab = gp.getPanel();
	}

	/**
	 * Opens the selected startup or teardown test; a selection that yields a null path or does not
	 * name an existing regular file is silently ignored.
	 */
	private void showEditorForTest(String name) {
	// A MAR info file or MAR file is resolved to its primary asset, which is then
	//	opened in the test case editor.
	if (ProjectManager.isValidProjectMARIFile(name, LisaFrame.getLisaMainPanel().getCurrentProject())) {
		MARInfoEditor.showEditor(name); // Show MARInfo as a tab first
		// For a MAR info file, the info editor tab is shown first, then the name is replaced by
		// the path of its primary asset within the current project.
		name = ModelArchiveUtils.asFile(LisaFrame.getLisaMainPanel().getCurrentProject(), ModelArchiveInfo.getPrimaryAsset(name)).getPath();
	} else if (ProjectManager.isValidProjectMARFile(name, LisaFrame.getLisaMainPanel().getCurrentProject())) {
		// For a MAR file, the archive is opened to read its embedded info and resolve the primary
		// asset the same way.
		ModelArchive mar = new ModelArchive(new File(name));
		name = ModelArchiveUtils.asFile(LisaFrame.getLisaMainPanel().getCurrentProject(), mar.getMARInfo().getPrimaryAsset()).getPath();
	}
	File file = (name == null ? null : new File(name));
	if (file != null && file.isFile()) {
		TestCaseEditor.showEditor(name);
	}
	}

	private void makeDefaultsTab() {
		GridPanel gp = new GridPanel();
		// The base-directory combo is prefilled from the stored preference under the command-line
		// editor's base-dir key and its default directory list.
		baseDirTF = new PrefillCombo(CommandLineExecEditor.BASE_DIR_KEY, null, CommandLineExecEditor.DEFAULT_DIRS, LisaPrefs.getLisaPrefsObj(), false, this);
		baseDirTF.setTooltipText(ModuleLegacy.resources.get("suite.editor.basedirTT"));
		JButton bdb = new JButton("...");
		bdb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				File dir = LisaBrowseForStreamButton.browseForDirectory(SuiteBaseInfoEditor.title, baseDirTF.getText(), baseDirTF.getComponent());
				// A cancelled browse returns null and leaves the current text unchanged.
				if (dir == null) return;
				// The chosen path is converted to a property string against the suite's project
				// root, or against a null root when no SuiteInfo is set yet.
				baseDirTF.setText(ProjectManager.convertPathToPropertyString(dir.getAbsolutePath(), (si!=null?si.getProjectRoot():null)));
			}
		});
		gp.add(ModuleLegacy.resources.get(
		    "suite.editor.basedir"), baseDirTF.getComponent(), bdb);
		JButton openStaging = new JButton(ModuleLegacy.resources.get("common.open.b", new String[0]));
		defStageTF = ProjectAssetComboBox.createStagingDocsCB();
		gp.add(ModuleLegacy.resources.get(
		    "suite.editor.defstagedoc"), defStageTF, openStaging);
		openStaging.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String name = defStageTF.getSelectedFileName();
				// The Open buttons for the staging and audit docs only open an editor when the
				// selection names an existing regular file.
				File file = (name == null ? null : new File(name));
				if (file != null && file.isFile()) {
					RunDocEditor.showEditor(name);
				}
			}
		});
		JButton openAudit = new JButton(ModuleLegacy.resources.get("common.open.b", new String[0]));
		defAuditTF = ProjectAssetComboBox.createAuditDocsCB();
		gp.add(ModuleLegacy.resources.get(
		    "suite.editor.defauditdoc"), defAuditTF, openAudit);
		openAudit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String name = defAuditTF.getSelectedFileName();
				File file = (name == null ? null : new File(name));
				if (file != null && file.isFile()) {
					AuditEditor.showEditor(name);
				}
			}
		});
		// The coordinator list comes from the factory list and is made editable so a name not in
		// the list can be typed.
		defCSCB = TestAdmin.generateFactoryList(false);
		defCSCB.setEditable(true);
		// An empty entry at index 0 allows no default coordinator; display selects it when the
		// stored value is null, because safeString turns null into an empty string.
		defCSCB.insertItemAt("", 0);
		// Placing the combo at NORTH of its holder keeps it at its preferred height inside the
		// grid cell.
		JPanel cscbholder = new JPanel(new BorderLayout(0,0));
		cscbholder.add(defCSCB, BorderLayout.NORTH);
		gp.add(ModuleLegacy.resources.get("suite.editor.defcoord"), cscbholder);
		defaultsTab = gp.getPanel();
	}

	private void makeRunModeTab() {
		JPanel selectMode = new JPanel(new GridBagLayout());
		selectMode.setBorder(BorderFactory.createTitledBorder(ModuleLegacy.resources.get("suite.editor.modegroup")));
		JLabel naForJUnit = new JLabel(ModuleLegacy.resources.get("suite.editor.modegroup.junit"));
		GridBagHelper.addRow2GB(selectMode, naForJUnit);
		rtSerial = new JRadioButton(ModuleLegacy.resources.get("suite.editor.serialmode"));
		rtSerial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Writes the run type straight into the SuiteInfo, so a click before setSuiteInfo
				// would throw.
				si.setRunType("serial");				
				handleModeSelection();
			}
	    });
		GridBagHelper.addRow2GB(selectMode, rtSerial);
		rtConcurrent = new JRadioButton(ModuleLegacy.resources.get("suite.editor.parallelgroup"));
		rtConcurrent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				si.setRunType("concurrent");
				handleModeSelection();
			}
	    });
		GridBagHelper.addRow2GB(selectMode, rtConcurrent);
		rtSerial.setToolTipText(ModuleLegacy.resources.get("suite.editor.runmode.serial"));
		rtConcurrent.setToolTipText(ModuleLegacy.resources.get("suite.editor.runmode.parallelstatic"));
		// The group makes serial and concurrent mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(rtSerial); bg.add(rtConcurrent);
		
		allowDupesCB = new JCheckBox(ModuleLegacy.resources.get(
		    "suite.editor.allowdupsL"));
		allowDupesCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Like the run type, the duplicates flag is pushed into the SuiteInfo at once
				// rather than waiting for save.
				si.setAllowDuplicates(allowDupesCB.isSelected());
			}
	    });
		allowDupesCB.setToolTipText(ModuleLegacy.resources.get("suite.editor.runmode.allowduplicate"));
		GridBagHelper.addRow2GB(selectMode, allowDupesCB);
		
		runModeTab = new JPanel(new FlowLayout(FlowLayout.LEFT));
		runModeTab.add(selectMode);
		// Called during construction, when the SuiteEditor field is still null, so it returns
		// without prompting.
		handleModeSelection();
	}
	
	/**
	 * Only runs the mobile check when a SuiteEditor is set and serial is not selected; for a
	 * mobile suite file it asks for confirmation.
	 */
	private void handleModeSelection(){
		if(se != null && !rtSerial.isSelected()) {
			MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
			if(helper.isMobileSuiteFile(se.getSuiteFile())){
				String message = "Only serial execution mode is suppported for mobile tests. Select 'YES' to keep and 'NO' to cancel mode selection.";
				// Choosing NO switches the selection back to serial. YES leaves the concurrent
				// choice in place.
				if(JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(SuiteBaseInfoEditor.this, message, "Invalid Selection", JOptionPane.YES_NO_OPTION)){
					// setSelected does not fire an ActionEvent, so the SuiteInfo keeps the
					// concurrent run type written by the click; save later resets it from the
					// radio state.
					rtSerial.setSelected(true);
				}
					
			}
		}		

	}


	/**
	 * Stops with an error dialog if validation fails; otherwise stages the suite file and shows
	 * every test it contains in a scrollable list dialog of 400 by 600.
	 */
	private void buildTestList() 
	{
		String valid = validateEditor();
		if (valid != null) {
			LisaGuiPanel.errorMsg(this, title, ModuleCore
			    .resources.get("autogen.testing.SuiteBaseInfoEditor.str.6",valid));
			return;
		}
		
		try {
			// Any Throwable from staging or listing is caught and shown with its message, so a bad
			// suite file cannot escape this button handler.
			StagedSuite ss = new StagedSuite();
			ss.addRegressions(se.getSuiteFile());
			List tests = ss.getAllTests();
			// The list is copied into a Vector because that is the collection type the JList
			// constructor accepts here.
			Vector v = new Vector(tests.size());
			v.addAll(tests);
			JList jl = new JList(v);
			JScrollPane jsp = new JScrollPane(jl, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			LisaGuiPanel.makeSimpleDialog(this, ModuleLegacy.resources.get("suite.editor.listdialoguetitle"),
			    new JLabel("  "), jsp, new JLabel("  "), false, new Dimension(400, 600));
		} catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this, title, ModuleCore
			    .resources.get("autogen.testing.SuiteBaseInfoEditor.str.6",tw.getMessage()), tw);
		}
	}
	
	public void setSuiteInfo(SuiteInfo si) {
		this.si = si;
	}

	public void display() {
		nameTF.setText(si.getName());
		// safeString guards against a null run type: any value other than "concurrent", including
		// null or empty, selects serial.
		String rt = StrUtil.safeString(si.getRunType());
		rtConcurrent.setSelected(rt.equals("concurrent"));
		rtSerial.setSelected(!rt.equals("concurrent"));
		defStageTF.setSelectedItem(si.getDefStaging());
		defCSCB.setSelectedItem(StrUtil.safeString(si.getDefCS()));
		defAuditTF.setSelectedItem(si.getDefAudit());
		allowDupesCB.setSelected(si.isAllowDuplicates());
		baseDirTF.setText(StrUtil.safeString(si.getBasePath()));
		startupTestTF.setSelectedItem(si.getSetupTest());
		teardownTestTF.setSelectedItem(si.getTeardownTest());
		// Links the entries editor to this panel after the fields are filled.
		see.setSuiteEditor(this);
		OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
			public void eventReceipt(Object event) {
				String name = nameTF.getText();
				if (StrUtil.isEmpty(name)) name = title;
			}
		});
	}
	
	@Override
	public String validateEditor() {
		// Checks run in order and the first failure's message is returned: a missing name, then a
		// suite with no entries, then any message from the entries editor; null means all passed.
		if (nameTF.getText().length() == 0) return ModuleLegacy.resources.get("testing.suiteed.neednameMsg", new String[0]);
		if (si.getEntries().size() == 0) return ModuleLegacy.resources.get("testing.suiteed.needentryMsg", new String[0]);
		String msg = see.isEditorValid();
		if (msg != null) return msg;
		return null;
	}
	@Override
	public void save() {
		si.setName(nameTF.getText());
		// The run type is derived from the concurrent button alone: anything but concurrent saves
		// as serial.
		if (rtConcurrent.isSelected()) si.setRunType("concurrent"); else si.setRunType("serial");
		si.setDefStaging(getSelectedStagingDoc());
		// The cast works because the combo holds the empty string, factory entries or typed text.
		si.setDefCS((String)defCSCB.getSelectedItem());
		si.setDefAudit(defAuditTF.getSelectedAsset());
		si.setAllowDuplicates(allowDupesCB.isSelected());
		si.setBasePath(baseDirTF.getText());
		si.setSetupTest(startupTestTF.getSelectedAsset());
		si.setTeardownTest(teardownTestTF.getSelectedAsset());
		// Entries are saved last, through the entries editor's own save.
		see.save();
	}
	
	/**
	 * Shared by save and getDefStage, so both read the staging doc the same way.
	 */
	private String getSelectedStagingDoc() {
		return defStageTF.getSelectedAsset();
	}
	
	public String getEditorName() {
		return nameTF.getText();
	}
	public SuiteInfo getSuiteInfo() {
		return si;
	}
	public String getDefStage() {
		return getSelectedStagingDoc();
	}
	public String getDefAudit() {
		return defAuditTF.getSelectedAsset();
	}
	public String getBaseDir() {
		return baseDirTF.getText();
	}

	/**
	 * setName and getName read and write the suite name text field, so they never set or return a
	 * plain component name.
	 */
	public void setName(String name) {
		nameTF.setText(name);
	}
	
	public String getName() {
		return nameTF.getText();
	}
	
	/**
	 * Relinks the entries editor to this panel without redisplaying the other fields.
	 */
	public void setSuiteBaseInfoEditorForSSE() {
		see.setSuiteEditor(this);
	}

	public SuiteEntriesEditor getSee() {
		return see;
	}

}
