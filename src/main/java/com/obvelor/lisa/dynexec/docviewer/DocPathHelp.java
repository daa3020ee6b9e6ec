/*
 * Keeps lists of documentation and source paths in persistent preferences and lets the user edit
 * them. getJavadocPaths fills a missing preference once from the system property of the same key,
 * split at commas, and stores it. setupDocViewer hands the source paths to ClassDoc on a daemon
 * thread. editJDocPathDlg shows the list in a one-column table and writes it back only when OK is
 * pressed.
 */
package com.obvelor.lisa.dynexec.docviewer;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.OneColTableModel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.javadoc.ClassDoc;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Handle Editing JavaDoc PathHelp
 */

public class DocPathHelp {

  /**
   * Each key names both the persistent preference and the system property used to seed it;
   * DocViewPanel passes the same strings as literals.
   */
  final static String JDOCPATH_KEY = "lisa.java.docPath";
  final static String JSRCPATH_KEY = "lisa.java.sourcePath";

  /**
   * @return the javadoc paths.
   */
  public static String[] getJavadocPaths(final String key) {
    String[] jdocs = (String[])LisaPrefs.getPersistentPref(key);
    if (jdocs == null) {
      // The system property defaults to "", and its value goes through lookupLisaPropsValue before
      // being split at commas.
      String ldocs = TestExec.lookupLisaPropsValue(System.getProperty(key, ""));
      jdocs = StrUtil.makeArrayFromCommas(ldocs);

      // Storing the seeded array means later calls read the preference and no longer consult the
      // system property.
      LisaPrefs.setPersistentPref(key, jdocs);
    }
    return jdocs;
  }

  /**
   * set the paths for JDoc
   */
  public static void setJavadocPaths(final String key, final String jdocs[]) {
    LisaPrefs.setPersistentPref(key, jdocs);
  }

  /**
   * Cause the java docs to get set up.
   */
  public static void setupDocViewer() {
    Runnable r = new Runnable() {
      public void run() {

    	String[] srcpath = getJavadocPaths(JSRCPATH_KEY);
        ClassDoc.initialize(srcpath);
      }
    };
    // A daemon thread lets the caller return at once, and it never keeps the JVM alive while
    // ClassDoc initializes.
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();

  }

  /**
   * Edit the javadoc path definitions
   */
  public static void editJDocPathDlg(final String key, String title, Component papa) {
    final JDialog dlg = ITKODialog.makeDialog(papa);

    dlg.setTitle(title);
    // The OK handler reads this same list, which is also handed to the table model, so whatever
    // the list holds when OK is pressed is what gets saved.
    final List l = new LinkedList();
    l.addAll(Arrays.asList(getJavadocPaths(key)));
    OneColTableModel m = new OneColTableModel(ModuleCore.resources.get("autogen.dynexec.docviewer.DocPathHelp.str.0"), l);
    BrandedTable lt = new BrandedTable(m, m, true, null);

    JPanel p = new JPanel(new BorderLayout());
    p.add(lt, BorderLayout.CENTER);

    OkCancelPanel okc = new OkCancelPanel();
    okc.getOk().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String[] jdocs = (String[])l.toArray(new String[l.size()]);
        setJavadocPaths(key, jdocs);
        dlg.dispose();
      }
    });
    // Cancel closes the dialog without writing, so the stored paths stay as they were.
    okc.getCancel().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dlg.dispose();
      }
    });

    p.add(okc, BorderLayout.SOUTH);

    dlg.setContentPane(p);

    SwingMisc.showDialogBox(dlg, true);
  }
}
