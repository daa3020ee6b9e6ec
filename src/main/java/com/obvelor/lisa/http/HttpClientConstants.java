/*
 * String constants for building and reading HTTP traffic: header names, header values such as
 * chunked transfer encoding and gzip, form content types, a default charset and a default
 * User-Agent value. Each field is a compile-time constant, so classes that use it get the value
 * copied in at compile time and must be recompiled when it changes.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Constants for the Http client
 * 
 */
public class HttpClientConstants {
    @NonNls
    static public final String DEF_CHARSET = "UTF-8";
    @NonNls
    static public final String URLENCODED = "urlencoded";
    @NonNls
    static public final String HTTP_1_1 = "HTTP/1.1";
    /**
     * MessageFormat-style pattern whose {0} takes the request target, so formatting it with
     * /index.html gives GET /index.html HTTP/1.1.
     */
    @NonNls
    static public final String HTTP_GET_REQUEST = "GET {0} " + HTTP_1_1;
    @NonNls
    static public final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
    @NonNls
    static public final String TRANSFER_ENCODING_CHUNKED = "chunked";
    @NonNls
    static public final String LOCATION_HEADER = "Location";
    @NonNls
    static public final String REFRESH_META_TAG = "refresh";
    @NonNls
    static public final String CONTENT_TYPE_HEADER = "Content-Type";
    @NonNls
    static public final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    @NonNls
    static public final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
    @NonNls
    static public final String CONTENT_TYPE_FORM_MULTIPART = "multipart/form-data";
    /**
     * Parameter name looked for inside a Content-Type value, as in text/html; charset=UTF-8.
     */
    @NonNls
    static public final String CONTENT_TYPE_CHARSET = "charset";
    @NonNls
    public final static String KEEP_ALIVE_HEADER = "Keep-Alive";
    @NonNls
    public final static String CONNECTION_HEADER = "Connection";
    @NonNls
    public final static String CONTENT_LENGTH_HEADER = "Content-Length";
    @NonNls
    public final static String AUTHORIZATION_HEADER = "Authorization";
    @NonNls
    public final static String DEF_USER_AGENT = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)";
    @NonNls
    public final static String GZIP_ENCODING = "gzip";
}
