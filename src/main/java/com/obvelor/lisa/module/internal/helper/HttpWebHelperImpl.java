package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.ReallyLargeTextEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.editor.replay.InstantReplayEngine;
import com.obvelor.lisa.editor.replay.ReplayEngine;
import com.obvelor.lisa.gui.DefaultGenFilterInfoPanel;
import com.obvelor.lisa.gui.DefaultGenXMLXPathFilterInfoPanel;
import com.obvelor.lisa.gui.GenFilterInfoPanel;
import com.obvelor.lisa.gui.GenRandomInfoPanel;
import com.obvelor.lisa.gui.GenXMLXPathFilterInfoPanel;
import com.obvelor.lisa.gui.ViewHTMLResults;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.FilterGetRawAttribute;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.NoBrowserUtils;
import com.obvelor.lisa.web.ViewerSelectInfo;
import com.obvelor.lisa.web.recorder.base.ProxyWebRecorder;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The core module's answers to the web questions of the HTTP step, its filters and the result
 * views: HTML meta tags, multipart boundaries, the DOM search specs of the table filters, the
 * filter generator dialogs, the search of scripts and text for a parameter's value, the replay
 * of a test in its editor and the web recorder (through a recording proxy). The embedded browser
 * belongs to the web module, which is not part of this build: the browser utilities are the
 * ones with the browser feature off, and an HTML result shows as its source.
 */
public class HttpWebHelperImpl implements HttpWebHelper {

    private static final Log log = LogFactory.getLog(HttpWebHelperImpl.class);

    /** a whole meta tag, and one name=value attribute in it (value quoted or bare) */
    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * A bare value stops at whitespace or ">", so content=a b yields only "a".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

    /**
     * Lower-case, because it is searched for in a lower-cased copy of the content type.
     */
    @NonNls private static final String BOUNDARY = "boundary=";
    @NonNls private static final String URL = "url=";

    /** @return the link checker assertion of the web module: none in this build */
    public Class<?> getAssertionLinkCheckerClass() {
        // No assertion class is Void, so a check against this class never matches.
        return Void.class;
    }

    public BrowserUtils createJxBrowserUtils() {
        return new NoBrowserUtils();
    }

    /** @return the property and assertion the user entered; null when cancelled */
    public GenFilterInfoPanel doGenFilterInfoPanelDialog(Component parent, TestCaseInfo tci) {
        return DefaultGenFilterInfoPanel.doDialog(parent, tci);
    }

    public GenRandomInfoPanel doGenRandomInfoPanelDialog(Component parent, Element node, String url, Document doc, TestNodeInfo ni) {
        // Always null: there is no random-value dialog in this build.
        return null;
    }

    /** @return the XPath (the node's path to start with), property and assertion entered; null when cancelled */
    public GenXMLXPathFilterInfoPanel doGenXMLXPathFilterInfoPanelDialog(Component parent, TestCaseInfo tci, Node xpathNode) {
        return DefaultGenXMLXPathFilterInfoPanel.doDialog(parent, tci, xpathNode);
    }

    /**
     * Finds the parameter as name=value anywhere in the content (a script, plain text) and adds to
     * the step the raw attribute filter that stores that occurrence's value in newValueKey.
     *
     * @return whether it was found
     */
    public boolean performDynamicWebContentParse(TestNodeInfo ni, Parameter dynParameter, String content, String newValueKey) {
        int count = FilterGetRawAttribute.findCountOfAttribute(content, dynParameter.getKey(), dynParameter.getValue());
        // Zero means the name=value pair is absent, and no filter is added. Otherwise the count is
        // passed to the generated filter unchanged.
        if (count == 0) {
            return false;
        }
        FilterController f = FilterController.generateFilterGetRawAttribute(newValueKey, dynParameter.getKey(), count);
        // The filter gets its editor target before it joins the node's filters.
        f.setEditorTarget(ni.getTestCaseInfo(), ni);
        ni.filters.add(f);
        // Without a showing editor the filter is still added; only the refresh is skipped.
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
        return true;
    }

    public ReplayEngine doInstantReplay(Component parent, TestCaseEditor testCaseEditor) {
        return doInstantReplay(parent, testCaseEditor, null);
    }

