package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.DirectoryWatchI;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This adds a new classloader sandbox, which helps to isloate resources from
 * the stock LISA classloader environment.
 * 
 * @see com.obvelor.lisa.editor.CLSandboxEditor
 * @see com.obvelor.lisa.editor.CompanionController
 */
@Companion(nameKey = "com.obvelor.lisa.test.ClassLoaderSandbox.name", descriptionKey = "com.obvelor.lisa.test.ClassLoaderSandbox.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "othercomps", controller = "com.obvelor.lisa.editor.CompanionController", editor = "com.obvelor.lisa.editor.CLSandboxEditor")
public class ClassLoaderSandbox extends CompanionBase implements Serializable {
  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.ClassLoaderSandbox");
  private final static long serialVersionUID = -3992060957204081890L;
  /**
   * Tag names used by both initialize and writeSubXML; changing one breaks reading of saved tests.
   */
  public final static String ENTRY_TAG = "dir";
  public final static String HOT_TAG = "hot";

  /**
   * This is the main data structure, which contains the entries.
   */
  public static class CLSandboxInfo {
    public List<String> entries = new LinkedList<String>();
    /**
     * Defaults to true so tests saved without a hot element keep hot deploy on.
     */
    public boolean useHot = true;
  }

  private CLSandboxInfo info = new CLSandboxInfo();

  public ClassLoaderSandbox() {
  }

  public String getTypeName() {
    return ModuleLegacy.resources.get("test.cpcomp.typeNameMsg");
  }

  public void initialize(Element compEl) throws TestDefException {
    try {
      // read the entries
      info.entries = XMLUtils.readChildStrings(compEl, ENTRY_TAG);
      // read the use hot
      info.useHot = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(compEl, HOT_TAG), true);
    } catch (Exception ex) {
      // Any read failure is wrapped so test loading reports a definition error.
      throw new TestDefException(ModuleLegacy.resources.get("test.cpcomp.initProb"), ex);
    }
  }

  /**
   * Makes a custom classloader, using the classpath passed in
   *
   * @param fullcp
   *          raw classpath, no state resolution has happened yet
   * @param hotDeployPath
   *          hot deploy directory, may be null
   * @param watcherAction
   *          callback so we can tell the folder to watch
   *
   * @return custom classoader for this use
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DP", justification = "delibarately don't use a doPriveliged block here")
  public static HotDeployClassLoader makeCustClassLoader(String fullcp, String hotDeployPath, DirectoryWatchI watcherAction) {
    fullcp = StrUtil.safeString(fullcp);
    if (cat.isDebugEnabled()) {
      cat.debug("Full ClassPath for this custom classloader is: " + fullcp);
    }
    URL[] urls = parseClassPathEntries(fullcp);
    // The watcher is started before the loader is returned, so the hot deploy path is watched from
    // the first use.
    TestExecClassLoader loader = new TestExecClassLoader(urls, hotDeployPath, watcherAction);
    loader.startWatching();
    return loader;
  }

  /**
   * Helper to parse the classpath into urls and resolve state
   */
  public static URL[] parseClassPathEntries(String fullcp) {
    fullcp = StrUtil.safeString(fullcp);
    // ';' always splits entries; ':' splits only where it is the platform separator and not the
    // "://" or ":port/" of a URL, so Windows drive paths stay whole; empty tokens are dropped.
    String[] tokens = fullcp.split(File.pathSeparatorChar == ';' ? ";" : ";|:(?!//|\\d+/)");
    Collection<URL> list = new ArrayList<URL>();
    for (String token : tokens) {
      if (token.length() == 0) {
        continue;
      }
      // need to resolve all system properties
      String it = TestExec.lookupLisaPropsValue(token);
      if (!StrUtil.isEmpty(it)) {
        tryToAdd(list, it);
      }
    } // end for
    return list.toArray(new URL[list.size()]);
  }

  private static void tryToAdd(Collection<URL> list, String it) {
    URL u = null;
    try {
      // Entries without "://" are file paths turned into file URLs; the rest are parsed as URLs as
      // they stand.
      if (it.indexOf("://") == -1) {
        // no protocol, so treat it as a file path
        File f = new File(it);
        u = f.toURI().toURL();
      } else {
        u = new URL(it);
      }
    } catch (Exception e) {
      if (cat.isDebugEnabled()) {
        cat.debug("Unable to add " + it + " to ClassLoaderSandbox: " + e.getMessage(), e);
      }
    }
    if (u != null) {
      list.add(u);
    }
  }

  public CLSandboxInfo getInfo() {
    return info;
  }

  /** Load a new classloader */
  public void testStarting(TestExec ts) throws TestRunException {
    StringBuffer sb = new StringBuffer(256);
    for (Iterator<String> i = info.entries.iterator(); i.hasNext();) {
      // Entries are state-parsed at test start, not at load, so they can use values set for this
      // run.
      String dir = ts.parseInState(i.next());
      sb.append(dir);
      if (i.hasNext()) {
        // Joined with the platform separator, which parseClassPathEntries then splits again.
        sb.append(File.pathSeparator);
      }
    }
    String cp = sb.toString();
    // Hot deploy path is passed only when useHot is set; otherwise null disables it for this
    // loader.
    ClassLoader cl = makeCustClassLoader(cp, info.useHot ? Environment.getHotDeployPath() : null, null);
    ts.setClassLoader(cl);

    // The message becomes the start event text raised by CompanionSupport after testStarting.
    setLongMsg(true, ModuleLegacy.resources.get("test.cpcomp.loadMsg", cp));
  }

  // javadoc in base class
  public void testEnded(TestExec ts) throws TestRunException {
    // nothing to do here...
  }

  /**
   * Write out custom xml data
   */
  public void writeSubXML(PrintWriter ps) {
    writeSubXML(ps, info);
  }

  /**
   * Writes the given sandbox info without needing a component instance; the
   * editor uses this.
   * 
   * @param ps
   *          stream to write it to
   * @param info
   *          the info to write
   */
  public static void writeSubXML(PrintWriter ps, CLSandboxInfo info) {
    // A null info writes nothing, leaving the companion element with no entries.
    if (info == null) {
      return;
    }
    XMLUtils.streamListOfStrings(ps, info.entries, ENTRY_TAG);
    XMLUtils.streamTagAndChild(ps, HOT_TAG, String.valueOf(info.useHot));
  }

  /**
   * Provides editor support by returning the sandbox info rather than the
   * component itself.
   *
   * @return the sandbox info, never null
   */
  public Object getCustomParams() {
    // Returns the info object, not this, so the editor edits the entries and hot flag directly.
    CLSandboxInfo info = getInfo();
    if (info == null) {
      info = new CLSandboxInfo();
    }
    return info;
  }
}
