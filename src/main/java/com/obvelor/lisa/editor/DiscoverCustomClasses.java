package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scans the classpath for extension property files and records the node categories,
 * class-to-category mappings and system properties they declare. State is held in static maps and
 * is not synchronized.
 */
public class DiscoverCustomClasses {

    protected static Log cat = LogFactory.getLog(DiscoverCustomClasses.class.getName());
    protected static boolean debug = cat.isDebugEnabled();

    @NonNls
    private static final String LEK_EXTENSION = ".lisaextensions";

    // customCategories contain a map of category name to a map of properties
    private static Map<String, Map<?, ?>> customCategories = new HashMap<>();

    // This map assigns all custom classes to a category (either standard or
    // custom)
    private static Map<String, String> classToCustomCategory = new HashMap<>();

    // S T A T I C I N I T
    /**
     * Search through the classpath for additional classes to be added to the
     * palette. This is designed to hook custom classes into LISA as dynamic
     * plug-ins.
     */
    static void findDynamicExtensions() {
        // find all files in jars that contains an extensions list
        ClasspathFilter filter = new ClasspathFilter(null, LEK_EXTENSION, null, null, false,
                PackageBrowser.getDefaultInstance());
        // Each name returned is a classpath resource ending in the extensions suffix; the files
        // are processed in list order, so a later file can override plain system properties set by
        // an earlier one.
        List<String> list = filter.makeList(true);
        for (String extensionsFile : list) {
            processDynamicExtensions(extensionsFile);
        }
    }

    /**
     * Returns the whole property map of the extensions file that declared this category, or null
     * if no file declared it.
     */
    public static Map getCustomCategoryProperties(String category) {
        return customCategories.get(category);
    }

    /**
     * Returns null for classes that no extensions file assigned to a known or custom category.
     */
    public static String categoryNameForCustomClass(String customClass) {
        return classToCustomCategory.get(customClass);
    }