    /**
     * @param engine_name the step to replay through; null replays the whole test
     */
    public ReplayEngine doInstantReplay(Component parent, TestCaseEditor testCaseEditor, String engine_name) {
        return new InstantReplayEngine(testCaseEditor.getTestCaseInfo(), engine_name).replay(parent);
    }

    /**
     * @param src a content type such as "multipart/form-data; boundary=----1234"
     * @return the boundary named in it, without quotes; null when it names none
     */
    public String parseRequestForBoundary(String src) {
        // Case-insensitive search; a null source counts as naming no boundary.
        int i = src == null ? -1 : src.toLowerCase().indexOf(BOUNDARY);
        if (i < 0) {
            return null;
        }
        // Cut from the original string, so the boundary keeps its case. Example:
        // "multipart/form-data; Boundary=\"AbC\"; x=1" gives AbC.
        String boundary = src.substring(i + BOUNDARY.length());
        // Stops at the next parameter, if any.
        int end = boundary.indexOf(';');
        if (end >= 0) {
            boundary = boundary.substring(0, end);
        }
        return unquote(boundary.trim());
    }

    /**
     * No proxy filter exists here, so the setting is ignored.
     */
    public void setProxyHtmlOnlyFilter(boolean yn) {
    }

    /** @return a view of the page's source: the embedded browser is the web module's */
    public ViewHTMLResults createViewHTMLResults(ViewResultMasterPanel master) {
        return new HTMLSourceResults(master);
    }

