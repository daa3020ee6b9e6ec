package com.obvelor.util.cpdlg;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.obvelor.util.cpdlg.scan.ScanUtils;

/**
 * The resources found on a class path (the jars and folders of the class path scanned once),
 * named with slashes, e.g. "com/obvelor/lisa/gui/TestManager.class". It is serializable so a
 * remote VM can send its class path.
 */
public class PackageBrowser implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(PackageBrowser.class);

    private static PackageBrowser defaultInstance;

    /**
     * The TreeSet keeps the names sorted and drops repeats, so a resource found in two jars is
     * listed once.
     */
    private final TreeSet<String> resources = new TreeSet<String>();

    /**
     * Scans the given jars and folders.
     */
    public PackageBrowser(String[] classPath) {
        // An entry that is neither a folder nor a file, such as a missing path, adds nothing.
        for (String entry : classPath)
            scan(new File(entry));
    }

    /**
     * The browser of this VM's class path, scanned on first use.
     */
    public static synchronized PackageBrowser getDefaultInstance() {
        // This is synchronized so that threads asking at the same time scan the class path only
        // once.
        if (defaultInstance == null)
            defaultInstance = new PackageBrowser(ScanUtils.getClassPath());
        return defaultInstance;
    }

    /**
     * Drops the default browser so the next use scans the class path again (after jars were added).
     */
    public static synchronized void reset() {
        defaultInstance = null;
    }

    public List<String> getResources() {
        // This returns a sorted copy, so callers can't change the set.
        return new ArrayList<String>(resources);
    }

    private void scan(File f) {
        if (f.isDirectory()) {
            scanDir(f, "");
        } else if (f.isFile()) {
            // Every plain file is tried as a jar. One that can't be opened is logged at debug
            // level and skipped.
            try (JarFile jar = new JarFile(f)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry je = e.nextElement();
                    // Directory entries are left out, as scanDir also lists only files.
                    if (!je.isDirectory())
                        resources.add(je.getName());
                }
            } catch (IOException e) {
                log.debug("Not a jar on the class path: " + f, e);
            }
        }
    }

    private void scanDir(File dir, String prefix) {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder can't be read, and such a folder adds nothing.
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                scanDir(f, prefix + f.getName() + "/");
            else
                resources.add(prefix + f.getName());
        }
    }
}
