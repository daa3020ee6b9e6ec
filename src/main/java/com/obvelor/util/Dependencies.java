package com.obvelor.util;

/**
 * What the utilities need from the application around them without depending on it: the object
 * that holds session state (the preferences), the preference keys under which the last used path
 * and the preferred directory are kept, and the class loader that sees deployed extensions.
 */
public final class Dependencies {

    private static final String PREFERRED_DIR_KEY = "lisa.gui.preferredDir";

    /**
     * volatile, so values set on one thread are seen on others without locking.
     */
    private static volatile ISessionState sessionStateObj;
    private static volatile String lastPathKey;

    private Dependencies() {
    }

    public static void setSessionStateObj(ISessionState obj) {
        sessionStateObj = obj;
    }

    public static void setLastPathKey(String key) {
        lastPathKey = key;
    }

    /** @return the preference key of the directory files are looked for in first */
    public static String getPreferredDirKey() {
        return PREFERRED_DIR_KEY;
    }

    /**
     * @return the class loader to load extension classes with: the context class loader of the
     *         thread (which sees hot deployed jars), else the one that loaded the utilities
     */
    public static ClassLoader getClassLoader() {
        // The context class loader may be null, so the loader of this class is the fallback.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Dependencies.class.getClassLoader();
    }
}
