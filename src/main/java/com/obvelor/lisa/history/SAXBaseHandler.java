/*
 * Extends the SAX default handler with a list of listeners that subclasses notify of element
 * starts and ends. It also names the report list and report elements and the suite and test case
 * types.
 */
package com.obvelor.lisa.history;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class SAXBaseHandler extends DefaultHandler {

	public static final String ITKO_RPT_LIST = "iTKOReportList";
	public static final String ITKO_RPT = "iTKOReport";
	public static final String TYPE_SUITE = "suite";
	public static final String TYPE_TESTCASE = "testcase";
	
	/**
	 * Listeners run in the order they were added; the list accepts the same listener twice, and it
	 * is then notified twice.
	 */
	private final List<SAXEventListener> listeners = new ArrayList<SAXEventListener> ();
	
	/**
	 * Holds the list's lock while each listener runs, so a listener that blocks also delays the
	 * parsing thread.
	 */
	protected void notifyStartListeners(String uri, String localName, String qName) {
		synchronized(listeners) {
			for(SAXEventListener saxListener : listeners) {
				saxListener.startElement(uri, localName, qName);
			}
		}
	}
	
	protected void notifyEndListeners(String uri, String localName, String qName) {
		synchronized(listeners) {
			for(SAXEventListener saxListener : listeners) {
				saxListener.endElement(uri, localName, qName);
			}
		}
	}
	
	public synchronized boolean addSAXListener(SAXEventListener listener) {
		return listeners.add(listener);
	}
	
	public synchronized boolean removeSAXListener(SAXEventListener listener) {
		return listeners.remove(listener);
	}
}
