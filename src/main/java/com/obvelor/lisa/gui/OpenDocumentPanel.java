package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A subclass might create a <code>Window</code> that contains this panel, or
 * otherwise hook it into its GUI.  The constructor takes params that determine
 * how many "sub-file-chooser" guys appear.
 */
public class OpenDocumentPanel extends JPanel {
  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.OpenDialogPanel");
  static String browseCmd = ModuleLegacy.resources.get("common.browsefs.b", new String[0]);
  protected String labels[], prefillKeys[], defaults[], title, help;
  protected PrefillCombo locationsTF[];
  protected Component browseB[];
  protected int count = -1;
  protected boolean open;
  protected String errorBoxTitle = "";
  protected SimpleFileFilter ff;
  protected String saveExtn;
  protected boolean includeDirBrowser;

  protected String fileNames[];

  /**
   * Constructs a panel that is one of many "mini file chooser" things
   *
   * @param title    title displayed in panel border (null for none)
   * @param labels   labels to prefix fields with
   * @param defaults default values; can be null if there are none
   * @param help     to show in the blank space between buttons and bottom (null for none)
   * @param open     true for "open" mode, false for "save" mode
   * @param ff       if not null, will filter files (e.g. *.txt)
   * @param saveExtn if open==false and this is not null, appended when the user does not enter it
   */
  public OpenDocumentPanel(String title, String[] labels, String[] defaults, String help, boolean open, SimpleFileFilter ff, String saveExtn) {
    this(title, labels, labels, defaults, help, open, ff, saveExtn, false);
  }

  public OpenDocumentPanel(String title, String[] labels, String[] prefillKeys, String[] defaults, String help, boolean open, SimpleFileFilter ff, String saveExtn) {
    this(title, labels, prefillKeys, defaults, help, open, ff, saveExtn, false);
  }

  @NonNls
  public OpenDocumentPanel(String title, String[] labels, String[] prefillKeys, String[] defaults, String help, boolean open, SimpleFileFilter ff, String saveExtn, boolean browseForDir) {
    try {
      count = labels.length;
      this.title = title;
      this.labels = labels;
      this.help = help;
      this.defaults = defaults;
      this.open = open;
      this.ff = ff;
      this.includeDirBrowser = browseForDir;

      this.prefillKeys = prefillKeys;
      // A missing or short key array falls back to the labels, so setup can index prefillKeys for
      // every row.
      if ((prefillKeys == null) || (prefillKeys.length < count)) {
        this.prefillKeys = labels;
      }
      // Normalising to a leading dot lets isEditorValid test endsWith; "xml" becomes ".xml".
      if (saveExtn != null && !saveExtn.startsWith(".")) {
        saveExtn = "." + saveExtn;
      }
      this.saveExtn = saveExtn;
      if (open) {
        errorBoxTitle = ModuleLegacy.resources.get("odd.open.title", new String[0]);
      } else {
        errorBoxTitle = ModuleLegacy.resources.get("odd.save.title", new String[0]);
      }
      locationsTF = new PrefillCombo[count];
      browseB = new Component[count];

      fileNames = new String[count];

      // Arrays must be sized before setup, which fills one slot per label.
      setup();
    } catch (Exception ex) {
      // Construction errors are only logged, so a caller may receive a partly built panel.
      cat.error("Exception in Open Dialog Panel constructor", ex);
    }
  }

