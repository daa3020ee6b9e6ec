/*
 * Provides the browser support used when no browser module is present: the constructor marks the
 * feature off, prepare only logs, every browser action is an empty method, the companion-proxy
 * call answers false and each of the three wrapper getters returns null whatever createNew says.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.CommTrans;

/**
 * The BrowserUtils used when no embedded browser module is installed. The browser feature is off,
 * so callers show their "not supported" panels; no browser wrapper is ever handed out.
 */
public class NoBrowserUtils extends BrowserUtils
{
  public NoBrowserUtils()
  {
    super();
    // Marking the feature off as soon as the superclass is built lets callers see it is
    // unavailable before any getter hands them a null wrapper.
    setOn(false);
  }

  @Override
  public void prepare()
  {
    log.debug("No embedded browser is installed; the browser features are off.");
  }

  @Override
  public boolean setCompanionProxyInfoIntoBrowser(TestCaseInfo tci, BrowserWrapper bw)
  {
    // False tells the caller that no companion proxy settings were put into a browser.
    return false;
  }

  @Override
  public void clearCache(BrowserWrapper bw)
  {
  }

  @Override
  public void clearCookies(BrowserWrapper bw)
  {
  }

  @Override
  public void setCookiesFromComTrans(CommTrans ct, BrowserWrapper bw)
  {
  }

  @Override
  public void setProxyInfo(String httpProxy, int httpPort, String httpsProxy, int httpsPort, String user, String pass, BrowserWrapper bw)
  {
  }

  @Override
  public void resetProxyInfo(BrowserWrapper bw)
  {
  }

  @Override
  public void cleanUpOnApplicationClose()
  {
  }

  @Override
  public void resetForITR(BrowserWrapper bw)
  {
  }

  @Override
  public BrowserWrapper getViewerBrowserWrapper(boolean createNew)
  {
    // No wrapper exists to reuse or create, so createNew makes no difference here or in the two
    // getters below.
    return null;
  }

  @Override
  public BrowserWrapper getRecorderBrowserWrapper(boolean createNew)
  {
    return null;
  }

  @Override
  public BrowserWrapper getAssertionEditorBrowserWrapper(boolean createNew)
  {
    return null;
  }

  @Override
  public void showProxySettingsInDebug(BrowserWrapper bw)
  {
  }

  @Override
  public void setBrowserOptionsForViewOnly(BrowserWrapper bw)
  {
  }
}
