package com.obvelor.lisa.web;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.SplitResponse;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BrowserUtils
{
    /**
     * BrowserUtils should all use BROWSER_LOCK to safely manage the
     * creation (and later disposal) of JxBrowsers
     */
    public static final Object BROWSER_LOCK = new Object();
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.web.BrowserUtils");

    /**
     * Shared by all instances; it is the flag behind isAllowNetworkTransactions.
     */
    private static boolean recorderActive = false;

    public static int MAX_RECORDERS = 6;
    protected static int MAX_VIEWERS = 6;

    private boolean on = true;

    private static final String HTML_TAG = "<html>";
    private static final String HEAD_TAG = "<head>";

    static
    {
        // Non-digit or missing values, including negatives, leave the default of 6 in place.
        String NUM_RECORDERS = System.getProperty("lisa.internal.browser.max.instances.recorder");
        String NUM_VIEWERS = System.getProperty("lisa.internal.browser.max.instances.viewer");

        if (NumberUtils.isDigits(NUM_RECORDERS))
        {
            MAX_RECORDERS = Integer.parseInt(NUM_RECORDERS);
        }

        if (NumberUtils.isDigits(NUM_VIEWERS))
        {
            MAX_VIEWERS = Integer.parseInt(NUM_VIEWERS);
        }
    }

    /**
     * Prepare the browser support for first use.
     */
    public abstract void prepare();

    /**
     * Look at the TestCase data for companion proxy info and configure it into the browser.
     */
    public abstract boolean setCompanionProxyInfoIntoBrowser(TestCaseInfo tci, BrowserWrapper bw);

    /**
     * Clear the Browser's cache
     */
    public abstract void clearCache(BrowserWrapper bw);

    /**
     * Clear the Browser's cookies
     */
    public abstract void clearCookies(BrowserWrapper bw);

    /**
     * Set the cookies from this CommTrans into the Browser
     * Any issues during the process should be logged and ignored
     */
    public abstract void setCookiesFromComTrans(CommTrans ct, BrowserWrapper bw);

    /**
     * Set the proxy info on the browser
     */
    public abstract void setProxyInfo(String httpProxy, int httpPort, String httpsProxy, int httpsPort, String user, String pass, BrowserWrapper bw);

    /**
     * Reset/remove/clear the Browser's proxy info
     */
    public abstract void resetProxyInfo(BrowserWrapper bw);

    /**
     * When LISA Desktop is closing all browsers are "finished with" so any other system resources
     * should be released
     */
    public abstract void cleanUpOnApplicationClose();

    /**
     * If the WebNDT toolbar ITR button was pressed, then some action may need doing on the
     * BrowserWrapper such as dispose or something
     */
    public abstract void resetForITR(BrowserWrapper bw);

    /**
     * Either get a usable BrowserWrapper (which is possibly got by reuse or creating new) or return null.
     *
     * @return The BrowserWrapper or if too many open browsers, then this call will simply return null
     */
    public abstract BrowserWrapper getViewerBrowserWrapper(boolean createNew);

    /**
     * Either get a usable BrowserWrapper (which is possibly got by reuse or creating new) or return null.
     *
     * @return The BrowserWrapper or if too many open browsers, then this call will simply return null
     */
    public abstract BrowserWrapper getRecorderBrowserWrapper(boolean createNew);

    /**
     * Either get a usable BrowserWrapper (which is possibly got by reuse or creating new) or return null.
     *
     * @return The BrowserWrapper or if too many open browsers, then this call will simply return null
     */
    public abstract BrowserWrapper getAssertionEditorBrowserWrapper(boolean createNew);

    /**
     * Any debugging inside the Browser itself that needs doing.
     */
    public abstract void showProxySettingsInDebug(BrowserWrapper bw);

    public abstract void setBrowserOptionsForViewOnly(BrowserWrapper bw);

    public BrowserUtils()
    {
        // Defaults to on when the property is missing; getInstance may switch it off afterwards.
        on = StrUtil.safeBooleanValue(System.getProperty("lisa.internal.browser.on"), true);
    }

    public void closeAllBrowsers()
    {
        // Intentionally does nothing; subclasses may override.
        log.debug("Asked to close all but we don't do that");
    }

    public boolean isOn()
    {
        return on;
    }

    public void setOn(boolean enabled)
    {
        on = enabled;
    }

    /**
     * If there is no BASE tag in the html then insert one just after the HEAD tag, or, if there
     * is no HEAD tag, insert a HEAD with the BASE tag just after the HTML tag. This way relative
     * URLs are resolved against the given base URL.
     *
     * @param html    the current html doc we need to stick the BASE tag in
     * @param baseURL the base URL to appear this tag
     * @return a transformed version of the exact html we put in
     */
    public String stickBASETagInHTML(String html, String baseURL)
    {
        // A null html with a non-null baseURL throws a NullPointerException on the next line.
        if (null == baseURL)
        {
            log.debug("Could not insert the BASE tag into source HTML as baseURL was null.");
            return html;
        }

        // Tag searches run on a lower-cased copy, but slices are cut from the original so its case
        // is kept; offsets match because only ASCII letters differ in the tags.
        String lhtml = html.toLowerCase();

        // An existing base tag wins; the page is returned unchanged.
        if (lhtml.indexOf("<base ") > -1)
        {
            return html;
        }

        // Only the exact "<head>" is found, so a head tag with attributes falls through to the
        // html-tag case.
        int head = lhtml.indexOf(HEAD_TAG);

        if (head > -1)
        {
            // The extra 128 characters make room for the inserted tag.
            StringBuffer nhtml = new StringBuffer(html.length() + 128);

            nhtml.append(html.substring(0, head + HEAD_TAG.length()));
            nhtml.append("<BASE HREF=\"").append(baseURL).append("\" />");
            nhtml.append(html.substring(head + HEAD_TAG.length()));

            return nhtml.toString();
        }

        int htmlt = lhtml.indexOf(HTML_TAG);

        if (htmlt > -1)
        {
            StringBuffer nhtml = new StringBuffer(html.length() + 128);

            nhtml.append(html.substring(0, htmlt + HTML_TAG.length()));
            nhtml.append("<HEAD><BASE HREF=\"").append(baseURL).append("\" /></HEAD>");
            nhtml.append(html.substring(htmlt + HTML_TAG.length()));

            return nhtml.toString();
        }

        log.debug("Could not insert the BASE tag into source HTML.");
        return html;
    }

    /**
     * Try to replace applets with a placeholder box showing the applet's code attribute
     *
     * @param html the html text we try to modify
     * @return the modified html text
     */
    public String removeApplets(String html)
    {
        String lhtml = html.toLowerCase();
        StringBuffer nhtml = new StringBuffer();

        int start = 0;
        int end = 0;

        while (true)
        {
            // Each search starts at the end of the last replaced applet, so text between applets
            // is copied once.
            start = lhtml.indexOf("<applet", end);

            if (start == -1)
            {
                break;
            }

            nhtml.append(html.substring(end, start));

            // Example: "a<applet code=X></applet>b" gives "a", a placeholder div showing X, then
            // "b".
            end = lhtml.indexOf("</applet>", start);

            if (end == -1)
            {
                // unclosed applet: keep the remaining text as it is
                end = start;
                // Breaking with end equal to start makes the final append copy the unclosed applet
                // and everything after it.
                break;
            }

            end += ("</applet>".length());

            // Attributes are read from the lower-cased copy, so the code shown in the placeholder
            // is lower case.
            String applet = lhtml.substring(start, end);

            String code = getAttributeValue(applet, "code", "Applet");
            String width = getAttributeValue(applet, "width", "100px");
            String height = getAttributeValue(applet, "height", "100px");

            // Values without "px", such as percentages like "50%", still get "px" appended.
            if (!width.endsWith("px"))
            {
                width = width + "px";
            }

            if (!height.endsWith("px"))
            {
                height = height + "px";
            }

            String style = "background-color:#dddddd;" +
                    "border:1px solid black;" +
                    "width:" + width + ";height:" + height + ";" +
                    "text-align:center;padding:20px;font-weight:bold";

            nhtml.append("<div style='" + style + "'>" + code + "</div>");
        }

        nhtml.append(html.substring(end));

        return nhtml.toString();
    }

    private static String getAttributeValue(String text, String name, String defaultValue)
    {
        // Plain substring match, so "code=" also matches inside "codebase=" if that comes first.
        int start = text.indexOf(name + "=");

        if (start != -1)
        {
            int end1 = text.indexOf(" ", start);
            int end2 = text.indexOf(">", start);

            // When one of the two is missing, min gives -1 and max then picks the one that was
            // found.
            int end = Math.min(end1, end2);

            // If both are -1 the substring call below throws.
            if (end == -1)
            {
                end = Math.max(end1, end2);
            }

            // strip the "'s and '''s
            return RegexUtil.replaceAll("'", "", RegexUtil.replaceAll("\"", "", text.substring(start + (name + "=").length(), end)));
        }

        return defaultValue;
    }

    /**
     * Work out what URL we need to resolve all relative URLs that we are going to throw into the page
     * when displaying it in the browser. We need to recast from our LISA special URL into a more
     * vanilla protocol://host/path/ based URL.
     * <p/>
     * The parsing of the URL lets us get more out of the data in places
     *
     * @param ni the nodeinfo that we can pull stuff from
     * @return the properly formed URL or null if we cannot parse further
     */
    public String parseForURL(TestNodeInfo ni)
    {
        String base = null;
        String url = (String) ni.getAttribute("URLTRANS.URL");
        // The URL may hold properties, so it is expanded against the test's current state first.
        String fullUrl = ni.getTestCaseInfo().getTestExec().parseInState(url);

        if (fullUrl != null)
        {
            LisaURL lurl = new LisaURL(fullUrl);
            String user = lurl.getUserInfo();

            base = "" + lurl.getProtocol() + "://";

            if (user != null)
            {
                base = base + "" + user + "@";
            }

            // Here an empty port string is dropped, whereas makeSavvyBaseURL only drops a null
            // port.
            if (!(StrUtil.isEmpty(lurl.getPort())))
            {
                base = base + lurl.getHost() + ":" + lurl.getPort();
            }
            else
            {
                base = base + lurl.getHost();
            }

            String path = StrUtil.safeString(lurl.getPath());
            // The path is cut after its last slash so relative links resolve in the page's
            // directory.
            if (path.lastIndexOf('/') > -1)
            {
                path = path.substring(0, path.lastIndexOf('/') + 1);
            }

            base = base + path;
        }

        if (log.isDebugEnabled())
        {
            log.debug("[WEBVIEW-WYSIWYG] Set Doc base to: " + base);
        }

        return (base);
    }

    /**
     * Work out what URL we need to resolve all relative URLs that we are going to throw into the page
     * when displaying it in the browser. We need to recast from our LISA special URL into a more
     * vanilla protocol://host/path/ based URL.
     * <p/>
     * The parsing of the URL lets us get more out of the data in places
     *
     * @param fullUrl the full url to use as our base url
     * @return url
     */
    public URL makeSavvyBaseURL(String fullUrl)
    {
        if (StrUtil.isEmpty(fullUrl))
        {
            return null;
        }

        LisaURL lurl = new LisaURL(fullUrl);

        String user = lurl.getUserInfo();

        String base = "" + lurl.getProtocol() + "://";

        if (user != null)
        {
            base = base + "" + user + "@";
        }

        // A host that is still an unexpanded "{{...}}" property is replaced by the loopback
        // address so a URL can be built.
        if (lurl.getHost().startsWith("{{"))
        {
            lurl.setHost("127.0.0.1");
        }

        base = base + lurl.getHost();

        if (lurl.getPort() != null)
        {
            base = base + ":" + lurl.getPort();
        }

        String path = StrUtil.safeString(lurl.getPath());
        if (path.lastIndexOf('/') > -1)
        {
            path = path.substring(0, path.lastIndexOf('/') + 1);
        }

        base = base + path;

        URL baseu = null;

        try
        {
            // A malformed base is only logged at debug level and null is returned.
            baseu = new URL(base);
        }
        catch (MalformedURLException e)
        {
            log.debug("[WEBVIEW] base url is bad: " + base, e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("[WEBVIEW] Set Doc base to: " + base);
        }

        return (baseu);
    }

    public SplitResponse splitHeaderFromBody(String response)
    {
        if (StrUtil.isEmpty(response))
            return null;

        String page = response.toLowerCase();

        int s = 0, e = page.indexOf("<!doc");

        // A match at index 0 counts as not found, so a response that starts with markup has empty
        // headers.
        if (e < 1)
            e = page.indexOf("<htm");

        SplitResponse sr = new SplitResponse();

        if (e < 1)
        {
            sr.headers = "";
            sr.response = response;
        }
        else
        {
            // Everything before the first "<!doc" or "<htm" is treated as the header block.
            sr.headers = response.substring(s, e);
            sr.response = response.substring(e);
        }

        return sr;
    }

    /**
     * Can be used to let people know that a particular type of system is showing
     */
    private static boolean browserShowing = false;

    public void setBrowserShowing(boolean showing)
    {
        browserShowing = showing;

    }

    public boolean isBrowserShowing()
    {
        return browserShowing;
    }

    /**
     * Set by Recorder when it is actually doing network transactions
     */
    public static boolean isAllowNetworkTransactions()
    {
        return recorderActive;
    }

    public static void setAllowNetworkTransactions(boolean allow)
    {

        recorderActive = allow;
    }

    public static String getContentType(String headers)
    {
        try
        {
            StringReader sr = new StringReader(headers);
            String line, parts[];

            while (true)
            {

                // Reading stops at the first empty line, which ends the header block.
                line = CommTrans.readLine(sr);

                if (StrUtil.isEmpty(line))
                    break;

                parts = CookieManager.parseHeaderLine(line);

                // Returns the first Content-Type header only, matched without regard to case.
                if (parts[0].equalsIgnoreCase("Content-Type"))
                {
                    return parts[1];
                }
            }

            return null;
        }
        catch (Exception e)
        {
            log.debug("Problem parsing for Content-Type" + e.getMessage(), e);
            return null;
        }
    }
}
