package com.obvelor.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * File name and path helpers.
 */
public final class FileHelper {

    /** {@link #getRelativePath(File, File, int)} style: the path relative to the base. */
    public static final int RELATIVE = 0;
    /**
     * {@link #getRelativePath(File, File, int)} style: the relative path put back under the base
     * as given, so the result starts with the base path whenever the file is under the base.
     */
    public static final int UNDER_BASE = 1;

    private FileHelper() {
    }

    /**
     * Falls back to the absolute path when the canonical one can't be worked out, so a file is
     * always returned.
     */
    private static File canonical(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /**
     * Works out where a file is relative to a base directory, comparing the canonical paths (so
     * links, "." and ".." are resolved).
     *
     * @param style {@link #RELATIVE} or {@link #UNDER_BASE}
     * @return the file relative to the base in the style asked for; a file that is not under the
     *         base is returned as its canonical file
     */
    public static File getRelativePath(File file, File base, int style) {
        String filePath = canonical(file).getPath();
        String basePath = canonical(base).getPath();
        if (filePath.equals(basePath)) {
            // The file is the base itself: the result is an empty relative path, or the base as
            // given.
            return style == UNDER_BASE ? base : new File("");
        }
        // The added separator keeps "/a/bc" from counting as under "/a/b". E.g. base "b" resolving
        // to "/a/b" and file "/a/b/c/d.txt" give "c/d.txt", or "b/c/d.txt" under UNDER_BASE.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.startsWith(prefix)) {
            return canonical(file);
        }
        String relative = filePath.substring(prefix.length());
        return style == UNDER_BASE ? new File(base, relative) : new File(relative);
    }

    /** @return true when both paths name the same file; two nulls are equal */
    public static boolean arePathsEqual(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Canonical comparison makes "a/../b" and "b" equal.
        return canonical(new File(a)).equals(canonical(new File(b)));
    }

    /** @return the path with forward slashes as separators */
    public static String getPlatformNeutralPath(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /** @return the text with every character a file name can't hold (and blanks) made "_" */
    public static String safeFileName(String name) {
        // name must not be null.
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Blanks and tabs are replaced as well as the characters Windows forbids, e.g. "a b:c"
            // becomes "a_b_c".
            sb.append("\\/:*?\"<>| \t".indexOf(c) >= 0 || Character.isISOControl(c) ? '_' : c);
        }
        return sb.toString();
    }

    /**
     * Writes the text to the file (UTF-8), replacing what was there.
     *
     * @throws UncheckedIOException when the file can't be written
     */
    public static void writeStringToFileSystem(String content, String path) {
        try {
            StreamHelp.writeFileOfString(path, content);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't write " + path, e);
        }
    }
}
