package com.obvelor.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set helpers.
 */
public final class EncodingUtils {

    /** The character set used when none is given or the given one is unknown. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private EncodingUtils() {
    }

    /**
     * @return the named character set, or DEFAULT_CHARSET when the name is empty or unknown
     */
    public static Charset safeCharsetValue(String name) {
        if (StrUtil.isEmpty(name)) {
            return DEFAULT_CHARSET;
        }
        // Surrounding blanks are trimmed. IllegalCharsetNameException and
        // UnsupportedCharsetException both extend IllegalArgumentException, so either one falls
        // back to UTF-8.
        try {
            return Charset.forName(name.trim());
        } catch (IllegalArgumentException e) {
            return DEFAULT_CHARSET;
        }
    }
}
