/*
 * Holds one recorded HTTP exchange: method, URL, referer, POST arguments, charsets, the wrapped
 * HTML response and a display name. A new instance takes a default name from a shared static
 * counter. parseResponseForName can replace that name with the cleaned page title.
 * ensureNewTransNameUnique then adds a numeric suffix when the name clashes, so it belongs after
 * naming. toXML writes only the identifying attributes, as one empty element.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyTrans {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    private static final String PROXY_TRANS_TAG = "ProxyTrans";
    @NonNls
    private static final String NAME_ATTR = "name";
    @NonNls
    private static final String USE_DOM_ATTR = "useDom";
    @NonNls
    private static final String METHOD_ATTR = "method";
    @NonNls
    private static final String REFERER_ATTR = "referer";
    @NonNls
    private static final String URL_ATTR = "url";
    @NonNls
    private static final String TEXT_HTML_ATTR = "isTestHTML";
    /**
     * Captures the text between a TITLE open tag and the nearest closing tag, since the group is
     * lazy; whitespace is allowed inside both tags.
     */
    @NonNls
    public static final Pattern TITLE_PATTERN = Pattern.compile("<\\s*TITLE\\s*>(.*?)</\\s*TITLE\\s*>", 42);
    private static final int MAX_PAGE_NAME_LEN = 30;
    /**
     * Shared by all instances and bumped by every constructor call, so default names run gnode1,
     * gnode2 and so on.
     */
    private static int num = 1;
    public long ts = System.currentTimeMillis();
    public boolean textHTML;
    /**
     * toString prints 0 as GET and any other value as POST.
     */
    public int method;
    public String url;
    public ParameterList postArgs;
    public String postEnc;
    public String responseUrl;
    public String referer;
    private String name;
    private int requestId;
    private int responseId;
    private boolean useDomEvents;
    private HtmlResponseWrapper response;
    private String requestCharset;
    private String responseCharset;
    private List domEvents;
    private TestNodeInfo ni;

    public ProxyTrans() {
        this.name = ("gnode" + num + "");
        num++;
    }

    public int getRequestId() {
        return this.requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getResponseId() {
        return this.responseId;
    }

    public void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUseDomEvents() {
        return this.useDomEvents;
    }

    public void setUseDomEvents(boolean useDomEvents) {
        this.useDomEvents = useDomEvents;
    }

    public HtmlResponseWrapper getResponse() {
        return this.response;
    }

    public void setResponse(HtmlResponseWrapper response) {
        this.response = response;
    }

    public String getRequestCharset() {
        return this.requestCharset;
    }

    public void setRequestCharset(String requestCharset) {
        this.requestCharset = requestCharset;
    }

    public String getResponseCharset() {
        return this.responseCharset;
    }

    public void setResponseCharset(String responseCharset) {
        this.responseCharset = responseCharset;
    }

    public List getDomEvents() {
        return this.domEvents;
    }

    public void setDomEvents(List domEvents) {
        this.domEvents = domEvents;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(256);

        sb.append("\nTYPE: ");
        sb.append(this.textHTML ? "text/html\n" : "other\n");

        sb.append(this.method == 0 ? "GET " : "POST ");
        sb.append(this.url);
        sb.append("\n");

        if (this.referer == null) {
            sb.append("no referer\n");
        } else {
            sb.append("Referer: ");
            sb.append(this.referer);
            sb.append("\n");
        }

        sb.append(this.postArgs == null ? "<nopost>" : this.postArgs.toEncodedArgumentString());

        sb.append("\n\n");

        return sb.toString();
    }

    /**
     * The body is read without a null check, so response must already be set. An empty body leaves
     * the name unchanged. Otherwise the first title is trimmed, cleaned and cut to 30 characters.
     * A missing title, or one that is empty after cleaning, falls back to the localized no-title
     * text.
     */
    public void parseResponseForName() {
        if (StrUtil.isEmpty(this.response.getBody().toString())) {
            return;
        }

        Matcher m = TITLE_PATTERN.matcher(this.response.getBody().toString());
        if (m.find()) {
            String n = pullBadChars(StrUtil.trimBoth(m.group(1)));
            if (n.length() == 0) {
                n = ModuleLegacy.resources.get("editor.httpreq.notitleonpage", new String[0]);
            }

            n = n.substring(0, Math.min(n.length(), 30));
            setName(n);
        } else {
            setName(ModuleLegacy.resources.get("editor.httpreq.notitleonpage", new String[0]));
        }
    }

    /**
     * Keeps letters, digits, hyphens and dots. A space is kept only when it is not at index 0 and
     * the input's previous character is not a space. Example: "My  Page!" becomes "My Page". The
     * check looks at the input, not the output, so "a ! b" yields "a  b" with two spaces.
     */
    private String pullBadChars(String nn) {
        StringBuilder sb = new StringBuilder(nn.length());

        for (int i = 0; i < nn.length(); i++) {
            char ch = nn.charAt(i);

            if ((ch == ' ') && (i > 0) && (nn.charAt(i - 1) != ' ')) {
                sb.append(ch);
            } else if (ch == '-') {
                sb.append(ch);
            } else if (ch == '.') {
                sb.append(ch);
            } else if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            }

        }

        return sb.toString();
    }

    /**
     * Counts every name in allTrans and in the test case's nodes that starts with newest's name,
     * which is a prefix test and not equality. If any match, count+1 is appended. Example: with
     * Home and Home2 present and no matching nodes, the count is 2 and Home becomes Home3. If
     * allTrans already contains newest, it matches itself.
     */
    public static void ensureNewTransNameUnique(Collection allTrans, ProxyTrans newest, TestCaseInfo tc) {
        int matches = 0;
        Iterator i = allTrans.iterator();
        while (i.hasNext()) {
            ProxyTrans pt = (ProxyTrans) i.next();
            if (pt.name.startsWith(newest.name)) {
                matches++;
            }

        }

        i = tc.getNodes().iterator();
        while (i.hasNext()) {
            TestNodeInfo ni = (TestNodeInfo) i.next();
            if (ni.getName().startsWith(newest.name)) {
                matches++;
            }

        }

        if (matches != 0)
            newest.name = (newest.name + (matches + 1));
    }

    public void setTestNodeInfo(TestNodeInfo n) {
        this.ni = n;
    }

    public TestNodeInfo getTestNodeInfo() {
        return this.ni;
    }

    /**
     * Name, referer and url are omitted when null, while both flags and the method are always
     * written. POST arguments, charsets and the response are not serialized.
     */
    public void toXML(PrintWriter pw) {
        Map<String, Object> attrs = new HashMap<String, Object>();

        if (getName() != null) {
            attrs.put("name", getName());
        }
        if (this.referer != null)
            attrs.put("referer", this.referer);
        if (this.url != null) {
            attrs.put("url", this.url);
        }
        attrs.put("isTestHTML", this.textHTML);
        attrs.put("useDom", isUseDomEvents());
        attrs.put("method", this.method);
        XMLUtils.streamOpenTag(pw, "ProxyTrans", attrs);

        XMLUtils.streamCloseTag(pw, "ProxyTrans");
    }
}
