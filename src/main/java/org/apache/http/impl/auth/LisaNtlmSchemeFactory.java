package org.apache.http.impl.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * The NTLM scheme factory the licence client registers for NTLM: hands on to httpclient's NTLM
 * scheme.
 */
public class LisaNtlmSchemeFactory implements AuthSchemeFactory {
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme();
    }
}
