package com.obvelor.lisa.remote.plumbing;

import java.io.Serializable;

/**
 * A notification sent to the console over the broker: a numeric type, a short and a long
 * description, and an optional payload.
 */
public class Notification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String shortDesc;
    private final String longDesc;
    /**
     * Travels inside an object message, so it must be serializable and of a package the console
     * accepts in JMSConsoleClient.
     */
    private final Serializable payload;

    public Notification(int type, String shortDesc) {
        // Without a long description or payload, toString then prints only the type and the short
        // text.
        this(type, shortDesc, null, null);
    }

    public Notification(int type, String shortDesc, String longDesc, Serializable payload) {
        this.type = type;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public String getShort() {
        return shortDesc;
    }

    public String getLong() {
        return longDesc;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Type 3 with "Indexed" and "12 docs" gives "Notification 3: Indexed (12 docs)".
        return "Notification " + type + ": " + shortDesc + (longDesc == null ? "" : " (" + longDesc + ")");
    }
}
