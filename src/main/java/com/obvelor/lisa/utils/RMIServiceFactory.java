package com.obvelor.lisa.utils;

import com.obvelor.lisa.test.Environment;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Socket settings of the RMI services (the remote object manager and the RMI naming registries),
 * read once from the properties, and the socket factories that apply them.
 * <p>
 * A socket option property that is not set leaves the platform default (its _FLAG is false).
 * Lists (truststores, their passwords, protocols, ciphers) are comma delimited.
 */
public final class RMIServiceFactory {

    private RMIServiceFactory() {
    }

    /** Use SSL for RMI sockets. */
    public static final boolean RMI_USE_SSL = bool("rmi.ssl", false);

    /**
     * str gives null for a property that is unset or blank, and trims everything else.
     */
    public static final String RMI_CLIENT_KEYSTORE = str("rmi.client.keystore");
    public static final String RMI_CLIENT_KEYSTORE_PASS = str("rmi.client.keystore.password");
    public static final String RMI_CLIENT_KEY_PASS = str("rmi.client.key.password");
    public static final String RMI_CLIENT_SSL_ALIAS = str("rmi.client.ssl.alias");
    public static final String RMI_CLIENT_TRUSTSTORE = str("rmi.client.truststore");
    public static final String RMI_CLIENT_TRUSTSTORE_PASS = str("rmi.client.truststore.password");

    public static final String RMI_SERVER_KEYSTORE = str("rmi.server.keystore");
    public static final String RMI_SERVER_KEYSTORE_PASS = str("rmi.server.keystore.password");
    public static final String RMI_SERVER_KEY_PASS = str("rmi.server.key.password");
    public static final String RMI_SERVER_SSL_ALIAS = str("rmi.server.ssl.alias");
    public static final String RMI_SERVER_TRUSTSTORE = str("rmi.server.truststore");
    public static final String RMI_SERVER_TRUSTSTORE_PASS = str("rmi.server.truststore.password");

    /** The server asks the client for a certificate. */
    public static final boolean RMI_USE_CLIENT_AUTH = bool("rmi.ssl.clientAuth", false);
    /** Trust only the configured truststores, not the JVM's default ones. */
    public static final boolean RMI_TRUST_LOCAL_CERT_ONLY = bool("rmi.ssl.trustLocalOnly", false);
    /**
     * The certificate checks are on unless the property turns them off.
     */
    public static final boolean RMI_VERIFY_CERT_HOSTNAME = bool("rmi.ssl.verify.hostname", true);
    public static final boolean RMI_VERIFY_CERT_EXPIRY = bool("rmi.ssl.verify.expiry", true);
    public static final boolean RMI_VERIFY_CERT_CRL = bool("rmi.ssl.verify.crl", true);
    public static final boolean RMI_DISPLAY_HANDSHAKE = bool("rmi.ssl.displayHandshake", false);

    /** Enabled SSL protocols, null for the defaults. */
    public static final String[] RMI_PROTOCOL_LIST = list("rmi.ssl.protocols");
    /** Enabled SSL cipher suites, null for the defaults. */
    public static final String[] RMI_CIPHER_LIST = list("rmi.ssl.ciphers");

    /** Address the server sockets bind to, null for all interfaces. */
    public static final String RMI_PORT_BIND_ADDRESS = str("rmi.server.bindAddress");
    /**
     * 0 leaves the backlog to the platform default.
     */
    public static final int RMI_PORT_BACKLOG = integer("rmi.server.backlog", 0);

