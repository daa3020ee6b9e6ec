/*
 * Rewrites web service endpoints so that they point at configuration properties, using a
 * ConfigEditSession that is closed after each rewrite. makeAutoPropsEndpoint first checks that the
 * string parses as a URL. The lisa.ws.endpoint.fullautoprop property then chooses between the two
 * rewrites: autoPropString replaces the whole endpoint with a property reference, and autoPropURL
 * passes the WSSERVER and WSPORT property names for the URL's parts. The shorter overloads pass
 * save as true. Rewrite failures are logged, and the endpoint is returned unchanged.
 */
package com.ca.lisa.core.config.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to help with autogeneration of configuration properties.
 */
public class ConfigUtils {
    private static final Log log = LogFactory.getLog(ConfigUtils.class);

    public static String autoPropURL(String wsdl, TestCaseInfo tci) throws TestDefException {
        return autoPropURL(wsdl, tci, true);
    }
    
    public static @NonNls String autoPropURL(String wsdl, TestCaseInfo tci, boolean save) throws TestDefException {
        // Only strings starting with "http" (https included) are rewritten; "file" and any other
        // prefixes come back as given.
        if (wsdl.startsWith("http")) {
            try (ConfigEditSession ces = new ConfigEditSession(tci, save)) {
                wsdl = ces.toUrlWithProperties(wsdl, "WSSERVER", "WSPORT");
            }
        } else if (wsdl.startsWith("file")) {
        }
        return wsdl;
    }

    public static String autoPropString(String endpoint, TestCaseInfo tci) throws TestDefException {
        return autoPropString(endpoint, tci, true);
    }
    
    public static @NonNls String autoPropString(String endpoint, TestCaseInfo tci, boolean save) throws TestDefException {
        try (ConfigEditSession ces = new ConfigEditSession(tci, save)) {
            // An existing property reference for this endpoint is reused, so repeated calls do not
            // create a second ENDPOINT property.
            String pr = ces.getPropertyReference(endpoint);
            if (pr == null) {
                endpoint = ces.toProperty("ENDPOINT", endpoint);
            } else {
                endpoint = pr;
            }
        }
        return endpoint;
    }

    public static String makeAutoPropsEndpoint(String endpoint, boolean allOrNothing, TestCaseInfo testCaseInfo) {
        if (endpoint != null) {
            try {
                // The URL is built only to check the syntax; a malformed endpoint skips the
                // rewrite and is returned as is.
                @SuppressWarnings("UnusedDeclaration") URL url = new URL(endpoint);
                try {
                    // Boolean.valueOf treats anything other than a case-insensitive "true" as
                    // false, so a typo selects the host-and-port rewrite.
                    Boolean doFullProp = Boolean.valueOf(Environment.lisaProps.getProperty("lisa.ws.endpoint.fullautoprop", "true"));
                    if (doFullProp) {
                        // allOrNothing is passed on as the session's save flag.
                        endpoint = ConfigUtils.autoPropString(endpoint, testCaseInfo, allOrNothing);
                    } else {
                        endpoint = ConfigUtils.autoPropURL(endpoint, testCaseInfo, allOrNothing);
                    }
                } catch (Exception e) {
                    log.info("Could not autoparse for configuration: " + e.getMessage(), e);
                }
            } catch (MalformedURLException ignore) {
            }
        }
        return endpoint;
    }

}
