package com.obvelor.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows a file in the platform's file manager.
 */
public final class ShowFileUtils {

    private static final Log log = LogFactory.getLog(ShowFileUtils.class);

    private ShowFileUtils() {
    }

    /**
     * Opens the folder holding the file in the file manager with the file selected (Windows
     * Explorer, macOS Finder); elsewhere the folder is opened.
     */
    public static void showFile(File file) {
        // A missing property gives "", which takes the fallback branch.
        String os = System.getProperty("os.name", "").toLowerCase();
        String path = file.getAbsolutePath();
        try {
            if (os.startsWith("windows")) {
                // Explorer takes the switch and the path as one argument joined by a comma.
                new ProcessBuilder("explorer.exe", "/select," + path).start();
            } else if (os.startsWith("mac")) {
                new ProcessBuilder("open", "-R", path).start();
            } else {
                // A directory is opened itself; for a file, its folder is opened.
                File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
                Desktop.getDesktop().open(dir);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Could not show " + path, e);
        }
    }
}
