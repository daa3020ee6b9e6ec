package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;

import java.io.Serializable;

/**
 * Holds usage statistics data collected by JavaProcessMonitor.
 */
public class StatisticsData implements Serializable
{
    /**
     * Serialized form holds every field below, so changing fields affects compatibility with data
     * that has already been serialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set only through the setter; JavaProcessMonitor resets it on every refresh.
     */
    private boolean constrained = false;
    /**
     * Null until first set; JavaProcessMonitor uses an empty string to mean nothing constrains
     * capacity.
     */
    private String capacitySetBy;
    private int heapPercent;
    private int heapMb;
    private int cpuLoadPercent;
    private int thisJvmsCpuLoadPercent;
    /**
     * JavaProcessMonitor stores a truncated int here, so fractional load is lost, e.g. 1.7 becomes
     * 1.0.
     */
    private float systemLoadAvg;
    /**
     * Weighted 0 to 100 score from JavaProcessMonitor: 25% overall CPU plus 37.5% each for JVM CPU
     * and heap.
     */
    private int overallHealth;
    /**
     * Counts live threads from Thread.getAllStackTraces at refresh time.
     */
    private int numThreads;

    public StatisticsData()
    {
    }

    public void setConstrained(boolean constrained)
    {
        this.constrained = constrained;
    }

    /**
     * true if instances can't be added dynamically
     *
     * @return true if any of the perf params are over their thresholds
     */
    public boolean isConstrained()
    {
        return constrained;
    }

    public void setCapacitySetBy(String capacitySetBy)
    {
        this.capacitySetBy = capacitySetBy;
    }

    /**
     * contains message describing what is setting the limit
     */
    public String getCapacitySetBy()
    {
        return capacitySetBy;
    }

    public void setHeapPercent(int heapPercent)
    {
        this.heapPercent = heapPercent;
    }

    /**
     * pct that java heap memory use is (0 to 100)
     */
    public int getHeapPercent()
    {
        return heapPercent;
    }

    public int getHeapMb()
    {
        return heapMb;
    }

    public void setHeapMb(int heapMb)
    {
        this.heapMb = heapMb;
    }

    public int getOverallHealth()
    {
        return overallHealth;
    }

    public void setOverallHealth(int overallHealth)
    {
        this.overallHealth = overallHealth;
    }

    public void setOverallCpuLoadPercent(int cpuLoadPercent)
    {
        this.cpuLoadPercent = cpuLoadPercent;
    }

    /**
     * pct that cpu is used by all procs / process space (0 to 100)
     */
    public int getOverallCpuLoadPercent()
    {
        return cpuLoadPercent;
    }

    public int getThisJvmsCpuLoadPercent()
    {
        return thisJvmsCpuLoadPercent;
    }

    public void setThisJvmsCpuLoadPercent(int thisJvmsCpuLoadPercent)
    {
        this.thisJvmsCpuLoadPercent = thisJvmsCpuLoadPercent;
    }

    public void setSystemLoadAvg(float systemLoadAvg)
    {
        this.systemLoadAvg = systemLoadAvg;
    }

    /**
     * 0 to n load average for system may not be available on all systems
     */
    public float getSystemLoadAvg()
    {
        return systemLoadAvg;
    }

    @Override
    public String toString()
    {
        // Omits numThreads, though it is still part of the serialized state.
        return ModuleLegacy.resources.get("autogen.stats.jmx.StatisticsData.str.0", constrained, capacitySetBy, heapPercent, heapMb, cpuLoadPercent, thisJvmsCpuLoadPercent, systemLoadAvg, overallHealth);
    }

    public int getNumThreads() {
        return numThreads;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

}
