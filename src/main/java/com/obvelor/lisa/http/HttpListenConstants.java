/*
 * Default keystore file name and keystore password for HTTP listeners, as constants.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Constants for HTTP listeners
 * 
 */
public interface HttpListenConstants {

    @NonNls
    String DEFAULT_VSE_WEBREC_KS_PASSWORD = "passphrase";
    @NonNls
    String DEFAULT_VSE_WEBREC_KS = "webreckeys.ks";
}
