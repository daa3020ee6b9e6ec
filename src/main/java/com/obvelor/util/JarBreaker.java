package com.obvelor.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Unpacks jars (and wars) into a directory.
 */
public final class JarBreaker {

    private JarBreaker() {
    }

    /**
     * Writes every entry of the jar under the directory, replacing files there; the manifest is
     * written too when the jar has one. The stream is read to its end and closed.
     *
     * @throws IOException when an entry can't be written, or names a place outside the directory
     */
    public static void extractEntries(JarInputStream jarIn, String baseDir) throws IOException {
        // Canonical, so the containment check in target compares like with like.
        File base = new File(baseDir).getCanonicalFile();
        try {
            base.mkdirs();
            // JarInputStream reads the manifest itself and doesn't return it as an entry, so it is
            // written separately here.
            Manifest manifest = jarIn.getManifest();
            if (manifest != null) {
                File mf = target(base, JarFile.MANIFEST_NAME);
                mf.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mf))) {
                    manifest.write(out);
                }
            }
            byte[] buf = new byte[8192];
            for (JarEntry entry = jarIn.getNextJarEntry(); entry != null; entry = jarIn.getNextJarEntry()) {
                File f = target(base, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
                    int n;
                    // read stops at the end of the current entry by returning -1.
                    while ((n = jarIn.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                // getTime is -1 when the entry has no time; the file then keeps the time it was
                // written.
                if (entry.getTime() > 0) {
                    f.setLastModified(entry.getTime());
                }
            }
        } finally {
            jarIn.close();
        }
    }

    private static File target(File base, String name) throws IOException {
        // Canonical resolves ".." and links, so "../x" is rejected. The trailing separator keeps
        // "/out2" from passing as under "/out", and an entry naming the base itself is rejected
        // too.
        File f = new File(base, name).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Jar entry " + name + " is outside " + base);
        }
        return f;
    }
}
