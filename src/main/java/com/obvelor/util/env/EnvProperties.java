package com.obvelor.util.env;

import java.util.Properties;

/**
 * The properties of the running environment (lisa.properties and the files loaded with it), for
 * code that can't reach the application's environment. The system properties stand behind them.
 */
public final class EnvProperties {

    /** The environment's properties; the system properties are their defaults. */
    public static final Properties lisaProps = new Properties(System.getProperties());

    private EnvProperties() {
    }

    /** @return the property, or the default when it is not set */
    public static String getProperty(String key, String def) {
        return lisaProps.getProperty(key, def);
    }
}
