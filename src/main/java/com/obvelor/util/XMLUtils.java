package com.obvelor.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reading and writing of the XML documents: finding children and their text in a DOM, and
 * streaming tags, text and CDATA to a PrintWriter.
 */
public final class XMLUtils {

    private static final Log logger = LogFactory.getLog(XMLUtils.class);

    /**
     * No encoding is declared, so XML readers take the bytes as UTF-8 or UTF-16; the PrintWriter
     * given to streamXMLHeader must write one of these.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" ?>";

    private static final String CDATA_START = "<![CDATA[";
    /**
     * Value text holding this marker would end the section early; streamCDATA splits it.
     */
    private static final String CDATA_END = "]]>";

    /** The separator written after an attribute that has none in its format info. */
    private static final String DEFAULT_ATTR_SEP = " ";

    /**
     * One parser per thread, so a parser is never used by two threads at once.
     */
    private static final ThreadLocal<DOMParser> DOM_PARSERS = new ThreadLocal<DOMParser>() {
        @Override
        protected DOMParser initialValue() {
            return new DOMParser();
        }
    };

    private XMLUtils() {
    }

    // ------------------------------------------------------------------ reading documents

    private static DocumentBuilder newBuilder(boolean validate) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace aware, so elements have a local name; isNamed matches on it as well as on the
        // full name.
        dbf.setNamespaceAware(true);
        dbf.setValidating(validate);
        try {
            // External general and parameter entities are not loaded. The external DTD is skipped
            // too, except when validating, because a validating parse needs it. A parser without
            // one of these features fails here, and that surfaces as IllegalStateException.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (!validate) {
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the document from the source.
     */
    public static Document newXMLDocument(InputSource is) throws IOException, SAXException {
        return newBuilder(false).parse(is);
    }

    public static Document openXMLDoc(String fileName) throws IOException, SAXException {
        return openXMLDoc(fileName, false);
    }

    /**
     * Opens the document named by a file path, URL or class path name (as StreamHelp.fileOpener
     * resolves them). Text that is itself XML (begins with '&lt;') is parsed as it is.
     */
    public static Document openXMLDoc(String fileName, boolean validate) throws IOException, SAXException {
        return openXMLDoc(fileName, validate, (String) null);
    }

    /**
     * @param charset the encoding of the file; null lets the parser read it from the document
     */
    public static Document openXMLDoc(String fileName, boolean validate, String charset) throws IOException, SAXException {
        if (fileName == null) {
            throw new IOException("No XML document named");
        }
        // Text that starts with '<' after trimming is taken as the document itself, so a file name
        // that starts with '<' is never opened.
        if (fileName.trim().startsWith("<")) {
            return openXMLDocFromStrBuffer(fileName, validate);
        }
        InputStream in = StreamHelp.fileOpener(fileName);
        try {
            InputSource src;
            // With no charset, the parser reads the encoding from the bytes and the declaration.
            // With one, the bytes are decoded first and any declared encoding is ignored.
            if (StrUtil.isEmpty(charset)) {
                src = new InputSource(in);
            } else {
                src = new InputSource(new InputStreamReader(in, charset));
            }
            // The system id lets relative references in the document, such as a DTD, resolve
            // against the file or URL.
            File f = new File(fileName);
            if (f.isFile()) {
                src.setSystemId(f.toURI().toString());
            } else if (fileName.indexOf(":/") > 1) {
                src.setSystemId(fileName);
            }
            return newBuilder(validate).parse(src);
        } finally {
            // Closed here, also when parsing fails.
            in.close();
        }
    }

    public static Document openXMLDoc(String fileName, boolean validate, java.nio.charset.Charset charset) throws IOException, SAXException {
        return openXMLDoc(fileName, validate, charset == null ? null : charset.name());
    }

    public static Document openXMLDoc(File file) throws IOException, SAXException {
        return openXMLDoc(file, false);
    }

    public static Document openXMLDoc(File file, boolean validate) throws IOException, SAXException {
        return newBuilder(validate).parse(file);
    }

    public static Document openXMLDoc(InputStream in) throws IOException, SAXException {
        return openXMLDoc(in, false);
    }

    public static Document openXMLDoc(InputStream in, boolean validate) throws IOException, SAXException {
        return newBuilder(validate).parse(in);
    }

    public static Document openXMLDocFromStrBuffer(String xml) throws IOException, SAXException {
        return openXMLDocFromStrBuffer(xml, false);
    }

    /**
     * Parses a document held in a string.
     */
    public static Document openXMLDocFromStrBuffer(String xml, boolean validate) throws IOException, SAXException {
        return newBuilder(validate).parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Builds a DOM from HTML, which need not be well formed: unclosed tags are closed where the
     * HTML parser ends them. Element names are lower case.
     */
    public static Document openHTMLDocFromStrBuffer(String html) throws IOException {
        final Document doc = newBuilder(false).newDocument();
        // A one-element array, so the callback can move it. It holds the open element that new
        // nodes go under.
        final Element[] current = new Element[1];
        HTMLEditorKit.ParserCallback cb = new HTMLEditorKit.ParserCallback() {
            private Element make(HTML.Tag t, MutableAttributeSet a) {
                Element el = doc.createElement(t.toString());
                if (a != null) {
                    java.util.Enumeration<?> names = a.getAttributeNames();
                    while (names.hasMoreElements()) {
                        Object n = names.nextElement();
                        // IMPLIED marks elements the HTML parser added itself; it is not a real
                        // attribute.
                        if (n == HTMLEditorKit.ParserCallback.IMPLIED) {
                            continue;
                        }
                        // An attribute name that XML does not allow is dropped rather than failing
                        // the parse.
                        try {
                            el.setAttribute(n.toString(), String.valueOf(a.getAttribute(n)));
                        } catch (org.w3c.dom.DOMException e) {
                            // an attribute name XML does not allow is dropped
                        }
                    }
                }
                return el;
            }

            private void append(Node n) {
                // Outside any element, only the first element becomes the root; top-level text,
                // comments and later elements are dropped, since a document has one root.
                if (current[0] == null) {
                    if (n instanceof Element && doc.getDocumentElement() == null) {
                        doc.appendChild(n);
                    }
                } else {
                    current[0].appendChild(n);
                }
            }

            @Override
            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                Element el = make(t, a);
                append(el);
                current[0] = el;
            }

            @Override
            public void handleEndTag(HTML.Tag t, int pos) {
                Element el = current[0];
                // Closes the nearest open element with this name and all elements opened inside
                // it; an end tag with no open match is ignored.
                while (el != null && !el.getTagName().equals(t.toString())) {
                    el = getParentElementOf(el);
                }
                if (el != null) {
                    current[0] = getParentElementOf(el);
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                // Simple tags get no children and do not change the current element.
                append(make(t, a));
            }

            @Override
            public void handleText(char[] data, int pos) {
                append(doc.createTextNode(new String(data)));
            }

            @Override
            public void handleComment(char[] data, int pos) {
                append(doc.createComment(new String(data)));
            }
        };
        // true ignores any charset declared in the HTML, since the input is already characters.
        new ParserDelegator().parse(new StringReader(html), cb, true);
        // Input with no element at all still gives a document with an empty html root.
        if (doc.getDocumentElement() == null) {
            doc.appendChild(doc.createElement("html"));
        }
        return doc;
    }

    /**
     * @return this thread's Xerces parser, made on first use
     */
    public static DOMParser getThreadLocalDOMParser() {
        DOMParser p = DOM_PARSERS.get();
        // Reset before each use, so state from this thread's last parse does not carry over.
        p.reset();
        return p;
    }

    // ------------------------------------------------------------------ finding children

    private static boolean isNamed(Node n, String tag) {
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        // Matches by full name or by local name, so "x:item" matches the tag "item" in a
        // namespace-aware DOM.
        return tag.equals(n.getNodeName()) || tag.equals(n.getLocalName());
    }

    /**
     * @return the first child element of parent with the tag, or null
     */
    public static Element findChildElement(Node parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isNamed(n, tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return every child element of parent with the tag, in document order
     */
    public static Element[] findChildElements(Node parent, String tag) {
        List<Element> list = getChildNodeList(parent, tag);
        return list.toArray(new Element[list.size()]);
    }

    /**
     * @param elementsOnly when true only the child elements are listed, else every child node
     */
    public static List<Node> getChildNodeList(Node parent, boolean elementsOnly) {
        List<Node> list = new ArrayList<Node>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!elementsOnly || n.getNodeType() == Node.ELEMENT_NODE) {
                    list.add(n);
                }
            }
        }
        return list;
    }

    public static List<Element> getChildNodeList(Node parent, String tag) {
        return getChildNodeList(parent, tag, false);
    }

    /**
     * @param deep when true, descendants at every level are searched, not only the children
     */
    public static List<Element> getChildNodeList(Node parent, String tag, boolean deep) {
        List<Element> list = new ArrayList<Element>();
        addChildNodes(list, parent, tag, deep);
        return list;
    }

    private static void addChildNodes(List<Element> list, Node parent, String tag, boolean deep) {
        if (parent == null) {
            return;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isNamed(n, tag)) {
                list.add((Element) n);
            }
            // Descends into every element, matching or not, so matches nested inside matches are
            // listed too, each parent before its children.
            if (deep && n.getNodeType() == Node.ELEMENT_NODE) {
                addChildNodes(list, n, tag, deep);
            }
        }
    }

