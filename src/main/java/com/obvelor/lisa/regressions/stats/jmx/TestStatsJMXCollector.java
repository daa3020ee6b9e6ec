/*
 * Tests StatsJMXCollector.detectNumericString under JUnit 3: plain integer strings come back as
 * Long, strings with a fraction or exponent come back as Double, and any string that is not parsed
 * comes back as the same String.
 */
package com.obvelor.lisa.regressions.stats.jmx;

import com.obvelor.lisa.stats.jmx.StatsJMXCollector;

import junit.framework.TestCase;

/**
 * Test case for {@link com.obvelor.lisa.stats.jmx.StatsJMXCollector}.
 */
public class TestStatsJMXCollector extends TestCase {

    public TestStatsJMXCollector() {
    }

    /**
     * The name tells TestCase which test method to run.
     */
    public TestStatsJMXCollector(String s) {
        super(s);
    }

    public void testDetectNumericString() {
        assertEquals(Long.valueOf(15), StatsJMXCollector.detectNumericString("15"));
        assertEquals(Long.valueOf(-15), StatsJMXCollector.detectNumericString("-15"));
        assertEquals(Long.valueOf(Long.MAX_VALUE), StatsJMXCollector.detectNumericString(Long.toString(Long.MAX_VALUE)));
        assertEquals(Long.valueOf(Long.MIN_VALUE), StatsJMXCollector.detectNumericString(Long.toString(Long.MIN_VALUE)));
        // A fraction or exponent makes the result a Double, so "1.25E5" must equal
        // Double.valueOf(125000) by Double.equals.
        assertEquals(Double.valueOf(0.25), StatsJMXCollector.detectNumericString("0.25"));
        assertEquals(Double.valueOf(-0.25), StatsJMXCollector.detectNumericString("-0.25"));
        assertEquals(Double.valueOf(125000), StatsJMXCollector.detectNumericString("1.25E5"));
        assertEquals(Double.valueOf(-125000), StatsJMXCollector.detectNumericString("-1.25E5"));
        assertEquals(Double.valueOf(0.0000125), StatsJMXCollector.detectNumericString("1.25E-5"));
        assertEquals(Double.valueOf(-0.0000125), StatsJMXCollector.detectNumericString("-1.25E-5"));
        assertEquals(Double.valueOf(Double.MAX_VALUE), StatsJMXCollector.detectNumericString(Double.toString(Double.MAX_VALUE)));
        assertEquals(Double.valueOf(Double.MIN_VALUE), StatsJMXCollector.detectNumericString(Double.toString(Double.MIN_VALUE)));
        // Rejected inputs include a bare leading or trailing dot, a lone exponent marker, and
        // values beyond the Long or Double range.
        runNegativeTest("notanumber");
        runNegativeTest("12.34.56");
        runNegativeTest(".123");
        runNegativeTest("-.123");
        runNegativeTest("--123");
        runNegativeTest("12-34");
        runNegativeTest("55432675423543267954286542222"); // exceeds max long value
        runNegativeTest("1.23E45454654"); // exceeds max double value
        runNegativeTest("560.");
        runNegativeTest("1.23E");
    }

    /**
     * JUnit 3 runs only methods whose names start with "test", so this timing loop runs only when
     * called directly.
     */
    public void restDetectNumericStringPerformance() {
        int count = 100000;
        long start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            StatsJMXCollector.detectNumericString("-1.25E-5");
        }
        long time = System.currentTimeMillis() - start;
        // For example, 250 ms over 100000 calls prints 0.0025ms per run.
        System.out.println(String.format("%s runs in %d ms = %.4fms per run", count, time, (double) time / count));
    }

    /**
     * Passes only if the input string is returned unchanged, compared with String.equals.
     */
    private static void runNegativeTest(String value) {
        assertEquals(value, StatsJMXCollector.detectNumericString(value));
    }

}
