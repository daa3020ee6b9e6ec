/*
 * Holds the parts of an HTTP request step's URL so an editor can show and change them one by one:
 * protocol, host, port, credentials, path, query, path and POST parameters, SSL settings and
 * request charset. getURLTransParams caches one instance on the node as a transient attribute.
 * parse fills it from the node's URLTRANS.URL, URLTRANS.POST, URLTRANS.SSLINFO and
 * URLTRANS.REQUEST.CHARSET attributes, and save writes it back. toURLString rebuilds the URL from
 * a property reference, the single raw string, or the parts, depending on the useProperty and
 * useOneString flags. The static helpers scan a step's response for a request parameter's value,
 * add filters that capture it into a property, and swap the parameter to that {{property}}
 * reference.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * URLTRANS._PARTS. When a URLTrans is displayed it is displayed with separate
 * component panes
 */
public class URLTransParams implements CloneImplemented {
    @NonNls
    public static final String copyrightNotice = "Copyright Example Corp. All rights reserved";
    /**
     * Looked up once when the class loads; parseForParameter uses it only as its last search, over
     * dynamic web content.
     */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.URLTransParams");
    /**
     * fromLisaURL passes each part through StrUtil.safeString before storing it, but the plain
     * setters store whatever they are given.
     */
    private String proto = "";
    private String host = "";
    private String port = "";
    private String user = "";
    private String pass = "";
    private String file = "";

    /**
     * Content type of the POST body; isPostEditable matches on its prefix.
     */
    private String postEncode = "";

    /**
     * These lists are created once and then kept: setURLParams and setPOSTParams clear and refill
     * them, so a list already returned by a getter stays current.
     */
    private ParameterList urlParams = new ParameterList("", "{{|}}");
    private ParameterList postParams = new ParameterList("", "{{|}}");
    /**
     * Parameters written after ';' in the path; setPathParams sets this to null when the URL has
     * none or when parsing fails.
     */
    private ParameterList pathParams;

    /**
     * When set, toURLString yields just {{property}} and the other parts are ignored; fromLisaURL
     * sets it for a URL made of a single property reference.
     */
    private boolean useProperty;
    private String property = "";

    /**
     * When set and useProperty is not, the URL is the raw text in oneString.
     */
    private boolean useOneString;
    private String oneString = "";

    public static final String singleValueString = ModuleLegacy.resources.get("editor.nodemgrtbl.null"); 

    private SSLInfo sslInfo = new SSLInfo();

    /**
     * Stores the Charset which will be used to encode the request
     */
    private String requestCharset = Charset.defaultCharset().displayName();

    /**
     * Returns the instance cached under URLTRANS._PARTS, parsing a new one from the node on the
     * first call; later calls share that object until refresh re-parses it.
     */
    public static URLTransParams getURLTransParams(TestNodeInfo n) {
        URLTransParams urlt = (URLTransParams) n.getAttribute("URLTRANS._PARTS");
        if (urlt == null) {
            urlt = new URLTransParams(n);
            n.putTransientAttribute("URLTRANS._PARTS", urlt);
        }

        return urlt;
    }

    private URLTransParams(TestNodeInfo n) {
        parse(n);
    }

    private URLTransParams() {
    }

    /**
     * Re-reads every part from the node, so edits not yet saved are lost.
     */
    public void refresh(TestNodeInfo ni) {
        parse(ni);
    }

    /**
     * Selects which representation toURLString uses: useProperty takes precedence over
     * useOneString, and the parts are used when neither is set.
     */
    public void setDataToHold(boolean parts, boolean oneString, boolean useProperty) {
        this.useOneString = oneString;
        this.useProperty = useProperty;
    }

    public boolean isUseProperty() {
        return useProperty;
    }

    public boolean isUseOneString() {
        return useOneString;
    }

    /**
     * The COMing and GOing gateway to the Charset info
     * 
     * @return String Charset name
     */
    public String getRequestCharset() {
        return requestCharset;
    }

    /**
     * The COMing and GOing gateway to the Charset info
     * 
     * @param requestCharset
     *            Charset name
     */
    public void setRequestCharset(String requestCharset) {
        this.requestCharset = requestCharset;
    }

    public String getOneString() {
        return oneString;
    }

    public void setOneString(String one) {
        oneString = StrUtil.safeString(one);
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String prop) {
        property = StrUtil.safeString(prop);
    }

    public String getPostEncode() {
        return postEncode;
    }

