package com.obvelor.lisa.vse;

/**
 * If implemented by an object that knows what it's purpose is, it can use that knowledge to suggest a port to listen for said purpose.
 * The task of the consumer is to approve the port.
 */
public interface ListenPortSuggest {
    /**
     * Returns 0 when no port is known.
     */
    int getSuggestedListenPort();

    void setSuggestedListenPort(int port);
}
