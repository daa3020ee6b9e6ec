package com.obvelor.lisa.app;

import com.obvelor.lisa.gui.menu.MenuMeta;
import com.obvelor.lisa.gui.menu.action.CommandAction;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Base of the modules: keeps the key and bundle and registers the bundle with {@link Resources}.
 * A module that adds menu items or command actions overrides the matching method; the base adds
 * none.
 */
public abstract class AbstractModule implements Module {

    private final String key;
    private final String bundle;

    protected AbstractModule(String key, String bundle) {
        this.key = key;
        this.bundle = bundle;
        // Registering here lets Resources find the bundle by key. Without it, lookup falls back to
        // the @Module annotation, or treats the key as the bundle name.
        Resources.registerBundle(key, bundle);
    }

    public String getKey() {
        return key;
    }

    public List<MenuMeta> getMenuItems() {
        return Collections.emptyList();
    }

    public List<MenuMeta> getProjectTreeMenuItems(File file) {
        return Collections.emptyList();
    }

    public List<CommandAction> getCommandActions() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // Used only for display and logging, e.g. "com.x.CoreModule
        // [com.obvelor.lisa.resources.core]".
        return key + " [" + bundle + "]";
    }
}
