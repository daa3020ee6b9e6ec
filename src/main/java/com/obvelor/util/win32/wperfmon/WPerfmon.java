package com.obvelor.util.win32.wperfmon;

/*
 * Stand-in: this build has no bridge to the Windows performance counter service (and the hosts
 * it runs on may not be Windows at all). It reports that perfmon is not available and knows no
 * categories and no counters, so the perfmon integration shows its "not available" message and
 * perfmon metric collectors record no values instead of failing.
 */

import java.util.HashMap;
import java.util.Map;

/**
 * Reads Windows performance counters.
 */
public class WPerfmon {

    /**
     * @return whether performance counters can be read here; always false in this build
     */
    public static boolean isAvailable() {
        return false;
    }

    /**
     * @return category name to description for the machine; empty, as no categories are known
     */
    public Map<String, String> getCategories(String machineName, String userName, String password, String domain) {
        return new HashMap<String, String>();
    }

    /**
     * @return the counters of the category on the machine; the root alone, as no counters are known
     */
    public CounterTreeModel getCountersAsModel(String machineName, String userName, String password, String domain, String category) {
        return new CounterTreeModel(machineName, category);
    }

    /**
     * @return whether the counter exists on the connected machine; false, as no counters are known
     */
    public boolean validateCounter(String category, String instance, String counter, WPerfmonCollector connection) {
        return false;
    }

    /**
     * Reads a counter's current value.
     *
     * @throws Exception always, as no counters are known
     */
    public double getCounter(String category, String instance, String counter, WPerfmonCollector connection) throws Exception {
        throw new Exception("Windows performance counters are not available on this host: \\\\"
                + (connection == null ? "" : connection.getMachineName()) + "\\" + category + "\\" + counter
                + (instance == null || instance.length() == 0 ? "" : "(" + instance + ")"));
    }
}
