package com.obvelor.util.html;

import com.obvelor.util.XMLUtils;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Holds the DOM of an HTML page, parsed leniently, until it is destroyed.
 */
public class HTML_Parser {

    private Document document;

    public HTML_Parser(String html) throws IOException {
        // The page is parsed once, here. getDocument returns this same DOM until destroy.
        document = XMLUtils.openHTMLDocFromStrBuffer(html);
    }

    /**
     * @return the page's DOM, or null once destroyed
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Lets go of the DOM.
     */
    public void destroy() {
        // After this call, getDocument returns null.
        document = null;
    }
}
