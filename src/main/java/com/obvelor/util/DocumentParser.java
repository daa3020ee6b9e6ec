package com.obvelor.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document as a stream, without building a DOM, handing its elements to
 * {@link Context}s: the context of an element decides which context handles the content of each
 * child element, so a few contexts can pick what they need out of a large document.
 */
public class DocumentParser {

    /**
     * Handles the content of one element.
     */
    public interface Context {

        /**
         * A child element starts.
         *
         * @return the context for the child's content, or null to skip the child
         */
        Context startElement(String name, Attributes attributes);

        /**
         * Text directly inside the element.
         */
        void characters(char[] ch, int start, int length);

        /**
         * The element this context was returned for ends.
         */
        void endElement(String name);
    }

    /**
     * Parses the document, with root as the context of the document itself (its startElement is
     * called for the root element).
     */
    public void parse(Reader in, Context root) throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory f = SAXParserFactory.newInstance();
        // Not namespace aware, so contexts get names as written, with any prefix, such as
        // "x:item".
        f.setNamespaceAware(false);
        SAXParser p = f.newSAXParser();
        p.parse(new InputSource(in), new Handler(root));
    }

    private static class Handler extends DefaultHandler {
        private final List<Context> stack = new ArrayList<Context>();

        Handler(Context root) {
            // The root stays at the bottom of the stack and is never popped, so its endElement is
            // never called.
            stack.add(root);
        }

        private Context top() {
            return stack.get(stack.size() - 1);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            Context top = top();
            // A null is pushed for a skipped child to keep the stack in step with end tags. All of
            // the child's descendants get null too.
            stack.add(top == null ? null : top.startElement(qName, attributes));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            Context top = top();
            if (top != null) {
                // SAX may split one run of text over several calls, so a context has to join them.
                // Text inside a child goes to the child's context.
                top.characters(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Pops the context startElement pushed for this element, so the context whose
            // endElement is called is the one returned for it.
            Context c = stack.remove(stack.size() - 1);
            if (c != null) {
                c.endElement(qName);
            }
        }
    }
}