    public void setPostEncode(String postEnc) {
        postEncode = StrUtil.safeString(postEnc);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the parameter lists and SSLInfo are copied here
        // so that edits to the copy leave the original alone; the string fields are immutable and
        // can be shared.
        URLTransParams utp = (URLTransParams) super.clone();
        utp.urlParams = (ParameterList) urlParams.clone();
        utp.postParams = (ParameterList) postParams.clone();
        utp.pathParams = (pathParams != null) ? (ParameterList) pathParams.clone() : null;
        utp.sslInfo = new SSLInfo(sslInfo);
        return utp;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String protocol) {
        proto = protocol;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String s) {
        user = s;
    }


    public String getPassword() {
        return pass;
    }

    public void setPassword(String s) {
        pass = s;
    }


    /**
     * Builds a String from the given characters.
     */
    public void setPassword(char[] s) {
        pass = new String(s);
    }

    public String getUserPassword() {
        // Needs user and pass to be non-null. Examples: "bob" with "pw" gives "bob:pw", "bob" with
        // "" gives "bob", "" with "pw" gives ":pw", and both empty give "".
        if ((user.length() > 0) && (pass.length() > 0)) {
            return user + ":" + pass;
        } else if (user.length() > 0) {
            return user;
        } else if (pass.length() > 0) {
            return ":" + pass;
        }

        return "";
    }

    public String getHost() {
        return host;
    }

    public void setHost(String _host) {
        host = _host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String _port) {
        port = _port;
    }

    public String getPath() {
        return file;
    }

    /**
     * Sets the path, strips parameters actually
     * 
     * @param path
     *            new url path
     */
    public void setPath(String path) {
        // Builds a URL from the current parts, puts the new path on it, and reads back the path
        // and the path parameter list that LisaURL derives, so ";name=value" pieces end up in
        // pathParams.
        LisaURL url = toLisaURL();
        url.setPath(path);
        file = url.getPath();
        setPathParams(url.getPathParameterList());
    }

    /**
     * A null list sets pathParams to null. Otherwise the existing list is cleared and reused (or a
     * ';'-separated one is created), so a list from getPathParams stays current.
     */
    private void setPathParams(ParameterList pl) {
        if (pl == null) {
            pathParams = null;
        } else {
            if (pathParams != null) {
                pathParams.clear();
            } else {
                pathParams = new ParameterList("", null, ";");
            }
            pathParams.addAll(pl);
        }
    }

    public ParameterList getURLParams() {
        return urlParams;
    }

    /**
     * Encodes the stored list in place and returns that same list, so every call changes the
     * parameters this object holds; the decode and POST variants below work the same way.
     */
    public ParameterList getEncodeUnicodeURLParams() {
        urlParams.encodeParamsToUnicode();
        return urlParams;
    }

    public ParameterList getDecodeUnicodeFromURLParams() {
        urlParams.decodeParamsFromUnicode();
        return urlParams;
    }

    /**
     * Copies entries into the existing list rather than adopting newParams.
     */
    public void setURLParams(ParameterList newParams) {
        urlParams.clear();
        urlParams.addAll(newParams);
    }

    public SSLInfo getSslInfo() {
        return sslInfo;
    }

    /**
     * Stores the given object itself; only clone makes a copy.
     */
    public void setSslInfo(SSLInfo sslInfo) {
        this.sslInfo = sslInfo;
    }

    public ParameterList getPOSTParams() {
        return postParams;
    }

    public ParameterList getEncodeUnicodePOSTParams() {
        postParams.encodeParamsToUnicode();
        return postParams;
    }

    public ParameterList getDecodeUnicodeFromPOSTParams() {
        postParams.decodeParamsFromUnicode();
        return postParams;
    }
    
    /**
     * Returns the list of parameters browsed using the ; notation as in flowGroup=IJ;PHPSESSID=afd~~~~;...
     * @return list, possibly null
     */
    public ParameterList getPathParams() {
        return pathParams;
    }

