package com.obvelor.lisa.stats;

import java.util.Hashtable;

/**
 * Interface to various optional performance data interfaces
 * for Windows. Logs data using the standard perfmon Windows
 * interface.
 * <p><font size="-1"><b>Note:</b>the native Windows support DLLs must
 * be visible in your runtime environment to use this interface.</font></p><br>
 * @see com.obvelor.lisa.stats.PerfmonStatKeeperWindows
 *
 */
public interface PerfmonStatKeeper
{
    /**
     * Carry out whatever setup is needed to start recording test runs.
     *
     * @param tests the Hashtable of TestRunInfo instances in operation
     * @param sims the Hashtable of SimulatorInfo instances in operation
     */
    public void initStats(Hashtable tests, Hashtable sims);

    /**
     * Add an entry to the stats table to track test runs indicated by this TestRunInfo instance.
     *
     * @param tr the TestRunInfo instance describing the test run
     */
    public void addTestInstance(TestRunInfo tr);

    /**
     * Update the stats table entry for the test runs indicated by this TestRunInfo instance.
     *
     * @param tr the TestRunInfo instance describing the test run
     */
    public void setTestStats(TestRunInfo tr);

    /**
     * Remove the test descriptor from the stats table.
     *
     * @param tr the TestRunInfo instance describing the test run
     */
    public void removeTestInstance(TestRunInfo tr);

    /**
     * Add an entry to the stats table to track service simulators indicated by this SimulatorInfo instance.
     *
     * @param tr the SimulatorInfo instance describing the simulator
     */
    public void addSimulator(SimulatorInfo tr);

    /**
     * Update the stats table entry for the service simulators indicated by this SimulatorInfo instance.
     *
     * @param tr the SimulatorInfo instance describing the simulator
     */
    public void setSimStats(SimulatorInfo tr);

    /**
     * Remove the simulator descriptor from the stats table.
     *
     * @param tr the SimulatorInfo instance describing the simulator
     */
    public void removeSimulator(SimulatorInfo tr);

    /**
     * Carry out whatever cleanups this object needs to do when stats are stopped.
    */
    public void closeStats();
}
