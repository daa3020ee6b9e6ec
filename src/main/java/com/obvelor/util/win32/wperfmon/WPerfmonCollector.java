package com.obvelor.util.win32.wperfmon;

/*
 * Stand-in: this build has no bridge to the Windows performance counter service (and the hosts
 * it runs on may not be Windows at all). This class only records which machine a counter read is
 * for, so the collectors run; WPerfmon reports no counters for any connection.
 */

/**
 * The connection to a machine's performance counters, made with an account on that machine.
 */
public class WPerfmonCollector {

    private String machineName;

    /**
     * Opens the connection to the machine with the account given.
     */
    public void Connect(String userName, String password, String domain, String machineName) {
        this.machineName = machineName;
    }

    public void Disconnect() {
        machineName = null;
    }

    public String getMachineName() {
        return machineName;
    }
}
