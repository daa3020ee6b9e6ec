/*
 * Picks and caches the process-wide BrowserUtils implementation for the current operating system,
 * and builds placeholder panels for systems without browser support. getInstance maps the OS to a
 * system property that names the class, loads that class reflectively, and falls back to the
 * helper's jx implementation on any failure. On Solaris or an unrecognized OS the result is
 * switched off. getJxInstance builds an uncached jx instance using the same OS check.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Utilities;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowserUtilFactory
{

  private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);

  public static Log log = LogFactory.getLog("com.obvelor.lisa.web.BrowserUtilFactory");

  /**
   * Prefix of the per-OS system property; getInstance appends a suffix, for example
   * "lisa.internal.browser.linux".
   */
  public static final String TYPE_KEY = "lisa.internal.browser.";

  /**
   * Class loaded when the per-OS property is unset; it is not final, so it can be changed before
   * the first getInstance call.
   */
  public static String DEF_BROWSER_UTILS_CLS = "com.obvelor.lisa.web.jxbrowser.JxBrowserUtils";

  /**
   * Set on the first successful getInstance and returned from then on; no shown code clears it.
   */
  private static BrowserUtils bu;

  /**
   * Get an instance of the BrowserUtils class configured for this operating system, and if there
   * is a problem loading it, return the jxbrowser one.
   */
  public synchronized static BrowserUtils getInstance()
  {
    if (null != bu)
      return bu;

    // Stays true only for Windows, OS X and Linux; Solaris and unknown systems clear it, and the
    // instance is then switched off.
    boolean browserFeatureEnabled = true;
    String k = TYPE_KEY;
    if (Utilities.isWindows())
      k += "win";
    else if (Utilities.isOSX())
      k += "osx";
    else if (Utilities.getOperatingSystem() == Utilities.OS_LINUX)
      k += "linux";
    else if (Utilities.getOperatingSystem() == Utilities.OS_SOLARIS)
    {
      k += "sol-sparc";
      browserFeatureEnabled = false;
    }
    else
    {
      browserFeatureEnabled = false;
    }

    if (log.isDebugEnabled())
      log.debug("BrowserUtil Impl: " + k);
    String clsn = System.getProperty(k, DEF_BROWSER_UTILS_CLS);

    try
    {
      // Catching Throwable covers a missing class, a class that is not a BrowserUtils, and a
      // failing constructor; each case falls through to the jx fallback.
      Class cls = Environment.getClassLoader().loadClass(clsn);
      bu = (BrowserUtils) cls.newInstance();

      // Only ever switches off; on a supported OS the on flag keeps the value the BrowserUtils
      // constructor read from lisa.internal.browser.on.
      if (!browserFeatureEnabled)
        bu.setOn(browserFeatureEnabled);
    }
    catch (Throwable tw)
    {
      log.info("Could not load requested BrowserUtils package of [" + clsn + "] so we will load the default " + DEF_BROWSER_UTILS_CLS, tw);
      bu = HTTP_WEB_HELPER.createJxBrowserUtils();
      // Unlike the reflective path, this call always sets the flag, so on a supported OS it forces
      // the fallback on.
      bu.setOn(browserFeatureEnabled);
    }

    return bu;
  }

  /**
   * Returns a new instance on each call and never touches the cached one; the local bu shadows the
   * static field.
   */
  public synchronized static BrowserUtils getJxInstance()

  {
    BrowserUtils bu = HTTP_WEB_HELPER.createJxBrowserUtils();

    if (!Utilities.isWindows() && !Utilities.isOSX() && Utilities.getOperatingSystem() != Utilities.OS_LINUX)
      bu.setOn(false);

    return bu;

  }

  public static JPanel getNotSupportedPanel()
  {
    String msg = ModuleCore.resources.get("autogen.web.BrowserUtilFactory.str.4");
    /**
     * This panel is used when web recorder or viewer is not supported. The reasons are system limitations.
     */

    JPanel out = new JPanel(new BorderLayout(40, 40));
    JLabel l = new JLabel(msg);
    out.add(l, BorderLayout.CENTER);

    return out;
  }

  public static LisaGuiPanel getNotSupportedLisaGuiPanel()
  {
    return new InternalBrowserNotSupportedGuiTabPanel();
  }

  private static class InternalBrowserNotSupportedGuiTabPanel extends LisaGuiPanel
  {
    public InternalBrowserNotSupportedGuiTabPanel()
    {
      super();
      setLayout(new BorderLayout());
      String msg = ModuleCore.resources.get("autogen.web.BrowserUtilFactory.InternalBrowserNotSupportedGuiTabPanel.str.0");
      /**
       * This panel is used when web recorder or viewer is not supported. The reasons are system limitations.
       */

      JPanel out = new JPanel(new BorderLayout(40, 40));
      JLabel l = new JLabel(msg);
      out.add(l, BorderLayout.CENTER);
      add(out, BorderLayout.CENTER);
    }

    @Override
    protected boolean hasChanged()
    {
      // Reports no unsaved changes, since this placeholder holds no editable state.
      return false;
    }

    @Override
    public boolean closePanel(boolean mustClose)
    {
      // Ignores mustClose; it always destroys the panel and agrees to close.
      destroy();
      return true;
    }

    @Override
    public String getAppName()
    {
      return "";
    }

    /**
     * This panel has no context sensitive help page.
     * @return an empty string
     */
    @Override
    public String getContextHelpPage()
    {
      return "";
    }
  }
}
