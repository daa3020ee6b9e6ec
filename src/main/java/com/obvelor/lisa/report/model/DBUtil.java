package com.obvelor.lisa.report.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Helpers that fit values to the columns of the report database: strings to the VARCHAR length,
 * decimals to the DECIMAL precision and scale.
 */
public class DBUtil {

    /** Length of the VARCHAR columns of the report tables. */
    public static final int MAX_COLUMN_LENGTH = 255;

    /** Precision and scale of the DECIMAL columns (averages and standard deviations). */
    public static final int DECIMAL_PRECISION = 19;
    public static final int DECIMAL_SCALE = 4;

    /** The largest value a DECIMAL column holds. */
    private static final BigDecimal MAX_DECIMAL =
        BigDecimal.TEN.pow(DECIMAL_PRECISION - DECIMAL_SCALE).subtract(BigDecimal.ONE.movePointLeft(DECIMAL_SCALE));
    /**
     * The bounds are 10^15 - 0.0001 = 999999999999999.9999 and its negative, at scale 4 like every
     * other result here.
     */
    private static final BigDecimal MIN_DECIMAL = MAX_DECIMAL.negate();

    private DBUtil() {
    }

    /**
     * A BigDecimal at the column scale. NaN becomes 0; infinities become the column bounds.
     */
    public static BigDecimal makeBigDecimal(double d) {
        if (Double.isNaN(d)) {
            // BigDecimal cannot hold NaN, so it maps to 0.0000 instead of failing.
            return BigDecimal.ZERO.setScale(DECIMAL_SCALE);
        }
        if (Double.isInfinite(d)) {
            return (d > 0) ? MAX_DECIMAL : MIN_DECIMAL;
        }
        // 0.1 is not exact in binary; the rounding in enforceBounds brings it to 0.1000.
        return enforceBounds(new BigDecimal(d));
    }

    /**
     * Round the value to the column scale and clamp it into the column range.
     */
    public static BigDecimal enforceBounds(BigDecimal bd) {
        if (bd == null) {
            return null;
        }
        // Clamps before rounding; an in-range value cannot round past MAX_DECIMAL, which already
        // has scale 4.
        if (bd.compareTo(MAX_DECIMAL) > 0) {
            return MAX_DECIMAL;
        }
        if (bd.compareTo(MIN_DECIMAL) < 0) {
            return MIN_DECIMAL;
        }
        return bd.setScale(DECIMAL_SCALE, RoundingMode.HALF_UP);
    }
}
