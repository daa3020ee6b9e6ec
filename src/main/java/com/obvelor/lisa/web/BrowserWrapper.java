/*
 * Contract for one embedded browser instance: its panel, proxy and recorder wiring, navigation and
 * rendering, content and selection access, dialog and certificate-warning toggles, disposal, and
 * links to its tab strip, web recorder and child browsers. BrowserUtils hands these out through
 * its getter methods, which may return null when too many browsers are open, and receives them
 * back for cache, cookie and proxy work.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.base.WebRecorder;

import java.net.URL;
import java.util.List;

import javax.swing.JTabbedPane;

public interface BrowserWrapper
{

    public BrowserPanel getBrowserPanel();

    public void setProxyInfo(String httpProxy, int httpPort, String httpsProxy, int httpsPort, String user, String pass);

    public void setRecorderListener(ProxyListener li, String url);

    public void setLocation(String url);

    public void setContent(String ct, URL url);

    public String getContent();

    public void migrateFromTestExec(TestExec te);

    /**
     * The URL and String overloads differ only in how the address is given; the variants with an
     * html argument take the content to show.
     */
    public void render(URL url, String customMenu, boolean showNow);

    public void render(URL url, String html, String customMenu, boolean showNow);

    public void render(String url, String customMenu, boolean showNow);

    public void render(String url, String html, String customMenu, boolean showNow);

    public String getSelectedText();

    public void destroy();

    @NonNls
    public static String copyrightNotice = "Copyright 2013 Example Vendor Ltd. All rights reserved";

    public String getHttpProxy();

    public String getHttpsProxy();

    /**
     * Paired with blockDocLoading to switch document loading back on.
     */
    public void unBlockDocLoading();

    public void blockDocLoading();

    public void enableJavascriptDialogues(boolean onoff);

    public void enableSSLCertWarnings(boolean onoff);

    public void setCurrentSelectionListener(SelectChangeHandler sh);

    public boolean isDisposed();

    /**
     * Set a reference to the tab strip this browser is in
     */
    public void setRootTabs(JTabbedPane tabs);

    public JTabbedPane getRootTabs();

    public void setWebRecorder(WebRecorder webRecorder);

    public WebRecorder getWebRecorder();


    /**
     * Child browsers are tracked through addChildBrowser and removeChildBrowser.
     */
    public List<BrowserWrapper> getChildrenBrowsers();

    public void addChildBrowser(BrowserWrapper childBW);

    public void removeChildBrowser(BrowserWrapper childBW);

}
