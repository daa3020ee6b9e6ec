/*
 * Shows a dialog that wraps an OpenDocumentPanel with OK and Cancel buttons, and keeps the
 * directory of the last chosen file as a persistent preference under one key. OK closes the dialog
 * only after the panel validates its entries, and it records that in okToContinue. Cancel just
 * closes it. getFileLocations then asks the panel for the entered names. Static helpers seed, read
 * and update the last path, and checkEnteredFileName resolves a typed name against it.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenDocumentDialog extends JDialog {
  /**
   * the key we used to store/retrieve this from the Dependencies object
   */
  private static final String LAST_PATH_KEY = "lisa.gui.lastPath";
  protected static Log cat = LogFactory.getLog(OpenDocumentDialog.class.getName());

  boolean okToContinue = false;
  OpenDocumentPanel odp = null;
  boolean open;

  public static void setupLastPath() {
    Dependencies.setLastPathKey(LAST_PATH_KEY);
    // Registers the key with Dependencies. When no last path is stored yet, it seeds one with the
    // examples folder from Environment.getLisaHomeFile, so getLastPath has a starting directory.
    if (StrUtil.isEmpty(getLastPath())) {
      LisaPrefs.setPersistentPref(LAST_PATH_KEY, Environment.getLisaHomeFile(File.separatorChar + "examples"));
    }
  }

  public static String getLastPath() {
    return (String)LisaPrefs.getPersistentPref(LAST_PATH_KEY);
  }

  public static void setLastPath(String str) {
    try {
      // Keeps only the directory part, so "/home/u/t.xml" becomes "/home/u". A separator at index
      // 0 or 1, as in "/t.xml", leaves the string whole.
      if (str.lastIndexOf(File.separatorChar) > 1) {
        str = str.substring(0, str.lastIndexOf(File.separatorChar));
      }
      if (cat.isDebugEnabled()) {
        cat.debug("Setting lastPath: " + str);
      }
      LisaPrefs.setPersistentPref(LAST_PATH_KEY, str);
    } catch (Exception ex) {
      // Any failure, such as a null string, is logged at info level, and the stored path stays as
      // it was.
      cat.info(ModuleLegacy.resources.get("gui.odd.savepathprob", new String[0]), ex);
    }
  }

  public static void setLastPath(final File file) {
    setLastPath(file.getPath());
  }

  public OpenDocumentDialog(Frame fr, String title, String[] labels, String[] defaults, boolean modal, String help, boolean open) {
    this(fr, title, labels, defaults, modal, help, open, null, null);
  }

  public OpenDocumentDialog(Frame fr, String title, String[] labels, String[] defaults, boolean modal, String help, boolean open, SimpleFileFilter ff, String saveExtn) {
    super(fr, title, modal);
    this.open = open;
    try {
      JPanel p = new JPanel(new BorderLayout(10, 10));
      p.setBorder(Borders.createGroupBox(""));
      OkCancelPanel okc = new OkCancelPanel();

      odp = new OpenDocumentPanel(null, labels, defaults, help, open, ff, saveExtn);
      p.add(odp, BorderLayout.CENTER);

      okc.getOk().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          if (!odp.isEditorValid()) {
            // Returning here keeps the dialog open so the entries can be corrected. isEditorValid
            // has already shown any error or overwrite question.
            return;
          }
          okToContinue = true;
          done();
        }
      });
      okc.getCancel().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          // Disposes without setting okToContinue, so isOkToContinue stays false.
          done();
        }
      });

      p.add(okc, BorderLayout.SOUTH);
      ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
      setContentPane(p);
    } catch (Exception ex) {
      // Setup failures are logged, not thrown.
      cat.error(ModuleLegacy.resources.get("gui.odd.setupprob", new String[0]), ex);
    }
  }

  /**
   * Should be private but overriding classes need to call
   */
  void done() {
    dispose();
  }

  public boolean isOkToContinue() {
    return okToContinue;
  }

  public String[] getFileLocations() {
    return odp.getFileLocations();
  }

  /**
   * Null or empty input comes back unchanged. In open mode, a name that cannot be found as a file
   * stream throws LisaException carrying that name.
   */
  public static String checkEnteredFileName(String entered, boolean open) throws LisaException {
    // parm might be a file name with a path thats actually in the lastPath

    if ((entered == null) || (entered.length() == 0)) {
      return entered;
    }

    // if the parameter we got back is relative, and is relative to the last
    // given, then we follow it
    File xx = new File(entered);
    // The last path is prefixed only when the relative name does not exist from the working
    // directory; an existing name is left unchanged.
    if (!xx.exists()) {
      if (!xx.isAbsolute() && (getLastPath() != null)) {
        // For example, "t/a.xml" with last path "/home/u" becomes "/home/u/t/a.xml". '/' is used
        // as the separator on every platform.
        entered = getLastPath() + '/' + entered;
        xx = new File(entered);
      }
    }

    if (open) {
      if (!StreamHelp.checkFileStreamExists(entered)) {
        throw new LisaException(ModuleLegacy.resources.get("odd.notexist.error.arg1", new String[] {entered}), null);
      }
    }

    return entered;
  }
}
