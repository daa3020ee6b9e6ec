/*
 * Callback for element start and end events passed on by SAXBaseHandler.
 */
package com.obvelor.lisa.history;

public interface SAXEventListener {
	public void startElement(String uri, String localName, String qName);
	public void endElement(String uri, String localName, String qName);
}
