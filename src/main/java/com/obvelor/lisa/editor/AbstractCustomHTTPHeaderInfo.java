/*
 * Collects HTTP header name/value pairs from properties files that test state switches on, and
 * lets a subclass merge headers set at run time into the list it holds. getStaticHeaders reads
 * state flags under a prefix the caller gives and merges up to five sources in a fixed order. The
 * order is a global file, a service file and a service-operation file found in a service
 * directory, then files named directly for the service and for the operation. A source that fails
 * to load is logged and skipped, so the result may hold only some sources or be empty. Subclasses
 * own the header storage through getHeaders and setHeaders, which addDynamicHeaders relies on.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A basic class that defines how to interface with a component that is going
 * to need the static headers.
 */
public abstract class AbstractCustomHTTPHeaderInfo implements Serializable, CloneImplemented, PropertyUser {
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo");

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	/**
	 * Passes null for service and operation, so the sources keyed by service or operation name are
	 * skipped, while the service-directory lookup still runs if its flag is on.
	 */
	public static ParameterList getStaticHeaders(TestExec ts, boolean parseInState, String propertyNamePrefix) {
		return getStaticHeaders(ts, parseInState, propertyNamePrefix, null, null);
	}

	public static ParameterList getStaticHeaders(TestExec ts, boolean parseInState, String propertyNamePrefix, String serviceName,
		String operationName) {
		ParameterList result = new ParameterList(false);
		// Each source is gated by a boolean state property built from the prefix; for prefix
		// "hdr." the global flag is "hdr.global.enabled" and its path is "hdr.global.file", which
		// is resolved against state before reading.
		if (ts.getStateBoolean(propertyNamePrefix + "global.enabled", false)) {
			String file = ts.getStateString(propertyNamePrefix + "global.file", "");
			try {
				ParameterList pl = StreamHelp.readPropertiesFile(ts.parseInState(file));
				result.addAll(pl);
			} catch (IOException e) {
				log.warn("the global header file " + file + " was not able to be loaded", e);
			}
		}
		if (ts.getStateBoolean(propertyNamePrefix + "service-dir.enabled", false)) {
			String dir = ts.getStateString(propertyNamePrefix + "service-dir", "");
			File serviceDir = new File(ts.parseInState(dir));
			// A missing directory silently skips both directory lookups; inside it each file is
			// optional and read only when present, and each has its own try, so a failure on the
			// service file does not stop the operation file.
			if (serviceDir.exists()) {
				try {
					// For service "Orders" this is "Orders.properties", and with operation
					// "create" the next file is "Orders.create.properties"; a null service
					// concatenates as "null".
					File file = new File(serviceDir, "" + serviceName + ".properties");
					if (file.exists()) {
						ParameterList pl = StreamHelp.readPropertiesFile(file.getPath());
						result.addAll(pl);
					}
				} catch (IOException e) {
					log.warn("Unable to load service specific properties file from service dir " + serviceDir + " for service "
						+ serviceName, e);
				}
				try {
					File opfile = new File(serviceDir, "" + serviceName + "." + operationName + ".properties");
					if (opfile.exists()) {
						ParameterList pl = StreamHelp.readPropertiesFile(opfile.getPath());
						result.addAll(pl);
					}
				} catch (IOException e) {
					log.warn("Unable to load service operation specific properties file from service dir " + serviceDir + " for service "
						+ serviceName + " and operation " + operationName, e);
				}
			}
		}
		// This source needs a non-null service name; its flag is prefix + service + ".enabled",
		// e.g. "hdr.Orders.enabled".
		if (serviceName != null && ts.getStateBoolean(propertyNamePrefix + serviceName + ".enabled", false)) {
			String file = ts.getStateString(propertyNamePrefix + serviceName + ".file", "");
			try {
				ParameterList pl = StreamHelp.readPropertiesFile(ts.parseInState(file));
				result.addAll(pl);
			} catch (IOException e) {
				log.warn("the service header file " + file + " was not able to be loaded", e);
			}
		}
		if (operationName != null &&
			ts.getStateBoolean(propertyNamePrefix+ serviceName + "." + operationName + ".enabled", false)) {
			String file = ts.getStateString(propertyNamePrefix+ serviceName + "." + operationName + ".file", "");
			try {
				ParameterList pl = StreamHelp.readPropertiesFile(ts.parseInState(file));
				result.addAll(pl);
			} catch (IOException e) {
				log.warn("the operation header file " + file + " was not able to be loaded", e);
			}
		}
		// Keys and values are both resolved against state into a new list, which then replaces the
		// merged result.
		if (parseInState) {
			String[] keys = result.getKeyArray();
			ParameterList newResult = new ParameterList(false);
			for (String key : keys) {
				newResult.put(ts.parseInState(key), ts.parseInState(result.get(key)));
			}
			result = newResult;
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Return the headers
	 */
	abstract public ParameterList getHeaders();

	/**
	 * Set the headers
	 */
	abstract public void setHeaders(ParameterList headers);

	/**
	 * Generate the dynamic headers. This is a extra static headers defined at
	 * runtime. DynamicHeaders, if any needs to be merged in to the static
	 * headers
	 */
	public void addDynamicHeaders(TestExec ts) {
		// The null default means that when the property is absent the held headers are left
		// unchanged.
		String dynamicHeaders = ts.getStateString("lisa.dynamic.http.headers", null);
		if (dynamicHeaders != null) {
			if (log.isDebugEnabled()) {
				log.debug("Adding headers from lisa.dynamic.http.headers=" + dynamicHeaders);
			}
			// The state string is split into pairs by the ParameterList constructor, and each pair
			// is resolved before the merge, so dynamic headers take over held ones of the same
			// name.
			ParameterList dynPL = new ParameterList(dynamicHeaders);
			// Resolve keys and values with state
			for (Parameter p : dynPL) {
				p.setKey(ts.parseInState(p.getKey()));
				p.setValue(ts.parseInState(p.getValue()));
			}
			// We need to add these to the HTTPHeaders
			ParameterList ours = getHeaders();
			ours.addAll(dynPL, true);// do a replace
		}

	}
}
