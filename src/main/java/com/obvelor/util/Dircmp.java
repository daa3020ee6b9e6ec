/*
 * Decides whether a jar stream and a directory tree hold the same files. equals indexes every file
 * under the directory by its relative path, then removes each jar entry it matches from that
 * index. A missing path, differing bytes or files left over make the result false.
 */
package com.obvelor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Compares the contents of jars and directories.
 */
public final class Dircmp {

    private Dircmp() {
    }

    /**
     * @return true when the jar holds exactly the files under the directory, by path and content
     *         (directory entries aside). The stream is read to its end.
     */
    public static boolean equals(JarInputStream jarIn, File dir) throws IOException {
        Map<String, File> files = new HashMap<String, File>();
        // Keys are built with "/" so they match jar entry names on any platform.
        collect(dir, "", files);
        Manifest manifest = jarIn.getManifest();
        if (manifest != null) {
            // Removing the manifest here keeps it out of the leftover check at the end.
            File mf = files.remove(JarFile.MANIFEST_NAME);
            if (mf == null) {
                return false;
            }
            try (InputStream in = Files.newInputStream(mf.toPath())) {
                // Compares parsed attributes and entries, not the raw bytes of the file.
                if (!manifest.equals(new Manifest(in))) {
                    return false;
                }
            }
        }
        byte[] buf = new byte[8192];
        for (JarEntry entry = jarIn.getNextJarEntry(); entry != null; entry = jarIn.getNextJarEntry()) {
            if (entry.isDirectory()) {
                continue;
            }
            File f = files.remove(entry.getName());
            if (f == null) {
                return false;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int n;
            // read stops at the end of the current entry, so only this entry's bytes are
            // collected.
            while ((n = jarIn.read(buf)) > 0) {
                content.write(buf, 0, n);
            }
            if (!Arrays.equals(content.toByteArray(), Files.readAllBytes(f.toPath()))) {
                return false;
            }
        }
        // An extra file in the directory, matched by no entry, makes this false.
        return files.isEmpty();
    }

    private static void collect(File dir, String prefix, Map<String, File> files) {
        File[] list = dir.listFiles();
        // listFiles gives null for a non-directory or on an I/O error, so that case counts as no
        // files.
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", files);
            } else {
                files.put(prefix + f.getName(), f);
            }
        }
    }
}
