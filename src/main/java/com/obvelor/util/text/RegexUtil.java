package com.obvelor.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers. Compiled patterns are cached, since the same expressions are used
 * again and again while tests run.
 */
public final class RegexUtil {

    private static final int MAX_CACHED = 1000;

    private static final Map<String, Pattern> CACHE = new ConcurrentHashMap<String, Pattern>();

    private RegexUtil() {
    }

    public static Pattern getPattern(String regex) {
        return getPattern(regex, 0);
    }

    /**
     * @return the compiled pattern, from the cache when it was compiled before
     * @throws java.util.regex.PatternSyntaxException if the expression is not valid
     */
    public static Pattern getPattern(String regex, int flags) {
        // Flags are part of the key, so one expression compiled with different flags is cached
        // once per flag set. For example, the key is "2:abc" for flags 2.
        String key = flags + ":" + regex;
        Pattern p = CACHE.get(key);
        if (p == null) {
            p = Pattern.compile(regex, flags);
            // A full cache is dropped all at once rather than one entry at a time. Concurrent
            // callers can still push the size a little past MAX_CACHED between the check and the
            // put.
            if (CACHE.size() >= MAX_CACHED) {
                CACHE.clear();
            }
            CACHE.put(key, p);
        }
        return p;
    }

    /**
     * @return text with every match of regex replaced
     */
    public static String replaceAll(String regex, String replacement, String text) {
        if (text == null) {
            return null;
        }
        // The replacement follows Matcher.replaceAll rules, so '$' and '\' in it are group
        // references and escapes.
        return getPattern(regex).matcher(text).replaceAll(replacement);
    }

    /**
     * @return true when the whole text matches regex
     */
    public static boolean isMatch(String regex, String text) {
        if (text == null) {
            return false;
        }
        return getPattern(regex).matcher(text).matches();
    }

    /**
     * @return every match of regex in the text, in order
     */
    public static MatchResult[] getMatchResults(String regex, String text) {
        List<MatchResult> results = new ArrayList<MatchResult>();
        if (text != null) {
            Matcher m = getPattern(regex).matcher(text);
            while (m.find()) {
                // toMatchResult takes a snapshot, so each result stays valid after the matcher
                // moves on to the next find.
                results.add(m.toMatchResult());
            }
        }
        return results.toArray(new MatchResult[results.size()]);
    }
}
