package org.apache.http.impl.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * The Negotiate scheme factory the licence client registers for SPNEGO: hands on to httpclient's
 * SPNEGO scheme.
 */
public class LisaNegotiateWithNtlmSchemeFactory implements AuthSchemeFactory {
    public AuthScheme newInstance(HttpParams params) {
        return new SPNegoScheme();
    }
}
