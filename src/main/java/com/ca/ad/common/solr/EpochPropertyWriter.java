/*
 * Stores the data-import last index time as epoch milliseconds rather than a formatted date. On
 * write, the epoch date becomes "0" and any other date is replaced by the last index time read
 * from the embedded server path object. On read, the stored decimal string is parsed back into a
 * Date.
 */
package com.ca.ad.common.solr;

import java.util.Date;

import org.apache.solr.handler.dataimport.DataImportHandlerException;
import org.apache.solr.handler.dataimport.SimplePropertiesWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpochPropertyWriter extends SimplePropertiesWriter {

	private static final Logger log = LoggerFactory.getLogger(EpochPropertyWriter.class);
	static final String LAST_INDEX_KEY = "last_index_time";
	public static final String LOCALE = "locale";

	public static final String DATE_FORMAT = "dateFormat";

	public static final String DIRECTORY = "directory";

	public static final String FILENAME = "filename";

	@Override
	/**
	 * Writes the last index time as epoch milliseconds, or "0" for the epoch itself.
	 * @param d the date being written
	 */
	public String convertDateToString(Date d) {

		String lastIndexedTimeStr = null;
		if (d.getTime() == 0) {
			lastIndexedTimeStr = "0";
		} else {
			// The passed date is only checked for zero; the value written comes from the server
			// path object, not from d.
			lastIndexedTimeStr = Long.toString(LisaEmbeddedSolrServer.getInstanceSolrServerPath().getLastIndexTime());
		}

		return lastIndexedTimeStr;
	}

	protected Date convertStringToDate(String dateStr) {
		try {
			// Parses in base 10, so "1500" gives a Date 1500 ms after the epoch; a non-numeric
			// value such as "abc" becomes a SEVERE import error that names the key.
			return new Date(Long.parseLong(dateStr, 10));
		} catch (NumberFormatException nfe) {
			throw new DataImportHandlerException(DataImportHandlerException.SEVERE, "Value for " + LAST_INDEX_KEY
			        + " is invalid for Long format");
		}
	}

}
