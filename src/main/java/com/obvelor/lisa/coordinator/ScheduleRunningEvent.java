package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.stats.TestRunInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Convenience objects, allows remote APIs to transmit testing stats for running tests
 */
public final class ScheduleRunningEvent implements Serializable {
    // -----------------------------------
    // Instance Fields
    // -----------------------------------
    private Date ts = new Date();
    /**
     * Set once when the object is built, so the age check that drops running events older than the
     * hour-long timeout measures from creation.
     */
    private String monitorName;
    private String serviceName;
    private TestRunInfo tri;
    /** UID */
    private static final long serialVersionUID = -1981133060519601502L;

    // -----------------------------------
    // Constructors
    // -----------------------------------

    /**
     * Package protection. Instances cannot be changed once created.
     *
     * @param info
     *            - the notion.
     * @param t
     *            - stats for the test
     */
    ScheduleRunningEvent(CVSMonitorInfo info, TestRunInfo t) {
        // Only the names are kept, not the info object, so describes() and the getters work from
        // these copied strings.
        monitorName = info.getName();
        serviceName = info.getServiceName();
        tri = t;
    }

    // -----------------------------------
    // Public Methods and Getters
    // -----------------------------------

    public String getMonitorName() {
        return monitorName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Date getTimeStamp() {
        return ts;
    }

    public TestRunInfo getTri() {
        return tri;
    }

    /**
     * Test the incoming monitor
     *
     * @param info
     *            - the one in question
     * @return true, if this is for that monitor's events.
     */
    boolean describes(CVSMonitorInfo info) {
        // Matching is done by the monitor's own isUs check against the stored service and monitor
        // names.
        return info.isUs(serviceName, monitorName);
    }
}
