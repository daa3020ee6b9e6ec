/*
 * Keeps the measurements of the last hour for metrics snapshots: update stores each value under a
 * strictly increasing scaled tick in a sorted map, and trim drops entries older than the window
 * before size and snapshots read.
 */
package com.obvelor.lisa.test;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Snapshot;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link com.codahale.metrics.Reservoir} implementation backed by a sliding time window that keeps the
 * measurements of the last hour
 */
public class SlidingHourWindowReservoir implements ReservoirEx {
	
	private static final int COLLISION_BUFFER = 256;
    private static final int TRIM_THRESHOLD = 256;

    private final Clock clock = Clock.defaultClock();
    private final ConcurrentSkipListMap<Long, Long> measurements;
    private final long window;
    private final AtomicLong lastTick;
    private final AtomicLong count;

    public SlidingHourWindowReservoir() {
        this.measurements = new ConcurrentSkipListMap<Long, Long>();
        this.lastTick = new AtomicLong();
        this.count = new AtomicLong();
        // The window uses the same scaled units as the ticks: one hour of nanoseconds times 256.
        this.window = TimeUnit.HOURS.toNanos(1) * COLLISION_BUFFER;
    }

    @Override
    public int size() {
        trim();
        return measurements.size();
    }

    @Override
    public void update(long value) {
        // Trimming on only every 256th update keeps writes cheap.
        if (count.incrementAndGet() % TRIM_THRESHOLD == 0) {
            trim();
        }
        measurements.put(getTick(), value);
    }

    @Override
    public Snapshot getSnapshot() {
        trim();
        return new Snapshot(measurements.values());
    }
    
	@Override
	public Snapshot getSnapshot(long snapshot_window) {
		if (snapshot_window==0){
			return getSnapshot();
		}
        trim();
        // snapshot_window is subtracted from a scaled tick, so it is in nanoseconds times 256;
        // zero gives the whole hour.
        return new Snapshot(measurements.tailMap(getTick()-snapshot_window).values());	
	}

    private long getTick() {
        for (; ; ) {
            final long oldTick = lastTick.get();
            final long tick = clock.getTick() * COLLISION_BUFFER;
            // ensure the tick is strictly incrementing even if there are duplicate ticks
            final long newTick = tick > oldTick ? tick : oldTick + 1;
            if (lastTick.compareAndSet(oldTick, newTick)) {
                return newTick;
            }
        }
    }

    private void trim() {
        measurements.headMap(getTick() - window).clear();
    }
}