    /**
     * @return the text and CDATA held directly in the node, "" when it has none, null for null
     */
    public static String getChildText(Node e) {
        if (e == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only text held directly in the node; text inside child elements is not included.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the text held directly in the element.
     */
    public static void setChildText(Element e, String text) {
        Node n = e.getFirstChild();
        while (n != null) {
            // The next sibling is taken before removal, since a removed node has no siblings.
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                e.removeChild(n);
            }
            n = next;
        }
        if (text != null) {
            // Null only removes text. Child elements stay where they are, and the new text goes
            // after them.
            e.appendChild(e.getOwnerDocument().createTextNode(text));
        }
    }

    /**
     * @return the text of the first child with the tag, or null when there is no such child
     */
    public static String findChildGetItsText(Node parent, String tag) {
        return getChildText(findChildElement(parent, tag));
    }

    /**
     * @param trim when true the text is trimmed
     */
    public static String findChildGetItsText(Node parent, String tag, boolean trim) {
        String s = findChildGetItsText(parent, tag);
        return trim ? StrUtil.trimBoth(s) : s;
    }

    /**
     * @return the text of the first child with the tag, or def when there is no such child
     */
    public static String findChildGetItsText(Node parent, String tag, String def) {
        String s = findChildGetItsText(parent, tag);
        // An empty child gives "", not def; only a missing child gives def.
        return s == null ? def : s;
    }

    /**
     * @return the first CDATA section of the first child with the tag, or its text when it holds
     * no CDATA; null when there is no such child
     */
    public static String findChildGetItsFirstCDATAText(Node parent, String tag) {
        Element child = findChildElement(parent, tag);
        if (child == null) {
            return null;
        }
        for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Only the first CDATA section; text around it is not included.
                return n.getNodeValue();
            }
        }
        return getChildText(child);
    }

    /**
     * @return the texts of every child with the tag
     */
    public static String[] findChildrenGetTheirText(Node parent, String tag) {
        List<String> l = readChildStrings(parent, tag);
        return l.toArray(new String[l.size()]);
    }

    public static List<String> readChildStrings(Node parent, String tag) {
        List<String> l = new ArrayList<String>();
        for (Element e : getChildNodeList(parent, tag)) {
            l.add(getChildText(e));
        }
        return l;
    }

    /**
     * @return the texts of every descendant with the tag, at any depth
     */
    public static List<String> readAllSubElementText(Node parent, String tag) {
        List<String> l = new ArrayList<String>();
        for (Element e : getChildNodeList(parent, tag, true)) {
            l.add(getChildText(e));
        }
        return l;
    }

    /**
     * @return the attribute of the first child with the tag, or null when the child or the
     * attribute is missing
     */
    public static String findChildGetAttribute(Node parent, String tag, String attr) {
        Element child = findChildElement(parent, tag);
        // hasAttribute is checked first because getAttribute returns "" for a missing attribute,
        // which would look like an empty value.
        if (child == null || !child.hasAttribute(attr)) {
            return null;
        }
        return child.getAttribute(attr);
    }

    /**
     * Values may be written either as attributes or as child elements.
     *
     * @return the attribute when the element has it, else the text of the child with that name
     */
    public static String getAttributeOrChildText(Element e, String name) {
        if (e == null) {
            return null;
        }
        // An attribute wins over a child element of the same name, even when it is empty.
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        return findChildGetItsText(e, name);
    }

    public static boolean getBooleanAttribute(Element e, String name, boolean def) {
        if (e == null || !e.hasAttribute(name)) {
            return def;
        }
        return StrUtil.safeBooleanValue(e.getAttribute(name), def);
    }

    /**
     * @return the text of the first element with the tag anywhere in the XML text, or null
     */
    public static String getSimpleElementText(String xml, String tag) {
        if (xml == null) {
            return null;
        }
        try {
            Document doc = openXMLDocFromStrBuffer(xml);
            // getElementsByTagName matches the full name, so a prefixed "x:tag" is found only when
            // tag includes the prefix.
            NodeList nl = doc.getElementsByTagName(tag);
            if (nl.getLength() == 0) {
                return null;
            }
            return getChildText(nl.item(0));
        } catch (Exception e) {
            logger.debug("Unable to read " + tag + " from XML", e);
            return null;
        }
    }

    /**
     * @return the element that holds the node: an attribute's owner, else the nearest element
     * above it
     */
    public static Element getParentElementOf(Node n) {
        if (n == null) {
            return null;
        }
        if (n instanceof Attr) {
            return ((Attr) n).getOwnerElement();
        }
        Node p = n.getParentNode();
        // Non-element parents are skipped; for a node directly under the document this reaches
        // null.
        while (p != null && p.getNodeType() != Node.ELEMENT_NODE) {
            p = p.getParentNode();
        }
        return (Element) p;
    }

    /**
     * @return how many elements with the same name as node come before it under its parent
     */
    public static int getOcurranceCountFromParent(Element root, Node node) {
        if (node == null) {
            return 0;
        }
        Node parent = node.getParentNode();
        if (parent == null) {
            // A node with no parent is counted among root's children instead.
            parent = root;
        }
        int count = 0;
        // Counts only earlier siblings with the same type and name, so the first one gives 0. When
        // node is not among the children, every match is counted.
        for (Node n = parent.getFirstChild(); n != null && n != node; n = n.getNextSibling()) {
            if (n.getNodeType() == node.getNodeType() && n.getNodeName().equals(node.getNodeName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the children with the tag into a map of nameAttr's value to valueAttr's value.
     */
    public static Map<String, String> putElementsInTable(Element parent, String tag, String nameAttr, String valueAttr) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Element e : getChildNodeList(parent, tag)) {
            // getAttribute gives "" for a missing attribute, so such elements map from or to "". A
            // repeated name keeps its first position but takes the last value.
            map.put(e.getAttribute(nameAttr), e.getAttribute(valueAttr));
        }
        return map;
    }

    /**
     * @return each namespace prefix declared in the document mapped to its URI; the default
     * namespace is under ""
     */
    public static Map<String, String> getPrefixToNamespaceUriMap(Document doc) {
        Map<String, String> map = new HashMap<String, String>();
        if (doc != null && doc.getDocumentElement() != null) {
            collectNamespaces(doc.getDocumentElement(), map);
        }
        return map;
    }

    private static void collectNamespaces(Element e, Map<String, String> map) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            String name = a.getNodeName();
            if (name.equals("xmlns")) {
                // The first declaration in document order wins; a prefix declared again deeper
                // keeps its first URI.
                if (!map.containsKey("")) {
                    map.put("", a.getNodeValue());
                }
            } else if (name.startsWith("xmlns:")) {
                String prefix = name.substring("xmlns:".length());
                if (!map.containsKey(prefix)) {
                    map.put(prefix, a.getNodeValue());
                }
            }
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                collectNamespaces((Element) n, map);
            }
        }
    }

    // ------------------------------------------------------------------ encrypted values

    /**
     * Reads a value written by streamTagAndEncryptedChild: the encrypted child is decrypted; a
     * document that holds only the plain child (older files) gives that child's text.
     */
    public static String findEncryptedChildGetItsText(Element parent, String encTag, String plainTag) {
        String enc = findChildGetItsText(parent, encTag);
        if (enc != null) {
            // An empty encrypted child stands for an empty value and is not decrypted.
            if (enc.length() == 0) {
                return enc;
            }
            try {
                return AESCrypto.decrypt(enc);
            } catch (Exception e) {
                // When decryption fails, the plain child is read instead; that gives null when
                // there is none.
                logger.error("Unable to decrypt value for tag " + encTag + ": " + e.getMessage(), e);
            }
        }
        return findChildGetItsText(parent, plainTag);
    }

    /**
     * @return as findEncryptedChildGetItsText, or def when neither child is there
     */
    public static String findEncryptedChildGetItsText(Element parent, String encTag, String plainTag, String def) {
        String s = findEncryptedChildGetItsText(parent, encTag, plainTag);
        return s == null ? def : s;
    }

    /**
     * Writes the value encrypted under encTag. If encryption fails the value is written plain
     * under plainTag, so that a reader does not try to decrypt it.
     */
    public static void streamTagAndEncryptedChild(PrintWriter pw, String encTag, String plainTag, String value) {
        // A null value writes neither child, so it reads back as null, or as the default.
        if (value == null) {
            return;
        }
        try {
            streamTagAndChild(pw, encTag, AESCrypto.encrypt(value));
        } catch (Exception e) {
            logger.error("Unable to encrypt value for tag " + encTag + ": " + e.getMessage(), e);
            streamTagAndChild(pw, plainTag, value);
        }
    }

    // ------------------------------------------------------------------ encoding

    /**
     * @return s with the XML special characters as entities; null stays null
     */
    public static String encodeString(String s) {
        if (s == null) {
            return null;
        }
        // The builder is made only at the first character that needs replacing. A string with none
        // is returned as it is; "a<b" becomes "a&lt;b".
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep;
            switch (c) {
                case '<': rep = "&lt;"; break;
                case '>': rep = "&gt;"; break;
                case '&': rep = "&amp;"; break;
                // Both quote characters are encoded, so the result fits attribute values in either
                // quote style.
                case '"': rep = "&quot;"; break;
                case '\'': rep = "&apos;"; break;
                default: rep = null;
            }
            if (rep != null && sb == null) {
                sb = new StringBuilder(s.length() + 16);
                sb.append(s, 0, i);
            }
            if (sb != null) {
                if (rep != null) {
                    sb.append(rep);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? s : sb.toString();
    }

    /**
     * Writes s with the XML special characters as entities.
     */
    public static void encodeString(PrintWriter pw, String s) {
        if (s != null) {
            pw.print(encodeString(s));
        }
    }

    /**
     * Reverses encodeString, and also reads numeric character references.
     */
    public static String decodeString(String s) {
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            // An entity can start only at an '&' with a later ';'. Examples: "&#65;" and "&#x41;"
            // both give "A".
            if (c == '&' && (semi = s.indexOf(';', i)) > i) {
                String ent = s.substring(i + 1, semi);
                String rep = null;
                if (ent.equals("lt")) {
                    rep = "<";
                } else if (ent.equals("gt")) {
                    rep = ">";
                } else if (ent.equals("amp")) {
                    rep = "&";
                } else if (ent.equals("quot")) {
                    rep = "\"";
                } else if (ent.equals("apos")) {
                    rep = "'";
                } else if (ent.startsWith("#")) {
                    try {
                        int cp = ent.startsWith("#x") || ent.startsWith("#X")
                                ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                        rep = new String(Character.toChars(cp));
                    } catch (IllegalArgumentException e) {
                        rep = null;
                    }
                }
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * @return true when every character of s may stand in an XML 1.0 document
     */
    public static boolean isAllSafeXMLBytes(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters below 0x20 other than tab, newline and carriage return, and
            // U+FFFE and U+FFFF, cannot appear in an XML 1.0 document, not even as character
            // references.
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
            if (c == 0xFFFE || c == 0xFFFF) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ streaming

    public static void streamXMLHeader(PrintWriter pw) {
        pw.println(XML_HEADER);
    }

    public static void streamLineFeed(PrintWriter pw) {
        pw.println();
    }

    public static void streamIndent(PrintWriter pw, int indent) {
        for (int i = 0; i < indent; i++) {
            pw.print(' ');
        }
    }

    public static void streamOpenTag(PrintWriter pw, String tag) {
        pw.print('<');
        pw.print(tag);
        // The line break is part of the element's content; streamTagAndChild writes no break
        // inside its tag.
        pw.println('>');
    }

    /**
     * @param attrs attribute text already encoded, written as it is inside the tag
     */
    public static void streamOpenTag(PrintWriter pw, String tag, String attrs) {
        pw.print('<');
        pw.print(tag);
        if (!StrUtil.isEmpty(attrs)) {
            pw.print(' ');
            // Trimmed so exactly one space separates the attributes from the tag name.
            pw.print(attrs.trim());
        }
        pw.println('>');
    }

    public static void streamOpenTag(PrintWriter pw, String tag, Map<String, ?> attrs) {
        streamOpenTag(pw, tag, attrs, false);
    }

    /**
     * @param close when true the tag is closed at once ("&lt;tag .../&gt;"); else no line break
     *            follows it, so text written next is the element's text as it is
     */
    public static void streamOpenTag(PrintWriter pw, String tag, Map<String, ?> attrs, boolean close) {
        pw.print('<');
        pw.print(tag);
        if (attrs != null) {
            for (Map.Entry<String, ?> e : attrs.entrySet()) {
                // A null value leaves the attribute out, so it reads back as missing rather than
                // as "null".
                if (e.getValue() == null) {
                    continue;
                }
                pw.print(' ');
                pw.print(e.getKey());
                pw.print("=\"");
                pw.print(encodeString(e.getValue().toString()));
                pw.print('"');
            }
        }
        if (close) {
            pw.println("/>");
        } else {
            pw.print('>');
        }
    }

    public static void streamCloseTag(PrintWriter pw, String tag) {
        pw.print("</");
        pw.print(tag);
        pw.println('>');
    }

    /**
     * Writes &lt;tag&gt;value&lt;/tag&gt; with the value encoded. Nothing is written for a null
     * value, so that it reads back as null.
     */
    public static void streamTagAndChild(PrintWriter pw, String tag, String value) {
        if (value == null) {
            return;
        }
        pw.print('<');
        pw.print(tag);
        pw.print('>');
        pw.print(encodeString(value));
        pw.print("</");
        pw.print(tag);
        pw.println('>');
    }

    /**
     * Writes the value as a CDATA section inside the tag. A "]]&gt;" in the value is split over
     * two sections.
     */
    public static void streamCDATA(PrintWriter pw, String tag, String value) {
        if (value == null) {
            return;
        }
        pw.print('<');
        pw.print(tag);
        pw.print('>');
        pw.print(CDATA_START);
        // Example: "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>", which reads back as
        // "a]]>b".
        pw.print(value.replace(CDATA_END, "]]" + CDATA_END + CDATA_START + ">"));
        pw.print(CDATA_END);
        pw.print("</");
        pw.print(tag);
        pw.println('>');
    }

    public static void streamListOfStrings(PrintWriter pw, Collection<?> values, String tag) {
        if (values == null) {
            return;
        }
        for (Object o : values) {
            // A null entry writes nothing, so the list reads back without it.
            streamTagAndChild(pw, tag, o == null ? null : o.toString());
        }
    }

    /**
     * Writes the text as the content of the tag already open: a CDATA section when valid, else
     * (text with characters XML cannot hold) the Base64 encoding of its UTF-8 bytes.
     *
     * @param valid the result of isAllSafeXMLBytes for the text
     */
    public static void streamCDATA(PrintWriter pw, boolean valid, String text) {
        if (text == null) {
            return;
        }
        // The output has no marker of which form was used; the reader must know it.
        if (valid) {
            pw.print(CDATA_START);
            pw.print(text.replace(CDATA_END, "]]" + CDATA_END + CDATA_START + ">"));
            pw.print(CDATA_END);
        } else {
            try {
                // Every Java platform supports UTF-8, so this exception does not occur.
                pw.print(Base64.encodeBytes(text.getBytes("UTF-8"), Base64.DONT_BREAK_LINES));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Writes the object serialized and Base64 encoded inside the tag; readObject reads it back.
     */
    public static void streamObject(PrintWriter pw, String tag, Serializable o) throws IOException {
        streamTagAndChild(pw, tag, StrUtil.serializeToEncodedString(o));
    }

    /**
     * @param e an element written by streamObject
     * @throws IOException if the element does not hold an object, or its class is unknown
     */
    public static Object readObject(Element e) throws IOException {
        try {
            return StrUtil.decodeStringToObject(StrUtil.trimBoth(getChildText(e)));
        } catch (ClassNotFoundException ex) {
            throw new IOException("Unknown class of stored object", ex);
        }
    }

    // ------------------------------------------------------------------ writing DOM

    private static Transformer newTransformer(boolean indent, boolean declaration) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            if (indent) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // Two spaces per level for transformers that know this Apache property.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            return t;
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toXML(Node n) throws IOException {
        return toXML(n, false);
    }

    /**
     * @param indent when true the XML is indented
     * @return the node as XML text, without a declaration
     */
    public static String toXML(Node n, boolean indent) throws IOException {
        StringWriter sw = new StringWriter();
        toXML(n, indent, sw);
        return sw.toString();
    }

    /**
     * Writes the node as XML text to the writer, and flushes it.
     */
    public static void toXML(Node n, boolean indent, Writer w) throws IOException {
        try {
            newTransformer(indent, false).transform(new DOMSource(n), new StreamResult(w));
        } catch (TransformerException e) {
            throw new IOException("Unable to write XML", e);
        }
        // Flushed so that everything has reached the writer on return; the writer is not closed.
        w.flush();
    }

    /**
     * @return the XML re-indented, or the text unchanged when it does not parse
     */
    public static String xmlPrettyFormatter(String xml) {
        // A declaration is written back only when the input had one.
        return xmlPrettyFormatter(xml, xml != null && xml.trim().startsWith("<?xml"));
    }

    /**
     * @param declaration whether the result starts with an XML declaration
     * @return the XML re-indented, or the text unchanged when it does not parse
     */
    public static String xmlPrettyFormatter(String xml, boolean declaration) {
        if (StrUtil.isEmpty(xml)) {
            return xml;
        }
        try {
            Document doc = openXMLDocFromStrBuffer(xml.trim());
            // Whitespace text between elements is removed first; otherwise the old line breaks
            // would stay next to the transformer's new indentation.
            removeWhitespaceText(doc.getDocumentElement());
            StringWriter sw = new StringWriter();
            newTransformer(true, declaration).transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            // Any parse or transform failure gives back the input unchanged.
            return xml;
        }
    }

    public static String xmlPrettyFormatter(Node n) {
        try {
            // toXML omits the declaration, so the result has none either.
            return xmlPrettyFormatter(toXML(n));
        } catch (IOException e) {
            return null;
        }
    }

    private static void removeWhitespaceText(Element e) {
        Node n = e.getFirstChild();
        boolean hasElement = false;
        for (Node c = n; c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                hasElement = true;
            }
        }
        while (n != null) {
            Node next = n.getNextSibling();
            // Whitespace text is dropped only in elements that also hold elements, so an element
            // whose whole text is spaces keeps it.
            if (hasElement && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
                e.removeChild(n);
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                removeWhitespaceText((Element) n);
            }
            n = next;
        }
    }

    /**
     * Markup that starts with a tag other than html (or an html doctype) is taken to be XML.
     */
    public static boolean looksMoreLikeXMLThanHTML(String s) {
        if (s == null) {
            return false;
        }
        String t = s.trim();
        if (!t.startsWith("<") || !t.endsWith(">")) {
            return false;
        }
        // Only the first 200 characters are searched for an html tag.
        String lower = t.length() > 200 ? t.substring(0, 200).toLowerCase() : t.toLowerCase();
        if (lower.startsWith("<?xml")) {
            return true;
        }
        // Example: "<root/>" counts as XML; "<div><html>...</html></div>" counts as HTML because
        // "<html" appears in that prefix.
        return !(lower.startsWith("<html") || lower.startsWith("<!doctype html") || lower.contains("<html"));
    }

    public static String formatAsXMLIfItLooksLikeXML(String s) {
        if (looksMoreLikeXMLThanHTML(s)) {
            return xmlPrettyFormatter(s);
        }
        return s;
    }

    /**
     * Parses a specification of attribute layout: entries "path:attr,attr,..." separated by '|'.
     * An attribute may carry the text to write after it as "attr:separator"; the others are
     * followed by a single space.
     *
     * @return each element path mapped to its attributes, in the order given, and their separators
     */
    public static Map<String, Map<String, String>> parseAttrInfo(String spec) {
        Map<String, Map<String, String>> info = new HashMap<String, Map<String, String>>();
        StringTokenizer entries = new StringTokenizer(spec, "|");
        while (entries.hasMoreTokens()) {
            String entry = entries.nextToken();
            int colon = entry.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String path = entry.substring(0, colon).trim();
            // Anything after ';' in the path is dropped: "a/b;x:c" gives path "a/b" with attribute
            // c.
            int semi = path.indexOf(';');
            if (semi >= 0) {
                path = path.substring(0, semi).trim();
            }
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            for (String item : entry.substring(colon + 1).split(",")) {
                int sep = item.indexOf(':');
                String name = (sep < 0 ? item : item.substring(0, sep)).trim();
                if (name.length() == 0) {
                    continue;
                }
                // The separator is kept untrimmed and written as it is. Example: "Item:id:;,name"
                // maps id to ";" and name to " ". A repeated path keeps its last entry.
                attrs.put(name, sep < 0 ? DEFAULT_ATTR_SEP : item.substring(sep + 1));
            }
            info.put(path, attrs);
        }
        return info;
    }

    public static void writeElement(PrintWriter pw, Element e) {
        writeElement(pw, e, new ArrayList<String>(), new HashMap<String, Map<String, String>>());
    }

    /**
     * Writes the element as XML. Attributes of elements whose path (the tag names from the root
     * joined by '/') is in attrInfo are written in its order with its separators; elements whose
     * path is in compressed are written on one line.
     */
    public static void writeElement(PrintWriter pw, Element e, List<String> compressed, Map<String, Map<String, String>> attrInfo) {
        writeElement(pw, e, e.getTagName(), 0, false, compressed, attrInfo);
    }

    private static void writeElement(PrintWriter pw, Element e, String path, int indent, boolean oneLine,
                                     List<String> compressed, Map<String, Map<String, String>> attrInfo) {
        // Once an element is written on one line, all its descendants are too.
        oneLine = oneLine || compressed.contains(path);
        pw.print('<');
        pw.print(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        Map<String, String> fmt = attrInfo.get(path);
        List<String> written = new ArrayList<String>();
        if (fmt != null) {
            for (Map.Entry<String, String> f : fmt.entrySet()) {
                if (e.hasAttribute(f.getKey())) {
                    // The space after the tag name; after that, each separator in fmt gives the
                    // spacing.
                    pw.print(written.isEmpty() ? " " : "");
                    writeAttr(pw, f.getKey(), e.getAttribute(f.getKey()));
                    pw.print(f.getValue());
                    written.add(f.getKey());
                }
            }
        }
        // Attributes not named in fmt follow in the DOM's order. When fmt exists, each ends with
        // DEFAULT_ATTR_SEP, and the previous separator gives the space before it.
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (!written.contains(a.getNodeName())) {
                if (written.isEmpty() || fmt == null) {
                    pw.print(' ');
                }
                writeAttr(pw, a.getNodeName(), a.getNodeValue());
                if (fmt != null) {
                    pw.print(DEFAULT_ATTR_SEP);
                }
                written.add(a.getNodeName());
            }
        }
        // An element with no child nodes at all is written self-closed.
        if (e.getFirstChild() == null) {
            pw.print("/>");
            return;
        }
        pw.print('>');
        boolean hasElements = false;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    hasElements = true;
                    if (!oneLine) {
                        pw.println();
                        streamIndent(pw, indent + 4);
                    }
                    // Child paths join tag names with '/', e.g. "root/item/name"; these are the
                    // keys of compressed and attrInfo.
                    writeElement(pw, (Element) n, path + "/" + n.getNodeName(), indent + 4, oneLine, compressed, attrInfo);
                    break;
                case Node.TEXT_NODE:
                    String text = n.getNodeValue();
                    // Whitespace-only text is dropped when it sits among other nodes, since line
                    // breaks and indentation are written anew. Text that is the element's only
                    // child is kept as it is.
                    if (text.trim().length() > 0 || e.getFirstChild() == e.getLastChild()) {
                        pw.print(encodeString(text));
                    }
                    break;
                case Node.CDATA_SECTION_NODE:
                    pw.print(CDATA_START);
                    pw.print(n.getNodeValue());
                    pw.print(CDATA_END);
                    break;
                case Node.COMMENT_NODE:
                    pw.print("<!--");
                    pw.print(n.getNodeValue());
                    pw.print("-->");
                    break;
                default:
                    // Processing instructions and other node types are not written.
                    break;
            }
        }
        if (hasElements && !oneLine) {
            pw.println();
            streamIndent(pw, indent);
        }
        pw.print("</");
        pw.print(e.getTagName());
        pw.print('>');
    }

    private static void writeAttr(PrintWriter pw, String name, String value) {
        pw.print(name);
        pw.print("=\"");
        pw.print(encodeString(value));
        pw.print('"');
    }

    /**
     * Writes the document to the file with a header, laid out as writeElement does.
     */
    public static void writeXmlDocument(File file, Document doc, List<String> compressed,
                                        Map<String, Map<String, String>> attrInfo) throws IOException {
        // This encoding must match the one declared on the next line.
        PrintWriter pw = new PrintWriter(file, "UTF-8");
        try {
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writeElement(pw, doc.getDocumentElement(), compressed, attrInfo);
            pw.println();
        } finally {
            pw.close();
        }
        // PrintWriter does not throw on failed writes; checkError after close reports them, so a
        // failed write still surfaces as IOException.
        if (pw.checkError()) {
            throw new IOException("Unable to write " + file);
        }
    }
}
