package com.obvelor.lisa.app.helpers;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the implementation of a {@link ModuleHelper} interface. Implementations are registered as
 * services: a file META-INF/services/&lt;helper interface name&gt; names the implementing class.
 * One instance per helper type is made and kept.
 */
public final class ModuleUtils {
    private static final Log log = LogFactory.getLog(ModuleUtils.class);

    private static final Map<Class<?>, ModuleHelper> helpers = new ConcurrentHashMap<Class<?>, ModuleHelper>();

    private ModuleUtils() {
    }

    /**
     * @param type the helper interface
     * @return its implementation, or null when no module provides one
     */
    public static <T extends ModuleHelper> T getModuleHelper(Class<T> type) {
        ModuleHelper h = helpers.get(type);
        if (h == null) {
            h = find(type);
            // A missing helper is not cached, so every call for it searches the services again.
            if (h == null) {
                return null;
            }
            // putIfAbsent keeps a single instance when threads race. The loser's freshly made
            // helper is dropped, and it returns the winner's.
            ModuleHelper prev = ((ConcurrentHashMap<Class<?>, ModuleHelper>) helpers).putIfAbsent(type, h);
            if (prev != null) {
                h = prev;
            }
        }
        return type.cast(h);
    }

    private static <T extends ModuleHelper> T find(Class<T> type) {
        // The helper interface's class loader is used, so the implementation and its services file
        // must be visible from it.
        ClassLoader cl = type.getClassLoader();
        try {
            Iterator<T> it = ServiceLoader.load(type, cl).iterator();
            // Only the first provider found is used; any others are ignored.
            if (it.hasNext()) {
                return it.next();
            }
        } catch (ServiceConfigurationError e) {
            log.error("Unable to make the module helper for " + type.getName() + ": " + e.getMessage(), e);
            return null;
        }
        log.debug("No module provides " + type.getName());
        return null;
    }
}
