package com.obvelor.lisa.common;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Element;

/**
 * An configuration object for {@link ILisaComponent}s with methods for getting the parsed and dirty state of the configured values.
 *
 * @see ILisaComponent
 */
@SuppressWarnings({"ThisEscapedInObjectConstruction"})
public abstract class LisaComponentConfig {

    // Each key maps to one entry holding its raw text, the last parsed text and a flag saying
    // whether it must be parsed again.
    private Map<String, Entry> entries = new HashMap<String, Entry>();
    // Shared by all access to the entries; a write lock is needed even for parsed reads, because
    // they update the cache.
    private final ReadWriteLock entryLock = new ReentrantReadWriteLock();


    /**
     * Sets the value of the unparsed value for the specified key.
     *
     * @param key   the entry key
     * @param value the entry value
     */
    protected void putUnparsed(String key, String value) {
        entryLock.writeLock().lock();
        try {
            // Keeps an existing entry so its last parsed value is preserved; the dirty flag forces
            // it to be parsed again before that value is returned.
            Entry e = entries.containsKey(key) ? entries.get(key) : new Entry();
            e.unparsed = value;
            e.dirty = true;
            entries.put(key, e);
        } finally {
            entryLock.writeLock().unlock();
        }
    }

    /**
     * Returns the unparsed value associated with the given key.
     *
     * @param key the entry key
     * @return the entry value or {@code null} if the key does not exist
     */
    protected String getUnparsed(String key) {
        entryLock.readLock().lock();
        try {
            return entries.containsKey(key) ? entries.get(key).unparsed : null;
        } finally {
            entryLock.readLock().unlock();
        }
    }

    /**
     * Indicates whether or not the value for the specified key has changed since it was last parsed.
     *
     * @param key the entry key
     * @return {@code true} if the value still needs to be parsed
     */
    protected boolean isDirty(String key) {
        entryLock.readLock().lock();
        try {
            // A missing key counts as not dirty.
            return entries.containsKey(key) && entries.get(key).dirty;
        } finally {
            entryLock.readLock().unlock();
        }
    }

    /**
     * Returns the parsed value associated with the given key.
     * Returns the parsed value, if the field is not {@link #isDirty(String) dirty},
     * otherwise parses {@link #getUnparsed(String) the unparsed value} and caches the
     * result before returning.
     *
     * @param key      the entry key
     * @param testExec the test execution context for parsing
     * @return the entry value or {@code null} if the key does not exist
     */
    protected String getParsed(String key, TestExec testExec) {
        // Checked before taking the lock, so a null context fails with a localized message and no
        // entry is changed.
        Preconditions.checkNotNull(testExec, ModuleCore.resources.get("common.LisaComponentConfig.ERROR.NoTestExec"));
        String parsed;
        entryLock.writeLock().lock();
        try {
            if (!entries.containsKey(key)) {
                return null;
            }
            Entry e = entries.get(key);
            if (e.dirty) {
                // Parsing happens inside the write lock, so concurrent callers never parse the
                // same dirty entry twice or see a half-updated entry.
                e.parsed = parsed = testExec.parseInState(e.unparsed);
                e.dirty = false;
            } else {
                parsed = e.parsed;
            }
        } finally {
            entryLock.writeLock().unlock();
        }
        return parsed;
    }

    /**
     * Returns the parsed value associated with the given key
     * converted into a {@link StrUtil#safeBooleanValue boolean}.
     * If the key does not exist or cannot be parsed, returns {@code false}.
     * Returns the parsed value, if the field is not {@link #isDirty(String) dirty},
     * otherwise parses {@link #getUnparsed(String) the unparsed value} and caches the
     * result before returning.
     *
     * @param key      the entry key
     * @param testExec the test execution context for parsing
     * @return the entry value converted to a {@code boolean}
     */
    protected boolean getParsedBoolean(String key, TestExec testExec) {
        return getParsedBoolean(key, false, testExec);
    }

    /**
     * Returns the parsed value associated with the given key
     * converted into a {@link StrUtil#safeBooleanValue boolean}.
     * If the key does not exist or cannot be parsed, returns the given default value.
     * Returns the parsed value, if the field is not {@link #isDirty(String) dirty},
     * otherwise parses {@link #getUnparsed(String) the unparsed value} and caches the
     * result before returning.
     *
     * @param key      the entry key
     * @param def      the default value
     * @param testExec the test execution context for parsing
     * @return the entry value converted to a {@code boolean}
     */
    protected boolean getParsedBoolean(String key, boolean def, TestExec testExec) {
        // A missing key gives a null parsed value, which the conversion turns into the supplied
        // default.
        return StrUtil.safeBooleanValue(getParsed(key, testExec), def);
    }

