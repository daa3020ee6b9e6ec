package com.obvelor.util;

/**
 * Multipart MIME (multipart/form-data) post constants.
 */
public final class MultipartMIME {

    /**
     * The value shown for a post parameter whose content is a file part; the part itself is built
     * from the parameter's type attributes.
     */
    public static final String DEFAULT_PARAM_VALUE = "[multipart file content]";

    private MultipartMIME() {
    }
}
