package com.obvelor.util.swing.panels;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

import com.obvelor.util.swing.SwingMisc;

/**
 * Tells the user when the Java compiler classes (tools.jar) are missing, and where to put them.
 */
public final class ToolsJarDialog {

    private static final String TOOLS_JAR = "tools.jar";

    private ToolsJarDialog() {
    }

    /**
     * Whether the running VM has a Java compiler or tools.jar is in the hot deploy folder.
     */
    private static boolean isToolsJarAvailable(String hotDeployPath) {
        // A compiler in the running VM is enough by itself, and the hot deploy folder is checked
        // only when there is none.
        if (ToolProvider.getSystemJavaCompiler() != null)
            return true;
        return hotDeployPath != null && new File(hotDeployPath, TOOLS_JAR).isFile();
    }

    /**
     * Shows the message only when the compiler classes are missing.
     */
    public static void check(Component owner, String msg, String hotDeployPath) {
        doDialog(owner, msg, hotDeployPath, false);
    }

    /**
     * Shows the message (always when forced, else only when the compiler classes are missing),
     * with the folder tools.jar belongs in and whether it is found.
     */
    public static void doDialog(Component owner, String msg, String hotDeployPath, boolean force) {
        boolean available = isToolsJarAvailable(hotDeployPath);
        if (available && !force)
            return;
        // With no hot deploy path the folder line stays empty instead of showing a bare relative
        // "tools.jar".
        String where = hotDeployPath == null ? "" : new File(hotDeployPath, TOOLS_JAR).getPath();
        Object[] content = { msg, where, available ? "Found." : "Not found." };
        // The message type is a warning when the compiler classes are missing. It is information
        // only when they are found, which can happen here only when forced.
        JOptionPane.showMessageDialog(SwingMisc.getOwnerWindow(owner), content, TOOLS_JAR,
                available ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }
}
