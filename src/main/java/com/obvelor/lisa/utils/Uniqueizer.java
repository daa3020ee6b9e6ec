package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This class is meant to change normal string into a unique string
 * </p>
 */

public class Uniqueizer {
	/**
	 * Commons Logging instance.
	 */
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.utils.Uniqueizer");

	/**
	 * <br>
	 * This function will make the string key unique based on the key,
	 * hostname, month, day, HR, Min, Sec, and milisec <br>
	 * 
	 * @param key 
	 *            key that will be used as the prefix of the unique key
	 * 
	 * @return the new string key
	 */
	public static String makeStringKeyUnique(String key) {
		if (key == null) {
			throw new IllegalArgumentException(ModuleLegacy.resources.get("uniqueizer.error.null.key"));
		}

		// The capacity is only an initial size hint; the buffer grows as needed.
		StringBuffer out = new StringBuffer(key.length() * 2);

		String host = null;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			// A hostname lookup failure falls back to "localhost", so this method never fails for
			// that reason.
			host = "localhost";
			log.debug("Failed to get hostname so we set it to localhost :: ", ex);
		}

		GregorianCalendar cal = new GregorianCalendar();

		out.append(key);
		out.append("-");
		out.append(host);
		out.append("-");
		// The fields are appended with no separators or zero padding. MONTH is zero-based and HOUR
		// is on a 12-hour clock. For example, 3 Feb 2:05:09.007 gives "1325097", and different
		// times can produce the same text, so uniqueness is not guaranteed.
		out.append(cal.get(Calendar.MONTH));
		out.append(cal.get(Calendar.DAY_OF_MONTH));
		out.append(cal.get(Calendar.HOUR));
		out.append(cal.get(Calendar.MINUTE));
		out.append(cal.get(Calendar.SECOND));
		out.append(cal.get(Calendar.MILLISECOND));

		if (log.isDebugEnabled()) {
			log.debug("Generated Unique: " + out.toString());
		}

		return out.toString();
	}

	/**
	 * Testing 
	 *  
	 */
	@NonNls
	public static void main(String[] args) {
		try {
			String key = "User";
			for (int i = 1; i < 5; i++) {
				System.out.println(makeStringKeyUnique(key));
				Thread.sleep(100); // sleep(long millis)
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
