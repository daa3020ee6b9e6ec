package com.obvelor.util.documentparser;

import com.obvelor.util.DocumentParser;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Looks through the whole document for elements with a tag and attribute values, and forwards
 * the content of each one found to another context.
 */
public class ForwardingContext implements DocumentParser.Context {

    private final String tag;
    private final Map<String, String> attributesToMatch;
    private final DocumentParser.Context target;

    /**
     * @param tag               the name of the elements to find
     * @param attributesToMatch attribute values the element must have; null or empty for none
     * @param target            the context given the content of each element found
     */
    public ForwardingContext(String tag, Map<String, String> attributesToMatch, DocumentParser.Context target) {
        this.tag = tag;
        this.attributesToMatch = attributesToMatch;
        this.target = target;
    }

    /**
     * Every other element returns this context, so the search reaches every depth. The content of
     * a matching element goes to the target instead.
     */
    public DocumentParser.Context startElement(String name, Attributes attributes) {
        if (tag.equals(name) && matches(attributes)) {
            return target;
        }
        return this;
    }

    private boolean matches(Attributes attributes) {
        // When attributesToMatch is null, any attributes match. An empty map matches too, as the
        // loop never runs.
        if (attributesToMatch == null) {
            return true;
        }
        for (Map.Entry<String, String> e : attributesToMatch.entrySet()) {
            // An attribute that is missing gives null and fails the match. Values are compared
            // exactly, case included.
            if (!e.getValue().equals(attributes.getValue(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public void characters(char[] ch, int start, int length) {
    }

    public void endElement(String name) {
    }
}
