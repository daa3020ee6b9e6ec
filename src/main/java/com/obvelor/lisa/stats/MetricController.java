/*
 * The remote interface for one test run's metric collection: sample rate and interval size, the
 * collection timeout, the set of collectors keyed by short name, and a start, pause and stop
 * lifecycle. Every method may throw RemoteException. In MetricControllerImpl the collector thread
 * stays blocked until startCollecting is called, and the actual shutdown runs on a timer some
 * seconds after stopCollecting.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

public interface MetricController extends Serializable {

    /**
     * MetricControllerImpl appends the coordinator's unique id to this to form its service name.
     */
    public static final String TARGET_NAME = ModuleLegacy.resources.get("autogen.stats.MetricController.str.0");

    public void setIntervalSize(int intervalSize) throws RemoteException;

    public int getIntervalSize() throws RemoteException;

    // in SECONDS! conversion to MS allowed.
    public void setSampleRate(int newSample) throws RemoteException;

    public int getSampleRate() throws RemoteException;

    /**
     * The timeout is given in seconds; MetricControllerImpl stores it as milliseconds.
     */
    public void setCollectTimeout(int timeoutSeconds) throws RemoteException;

    /**
     * The implementation returns a copy of its MetricData, not the live object.
     */
    public MetricData getMetricData() throws RemoteException;

    public List<MetricStatusInfo> getMSIList() throws RemoteException;

    public MetricStatusInfo getMetric(String name) throws RemoteException;

    /**
     * The returned record is how a collector is later found by short name in getMetric,
     * removeCollector and modifyScaleLive.
     */
    public MetricStatusInfo addCollector(MetricCollector coll) throws RemoteException;

    public void removeCollector(String metricName) throws RemoteException;

    public void modifyScaleLive(String metricName, double newScale) throws RemoteException;

    /**
     * Releases the blocked collector thread and clears the pause flag.
     */
    public void startCollecting() throws RemoteException;

    public void pauseCollecting() throws RemoteException;

    public boolean isPaused() throws RemoteException;

    /**
     * In the implementation a second call only logs, and the shutdown itself is delayed by a
     * timer.
     */
    public void stopCollecting() throws RemoteException;
}
