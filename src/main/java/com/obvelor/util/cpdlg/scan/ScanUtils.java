package com.obvelor.util.cpdlg.scan;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the jars and folders that make up the class path.
 */
public final class ScanUtils {

    private ScanUtils() {
    }

    /**
     * The entries of the boot class path (none on VMs that have no boot class path property).
     */
    public static String[] getBootClassPath() {
        // split gives an empty array when the property is not set.
        return split(System.getProperty("sun.boot.class.path"));
    }

    /**
     * The entries of the application class path, then the jars and folders of the context class
     * loader and its parents, without repeats.
     */
    public static String[] getClassPath() {
        // The LinkedHashSet drops repeats and keeps the order of first sight, so java.class.path
        // entries come before those of the class loaders.
        Set<String> paths = new LinkedHashSet<String>();
        for (String s : split(System.getProperty("java.class.path")))
            paths.add(s);
        for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
            // Other loaders expose no URLs. They are skipped, but their parents are still walked.
            if (!(cl instanceof URLClassLoader))
                continue;
            for (URL u : ((URLClassLoader) cl).getURLs()) {
                // Only file URLs name local jars and folders.
                if (!"file".equals(u.getProtocol()))
                    continue;
                try {
                    // toURI decodes escapes such as %20. When the URL is not a valid URI, its raw
                    // path is kept as it stands.
                    paths.add(new File(u.toURI()).getPath());
                } catch (URISyntaxException e) {
                    paths.add(u.getPath());
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    private static String[] split(String path) {
        List<String> list = new ArrayList<String>();
        if (path != null) {
            for (String s : path.split(File.pathSeparator)) {
                // This drops the empty entries left by doubled, leading or trailing separators.
                if (s.length() > 0)
                    list.add(s);
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
