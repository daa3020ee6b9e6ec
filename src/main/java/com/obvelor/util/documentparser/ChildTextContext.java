package com.obvelor.util.documentparser;

import com.obvelor.util.DocumentParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Collects the text of child elements with given names, over every element it is given; other
 * children are skipped.
 */
public class ChildTextContext implements DocumentParser.Context {

    private final Map<String, List<String>> texts = new HashMap<String, List<String>>();

    /**
     * @param names the names of the children whose text is collected
     */
    public ChildTextContext(String[] names) {
        // Each name gets its own list. A name given twice keeps only the second list.
        for (String n : names) {
            texts.put(n, new ArrayList<String>());
        }
    }

    /**
     * @return the texts of the children with the name, in document order
     */
    public List<String> getTexts(String name) {
        List<String> l = texts.get(name);
        // Known names give the live list, which later parsing keeps filling. Unknown names give a
        // new empty list.
        return l == null ? new ArrayList<String>() : l;
    }

    public DocumentParser.Context startElement(String name, Attributes attributes) {
        final List<String> list = texts.get(name);
        if (list == null) {
            // Elements with other names get no context.
            return null;
        }
        // Each matching element gets a new context, so its text is gathered apart from the others.
        return new DocumentParser.Context() {
            private final StringBuilder sb = new StringBuilder();

            public DocumentParser.Context startElement(String child, Attributes attrs) {
                return null;
            }

            public void characters(char[] ch, int start, int length) {
                // Text may come in several pieces. They are joined first and trimmed once the
                // element ends.
                sb.append(ch, start, length);
            }

            public void endElement(String n) {
                list.add(sb.toString().trim());
            }
        };
    }

    public void characters(char[] ch, int start, int length) {
    }

    public void endElement(String name) {
    }
}