    /**
     * Store off the data we hold into the node - if we are using a single string
     * representation then the host/proto/etc data isn't used
     * 
     * @param n
     *            tree node
     */
    public void save(TestNodeInfo n) {
        // The URL string is written first, and this object is then re-synced from that string so
        // its parts match what was stored.
        String urls = toURLString();
        n.putAttribute("URLTRANS.URL", urls);
        // A clone is stored so later edits here do not change the node's attribute before the next
        // save.
        n.putAttribute("URLTRANS.POST", getPOSTParams() == null ? new ParameterList() : (ParameterList) getPOSTParams()
                .clone());

        // An empty URL returns early, so the SSL and charset attributes are not written.
        if (urls.equals("")) {
            setOneString(StrUtil.safeString(urls));
            return;
        } else if (urls.startsWith("{{") && (useOneString || useProperty)) {
            LisaURL url = new LisaURL(urls);
            setOnlyHost(url);
        } else {
            LisaURL url = new LisaURL(urls);
            // Re-derives every part from the string; this can also switch useProperty on or off.
            fromLisaURL(url);
        }

        String sslInfoProperties = sslInfo.toProperties();
        n.putAttribute("URLTRANS.SSLINFO", sslInfoProperties);

        n.putAttribute("URLTRANS.REQUEST.CHARSET", getRequestCharset());
    }

    /**
     * setPath("") runs after the other parts are cleared, so the URL it rebuilds has an empty
     * protocol, credentials and port, and pathParams is reset from that result.
     */
    private void setOnlyHost(LisaURL url) {
        setProto("");
        setHost(StrUtil.safeString(url.getHost()));
        setUser("");
        setPassword("");
        setPort("");
        setPath("");
        setOneString(StrUtil.safeString(url.toString()));
        setURLParams(url.getQueryParameterList());
    }

    /**
     * When no list is held yet, newParams is adopted by reference; otherwise its entries are
     * copied in.
     */
    public void setPOSTParams(ParameterList newParams) {
        if (postParams == null) {
            postParams = newParams;
        } else {
            postParams.clear();
            postParams.addAll(newParams);
        }
    }

    public String toURLString() {
        if (useProperty) {
            if (property.equals("")) {
                return oneString;
            }

            return "{{" + property + "}}";
        } else if (useOneString) {
            if ("".equals(oneString)) {
                return "http://localhost";
            }

            return oneString;
        }

        LisaURL url = toLisaURL();
        return url.toString();
    }

    private LisaURL toLisaURL() {
        // Query parameters are applied before path parameters; pathParams may be null here.
        LisaURL url = new LisaURL(proto, getUserPassword(), host, port, file, null, null);
        url.applyQueryParameterList(urlParams);
        url.applyPathParameterList(pathParams);
        return url;
    }

    private void fromLisaURL(LisaURL url) {
        if (url.toString() != null) {
            String urlText = url.toString();
            // The parts are set before setPath because setPath rebuilds its URL from them.
            setProto(StrUtil.safeString(url.getProtocol()));

            setHost(StrUtil.safeString(url.getHost()));
            setUser(StrUtil.safeString(url.getUser()));
            setPassword(StrUtil.safeString(url.getPassword()));

            setPort(StrUtil.safeString(url.getPort()));

            setPath(StrUtil.safeString(url.getPath()));

            setURLParams(url.getQueryParameterList());

            setOneString(StrUtil.safeString(url.toString()));

            // a URL consisting of a single {{property}} reference is held as a property
            useProperty = urlText.startsWith("{{") && urlText.endsWith("}}") && urlText.indexOf("{{", 2) < 0;
            // Example: "{{BASE}}" sets useProperty and property "BASE", while "{{A}}/x{{B}}" has a
            // second "{{" at or after index 2 and is not treated as a property.
            setProperty((useProperty) ? urlText.substring(2, urlText.length() - 2) : "");
        }
    }

    public String toPOSTString() {
        // Encodes postParams into a single argument string for the request body.
        return postParams.toEncodedArgumentString();
    }

    private void parse(TestNodeInfo n) {
        try {
            // A missing or malformed URL attribute throws here, which sends control to the catch
            // block below.
            LisaURL url = new LisaURL((String) n.getAttribute("URLTRANS.URL"));

            if (cat.isDebugEnabled()) {
                cat.debug("Processing " + url.toString());
            }

            fromLisaURL(url);
            // After fromLisaURL has decided useProperty, one-string mode is switched off and the
            // property flag is kept.
            setDataToHold(!useProperty, false, useProperty);
            // now that we know what to use, we can parse it to components
            setPathParams(url.getPathParameterList());
            // set the url params
            urlParams.clear();
            // Rebuilt from the raw query string, replacing the list that fromLisaURL set.
            urlParams.addParameters(url.getQuery());

            if (cat.isDebugEnabled()) {
                cat.debug("URL Query is " + urlParams.toString());
            }

            postParams.clear();
            ParameterList post = (ParameterList) n.getAttribute("URLTRANS.POST");
            if (post != null) {
                // The node's list is cloned so edits here do not reach the node until save.
                postParams.addAll((ParameterList) post.clone());
            }

            sslInfo.fromProperties((String) n.getAttribute("URLTRANS.SSLINFO"));
            requestCharset = (String) n.getAttribute("URLTRANS.REQUEST.CHARSET");
        } catch (Exception ex) {
            // On any failure the parameter lists are emptied; the scalar parts keep whatever had
            // been set before the exception.
            urlParams.clear();
            postParams.clear();
            setPathParams(null);
            String msg = ModuleLegacy.resources.get("editor.urltransparams.badparse");
            cat.error(msg, ex);
        }
    }

