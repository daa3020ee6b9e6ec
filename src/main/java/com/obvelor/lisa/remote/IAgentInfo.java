package com.obvelor.lisa.remote;

/**
 * What the registry knows of a connected agent or workstation process.
 */
public interface IAgentInfo {

    /**
     * @return the name the agent registered under
     */
    String getName();

    /**
     * @return the host the agent runs on
     */
    String getHost();

    /**
     * @return the time (ms since the epoch) the agent was last heard from
     */
    long getLastSeen();
}
