package com.obvelor.lisa.remote.plumbing;

import java.net.URI;

/**
 * The connection to the agents' message broker, and the destinations used on it.
 */
public final class JMSConnectionConstants {

    /** Topic the console notifications (e.g. search index jobs) are published on. */
    public static final String NOTIFICATION_TOPIC = "lisa.console.notifications";

    /** Broker URL used when none was set. */
    public static final String DEFAULT_BROKER_URL = "tcp://localhost:61616";

    /**
     * Volatile so a URL set at startup is seen by every thread. It stays the default until
     * setBrokerConnection is called.
     */
    private static volatile String brokerConnection = DEFAULT_BROKER_URL;

    private JMSConnectionConstants() {
    }

    /**
     * @param brokerUrl the URL of the broker, e.g. tcp://host:61616
     */
    public static void setBrokerConnection(String brokerUrl) {
        brokerConnection = brokerUrl;
    }

    /**
     * @return the port of the broker URL, or null if the URL has none
     */
    public static Integer getBrokerPort() {
        try {
            String url = brokerConnection;
            int q = url.indexOf('?');
            URI uri = new URI(q >= 0 ? url.substring(0, q) : url);
            return uri.getPort() < 0 ? null : Integer.valueOf(uri.getPort());
        } catch (Exception e) {
            return null;
        }
    }
}
