package com.obvelor.util.tagging;

/**
 * Rules for tags, such as the group tag of a virtual service.
 */
public final class TaggingUtils {

    private TaggingUtils() {
    }

    /**
     * @return true when the tag is one or more letters, digits, '_', '-' or '.'
     */
    public static boolean isValid(String tag) {
        if (tag == null || tag.length() == 0) {
            return false;
        }
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            // Spaces and other punctuation make the tag invalid.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
