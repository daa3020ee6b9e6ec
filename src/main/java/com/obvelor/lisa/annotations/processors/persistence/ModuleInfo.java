package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

/**
 * The information of a {@link Module} annotation: the module key, its bundle and the keys of the
 * modules it depends on.
 */
public class ModuleInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String key;
    private String bundle;
    private String[] depends;

    public ModuleInfo(Class<?> annotated) {
        super(annotated.getName());
        Module m = annotated.getAnnotation(Module.class);
        // Without @Module this throws, so key, bundle and depends are set on every instance that
        // gets made.
        if (m == null) {
            throw new IllegalArgumentException(annotated.getName() + " is not annotated with @Module");
        }
        this.key = m.key();
        this.bundle = m.bundle();
        // depends is never null: an omitted element gives an empty array.
        this.depends = m.depends();
    }

    public String getKey() {
        return key;
    }

    public String[] getDepends() {
        return depends;
    }
}
