package com.obvelor.lisa.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.stats.MetricsEditorSupport;
import com.obvelor.lisa.stats.UnixMetricCollector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Collections;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The Unix metric as a run loads it from the staging document, and its reading of a command's
 * output (captured from vmstat and free) the way it reads the SSH session's stdout: skip the
 * header lines, skip lines holding an ignore token, then cut the value by offsets or by token.
 * No SSH host is at hand, so the output is fed from samples.
 */
public class UnixMetricParsingTest {

    /**
     * Like the SNMP load, but with valueType 2. The caller's fields are pasted in unescaped, so
     * they must be well-formed XML.
     */
    private static UnixMetricCollector load(String fields) throws Exception {
        String xml = "<TestCase><Metrics><SampleRate>1</SampleRate><IntervalRate>10</IntervalRate>"
                + "<Metric type=\"" + UnixMetricCollector.class.getName() + "\"><scale>1.0</scale><valueType>2</valueType>"
                + fields + "</Metric></Metrics></TestCase>";
        RunInfo ri = new RunInfo();
        MetricsEditorSupport.loadMetrics(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement(), ri);
        return (UnixMetricCollector) ri.getMetrics().get(0);
    }

    /**
     * Finds a declared method by name and argument count only, so the first match wins and
     * overloads with the same count are not told apart. The target is null for static methods.
     */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : UnixMetricCollector.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so tests can catch the method's own ParseException or IOException.
                    throw e.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the collector does with the session's stdout, step for step (collectOneMetricValue). */
    private static Number read(UnixMetricCollector mc, InputStream out, int ignoreLines, boolean tokens,
            String delim, int index, String metric, int start, int end, int decimals) throws Throwable {
        // These lines are dropped whole, before any ignore-token check.
        for (int i = 0; i < ignoreLines; i++) {
            call(mc, "readLine", out);
        }
        String line;
        // Reading stops at the first line lineToIgnore keeps. readLine throws IOException at end
        // of output, so the loop cannot run past the stream.
        do {
            line = (String) call(mc, "readLine", out);
        } while ((Boolean) call(mc, "lineToIgnore", line));
        String token = tokens ? (String) call(null, "tokenizeLine", line, delim, index)
                : (String) call(null, "parseLine", line, metric, start, end);
        return (Number) call(null, "formatNumber", token, decimals);
    }

    private static InputStream sample(String name) {
        return UnixMetricParsingTest.class.getResourceAsStream(name);
    }

    @Test
    public void valuesAreReadFromCommandOutput() throws Throwable {
        // Numbers are parsed under the US locale. The previous default is restored in finally for
        // the rest of the JVM.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // vmstat: two header lines skipped, the 15th token (id) of the first sample line
            UnixMetricCollector vm = load("<name>vmstat</name><command>vmstat 1 2</command><host>localhost</host>"
                    + "<user>u</user><ignorelinecount>2</ignorelinecount><ignoretokenlist>procs,swpd</ignoretokenlist>"
                    + "<metric>idle</metric><useTokens>1</useTokens><tokenIndex>14</tokenIndex>");
            // read takes these settings from its arguments, not from the collector. Only readLine
            // and lineToIgnore use vm's own state.
            assertEquals(53L, read(vm, sample("vmstat.txt"), 2, true, "", 14, "idle", 0, 0, 0));
            // no lines skipped by count: the ignore tokens drop both headers
            assertEquals(53L, read(vm, sample("vmstat.txt"), 0, true, "", 14, "idle", 0, 0, 0));
            // the same after the metric is saved in the staging document and loaded again
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // writeXML output is wrapped in the TestCase root that loadMetrics is handed in load.
            pw.print("<TestCase>");
            MetricsEditorSupport.writeXML(pw, Collections.singletonList(vm), 1, 10);
            pw.print("</TestCase>");
            pw.flush();
            RunInfo ri = new RunInfo();
            MetricsEditorSupport.loadMetrics(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(sw.toString()))).getDocumentElement(), ri);
            UnixMetricCollector again = (UnixMetricCollector) ri.getMetrics().get(0);
            // With no lines skipped by count, only the reloaded ignore token list can drop the
            // headers. This checks that the list survived the trip.
            assertEquals(53L, read(again, sample("vmstat.txt"), 0, true, "", 14, "idle", 0, 0, 0));
            assertEquals(vm.getShortName(), again.getShortName());

            // free: the header skipped, "free" column of Mem: by offsets
            UnixMetricCollector free = load("<name>free</name><command>free -m</command><host>localhost</host>"
                    + "<user>u</user><ignorelinecount>1</ignorelinecount><metric>free</metric><start>32</start><end>44</end>");
            assertEquals(21871L, read(free, sample("free.txt"), 1, false, null, 0, "free", 32, 44, 0));

            // the developer harness lines: decimals kept to the given places
            String mpstat = "           0.05    0.02    0.05    0.06    0.00   99.82";
            // This line is 55 characters, so end offset 55 is its length. Offset 49 is the space
            // just before 99.82. Decimals 2 keep both places, giving 99.82 as a double.
            assertEquals(99.82, ((Number) call(null, "formatNumber", call(null, "parseLine", mpstat, "idle", 49, 55), 2)).doubleValue(), 0);
            // With ";" as delimiter, index 1 is the second token, "2". Decimals 0 give a Long,
            // hence 2L.
            assertEquals(2L, call(null, "formatNumber", call(null, "tokenizeLine", "a;2;c", ";", 1), 0));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void badOutputIsAParseErrorNotAValue() throws Throwable {
        // Metric and host suffice here. No ignore tokens or ignore count are set.
        UnixMetricCollector mc = load("<metric>m</metric><host>localhost</host>");
        try {
            // Start offset 10 lies past the end of the 5-character line.
            call(null, "parseLine", "short", "m", 10, 20);
            fail("line shorter than the start offset");
        } catch (ParseException expected) {
        }
        try {
            // Index 5 lies past the three tokens.
            call(null, "tokenizeLine", "1 2 3", null, 5);
            fail("no 6th token");
        } catch (ParseException expected) {
        }
        try {
            call(null, "formatNumber", "n/a", 0);
            fail("not a number");
        } catch (ParseException expected) {
        }
        // a blank line is always skipped; output that ends before a value line fails the read
        assertTrue((Boolean) call(mc, "lineToIgnore", "   "));
        // No ignore tokens are set, so a line holding only numbers is kept.
        assertFalse((Boolean) call(mc, "lineToIgnore", " 1 2 3"));
        try {
            // An empty stream must throw, not return null; read's loop relies on that.
            call(mc, "readLine", new ByteArrayInputStream(new byte[0]));
            fail("end of output");
        } catch (IOException expected) {
        }
    }

    @Test
    public void noSshHostLeavesTheMetricUninitialized() throws Exception {
        // no SSH server here (or one that refuses this user): connecting or logging in fails
        UnixMetricCollector mc = load("<metric>m</metric><command>uptime</command><host>localhost</host>"
                + "<user>nobody</user>");
        // initialize returns normally even when SSH fails. The failure shows only in
        // isInitialized.
        mc.initialize();
        assertFalse(mc.isInitialized());
    }
}
