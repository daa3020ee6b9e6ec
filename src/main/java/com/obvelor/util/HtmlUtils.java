package com.obvelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding and decoding of the parts of URLs and form posts.
 */
public final class HtmlUtils {

    /** The mode of encodeDecodeString that decodes. */
    public static final int DECODE = 0;

    /** The mode of encodeDecodeString that encodes. */
    public static final int ENCODE = 1;

    private static final String DEFAULT_CHARSET = "UTF-8";

    private HtmlUtils() {
    }

    public static String encodeDecodeString(String s, int encodeOrDecode) {
        return encodeDecodeString(s, encodeOrDecode, DEFAULT_CHARSET, true);
    }

    public static String encodeDecodeString(String s, int encodeOrDecode, String charset) {
        return encodeDecodeString(s, encodeOrDecode, charset, true);
    }

    /**
     * URL encodes (mode ENCODE) or decodes (mode DECODE) the string in the character set (UTF-8
     * when empty or unknown). Text that does not decode is returned as it is.
     *
     * @param forms when true, form encoding is used: a space is "+" and "+" decodes to a space;
     * when false a space is "%20" and "+" stays "+"
     */
    public static String encodeDecodeString(String s, int encodeOrDecode, String charset, boolean forms) {
        if (s == null) {
            return null;
        }
        // An unknown charset is retried in UTF-8. UTF-8 is always supported, so the outer catch is
        // not expected to run.
        String cs = StrUtil.isEmpty(charset) ? DEFAULT_CHARSET : charset;
        try {
            try {
                return code(s, encodeOrDecode, cs, forms);
            } catch (UnsupportedEncodingException e) {
                return code(s, encodeOrDecode, DEFAULT_CHARSET, forms);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String code(String s, int encodeOrDecode, String charset, boolean forms) throws UnsupportedEncodingException {
        if (encodeOrDecode == ENCODE) {
            String enc = URLEncoder.encode(s, charset);
            // URLEncoder turns a literal "+" into "%2B", so every "+" that remains stands for a
            // space and can become "%20".
            return forms ? enc : enc.replace("+", "%20");
        }
        try {
            // Outside forms, "+" is made "%2B" first so the decoder keeps it: "a+b%20c" decodes to
            // "a+b c". A malformed escape such as "%zz" makes the decoder throw, and the text
            // comes back unchanged.
            return URLDecoder.decode(forms ? s : s.replace("+", "%2B"), charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Encodes a user name, password or host for use in a URL.
     */
    public static String encodeURLPart(String s) {
        return encodeDecodeString(s, ENCODE, DEFAULT_CHARSET, false);
    }

    public static String decodeURLPart(String s) {
        return encodeDecodeString(s, DECODE, DEFAULT_CHARSET, false);
    }

    /**
     * Form encodes the keys and values of "key=value&amp;key2=value2", keeping the '&amp;' and '='
     * between them.
     */
    public static String encodeForPOST(String post) {
        if (post == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The limit of -1 keeps empty trailing pairs, so "a=1&" keeps its last '&'.
        String[] pairs = post.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            // Only the first '=' separates key from value: "q=a b&x=1=2" becomes "q=a+b&x=1%3D2".
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                sb.append(encodeDecodeString(pairs[i], ENCODE));
            } else {
                sb.append(encodeDecodeString(pairs[i].substring(0, eq), ENCODE)).append('=')
                        .append(encodeDecodeString(pairs[i].substring(eq + 1), ENCODE));
            }
        }
        return sb.toString();
    }
}
