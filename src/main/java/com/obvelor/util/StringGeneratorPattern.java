/*
 * Holds a name, a pattern string and a category, each of which can be changed after construction.
 * compareTo, equals and hashCode each read all three fields through StrUtil helpers, while
 * toString shows only the name.
 */
package com.obvelor.util;

import java.io.Serializable;

/**
 * A named pattern for generating strings, in a category. The built-in patterns come from the
 * registry; users keep their own in the preferences.
 */
public class StringGeneratorPattern implements Serializable, Comparable<StringGeneratorPattern> {

    private static final long serialVersionUID = 1L;

    private String name;
    private String pattern;
    private String category;

    public StringGeneratorPattern(String name, String pattern, String category) {
        this.name = name;
        this.pattern = pattern;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Patterns are ordered by category, then name, then pattern.
     */
    public int compareTo(StringGeneratorPattern o) {
        // Category decides first, so a sorted list groups patterns by category, and name and then
        // pattern only break ties.
        int c = StrUtil.safeString(category).compareTo(StrUtil.safeString(o.category));
        if (c == 0) {
            c = StrUtil.safeString(name).compareTo(StrUtil.safeString(o.name));
        }
        if (c == 0) {
            c = StrUtil.safeString(pattern).compareTo(StrUtil.safeString(o.pattern));
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringGeneratorPattern)) {
            return false;
        }
        StringGeneratorPattern p = (StringGeneratorPattern) o;
        return StrUtil.safeEquals(name, p.name) && StrUtil.safeEquals(pattern, p.pattern)
                && StrUtil.safeEquals(category, p.category);
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes as (name * 31 + pattern) * 31 + category, and int
        // overflow simply wraps around.
        return (StrUtil.safeString(name).hashCode() * 31 + StrUtil.safeString(pattern).hashCode()) * 31
                + StrUtil.safeString(category).hashCode();
    }

    @Override
    public String toString() {
        // Returns just the name, so wherever a pattern is shown as text, its category and pattern
        // string do not appear.
        return name;
    }
}