    public boolean isPostEditable() {
        // Prefix match, so a value with trailing parameters such as
        // "application/x-www-form-urlencoded; charset=UTF-8" also counts.
        String ct = StrUtil.safeString(postEncode); // default value is assumed to
                                                    // be a none used value
        return ct.startsWith("application/x-www-form-urlencoded");
    }

    /**
     * Use this to determine if the name and value of a POST parameter should be
     * encoded before display, and decoded from input in the UI
     */
    public static boolean shouldWeEncodeDecodePostParameter(Parameter p) {
        String ct = StrUtil.safeString(getContentType(p)); // default value is
                                                           // assumed to be a
                                                           // none used value
        return ct.startsWith("application/x-www-form-urlencoded");
    }

    /**
     * If the decision has to be made between a RAW string in a TextPane, or a
     * option frame, false allows the UI to hide this type of editing (like
     * multi-part encodings).
     */
    public static boolean canWeEditPostParameter(Parameter p) {
        // Besides form-encoded bodies, text/plain parts are also editable.
        String ct = StrUtil.safeString(getContentType(p)); // default value is
                                                           // assumed to be a
                                                           // none used value
        return ct.startsWith("application/x-www-form-urlencoded") || ct.startsWith("text/plain");
    }

    private static String getContentType(Parameter p) {
        // The parameter's type must be a ParameterList of attributes; otherwise the cast throws.
        // Returns null when either the attributes or their content-type entry is missing.
        ParameterList attribs = (ParameterList) p.getType();
        if (attribs == null) {
            return null;
        }
        Parameter ct = attribs.getParameter("content-type");
        if (ct == null) {
            return null;
        }
        return ct.getValue();
    }

    public static boolean swapAllParamValuesForThisKey(TestNodeInfo ni, Parameter p, String newValueKey) {
        // Example: a newValueKey of "sess" is stored as the value "{{sess}}".
        newValueKey = "{{" + newValueKey + "}}";
        URLTransParams utp = getURLTransParams(ni);
        boolean u = doswap(utp.getURLParams(), p, newValueKey);
        boolean o = doswap(utp.getPOSTParams(), p, newValueKey);
        // All three lists are tried, so a parameter present in several lists is swapped in each of
        // them.
        boolean f = doswap(utp.getPathParams(), p, newValueKey);
        if (f) {
            String path = utp.getPath();
            // Keeps the path up to and including its first ';' and appends the updated path
            // parameters, so the new reference also appears in the path text.
            path = path.substring(0, path.indexOf(';') + 1);
            ParameterList ppl = utp.getPathParams();
            if (ppl != null) {
                path = path + ppl.toArgumentString();
            }
            utp.setPath(path);
        }
        // When nothing matched, the node is left unchanged.
        if (!u && !o && !f) {
            return false;
        }
        resynchNode(ni, utp);
        return true;
    }

    private static void resynchNode(TestNodeInfo ni, URLTransParams utp) {
        // Writes the rebuilt URL and POST list back to the node. Unlike save, the POST list is
        // stored by reference, and an empty list is stored when there are no POST parameters.
        String nurl = utp.toURLString();
        ni.putAttribute("URLTRANS.URL", nurl);
        ParameterList post = utp.getPOSTParams();
        if ((post != null) && (post.size() > 0)) {
            ni.putAttribute("URLTRANS.POST", post);
        } else {
            ni.putAttribute("URLTRANS.POST", new ParameterList());
        }

        // Stored with putAttribute here rather than the transient put used by getURLTransParams.
        ni.putAttribute("URLTRANS._PARTS", utp);
    }

