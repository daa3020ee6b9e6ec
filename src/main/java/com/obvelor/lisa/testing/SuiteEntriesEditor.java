/*
 * Provides the Swing panel that edits a test suite's entries: a list of entries on the left and,
 * on the right, a type selector and detail fields for the selected entry. The handler methods move
 * data between a SuiteEntry and the controls: displayInEditor fills the controls, while
 * saveFromEditor and the focus and item listeners write them back. makeLE builds the "type : spec"
 * text that EntriesRenderer splits to pick an icon and a label. onTypeChange switches the visible
 * asset field and enables only the fields that apply to the chosen type. isEditorValid and makeLE
 * read the suite through the stored suite editor, so setSuiteEditor has to run before they are
 * used.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ui.CSComboBox;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * The GUI to edit the suite entries.
 */
public class SuiteEntriesEditor
  extends JPanel
    implements ListEditorHandler
{
  // FIELDS- STATIC
  private static final long serialVersionUID = 1354340565845953127L;

  /**
   * The Copyright notice.
   */
  @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

  // display names of the openable types, indexed by the type passed to openChildFile
  private final static String[] NAMES = new String[]
  {
    ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.3"),
    ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.0"),
    ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.1"),
    ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.2"),
    ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.3"),
  };

  /**
   * Within this class it is used only by setRunName, to record a staging document that could not
   * be read.
   */
  protected static Log cat = LogFactory.getLog(SuiteEntriesEditor.class);

  /**
   * Public and static so the nested EntriesRenderer and the type labels share one icon per entry
   * type.
   */
  public static ImageIcon mariIcon = ModuleLegacy.resources.getIcon("icon.mari-editor");
  public static ImageIcon tcIcon = ModuleLegacy.resources.getIcon("icon.tc-editor");
  public static ImageIcon suiteIcon = ModuleLegacy.resources.getIcon("icon.suite-editor");
  public static ImageIcon marIcon = ModuleLegacy.resources.getIcon("icon.mar");
  public static ImageIcon dirIcon = ModuleLegacy.resources.getIcon("icon.folder-empty");
  public static ImageIcon dirTreeIcon = ModuleLegacy.resources.getIcon("icon.subgroup");

  // FIELDS
  private ListEditor le;
  /**
   * One radio button per entry type; setup puts all six in a single ButtonGroup, so at most one is
   * selected at a time.
   */
  private JRadioButton marInfoRB = new JRadioButton();
  private JRadioButton testCaseRB = new JRadioButton();
  private JRadioButton suiteRB = new JRadioButton();
  private JRadioButton marRB = new JRadioButton();
  private JRadioButton dirRB = new JRadioButton();
  private JRadioButton dirTreeRB = new JRadioButton();
  /**
   * Type captions shown beside the radio buttons; a MouseBridge makes a click on a caption select
   * its button.
   */
  private JLabel marInfoLabel = new JLabel(ModuleLegacy.resources.get("suite.editor.mariTYPE"));
  private JLabel testCaseLabel = new JLabel(ModuleLegacy.resources.get("suite.editor.tcTYPE"));
  private JLabel suiteLabel = new JLabel(ModuleLegacy.resources.get("suite.editor.suiteTYPE"));
  private JLabel marLabel = new JLabel(ModuleLegacy.resources.get("suite.editor.marTYPE"));
  private JLabel dirLabel = new JLabel(ModuleLegacy.resources.get("suite.editor.dirTYPE"));
  private JLabel dirTreeLabel = new JLabel(ModuleLegacy.resources.get("suite.editor.dirtreeTYPE"));
  private JCheckBox activeCB = new JCheckBox();
  /**
   * The owning suite editor, null until setSuiteEditor runs; it supplies the launch state, project
   * root and default staging and audit documents.
   */
  private SuiteBaseInfoEditor se = null;

  // fields for the top of the details
  private JLabel assetLabel = new LisaLabel(ModuleLegacy.resources.get("suite.editor.filedirTFL"));
  /**
   * One asset combo for each non-directory type, each a card in deck; the dir and dirTree types
   * share dirTF instead.
   */
  private ProjectAssetComboBox marInfo = ProjectAssetComboBox.createMARInfosCB(ModelArchiveInfoType.TEST, ModelArchiveInfoType.SUITE);
  private ProjectAssetComboBox testCase = ProjectAssetComboBox.createTestsCB();
  private ProjectAssetComboBox suite = ProjectAssetComboBox.createSuitesCB();
  private ProjectAssetComboBox mar = new ProjectAssetComboBox(".mar");
  /**
   * dirTF holds the directory path for both directory types; dirFileTF holds an optional file-name
   * regular expression that is enabled only for those two types.
   */
  private PrefillCombo dirTF = new PrefillCombo("lisa.selected.test.dir", null, LisaPrefs.getLisaPrefsObj(), false, null);
  private PrefillCombo dirFileTF = new PrefillCombo("lisa.selected.test.file", null, LisaPrefs.getLisaPrefsObj(), false, null);
  /**
   * The deck shows one card at a time, chosen in onTypeChange by the names "mari", "test",
   * "suite", "mar" and "dir".
   */
  private CardLayout dealer = new CardLayout();
  private JPanel deck = new JPanel(dealer);
  private JButton openFile = new JButton(ModuleLegacy.resources.get("common.open.b"));

  //fields for the bottom in the details
  private ProjectAssetComboBox stageTF = ProjectAssetComboBox.createStagingDocsCB();
  private JButton openStaging = new JButton(ModuleLegacy.resources.get("common.open.b"));
  /**
   * A single space rather than an empty string keeps the label's line height when no run name is
   * shown.
   */
  private JLabel runInfoLabel = new JLabel(" ");
  private ProjectAssetComboBox auditTF = ProjectAssetComboBox.createAuditDocsCB();
  private JButton openAudit = new JButton(ModuleLegacy.resources.get("common.open.b"));
  /**
   * Built in setup rather than here because it needs the current project from the main panel.
   */
  private CSComboBox csCB;


  /**
   * Creates new SuiteEntriesEditor instance.
   */
  public SuiteEntriesEditor()
  {
    // Builds every control; the list stays empty until setSuiteEditor supplies the suite's
    // entries.
    setup();
  }

  /**
   * add a suite editor so that we can interact with the test case.
   * @param se the suite editor
   */
  public void setSuiteEditor(SuiteBaseInfoEditor se)
  {
    this.se = se;
    SuiteInfo si = se.getSuiteInfo();
    le.setList(si.getEntries());
    // An empty suite gets one blank entry so the detail panel has something to edit; the add waits
    // for the event queue and re-checks the count, so nothing is added if the list filled up in
    // the meantime.
    if (si.getEntries().size() == 0)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
          public void run(){
            if (le.numElements() == 0)
            {
              le.addElement(newOne());
            }
          }
        });
    }
  }

  private void setup()
  {
    activeCB.setSelected(true);
    ButtonGroup rg = new ButtonGroup();
    rg.add(marInfoRB);
    rg.add(testCaseRB);
    rg.add(suiteRB);
    rg.add(marRB);
    rg.add(dirRB);
    rg.add(dirTreeRB);
    JPanel types = createTypesPanel();
    // A single listener is shared by all six type buttons, so any type change runs the same enable
    // and card logic.
    ActionListener rbAL = new ActionListener()
    {
        public void actionPerformed(ActionEvent actionEvent){
            onTypeChange();
        }
    };
    // ssnf and ssni copy the spec into the current entry when an asset field loses focus or
    // changes selection; sdfsnf and sdfsni do the same for the file regex.
    FocusListener ssnf = new FocusAdapter()
    {
        public void focusLost(FocusEvent event){
            setSpecName();
        }
    };
    ItemListener ssni = new ItemListener()
    {
        public void itemStateChanged(ItemEvent event){
            setSpecName();
        }
    };
    FocusListener sdfsnf = new FocusAdapter()
    {
        public void focusLost(FocusEvent event){
            setFileSpecName();
        }
    };
    ItemListener sdfsni = new ItemListener()
    {
        public void itemStateChanged(ItemEvent event){
            setFileSpecName();
        }
    };
    marInfoRB.addActionListener(rbAL);
    testCaseRB.addActionListener(rbAL);
    suiteRB.addActionListener(rbAL);
    marRB.addActionListener(rbAL);
    dirRB.addActionListener(rbAL);
    dirTreeRB.addActionListener(rbAL);
    // Only mari, test case and suite entries can be opened; for mar and directory types
    // onTypeChange disables this button and the handler does nothing. The second argument selects
    // both the NAMES caption and the editor in openChildFile.
    openFile.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent event){
            if (marInfoRB.isSelected())
              openChildFile(marInfo,4);
            else if (testCaseRB.isSelected())
              openChildFile(testCase,0);
            else if (suiteRB.isSelected())
              openChildFile(suite,1);
        }});
    // Staging documents open with type 2 (RunDocEditor) and audit documents with type 3
    // (AuditEditor).
    openStaging.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent event){
          openChildFile(stageTF,2);
        }});
    openAudit.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent event){
          openChildFile(auditTF,3);
        }});
    // The run name is refreshed on focus gain, focus loss and item change, so the label follows
    // the staging field however it was changed.
    stageTF.addFocusListener(new FocusListener(){
        public void focusGained(FocusEvent event){
          setRunName();
        }
        public void focusLost(FocusEvent event){
          setRunName();
        }});
    stageTF.addItemListener(new ItemListener(){
        public void itemStateChanged(ItemEvent event){
          setRunName();
        }});
    // Every asset field shares the spec-name listeners; only dirFileTF uses the file-spec pair.
    marInfo.addFocusListener(ssnf);
    marInfo.addItemListener(ssni);
    testCase.addFocusListener(ssnf);
    testCase.addItemListener(ssni);
    suite.addFocusListener(ssnf);
    suite.addItemListener(ssni);
    mar.addFocusListener(ssnf);
    mar.addItemListener(ssni);
    dirTF.addFocusListener(ssnf);
    dirTF.addItemListener(ssni);
    dirFileTF.addFocusListener(sdfsnf);
    dirFileTF.addItemListener(sdfsni);
    csCB = new CSComboBox(LisaFrame.getLisaMainPanel().getCurrentProject(), null, TestAdmin.generateFactoryList(false));
    ComboUtils.setupPrefillCombo(dirTF, 80);
    ComboUtils.setupPrefillCombo(dirFileTF, 80);
    ComboUtils.setupCombo(auditTF);
    ComboUtils.setupCombo(csCB);
    ComboUtils.setupCombo(mar);
    ComboUtils.setupCombo(marInfo);
    ComboUtils.setupCombo(stageTF);
    ComboUtils.setupCombo(suite);
    ComboUtils.setupCombo(testCase);
    // The browse dialog starts in the current project directory, or has no default when no project
    // is open; a null result leaves the field unchanged.
    dirTF.addAction(ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.4"), GuiMenuBar.dirIcon, new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
          Project cur = LisaFrame.getLisaMainPanel().getCurrentProject();
          String defaultDir = null;
          if (cur != null)
            defaultDir = cur.getProjectDir().getPath();
          String dir = LisaBrowseForStreamButton.browseForDirectory(
                                                                    ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.4"), 
                                                                    defaultDir, SuiteEntriesEditor.this, defaultDir);
          if (dir != null)
            dirTF.setText(dir);
        }});

    // setup the cards
    deck.add("mari", marInfo);
    deck.add("test", testCase);
    deck.add("suite", suite);
    deck.add("mar", mar);
    // Both directory types show this one "dir" card, so their path lives in the same field.
    deck.add("dir", dirTF.getComponent());


    JPanel hold = new JPanel(new ExpressionLayout());
    hold.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(ModuleLegacy.resources.get("suite.editor.detailSL")), BorderFactory.createEmptyBorder(0,4,0,0)));
    // fdL takes the widest of the four main labels and the other labels copy fdL.w, so every field
    // starts in the same column.
    hold.add(assetLabel, "name = 'fdL'; w = max(w, sdL.w, adL.w, csL.w); h = max(h, fd.h, fdO.h)");
    hold.add(deck, "name = 'fd'; x = fdL.rx + 4; h = fdL.h; place: rx = fdO.x - 4");
    hold.add(openFile, "name = 'fdO'; h = fdL.h; size: x = fd.rx + 4; place: x = parent.rx - w");
    hold.add(new LisaLabel(ModuleLegacy.resources.get("suite.editor.fileRegex")), "name = 'fsL'; y = fdL.by + 4; w = fdL.w; h = max(h, fs.h)");
    hold.add(dirFileTF.getComponent(), "name = 'fs'; x = fsL.rx + 4; y = fsL.y; h = fsL.h; rx = fd.rx");
    hold.add(new LisaLabel(ModuleLegacy.resources.get("suite.editor.stagedocTFL")), "name = 'sdL'; y = fsL.by + 4; w = fdL.w; h = max(h, sd.h, sdO.h)");
    hold.add(stageTF, "name = 'sd'; x = sdL.rx + 4; y = sdL.y; h = sdL.h; rx = fd.rx");
    hold.add(openStaging, "name = 'sdO'; y = sdL.y; h = sdL.h; size: x = sd.rx + 4; place: x = parent.rx - w");
    // The run name of the chosen staging document sits just below the staging field, inset 4
    // pixels from it.
    hold.add(runInfoLabel, "name = 'riL'; x = sd.x + 4; y = sdL.by + 4");
    hold.add(new LisaLabel(ModuleLegacy.resources.get("suite.editor.auditdocTFL")), "name = 'adL'; y = riL.by + 4; w = fdL.w; h = max(h, ad.h, adO.h)");
    hold.add(auditTF, "name = 'ad'; x = adL.rx + 4; y = adL.y; h = adL.h; rx = fd.rx");
    hold.add(openAudit, "name = 'adO'; y = adL.y; h = adL.h; size: x = ad.rx + 4; place: x = parent.rx - w");
    hold.add(new LisaLabel(ModuleLegacy.resources.get("suite.editor.coordserverTFL")), "name = 'csL'; y = adL.by + 4; w = fdL.w; h = max(h, cs.h)");
    hold.add(csCB, "name = 'cs'; x = csL.rx + 4; y = csL.y; h = csL.h; rx = ad.rx;");
    hold.add(new LisaLabel(ModuleLegacy.resources.get("suite.editor.activeCB")), "name = 'activeL'; y = csL.by + 4; w = fdL.w; h = max(h, active.h)");
    hold.add(activeCB, "name = 'active'; x = activeL.rx + 4; y = activeL.y; h = activeL.h; rx = cs.rx;");

    JPanel editorMain = new JPanel(new BorderLayout(5,5));
    editorMain.add(types, BorderLayout.WEST);
    editorMain.add(hold, BorderLayout.CENTER);
    // The list editor is given this panel as its handler, so the handler methods below are its
    // callbacks.
    le = new ListEditor(this, null, editorMain);
    le.setMustShowSomething(true);
    le.setControlVisable(false);
    le.addListCellRenderer(new EntriesRenderer());
    // Entries list on the left and details on the right, with the divider starting 150 pixels in.
    JSplitPane editorJsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, le, editorMain);
    editorJsp.setDividerLocation(150);

    // create the panel
    setLayout(new BorderLayout());
    add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("suite.editor.entriestitle")), BorderLayout.NORTH);
    add(editorJsp, BorderLayout.CENTER);
  }

  /**
   * Builds the type selector as a column of radio buttons, each followed by its icon label, with
   * rows 4 pixels apart.
   */
  private JPanel createTypesPanel()
  {
    JPanel types = new JPanel(new ExpressionLayout());
    marInfoLabel.setIcon(mariIcon);
    testCaseLabel.setIcon(tcIcon);
    suiteLabel.setIcon(suiteIcon);
    marLabel.setIcon(marIcon);
    dirLabel.setIcon(dirIcon);
    dirTreeLabel.setIcon(dirTreeIcon);
    // The bridges are not stored; each one registers itself on its label, which keeps it alive.
    new MouseBridge(marInfoRB, marInfoLabel);
    new MouseBridge(testCaseRB, testCaseLabel);
    new MouseBridge(suiteRB, suiteLabel);
    new MouseBridge(marRB, marLabel);
    new MouseBridge(dirRB, dirLabel);
    new MouseBridge(dirTreeRB, dirTreeLabel);
    types.setBorder(BorderFactory.createTitledBorder(ModuleLegacy.resources.get("suite.editor.typeSL")));
    types.add(marInfoRB, "name = 'mirb'; h = max(h, mil.h)");
    types.add(marInfoLabel, "name = 'mil'; x = mirb.rx + 4; w += 4; h = mirb.h");
    types.add(testCaseRB, "name = 'tcrb'; y = mirb.by + 4; h = max(h, tcl.h)");
    types.add(testCaseLabel, "name = 'tcl'; x = tcrb.rx + 4; y = tcrb.y; w += 4; h = tcrb.h");
    types.add(suiteRB, "name = 'srb'; y = tcrb.by + 4; h = max(h, sl.h)");
    types.add(suiteLabel, "name = 'sl'; x = srb.rx + 4; y = srb.y; w += 4; h = srb.h");
    types.add(marRB, "name = 'mrb'; y = srb.by + 4; h = max(h, ml.h)");
    types.add(marLabel, "name = 'ml'; x = mrb.rx + 4; y = mrb.y; w += 4; h = drb.h");
    types.add(dirRB, "name = 'drb'; y = mrb.by + 4; h = max(h, dl.h)");
    types.add(dirLabel, "name = 'dl'; x = drb.rx + 4; y = drb.y; w += 4; h = drb.h");
    types.add(dirTreeRB, "name = 'dtrb'; y = drb.by + 4; h = max(h, dtl.h)");
    types.add(dirTreeLabel, "name = 'dtl'; x = dtrb.rx + 4; y = dtrb.y; w += 4; h = dtrb.h");
    return types;
  }

  private void onTypeChange()
  {
    // Enable rules per type, e.g. suite gives canOpen true but canCS, canAudit, canSD and
    // canFileSpec false; test case gives every flag true except canFileSpec.
    boolean canOpen = (!(marRB.isSelected() || dirRB.isSelected() || dirTreeRB.isSelected()));
    boolean canCS = (!(suiteRB.isSelected()));
    boolean canAudit = canCS;
    boolean canSD = (!(marInfoRB.isSelected() || suiteRB.isSelected() || marRB.isSelected()));
    boolean canFileSpec = (dirRB.isSelected() || dirTreeRB.isSelected());
    if (marInfoRB.isSelected())
    {
      assetLabel.setText(ModuleLegacy.resources.get("suite.editor.mari"));
      dealer.show(deck, "mari");
    }
    else if (testCaseRB.isSelected())
    {
      assetLabel.setText(ModuleLegacy.resources.get("suite.editor.tc"));
      dealer.show(deck, "test");
      // FilenameUtils.concat returns null when the path cannot be built, hence the check; e.g.
      // "/work/proj" plus "Tests/a.tst" gives "/work/proj/Tests/a.tst", which is passed to the
      // coordinator combo.
      String selectedFile = FilenameUtils.concat(LisaFrame.getLisaMainPanel().getCurrentProject().getAbsoluteProjectPath(), (String) testCase.getSelectedItem());
      if (selectedFile != null)
        csCB.setTestFile(new File(selectedFile));
    }
    else if (suiteRB.isSelected())
    {
      assetLabel.setText(ModuleLegacy.resources.get("suite.editor.suite"));
      dealer.show(deck, "suite");
    }
    else if (marRB.isSelected())
    {
      assetLabel.setText(ModuleLegacy.resources.get("suite.editor.mar"));
      dealer.show(deck, "mar");
    }
    else
    {
      assetLabel.setText(ModuleLegacy.resources.get("suite.editor.dir"));
      dealer.show(deck, "dir");
    }
    openFile.setEnabled(canOpen);
    dirFileTF.setEnabled(canFileSpec);
    // Leaving a directory type clears the regex, because saveFromEditor stores the file spec for
    // every type.
    if (!canFileSpec)
      dirFileTF.setSelectedItem(null);
    stageTF.setEnabled(canSD);
    openStaging.setEnabled(canSD);
    auditTF.setEnabled(canAudit);
    openAudit.setEnabled(canAudit);
    csCB.setEnabled(canCS);
  }

  /**
   * Opens the selected asset in its own editor; type 0 is a test case, 1 a suite, 2 a staging
   * document, 3 an audit document and 4 a MAR info, matching the order of NAMES.
   */
  private void openChildFile(ProjectAssetComboBox fileTF, int type)
  {
    String f = fileTF.getSelectedFileName();
    // An empty selection produces an error message that names the expected kind of document
    // through NAMES[type].
    if (StrUtil.isEmpty(f))
    {
      LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.5"), ModuleCore.resources.get("autogen.testing.SuiteEntriesEditor.str.6", new String[]
      { NAMES[type] }));
    }
    else
    {
      File file = new File(f);

      // A path that is not an existing regular file opens nothing and shows no message.
      if (file.isFile())
      {
        switch (type)
        {
          case 0:
            TestCaseEditor.showEditor(f);
            break;
          case 1:
            SuiteEditor.showEditor(f);
            break;
          case 2:
            RunDocEditor.showEditor(f);
            break;
          case 3:
            AuditEditor.showEditor(f);
            break;
          case 4:
            MARInfoEditor.showEditor(f);
            break;

        }
      }
    }
  }

  /** {@inheritDoc} */
  public String isEditorValid()
  {
    // onTypeChange runs first so the enabled flags match the selected type, because the staging
    // and audit checks below rely on isEnabled.
    onTypeChange();
    String spec = getCurrentSpecName();
    if (StrUtil.isEmpty(spec))
    {
      return ModuleLegacy.resources.get("suite.editor.errmsg.nodoc");
    }
    if (dirRB.isSelected() || dirTreeRB.isSelected())
    {
      File f = new File(dirTF.getText());
      // Only an existing non-directory is rejected; a path that does not exist yet passes.
      if (f.exists() && !f.isDirectory())
      {
        return ModuleLegacy.resources.get("suite.editor.errmsg.fileForDir");
      }
      String fspec = getCurrentFileSpecName();
      if (!StrUtil.isEmpty(fspec))
      {
        // Properties are expanded against the suite's launch state, and the expanded text is what
        // gets compiled.
        fspec = TestExec.parseInState(fspec, se.getSuiteInfo().getLaunchState());
        try
        {
          Pattern.compile(fspec);
        }
        catch (PatternSyntaxException e)
        {
          return ModuleLegacy.resources.get("suite.editor.errmsg.invalidregex");
        }
      }
    }
    String defStag = se.getDefStage();
    String defAudit = se.getDefAudit();
    // A staging document is required only when the field applies, the suite has no default and the
    // entry names none; with a suite default set, an empty field passes.
    if (stageTF.isEnabled() && StrUtil.isEmpty(defStag) && StrUtil.isEmpty(stageTF.getSelectedAsset()))
    {
      return ModuleLegacy.resources.get("suite.editor.errmsg.nostage");
    }
    if (auditTF.isEnabled() && StrUtil.isEmpty(defAudit) && StrUtil.isEmpty(auditTF.getSelectedAsset()))
    {
      return ModuleLegacy.resources.get("suite.editor.errmsg.noaudit");
    }
    // A null result means the entry is valid; otherwise the first failing check's message is
    // returned.
    return null;
  }

  /** {@inheritDoc}
   * @param o The obj that the editor need to display */
  public synchronized void displayInEditor(Object o)
  {
    // This local se shadows the suite-editor field, which is why the suite is reached through
    // this.se below.
    SuiteEntry se = (SuiteEntry) o;
    // setSelected on a radio button does not fire its action listeners, so onTypeChange is called
    // explicitly at the end.
    if (se.isTypeMARInfo())
    {
      marInfo.setSelectedItem(se.getSpec());
      marInfoRB.setSelected(true);
    }
    else if (se.isTypeTestCase())
    {
      testCase.setSelectedItem(se.getSpec());
      testCaseRB.setSelected(true);
    }
    else if (se.isTypeSuite())
    {
      suite.setSelectedItem(se.getSpec());
      suiteRB.setSelected(true);
    }
    else if (se.isTypeMAR())
    {
      mar.setSelectedItem(se.getSpec());
      marRB.setSelected(true);
    }
    else
    {
      // This branch handles any entry not of the four asset types; each directory button is set
      // from the entry's own flag.
      dirRB.setSelected(se.isTypeDir());
      dirTreeRB.setSelected(se.isTypeDirTree());
      // show the directory with the project root converted to its property form
      dirTF.setText(StrUtil.safeString(ProjectManager.convertPathToPropertyString(se.getSpec(), this.se.getSuiteInfo().getProjectRoot())));
      dirFileTF.setText(StrUtil.safeString(se.getFileSpec()));
    }
    stageTF.setSelectedItem(se.getStagingDoc());
    auditTF.setSelectedItem(se.getAuditDoc());
    csCB.setSelectedItem(StrUtil.safeString(se.getCsName()));
    activeCB.setSelected(se.isActive());
    setRunName();
    // enableAll(true) turns everything on and then runs onTypeChange, which turns off what the
    // type does not allow.
    enableAll(true);
    onTypeChange();
  }

  /** {@inheritDoc}
   * @param o the Object to make a list entry for */
  public String makeLE(Object o)
  {
    // Builds the list text as "type : spec", with a project-root placeholder removed and directory
    // entries shown with their file pattern.
    SuiteEntry se = (SuiteEntry) o;
    String spec = se.getSpec();
    String fspec = se.getFileSpec();
    if (!StrUtil.isEmpty(spec))
    {
      // The placeholder plus the single character after it is removed, e.g.
      // "{{LISA_PROJ_ROOT}}/Tests/a.tst" becomes "Tests/a.tst"; the length check keeps the
      // substring index within bounds.
      if (spec.length() > "{{LISA_PROJ_ROOT}}".length() && spec.startsWith("{{LISA_PROJ_ROOT}}")) { // {{LISA_PROJ_ROOT}}//a.b.tst
        spec = spec.substring("{{LISA_PROJ_ROOT}}".length() + 1);
      } else if (spec.length() > "{{LISA_RELATIVE_PROJ_ROOT}}".length() && spec.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) {
        spec = spec.substring("{{LISA_RELATIVE_PROJ_ROOT}}".length() + 1);
      }
    }
    if ("dir".equals(se.getType()))
    {
      spec = spec + (StrUtil.isEmpty(fspec) ? "/*" : "/" + TestExec.parseInState(fspec, this.se.getSuiteInfo().getLaunchState()));
    }
    else if ("dirTree".equals(se.getType()))
    {
      spec = spec + (StrUtil.isEmpty(fspec) ? "/**" : "/" + TestExec.parseInState(fspec, this.se.getSuiteInfo().getLaunchState()));
    }

    // EntriesRenderer relies on this " : " separator; type names contain no colon, so the first
    // colon is always the separator.
    return se.getType() + " : " + StrUtil.safeString(spec);
  }

  /** {@inheritDoc} */
  public Object newOne()
  {
    // Clearing the test case selection waits for the event queue, so it happens after the current
    // event that asked for the new entry.
    SwingUtilities.invokeLater(new Runnable()
    {
        public void run(){
          testCase.setSelectedItem(null);
        }
    });
    return new SuiteEntry();
  }

  // METHODS
  /** save out the editor */
  public void save()
  {
    le.save(false);
  }

  /** update the model */
  public void updateModel()
  {
    // Writes the current entry back from the controls and enables them; with no current entry,
    // every control is disabled.
    Object element = le.getCurrElement();
    if (element != null)
    {
      saveFromEditor(element);
      enableAll(true);
    }
    else
    {
      enableAll(false);
    }
  }

  /**
   * Enables or disables every detail control at once.
   */
  private void enableAll(boolean b)
  {
    marInfoRB.setEnabled(b);
    testCaseRB.setEnabled(b);
    suiteRB.setEnabled(b);
    marRB.setEnabled(b);
    dirRB.setEnabled(b);
    dirTreeRB.setEnabled(b);
    dirTF.setEnabled(b);
    dirFileTF.setEnabled(b);
    stageTF.setEnabled(b);
    csCB.setEnabled(b);
    auditTF.setEnabled(b);
    activeCB.setEnabled(b);
    openFile.setEnabled(b);
    openStaging.setEnabled(b);
    openAudit.setEnabled(b);
    // Enabling runs onTypeChange afterwards so fields that do not apply to the type are disabled
    // again.
    if (b)
    {
      onTypeChange();
    }
  }

  /** {@inheritDoc} */
  public synchronized void saveFromEditor(Object o)
  {
    // Copies the controls into the entry; the type strings set here are the ones makeLE and
    // EntriesRenderer test for.
    SuiteEntry se = (SuiteEntry) o;
    if (se == null)
    {
      return;
    }
    if (marInfoRB.isSelected())
    {
      se.setType("mari");
    }
    else if (testCaseRB.isSelected())
    {
      se.setType("test");
    }
    else if (suiteRB.isSelected())
    {
      se.setType("suite");
    }
    else if (marRB.isSelected())
    {
      se.setType("mar");
    }
    else if (dirRB.isSelected())
    {
      se.setType("dir");
    }
    else if (dirTreeRB.isSelected())
    {
      se.setType("dirTree");
    }
    else
    {
      // With no type selected, the entry falls back to a test case.
      se.setType("test");
    }
    // The file spec is stored for every type; onTypeChange has already cleared it for
    // non-directory types.
    se.setSpec(getCurrentSpecName());
    se.setFileSpec(getCurrentFileSpecName());
    se.setStagingDoc(stageTF.getSelectedAsset());
    se.setCsName((String)csCB.getSelectedItem());
    se.setAuditDoc(auditTF.getSelectedAsset());
    se.setActive(activeCB.isSelected());
  }

  private void setRunName()
  {
    // Shows the run name read from the selected staging document, or a blank label when none is
    // chosen.
    String rdoc = stageTF.getSelectedFileName();
    if (StrUtil.isEmpty(rdoc))
    {
      runInfoLabel.setText(" ");
    }
    else
    {
      try
      {
        Document d = XMLUtils.openXMLDoc(rdoc);
        RunInfo ri = new RunInfo(d);
        runInfoLabel.setText(ri.getRunName());
      }
      catch (Throwable tw)
      {
        cat.debug("Failed to get staging name in the suite editor.  Not a critical error: ", tw);
      }
    }
  }

  private void setSpecName()
  {
    // Updates the current entry immediately and refreshes the list, so its label follows the edit
    // before any save.
    Object element = le.getCurrElement();
    if (element != null)
    {
      SuiteEntry se = (SuiteEntry) element;
      se.setSpec(getCurrentSpecName());
    }
    le.refresh();
  }

  private void setFileSpecName()
  {
    Object element = le.getCurrElement();
    if (element != null)
    {
      SuiteEntry se = (SuiteEntry) element;
      se.setFileSpec(getCurrentFileSpecName());
    }
    le.refresh();
  }

  private String getCurrentSpecName()
  {
    // Returns the value of the field that belongs to the selected type.
    if (marInfoRB.isSelected())
    {
      return marInfo.getSelectedAsset();
    }
    if (testCaseRB.isSelected())
    {
      return testCase.getSelectedAsset();
    }
    if (suiteRB.isSelected())
    {
      return suite.getSelectedAsset();
    }
    if (marRB.isSelected())
    {
      return mar.getSelectedAsset();
    }
    // Both directory types, and the case where no type is selected, read the shared directory
    // field.
    dirTF.saveCurrentEntry();
    return dirTF.getText().trim();
  }

  private String getCurrentFileSpecName()
  {
    dirFileTF.saveCurrentEntry();
    // The text is trimmed, so whitespace alone counts as empty and isEditorValid reports a missing
    // document.
    return dirFileTF.getText().trim();
  }

  /**
   * Class EntriesRenderer.
   */
  private final static class EntriesRenderer
    extends DefaultListCellRenderer
  {
    /**
     * Draws each entry from the makeLE text, showing the part after " : " with an icon for its
     * type.
     */
    private static Border noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    /**
     * Creates new EntriesRenderer instance.
     */
    public EntriesRenderer()
    {
      setBorder(noFocusBorder);
    }

    /**
     * Gets the list cell renderer component.
     *
     * @param list the list
     * @param value the list value
     * @param index the index of this list
     * @param isSelected flag to tell if this is selected or not
     * @param cellHasFocus flag to tell if this cell has focus
     *
     * @return this renderer
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // The superclass call sets colours and selection state; the text and icon are then replaced.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      String sVal = (String) value;
      String label = sVal.substring(sVal.indexOf(':') + 2);
      setText(label);
      // The order of these checks matters: "mari" is tested before "mar" and "dirTree" before
      // "dir", because each shorter name is a prefix of the longer one; "test" falls through to
      // the test-case icon.
      if (sVal.startsWith("mari"))
      {
        setIcon(SuiteEntriesEditor.mariIcon);
      }
      else if (sVal.startsWith("suite"))
      {
        setIcon(SuiteEntriesEditor.suiteIcon);
      }
      else if (sVal.startsWith("mar"))
      {
        setIcon(SuiteEntriesEditor.marIcon);
      }
      else if (sVal.startsWith("dirTree"))
      {
        setIcon(SuiteEntriesEditor.dirTreeIcon);
      }
      else if (sVal.startsWith("dir"))
      {
        setIcon(SuiteEntriesEditor.dirIcon);
      }
      else
      {
        setIcon(SuiteEntriesEditor.tcIcon);
      }
      // Only the focused cell gets the look-and-feel focus border; the others keep an empty border
      // of the same 1-pixel size.
      setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
      return this;
    }
  }

  /**
   * Class MouseBridge.
   */
  private final static class MouseBridge
    extends MouseAdapter
  {
    /**
     * Lets a click on a type label act as a click on its radio button.
     */
    private JRadioButton rb;

    /**
     * Creates new MouseBridge instance.
     *
     * @param rb the radio button clicked when the label is clicked
     * @param label the label that this is bound to
     */
    MouseBridge(JRadioButton rb, JLabel label)
    {
      this.rb = rb;
      label.addMouseListener(this);
    }

    /** Mouse click listener bridge. */
    public void mouseClicked(MouseEvent event){
      // doClick fires the button's action listeners, so a label click runs onTypeChange just like
      // clicking the button; 0 sets the visual press time to zero.
      rb.doClick(0);
    }
  }
}