  @NonNls
  private void setup() {
    try {
      GridBagLayout gridLayout;
      setLayout(gridLayout = new GridBagLayout());
      setBorder(Borders.createGroupBox(title));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(5, 10, 5, 10);
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      gbc.anchor = GridBagConstraints.WEST;
      for (int i = 0; i < labels.length; i++) {
        JLabel l = new JLabel(labels[i]);
        gbc.gridx = 0;
        gbc.gridy = i;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gridLayout.setConstraints(l, gbc);
        add(l);

        locationsTF[i] = new PrefillCombo(ClientUtils.FW_LARGE, prefillKeys[i], null, null, LisaPrefs.getLisaPrefsObj(), false, this);

        // Defaults may be null, shorter than labels, or hold null entries; each case leaves that
        // field empty.
        if (defaults != null && defaults.length > i && defaults[i] != null) {
          locationsTF[i].setText(defaults[i]);
        }

        gbc.gridx = 1;
        gbc.weightx = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gridLayout.setConstraints(locationsTF[i].getComponent(), gbc);
        add(locationsTF[i].getComponent());

        BrowseForStreamButton bsb = buildBrowseForStreamButton(locationsTF[i].getComponent());
        bsb.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        browseB[i] = bsb.getComponent();
        gbc.gridx = 2;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridLayout.setConstraints(browseB[i], gbc);
        add(browseB[i]);
      }
      if (help != null) {
        JLabel l = new JLabel(help, JLabel.CENTER);
        l.setBorder(Borders.createGroupBox(null));
        gbc.gridx = 0;
        // The help row sits below the last file row, since rows use gridy 0..count-1.
        gbc.gridy = count;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridLayout.setConstraints(l, gbc);
        add(l);
      }
    } catch (Exception ex) {
      cat.error("Exception in Open Dialog Panel constructor", ex);
    }
  }

  /**
   * Overridden by subclasses to change what kind of browse button each row gets.
   */
  protected BrowseForStreamButton buildBrowseForStreamButton(Component editBox) {
    return new BrowseForStreamButton(open, ff, editBox, includeDirBrowser);
  }

  /**
   * determine if all the text now in our boxes are valid; shows an error and returns false if not
   */
  public boolean isEditorValid() {
    String msg = null;
    if (cat.isDebugEnabled()) {
      cat.debug("Lastpath is " + OpenDocumentDialog.getLastPath());
    }
    // Stops at the first error message; only that one is shown.
    for (int i = 0; msg == null && i < count; i++) {
      String newF = locationsTF[i].getText();
      if (!StrUtil.isEmpty(newF)) {
        if ((!open) && (saveExtn != null)) {
          // The extension is added in the field itself, so the later existence and path checks use
          // the completed name.
          if (!newF.endsWith(saveExtn)) {
            newF += saveExtn;
            locationsTF[i].setText(newF);
          }
        }

        boolean exists = StreamHelp.checkFileStreamExists(newF);

        if (open && !exists) {
          String checkThis = newF;

          File f2 = new File(newF);
          if (!f2.isAbsolute() && (OpenDocumentDialog.getLastPath() != null)) {
            // A relative name missing from the working directory is tried again under the last
            // path.
            checkThis = OpenDocumentDialog.getLastPath() + '/' + newF;
          }

          exists = StreamHelp.checkFileStreamExists(checkThis);
          if (!exists) {
            msg = ModuleLegacy.resources.get("odd.notexist.error.arg1", new String[] {newF});
          }
        } else if (!open && exists) {
          // Declining the overwrite returns false with no error box.
          if (!LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("odd.overwrite.ask", new String[0]))) {
            return false;
          }
        }

        if ((!open) && (!exists)) {
          File f = new File(newF);
          if (!f.isAbsolute() && (OpenDocumentDialog.getLastPath() != null)) {
            // A new relative save name is rewritten in the field to sit under the last path.
            String underLast = OpenDocumentDialog.getLastPath() + '/' + newF;
            if (StreamHelp.checkFileStreamExists(underLast)
                && !LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("odd.overwrite.ask", new String[0]))) {
              return false;
            }
            locationsTF[i].setText(underLast);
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

  /**
   * gets as an array of strings
   */
  public String[] getFileLocations() {
    for (int i = 0; i < count; i++) {
      fileNames[i] = locationsTF[i].getText();
    }

    // The first location alone sets the remembered folder, and it is stored before the entries are
    // saved.
    OpenDocumentDialog.setLastPath(fileNames[0]);
    // we've got all good file names, lets store them

    for (int i = 0; i < count; i++) {
      PrefillCombo cb = locationsTF[i];
      cb.saveThisEntry(fileNames[i]);
    }

    return fileNames;
  }
}
