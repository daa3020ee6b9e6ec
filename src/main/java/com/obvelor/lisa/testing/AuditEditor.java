/*
 * Swing panel that edits audit documents stored as `.aud` XML, keeping an `AuditInfo` model in
 * step with a name field, an event table and a run-for panel. `display` pushes the model into the
 * widgets, and `save`/`updateModel` pull the widgets back into the model. Change detection
 * serializes the current model and compares it with `origFile`, the XML captured at the last load,
 * creation or save. Saving validates, may ask for a target file, writes the XML and records the
 * file's modification time. Closing prompts to save when changed and checks edit permission first.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditEditor extends ProjectAssetPanel {

  public static final String AUDIT_DOC_LABEL = ModuleLegacy.resources.get("testing.ae.auditdoc");

  /**
   * Filter for the `aud` extension, shared by the open and save browse dialogs.
   */
  public static SimpleFileFilter fileFilter = new SimpleFileFilter(
      new String[] { "aud" }, ModuleCore.resources.get("autogen.testing.AuditEditor.str.1"));

  protected static Log cat = LogFactory.getLog(AuditEditor.class.getName());
  private static String title = ModuleLegacy.resources.get("testing.ae.title");
  private static final long serialVersionUID = -2332229561446025977L;

  /**
   * Directory used when no file name is given; kept so `reloadEditor` can re-run `init` with the
   * same value.
   */
  private File auditDir = null;
  private AuditInfo ai;
  /**
   * Stream info from the last successful load; a non-file stream type forces `save2XML` to ask for
   * a new target.
   */
  private StreamHelp.Info info;

  /**
   * Scans the main control panel's child components for an `AuditEditor` whose `fileName` equals
   * the argument exactly, returning the first match or null.
   */
  public static AuditEditor findExistingEditor(String fileName) {
    IControlPanel controlPanel = LisaFrame.getLisaMainPanel()
        .getControlPanel();
    for (Component child : controlPanel.getComponents()) {
      if (child instanceof AuditEditor) {
        AuditEditor editor = (AuditEditor) child;
        if (editor.fileName.equals(fileName)) {
          return editor;
        }
      }
    }
    return null;
  }

  /** file we are connected to (if there is one) */
  private String fileName = "";
  /**
   * XML text of the model as of the last load, creation or save; `hasChanged` compares a fresh
   * serialization against it.
   */
  private String origFile = "";

  private JLabel fileSavedAs;

  /**
   * Lets the anonymous listeners below reach this panel, since `this` inside them is the listener.
   */
  private AuditEditor me = this;

  private static final String openHelp = ModuleLegacy.resources.get("testing.ae.openhelp");
  private static final String saveHelp = ModuleLegacy.resources.get("testing.ae.savehelp");
  public static final String PREFILL_KEY = "Test Audit";

  public AuditEditor(String stFile) {
    this(stFile, null);
  }

  /**
   * Passes `checkExist` as true, so if another editor already has the file open this panel closes
   * and that editor's tab is selected.
   */
  public AuditEditor(String stFile, File auditDir) {
    init(stFile, auditDir, true);
  }

  private void init(String stFile, File auditDir, boolean checkExist) {
    try {
      this.auditDir = auditDir;
      if (!ensureProperProject(stFile)) {
        closePanel(true);
        return;
      }
      // Must run before `load`, because `load` reaches `display`, which writes into `nameTF`,
      // `eventTable` and `fileSavedAs`.
      setup(); // prep gui
      if (!load(stFile, checkExist)) // no file? just go by default
      {
        ai = new AuditInfo();
        fileName = "";

        // When loading fails or no file was given, the fallback model is tied to the current
        // project only if the file, or else `auditDir`, lies inside the project directory.
        if (LisaFrame.getLisaMainPanel().getCurrentProject() != null
            && ProjectManager
                .hasDirInPath(stFile != null ? new File(stFile)
                    : auditDir, LisaFrame.getLisaMainPanel()
                    .getCurrentProject().getProjectDir())) {
          // With no file name, a new document is named, written to disk and linked to the project;
          // cancelling the name prompt or failing the write closes the panel.
          if (stFile == null) {
            boolean created = createDefaultAuditForProject(auditDir,
                LisaFrame.getLisaMainPanel().getCurrentProject());
            if (!created) {
              closePanel(true);
              return;
            }
          } else {
            ai.setProjectRoot(LisaFrame.getLisaMainPanel()
                .getCurrentProject().getProjectDir().getPath());
          }
        }
        // Re-captures `origFile` from the round-tripped model, which replaces the value set by
        // `writeFile` during creation.
        updateOriginalFile();
      }
    } catch (Exception ex) { // error on init, load defaults
      cat.error(
          ModuleLegacy.resources.get("testing.ae.exondefault"),
          ex);
      ai = new AuditInfo();
    }
  }

  /**
   * Picks an unused default name and then lets the user edit it. For example, with `AuditDoc.aud`
   * and `AuditDoc1.aud` present: i=0 gives `AuditDoc1`, which exists; i=1 gives `AuditDoc2`, which
   * is free, so the loop stops. The loop is capped at the number of directory entries. Returns
   * false on a cancelled prompt or a failed write.
   */
  private boolean createDefaultAuditForProject(File auditDir, Project project) {
    File dir = auditDir == null ? new File(
        ProjectManager.getAuditDocsPath(project)) : auditDir;
    String defaultName = "AuditDoc";
    String name = defaultName;

    // The listing is taken again for the contains check, so files created in between are seen. If
    // the directory does not exist, list() returns null and the name search is skipped.
    if (dir != null && dir.list() != null && dir.list().length > 0) {
      List<String> list = Arrays.asList(dir.list());
      for (int i = 0; list.contains(name + ".aud") && i < list.size(); ++i) {
        name = defaultName + (i + 1);
      }
    }

    name = LisaGuiPanel.getTextField(LisaFrame.getInstance(), 
        ModuleLegacy.resources.get("project.new.auddoc.prompt.title"), 
        ModuleLegacy.resources.get("project.new.auddoc.prompt.request"), name);
    if (name == null) {
      return false;
    }

    // `fileName` must be set before `writeFile`, which writes to it; the typed name is both the
    // file stem and the document name.
    fileName = dir.getPath() + File.separator + name + ".aud";
    ai.setName(name);
    ai.setProjectRoot(project.getProjectDir().getPath());

    try {
      writeFile();
    } catch (Exception ex) {
      String msg = ModuleLegacy.resources.get("testing.suiteed.badsave");
      msg += " " + ex.toString();
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("testing.suiteed.badsaveMsg"), msg);
      return false;
    }
    // Refreshes the project panel so the newly written file appears there.
    master.refreshProjectPanel();

    return true;
  }

  /**
   * After loading or creating default, call to update model<BR>
   */
  private void updateOriginalFile() {
    // Round-trips model to GUI and back before serializing, so widget normalization such as
    // trimming the name is already in `origFile`. Without this, `hasChanged` could report a change
    // right after loading.
    display(); // push data out to gui
    updateModel();
    origFile = writeToString(ai);
  }

  public Frame getFrame() {
    return (Frame) getManager();
  }

  public String getAppName() {
    return title;
  }

  public String getContextHelpPage() {
    return ModuleLegacy.resources.get("gui.help.auditeditor.page");
  }

  public String getHelpString() {
    return ModuleLegacy.resources.get("gui.help.auditeditor");
  }

  public void setupFileMenu(JMenuItem open, JMenuItem save,
      JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
    // save is enabled
    save.setEnabled(true);
    // Save is abandoned when `detectFileModification` returns true; save-as below ignores that
    // result and always proceeds to the dialog.
    save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (detectFileModification()) {
          return;
        }
        save2XML(false);
      }
    });

    // save as is enabled
    saveAs.setEnabled(true);
    saveAs.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        detectFileModification();
        save2XML(true);
      }
    });

    // close is enabled
    close.setText(ModuleLegacy.resources.get("testing.ae.close"));
    close.setEnabled(true);
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A panel that is not showing is closed without the save prompt.
        closePanel(!me.isShowing());
      }
    });
    closeAll.setEnabled(true);
  }

  /**
   * Adds no menu items; it only rebuilds the event-column editor when the table already exists.
   */
  public void add2CommandsMenu(JMenu commandsMenu) {
    if (eventTable != null) {
      prepTables();
    }
  }

  // ----------------------------------------------
  // Table Model of events
  // ----------------------------------------------

  /** The audit name field */
  private JTextField nameTF = new ITKOTextField(20);
  /** The events panel */
  private EventAuditTM events = new EventAuditTM();

  private BrandedTable eventTable;
  /** The runfor panel */
  private RunForPanel runFor = new RunForPanel();

  /**
   * Called from constructor, setup all components and add them to this panel
   */
  private void setup() {
    // `ExpressionLayout` constraints refer to components by their `name`: the events table's
    // bottom depends on `runFor.y`, and `runFor` is placed against `bottom.y`.
    setLayout(new ExpressionLayout());
    setBorder(BorderFactory.createEtchedBorder());

    eventTable = new BrandedTable(events, events, true,
        ModuleLegacy.resources.get("testing.ae.eventaudits"));
    eventTable.setBorder(Borders.createOuterBox());

    // Needs `eventTable` to exist, since it installs the editor on the table's first column.
    prepTables(); // do this after prefilling the table

    add(new LisaLabel(ModuleLegacy.resources.get("testing.ae.docname")),
        "name = 'nameLabel'; h = max(h, name.h); place: x = (parent.w - w - name.w - 4) / 2");
    add(nameTF, "name = 'name'; x = nameLabel.rx + 4; h = nameLabel.h");
    add(eventTable,
        "name = 'events'; y = nameLabel.by + 8; place: rx = parent.rx; by = runFor.y - 8");
    add(runFor,
        "name = 'runFor'; size: y = events.by + 8; place: x = (parent.w - w) / 2; y = bottom.y - h - 8; by = bottom.y - 8");

    JPanel bt = new JPanel(new BorderLayout());
    bt.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

    fileSavedAs = new JLabel("");

    bt.add(fileSavedAs, BorderLayout.CENTER);
    add(bt,
        "name = 'bottom'; size: y = runFor.by + 8; place: y = parent.by - h; rx = parent.rx");

    addComponentsMouseListener(); // make it so following mouse click brings
    // us to the front
  }

  /**
   * Column 0 gets a non-editable combo of sorted event names, so a cell can only take a known
   * event name; the table is resized after the editor is installed.
   */
  private void prepTables() {
    JComboBox cb = null;
    // prefill the combo, which is the first column
    cb = new JComboBox(sortedEventNames());
    cb.setEditable(false);
    TableColumn c = eventTable.getTable().getColumnModel().getColumn(0);
    c.setCellEditor(new DefaultCellEditor(cb));

    // do this last assuming prefilled
    SwingMisc.autoResize(eventTable.getTable());
  }

  private String[] sortedEventNames() {
    int count = TestEvent.eventNames.length;
    String[] eventNames = new String[count];
    // Sorts a copy so the shared `TestEvent.eventNames` array keeps its order.
    System.arraycopy(TestEvent.eventNames, 0, eventNames, 0, count);
    Arrays.sort(eventNames);
    return eventNames;
  }

  /** Set the Java portions using the Audit Document */
  public void display() {
    // Fills every widget from `ai`, shows a placeholder text from resources when there is no file
    // name, and retitles the tab with the document name and file.
    nameTF.setText(ai.getName());
    events.setRowData(ai.getMustSeeEventTerms(),
        ai.getMustNotSeeEventTerms());
    runFor.setRunForTerm(ai.getRunForTerm());
    SwingMisc.autoResize(eventTable.getTable());
    String f = fileName.length() == 0 ? ModuleLegacy.resources.get("testing.ae.na") : fileName;
    fileSavedAs.setText(ModuleLegacy.resources.get(
        "lpe.savedas.appened", new String[] { f }));
    master.setTabTitle(ai.getName(), f, this);
  }

  /** ok as is? */
  private String isEditorValid() {
    // make sure have name
    if (StrUtil.isEmpty(nameTF.getText())) {
      // Returns null when valid, otherwise the first message found, checking the name, then
      // conflicting events, then the run-for panel.
      return ModuleLegacy.resources.get("testing.ae.neednameMsg");
    }
    String dupeEvent = hasConflictingEvents();
    if (dupeEvent != null) {
      return ModuleLegacy.resources.get("testing.ae.conflictingEvents",
          new String[] { dupeEvent });
    }
    return runFor.isEditorValid();
  }

  /** save gui state to doc */
  private void save() {
    // Trims the name but keeps a null name as null.
    ai.setName(nameTF.getText() == null ? null : nameTF.getText()
        .trim());
    events.saveIntoLists();
    ai.setRunForTerm(runFor.saveRunForTerm());
  }

  private static String getAuditDocFile(String title, int type,
      String help, boolean open, String defaultSaveFileName) {
    // Opens the browse dialog with the `aud` filter over the main frame; callers treat a null
    // result as a cancelled dialog.
    return LisaBrowseForStreamButton.doBrowserDialog(type, open,
        title, "", fileFilter, LisaFrame.getMe(), defaultSaveFileName);
  }

  /**
   * Save to an XML.<BR>
   * 
   * @param as if true user is saving as another file name.<BR>
   */
  public boolean save2XML(boolean as) {
    // Validation failure reports the message and returns before anything in the model or on disk
    // changes.
    String msg = isEditorValid();
    if (msg != null) {
      LisaGuiPanel.errorMsg(this, title, msg);
      return false;
    }

    save();
    // Previous file name, restored if the dialog is cancelled and used by the rename rule for
    // save-as.
    String oldRun = fileName;

    try {
      // A new target is asked for when there is no file yet, on "save as", or when the loaded
      // stream is not of type TYPE_FILE (the plain file type the save dialog is opened with), since
      // the document cannot be written back to that source.
      if (fileName == null || fileName.length() == 0 || as
          || info != null && info.getType() != StreamHelp.TYPE_FILE) {
        fileName = getAuditDocFile(
            ModuleLegacy.resources.get("testing.ae.savetitle"),
            1, saveHelp, false, nameTF.getText());
        if (fileName == null) {
          fileName = oldRun;
          return false; // canceled
        }
      }

      // On save-as, a document whose name matched the old file's base name follows the new file.
      // Saving `Login.aud` (name "Login") as `Smoke.aud` renames it to "Smoke"; any other name is
      // kept.
      if (as && oldRun != null) {
        String oname = StrUtil.safeString(StreamHelp
            .stripNameAway(oldRun, ".aud"));
        if (oname.equals(ai.getName())) {
          ai.setName(StreamHelp.stripNameAway(fileName, ".aud"));
        }
      }

      // Resets `origFile` and the stored modification time, so `hasChanged` is false right after a
      // successful save.
      writeFile();

      display(); // pushes file name in case it was a "save as"

      cat.info(ModuleLegacy.resources.get("testing.ae.saved2") + " " + fileName);
      LisaFrame.getLisaMainPanel().refreshProjectPanel();
      return true;
    } catch (Exception ex) {
      // A true result means `nicerWriteErrorMsg` already reported the error; otherwise a generic
      // message including the exception text is shown.
      if (!nicerWriteErrorMsg(ex)) {

        msg = ModuleLegacy.resources.get("testing.ae.badsave");
        msg += " " + ex.toString();
        LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.testing.AuditEditor.str.3"), msg);
      }
    }
    return false;
  }
  
  /**
   * Writes the serialized model, records the path under the "Test Audit" prefill key, and reads
   * the modification time after writing, so the editor's own write is not mistaken for an outside
   * change.
   */
  private void writeFile() throws FileNotFoundException, IOException {
    String s = writeToString(ai);
    StreamHelp.writeFileOfString(fileName, s);
    PrefillCombo.addPrefillEntry("Test Audit", LisaPrefs.getLisaPrefsObj(), fileName);
    lastModifiedTime = new File(fileName).lastModified();
    origFile = s;
  }

  /**
   * Shared by writing and change detection, so both compare text produced the same way.
   */
  public static String writeToString(AuditInfo auditInfo) {
    StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
    auditInfo.writeXML(bw.getPW());
    return bw.close();
  }

  /**
   * Open an XML file from the swing gui.<BR>
   * 
   * @return file name chosen in the browse dialog.<BR>
   */
  public static String fileOpen(int type) {
    return getAuditDocFile(
        ModuleLegacy.resources.get("testing.ae.opentitle"), type,
        openHelp, true, "");
  }

  /**
   * return the ai file name this ai is mapped to or "" if none.<BR>
   */
  public String getAuditFile() {
    if (fileName == null) {
      return ("");
    }
    return fileName;
  }

  /**
   * if not connected to a ai file and have no ai in memory.<BR>
   */
  public boolean isClosed() {
    // True after `closePanel` or during `reloadEditor`, both of which clear `ai`.
    return (ai == null);
  }

  public AuditInfo getAuditInfo() {
    return ai;
  }

  public boolean load(String fn) {
    return load(fn, true);
  }

  /**
   * Load an XML file.<BR>
   * 
   * @param fn file name to load.<BR>
   * @param checkExist if true, check if already loaded.<BR>
   * @return true if loaded ok.<BR>
   */
  public boolean load(String fn, boolean checkExist) {
    // Returns false without loading when `fn` is null, or when `checkExist` is set and another
    // editor holds `fn`; in that case this panel closes and the other is selected. Any load error
    // is logged and also closes the panel.
    boolean result = false;
    if (fn != null) {
      if (!checkExist || !checkFileDupesExist(fn)) {
        try {
          info = StreamHelp.fileOpenerWithInfo(fn);
          origFile = StreamHelp.readFileIntoString(info.getStream());
          // The raw text read above is only provisional, because `updateOriginalFile` below
          // replaces `origFile` with the re-serialized model.
          ai = new AuditInfo(new LisaDocument(fn, ".aud"));
          // A document with no project root gets the current project's directory, but only when
          // the file lies inside that directory.
          if (LisaFrame.getLisaMainPanel().getCurrentProject() != null
              && ai.getProjectRoot() == null
              && ProjectManager.hasDirInPath(new File(fn),
                  LisaFrame.getLisaMainPanel().getCurrentProject()
                      .getProjectDir())) {
            ai.setProjectRoot(LisaFrame.getLisaMainPanel()
                .getCurrentProject().getProjectDir().getPath());
          }
          fileName = fn;
          // Baseline for detecting later outside edits to the file.
          lastModifiedTime = new File(fileName).lastModified();
          PrefillCombo.addPrefillEntry("Test Audit", LisaPrefs
              .getLisaPrefsObj(), fn);
          if (cat.isDebugEnabled()) {
            cat.debug("Audit Doc loaded");
          }
          updateOriginalFile();
          result = true;
        } catch (Exception ex) {
          cat.error(
              ModuleLegacy.resources.get("testing.ae.exondefault"),
              ex);
          closePanel(true);
        }
      }
    }
    return result;
  }

  private boolean checkFileDupesExist(String fn) {
    // see if already have a editor opened for this file
    AuditEditor ae = findExistingEditor(fn);
    if (ae != null) {
      closePanel(true);
      master.setSelectedAppTab(ae);
      return true;
    }
    return false;
  }

  /**
   * did the document change after a load or last save?<BR>
   */
  public boolean hasChanged() {
    // Calls `updateModel` first, so the comparison reflects pending GUI edits. A serialization
    // error counts as changed, so the user is prompted rather than silently losing work.
    if (ai == null) {
      return false;
    }
    try {
      updateModel();
      String newFile = writeToString(ai);
      return !newFile.equals(origFile);
    } catch (Exception ex) {
      cat.error(ModuleLegacy.resources.get("testing.ae.ex"), ex);
      return true;
    }
  }

  /**
   * Update the model from the gui<BR>
   */
  public void updateModel() {
    save();
  }

  /**
   * Close the ai editing gui.<BR>
   */
  public boolean closePanel(boolean mustClose) {
    // When `mustClose` is true, the prompt is skipped and unsaved edits are discarded.
    try {
      if (!mustClose) {
        if (hasChanged()) {
          String nm = ai.getName();
          if (nm == null) {
            nm = ModuleLegacy.resources.get("testing.ae.unknown");
          }

          // Yes checks the edit permission and then saves, staying open if either fails. Cancel
          // keeps the panel, while No and a dismissed dialog (the default branch) close it without
          // saving.
          switch (JOptionPane
              .showConfirmDialog(
                  this,
                  ModuleLegacy.resources
                      .get("testing.ae.saveQ")
                      + " " + nm, title, JOptionPane.YES_NO_CANCEL_OPTION)) {
            case JOptionPane.YES_OPTION:
              boolean hasEditAuditDocPermission = LisaSecurityManager
                  .canCurrentUserPerformActivity(
                      ITKOActivity.EDIT_AUDIT_DOCUMENT, false);
              if (!hasEditAuditDocPermission) { // user doesn't have
                // permission
                User user = LisaSecurityManager.getCurrentUser();
                String msg = LisaSecurityManager
                    .getAccessDeniedMessage(
                        user,
                        ITKOActivity.EDIT_AUDIT_DOCUMENT);
                LisaGuiPanel.errorMsg(me, title, msg);
                return false;
              }

              if (!save2XML(false))
                return false; // user cancelled
              break;
            case JOptionPane.CANCEL_OPTION:
              return false;
            case JOptionPane.NO_OPTION: // u don't need to do anything
            default:
              break;
          }
        }
      }

      // Clearing `ai` makes `isClosed` true before the panel is destroyed.
      ai = null;
      destroy();
      return true;
    } catch (Exception ex) {
      String msg = ModuleLegacy.resources.get("testing.ae.badclose");
      LisaGuiPanel.errorMsg(this, title, msg, ex);
      return false;
    }
  }

  /**
   * Selects the tab whose audit file equals `name`; if there is none, the main panel is asked to
   * open a new editor for it.
   */
  public static void showEditor(String name) {
    IControlPanel controlPanel = master.getControlPanel();
    for (Component c : controlPanel.getComponents()) {
      if (c instanceof AuditEditor) {
        AuditEditor ae = (AuditEditor) c;
        if (name.equals(ae.getAuditFile())) {
          controlPanel.setSelectedComponent(c);
          return;
        }
      }
    }
    LisaFrame.getLisaMainPanel().setAuditEditorPanel(name);
  }

  /**
   * Unlike `findExistingEditor`, this matches through `getAuditFile` and also selects the found
   * tab as a side effect.
   */
  public static AuditEditor findExistingAuditEditor(String name) {
    IControlPanel controlPanel = master.getControlPanel();
    for (Component c : controlPanel.getComponents()) {
      if (c instanceof AuditEditor) {
        AuditEditor se = (AuditEditor) c;
        if (name.equals(se.getAuditFile())) {
          controlPanel.setSelectedComponent(c);
          return se;
        }
      }
    }
    return null;
  }

  /** Checks for duplicate events that have same terms */
  private String hasConflictingEvents() {
    // Pairwise check over a copy of the rows. A conflict is two rows with the same event id and
    // null-safe equal short descriptions but different `mustSee`. For example, (id X, "login",
    // must see) with (id X, "login", must not see) returns X's name; two identical must-see rows
    // are not flagged.
    ArrayList<EventAuditRow> temp = new ArrayList<EventAuditRow>(events.all);
    for (int i = 0; i < temp.size() - 1; i++) {
      EventAuditRow curr = temp.get(i);
      // compare against everything else
      for (int j = i + 1; j < temp.size(); j++) {
        EventAuditRow nxt = temp.get(j);
        if (curr.et.getEventId() == nxt.et.getEventId()
            && StrUtil.safeEquals(curr.et.getShortDesc(), nxt.et
                .getShortDesc())
            && !curr.mustSee.equals(nxt.mustSee)) {
          // found a conflict
          return TestEvent.getNameFromID(curr.et.getEventId());
        }
      }
    }
    return null;
  }

  @Override
  public String getFileName() {
    return getAuditFile();
  }

  @Override
  public boolean reloadEditor() {
    // The message depends on whether local edits exist, which also syncs the model through
    // `hasChanged`. Only No keeps the current state, while Yes or a dismissed dialog reloads.
    switch (JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get(hasChanged() ? "lisa.gui.editor.file.modified.1" : "lisa.gui.editor.file.modified.2", new String[]{getFileName()}), title, JOptionPane.YES_NO_OPTION)) 
    {
    case JOptionPane.NO_OPTION:
      return false;
    default:
      // Stores the file's current time even if the reload below fails, since the failing path of
      // `load` does not set it.
      lastModifiedTime = new File(getFileName()).lastModified();
      // Components are removed because `init` runs `setup` again, which adds them anew.
      removeAll();
      ai = null;
      // `checkExist` is false because this editor still holds the same file name and would
      // otherwise be found as a duplicate of itself.
      init(getFileName(), auditDir, false); 
      return true;
    }
  }
}
