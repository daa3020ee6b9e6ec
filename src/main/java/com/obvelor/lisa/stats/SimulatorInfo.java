/*
 * Counts the running instances of one named simulator and reports each change to an optional
 * PerfmonStatKeeper. It joins that keeper on construction and leaves it in simEnded.
 */
package com.obvelor.lisa.stats;

import java.io.Serializable;

/**
 * Simulator Info.  Holds and maintains simulator statistics (specifically Instances).
 */

public class SimulatorInfo implements Serializable {
    private static final long serialVersionUID = 1391414245293603600L;

    String simName;
    int instances;
    private Serializable pskKey;
    /**
     * Transient, so a deserialized copy has no keeper and its updates go nowhere. pskKey is the
     * serializable handle that survives.
     */
    private transient PerfmonStatKeeper psk;

    public SimulatorInfo(String simName, PerfmonStatKeeper psk) {
        this.psk = psk;
        this.simName = simName;
        if (psk != null) psk.addSimulator(this);
    }

    public int getInstances() {
        return instances;
    }

    public Serializable getPSKKey() {
        return pskKey;
    }

    public void setPSKKey(Serializable k) {
        pskKey = k;
    }

    void instanceStart() {
        instances++;
        update();
    }

    void instanceEnd() {
        instances--;
        update();
    }

    void update() {
        if (psk != null) psk.setSimStats(this);
    }

    void simEnded() {
        if (psk != null) psk.removeSimulator(this);
    }

}
