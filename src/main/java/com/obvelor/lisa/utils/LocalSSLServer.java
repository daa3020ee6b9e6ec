package com.obvelor.lisa.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.ssl.SSLServer;

/**
 * The SSL server socket factory of an RMI server socket factory, labelled with the name of the
 * RMI service it serves so its log lines can be told apart.
 */
class LocalSSLServer extends SSLServer {

    /**
     * Only labels this server in toString and getName; it does not change how sockets are made.
     */
    private final String name;

    /**
     * @param name label of the service (a host name or anything like that)
     */
    public LocalSSLServer(String name) throws GeneralSecurityException, IOException {
        // The superclass constructor may throw the declared exceptions while setting up SSL.
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "LocalSSLServer[" + name + "]";
    }
}
