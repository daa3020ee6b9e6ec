package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;

import java.util.Hashtable;

/**
 * Interface to various optional performance data interface to
 * Windows.  This interface uses the standard perfmon interface
 * supported in Windows.
 * <br><font size="-1"><b>Note:</b>the native Windows support DLLs must
 * be visible in your runtime environment to use this interface.</font><br>
 * @see com.obvelor.lisa.stats.PerfmonStatKeeper
 *
 */
public class PerfmonStatKeeperWindows implements PerfmonStatKeeper
{
    /**
     * The library path comes from the lisa.perfmon.dll system property and is loaded once, when
     * the class is first used. A failed load is only printed, so a missing library shows up later
     * as an UnsatisfiedLinkError from the first native call.
     */
    static
    {
	try
	{
	    String perfDLL = TestExec.getSysProps().getProperty("lisa.perfmon.dll", "");
	    System.load(perfDLL);
	}
	catch (Throwable t)
	{
	    System.out.println(ModuleLegacy.resources.get("stats.pskw.badload") +
				  " " + t.toString());
	}
    }

    public static native void w_initStats();

    /**
     * Carry out whatever setup is needed to start recording test runs.
     * For the Windows perfmon implementation, we initialize the
     * native Windows support code
     *
     * @param tests the Hashtable of TestRunInfo instances in operation
     * @param sims the Hashtable of SimulatorInfo instances in operation
     */
    public void initStats(Hashtable tests, Hashtable sims)
    {
	w_initStats();
    }

    public static native int w_addTestInstance(String testKey);
    /**
     * Add an entry to the stats table to track test runs indicated by this TestRunInfo instance.
     *
     * @param tr the TestRunInfo instance describing the test run
     */
    public void addTestInstance(TestRunInfo tr)
    {
	int i = w_addTestInstance(tr.testKey());
	// The native handle returned here is stored on the run and read back by setTestStats and
	// removeTestInstance. Those methods must not run before this one, or the handle lookup fails.
	tr.setPSKKey(new Integer(i));
    }


    public static native void w_setTestStats(int instId, int instances,
					   int avgTime, int lastTime,
					   int minTime, int maxTime);
    /**
     * Update the stats table entry for the test runs indicated by this TestRunInfo instance.
     *
     * @param tr the TestRunInfo instance describing the test run
     */
    public void setTestStats(TestRunInfo tr)
    {
	// The cast and unboxing throw if addTestInstance was never called for this run, since no
	// handle will have been stored yet.
	Integer instId    = (Integer)tr.getPSKKey();

	w_setTestStats(instId.intValue(), tr.getInstances(),
		       tr.getAvgTime(), tr.getLastTime(),
		       tr.getMinTime(), tr.getMaxTime());
    }

    public static native void w_removeTestInstance(int instId);
    /**
     * Remove the test descriptor from the Windows perfmon table.
     *
     * @param tr the TestRunInfo instance describing the test run
     */
    public void removeTestInstance(TestRunInfo tr)
    {
	Integer instId    = (Integer)tr.getPSKKey();

	w_removeTestInstance(instId.intValue());
    }


    public static native int w_addSimulator(String simName);
    /**
     * Add an entry to the stats table to track service simulators indicated by this SimulatorInfo instance.
     *
     * @param s the SimulatorInfo instance describing the simulator service
     */
    public void addSimulator(SimulatorInfo s)
    {
	int i = w_addSimulator(s.simName);
	// This is the same handle contract as for tests: setSimStats and removeSimulator unbox the
	// value stored here.
	s.setPSKKey(new Integer(i));
    }

    public static native void w_setSimStats(int instId, int instances);
    /**
     * Update the stats table entry for the simulator services indicated by this SimulatorInfo instance.
     *
     * @param s the SimulatorInfo instance describing the simulator
     */
    public void setSimStats(SimulatorInfo s)
    {
	Integer instId = (Integer)s.getPSKKey();

	w_setSimStats(instId.intValue(), s.getInstances());
    }

    public static native void w_removeSimulator(int instId);
    /**
     * Remove the simulator descriptor from the Windows perfmon table.
     *
     * @param s the SimulatorInfo instance describing the simulator service
     */
    public void removeSimulator(SimulatorInfo s)
    {
	Integer instId = (Integer)s.getPSKKey();

	w_removeSimulator(instId.intValue());
    }


    public static native void w_closeStats();
    /**
     * Carry out whatever cleanups this object needs to do when stats are stopped.
     * In the Windows perfmon implementation this is delegated to the native support code.
    */
    public void closeStats()
    {
	w_closeStats();
    }

}
