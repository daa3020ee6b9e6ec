/*
 * Declares string constants for date deltas: one unit code for each of milliseconds through days,
 * plus two function names.
 */
package com.obvelor.lisa.vse.common;

import com.obvelor.lisa.annotations.NonNls;

/**
 * constants for {@link VSEDateUtil}
 */
 public interface VSEDateUtilConstants{
    /**
     * The other unit codes are a single letter, but the millisecond code has two, and it starts
     * with the minutes letter.
     */
    @NonNls
    public static final String MILLIS_UNIT_IN_DELTA = "Ms"; // $NON-NLS-1$
    @NonNls
    public static final String SECONDS_UNIT_IN_DELTA = "S"; // $NON-NLS-1$
    @NonNls
    public static final String MINUTES_UNIT_IN_DELTA = "M"; // $NON-NLS-1$
    @NonNls
    public static final String HOURS_UNIT_IN_DELTA = "H"; // $NON-NLS-1$
    @NonNls
    public static final String DAYS_UNIT_IN_DELTA = "D"; // $NON-NLS-1$

    @NonNls
    public static final String DELTA_FROM_CURRENT_FUNCTION_NAME = "doDateDeltaFromCurrent"; // $NON-NLS-1$
    @NonNls
    public static final String DELTA_FROM_REQUEST_FUNCTION_NAME = "doDateDeltaFromRequest"; // $NON-NLS-1$
}
