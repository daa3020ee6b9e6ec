package com.obvelor.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/**
 * Hex conversion and compression of binary data.
 */
public final class BinaryUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BinaryUtil() {
    }

    /**
     * @return two hex digits per byte, upper case; null for null
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes and the mask keeps only the nibble, so
            // (byte)0xA5 gives "A5".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * Reads hex digits, ignoring whitespace.
     *
     * @throws IllegalArgumentException if the text is not an even number of hex digits
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            if (!Character.isWhitespace(hex.charAt(i))) {
                sb.append(hex.charAt(i));
            }
        }
        // The count is checked after whitespace is removed, so "0a ff" gives the two bytes 0x0A
        // and 0xFF.
        if (sb.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] out = new byte[sb.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts upper and lower case, and returns -1 for any other
            // character.
            int hi = Character.digit(sb.charAt(i * 2), 16);
            int lo = Character.digit(sb.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * @return a writer whose text (UTF-8) is zlib compressed into out. Each flush pushes all the
     * text written so far into out, so that it can be read back by StrUtil.decompressZlib
     * before the writer is closed; closing it finishes the compressed data.
     */
    public static Writer compressZlibToOutputStream(OutputStream out) {
        // The true makes flush() perform a sync flush. Without it, written text could stay inside
        // the deflater until close.
        return new OutputStreamWriter(new DeflaterOutputStream(out, true), StandardCharsets.UTF_8);
    }
}
