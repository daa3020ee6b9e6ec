package com.obvelor.util.l10n;

import java.text.Normalizer;

/**
 * Pseudo-localized resources mark each text with brackets and accented letters, so that text not
 * taken from resources stands out. Texts that must stay machine readable (file names, date
 * patterns) are turned back with undoPseudoL10N.
 */
public final class L10NUtils {

    private L10NUtils() {
    }

    /**
     * @return the text without the enclosing brackets and with accented letters made plain;
     * unmarked text comes back unchanged
     */
    public static String undoPseudoL10N(String s) {
        if (s == null) {
            return null;
        }
        String t = s;
        // Brackets are removed only when both ends are present, so "[abc" keeps its bracket and a
        // text shorter than two characters is never cut.
        if (t.length() >= 2 && t.charAt(0) == '[' && t.charAt(t.length() - 1) == ']') {
            t = t.substring(1, t.length() - 1);
        }
        // NFD splits an accented letter into its base letter and a combining mark, so dropping the
        // marks turns "é" into "e".
        String nfd = Normalizer.normalize(t, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(nfd.length());
        for (int i = 0; i < nfd.length(); i++) {
            char c = nfd.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
