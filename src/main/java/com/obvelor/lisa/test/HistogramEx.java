/*
 * A Histogram whose reservoir can also give a snapshot limited to a window, which it exposes
 * through getSnapshot(long).
 */
package com.obvelor.lisa.test;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Snapshot;

public class HistogramEx extends Histogram {
    private final ReservoirEx reservoirEx;

    public HistogramEx(ReservoirEx reservoir) {
        super(reservoir);
        this.reservoirEx = reservoir;
    }

    public Snapshot getSnapshot(long window) {
        return reservoirEx.getSnapshot(window);
    }
}
