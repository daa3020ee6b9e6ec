/*
 * Read-only JMX attributes that TestRunInfo exposes once bound: cycle, instance and step counts
 * and step times.
 */
package com.obvelor.lisa.stats;

/**
 * MBean interface
 */
public interface TestRunInfoMBean {

	String testKey();

    long getTotalCycles();

    long getCyclesEndedNormal();

    long getCyclesEndedFailed();

    long getNodeFails();

    long getNodeExecs();

    int getInstances();

    int getAvgTime();

    int getMinTime();

    int getMaxTime();

    int getLastTime();

}
