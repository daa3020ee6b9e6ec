package com.obvelor.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter by file extension. Extensions are given with or without their dot; an
 * empty extension (or "*") lets every file through. Directories always pass, so the user can move
 * around in the chooser.
 */
public class SimpleFileFilter extends FileFilter implements java.io.FileFilter {

    /** Lets every file through. */
    public static final SimpleFileFilter allFilesFilter = new SimpleFileFilter(new String[] { "" }, "All Files");

    /** XML, HTML and properties files. */
    public static final SimpleFileFilter xmlHtmlPropertiesFilter = new SimpleFileFilter(
            new String[] { "xml", "html", "htm", "properties" }, "XML, HTML and Properties Files");

    private final String[] extensions;
    private final String description;
    private final boolean all;

    /**
     * @param extensions  the extensions let through, e.g. "tst" or ".tst"
     * @param description what the chooser shows for the filter
     */
    public SimpleFileFilter(String[] extensions, String description) {
        this.extensions = new String[extensions.length];
        boolean any = false;
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i] == null ? "" : extensions[i].trim();
            while (ext.startsWith("*") || ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            this.extensions[i] = ext.toLowerCase(Locale.ENGLISH);
            any |= ext.length() == 0;
        }
        this.all = any;
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        return matches(f);
    }

    /** @return true when the name of the file has one of the extensions */
    public boolean matches(File f) {
        if (all) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ENGLISH);
        for (String ext : extensions) {
            if (name.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
