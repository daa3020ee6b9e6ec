/*
 * Provides the Swing editor for suite documents (.ste files), which holds one SuiteInfo model
 * behind four tabs: base info, reports, metrics and documentation. A constructor calls init, which
 * checks the project, builds the tabs with setup, and then either loads the file into si or
 * creates a default suite. After that, display pushes si into the sub-editors, and save copies the
 * user's edits back. save2XML validates, saves, picks a file if needed and serializes through
 * writeFile. Dirty tracking compares a fresh XML serialization of si with origFile. A null si
 * marks the panel as closed.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.RunDocEventEditor;
import com.obvelor.lisa.editor.RunDocMetricEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class SuiteEditor extends ProjectAssetPanel {
	
	private static final long serialVersionUID = 4997953033038258973L;

	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.testing.SuiteEditor");

	/**
	 * Used as the title of every dialog here, and as the tab title when the suite has no name yet.
	 */
	private static String title = ModuleLegacy.resources.get("testing.suiteed.title");

	public static final String SUITE_DOC_LABEL = ModuleLegacy.resources.get("testing.suiteed.suite");

	/**
	 * Restricts the browse dialogs opened by getSuiteDocFile to the .ste extension.
	 */
	public static SimpleFileFilter fileFilter = new SimpleFileFilter(
			new String[] { "ste" },
			ModuleCore.resources.get("autogen.testing.SuiteEditor.str.0"));

	/**
	 * The model being edited; closePanel and reloadEditor set it to null, and isClosed and init
	 * treat null as a closed panel.
	 */
	private SuiteInfo si;

	/**
	 * Stream info from the last load; save2XML uses its type to force a file prompt for a non-file
	 * stream, and init closes its stream when loading fails.
	 */
	private StreamHelp.Info info;

	private String fileName = ""; // full path of suite doc

	/**
	 * Baseline XML that setDirtyBit compares against; load, updateOriginalFile and writeFile
	 * replace it.
	 */
	private String origFile = ""; // the original file

	private NetBeansEditorPanel docoPanel;

	private JLabel fileSavedAs; // controlled by save/save2

	private SuiteEditor me = this;

	private RunDocEventEditor reports;

	private RunDocMetricEditor metrics;

	private SuiteBaseInfoEditor base;

	private static final String openHelp = ModuleLegacy.resources.get("testing.suiteed.needsuite");

	private static final String saveHelp = ModuleLegacy.resources.get("testing.suiteed.need2save");

	public static final String PREFILL_KEY = "Suite";
 
	/**
	 * Kept so that reloadEditor can pass the same directory back to init.
	 */
	private File suiteDir=null;
	
	/**
	 * Builds a throwaway instance through the private constructor and ignores any Throwable it
	 * raises.
	 */
	public static void preflight() {
		 
		try {
			new SuiteEditor();
		} catch (Throwable th) {
			 
		}
	}

	// meant for warming up
	private SuiteEditor() {
		// Builds only the components: no model, no file and no project check.
		setup();
	}

	/**
	 * A null suiteDir makes createDefaultSuiteForProject fall back to the project's suites path.
	 */
	public SuiteEditor(String stFile) {
		this(stFile,null);
	}
	public SuiteEditor(String stFile,File suiteDir) {
		// checkExist is true, so a file already open in another editor selects that editor and
		// closes this one.
		init(stFile,suiteDir,true);
	}

	private void init(String stFile,File suiteDir,boolean checkExist) {
		try {
			this.suiteDir=suiteDir;
			// A file outside the proper project closes the panel before any component is built.
			if(!ensureProperProject(stFile)) {
				closePanel(true);
				return;
			}
			// Must come before load, because load reaches display through updateOriginalFile, and
			// display uses base, reports, metrics and docoPanel.
			setup();
			si = new SuiteInfo();
			boolean isLoaded = load(stFile,checkExist);
			// load nulls si when it closes this panel, so nothing more is built here.
			if (!isLoaded && si == null) {
				if (info != null)
					StreamHelp.close(info.getStream());
				return;
			}
			if (!isLoaded) {
				// reasons why this is reached:
				// 1. no suite exists for provided project
				// 2. the user has provided a file that does not exist
				si = new SuiteInfo();
				if (info != null)
					StreamHelp.close(info.getStream());
				fileName = "";
				// The suite is only created or given a project root when the file, or suiteDir
				// when no file is given, lies inside the current project's directory.
				if ((LisaFrame.getLisaMainPanel().getCurrentProject() != null)
						&& ProjectManager
								.hasDirInPath(
										(stFile != null) ? new File(stFile)
												: suiteDir,LisaFrame.getLisaMainPanel()
												.getCurrentProject()
												.getProjectDir())) {

					if (stFile == null) {
						// No file was given, so a new default suite file is written; a cancelled
						// name prompt or a failed write closes the panel.
						boolean created = createDefaultSuiteForProject(suiteDir,LisaFrame.getLisaMainPanel()
										.getCurrentProject());
						if (!created) {
							// file creation failed apparently
							closePanel(true);
							return;
						}
					} else {
						// set projectRoot. Seeds the suite.defaultSuiteFile
						// property when suite is saved.
						si

								.setProjectRoot(LisaFrame.getLisaMainPanel()

										.getCurrentProject().getProjectDir()
										.getPath());
					}
				}
				// Runs even when the project check fails, so the empty suite is shown and becomes
				// the clean baseline.
				updateOriginalFile();
			}
		} catch (Exception ex) {
			// An IllegalArgumentException whose message starts with the given resource text is
			// shown as a project mismatch; any other exception gets the generic open error. Both
			// paths close the panel.
			if(ex instanceof IllegalArgumentException && ex.getMessage()!=null && ex.getMessage().startsWith(ModuleCore.resources.get("autogen.testing.SuiteEditor.str.1"))) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
						ModuleLegacy.resources.get("testing.suiteed.title"),
						ModuleLegacy.resources.get("testing.suiteed.project.mismatch"));
			} else {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
						ModuleLegacy.resources.get("testing.suiteed.title"),
						ModuleLegacy.resources.get("testing.suiteed.exonopen"), ex);
			}
			closePanel(true);
		}
	}

	// precondition: validated for correct project
	private boolean createDefaultSuiteForProject(File suiteDir,
			Project project) {
		
		// Uses the caller's directory if one is given, otherwise the suites path of the project.
		File dir=suiteDir==null? new File(ProjectManager
				.getSuitesPath(project)):suiteDir;
		String defaultName = "AllTestsSuite";
		String name = defaultName;

		// dir.list() returns null for a missing or unreadable directory, so the name search is
		// skipped.
		if (dir != null && dir.list() != null && dir.list().length > 0) {
			List<String> list = Arrays.asList(dir.list());
			// Adds a number until the name is free; for example, if the list holds
			// AllTestsSuite.ste and AllTestsSuite1.ste, i=0 gives AllTestsSuite1 and i=1 gives
			// AllTestsSuite2, which ends the loop. The list size bounds the number of tries.
			for (int i = 0; list.contains(name+".ste") && i <  list.size(); i++) {
				name = defaultName+ (i+1);
			}
		} 

		// first let the user decide the default name for the suite
		name = LisaGuiPanel.getTextField(LisaFrame.getInstance(),
				ModuleLegacy.resources.get("project.new.suite.prompt.title"),
				ModuleLegacy.resources.get("project.new.suite.prompt.request"),
				name);

		// A cancelled name prompt returns false, and init then closes the panel.
		if (name == null) {
			return false;
		} else {
			// fileName is set here, before the overwrite questions, so writeFile below targets
			// this path.
			fileName = dir.getPath() + File.separator + name +".ste" ;
			boolean exists = StreamHelp.checkFileStreamExists( fileName );
			if (exists) {
				int option = JOptionPane.showConfirmDialog(LisaFrame.getInstance(),
						ModuleLegacy.resources.get("odd.overwrite.ask"),
						title,
						JOptionPane.YES_NO_OPTION);
				if(option == JOptionPane.NO_OPTION){
					return false;
				}
				// A second editor open on the same file needs its own confirmation and is removed
				// from the control panel before the file is replaced.
				SuiteEditor se = findExistingEditor(fileName);
				if (se != null) {
					boolean yes = LisaGuiPanel.askYesNo(this,
							ModuleLegacy.resources.get("editor.lisadoc.overwrite.title"),
							ModuleLegacy.resources.get("editor.lisadoc.overwrite.question",
									new String[]{"suite", fileName}));
					if (!yes)
						return false;

					// remove the existing editor before saving the file
					master.getControlPanel().remove(se);
				}
				// delete the file as you are going to overwrite
				try {
					// Removes the old file so that writeFile creates a fresh one; an exception
					// here is only logged and the write is still attempted.
					new File(fileName).delete();
				} catch (Exception e){
					cat.debug("Error deleting the existing config file " + fileName + " , for replacement with a new one.", e);
				}
			}
		}

		// Fills si with the project's defaults and the chosen name before it is serialized.
		ProjectManager.setSuiteDefaults(project, si, name);

		try {
			writeFile();
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("testing.suiteed.badsave") + " " + ex.toString();
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("testing.suiteed.badsaveMsg"), msg);
			return false;
		}

		// Refreshes the project panel so the new suite file appears there.
		master.refreshProjectPanel();
		return true;
	}

	public Frame getFrame() {
		return (Frame) getManager();
	}

	public SuiteInfo getSuiteInfo() {
		return si;
	}

	@Override
	public String getAppName() {
		String out = title;
		return (out);
	}

	@Override
	public String getContextHelpPage() {
		return (ModuleLegacy.resources.get("gui.help.suiteeditor.page"));
	}

	@Override
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.suiteeditor");
	}

	@Override
	public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs,
			JMenuItem close, JMenuItem closeAll) {
		// The EDIT_SUITE permission decides whether Save and Save As are enabled and wired at all.
		boolean hasEditTestCasePermission = LisaSecurityManager
				.canCurrentUserPerformActivity(ITKOActivity.EDIT_SUITE, false);
		if (hasEditTestCasePermission) {
			save.setEnabled(true);
			save.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Save stops when detectFileModification returns true.
					if (detectFileModification())
						return;					
					save2XML(false);
				}
			});

			saveAs.setEnabled(true);
			saveAs.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The result is ignored here, so Save As always goes on to save2XML(true).
					detectFileModification();		
					save2XML(true);
				}
			});

		} else {
			// disable the save and saveAs if the user does not have write
			// permissions
			save.setEnabled(false);
			saveAs.setEnabled(false);
		}
		close.setText(ModuleLegacy.resources.get("testing.suiteed.close"));
		close.setEnabled(true);
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When the panel is not showing, the close is forced and the unsaved-changes
				// prompt is skipped.
				closePanel(!me.isShowing());
			}
		});
		closeAll.setEnabled(true);
	}

	private void setup() {
		base = new SuiteBaseInfoEditor();
		// Gives the base editor a reference back to this panel.
		base.setSe(this);
		JPanel bt = new JPanel(new BorderLayout());
		bt.setBorder(BorderFactory.createEtchedBorder(
				javax.swing.border.EtchedBorder.LOWERED));
		// Status line along the bottom edge; display fills it with the saved-as path.
		fileSavedAs = new JLabel("");
		
		bt.add(fileSavedAs, BorderLayout.CENTER);
		reports = new RunDocEventEditor(true);
		metrics = new RunDocMetricEditor();

		JTabbedPane tabs = new JTabbedPane(SwingConstants.BOTTOM);
		Component comp = buildDocTab();
		// Tabs are added in the order base, reports, metrics, documentation.
		tabs.add(ModuleLegacy.resources.get("testing.suiteed.tab.base.title"), base);
		tabs.add(ModuleLegacy.resources.get("testing.suiteed.tab.report.title"), reports);
		tabs.add(ModuleLegacy.resources.get("testing.suiteed.tab.metric.title"), metrics);
		tabs.add(ModuleLegacy.resources.get("testing.suiteed.tab.docs.title"), comp);

		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
		add(bt, BorderLayout.SOUTH);

		addComponentsMouseListener();
	}

	private Component buildDocTab() {
		// XML editor whose text is written into si's documentation by save().
		docoPanel = new NetBeansEditorPanel(EditorType.XML);
		docoPanel.setEditable(true);

		JPanel title = ClientUtils.getTitlePanel(ModuleLegacy.resources
				.get("testing.suiteed.tab.docs.title"));
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(title, BorderLayout.NORTH);
		holder.add(docoPanel, BorderLayout.CENTER);
		return holder;
	}

	/**
	 * Needs a non-null si and the components from setup; it refreshes every tab, the status line
	 * and the main tab title from the model.
	 */
	public void display() {
		base.setSuiteInfo(si);
		base.display();

		reports.setRunInfo(si.getRunInfo());
		reports.display();

		metrics.setRunInfo(si.getRunInfo());
		metrics.display();

		docoPanel.setText(si.getDocumentation());

		String f = fileName;
		// An empty file name, as for an unsaved new suite, is shown with the "not available" text.
		if (StrUtil.isEmpty(fileName))
			f = ModuleLegacy.resources.get("testing.suiteed.na");

		fileSavedAs.setText(ModuleLegacy.resources.get("lpe.savedas.appened",
				new String[] { f }));
 		String name = si.getName();
		// because name is blank before the first save
		if (name == null || name.length() == 0)
			   name = SuiteEditor.title;
		// The tab title uses the suite name and the file path shown in the status line.
		LisaFrame.getLisaMainPanel().setTabTitle(name, f,this);
	}

	/**
	 * Returns the first error message from base, then reports, then metrics, or null when all
	 * three accept their input.
	 */
	private String isEditorValid() {
		String msg = base.validateEditor();
		if (msg != null)
			return msg;
		msg = reports.validateEditor();
		if (msg != null)
			return msg;
		msg = metrics.validateEditor();
		if (msg != null)
			return msg;
		return msg;
	}

	/**
	 * Copies the UI into si: base fields, then documentation text, then reports and metrics.
	 */
	private void save() {
		if (base != null)
			base.save();
		si.setDocumentation(docoPanel.getText());
		if (reports != null)
			reports.save();
		if (metrics != null) {
			// Metrics gets the current run info from si again before storing its edits.
			metrics.setRunInfo(si.getRunInfo());
			metrics.save();
		}
	}

	public void setFileName(String fn) {
		fileName = fn;

	}

	/**
	 * Returns true only when validation, the optional file prompt and the write all succeed;
	 * as=true forces a new file choice and renames the suite after it.
	 */
	public boolean save2XML(boolean as) {
		String msg = isEditorValid();
		if (msg != null) {
			LisaGuiPanel.errorMsg(this, title, msg);
			return false;
		}
		save();
		
		QuickStartPanel quickStartPanel  =
				master.getControlPanel().getQuickStartPanel();
		if(quickStartPanel!=null){
			// Any open quick start panel is reset before the save continues.
			quickStartPanel.resetNeeded();
		}
		
		String oldRun = fileName;
		try {
			// Asks for a file when there is no name yet, on Save As, or when the suite was loaded
			// from a stream that is not a plain file.
			if (fileName == null || fileName.length() == 0 || as || 
					(info != null && info.getType() != StreamHelp.TYPE_FILE)) {
				fileName = getSuiteDocFile( 
						ModuleLegacy.resources.get("testing.suiteed.savetitle"),
						1, saveHelp,false,base.getName());
				
				if (fileName == null) {
					// A cancelled file dialog restores the previous name and leaves the suite
					// unsaved.
					fileName = oldRun;
					return false;
				}
			}

			if (as) {
				// On Save As the suite name comes from StreamHelp.stripNameAway applied to the
				// chosen path with ".ste".
				si.setName(StreamHelp.stripNameAway(fileName, ".ste"));
			}

			writeFile();

 			if(!LisaFrame.getInstance().isEclipsePlugin())
				master.refreshProjectPanel();
			// Redisplays so the status line and tab title show the new file name.
			display();
 			
			cat.info(ModuleLegacy.resources.get("testing.suiteed.saved2") + " " + fileName);
			return true;
		} catch (Exception ex) {
			// nicerWriteErrorMsg is tried first, and the generic bad-save dialog appears only when
			// it returns false.
			if (!nicerWriteErrorMsg(ex)) {
				msg = ModuleLegacy.resources.get("testing.suiteed.badsave") + " " + ex.toString();
				LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("testing.suiteed.badsaveMsg"),
						msg);
			}
		}
		return false;
	}

	/**
	 * Serializes si and writes it to fileName. If the missing file cannot be created, it returns
	 * silently without writing or updating the baselines.
	 */
	private void writeFile() throws FileNotFoundException, IOException {
		String s = SuiteEditor.writeToString(si);
			
		File suiteFile = new File(fileName);
		if (!suiteFile.exists()){
			boolean result = suiteFile.createNewFile();
			if (!result)	
				return;		
		}
		
		StreamHelp.writeFileOfString(fileName, s);
		// Records the path in the "Suite" prefill history of the user's preferences.
		PrefillCombo.addPrefillEntry(PREFILL_KEY, LisaPrefs.getLisaPrefsObj(),
				fileName);
		/* Update last modified time after saving the file */
		lastModifiedTime = new File(fileName).lastModified();
		// Setting the baseline to what was just written makes the next setDirtyBit report no
		// changes.
		origFile = s;
	}

	/**
	 * With a null suiteInfo nothing is written, and the buffer is closed and returned as it is.
	 */
	public static String writeToString(SuiteInfo suiteInfo) {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
		if(suiteInfo != null){
			suiteInfo.writeXML(bw.getPW());
		}
		return bw.close();
	}

	private static String getSuiteDocFile(String title,int type, String help,
										   boolean open,String defaultSaveFileName) {
		 // The dialog starts in the suite directory under the current project's absolute path.
		 return LisaBrowseForStreamButton.doBrowserDialog(type, open, title, 
				LisaFrame.getLisaMainPanel().getCurrentProject().getAbsoluteProjectPath()
				+ File.separator + ProjectManager.getInstance().getSuiteDir(), 
				fileFilter,
				LisaFrame.getMe(), defaultSaveFileName);
	}

	public static String fileOpen(int type) {
		return getSuiteDocFile(ModuleLegacy.resources.get("testing.suiteed.opentitle"),type,openHelp, true,"");
	}

	public String getSuiteFile() {
		// Never returns null, so callers can compare the result with equals directly.
		if (fileName == null)
			return "";
		return fileName;
	}

	@Override
	public String getFileName() {
		return getSuiteFile();
	}

	// is there another editor with this doc open
	private SuiteEditor findExistingEditor(String doc) {
		IControlPanel controlPanel = master.getControlPanel();
		for (Component c : controlPanel.getComponents()) {
			if (c == this)
				continue;
			if (c instanceof SuiteEditor) {
				SuiteEditor tce = (SuiteEditor) c;
				if (tce.getSuiteFile().equals(doc)) {
					return tce;
				}
			}
		}
		return null;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("REC")
	public boolean load(String fn) {
		return load(fn,true);
	}
	
	public boolean load(String fn,boolean checkExist) {
		boolean result = false;
		// With checkExist true, a file already open elsewhere selects that editor, closes this one
		// and returns false; a null fn also returns false.
		if (fn != null && (!checkExist || !checkFileDupesExist(fn))) {
			try {
				info = StreamHelp.fileOpenerWithInfo(fn);
				// The raw text read here is only a temporary baseline; updateOriginalFile below
				// replaces it with the serialized model.
				origFile = StreamHelp.readFileIntoString(info.getStream());
				// The model is parsed from the file through LisaDocument, separately from the
				// stream read above.
				si = new SuiteInfo(new LisaDocument(fn, ".ste"));

				// A project root is filled in only when the file has none and lies inside the
				// current project's directory.
				if ((LisaFrame.getLisaMainPanel().getCurrentProject() != null)
						&& (si.getProjectRoot() == null)
						&& ProjectManager
								.hasDirInPath(new File(fn),LisaFrame.getLisaMainPanel()
										.getCurrentProject().getProjectDir())) {

					si

							.setProjectRoot(LisaFrame.getLisaMainPanel()

									.getCurrentProject().getProjectDir()
											.getPath());

				}

				fileName = fn;

				/* Updating last modified time after loading the file */
				lastModifiedTime = new File(fileName).lastModified();

				PrefillCombo.addPrefillEntry(PREFILL_KEY, LisaPrefs
						.getLisaPrefsObj(), fn);
				if (cat.isDebugEnabled())
					cat.debug("Suite Doc loaded");

				// Resets the baseline to the serialized model, so the dirty check compares two
				// strings produced the same way.
				updateOriginalFile();
				result = true;
			} catch (Exception ex) {
				cat.error("Bad suite open", ex);
				LisaGuiPanel.errorMsg(this, title,
						ModuleLegacy.resources.get("testing.suiteed.badopenMsg")
						, ex);
				// Closing sets si to null, which is how init tells a failed load apart from an
				// empty one.
				closePanel(true);
			}
		}
		return result;
	}

	private void updateOriginalFile() {
		display();
		// Makes the same updateModel call as setDirtyBit before serializing, so the baseline
		// matches what a later comparison produces.
		base.getSee().updateModel();
		this.origFile = writeToString(si);
	}

	public boolean isClosed() {
		return (si == null);
	}

	public void addTestCaseToSuite(boolean exists, String fName,
			String testCaseFile, String runDoc, String coordServer)
			throws IOException, TestDefException, SAXException {

		// determines if to load the existing suite
		if (exists) {
			// Goes through the duplicate check, so an already-open file closes this panel and
			// leaves si null.
			load(fName);
		}
		// build a new suite doc
		else {
			// A new suite takes its name from the target file, and that name is also put into the
			// base editor.
			fileName = fName;
			si.setName(StreamHelp.stripNameAway(fileName, ".ste"));
			base.setName(si.getName());
		}
		SuiteEntry se = new SuiteEntry(runDoc,
				testCaseFile, coordServer,
				"com.obvelor.lisa.files.DefaultAudit.aud");

		// Covers the case where load closed this panel and set si to null.
		if (si == null) {
			si = new SuiteInfo();
		}
		si.addSuiteEntry(se);
		base.setSuiteBaseInfoEditorForSSE();

		// save once the pending UI events have been processed
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The save runs later on the event thread, after the pending UI events have been
				// processed.
				save2XML(false);
			}
		});
	}

	/**
	 * On a duplicate it closes this panel and selects the editor that already has the file open.
	 */
	private boolean checkFileDupesExist(String fn) {
		SuiteEditor ste = findExistingEditor(fn);
		if (ste != null) {
			closePanel(true);
			master.setSelectedAppTab(ste);
			return true;
		}
		return false;
	}

	@Override
	public boolean hasChanged() {
		return getDirtyBit();
	}

	/**
	 * Marks the panel dirty when the current serialization differs from origFile, and also when
	 * serializing throws. With no model or base editor it counts as clean.
	 */
	@Override
	public void setDirtyBit() {
		if (si != null && base != null) {
			try {
				base.getSee().updateModel();
				String newFile = writeToString(si);
				super.setDirtyBitTo(!newFile.equals(origFile));	
			} catch (Exception ex) {
				ex.printStackTrace();
				 cat.error(ModuleLegacy.resources.get("testing.suiteed.ex"), ex);
				super.setDirtyBitTo(true);
			}
		} else
			super.setDirtyBitTo(false);
	}

	@Override
	public boolean closePanel(boolean mustClose) {
		try {
			// mustClose skips the save prompt, and so does a panel with no changes.
			if (!mustClose && hasChanged()) {
				String nm = si.getName();
				if (nm == null) {
					nm = ModuleLegacy.resources.get("testing.suiteed.unknown");
				}
				switch (JOptionPane.showConfirmDialog(LisaFrame.getInstance(),
						ModuleLegacy.resources.get("wanttosavewithnameQ") + " " + nm,
						title, JOptionPane.YES_NO_CANCEL_OPTION)) {
				case JOptionPane.YES_OPTION:
					// Saving on close needs EDIT_SUITE; without it the user sees the access-denied
					// message and the panel stays open.
					boolean hasEditSuitePermission = LisaSecurityManager
							.canCurrentUserPerformActivity(
									ITKOActivity.EDIT_SUITE, false);
					if (!hasEditSuitePermission) {
						User user = LisaSecurityManager.getCurrentUser();
						String msg = LisaSecurityManager
								.getAccessDeniedMessage(user,
										ITKOActivity.EDIT_SUITE);
						LisaGuiPanel.errorMsg(me, title, msg);
						return false;
					}

					// A failed or cancelled save keeps the panel open.
					if (!(save2XML(false)))
						return false;
					break;
				case JOptionPane.CANCEL_OPTION:
					// as far as canceled is concerned we do nothing.
					return false;
				case JOptionPane.NO_OPTION:
					// close without saving
					break;
				default:
					// a dismissed dialog keeps the panel open, like cancel
					return false;
				}
			}
			si = null; // prevents recursion
			// destroy runs after si is set to null, so isClosed is already true during teardown.
			destroy();
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("testing.suiteed.badclose");
			LisaGuiPanel.errorMsg(this, title, msg, ex);
			return false;
		}
		return true;
	}

	/**
	 * Opens a suite editor for the given file unless one is already open.
	 * @param name
	 */
 	
	public static void showEditor(String name) {
		// findExistingSuiteEditor also selects the matching tab, so a file that is already open is
		// just brought forward.
		SuiteEditor se = findExistingSuiteEditor(name);
		if (se == null) {
			LisaFrame.getLisaMainPanel().setSuiteEditorPanel(name);
		}
	}

	/**
	 * @param name is the file name for the suite editor to search.
	 * @return the open editor for that file, selected, or null
	 */
	public static SuiteEditor findExistingSuiteEditor(String name) {
		// An empty name never matches any editor.
		if (StrUtil.isEmpty(name)) {
			return null;
		} else {		 
			IControlPanel controlPanel = master.getControlPanel();
			for (Component c : controlPanel.getComponents()) {
				if (c instanceof SuiteEditor) {
					SuiteEditor se = (SuiteEditor) c;
					if (se.getSuiteFile().equals(name)) {
						// Selecting the tab is a side effect of a successful lookup.
						controlPanel.setSelectedComponent(c);
						return se;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean reloadEditor() {
		// The prompt text depends on whether there are unsaved changes; any answer except No,
		// including a dismissed dialog, reloads the file.
		switch (JOptionPane.showConfirmDialog(LisaFrame.getInstance(),
				ModuleLegacy.resources.get(hasChanged() ? "lisa.gui.editor.file.modified.1"
						: "lisa.gui.editor.file.modified.2",
						new String[] { this.getFileName() }),
						title, JOptionPane.YES_NO_OPTION)) {
		case JOptionPane.NO_OPTION:
			// do nothing
			return false;
		default:
			// Takes the file's current timestamp as the new baseline before rereading it.
			lastModifiedTime = new File(getFileName()).lastModified();  
			si = null;
			// Clears the components because init calls setup, which adds a fresh set.
			this.removeAll();
			// checkExist is false, so the duplicate-editor search is skipped for this reload.
			init(getFileName(),suiteDir,false);
			return true;
		}
	}

	
}
