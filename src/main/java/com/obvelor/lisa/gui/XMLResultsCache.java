/*
 * Holds a response body as a string, with optional headers and a list of attachment data, and
 * turns the string into a DOM document only when getDocument is first called. Parsing tries XML
 * first, with DTD and external entity loading turned off, and falls back to parsing the same
 * string as HTML. The document field is transient, so after deserialization it is null and the
 * next getDocument call parses the string again.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * primary support for caching XML results
 * 
 */
public class XMLResultsCache implements Serializable {

	private static final long serialVersionUID = 2496010633100805251L;
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.XMLResultsCache");
	public String Sxml;
	/**
	 * Null until getDocument succeeds, and also null right after deserialization.
	 */
	public transient Document doc = null;
	public String headers = null;
	private List<CallWrapper.AttachmentData> attachments;
	
	public XMLResultsCache(String xml) {
		this.Sxml = xml;
	}

	/**
	 * @param xml
	 * @param headers
	 */
	public XMLResultsCache(String xml, String headers) {
		Sxml = xml;
		this.headers = headers;
	}

	/**
	 * @param xml
	 * @param headers
	 * @param attachments
	 */
	public XMLResultsCache(String xml, String headers, List<CallWrapper.AttachmentData> attachments) {
		Sxml = xml;
		this.headers = headers;
		this.attachments = attachments;
	}

	public Document getDocument() {

		if (doc == null) {
			try {
				DOMParser domParser = XMLUtils.getThreadLocalDOMParser();
				// The parser is shared per thread, so it is reset before new features are set, and
				// reset again after the document is taken.
				domParser.reset();
				domParser.setFeature("http://xml.org/sax/features/validation", false);
				domParser.setFeature("http://xml.org/sax/features/namespaces", true);
				// With these flags the parser reads no external DTD or entities, so the result
				// depends only on the string's own text.
				domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domParser.setErrorHandler(new DefaultHandler() {
					@Override
					public void fatalError(SAXParseException exception) throws SAXException {
						// fatal errors are not reported through the handler
					}
				});

				StringReader reader = new StringReader(Sxml);
				InputSource inputSource = new InputSource(reader);
				domParser.parse(inputSource);
				doc = domParser.getDocument();
				domParser.reset();
			} catch (Exception ex) {
				cat.debug(ModuleLegacy.resources.get("gui.xmlres.badconvert") + " assuming XML: " + ex.getMessage(), ex);
				if (ex instanceof SAXParseException) {
					SAXParseException spe = (SAXParseException) ex;
					cat.debug("Line number=" + spe.getLineNumber() + ", column number=" + spe.getColumnNumber());
				}
				// if it fails, fall back to parsing as HTML
				try {
					// If the HTML attempt fails too, doc stays null, getDocument returns null, and
					// the next call runs both parses again.
					doc = XMLUtils.openHTMLDocFromStrBuffer(Sxml);
				} catch (Exception ex2) {
					cat.error(ModuleLegacy.resources.get("gui.xmlres.badconvert") + " not assuming XML (tried XML and HTML):"
							+ ex2.getMessage(), ex2);
				}
			}
		}
		return doc;
	}

	public String getXMLString() {
		// Only when the string is null but a document exists is the document's toString() result
		// cached here.
		if (Sxml == null && doc != null) {
			Sxml = doc.toString();
		}
		return Sxml;
	}
	
	public String getHeaders() {
		return headers;
	}

	/**
	 * @return the attachments
	 */
	public List<CallWrapper.AttachmentData> getAttachments() {
		return attachments;
	}

	/**
	 * Can return null when both the string and the document are null.
	 */
	@Override
	public String toString() {
		return getXMLString();
	}
}
