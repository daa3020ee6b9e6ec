package com.obvelor.lisa.app;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.resources.ResourceLoader;

import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The messages and icons of the modules. Each module names its resource bundle (e.g.
 * com.obvelor.lisa.resources.core); a module key maps to its bundle through the module's
 * {@link Module} annotation, or through {@link #registerBundle(String, String)} when the module is
 * made. A key that the bundle lacks gives the key itself. Values are formatted with
 * {@link MessageFormat} when arguments are given. Icons are bundle values naming an image resource.
 * <p>
 * A qualified key is MODULE_KEY#key; text without '#' is returned as it stands.
 */
public class Resources {
    private static final Log log = LogFactory.getLog(Resources.class);

    /**
     * Only the first occurrence splits a qualified key, so the key part may itself contain '#'.
     */
    @NonNls public static final char MODULE_SEPARATOR = '#';

    /** module key to bundle base name */
    private static final Map<String, String> bundleNames = new ConcurrentHashMap<String, String>();
    /** module key to loaded bundle */
    private static final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<String, ResourceBundle>();
    /** module keys whose bundle was looked for and not found */
    private static final Map<String, Boolean> missing = new ConcurrentHashMap<String, Boolean>();

    /**
     * Guarded by the class lock through getMissingIcon.
     */
    private static ImageIcon missingIcon;

    private Resources() {
    }

    /**
     * Records the bundle of a module.
     */
    public static void registerBundle(String moduleKey, String bundle) {
        // Nulls are skipped because ConcurrentHashMap rejects null keys and values. A bundle
        // already cached in bundles, or marked missing, is not reloaded by a later registration.
        if (moduleKey != null && bundle != null) {
            bundleNames.put(moduleKey, bundle);
        }
    }

    private static String findBundleName(String moduleKey) {
        String name = bundleNames.get(moduleKey);
        if (name != null) {
            return name;
        }
        // the module key is the module class name; its annotation names the bundle
        try {
            // initialize is false, so the module class's static initializers don't run just to
            // read its annotation.
            Class<?> c = Class.forName(moduleKey, false, Resources.class.getClassLoader());
            Module m = c.getAnnotation(Module.class);
            if (m != null) {
                name = m.bundle();
            }
        } catch (ClassNotFoundException | LinkageError e) {
            log.debug("No module class " + moduleKey + ": " + e);
        }
        if (name == null) {
            // a key that is no module class is taken as the bundle name itself
            name = moduleKey;
        }
        bundleNames.put(moduleKey, name);
        return name;
    }

    /**
     * @return the bundle of the module, or null when it has none
     */
    public static ResourceBundle getBundle(String moduleKey) {
        // Required, because ConcurrentHashMap.get(null) throws NullPointerException.
        if (moduleKey == null) {
            return null;
        }
        ResourceBundle rb = bundles.get(moduleKey);
        // A module marked missing returns null at once, so the failed load and its warning are not
        // repeated on every lookup.
        if (rb != null || missing.containsKey(moduleKey)) {
            return rb;
        }
        String name = findBundleName(moduleKey);
        try {
            // The default locale is read only at first load. The bundle is then cached per module
            // key, so a later locale change has no effect.
            rb = ResourceBundle.getBundle(name, java.util.Locale.getDefault(), Resources.class.getClassLoader());
            bundles.put(moduleKey, rb);
        } catch (MissingResourceException e) {
            log.warn("No resource bundle " + name + " for module " + moduleKey);
            missing.put(moduleKey, Boolean.TRUE);
        }
        return rb;
    }

    /**
     * @return the text of the key in the module's bundle, formatted with the arguments when there
     *         are any; the key itself when the bundle lacks it
     */
    public static String get(String moduleKey, String key, Object... args) {
        // A null key gives null, not the key.
        if (key == null) {
            return null;
        }
        String value = null;
        ResourceBundle rb = getBundle(moduleKey);
        if (rb != null) {
            try {
                value = rb.getString(key);
            } catch (MissingResourceException e) {
                value = null;
            }
        }
        // A missing bundle or key shows up as the key itself, never as null.
        if (value == null) {
            return key;
        }
        // Without arguments the value is returned raw, so quotes and braces stay as written. With
        // arguments, MessageFormat treats a single quote as an escape: "It''s {0}" with "done"
        // gives "It's done".
        if (args == null || args.length == 0) {
            return value;
        }
        try {
            return MessageFormat.format(value, args);
        } catch (IllegalArgumentException e) {
            log.warn("Bad message pattern for " + key + ": " + value);
            return value;
        }
    }

    /**
     * @param qualified MODULE_KEY#key, or plain text
     * @return the text of the key, or the argument as it stands when it names no module
     */
    public static String get(String qualified) {
        if (qualified == null) {
            return null;
        }
        int i = qualified.indexOf(MODULE_SEPARATOR);
        // -1 (no '#') and 0 (leading '#') both mean plain text: "#abc" stays "#abc", while
        // "core#title" looks up "title" in module "core".
        if (i <= 0) {
            return qualified;
        }
        return get(qualified.substring(0, i), qualified.substring(i + 1));
    }

    /**
     * @return the values of the keys prefix0, prefix1, ... (or starting at 1), in order, up to the
     *         first number missing; when the keys are not numbered, every key with the prefix in
     *         key order
     */
    public static String[] getAll(String moduleKey, String prefix) {
        List<String> result = new ArrayList<String>();
        ResourceBundle rb = getBundle(moduleKey);
        if (rb == null) {
            return new String[0];
        }
        // Numbering starts at 0 when prefix0 exists, otherwise at 1. With item1, item2 and item4,
        // only item1 and item2 are returned, because 3 is missing.
        int n = rb.containsKey(prefix + "0") ? 0 : 1;
        while (rb.containsKey(prefix + n)) {
            result.add(rb.getString(prefix + n));
            n++;
        }
        // The unnumbered fallback runs only when no numbered key was found. It sorts by
        // String.compareTo, so "item10" comes before "item2".
        if (result.isEmpty()) {
            List<String> keys = new ArrayList<String>();
            for (Enumeration<String> e = rb.getKeys(); e.hasMoreElements();) {
                String k = e.nextElement();
                if (k.startsWith(prefix)) {
                    keys.add(k);
                }
            }
            Collections.sort(keys, new Comparator<String>() {
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }
            });
            for (String k : keys) {
                result.add(rb.getString(k));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Loads the icon a key names. Icons are only loaded in the graphical user interface; elsewhere
     * this gives null.
     *
     * @param moduleKey the module whose bundle holds the key
     * @param key       the key whose value is the image resource path
     */
    public static ImageIcon getIcon(String moduleKey, String key, Object... args) {
        if (!LicenseHelper.isGUI()) {
            return null;
        }
        String path = get(moduleKey, key, args);
        return ResourceLoader.loadIcon(path);
    }

    /**
     * @param qualified MODULE_KEY#key, or an image resource path
     */
    public static ImageIcon getIcon(String qualified) {
        // This is checked before the GUI test, so an empty reference yields the blank icon even
        // where the other icon lookups give null.
        if (qualified == null || qualified.length() == 0) {
            return getMissingIcon();
        }
        if (!LicenseHelper.isGUI()) {
            return null;
        }
        // get returns a path without '#' unchanged, so a plain resource path goes straight to the
        // loader.
        return ResourceLoader.loadIcon(get(qualified));
    }

    /**
     * @return the blank icon shown where an image is missing
     */
    public static synchronized ImageIcon getMissingIcon() {
        if (missingIcon == null) {
            // A new TYPE_INT_ARGB image has all pixels zero, i.e. fully transparent.
            missingIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
        return missingIcon;
    }

    /**
     * The resources of one module, as each module class holds them:
     * <code>public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);</code>
     */
    public static class Wrapper {
        private final String moduleKey;

        /**
         * Only the key is kept. The bundle is resolved on first use, so making a Wrapper in a
         * static field loads nothing.
         */
        public Wrapper(String moduleKey) {
            this.moduleKey = moduleKey;
        }

        public String getModuleKey() {
            return moduleKey;
        }

        /**
         * @return the text of the key, formatted with the arguments when there are any; the key
         *         itself when the bundle lacks it
         */
        public String get(String key, Object... args) {
            return Resources.get(moduleKey, key, args);
        }

        /**
         * @return the values of the numbered keys starting with the prefix
         */
        public String[] getAll(String prefix) {
            return Resources.getAll(moduleKey, prefix);
        }

        /**
         * @return the icon whose image path the key holds (null outside the graphical user
         *         interface)
         */
        public ImageIcon getIcon(String key, Object... args) {
            return Resources.getIcon(moduleKey, key, args);
        }

        @Override
        public String toString() {
            return "Resources[" + moduleKey + "]";
        }
    }
}
