package com.obvelor.lisa.remote.client;

/**
 * The test side's access to the network tracking of the agent layer.
 */
public final class AgentClient {

    private static final AgentClient INSTANCE = new AgentClient();

    /**
     * Each thread (virtual user) tracks its own transactions.
     */
    private final ThreadLocal<NetworkClient> networkClients = new ThreadLocal<NetworkClient>() {
        // Created on the first get in each thread, so every thread gets its own client and no
        // statistics are shared between threads.
        @Override
        protected NetworkClient initialValue() {
            return new NetworkClient();
        }
    };

    private AgentClient() {
    }

    public static AgentClient getInstance() {
        return INSTANCE;
    }

    /**
     * @return the network client of the current thread
     */
    public NetworkClient getNetworkClient() {
        return networkClients.get();
    }
}