    public String toString() {
        //toString() might have to use getParsed(...) if it had an instance of Testexec
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        entryLock.readLock().lock();
        try {
            // Shows both raw and cached parsed text per key; dirty state is not included.
            for (String key : entries.keySet()) {
                helper.add(key, entries.get(key));
            }
        } finally {
            entryLock.readLock().unlock();
        }

        return helper.toString();
    }

    /**
     * Initializes this component configuration from the given XML
     * element.  The element should have had the results returned
     * by {@link #writeSubXML(java.io.PrintWriter)} written to it
     *
     * @param element the element
     * @see #writeSubXML(java.io.PrintWriter)
     */
    @NonNls
    public void initialize(Element element) {
        // Only keys that already exist are read back; elements for other keys are ignored. Each
        // key is read from a child element named key followed by "Unparsed", for example
        // "timeoutUnparsed", matching what writeSubXML emits.
        entryLock.writeLock().lock();
        try {
            for (String key : entries.keySet()) {
                // Calls putUnparsed, which takes the write lock again; this works because the lock
                // is reentrant for the same thread. A missing child element is stored as whatever
                // the XML helper returns for it, and the entry is marked dirty.
                putUnparsed(key, XMLUtils.findChildGetItsText(element, key + "Unparsed"));
            }
        } finally {
            entryLock.writeLock().unlock();
        }
    }

    /**
     * Streams the XML elements representing the current configuration.
     *
     * @param out a print writer
     * @see #initialize(org.w3c.dom.Element)
     */
    @NonNls
    public void writeSubXML(PrintWriter out) {
        entryLock.readLock().lock();
        try {
            for (String key : entries.keySet()) {
                // getUnparsed takes the read lock again, which the reentrant lock allows while it
                // is already held.
                XMLUtils.streamTagAndChild(out, key + "Unparsed", getUnparsed(key));
            }
        } finally {
            entryLock.readLock().unlock();
        }
    }

    /**
     * Copies all of the unparsed values from the given config into this one.
     *
     * @param config    the source config
     * @param overwrite if {@code true}, will overwrite any existing unparsed
     *                  values; if {@code false}, will only fill in missing values
     */
    public void copyUnparsedValuesFrom(LisaComponentConfig config, boolean overwrite) {
        // Reads the source map without taking the source's lock.
        final Map<String, Entry> newEntries = config.entries;

        entryLock.writeLock().lock();
        try {
            for (Map.Entry<String, Entry> entry : newEntries.entrySet()) {
                if (entries.containsKey(entry.getKey()) && overwrite) {
                    // The source's Entry objects are copied, so later changes through either
                    // config are not visible in the other.
                    entries.put(entry.getKey(), copyEntry(entry.getValue()));
                    // Marks the copied entry dirty so the copied raw text is parsed again before
                    // use.
                    entries.get(entry.getKey()).dirty = true;
                } else if (!entries.containsKey(entry.getKey())) {
                    entries.put(entry.getKey(), copyEntry(entry.getValue()));
                }
            }
        } finally {
            entryLock.writeLock().unlock();
        }
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LisaComponentConfig)) return false;

        LisaComponentConfig that = (LisaComponentConfig) o;

        // Equality compares keys and raw text only; parsed values and dirty flags do not affect
        // it.
        return entries.equals(that.entries);
    }

    public int hashCode() {
        return entries.hashCode();
    }

    private static Entry copyEntry(Entry source) {
        Entry copy = new Entry();
        copy.unparsed = source.unparsed;
        copy.parsed = source.parsed;
        copy.dirty = source.dirty;
        return copy;
    }


    private static class Entry {
        public String unparsed;
        public String parsed;
        public boolean dirty;

        public String toString() {
            Objects.ToStringHelper helper = Objects.toStringHelper(this);
            helper.add("unparsed", unparsed);
            helper.add("parsed", parsed);
            return helper.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Entry entry = (Entry) o;

            // Only the raw text takes part, so two entries with the same input are equal whatever
            // their cached parsed state.
            return unparsed != null ? unparsed.equals(entry.unparsed) : entry.unparsed == null;
        }

        @Override
        public int hashCode() {
            int result = unparsed != null ? unparsed.hashCode() : 0;
            return result;
        }
    }
}
