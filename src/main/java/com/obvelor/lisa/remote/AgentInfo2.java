package com.obvelor.lisa.remote;

/**
 * Process-wide facts about the agent side of this JVM.
 */
public final class AgentInfo2 {

    /**
     * Volatile so every thread sees the flag once it is set; nothing in this class clears it
     * again.
     */
    private static volatile boolean inBrokerProcess = false;

    private AgentInfo2() {
    }

    /**
     * Marks this JVM as the one running the agents' message broker.
     */
    public static void setInBrokerProcess() {
        inBrokerProcess = true;
    }
}
