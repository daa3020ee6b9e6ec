package com.obvelor.util.patches;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A patch jar on the class path, described by the main attributes of its manifest:
 * <ul>
 * <li>Patch-Name: the patch name (the jar name without ".jar" when absent)</li>
 * <li>Patch-Iteration: the iteration of the patch</li>
 * <li>Patch-Version: the product version the patch is for (Implementation-Version when absent)</li>
 * <li>Patch-Issue-&lt;id&gt;: one per issue fixed, the description as value</li>
 * </ul>
 * A jar that cannot be read, or has no manifest, is BAD and keeps the exception that says why.
 */
public class Patch {

    public enum Status {
        GOOD, BAD
    }

    private static final String ISSUE_PREFIX = "Patch-Issue-";

    private String name;
    private String iteration;
    private String version;
    private final Map<String, String> issues = new TreeMap<String, String>();
    private Status status;
    private Exception exception;

    /**
     * The file name without ".jar" (in any case) is the name until the manifest gives a non-blank
     * Patch-Name.
     */
    public Patch(String path) {
        File f = new File(path);
        name = f.getName();
        if (name.toLowerCase().endsWith(".jar")) {
            name = name.substring(0, name.length() - 4);
        }
        read(f);
    }

    private void read(File f) {
        JarFile jar = null;
        try {
            // Any failure in this block, including a missing manifest, leaves the status BAD with
            // the exception kept. Fields read before the failure keep their values.
            jar = new JarFile(f);
            Manifest mf = jar.getManifest();
            if (mf == null) {
                throw new IllegalStateException("The patch " + f + " has no manifest");
            }
            Attributes a = mf.getMainAttributes();
            String n = a.getValue("Patch-Name");
            if (n != null && n.trim().length() > 0) {
                name = n.trim();
            }
            iteration = a.getValue("Patch-Iteration");
            version = a.getValue("Patch-Version");
            // Only an absent Patch-Version falls back to Implementation-Version. An empty one is
            // kept as it is.
            if (version == null) {
                version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            for (Map.Entry<Object, Object> e : a.entrySet()) {
                String key = e.getKey().toString();
                // The prefix matches in any case and must be followed by at least one character,
                // which becomes the issue id with its case kept. The TreeMap sorts ids
                // case-sensitively.
                if (key.regionMatches(true, 0, ISSUE_PREFIX, 0, ISSUE_PREFIX.length()) && key.length() > ISSUE_PREFIX.length()) {
                    issues.put(key.substring(ISSUE_PREFIX.length()), String.valueOf(e.getValue()));
                }
            }
            status = Status.GOOD;
        } catch (Exception e) {
            status = Status.BAD;
            exception = e;
        } finally {
            // A failure to close is ignored, because the status already reflects what was read.
            if (jar != null) {
                try {
                    jar.close();
                } catch (Exception ignore) {
                    // already read
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getIteration() {
        return iteration;
    }

    /**
     * @return the product version the patch is for, null when the manifest does not say
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return issue id to description, sorted by id; unmodifiable
     */
    public Map<String, String> getIssues() {
        return Collections.unmodifiableMap(issues);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * @return why a BAD patch could not be read; null for a GOOD one
     */
    public Exception getException() {
        return exception;
    }

    public String toString() {
        // For example "fix-a #3 (GOOD)", or "fix-a (BAD)" when there is no iteration.
        return name + (iteration == null ? "" : " #" + iteration) + " (" + status + ")";
    }
}
