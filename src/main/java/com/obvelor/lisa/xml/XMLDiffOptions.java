/*
 * Abstract set of switches for an XML comparison. They cover case sensitivity, four whitespace
 * treatments, namespaces and prefixes, skipping attributes, attribute values or element text, and
 * tolerance of element and attribute order. A list of XPath expressions names nodes to ignore.
 * PropertyChangeListeners are registered and listed through the abstract add, remove and get
 * methods.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;

import java.beans.PropertyChangeListener;
import java.util.List;

public abstract class XMLDiffOptions
        implements Cloneable {
    @NonNls
    public static final String alias = "xmlDiffOptions";

    /**
     * Covariant override of Object.clone that returns the shallow field-by-field copy already
     * typed as XMLDiffOptions, so callers need no cast.
     */
    public XMLDiffOptions clone() throws CloneNotSupportedException {
        return (XMLDiffOptions) super.clone();
    }

    public abstract void setCaseSensitive(boolean caseSensitive);

    public abstract boolean isCaseSensitive();

    public abstract void setIgnoreWhitespace(boolean ignoreWhitespace);

    public abstract boolean isIgnoreWhitespace();

    public abstract boolean isNormalizeWhitespace();

    public abstract void setNormalizeWhitespace(boolean normalizeWhitespace);

    public abstract boolean isTrimWhitespace();

    public abstract void setTrimWhitespace(boolean trimWhitespace);

    public abstract boolean isCollapseWhitespace();

    public abstract void setCollapseWhitespace(boolean collapseWhitespace);

    public abstract boolean isIgnoreNamespaces();

    public abstract void setIgnoreNamespaces(boolean ignoreNamespaces);

    public abstract boolean isIgnoreNamespacePrefixes();

    public abstract void setIgnoreNamespacePrefixes(boolean ignoreNamespacePrefixes);

    public abstract void setIgnoreAttributes(boolean ignoreAttributes);

    public abstract boolean isIgnoreAttributes();

    public abstract void setIgnoreElementText(boolean ignoreElementText);

    public abstract boolean isIgnoreElementText();

    public abstract boolean isIgnoreAttributeValues();

    public abstract void setIgnoreAttributeValues(boolean ignoreAttributeValues);

    public abstract boolean isIgnoreElementOrdering();

    public abstract void setIgnoreElementOrdering(boolean ignoreElementOrdering);

    public abstract boolean isIgnoreAttributeOrdering();

    public abstract void setIgnoreAttributeOrdering(boolean ignoreAttributeOrdering);

    public abstract String[] getIgnoredNodeXPaths();

    public abstract void setIgnoredNodeXPaths(String[] xpaths);

    public abstract void addPropertyChangeListener(PropertyChangeListener listener);

    public abstract void removePropertyChangeListener(PropertyChangeListener listener);

    public abstract List<PropertyChangeListener> getPropertyChangeListeners();

    /**
     * Redeclared abstract so every concrete subclass must supply its own text instead of Object's
     * default.
     */
    public abstract String toString();
}