    @SuppressWarnings("unchecked")
    private static void processDynamicExtensions(String file) {
        if (debug) {
            cat.debug("processDynamicExtensions() - Loading extensions from file: " + file);
        }

        // Built-in categories; a key matching one of these or a custom category assigns its listed
        // classes to that category.
        List<String> knownCategories = Arrays.asList(Intersections.getNodeCategories());

        Map<?, ?> props;
        try {
            // read in the properties from each file
            props = StreamHelp.readPropertiesFile(file).getAllKeyValuePairs();
            if (debug) {
                cat.debug("processDynamicExtensions() - Read these properties from the file: " + props);
            }
        } catch (IOException e) {
            cat.error("Unexpected error reading LISA extensions file: " + file + " due to error: " + e.getMessage(), e);
            // An unreadable file is logged and skipped, so the remaining extension files are still
            // processed.
            return;
        }

        // collect up any custom categories
        String nodeCategories = (String) props.get("nodeCategories");

        if (debug) {
            cat.debug("processDynamicExtensions() - nodeCategories=" + nodeCategories);
        }

        // Custom categories are registered before the entry loop so that keys in this same file
        // naming them are recognised as categories.
        if (nodeCategories != null) {
            if (debug) {
                cat.debug("The extension defines a custom category named: '" + nodeCategories + "'");
            }
            // now add these custom categories to the global list
            addToCat("nodeCategories", nodeCategories);

            // One line in the extensions file can contain a comma-separated
            // list of node categories - split them up so they are useable.
            StringTokenizer st = new StringTokenizer(nodeCategories, ",");
            // Tokens are split on commas and trimmed, so "A, B" registers "B".
            while (st.hasMoreTokens()) {
                // now add to the list
                customCategories.put(st.nextToken().trim(), props);
            }
        }

        // now iterate over all loaded properties
        Iterator<?> ei = props.entrySet().iterator();
        // Collects every step class named under "nodes"; it is filled here but never read in this
        // method.
        List<String> reverseMappingList = new ArrayList<>();
        while (ei.hasNext()) {
            Map.Entry<?, ?> me = (Map.Entry<?, ?>) ei.next();

            if (debug) {
                cat.debug("processDynamicExtensions() - Map.entry=" + me);
            }

            // Null keys or values are turned into strings by safeString so the comparisons below
            // cannot throw.
            String key = StrUtil.safeString(me.getKey());
            String value = StrUtil.safeString(me.getValue());

            // now see if the entry is special
            if (key.equals("asserts")) {
                addToCat("asserts", value);
            } else if (key.equals("nodes")) {
                if (debug) {
                    cat.debug("processDynamicExtensions() - Adding new step: " + value);
                }

                addToCat("nodes", value);
                // Step lists may be separated by spaces, commas or both.
                StringTokenizer st = new StringTokenizer(value, " ,");
                while (st.hasMoreTokens()) {
                    reverseMappingList.add(st.nextToken());
                }

            } else if (key.equals("filters")) {
                addToCat("filters", value);
            } else if (key.equals("companions")) {
                addToCat("companions", value);
            } else if (key.equals("datasets")) {
                addToCat("datasets", value);
            } else if (key.equals("jasper.single.report")) {
                addToCat("jasper.single.report", value);
            } else if (key.equals("jasper.multi.report")) {
                addToCat("jasper.multi.report", value);
            } else if (key.equals("reportGenerators")) {
                addToCat("reportGenerators", value);
            } else if (key.equals("vseProtocols")) {
                addToCat("vseProtocols", value);
            } else if (key.equals("tcpProtocolDelimiters")) {
                addToCat("tcpProtocolDelimiters", value);
            } else if (key.equals("nodeCategories")) {
                // we have already processed this - do nothing
            } else {

                // Any key that is not a known list name is copied as-is into the system
                // properties, overwriting an earlier value.
                System.setProperty(key, value);

                if (knownCategories.contains(key) || customCategories.containsKey(key)) {
                    if (debug) {
                        cat.debug("Found category: " + key);
                    }

                    StringTokenizer st = new StringTokenizer(value, " ,");
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        if (debug) {
                            cat.debug("Assigning class " + token + " to category " + key);
                        }
                        // A class listed under two categories keeps the last one seen; entry order
                        // in the property map decides which.
                        classToCustomCategory.put(token, key);
                    }
                }
            }
        }
    }

    /**
     * Appends to the system property instead of replacing it, so several extension files can
     * contribute. For example, "a" then "b" gives "a,b".
     */
    private static void addToCat(String category, String value) {
        String ev = System.getProperty(category);
        if (ev == null) {
            System.setProperty(category, value);
        } else {
            System.setProperty(category, ev + "," + value);
        }
    }

    /**
     * Instantiates each class by its no-arg constructor to read its type name. Classes that fail
     * to load, construct or cast are logged and left out rather than aborting the list.
     */
    public static ParameterList classNameTypeName(String[] classNames) {
        ParameterList l = new ParameterList();
        for (int i = 0; i < classNames.length; i++) {
            String className = classNames[i];
            try {
                Class<?> c = Environment.getClassLoader().loadClass(className);
                NamedType nt = (NamedType) c.newInstance();
                l.addParameter(new Parameter(className, nt.getTypeName()));
            } catch (Throwable ex) {
                cat.warn(
                        ModuleLegacy.resources.get("editor.discover.badreadtypeinfo", new String[0]) + " " + className,
                        ex);
            }
        }
        // Sorted by type name so the list reads in display order, not input order.
        l.sortOnValues();
        return l;
    }
    /**
     * Returns null when no preference is stored under the key, so a caller can tell "not cached"
     * apart from an empty list.
     */
    static ParameterList getFromCache(String key) {
        String s = (String) LisaPrefs.getPersistentPref(key);
        if (s == null)
            return null;
        return new ParameterList(s);
    }

}
