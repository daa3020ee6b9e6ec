package com.obvelor.lisa.internal.api.annotations.processors.persistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.Persistable;

/**
 * Keeps the beans gathered from annotated classes, grouped under a key per kind of bean (the bean
 * class name). A subclass says where the beans are read from.
 */
public abstract class LisaPersister {

    /**
     * Insertion order: getAllInfo returns the kinds in the order they were first added.
     */
    private final Map<String, List<Persistable>> info = new LinkedHashMap<String, List<Persistable>>();

    /**
     * Creates a persister of the given type.
     *
     * @param load whether to read the beans now
     * @param type the persister class; it needs a public no-argument constructor
     * @return the persister
     * @throws IOException when the persister cannot be made or its source cannot be read
     */
    public static <T extends LisaPersister> T getPersister(boolean load, Class<T> type) throws IOException {
        T persister;
        try {
            // Any failure, such as no no-argument constructor, an abstract type, or a throwing
            // constructor, becomes an IOException that keeps the cause.
            persister = type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException("Unable to create persister " + type.getName() + ": " + e, e);
        }
        // With load false, getAllInfo stays empty until load is called.
        if (load) {
            persister.load();
        }
        return persister;
    }

    /**
     * Reads the beans from this persister's source, adding them to those already held.
     *
     * @throws IOException when the source cannot be read
     */
    public abstract void load() throws IOException;

    /**
     * Adds a bean under its key.
     */
    protected synchronized void add(String key, Persistable bean) {
        // No merging or de-duplication: equal beans added twice are kept side by side.
        List<Persistable> list = info.get(key);
        if (list == null) {
            list = new ArrayList<Persistable>();
            info.put(key, list);
        }
        list.add(bean);
    }

    /**
     * @return a copy of every bean held, keyed by kind
     */
    public synchronized Map<String, List<Persistable>> getAllInfo() {
        // The lists are copied, so the caller's view does not change on later adds. The inner
        // lists are unmodifiable; the beans themselves are shared.
        Map<String, List<Persistable>> copy = new LinkedHashMap<String, List<Persistable>>();
        for (Map.Entry<String, List<Persistable>> e : info.entrySet()) {
            copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<Persistable>(e.getValue())));
        }
        return copy;
    }
}