    private static boolean doswap(ParameterList pl, Parameter p, String newValueKey) {
        // A missing list counts as no match.
        if (pl == null) {
            return false;
        }

        if (pl.hasMatchingParameter(p)) {
            Parameter found = pl.getParameter(p.getKey());
            found.setValue(newValueKey);
            return true;
        }
        return false;
    }

    public static String parseForParameter(TestNodeInfo ni, Parameter p) {
        // Returns the property name that a newly added filter will fill with p's value, or null.
        // Elements are searched in document order (link href, frame src, hidden input, meta
        // refresh), then the response headers, then dynamic content; the first match wins, so one
        // call adds filters for one source only.
        if (ni.getRet() == null) {
            return null;
        }
        String resp = ni.getRet().toString();
        // Scan for
        // A HREF= URL's
        // FRAME= tags
        // the returned location URL

        // react if a param is matched
        try {
            String newValueKey = p.getKey() + ni.getName() + ModuleLegacy.resources.get("editor.urltransparams.keysuffix"); 
            // Spaces in the key, step name or suffix become underscores.
            newValueKey = newValueKey.replace(' ', '_');
            Element tag;

            Document doc = ni.getHTMLDOMOnResult();
            // "*" selects every element in the result DOM.
            NodeList nl = doc.getElementsByTagName("*");
            for (int i = 0; i < nl.getLength(); i++) {
                tag = (Element) nl.item(i);
                if (tag.getTagName().equalsIgnoreCase("a")) {
                    if (processURLAttribute(ni, p, tag, "href", doc, newValueKey)) {
                        return newValueKey;
                    }
                } else if (tag.getTagName().equalsIgnoreCase("frame")) {
                    if (processURLAttribute(ni, p, tag, "src", doc, newValueKey)) {
                        return newValueKey;
                    }
                } else if (tag.getTagName().equalsIgnoreCase("input")) {
                    if (processINPUT(ni, p, tag, doc, newValueKey)) {
                        return newValueKey;
                    }
                } else if (handleMetaRefreshTag(ni, p, tag, doc, newValueKey)) {
                    return newValueKey;
                }
            }
            // now grab the header, if any
            StringReader reader = new StringReader(resp);
            // The raw response is read as HTTP text: the first line is skipped and headers are
            // read up to the first blank line or the end.
            CommTrans.readLine(reader); // status line
            String[] nv;
            String line;
            while (true) {
                line = CommTrans.readLine(reader);
                if ((line == null) || (line.length() == 0)) {
                    break;
                }
                nv = CookieManager.parseHeaderLine(line);
                // Only the header whose name equals this resource string, ignoring case, is
                // examined.
                if (!nv[0].equalsIgnoreCase(ModuleCore.resources.get("autogen.editor.URLTransParams.str.5"))) {
                    continue;
                }
                
                if (processLocation(ni, p, nv[1], newValueKey)) {
                    return newValueKey;
                }
            }

            if (HTTP_WEB_HELPER.performDynamicWebContentParse(ni, p, resp, newValueKey)) {
                return newValueKey;
            }

        } catch (Exception ex) {
            // Any exception, including a failed DOM build, is logged and null is returned.
            cat.error(ModuleLegacy.resources.get("editor.urltransparams.badpraseresponse") + " " + ex.getMessage(), ex);
        }

        return null;
    }

    private static boolean handleMetaRefreshTag(TestNodeInfo ni, Parameter p, Element tag, Document parser, String newValueKey) {
        // Element names are compared ignoring case, so the check works with any casing of the tag.
        if (!tag.getTagName().equalsIgnoreCase("meta")) {
            return false; // its not META
        }

        String ref = tag.getAttribute("http-equiv");
        if (StrUtil.isEmpty(ref) || !ref.equalsIgnoreCase("refresh")) {
            return false; // its META, but not refresh

        }
        String v = tag.getAttribute("content");
        if (StrUtil.isEmpty(v)) {
            return false; // no URL value?
        }
        // The content must contain this resource string before the literal "URL=" is searched for
        // below.
        if (!v.contains(ModuleCore.resources.get("autogen.util.StreamHelp.str.3"))) {
            return false; // no URL specifier?
        }

        // Example: content "0; URL=/next?sid=1" leaves "/next?sid=1"; the tokenizer then stops at
        // the first space or ';'.
        v = v.substring(v.indexOf("URL=") + "URL=".length());
        StringTokenizer st = new StringTokenizer(v, " ;", false);
        // Throws when nothing follows "URL="; parseForParameter catches and logs this.
        String surl = st.nextToken();

        LisaURL url = new LisaURL(surl, true);
        // The query parameters are searched first, then the path parameters.
        Parameter found = url.getQueryParameterList().getMatchingParameter(p);
        if (found == null) {
            // maybe its a path parameter
            found = url.getPathParameterList().getMatchingParameter(p);
        }
        if (found == null) {
            cat.debug("We didn't find the right param " + p + " on meta/refresh= " + surl);
            return false;
        }
        // The filter reads the tag's content attribute and parses p's key out of it into
        // newValueKey.
        FilterController f = FilterController.generateFilterGetAttributeAndParse(newValueKey, parser, tag, "content", true, p.getKey(), p.getValue());
        f.setEditorTarget(ni.getTestCaseInfo(), ni);

        ni.filters.add(f);
        if (cat.isDebugEnabled()) {
            cat.debug("Generated META/refresh filter for " + p);
        }

        // Refreshes the open editor, if any, so the new filter appears.
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }

