package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A subclass might create a <code>Window</code> that contains this panel, or
 * otherwise hook it into its GUI.  The constructor takes params that determine
 * how many "sub-file-chooser" guys appear.
 */
public class OpenFolderPanel extends OpenDocumentPanel {
  protected static Log cat = LogFactory.getLog(OpenFolderPanel.class.getName());

  /**
   * Constructs a panel that is one of many "mini file chooser" things
   *
   * @param title    title displayed in panel border (null for none)
   * @param labels   labels to prefix fields with
   * @param defaults default values; can be null if there are none
   * @param help     to show in the blank space between buttons and bottom (null for none)
   * @param ff       if not null, will filter files (e.g. *.txt)
   */
  public OpenFolderPanel(String title, String[] labels, String[] defaults, String help, SimpleFileFilter ff) {
    // Always open mode with directory browsing enabled and no save extension.
    super(title, labels, labels, defaults, help, true, ff, null, true);
  }

  public OpenFolderPanel(String title, String[] labels, String[] prefillKeys, String[] defaults, String help, SimpleFileFilter ff) {
    super(title, labels, prefillKeys, defaults, help, true, ff, null, true);
  }

  protected BrowseForStreamButton buildBrowseForStreamButton(Component editBox) {
    // Open mode and directory browsing are forced, plus a browse-type list from StreamHelp.
    return new BrowseForStreamButton(open, ff, editBox, true, StreamHelp.TYPE_LIST_BF);
  }

  /**
   * determine if all the text now in our boxes are valid; shows an error and returns false if not
   */
  public boolean isEditorValid() {
    String msg = null;
    if (cat.isDebugEnabled()) cat.debug("Lastpath is " + OpenDocumentDialog.getLastPath());
    for (int i = 0; msg == null && i < count; i++) {
      String newF = locationsTF[i].getText();

      if (!StrUtil.isEmpty(newF)) {
        File f = new File(newF);
        // Existence here means a file or folder on the local file system.
        boolean exists = f.exists();

        if (!exists) {
          String checkThis = newF;

          File f2 = new File(newF);
          // A relative name missing from the working directory is tried again under the last path.
          if (!f2.isAbsolute() && (OpenFolderDialog.getLastPath() != null)) {
            checkThis = OpenFolderDialog.getLastPath() + '/' + newF;
          }

          f2 = new File(checkThis);
          exists = f2.exists();
          if (!exists) {
            msg = ModuleLegacy.resources.get("odd.notexist.error.arg1", new String[] {newF});
          }
        }

        // The open field is always true for this panel, so this branch never runs.
        if ((!open) && (!exists)) {
          f = new File(newF);
          if (!f.isAbsolute() && (OpenDocumentDialog.getLastPath() != null)) {
            locationsTF[i].setText(OpenDocumentDialog.getLastPath() + '/' + newF);
          }
        }
      }

    }
    if (msg != null) {
      JOptionPane.showMessageDialog(this, msg, errorBoxTitle, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }
}