    public static final boolean RMI_CLIENT_SOCK_DEBUG = bool("rmi.client.socket.debug", false);
    /**
     * Each _FLAG says the property was set at all. The value next to it matters only when the flag
     * is true. For example, keepAlive=yes gives flag true and value false, so the option is set
     * off explicitly.
     */
    public static final boolean RMI_CLIENT_SOCK_KEEP_ALIVE_FLAG = isSet("rmi.client.socket.keepAlive");
    public static final boolean RMI_CLIENT_SOCK_KEEP_ALIVE = bool("rmi.client.socket.keepAlive", false);
    public static final boolean RMI_CLIENT_SOCK_NO_DELAY_FLAG = isSet("rmi.client.socket.tcpNoDelay");
    public static final boolean RMI_CLIENT_SOCK_NO_DELAY = bool("rmi.client.socket.tcpNoDelay", false);
    public static final boolean RMI_CLIENT_SOCK_REUSE_FLAG = isSet("rmi.client.socket.reuseAddress");
    public static final boolean RMI_CLIENT_SOCK_REUSE = bool("rmi.client.socket.reuseAddress", false);
    public static final boolean RMI_CLIENT_SOCK_RCV_BUF_FLAG = isSet("rmi.client.socket.receiveBufferSize");
    public static final int RMI_CLIENT_SOCK_RCV_BUF = integer("rmi.client.socket.receiveBufferSize", 0);
    public static final boolean RMI_CLIENT_SOCK_SND_BUF_FLAG = isSet("rmi.client.socket.sendBufferSize");
    public static final int RMI_CLIENT_SOCK_SND_BUF = integer("rmi.client.socket.sendBufferSize", 0);
    public static final boolean RMI_CLIENT_SOCK_SO_LINGER_FLAG = isSet("rmi.client.socket.soLinger");
    public static final int RMI_CLIENT_SOCK_SO_LINGER = integer("rmi.client.socket.soLinger", 0);
    public static final boolean RMI_CLIENT_SOCK_SO_TIMEOUT_FLAG = isSet("rmi.client.socket.soTimeout");
    public static final int RMI_CLIENT_SOCK_SO_TIMEOUT = integer("rmi.client.socket.soTimeout", 0);

    public static final boolean RMI_SERVER_SOCK_DEBUG = bool("rmi.server.socket.debug", false);
    public static final boolean RMI_SERVER_SOCK_SO_TIMEOUT_FLAG = isSet("rmi.server.socket.soTimeout");
    public static final int RMI_SERVER_SOCK_SO_TIMEOUT = integer("rmi.server.socket.soTimeout", 0);
    public static final boolean RMI_SERVER_SOCK_RCV_BUF_FLAG = isSet("rmi.server.socket.receiveBufferSize");
    public static final int RMI_SERVER_SOCK_RCV_BUF = integer("rmi.server.socket.receiveBufferSize", 0);
    public static final boolean RMI_SERVER_SOCK_REUSE_FLAG = isSet("rmi.server.socket.reuseAddress");
    public static final boolean RMI_SERVER_SOCK_REUSE = bool("rmi.server.socket.reuseAddress", false);

    /**
     * @param name label of the service, used in log lines
     * @return a client socket factory applying these settings
     */
    public static RMIClientSocketFactory ClientSocketFactory(String name) {
        // Each call makes a new factory carrying its own label.
        return new LocalClientSocketFactory(name);
    }

    /**
     * @param name label of the service, used in log lines
     * @return a server socket factory applying these settings
     */
    public static RMIServerSocketFactory ServerSocketFactory(String name) {
        return new LocalServerSocketFactory(name);
    }

    /**
     * Splits a comma delimited list. Entries are trimmed, and an empty entry becomes null (e.g. a
     * truststore without password).
     *
     * @param cdl the list, may be null
     * @return the entries, empty for null
     */
    public static String[] ParseCDL(String cdl) {
        if (cdl == null) {
            // An empty array here, while list gives null for an unset property, which means the
            // defaults.
            return new String[0];
        }
        // The -1 limit keeps trailing empty entries, so positions line up across lists. For
        // example, "a.jks,,c.jks," gives ["a.jks", null, "c.jks", null], which matches a password
        // list entry for entry.
        String[] parts = cdl.split(",", -1);
        List<String> result = new ArrayList<String>(parts.length);
        for (String p : parts) {
            p = p.trim();
            result.add(p.length() == 0 ? null : p);
        }
        return result.toArray(new String[result.size()]);
    }

    private static String str(String key) {
        String v = Environment.getProperty(key);
        // A blank value is treated the same as an unset one.
        return v == null || v.trim().length() == 0 ? null : v.trim();
    }

    private static boolean isSet(String key) {
        return str(key) != null;
    }

    private static boolean bool(String key, boolean def) {
        String v = str(key);
        // Only "true", in any case, gives true. Any other set value gives false, not the default.
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /**
     * A value that is not a whole number gives the default, just as an unset one does.
     */
    private static int integer(String key, int def) {
        String v = str(key);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String[] list(String key) {
        String v = str(key);
        // Null when unset, so callers keep the protocol and cipher defaults.
        return v == null ? null : ParseCDL(v);
    }
}
