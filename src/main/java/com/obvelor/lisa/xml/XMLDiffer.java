/*
 * Parses both texts to DOM and drops whitespace-only text when a whitespace switch asks for it. It
 * then runs an XMLUnit diff whose filters, node matcher and difference evaluator are all set from
 * the options. compare builds the diff; XMLUnit then calls evaluate for each comparison, after its
 * default evaluator, and evaluate turns the differences the options rule out into EQUAL so they
 * are not reported. The options are read on every call, so a change to them takes effect on the
 * next compare.
 */
package com.obvelor.lisa.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.builder.Input;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonResult;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.DifferenceEvaluator;
import org.xmlunit.diff.DifferenceEvaluators;
import org.xmlunit.diff.ElementSelector;
import org.xmlunit.diff.ElementSelectors;
import org.xmlunit.util.Nodes;

import com.obvelor.util.XMLUtils;

/**
 * Compares two XML documents under {@link XMLDiffOptions}, through XMLUnit: every difference
 * that the options do not rule out is reported, the merely similar ones (such as a changed order
 * of siblings) too.
 */
public class XMLDiffer implements DifferenceEvaluator {

    private final XMLDiffOptions options;

    public XMLDiffer(XMLDiffOptions options) {
        this.options = options;
    }

    /**
     * @param expected the control document
     * @param actual the test document
     * @return the differences, in document order
     * @throws Exception when either text is not XML or an ignored node's XPath is bad
     */
    public List<Difference> compare(String expected, String actual) throws Exception {
        Document control = parse(expected);
        Document test = parse(actual);
        // Nodes of both documents go into one set; a node belongs to one document only, so the
        // filters below need not know which side they are testing.
        final Set<Node> ignored = new HashSet<Node>();
        for (String xpath : options.getIgnoredNodeXPaths()) {
            ignored.addAll(select(control, xpath));
            ignored.addAll(select(test, xpath));
        }
        // With namespaces ignored, elements match on local name alone, so a:item and b:item pair
        // up whatever their namespace URIs.
        ElementSelector byName = ElementSelectors.byName;
        if (options.isIgnoreNamespaces()) {
            byName = (c, t) -> Nodes.getQName(c).getLocalPart().equals(Nodes.getQName(t).getLocalPart());
        }
        // The node filter drops document type nodes, the nodes picked by the ignored XPaths, and,
        // with ignoreElementText, all text and CDATA nodes; the attribute filter drops every
        // attribute when ignoreAttributes is on, else only the ignored ones.
        DiffBuilder builder = DiffBuilder.compare(Input.fromDocument(control)).withTest(Input.fromDocument(test))
                .withDifferenceEvaluator(DifferenceEvaluators.chain(DifferenceEvaluators.Default, this))
                .withNodeFilter(n -> n.getNodeType() != Node.DOCUMENT_TYPE_NODE && !ignored.contains(n)
                        && !(options.isIgnoreElementText() && isText(n)))
                .withAttributeFilter(a -> !options.isIgnoreAttributes() && !ignored.contains(a));
        if (options.isIgnoreElementOrdering()) {
            // DefaultNodeMatcher tries its selectors in turn, first same name and same nested
            // text, then same name alone; e.g. control <a>1</a><a>2</a> against test
            // <a>2</a><a>1</a> pairs equal texts rather than positions, and evaluate then drops
            // the changed order.
            builder.withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.and(byName,
                    (c, t) -> Nodes.getMergedNestedText(c).equals(Nodes.getMergedNestedText(t))), byName));
        } else {
            builder.withNodeMatcher(new DefaultNodeMatcher(byName));
        }
        List<Difference> result = new ArrayList<Difference>();
        // getDifferences gives only an Iterable; copying it makes a list the caller can count and
        // index.
        for (Difference d : builder.build().getDifferences()) {
            result.add(d);
        }
        return result;
    }

    /** Rules out the differences the options ignore. */
    public ComparisonResult evaluate(Comparison comparison, ComparisonResult outcome) {
        // Comparisons XMLUnit already found equal pass through untouched.
        if (outcome == ComparisonResult.EQUAL) {
            return outcome;
        }
        ComparisonType type = comparison.getType();
        if (type == ComparisonType.ATTR_VALUE && options.isIgnoreAttributeValues()) {
            return ComparisonResult.EQUAL;
        }
        // Values are equal when they match after normalize, otherwise the earlier outcome stands;
        // e.g. with caseSensitive off and collapseWhitespace on, "Hello   World " and "hello
        // world" both become "hello world" and count as EQUAL.
        if (type == ComparisonType.TEXT_VALUE || type == ComparisonType.ATTR_VALUE) {
            String c = normalize(comparison.getControlDetails().getValue());
            String t = normalize(comparison.getTestDetails().getValue());
            // A null control value keeps the earlier outcome, even when the test value is null
            // too.
            return c != null && c.equals(t) ? ComparisonResult.EQUAL : outcome;
        }
        if (type == ComparisonType.NAMESPACE_URI && options.isIgnoreNamespaces()) {
            return ComparisonResult.EQUAL;
        }
        // Either switch drops prefix differences; ignoring namespaces covers prefixes as well.
        if (type == ComparisonType.NAMESPACE_PREFIX && (options.isIgnoreNamespaces() || options.isIgnoreNamespacePrefixes())) {
            return ComparisonResult.EQUAL;
        }
        // Goes with the matcher chosen in compare, which may pair siblings out of order.
        if (type == ComparisonType.CHILD_NODELIST_SEQUENCE && options.isIgnoreElementOrdering()) {
            return ComparisonResult.EQUAL;
        }
        return outcome;
    }

    /** A text or attribute value as the whitespace and case settings compare it. */
    private String normalize(Object value) {
        if (value == null) {
            return null;
        }
        // The steps run in this order: ignore removes all whitespace, normalize turns tab, CR and
        // LF into spaces, collapse joins whitespace runs into one space and trims, and trim trims;
        // e.g. " a\t\tb " gives "ab", " a  b ", "a b" and "a\t\tb" under each switch alone.
        String s = value.toString();
        if (options.isIgnoreWhitespace()) {
            s = s.replaceAll("\\s+", "");
        }
        if (options.isNormalizeWhitespace()) {
            s = s.replaceAll("[\\t\\r\\n]", " ");
        }
        if (options.isCollapseWhitespace()) {
            s = s.replaceAll("\\s+", " ").trim();
        }
        if (options.isTrimWhitespace()) {
            s = s.trim();
        }
        // toLowerCase follows the default locale.
        return options.isCaseSensitive() ? s : s.toLowerCase();
    }

    private Document parse(String xml) throws Exception {
        // Trimmed first, since a parser rejects anything before an XML declaration.
        Document doc = XMLUtils.openXMLDocFromStrBuffer(xml.trim());
        // Without this, indentation text nodes would change child counts and pairings between an
        // indented and a compact document; normalizeWhitespace alone keeps them.
        if (options.isIgnoreWhitespace() || options.isTrimWhitespace() || options.isCollapseWhitespace()) {
            dropBlankText(doc.getDocumentElement());
        }
        return doc;
    }

    /** Drops the text nodes holding nothing but whitespace, such as indentation. */
    private static void dropBlankText(Node n) {
        Node c = n.getFirstChild();
        while (c != null) {
            // The next sibling is read before removal, because a removed node no longer links to
            // its siblings.
            Node next = c.getNextSibling();
            // trim strips every character up to U+0020, so any mix of spaces, tabs and line breaks
            // counts as blank.
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
                n.removeChild(c);
            } else {
                dropBlankText(c);
            }
            c = next;
        }
    }

    private static boolean isText(Node n) {
        return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    private static List<Node> select(Document doc, String xpath) throws XPathExpressionException {
        // A bad expression throws XPathExpressionException, which ends compare; each call makes a
        // fresh XPath object.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
        List<Node> result = new ArrayList<Node>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }
}