        return true;

    }

    private static boolean processLocation(TestNodeInfo ni, Parameter p, String locationValue, String newValueKey) {
        // The header value is decoded with HtmlUtils before parsing, and the parameter is looked
        // for in both the query and the path parameters.
        locationValue = HtmlUtils.encodeDecodeString(locationValue, 0);
        LisaURL url = new LisaURL(locationValue, true);
        if (!url.getQueryParameterList().hasMatchingParameter(p) && !url.getPathParameterList().hasMatchingParameter(p)) {
            return false;
        }

        // Two filters are added in this order: the first copies the header into newValueKey_WHOLE,
        // and the second parses p's key from that property into newValueKey.
        FilterController fi1 = FilterController.generateHTTPHeaderFilter(ModuleCore.resources.get("autogen.editor.URLTransParams.str.5"), "" + newValueKey + "_WHOLE"); 
        FilterController fi2 = FilterController.generateFilterParseProp("" + newValueKey + "_WHOLE", true, p.getKey(), newValueKey); 
        fi1.setEditorTarget(ni.getTestCaseInfo(), ni);
        fi2.setEditorTarget(ni.getTestCaseInfo(), ni);

        ni.filters.add(fi1);
        ni.filters.add(fi2);
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
        return true;
    }

    private static boolean processINPUT(TestNodeInfo ni, Parameter p, Element tag, Document doc, String newValueKey) {
        String name = tag.getAttribute("name");
        String typ = tag.getAttribute("type");
        String val = tag.getAttribute("value");
        // Matches only a hidden input whose name and value both equal p's key and value, ignoring
        // case; its value attribute is then captured as is, with no parsing.
        if ((StrUtil.isEmpty(name)) || !name.equalsIgnoreCase(p.getKey()) || StrUtil.isEmpty(typ) || !typ.equalsIgnoreCase("hidden") || StrUtil.isEmpty(val) || !val.equalsIgnoreCase(p.getValue())) {
            return false;
        }

        FilterController f1 = FilterController.generateFilterGetAttribute(newValueKey, doc, tag, "value");
        f1.setEditorTarget(ni.getTestCaseInfo(), ni);

        ni.filters.add(f1);
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }

        return true;
    }

    private static boolean processURLAttribute(TestNodeInfo ni, Parameter p, Element tag, String attribute, Document parser,
            String newValueKey) {
        // The URL comes from the attribute named by the caller, href for links and src for frames.
        String surl = tag.getAttribute(attribute);
        if (surl == null) {
            cat.debug("Weird, " + tag.getTagName() + " tag didn't have an " + attribute);
            return false;
        }

        LisaURL url = new LisaURL(surl, true);
        Parameter found = url.getQueryParameterList().getMatchingParameter(p);
        if (found == null) {
            // maybe its a path parameter
            found = url.getPathParameterList().getMatchingParameter(p);
        }
        if (found == null) {
            cat.debug("We didn't find the right param " + p + " on " + attribute + "=" + surl);
            return false;
        }
        // Like the meta refresh case, the filter re-reads this attribute and parses p's key out of
        // it.
        FilterController f = FilterController.generateFilterGetAttributeAndParse(newValueKey, parser, tag, attribute,
                true, p.getKey(), p.getValue());
        f.setEditorTarget(ni.getTestCaseInfo(), ni);

        ni.filters.add(f);
        if (cat.isDebugEnabled()) {
            cat.debug("Generated " + attribute + "(href/frame) filters for " + p);
        }

        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }

        return true;
    }

}
