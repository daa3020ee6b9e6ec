package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.SimpleDirectoryFilter;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog that hosts an <code>OpenFolderPanel</code>.  The constructor takes
 * params that determine how many "sub-file-chooser" guys appear.
 */
public class OpenFolderDialog extends OpenDocumentDialog {
  static String browseCmd = ModuleLegacy.resources.get("common.browsefs.b", new String[0]);
  protected boolean includeDirBrowser;
  /**
   * the key we used to store/retrieve this from the Dependencies object
   */
  private static final String LAST_PATH_KEY = "lisa.gui.lastPath";

  protected static Log cat = LogFactory.getLog(OpenFolderDialog.class.getName());
  private boolean okToContinue = false;
  private OpenFolderPanel ofp = null;

  public static String getLastPath() {
    return (String)LisaPrefs.getPersistentPref(LAST_PATH_KEY);
  }

  /**
   * Constructs a dialog holding one of many "mini file chooser" things
   *
   * @param title    dialog title
   * @param labels   labels to prefix fields with
   * @param defaults default values; can be null if there are none
   * @param help     to show in the blank space between buttons and bottom (null for none)
   * @param open     true for "open" mode, false for "save" mode
   */
  public OpenFolderDialog(Frame fr, String title, String[] labels, String[] defaults, boolean modal, String help, boolean open) {
    // With no filter given, a directory filter is used.
    this(fr, title, labels, defaults, modal, help, open, new SimpleDirectoryFilter());
  }

  public OpenFolderDialog(Frame fr, String title, String[] labels, String[] defaults, boolean modal, String help, boolean open, SimpleFileFilter ff) {
    // The superclass builds its own content pane and OpenDocumentPanel; this constructor replaces
    // that pane below, so the inner odp is never shown.
    super(fr, title, labels, defaults, modal, help, open, ff, null);
    this.open = open;

    try {
      JPanel p = new JPanel(new BorderLayout(10, 10));
      p.setBorder(Borders.createGroupBox(""));
      OkCancelPanel okc = new OkCancelPanel();

      // This assigns the parameter only; the field set above keeps the caller's value.
      open = false;
      // This constructor always passes true for open, whatever the dialog was given.
      ofp = new OpenFolderPanel(null, labels, defaults, help, ff);
      p.add(ofp, BorderLayout.CENTER);

      okc.getOk().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          if (!ofp.isEditorValid()) {
            return;
          }
          // This hides the superclass field, so isOkToContinue is overridden here to read this
          // copy.
          okToContinue = true;
          done();
        }
      });
      okc.getCancel().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          done();
        }
      });

      p.add(okc, BorderLayout.SOUTH);
      ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
      setContentPane(p);
    } catch (Exception ex) {
      cat.error(ModuleLegacy.resources.get("gui.odd.setupprob", new String[0]), ex);
    }

  }

  void done() {
    dispose();
  }

  public boolean isOkToContinue() {
    return okToContinue;
  }

  public String[] getFileLocations() {
    // Returns the folder panel's values, not those of the superclass panel.
    return ofp.getFileLocations();
  }
}
