/*
 * Customizes EclipseLink sessions to run on a LISA connection pool and to watch the SQL they send.
 * customize registers a QueryListener, replaces the login's connector with a JNDIConnector over
 * the DataSource each subclass supplies, and sets sequence preallocation to 250. The listener
 * counts every statement by its first word in static counters shared by all sessions, which
 * sqlStats reports. It also times SELECTs between the pre- and post-execute events. A SELECT
 * slower than QUERY_THRESHOLD_MILLIS raises a logged warning and a Database advice, but only once
 * more than 20 SELECTs have run in the process.
 */
package com.obvelor.lisa.utils.db;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.advice.Advice;

import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.sessions.JNDIConnector;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;

public abstract class LisaSessionCustomizer implements SessionCustomizer {
    private static final Log log = LogFactory.getLog(LisaSessionCustomizer.class.getName());

    /**
     * Process-wide SELECT count. Slow-query warnings start only after it passes 20, so the first
     * queries of the process are never reported.
     */
    private static AtomicLong numQueries = new AtomicLong();

    /**
     * Parsed once at class load from a system property, with a default of 100 ms. A non-numeric
     * value makes class initialization fail with NumberFormatException.
     */
    public static final int QUERY_THRESHOLD_MILLIS = Integer.valueOf(System.getProperty("lisa.eclipselink.query.warn.threshold",
                                                                                        "100"));

    /**
     * Keys are fixed by the static block below, and classify depends on all five being present.
     */
    private static Map<String, AtomicLong> sqlCounts = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * True only when the system property equals true, ignoring case. In that case each debug SQL
     * line carries a stack trace of the caller.
     */
    private static boolean threadDumpOnSql = Boolean.getBoolean("lisa.eclipselink.dumpThreadOnSql");

    public void customize(Session session) throws Exception {
        session.getEventManager().addListener(new QueryListener());
        // The subclass accessor returns a fresh LisaWrappedDataSource from ConnectionPoolManager
        // for each session customized.
        session.getLogin().setConnector(new JNDIConnector(getDataSource()));

        // Each sequence fetch reserves 250 ids, so inserts go to the database for new ids far less
        // often.
        session.getProject().getLogin().getDefaultSequence().setPreallocationSize(250);
    }

    protected abstract DataSource getDataSource();

    private class QueryListener extends SessionEventAdapter {

        /**
         * Start times of this session's SELECTs that have not yet finished. Nested queries pair
         * with their post events last-in, first-out. Both event methods are synchronized on the
         * listener to guard the stack.
         */
        private Stack<Long> queryStack = new Stack<Long>();

        public synchronized void preExecuteQuery(SessionEvent event) {
            String sql = event.getQuery().getSQLString();
            classify(sql);

            if (sql != null) {
                if (log.isDebugEnabled()) {
                    if (threadDumpOnSql) {
                        log.debug("About to send to db : " + sql, new Exception());
                    } else {
                        log.debug("About to send to db : " + sql);
                    }
                }
                // Only statements starting with uppercase SELECT are timed. A lowercase select is
                // counted by classify but never pushed.
                if (sql.startsWith("SELECT")) {
                    numQueries.incrementAndGet();
                    queryStack.push(System.nanoTime());
                }
            }
        }

        public synchronized void postExecuteQuery(SessionEvent event) {
            String sql = event.getQuery().getSQLString();
            // A post event with nothing pushed returns early, so a stray event cannot pop an empty
            // stack.
            if (queryStack.isEmpty()) {
                return;
            }
            if ((sql != null) && (sql.startsWith("SELECT"))) {
                long nowNano = System.nanoTime();
                // Converts nanoseconds to whole milliseconds, truncating: 250,400,000 ns gives 250
                // ms.
                long tookMs = ((nowNano - queryStack.pop()) / 1000000L);
                if (log.isDebugEnabled()) {
                    log.debug("Exec time " + tookMs + "ms : '" + sql + "' nest level " + queryStack.size());
                }
                // With the default threshold, a 150 ms SELECT warns only if more than 20 SELECTs
                // have started since class load.
                if ((tookMs > QUERY_THRESHOLD_MILLIS) && numQueries.get() > 20) {
                    String advice = ModuleCore.resources.get("autogen.utils.db.LisaSessionCustomizer.QueryListener.str.0", new Object[] {
                            tookMs, sql });
                    log.warn(advice);
                    DatabaseAdvice.observe(advice);
                }
            }
        }

        private void classify(String sql) {
            if (sql != null) {

                // Splits on single whitespace and takes the first token. A blank statement yields
                // an empty token, which falls to OTHER.
                String firstWord = sql.trim().split("\\s")[0];
                if (firstWord != null) {
                    firstWord = firstWord.toUpperCase();
                }

                if ("SELECT".equals(firstWord)) {
                    sqlCounts.get("SELECT").incrementAndGet();
                } else if ("INSERT".equals(firstWord)) {
                    sqlCounts.get("INSERT").incrementAndGet();
                } else if ("DELETE".equals(firstWord)) {
                    sqlCounts.get("DELETE").incrementAndGet();
                } else if ("UPDATE".equals(firstWord)) {
                    sqlCounts.get("UPDATE").incrementAndGet();
                } else {
                    sqlCounts.get("OTHER").incrementAndGet();
                }
            }
        }
    }

    static {
        sqlCounts.put("SELECT", new AtomicLong());
        sqlCounts.put("INSERT", new AtomicLong());
        sqlCounts.put("UPDATE", new AtomicLong());
        sqlCounts.put("DELETE", new AtomicLong());
        sqlCounts.put("OTHER", new AtomicLong());
    }

    /**
     * @return A sorted map of database statements executed... counts of SELECT, INSERT,
     * UPDATE, DELETE and OTHER.
     */
    public static Map<String, Long> sqlStats() {
        // A TreeMap orders the keys alphabetically: DELETE, INSERT, OTHER, SELECT, UPDATE. Each
        // count is read separately, so the snapshot is not taken atomically.
        Map<String, Long> map = new TreeMap<String, Long>();
        for (Map.Entry<String, AtomicLong> e : sqlCounts.entrySet()) {
            map.put(e.getKey(), new Long(e.getValue().longValue()));
        }
        return map;
    }

    /**
     * Advice in the Database category that cannot be fixed automatically. observe raises a new
     * instance carrying the slow-query message.
     */
    private static class DatabaseAdvice extends Advice {
        public DatabaseAdvice() {
            super("Database");
            setCanAutoFix(false);
        }

        public String getRecommendation() {
            return ModuleCore.resources.get("autogen.utils.db.LisaSessionCustomizer.DatabaseAdvice.str.0",
                                                 new String[] {});
        }

        public static void observe(String offendingQuery) {
            new DatabaseAdvice().raise(offendingQuery);
        }
    }
}
