package com.obvelor.lisa.report.ext;

import com.obvelor.lisa.report.model.DBUtil;

import java.math.BigDecimal;

/**
 * A running set of long samples (for example step execution times) summed up as size, sum,
 * minimum, maximum, average and standard deviation.
 */
public class Sample {

    private long size = 0;
    private long sum = 0;
    private long min = 0;
    private long max = 0;

    /** sum of the squares, for the standard deviation */
    private double sumSquares = 0.0;

    public Sample() {
    }

    /**
     * Getters are synchronized so each read sees the fields as last written by any thread.
     */
    public synchronized long getSize() {
        return size;
    }

    public synchronized long getSum() {
        return sum;
    }

    public synchronized long getMin() {
        return min;
    }

    public synchronized long getMax() {
        return max;
    }

    public synchronized BigDecimal getAverage() {
        return DBUtil.makeBigDecimal((size == 0) ? 0.0 : ((double) sum) / size);
    }

    /**
     * The population standard deviation; 0 for fewer than two samples.
     */
    public synchronized BigDecimal getStdDev() {
        if (size < 2) {
            return DBUtil.makeBigDecimal(0.0);
        }
        double avg = ((double) sum) / size;
        // Population variance as mean of squares minus squared mean: samples 2 and 4 give 20/2 -
        // 3*3 = 1.
        double variance = (sumSquares / size) - (avg * avg);
        // Floating-point rounding can leave the difference slightly below zero, which would make
        // sqrt return NaN.
        return DBUtil.makeBigDecimal((variance <= 0.0) ? 0.0 : Math.sqrt(variance));
    }
}
