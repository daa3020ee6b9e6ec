/*
 * Declares two shared string constants: an option name for case-sensitive replacing and a request
 * prefix.
 */
package com.obvelor.lisa.vse.common;

import com.obvelor.lisa.annotations.NonNls;

public interface MagicStringGeneratorConstants {
    @NonNls
    public static final String CASE_SENSITIVE_REPLACE = "caseSensitiveReplace";

    @NonNls
    public static final String MAGIC_STRING_START = "request_";
}
