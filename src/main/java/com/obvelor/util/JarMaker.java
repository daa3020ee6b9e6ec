package com.obvelor.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

/**
 * Builds jars from the files under directories.
 */
public final class JarMaker {

    /**
     * A file to put in a jar, with its entry name (its path under the directory it was found in,
     * with "/" separators).
     */
    public static final class Entry {
        private final File file;
        private final String name;

        Entry(File file, String name) {
            this.file = file;
            this.name = name;
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return name;
        }
    }

    private JarMaker() {
    }

    /**
     * Finds the files under the directories (and their sub-directories) whose names match the
     * regular expression.
     *
     * @return the {@link Entry}s found, named by their path under their directory
     */
    public static List<Entry> getAllFiles(List<String> dirs, String nameRegex) {
        Pattern pattern = Pattern.compile(nameRegex);
        List<Entry> found = new ArrayList<Entry>();
        for (String dir : dirs) {
            collect(new File(dir), "", pattern, found);
        }
        return found;
    }

    private static void collect(File dir, String prefix, Pattern pattern, List<Entry> found) {
        // A directory that can't be listed, or isn't a directory, is skipped silently.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Every sub-directory is searched. The pattern must match a whole file name, never a
            // path, e.g. ".*\\.class" takes "a/B.class".
            if (f.isDirectory()) {
                // Entry names use "/" on every platform, as jar entries require.
                collect(f, prefix + f.getName() + "/", pattern, found);
            } else if (pattern.matcher(f.getName()).matches()) {
                found.add(new Entry(f, prefix + f.getName()));
            }
        }
    }

    /**
     * Writes a jar of the entries to the stream; the stream is finished and flushed, not closed.
     *
     * @param entries {@link Entry}s from {@link #getAllFiles(List, String)}
     */
    public static void jar(List<?> entries, OutputStream out) throws IOException {
        JarOutputStream jar = new JarOutputStream(out);
        // Each element must be an Entry, or a ClassCastException follows. Two entries with the
        // same name make putNextEntry throw, as with the same relative file under two directories.
        for (Object o : entries) {
            Entry e = (Entry) o;
            JarEntry je = new JarEntry(e.getName());
            je.setTime(e.getFile().lastModified());
            jar.putNextEntry(je);
            Files.copy(e.getFile().toPath(), jar);
            jar.closeEntry();
        }
        // finish writes the end of the jar but leaves the caller's stream open.
        jar.finish();
        jar.flush();
    }
}