    /**
     * @param content an HTML page
     * @return the content of each meta tag under its http-equiv or name, lower-cased, in page
     *         order
     */
    public Map<String, List<String>> parseMetaTags(String content) {
        Map<String, List<String>> tags = new LinkedHashMap<String, List<String>>();
        // null content is read as an empty page, giving an empty map.
        Matcher tag = META_TAG.matcher(content == null ? "" : content);
        while (tag.find()) {
            String name = null;
            String value = null;
            Matcher attr = ATTRIBUTE.matcher(tag.group());
            while (attr.find()) {
                String key = attr.group(1).toLowerCase();
                // http-equiv wins in any order. Among several name attributes, only the first
                // counts.
                if (key.equals("http-equiv") || (key.equals("name") && name == null)) {
                    name = unquote(attr.group(2)).trim().toLowerCase();
                } else if (key.equals("content")) {
                    // The last content attribute wins. Its case is kept and it is not trimmed.
                    value = unquote(attr.group(2));
                }
            }
            // Tags missing either a name or a content are skipped.
            if (name != null && value != null) {
                List<String> values = tags.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    tags.put(name, values);
                }
                values.add(value);
            }
        }
        return tags;
    }

    /**
     * @param content an HTML page
     * @return the delay and the URL of its last refresh meta tag ("5; url=next.html" gives
     *         {"5", "next.html"}, the URL empty when it names none); null when it has none
     */
    public String[] parseMetaRefresh(String content) {
        // Keys are lower-cased by parseMetaTags, so http-equiv="Refresh" is found too.
        List<String> refresh = parseMetaTags(content).get("refresh");
        if (refresh == null) {
            return null;
        }
        // With several refresh tags, the last in page order is used.
        String value = refresh.get(refresh.size() - 1);
        int semi = value.indexOf(';');
        // "5; URL='next.html'" gives delay "5" and url "'next.html'", which the prefix strip and
        // unquote below reduce to next.html. Without ';', the whole value is the delay.
        String delay = (semi < 0 ? value : value.substring(0, semi)).trim();
        String url = semi < 0 ? "" : value.substring(semi + 1).trim();
        // The prefix match ignores case but allows no space before "=", so "url = x" is kept
        // whole.
        if (url.toLowerCase().startsWith(URL)) {
            url = url.substring(URL.length()).trim();
        }
        return new String[] { delay, unquote(url) };
    }

    /**
     * The spec is the path from theRoot down to the location's element, one "TAG[i]" per level
     * joined by dots, i being the element's place among its siblings of the same tag (e.g.
     * "TD[1].B[0]"); a location at theRoot itself gives "". Without unique the places are left
     * out and a search takes the first element of each tag.
     *
     * @return the spec; null when the location is not under theRoot
     */
    public String buildDOMSearchSpec(Element theRoot, Node location, boolean unique) {
        Node n = location;
        // An attribute node has no parent node, so the walk starts from its owner element.
        if (n != null && n.getNodeType() == Node.ATTRIBUTE_NODE) {
            n = ((org.w3c.dom.Attr) n).getOwnerElement();
        }
        // Text, comment and other nodes climb to their enclosing element.
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getParentNode();
        }
        StringBuilder spec = new StringBuilder();
        // If the walk runs out of ancestors without meeting theRoot, n ends null.
        for (; n != null && n != theRoot; n = n.getParentNode()) {
            String segment = n.getNodeName().toUpperCase();
            if (unique) {
                int place = 0;
                // Places count only earlier element siblings with the same tag, ignoring case,
                // from 0.
                for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                    if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equalsIgnoreCase(n.getNodeName())) {
                        place++;
                    }
                }
                segment += "[" + place + "]";
            }
            // The walk goes from leaf to root, so each segment is put in front of the rest.
            spec.insert(0, spec.length() == 0 ? segment : segment + ".");
        }
        // A location equal to theRoot gives "". A null location, or one outside theRoot, gives
        // null.
        return n == null ? null : spec.toString();
    }

    /**
     * Follows a spec made by {@link #buildDOMSearchSpec} down from theRoot; tag names match
     * ignoring case.
     *
     * @return the element found; theRoot for an empty spec; null when a step finds none
     */
    public Element executeDOMSearchEngineSearch(Element theRoot, String spec) {
        Element current = theRoot;
        if (spec == null || spec.trim().length() == 0) {
            return current;
        }
        // Segments are split on ".", so a tag name containing a dot cannot appear in a spec.
        for (String segment : spec.trim().split("\\.")) {
            String tag = segment;
            int place = 0;
            int open = segment.indexOf('[');
            // A segment without [i] keeps place 0, the first child with that tag.
            if (open >= 0 && segment.endsWith("]")) {
                tag = segment.substring(0, open);
                try {
                    place = Integer.parseInt(segment.substring(open + 1, segment.length() - 1).trim());
                } catch (NumberFormatException e) {
                    log.debug("Bad place in DOM search spec " + spec, e);
                    return null;
                }
            }
            Element found = null;
            for (Node c = current.getFirstChild(); c != null && found == null; c = c.getNextSibling()) {
                // place counts down over matching children only. For "TD[1]", the first TD is
                // passed over and the second is taken.
                if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equalsIgnoreCase(tag.trim()) && place-- == 0) {
                    found = (Element) c;
                }
            }
            if (found == null) {
                return null;
            }
            current = found;
        }
        return current;
    }

    public WebRecorder createWebRecorder(Frame frame, TestCaseEditor tce) {
        return new ProxyWebRecorder(frame, tce);
    }

    public WebRecorder createWebRecorder(WebProxyCompEditor.WebProxyPanel wpp) {
        return new ProxyWebRecorder(wpp);
    }

    /**
     * Shows an HTML result as its source, read-only; selections in it make no filters.
     */
    private static class HTMLSourceResults extends ViewHTMLResults {
        private static final long serialVersionUID = 1L;
        private ReallyLargeTextEditor editor;
        private String result = "";

        HTMLSourceResults(ViewResultMasterPanel mp) {
            super(mp);
            setup();
        }

        protected void setup() {
            setLayout(new BorderLayout());
            editor = new ReallyLargeTextEditor();
            // Disabled so the source cannot be edited.
            editor.setEnabled(false);
            add(editor, BorderLayout.CENTER);
        }

        public void setResult(Object value) {
            // A null value shows as the text "null". The editor changes only when display is
            // called.
            result = String.valueOf(value);
        }

        public void display() {
            editor.setText(result);
        }

        public void forceWebViewReset() {
            display();
        }

        public void handleSelectChange(ViewerSelectInfo vsi) {
        }

        public String getContent() {
            return result;
        }
    }

    private static String unquote(String s) {
        // Strips one pair of matching outer quotes. A lone quote or mismatched quotes are kept:
        // "\"abc\"" gives abc, "'abc\"" stays as is. s must not be null.
        if (s.length() >= 2 && (s.startsWith("\"") || s.startsWith("'")) && s.endsWith(s.substring(0, 1))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
