/*
 * Adds to the metrics Reservoir a snapshot method that takes a test duration.
 */
package com.obvelor.lisa.test;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;

public interface ReservoirEx extends Reservoir {

	public Snapshot getSnapshot(long ptestDuration);
}
