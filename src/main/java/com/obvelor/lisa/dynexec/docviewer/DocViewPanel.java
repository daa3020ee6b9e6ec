/*
 * Shows documentation for a class or method in an embedded browser that is held in a static field
 * and shared by every instance. setObject only records the target class and optional Callable;
 * refresh does the work later. It looks for an HTML page under the configured doc paths, with a
 * method anchor, and otherwise renders HTML built from source javadocs. A tab listener refreshes
 * when this panel becomes the selected tab. A combo box opens the path editors or a URL prompt,
 * and a hold box freezes the view.
 */
package com.obvelor.lisa.dynexec.docviewer;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.web.BrowserPanel;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.javadoc.ClassDoc;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.obvelor.util.javadoc.MethodDoc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocViewPanel extends JPanel {
  private static Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.docviewer.DocViewPanel");
  final static String JDOCPATH_TITLE = ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.0");
  final static String JSRCPATH_TITLE = ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.1");

  /**
   * Static, so every panel shares one browser; setup takes it over when it is null or disposed.
   */
  private static BrowserWrapper viewer;
  private JCheckBox holdCB;
  private Class clazz;
  private Callable call;

  /**
   * Indices 1 to 3 match the constants below; index 0 is where the combo box returns after each
   * choice, and doCommand acts on nothing there.
   */
  private static String[] entries = {
      ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.2"), 
      ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.3"), 
      ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.4"), 
      ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.5")};
  private static final int CHANGE_URL = 1;
  private static final int JDOC_PATHS = 2;
  private static final int SOURCE_PATHS = 3;

  /**
   * Toggling the hold box re-runs setObject with a forced refresh, so unchecking it shows the most
   * recently stored target, while checking it stops at the hold test.
   */
  private ActionListener onCheckHolder = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      setObject(clazz, call, true);
    }
  };

  public static DocViewPanel getDocViewPanel() {
    return new DocViewPanel();

  }

  private DocViewPanel() {

    setup();
  }

  /**
   * @return the last class set.
   */
  public Class getLastClass() {
    return clazz;
  }

  public void setObject(DynObject d) throws ClassNotFoundException {
    setObject(d, null);
  }

  /**
   * A null DynObject stores a null class, and refresh then skips the page lookup.
   */
  public void setObject(DynObject d, Callable call) throws ClassNotFoundException {
    Class clazz = null;
    if (d != null) {
      clazz = d.getValueClass();
    }
    setObject(clazz, call, false);
  }

  public void setObject(Class clazz) {
    setObject(clazz, null, false);
  }

  /**
   * Wrapping the Method gives makeCallPath a name and parameter types for the page anchor.
   */
  public void setObject(Class clazz, Method m) {
    Callable call = new MethodWrapper(m);
    setObject(clazz, call, false);
  }

  /**
   * Stores the class and call; refreshes the view only when forced and not on hold.
   */
  public void setObject(Class clazz, Callable call, boolean forceRefresh) {
    // The fields are updated before the hold and force tests, so a held panel still records the
    // latest target, and releasing the hold shows it.
    this.clazz = clazz;
    this.call = call;

    if (holdCB.isSelected()) {
      return; // no changes
    }

    // Calls made through the public overloads pass false and only store; the view changes when the
    // tab is selected or refresh is called.
    if (!forceRefresh) {
      return;
    }

    // Deferred to the Swing event thread, after the current event finishes.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        refresh();
      }

    });

  }

  /**
   * Only one tabbed pane is watched at a time; addTabSelectListener swaps it.
   */
  private JTabbedPane lastTabs = null;
  private ChangeListener tabChanger = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      if (lastTabs == null) { // unknown tab
        return;
      }

      Component c = lastTabs.getSelectedComponent();
      // When a different tab is selected, nothing is refreshed and the shared viewer is only told
      // to ensure its browser view.
      if (null == c || DocViewPanel.this != c) {
        // away from here
        if (viewer != null) {
          viewer.getBrowserPanel().ensureBrowserViewIsHere();
        }
        return;
      }
      refresh();
    }
  };

  /**
   * Add a listener for any tab change.
   */
  public void addTabSelectListener(JTabbedPane jt) {
    // Detaching from the previous pane stops its tab changes from still triggering refreshes here.
    if (lastTabs != null) {
      lastTabs.removeChangeListener(tabChanger);
    }
    lastTabs = jt;
    jt.addChangeListener(tabChanger);

  }

  /**
   * programmatic call to refresh docs.
   */
  public void refresh() {
    log.debug("Going to refresh jdocpanel");
    String url = null;
    // Any failure in the page lookup leaves url null, so the generated-HTML branch runs instead.
    try {
      if (clazz != null) {
        url = findContent(clazz, call);
      }
    } catch (Exception e) {
      log.debug("Could not find content, let's make it up from source javadocs.");
    }

    String html;
    if (url == null) {
      try {
        // A method takes precedence over its class; with a MethodWrapper, a failed doc lookup
        // returns null, and the resulting exception falls into the Throwable branch.
        if (call != null) {
          MethodDoc md = call.getMethodInfo();
          html = md.getFullJavaDocHTML();
        } else {
          ClassDoc cd = new ClassDoc(clazz);
          html = cd.getFullJavaDocHTML();
        }
      } catch (NoSuchMethodException e) {
        // A missing method and a missing class show the same message.
        html = ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.6");
      } catch (ClassNotFoundException e) {
        html = ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.6");
      } catch (Throwable tw) {
        html = ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.7");
      }

      if (browserUtils.isOn() && viewer != null) {
        viewer.render((String)null, html, false);
      }
    }
    else {
      // Network transactions are switched on only around loading the found page and switched off
      // again right after.
      BrowserUtils.setAllowNetworkTransactions(true);
      if (viewer != null) {
        viewer.setLocation(url);
      }
      BrowserUtils.setAllowNetworkTransactions(false);
    }

    if (viewer != null) {
      viewer.getBrowserPanel().ensureBrowserViewIsHere();
    }
  }

  /**
   * Tries each doc path in order and returns the first whose page exists, or null. For example,
   * path "/docs/api" with List and a call to get(int) checks "/docs/api/java/util/List.html" and
   * returns its file URL followed by "#get(int)".
   */
  private String findContent(Class cls, Callable call) throws Exception {

    // The page looked up is the one for the class this returns, not the original.
    cls = JavaDocUtils.translateGeneratedProxy(cls);

    String fname = massageClassName(cls.getName());
    String callpath = makeCallPath(call);

    String[] jdocPath = DocPathHelp.getJavadocPaths("lisa.java.docPath");
    for (int i = 0; i < jdocPath.length; ++i) {
      String path = jdocPath[i];
      // A slash is added only when neither the path nor the file name supplies one.
      if (!path.endsWith("/") && !fname.startsWith("/")) {
        path = path + "/";
      }

      String full = path + fname;
      boolean here = StreamHelp.checkFileStreamExists(full);
      if (!here) {
        continue;
      }

      // Paths starting with "http" are used as given; others become file URLs through File, which
      // also escapes characters such as spaces.
      if (full.startsWith("http")) {
        full = full + callpath;
      } else {
        // sanitize url
        full = new File(full).toURI().toURL().toString() + callpath;

      }
      return full;

    }
    return null;
  }

  /**
   * Builds the javadoc anchor for the given call, or an empty string when there is none.
   */
  private String makeCallPath(Callable call) {
    if (call == null) {
      return "";
    }

    StringBuffer sb = new StringBuffer(101);
    sb.append("#"); //$NON-NLS-1$
    sb.append(call.getMethodName());
    sb.append("("); //$NON-NLS-1$
    for (int i = 0; i < call.getNumParameters(); ++i) {
      if (i != 0) {
        sb.append(", "); //$NON-NLS-1$
      }

      sb.append(call.getParameterType(i).getName());
    }
    sb.append(")"); //$NON-NLS-1$

    return sb.toString();
  }

  /**
   * Turns a class name into the relative path of its javadoc page.
   */
  private String massageClassName(String cls) {
    cls = cls.replace('.', '/');
    cls = "" + cls + ".html";
    return cls;
  }

  private static BrowserUtils browserUtils = BrowserUtilFactory.getInstance();

  private void setup() {

    if (browserUtils.isOn()) {
      if (viewer == null || viewer.isDisposed()) {
        // Assume ownership of the viewer/browser
        if (browserUtils.isOn()) {
          try {
            viewer = browserUtils.getViewerBrowserWrapper(true);
          } catch (Error e) {
            log.error("Unable to initialize Browser - turning off internal browser support", e);
            browserUtils.setOn(false);
          }
        }
      }

      setLayout(new BorderLayout());
      if (viewer != null) {
        add(viewer.getBrowserPanel(), BorderLayout.CENTER);
      } else {
        add(BrowserUtilFactory.getNotSupportedPanel(), BorderLayout.CENTER);
      }

      final JComboBox commands = new JComboBox(entries);
      commands.setOpaque(false);
      // Deselect events are ignored; after a choice the box is reset to index 0, which fires
      // another select that doCommand ignores, so the same command can be picked again.
      commands.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
          }

          final String sel = (String)e.getItem();
          // Running the command later lets the combo box finish its own event handling before any
          // dialog opens.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              doCommand(sel);
            }
          });
          commands.setSelectedIndex(0);

        }
      });

      if (viewer != null) {
        viewer.getBrowserPanel().addToButtonbar(commands);
      }

      // The hold box is created in both branches because setObject always reads its state.
      holdCB = new JCheckBox(ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.10")); //$NON-NLS-1$
      holdCB.addActionListener(onCheckHolder);
      if (viewer != null) {
        viewer.getBrowserPanel().addToButtonbar(holdCB);

      }

    } else {
      setLayout(new BorderLayout());
      holdCB = new JCheckBox(ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.10")); //$NON-NLS-1$
      add(BrowserUtilFactory.getNotSupportedPanel(), BorderLayout.CENTER);

    }
  }

  private void doCommand(String sel) {
    // Entries are matched by their displayed text, not their position.
    if (sel.equals(entries[JDOC_PATHS])) {
      DocPathHelp.editJDocPathDlg("lisa.java.docPath", JDOCPATH_TITLE, this);
    } else if (sel.equals(entries[SOURCE_PATHS])) {
      DocPathHelp.editJDocPathDlg("lisa.java.sourcePath", JSRCPATH_TITLE, this);
      // The source paths are handed to ClassDoc again right after the editor call returns.
      DocPathHelp.setupDocViewer();
    } else if (sel.equals(entries[CHANGE_URL])) {
      setNewURL();
    }
  }

  /**
   * For manually editing the URL
   */
  private void setNewURL() {
    if (viewer == null) {
      return;
    }

    BrowserPanel bp = viewer.getBrowserPanel();
    String loc = StrUtil.safeString(bp.getCurrentLocation());

    loc = LisaGuiPanel.getTextField(bp, ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.11"), ModuleCore.resources.get("autogen.dynexec.docviewer.DocViewPanel.str.12"), loc); //$NON-NLS-1$ //$NON-NLS-2$
    // An empty answer leaves the current page unchanged.
    if (StrUtil.isEmpty(loc)) {
      return;
    }
    viewer.setLocation(loc);
  }
}
