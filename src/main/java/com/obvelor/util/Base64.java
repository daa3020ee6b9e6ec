package com.obvelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding and decoding of bytes, strings and streams.
 * <p>
 * Encoding breaks lines every 76 characters unless {@link #DONT_BREAK_LINES} is given; decoding
 * ignores whitespace, so either form reads back.
 */
public class Base64 {

    /** No options: lines are broken every 76 characters. */
    public static final int NO_OPTIONS = 0;

    /** Same as NO_OPTIONS, for encoding calls. */
    public static final int ENCODE = 1;

    /** GZIP the bytes before encoding them. */
    public static final int GZIP = 2;

    /** Do not break the encoded text into lines. */
    public static final int DONT_BREAK_LINES = 8;

    /**
     * This is a multiple of 4, so each full line holds 57 input bytes as 76 characters.
     */
    private static final int MAX_LINE_LENGTH = 76;

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int options) {
        byte[] bytes = source;
        if ((options & GZIP) != 0) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(bos);
                gz.write(source);
                // close() writes the GZIP trailer. Reading bos before it would give incomplete
                // data.
                gz.close();
                bytes = bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if ((options & DONT_BREAK_LINES) != 0) {
            return java.util.Base64.getEncoder().encodeToString(bytes);
        }
        // Lines are separated by '\n', with none after the last line. Input of 57 bytes or fewer
        // stays on one line.
        return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] { '\n' }).encodeToString(bytes);
    }

    /**
     * Decodes Base64 text, ignoring whitespace.
     *
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decode(String s) {
        // The basic decoder rejects whitespace, so it is removed first. A null string throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return java.util.Base64.getDecoder().decode(sb.toString());
    }

    /**
     * Reads the whole stream and returns its Base64 encoding; the stream is left open.
     */
    public static String encodeFromStream(InputStream in, int options) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The loop ends only at -1. The whole stream is held in memory before it is encoded.
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return encodeBytes(bos.toByteArray(), options);
    }
}
