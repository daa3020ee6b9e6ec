package com.obvelor.util.env;

import java.util.Properties;

/**
 * The properties of the running environment, for code that can't reach the application's
 * environment. They are the system properties: at start the environment copies the values of
 * lisa.properties and the files loaded with it into them (unless the command line set them).
 */
public final class EnvProperties {

    /** The environment's properties. */
    public static final Properties lisaProps = System.getProperties();

    /**
     * Only static methods are used.
     */
    private EnvProperties() {
    }

    /** @return the property, or the default when it is not set */
    public static String getProperty(String key, String def) {
        // The system properties object taken when this class loaded is read, and def is returned
        // when the key is missing.
        return lisaProps.getProperty(key, def);
    }
}
