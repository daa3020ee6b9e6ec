/*
 * Holds the settings of an XML comparison: twelve boolean switches and a list of XPaths. They are
 * bean properties that fire a PropertyChangeEvent on each effective change, and they are written
 * to and read from XML through one shared XStream instance. Each setter stores the new value
 * before firing, so a listener that reads the getter already sees it. The listener support is
 * created on first use, because it is transient and so is absent in objects that XStream has read
 * back.
 */
package com.obvelor.lisa.xml;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;

import com.thoughtworks.xstream.XStream;

/**
 * The settings of an XML comparison, as bean properties that tell their listeners of each change.
 * They travel as XML (the element {@link XMLDiffOptions#alias}, one child per setting).
 * Values compare case sensitively and every other setting is off until set.
 */
public class SimpleXMLDiffOptions extends XMLDiffOptions {

    /**
     * Shared by every instance and by fromXML; its alias and allowed types are set once in the
     * static block below, before any call can use it.
     */
    private static final XStream XSTREAM = new XStream();

    static {
        // The root element is written and read under the name held in XMLDiffOptions.alias instead
        // of the full class name.
        XSTREAM.alias(alias, SimpleXMLDiffOptions.class);
        // XStream's security rules refuse to build types that are not allowed; listing this class
        // lets fromXML create it.
        XSTREAM.allowTypes(new Class[] { SimpleXMLDiffOptions.class });
    }

    /**
     * Only this switch starts on, so values compare case sensitively until it is cleared.
     */
    private boolean caseSensitive = true;
    private boolean ignoreWhitespace;
    private boolean normalizeWhitespace;
    private boolean trimWhitespace;
    private boolean collapseWhitespace;
    private boolean ignoreNamespaces;
    private boolean ignoreNamespacePrefixes;
    private boolean ignoreAttributes;
    private boolean ignoreElementText;
    private boolean ignoreAttributeValues;
    private boolean ignoreElementOrdering;
    private boolean ignoreAttributeOrdering;
    /**
     * Never null: it starts empty and the setter turns null into an empty array, so callers can
     * loop over it without a check.
     */
    private String[] ignoredNodeXPaths = new String[0];
    /**
     * Transient, so XStream neither writes nor reads it; reach it only through changes().
     */
    private transient PropertyChangeSupport changes;

    /** @return the options held in XML made by {@link #toXML()} */
    public static SimpleXMLDiffOptions fromXML(String xml) {
        // XStream returns Object, and the cast throws ClassCastException when the XML holds
        // another allowed type.
        return (SimpleXMLDiffOptions) XSTREAM.fromXML(xml);
    }

    public String toXML() {
        return XSTREAM.toXML(this);
    }

    /**
     * Made lazily because an object rebuilt by XStream gets no value for the transient field,
     * which then stays null.
     */
    private PropertyChangeSupport changes() {
        if (changes == null) {
            changes = new PropertyChangeSupport(this);
        }
        return changes;
    }

    private void set(String name, boolean old, boolean value) {
        // PropertyChangeSupport fires only when old and new differ, so setting a switch to its
        // current value tells no listener.
        changes().firePropertyChange(name, old, value);
    }

    public void setCaseSensitive(boolean b) {
        boolean old = caseSensitive;
        caseSensitive = b;
        set("caseSensitive", old, b);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setIgnoreWhitespace(boolean b) {
        boolean old = ignoreWhitespace;
        ignoreWhitespace = b;
        set("ignoreWhitespace", old, b);
    }

    public boolean isIgnoreWhitespace() {
        return ignoreWhitespace;
    }

    public boolean isNormalizeWhitespace() {
        return normalizeWhitespace;
    }

    public void setNormalizeWhitespace(boolean b) {
        boolean old = normalizeWhitespace;
        normalizeWhitespace = b;
        set("normalizeWhitespace", old, b);
    }

    public boolean isTrimWhitespace() {
        return trimWhitespace;
    }

    public void setTrimWhitespace(boolean b) {
        boolean old = trimWhitespace;
        trimWhitespace = b;
        set("trimWhitespace", old, b);
    }

    public boolean isCollapseWhitespace() {
        return collapseWhitespace;
    }

    public void setCollapseWhitespace(boolean b) {
        boolean old = collapseWhitespace;
        collapseWhitespace = b;
        set("collapseWhitespace", old, b);
    }

    public boolean isIgnoreNamespaces() {
        return ignoreNamespaces;
    }

    public void setIgnoreNamespaces(boolean b) {
        boolean old = ignoreNamespaces;
        ignoreNamespaces = b;
        set("ignoreNamespaces", old, b);
    }

    public boolean isIgnoreNamespacePrefixes() {
        return ignoreNamespacePrefixes;
    }

    public void setIgnoreNamespacePrefixes(boolean b) {
        boolean old = ignoreNamespacePrefixes;
        ignoreNamespacePrefixes = b;
        set("ignoreNamespacePrefixes", old, b);
    }

    public void setIgnoreAttributes(boolean b) {
        boolean old = ignoreAttributes;
        ignoreAttributes = b;
        set("ignoreAttributes", old, b);
    }

    public boolean isIgnoreAttributes() {
        return ignoreAttributes;
    }

    public void setIgnoreElementText(boolean b) {
        boolean old = ignoreElementText;
        ignoreElementText = b;
        set("ignoreElementText", old, b);
    }

    public boolean isIgnoreElementText() {
        return ignoreElementText;
    }

    public boolean isIgnoreAttributeValues() {
        return ignoreAttributeValues;
    }

    public void setIgnoreAttributeValues(boolean b) {
        boolean old = ignoreAttributeValues;
        ignoreAttributeValues = b;
        set("ignoreAttributeValues", old, b);
    }

    public boolean isIgnoreElementOrdering() {
        return ignoreElementOrdering;
    }

    public void setIgnoreElementOrdering(boolean b) {
        boolean old = ignoreElementOrdering;
        ignoreElementOrdering = b;
        set("ignoreElementOrdering", old, b);
    }

    /** Kept with the other settings; a parsed document has no attribute order to compare. */
    public boolean isIgnoreAttributeOrdering() {
        return ignoreAttributeOrdering;
    }

    public void setIgnoreAttributeOrdering(boolean b) {
        boolean old = ignoreAttributeOrdering;
        ignoreAttributeOrdering = b;
        set("ignoreAttributeOrdering", old, b);
    }

    /** @return the XPaths of the nodes left out of the comparison, with all below them */
    public String[] getIgnoredNodeXPaths() {
        return ignoredNodeXPaths;
    }

    public void setIgnoredNodeXPaths(String[] xpaths) {
        String[] old = ignoredNodeXPaths;
        // null becomes an empty array; any other array is kept as passed, not copied.
        ignoredNodeXPaths = xpaths == null ? new String[0] : xpaths;
        // Arrays compare by identity here, so a new array fires even when it holds the same
        // XPaths, while passing the held array again fires nothing.
        changes().firePropertyChange("ignoredNodeXPaths", old, ignoredNodeXPaths);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes().addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes().removePropertyChangeListener(l);
    }

    public List<PropertyChangeListener> getPropertyChangeListeners() {
        // A fixed-size list over the array the support returns; adding to it registers no
        // listener.
        return Arrays.asList(changes().getPropertyChangeListeners());
    }

    /** @return the settings as their XML, on one line */
    public String toString() {
        // XStream indents its output over several lines; removing the newlines joins the elements
        // onto one line and keeps the indentation spaces between them.
        return toXML().replace("\n", "");
    }
}
