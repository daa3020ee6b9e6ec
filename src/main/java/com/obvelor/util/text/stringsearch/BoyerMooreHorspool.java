package com.obvelor.util.text.stringsearch;

/**
 * Boyer-Moore-Horspool search of a pattern in a text.
 */
public class BoyerMooreHorspool {

    /** The shared instance; the search keeps no state. */
    public static final BoyerMooreHorspool INSTANCE = new BoyerMooreHorspool();

    /**
     * @param text  the text to search
     * @param from  the index in the text to start at
     * @param pattern the text to find
     * @return the index of the first occurrence at or after from, or -1
     */
    public int searchString(String text, int from, String pattern) {
        int n = text.length();
        int m = pattern.length();
        if (from < 0) {
            from = 0;
        }
        // An empty pattern matches at from, as String.indexOf does. A from past the end gives -1.
        if (m == 0) {
            return from <= n ? from : -1;
        }
        java.util.Map<Character, Integer> shift = new java.util.HashMap<Character, Integer>();
        // The last pattern character is left out, so every shift is at least 1, and a later
        // occurrence overwrites an earlier one. For example, "abcab" gives a = 1, b = 3, c = 2.
        for (int i = 0; i < m - 1; i++) {
            shift.put(Character.valueOf(pattern.charAt(i)), Integer.valueOf(m - 1 - i));
        }
        int pos = from;
        while (pos + m <= n) {
            int j = m - 1;
            while (j >= 0 && text.charAt(pos + j) == pattern.charAt(j)) {
                j--;
            }
            if (j < 0) {
                return pos;
            }
            Integer s = shift.get(Character.valueOf(text.charAt(pos + m - 1)));
            // A text character that is not in the table moves the window past it by the whole
            // pattern length.
            pos += s == null ? m : s.intValue();
        }
        return -1;
    }
}
