/*
 * Builds JSON reports of stored run history (suites, tests, cycles, steps and their messages,
 * events, properties and HTTP timings) by reading the HST_* tables over JDBC and filling org.json
 * objects. Each public static entry point creates a fresh exporter, lets private query methods
 * fill one report object, wraps that object under a single report key and closes the caller's
 * Connection in a finally block, so the connection cannot be used after any entry point returns or
 * throws. The detailed path for one test runs from the test row to its cycles, then to each
 * cycle's messages and steps, then to each step's messages, events, properties and HTTP
 * statistics. Two instance maps link cycle messages to step output: they are filled while a
 * cycle's messages are read and used while its steps are written, so messages must be exported
 * first. Filter arguments are WHERE-clause text that is appended to the SQL as it is.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.test.DataSetManager;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state is only the two position maps below. The static helpers
 * (exportStepMonitorEventsAsJson and the parse methods) use no instance state, so they can be
 * called without an exporter.
 */
public class DatabaseJsonExporter extends DatabaseExporter {

    /**
     * Key under which message arrays are put for suites, cycles and steps. Cycle messages use it
     * only for types other than C, Q and A.
     */
    public static final String MESSAGE_TAG = "MESSAGE";
    public static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * The logger is looked up by the class's fully qualified name, given as a string literal.
     */
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.history.DatabaseJsonExporter");

    /**
     * These fragments carry spaces on both sides, so joins like sql + AND + filter never run two
     * SQL tokens together.
     */
    public static final String WHERE = " WHERE ";
    public static final String AND = " AND ";
    public static final String DELETED_FILTER = " DELETED = 0 ";

    // Stand-alone tests (not run as part of a suite) have a null SUITE_UNIQUE_ID
    public static final String TESTS_NOT_IN_SUITE = " DELETED = 0 AND SUITE_UNIQUE_ID IS NULL ";
    /**
     * Used only by exportTestAsJsonWithFilter, and only when the filter is not empty; without a
     * filter the rows come back in whatever order the database returns them.
     */
    public static final String ORDER_BY_START_TIME = " ORDER BY START_TIME ";
    /**
     * Key for the number of summary rows whose DONE column is 0.
     */
    public static final String RUNNING_CNT_TAG = "RunningCount";

    /**
     * ScreenShot holds the Base64 text of a step image, ScreenShotFormat holds the
     * SCREENSHOT_FORMAT column as read, and StepScreenShots wraps the object returned for a
     * single-step screenshot request.
     */
    public static final String SCREENSHOT_TAG = "ScreenShot";
    public static final String SCREENSHOT_FORMAT_TAG = "ScreenShotFormat";
    public static final String STEP_SCREENSHOTS_TAG = "StepScreenShots";

    /*
     * Quiet steps and event actions keyed by their step position, so that they are exported
     * in the original step sequence.
     */
    private Map<Integer, String> quiteSteps = new HashMap<Integer, String>();
    /**
     * A quiet-step position holds one text, and a later message for the same position replaces the
     * earlier one. An event-action position holds a list that keeps every action in arrival order.
     * Neither map is cleared anywhere in this class, so entries last for the life of the instance;
     * each static entry point therefore builds a new exporter.
     */
    private Map<Integer, List<String>> eventActions = new HashMap<Integer, List<String>>();

    /**
     * Retrieve suites and stand-alone tests as a JSON object based on a WHERE clause.
     * 
     * @param c
     *            the connection object to the DB.
     * @param filter
     *            the WHERE clause condition.
     * @return a JSONObject with tests and suites data.
     * @throws SQLException
     *             if a error occurs.
     * @throws JSONException
     *             if a error occurs.
     */
    public static JSONObject ExportSuiteAndTestAsJsonWithFilter(final Connection c, final String filter) throws SQLException, JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            // Suites come first, as an array under SuiteHistory; stand-alone tests are then added
            // to the same report object under RunHistory.
            exp.exportSuiteAsJsonWithFilter(c, reportJo, filter);
            // With filter "USER_NAME = 'a'", testfilter becomes " DELETED = 0 AND SUITE_UNIQUE_ID
            // IS NULL  AND USER_NAME = 'a'". exportTestAsJsonWithFilter then puts "WHERE DELETED =
            // 0  AND " in front of it, so the DELETED test appears twice, which gives the same
            // rows.
            String testfilter = TESTS_NOT_IN_SUITE;
            if (!StringUtils.isEmpty(filter)) {
                testfilter += AND + filter;
            }
            exp.exportTestAsJsonWithFilter(c, reportJo, testfilter);

            // Every entry point wraps its report under this same key, so callers read each result
            // the same way.
            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            // The connection is closed even if a query or JSON step throws. The exception still
            // propagates, and the debug log below is then skipped.
            close(c);
        }
        // The indented text (indent 3) is built before log.debug is called, whatever the log
        // level.
        log.debug("ExportSuiteAndTestAsJsonWithFilter() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Retrieve suite data as a JSON object.
     * 
     * @param suiteId
     *            the suite id to export.
     * @param c
     *            the connection object to the DB.
     * @return a JSONObject with suites data.
     * @throws SQLException
     *             if a error occurs.
     * @throws JSONException
     *             if a error occurs.
     */
    public static JSONObject ExportSuiteAsJson(final String suiteId, final Connection c) throws SQLException, JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            // For a single suite this adds the suite's messages and a summary of each of its
            // tests; the filtered variants below add neither.
            exp.exportSuiteAsJson(suiteId, c, reportJo);

            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            close(c);
        }
        log.debug("ExportSuiteAsJson() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Returns an array of suite summaries matching filter, without messages or member tests, under
     * SuiteHistory, and closes c. An empty or null filter selects every undeleted suite.
     */
    public static JSONObject ExportSuiteAsJsonWithFilter(final Connection c, final String filter) throws SQLException, JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            exp.exportSuiteAsJsonWithFilter(c, reportJo, filter);

            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            close(c);
        }
        log.debug("ExportSuiteAsJsonWithFilter() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Retrieve test data as a JSON object.
     * 
     * @param testId
     *            the test id to export.
     * @param cycleId
     *            the cycle id to export, or empty for all cycles.
     * @param c
     *            the connection object to the DB.
     * @param bScreenShots
     *            whether step screenshots are included.
     * @return a JSONObject with tests data.
     * @throws SQLException
     *             if a error occurs.
     * @throws JSONException
     *             if a error occurs.
     */
    public static JSONObject ExportTestAsJson(final String testId, final String cycleId, final Connection c, final boolean bScreenShots) throws SQLException,
            JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            // An empty or null cycleId exports only summaries of all cycles. A non-empty cycleId
            // exports that one cycle with its messages and steps, and includes screenshots only
            // when bScreenShots is true.
            exp.exportTestAsJson(testId, cycleId, c, reportJo, bScreenShots);

            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            close(c);
        }
        log.debug("ExportTestAsJson() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Retrieve screenshot data as a JSON object.
     * 
     * @param stepIdStr
     *            the step id to export.
     * @param c
     *            the connection object to the DB.
     * @return a JSONObject with screenshot data.
     * @throws SQLException
     *             if an error occurs.
     * @throws JSONException
     *             if an error occurs.
     */
    public static JSONObject ExportTestStepScreenShotAsJson(final String stepIdStr, final Connection c) throws SQLException, JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            // A non-numeric stepIdStr throws NumberFormatException here; the finally block still
            // closes c.
            long stepId = Long.parseLong(stepIdStr);
            exp.exportTestStepScreenShotAsJson(stepId, c, reportJo);

            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            close(c);
        }
        log.debug("ExportTestStepScreenShotAsJson() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Retrieve distinct user-names from the database.
     */
    public static List<String> listAllUserNames(final Connection c) throws SQLException {
        List<String> names = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();
            // The exporter instance is needed only because fetchUserNames is an instance method;
            // it uses no instance state.
            names = exp.fetchUserNames(c);
        }
        finally {
            close(c);
        }
        return names;
    }

    /**
     * Retrieve all result summary information as a JSON object. Filter parameter within WHERE.
     * 
     * @param c
     *            the connection object to the DB.
     * @param filter
     *            the WHERE clause condition.
     * @return a JSONObject with warning, error counts and pass, abort and running counts.
     * @throws SQLException
     *             if a error occurs.
     * @throws JSONException
     *             if a error occurs.
     */
    public static JSONObject ExportResultSummaryAsJsonWithFilter(final Connection c, final String filter) throws SQLException, JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            // This calls the private overload of the same name, which takes the report object as
            // its second argument.
            exp.ExportResultSummaryAsJsonWithFilter(c, reportJo, filter);
            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            close(c);
        }
        log.debug("ExportResultSummaryAsJsonWithFilter() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Retrieve test data as a JSON object based on a WHERE clause.
     * 
     * @param c
     *            the connection object to the DB.
     * @param filter
     *            the WHERE clause condition.
     * @return a JSONObject with tests data.
     * @throws SQLException
     *             if a error occurs.
     * @throws JSONException
     *             if a error occurs.
     */
    public static JSONObject ExportTestAsJsonWithFilter(final Connection c, final String filter) throws SQLException, JSONException {
        JSONObject jsonObj = null;
        try {
            final DatabaseJsonExporter exp = new DatabaseJsonExporter();

            jsonObj = new JSONObject();
            final JSONObject reportJo = new JSONObject();

            // Unlike ExportSuiteAndTestAsJsonWithFilter, this adds no SUITE_UNIQUE_ID condition,
            // so tests run inside suites are included too.
            exp.exportTestAsJsonWithFilter(c, reportJo, filter);

            jsonObj.put("iTKOReport", reportJo);
        }
        finally {
            close(c);
        }
        log.debug("ExportTestAsJsonWithFilter() return : " + jsonObj.toString(3));
        return jsonObj;
    }

    /**
     * Puts SuiteHistory as a single object, whereas exportSuiteAsJsonWithFilter puts an array
     * under the same key, so readers of SuiteHistory must handle both shapes.
     */
    private void exportSuiteAsJson(final String suiteId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT SUITE_RUN_ID, PARENT_SUITE, NAME, PATH, HOST, USER_NAME, SUITE_DOC_ID, PARALLEL, START_TIME, END_TIME, CONFIG, STARTUP_TEST, TEARDOWN_TEST, SUITE_SKIP_MSG, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DONE, DELETED, SUITE_XML, AUDIT_XML FROM HST_SUITE_RUN WHERE DELETED = 0 AND SUITE_RUN_ID = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        final long begin = System.currentTimeMillis();
        log.debug("begin exportSuite");
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, suiteId);
            rs = ps.executeQuery();
            // The fetch size is set after executeQuery; it is a JDBC hint that applies to the
            // fetches that follow and does not change which rows are returned.
            rs.setFetchSize(50);
            // Only the first matching row is used; the query selects by SUITE_RUN_ID.
            if (rs.next()) {
                final SuiteExecHistory seh = new SuiteExecHistory(rs);
                final JSONObject suiteHistoryJo = new JSONObject();
                seh.exportAsJson(suiteHistoryJo);
                // Messages and member tests go into the same suite object, so the suite JSON
                // carries a MESSAGE array and a RunHistory array next to its own fields.
                exportSuiteMessagesAsJson(suiteId, c, suiteHistoryJo);
                exportTestsInSuiteAsJson(suiteId, c, suiteHistoryJo);
                jo.put("SuiteHistory", suiteHistoryJo);
            }
        }
        finally {
            close(ps, rs);
        }
        log.debug("exportSuite took: " + (System.currentTimeMillis() - begin) + "(ms)");
    }

    /**
     * JSONException is caught and printed rather than thrown, so callers see only SQLException,
     * and jo may be left partly filled.
     */
    private void exportTestAsJson(final String testId, final String cycleId, final Connection c, final JSONObject jo, final boolean bScreenShots)
            throws SQLException {
        final String sql = "SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, STAGING_DOC_ID, COORD_SVR_NAME, HOST, USER_NAME, START_TIME, END_TIME, CONFIG, RUN_NAME, RUN_DOC, LOAD_PATTERN, PLAN_VUSERS, PLAN_DURATION, THINK_TIME, PACE_TXN, PACE_SECS, DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DELETED, TEST_CASE_XML, STAGING_DOC_XML, AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4, USE_IPV6, IP_SPOOFING_ALGORITHM, SAMPLE_RATE, INTERVAL_RATE, USE_PATHFINDER, DONE FROM HST_TEST_RUN WHERE DELETED = 0 AND TEST_RUN_ID = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        final long begin = System.currentTimeMillis();
        log.debug("begin exportTest");
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, testId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            // The result set is passed on unread; exportTestsAsJson advances it and also runs the
            // cycle and property queries on the same connection.
            exportTestsAsJson(rs, cycleId, c, jo, bScreenShots);
        }
        catch (final JSONException e) {
            e.printStackTrace();
        }
        finally {
            close(ps, rs);
        }
        log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
    }

    private void exportTestAsJsonWithFilter(final Connection c, final JSONObject jo, final String filter) throws SQLException, JSONException {
        String sqlAll = "SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, STAGING_DOC_ID, COORD_SVR_NAME, " +
                "HOST, USER_NAME, START_TIME, END_TIME, CONFIG, RUN_NAME, RUN_DOC, LOAD_PATTERN, PLAN_VUSERS, " +
                "PLAN_DURATION, THINK_TIME, PACE_TXN, PACE_SECS, DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, " +
                "FAIL_CNT, PASS_CNT, PINNED, DELETED, TEST_CASE_XML, STAGING_DOC_XML, AUDIT_XML, IP_SPOOFING_ENABLED, " +
                "USE_IPV4, USE_IPV6, IP_SPOOFING_ALGORITHM, SAMPLE_RATE, INTERVAL_RATE, USE_PATHFINDER, DONE FROM HST_TEST_RUN " +
                "WHERE DELETED = 0 ";
        String sql = sqlAll;
        // Appending the filter also appends ORDER BY START_TIME. For filter "HOST = 'h1'" the tail
        // becomes "WHERE DELETED = 0  AND HOST = 'h1' ORDER BY START_TIME ".
        if (!StringUtils.isEmpty(filter)) {
            sql += AND + filter + ORDER_BY_START_TIME;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        final long begin = System.currentTimeMillis();
        log.debug("begin exportTest");
        try {
            ps = c.prepareStatement(sql);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray testJa = new JSONArray();
            while (rs.next()) {
                final TestRunHistory trh = new TestRunHistory(rs);
                final JSONObject testJo = new JSONObject();
                // The flags passed here differ from those in exportTestsInSuiteAsJson only in the
                // last argument.
                trh.exportAsJson(testJo, false, true, false, false, true);
                testJa.put(testJo);
            }
            jo.put("RunHistory", testJa);
        }
        finally {
            close(ps, rs);
        }
        log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
    }

    private void exportSuiteAsJsonWithFilter(final Connection c, final JSONObject jo, final String filter) throws SQLException, JSONException {
        String sqlAll = "SELECT SUITE_RUN_ID, PARENT_SUITE, NAME, PATH, HOST, USER_NAME, SUITE_DOC_ID, PARALLEL, " +
                "START_TIME, END_TIME, CONFIG, STARTUP_TEST, TEARDOWN_TEST, SUITE_SKIP_MSG, WARN_MSG_CNT, ERROR_MSG_CNT, " +
                "ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DONE, DELETED, SUITE_XML, AUDIT_XML FROM HST_SUITE_RUN " +
                "WHERE DELETED = 0 ";
        String sql = sqlAll;
        // No ORDER BY is added here in either case, so suites come back in database order.
        if (!StringUtils.isEmpty(filter)) {
            sql += AND + filter;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        final long begin = System.currentTimeMillis();
        log.debug("begin exportSuite");
        try {
            ps = c.prepareStatement(sql);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray suiteJa = new JSONArray();
            while (rs.next()) {
                final SuiteExecHistory seh = new SuiteExecHistory(rs);
                final JSONObject suiteHistoryJo = new JSONObject();
                seh.exportAsJson(suiteHistoryJo, false, false);
                suiteJa.put(suiteHistoryJo);
            }
            jo.put("SuiteHistory", suiteJa);
        }
        finally {
            close(ps, rs);
        }
        log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
    }

    /**
     * Each row's object is put under the same RunHistory key, so only the last row's object
     * remains. The single caller selects by one TEST_RUN_ID.
     */
    private void exportTestsAsJson(final ResultSet rs, final String cycleId, final Connection c, final JSONObject reportJo, final boolean bScreenShots)
            throws SQLException, JSONException {
        while (rs.next()) {
            // The ID is read from the current row and passed as the string key for the cycle and
            // property queries that follow.
            final String testId = rs.getString("TEST_RUN_ID");
            final TestRunHistory trh = new TestRunHistory(rs);
            final JSONObject historyJo = new JSONObject();
            trh.exportAsJson(historyJo);
            // StringUtils.isEmpty treats null and "" alike, so both choose the all-cycles summary
            // branch.
            if (StringUtils.isEmpty(cycleId)) {
                exportTestCyclesAsJson(testId, c, historyJo);
            }
            else {
                exportTestCyclesAsJson(testId, cycleId, c, historyJo, bScreenShots);
            }
            // Test-level properties are added after the cycles, into the same history object.
            exportTestPropertiesAsJson(testId, c, historyJo);
            reportJo.put("RunHistory", historyJo);
        }
    }

    /**
     * Tests are matched to the suite through SUITE_UNIQUE_ID = suiteId. Only test summaries are
     * produced: no cycles, properties or steps.
     */
    private void exportTestsInSuiteAsJson(final String suiteId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, STAGING_DOC_ID, COORD_SVR_NAME, HOST, USER_NAME, START_TIME, END_TIME, CONFIG, RUN_NAME, RUN_DOC, LOAD_PATTERN, PLAN_VUSERS, PLAN_DURATION, THINK_TIME, PACE_TXN, PACE_SECS, DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, DELETED, TEST_CASE_XML, STAGING_DOC_XML, AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4, USE_IPV6, IP_SPOOFING_ALGORITHM, SAMPLE_RATE, INTERVAL_RATE, USE_PATHFINDER, DONE FROM HST_TEST_RUN WHERE DELETED = 0 AND SUITE_UNIQUE_ID = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        final long begin = System.currentTimeMillis();
        log.debug("begin exportTest");
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, suiteId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray testJa = new JSONArray();
            while (rs.next()) {
                final TestRunHistory trh = new TestRunHistory(rs);
                final JSONObject testJo = new JSONObject();
                trh.exportAsJson(testJo, false, true, false, false, false);
                testJa.put(testJo);
            }
            jo.put("RunHistory", testJa);
        }
        finally {
            close(ps, rs);
        }
        log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
    }

    /**
     * Cycles belong to a test through STAGING_UNIQUE, compared with the test run ID. They are
     * ordered by START_TIME, and only the cycle fields are exported, without messages or steps.
     */
    private void exportTestCyclesAsJson(final String testId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT CYCLE_RUN_ID, END_STATE, MODEL_UNIQUE, RUN, SIM_NAME, INSTANCE, CYCLE_NUM, WARN_MSG_CNT, ERROR_MSG_CNT, START_TIME, END_TIME, CONFIG, DONE FROM HST_CYCLE_RUN WHERE STAGING_UNIQUE = ? ORDER BY START_TIME";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, testId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray cycleHistoryJa = new JSONArray();
            while (rs.next()) {
                final CycleExecHistory ceh = new CycleExecHistory(rs);
                final JSONObject cycleHistoryJo = new JSONObject();
                ceh.exportAsJson(cycleHistoryJo);
                cycleHistoryJa.put(cycleHistoryJo);
            }
            jo.put("CycleHistory", cycleHistoryJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Requires both the test and the cycle ID to match. Each matching cycle gets its messages and
     * steps, with screenshots when bScreenShots is true.
     */
    private void exportTestCyclesAsJson(final String testId, final String cycleId, final Connection c, final JSONObject jo, final boolean bScreenShots)
            throws SQLException, JSONException {
        final String sql = "SELECT CYCLE_RUN_ID, END_STATE, MODEL_UNIQUE, RUN, SIM_NAME, INSTANCE, CYCLE_NUM, WARN_MSG_CNT, ERROR_MSG_CNT, START_TIME, END_TIME, CONFIG, DONE FROM HST_CYCLE_RUN WHERE STAGING_UNIQUE = ? AND CYCLE_RUN_ID = ? ORDER BY START_TIME";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, testId);
            ps.setString(2, cycleId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray cycleHistoryJa = new JSONArray();
            while (rs.next()) {
                final CycleExecHistory ceh = new CycleExecHistory(rs);
                final JSONObject cycleHistoryJo = new JSONObject();
                ceh.exportAsJson(cycleHistoryJo);
                // Must run before exportCycleStepsAsJson: reading the messages fills quiteSteps
                // and eventActions, which the step export then places between the steps.
                exportCycleMessagesAsJson(cycleId, c, cycleHistoryJo);
                exportCycleStepsAsJson(cycleId, c, cycleHistoryJo, bScreenShots);
                cycleHistoryJa.put(cycleHistoryJo);
            }
            jo.put("CycleHistory", cycleHistoryJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Selects properties that belong to the test itself (STEP_STEP_RUN_ID IS NULL) in PROP_ID
     * order. Prop is always put, even as an empty array, unlike the step-level version.
     */
    private void exportTestPropertiesAsJson(final String testId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT PROP_ID, TEST_TEST_RUN_ID, PROP_NAME, PTYPE, TIME_STAMP, PROP_VALUE FROM HST_PROPERTY_INFO WHERE STEP_STEP_RUN_ID IS NULL AND TEST_TEST_RUN_ID = ? ORDER BY PROP_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, testId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray propJa = new JSONArray();
            while (rs.next()) {
                final String type = rs.getString("PTYPE");
                // Only launch properties (type L, any case) are exported. Any other type,
                // including a null PTYPE, is logged and skipped.
                if ("L".equalsIgnoreCase(type)) {
                    final PropertyInfo prop = new LaunchPropertyInfo(rs);
                    final JSONObject propJo = new JSONObject();
                    prop.exportAsJson(propJo);
                    propJa.put(propJo);
                }
                else {
                    log.warn("unable to process test property of type: " + type);
                }
            }
            jo.put("Prop", propJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Sorts cycle messages by TYPE. C messages become companions, split by the tag that
     * exportCompanionAsJson returns; Q messages become quiet steps and A messages become event
     * actions, both held in the instance maps; every other type is exported as a plain message.
     */
    private void exportCycleMessagesAsJson(final String cycleId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT MESSAGE_ID, CYCLE_CYCLE_RUN_ID, TIME_STAMP, MESSAGE_TXT, TYPE, TEST_RUN_ID FROM HST_CYCLE_MESSAGE WHERE CYCLE_CYCLE_RUN_ID = ? ORDER BY MESSAGE_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        final JSONArray cycleHMessagesJa = new JSONArray();
        final JSONArray preCompJa = new JSONArray();
        final JSONArray postCompJa = new JSONArray();
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, cycleId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            while (rs.next()) {
                final CycleMessage msg = new CycleMessage(rs);
                final JSONObject msgJo = new JSONObject();
                // A companion whose tag is neither PreCompanion nor PostCompanion is read but
                // dropped from the output.
                if (msg.getType().equals("C")) {
                    final String tag = msg.exportCompanionAsJson(msgJo);
                    if (tag.equals("PreCompanion")) {
                        preCompJa.put(msgJo);
                    }
                    else if (tag.equals("PostCompanion")) {
                        postCompJa.put(msgJo);
                    }
                }
                else if (msg.getType().equals("Q")) {
                    addQuiteStep(msg);
                }
                else if (msg.getType().equals("A")) {
                    addEventAction(msg);
                }
                else {
                    msg.exportAsJson(msgJo);
                    cycleHMessagesJa.put(msgJo);
                }
            }
            // Each array is written only when non-empty, so readers must treat a missing
            // PreCompanion, PostCompanion or MESSAGE key as empty.
            if (preCompJa.length() > 0) {
                jo.put("PreCompanion", preCompJa);
            }
            if (postCompJa.length() > 0) {
                jo.put("PostCompanion", postCompJa);
            }
            if (cycleHMessagesJa.length() > 0) {
                jo.put(MESSAGE_TAG, cycleHMessagesJa);
            }
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Expects "<position>`: <json text>". For "3`: {\"k\":1}", idx1 is 1, idxStr is "3" and text
     * is "{\"k\":1}", so quiteSteps gets 3 -> that text. A message without the separator is
     * ignored without logging.
     */
    private void addQuiteStep(final CycleMessage msg) {
        final String message = msg.getMessage();
        // indexOf finds the first separator, so the text after it may itself contain "`: ".
        final int idx1 = message.indexOf("`: ");
        if (idx1 > -1) {
            final String idxStr = message.substring(0, idx1);
            final String text = message.substring(idx1 + "`: ".length());
            Integer idxInt = 0;
            try {
                // Integer.valueOf accepts only an optional sign and digits; a prefix with spaces
                // or other characters is logged and the message dropped.
                idxInt = Integer.valueOf(idxStr);
            }
            catch (final NumberFormatException e) {
                log.error("Invalid index number for quiet step", e);
                return;
            }
            quiteSteps.put(idxInt, text);
        }
    }

    /**
     * Emits quiet steps at consecutive positions starting from idx, each followed by the event
     * actions at that position, and stops at the first position with no entry. It returns the next
     * free position. With entries at 2, 3 and 5 and idx 2, it emits 2 and 3, stops at 4 and
     * returns 4; position 5 waits until a later call reaches it.
     */
    private int exportQuietSteps(int idx, final JSONArray nodeHistoryJa) throws JSONException {
        if (nodeHistoryJa == null) {
            log.error("nodeHistoryJa is null.");
            return idx;
        }
        while (true) {
            final String quiteStep = quiteSteps.get(idx);
            if (quiteStep == null) {
                break;
            }
            // An empty text emits no object, but the position still counts: its event actions are
            // emitted and idx still advances.
            if (StrUtil.isNotEmpty(quiteStep)) {
                // The stored text must be JSON object text, or the JSONObject constructor throws
                // JSONException out of the step export.
                final JSONObject obj = new JSONObject(quiteStep);
                nodeHistoryJa.put(obj);
            }
            exportEventActions(idx, nodeHistoryJa);
            idx++;
        }

        return idx;
    }

    /**
     * The position prefix is parsed as in addQuiteStep, and the rest must carry a second "`: "
     * that exportEventActions splits later. For "2`: Click`: pressed OK", position 2 receives
     * "Click`: pressed OK", which is later exported as short "Click" and long "pressed OK".
     */
    private void addEventAction(final CycleMessage msg) {
        final String message = msg.getMessage();
        final int idx1 = message.indexOf("`: ");
        if (idx1 > -1) {
            final String idxStr = message.substring(0, idx1);
            final String text = message.substring(idx1 + "`: ".length());
            Integer idxInt = 0;
            try {
                idxInt = Integer.valueOf(idxStr);
            }
            catch (final NumberFormatException e) {
                log.error("Invalid index number for event action", e);
                return;
            }
            // The list is created on first use and put back each time, so several actions at one
            // position keep their arrival order.
            List<String> v = eventActions.get(idxInt);
            if (v == null) {
                v = new ArrayList<String>();
            }
            v.add(text);
            eventActions.put(idxInt, v);
        }
    }

    /**
     * Turns every action stored at idx into an EventAction object with short and long message
     * parts. Positions with no list emit nothing, and empty strings are skipped.
     */
    private void exportEventActions(final int idx, final JSONArray nodeHistoryJa) throws JSONException {
        if (nodeHistoryJa == null) {
            log.error("nodeHistoryJa is null.");
            return;
        }
        final List<String> values = eventActions.get(idx);
        if (values != null) {
            for (final String s : values) {
                if (StrUtil.isEmpty(s)) {
                    continue;
                }
                final int idx1 = s.indexOf("`: ");
                if (idx1 > -1) {
                    final String shortMsg = s.substring(0, idx1);
                    final String longMsg = s.substring(idx1 + "`: ".length());
                    final JSONObject obj = new JSONObject();
                    obj.put("ExecHistoryType", "EventAction");
                    obj.put("ShortMessage", shortMsg);
                    obj.put("LongMessage", longMsg);
                    nodeHistoryJa.put(obj);
                }
                else {
                    log.error("Invalid format in event action message : " + s);
                }
            }
        }
    }

    /**
     * Merges steps with quiet steps and event actions by position. Position 0 is for actions
     * before the first step, and positions then advance one per emitted item. With quiet step 1,
     * actions {0:[a], 2:[b]} and two step rows, the output is a, quiet1, step1, b, step2: quiet1
     * takes position 1, step1 takes 2 with b after it, and step2 takes 3.
     */
    private void exportCycleStepsAsJson(final String cycleId, final Connection c, final JSONObject jo, final boolean bScreenShots) throws SQLException,
            JSONException {
        String sql = "SELECT STEP_RUN_ID, STEP_NAME, STEP_UID, START_TIME, END_STATE, TYPE_NAME, TARGET, EXEC_MILLIS, BANDWIDTH, REQUEST, RESPONSE, ASSERT, WARN_MSG_CNT, ERROR_MSG_CNT, PAR_SUB_NAME, SCREENSHOT_FORMAT FROM HST_STEP_RUN WHERE CYCLE_RUN_ID = ? ORDER BY STEP_RUN_ID";

        final String sql_screenShots = "SELECT STEP_RUN_ID, STEP_NAME, STEP_UID, START_TIME, END_STATE, TYPE_NAME, TARGET, EXEC_MILLIS, BANDWIDTH, REQUEST, RESPONSE, ASSERT, WARN_MSG_CNT, ERROR_MSG_CNT, PAR_SUB_NAME, SCREENSHOT, SCREENSHOT_FORMAT FROM HST_STEP_RUN WHERE CYCLE_RUN_ID = ? ORDER BY STEP_RUN_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The screenshot query differs only by the SCREENSHOT column, so the blob is fetched
            // only when it is asked for.
            if (bScreenShots) {
                sql = sql_screenShots;
                ps = c.prepareStatement(sql);
            }
            else {
                ps = c.prepareStatement(sql);
            }
            ps.setString(1, cycleId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray nodeHistoryJa = new JSONArray();
            // event actions recorded before the first step
            exportEventActions(0, nodeHistoryJa);
            int idx = 1;
            while (rs.next()) {
                // getLong returns 0 for a SQL NULL, so a step with no ID would query its children
                // with 0.
                final Long stepId = rs.getLong("STEP_RUN_ID");
                // The format is copied into every step object, whether or not the image itself is
                // included.
                final String imgFormat = rs.getString("SCREENSHOT_FORMAT");

                Blob b = null;
                if (bScreenShots) {
                    b = rs.getBlob("SCREENSHOT");
                }
                // Quiet steps that come before this step are flushed first and may move idx
                // forward, so the step takes the next position after them.
                idx = exportQuietSteps(idx, nodeHistoryJa);
                final NodeExecHistory neh = new NodeExecHistory(rs);
                final JSONObject nodeHistoryJo = new JSONObject();
                neh.exportAsJson(nodeHistoryJo);
                nodeHistoryJo.put(SCREENSHOT_FORMAT_TAG, imgFormat);
                // A null or zero-length blob adds no ScreenShot key.
                if (bScreenShots && b != null && b.length() > 0) {
                    exportScreenShotAsJson(b, nodeHistoryJo);
                }
                // Each step runs four more queries on the same connection, so the query count
                // grows with the number of steps.
                exportStepMessagesAsJson(stepId, c, nodeHistoryJo);
                exportStepEventsAsJson(stepId, c, nodeHistoryJo);
                exportStepPropertiesAsJson(stepId, c, nodeHistoryJo);
                exportStepHttpDataAsJson(stepId, c, nodeHistoryJo);
                nodeHistoryJa.put(nodeHistoryJo);
                // Actions are emitted after the step at the step's own position, before idx moves
                // on.
                exportEventActions(idx, nodeHistoryJa);
                idx++;
            }
            // Quiet steps and actions at positions after the last step row are flushed here, so
            // items recorded after the final step still appear.
            idx = exportQuietSteps(idx, nodeHistoryJa);
            exportEventActions(idx, nodeHistoryJa);
            jo.put("StepExecHistory", nodeHistoryJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Collects every event for the step first, then delegates with skipOtherEvents false so that
     * non-monitoring events land in the Event array.
     */
    private void exportStepEventsAsJson(final long stepId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT EVENT_INFO_ID, EVENT_ID, STEP_RUN_ID, TIME_STAMP, SHORT_MSG, LONG_MSG, TEST_RUN_ID FROM HST_EVENT_INFO WHERE STEP_RUN_ID = ? ORDER BY EVENT_INFO_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setLong(1, stepId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final List<EventInfo> events = new ArrayList<EventInfo>();
            while (rs.next()) {
                final EventInfo evt = new EventInfo(rs);
                events.add(evt);
            }
            exportStepMonitorEventsAsJson(events, jo, false);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Sorts events into Assert, PreFilter, PostFilter, DataSet and Event arrays and writes only
     * the non-empty ones. A monitoring event whose parse returns null or an unknown tag is
     * dropped. A true skipOtherEvents drops non-monitoring events as well.
     */
    public static void exportStepMonitorEventsAsJson(final List<EventInfo> events, final JSONObject jo, final boolean skipOtherEvents) throws JSONException {
        final JSONArray assertJa = new JSONArray();
        final JSONArray preFilterJa = new JSONArray();
        final JSONArray postFilterJa = new JSONArray();
        final JSONArray datasetJa = new JSONArray();
        final JSONArray otherEventJa = new JSONArray();
        for (final EventInfo evt : events) {
            final JSONObject eventJo = new JSONObject();
            if (!evt.isMonitoringEvent()) {
                if (!skipOtherEvents) {
                    evt.exportAsJson(eventJo);
                    otherEventJa.put(eventJo);
                }
                continue;
            }

            // eventJo is filled by the parse helpers, and the returned tag picks the array it goes
            // into.
            final String eventTag = exportMonitorEventsAsJson(evt, eventJo);
            if ("Assert".equals(eventTag)) {
                assertJa.put(eventJo);
            }
            else if ("PreFilter".equals(eventTag)) {
                preFilterJa.put(eventJo);
            }
            else if ("PostFilter".equals(eventTag)) {
                postFilterJa.put(eventJo);
            }
            else if ("DataSet".equals(eventTag)) {
                datasetJa.put(eventJo);
            }
        }
        if (assertJa.length() > 0) {
            jo.put("Assert", assertJa);
        }
        if (preFilterJa.length() > 0) {
            jo.put("PreFilter", preFilterJa);
        }
        if (postFilterJa.length() > 0) {
            jo.put("PostFilter", postFilterJa);
        }
        if (datasetJa.length() > 0) {
            jo.put("DataSet", datasetJa);
        }
        if (otherEventJa.length() > 0) {
            jo.put("Event", otherEventJa);
        }
    }

    /**
     * Expects a long message of the form "[TYPE] rest". For "[GLOBAL] detail", idx is 7, the type
     * is "GLOBAL" and the rest is "detail". The type text must exactly match an enum constant
     * name, or valueOf throws IllegalArgumentException. The method returns the array tag, or null
     * when the event is not handled.
     */
    private static String exportMonitorEventsAsJson(final EventInfo evt, final JSONObject jo) throws JSONException {
        final int eid = evt.getEventId();
        String longMsg = evt.getLongMsg() == null ? "" : evt.getLongMsg();
        final int idx = longMsg.indexOf("] ");
        if (idx == -1) {
            log.error("Unable to find event type info, long message : " + longMsg);
        }

        // A null, empty or bracketless long message returns null, so the caller drops the event.
        if (StrUtil.isEmpty(longMsg) || idx == -1) {
            return null;
        }

        // assertion events; 16 is a fired assertion
        if (eid == TestEvent.EVENT_ASSERT_EVALUATED || eid == TestEvent.EVENT_ASSERT) {
            final String type = longMsg.substring("[".length(), idx);
            final Boolean isGlobal = TestNode.ASSERT_FILTER_TYPE.GLOBAL.equals(TestNode.ASSERT_FILTER_TYPE.valueOf(type));
            // Fired is true only for EVENT_ASSERT; for EVENT_ASSERT_EVALUATED it is exported as
            // false.
            final Boolean isFired = eid == TestEvent.EVENT_ASSERT;
            longMsg = longMsg.substring(idx + "] ".length());
            String assertName = evt.getShortMsg();
            // The name is the text between the first '[' and the first ']' of the short message,
            // so "Assert [Total] failed" gives "Total". Without both brackets, the whole short
            // message is used.
            final int idx1 = assertName.indexOf('[');
            final int idx2 = assertName.indexOf(']');
            if ((idx1 > -1) && (idx2 > -1)) {
                assertName = evt.getShortMsg().substring(idx1 + 1, idx2);
            }
            return parseAssertLongMsgAsJson(longMsg, assertName, isFired, isGlobal, jo);
        }
        // filter events
        else if (eid == TestEvent.EVENT_FILTER_EXECUTED) {
            final String keys = longMsg.substring("[".length(), idx);
            longMsg = longMsg.substring(idx + "] ".length());
            // The bracket must hold two space-separated tokens. "[GLOBAL PRE] rest" gives isGlobal
            // true and isPre true, and so the PreFilter tag. Any other token count logs an error
            // and falls through to return null.
            final String[] tokens = keys.split(" ");
            if (tokens.length == 2) { // pre/post and global/step
                final TestNode.ASSERT_FILTER_TYPE type1 = TestNode.ASSERT_FILTER_TYPE.valueOf(tokens[0]);
                final TestNode.FILTER_RUN_TYPE type2 = TestNode.FILTER_RUN_TYPE.valueOf(tokens[1]);
                final Boolean isGlobal = TestNode.ASSERT_FILTER_TYPE.GLOBAL.equals(type1);
                final Boolean isPre = TestNode.FILTER_RUN_TYPE.PRE.equals(type2);
                return parseFilterLongMsgAsJson(longMsg, evt.getShortMsg(), isGlobal, isPre, jo);
            }
            else {
                log.error("Unable to find filter's type (global/step and pre/post), long message : " + longMsg);
            }
        }
        // data set events
        else if (eid == TestEvent.EVENT_DATA_SET_READ) {
            // Same "[TYPE] rest" handling as assertions, but the type is matched against the data
            // set type enum.
            final String type = longMsg.substring("[".length(), idx);
            final Boolean isGlobal = DataSetManager.DATASET_TYPE.GLOBAL.equals(DataSetManager.DATASET_TYPE.valueOf(type));
            longMsg = longMsg.substring(idx + "] ".length());
            return parseDatasetLongMsgAsJson(longMsg, evt.getShortMsg(), isGlobal, jo);
        }
        return null;
    }

    /**
     * Uses only the first record from parseLongMsg, read as result, actual value and expectation.
     * That record must have at least three entries, or List.get throws IndexOutOfBoundsException.
     * The Boolean flags are stored as the strings "true" or "false".
     */
    private static String parseAssertLongMsgAsJson(final String longMsg, final String name, final Boolean isFired, final Boolean isGlobal, final JSONObject jo)
            throws JSONException {
        final List<List<String>> recs = new ArrayList<List<String>>();
        final String message = parseLongMsg(longMsg, recs);
        if (message != null) {
            jo.put("Name", name);
            jo.put("IsFired", isFired.toString());
            jo.put("IsGlobal", isGlobal.toString());
            jo.put("Message", message);
            final List<String> strings = recs.get(0);
            jo.put("Result", strings.get(0));
            jo.put("ActualValue", strings.get(1));
            jo.put("Expectation", strings.get(2));
            return "Assert";
        }
        return null;
    }

    /**
     * Each record becomes a property with a name, an old value and a new value, so every record
     * needs three entries. isPre picks the returned tag.
     */
    private static String parseFilterLongMsgAsJson(final String longMsg, final String filterType, final Boolean isGlobal, final Boolean isPre, final JSONObject jo)
            throws JSONException {
        final List<List<String>> props = new ArrayList<List<String>>();
        final String message = parseLongMsg(longMsg, props);
        if (message != null) {
            final String tag = (isPre) ? "PreFilter" : "PostFilter";
            jo.put("TypeName", filterType);
            jo.put("IsGlobal", isGlobal.toString());
            jo.put("Message", message);
            final JSONArray propertyJa = new JSONArray();
            for (final List<String> strings : props) {
                final JSONObject propJo = new JSONObject();
                propJo.put("Name", strings.get(0));
                propJo.put("OldValue", strings.get(1));
                propJo.put("NewValue", strings.get(2));
                propertyJa.put(propJo);
            }
            jo.put("Property", propertyJa);
            return tag;
        }
        return null;
    }

    /**
     * Each record gives a name and its CDATA text, so only two entries per record are read.
     */
    private static String parseDatasetLongMsgAsJson(final String longMsg, final String name, final Boolean isGlobal, final JSONObject jo) throws JSONException {
        final List<List<String>> props = new ArrayList<List<String>>();
        final String message = parseLongMsg(longMsg, props);
        if (message != null) {
            final String tag = "DataSet";
            jo.put("Name", name);
            jo.put("IsGlobal", isGlobal.toString());
            jo.put("Message", message);
            final JSONArray propertyJa = new JSONArray();
            for (final List<String> strings : props) {
                final JSONObject propJo = new JSONObject();
                propJo.put("Name", strings.get(0));
                propJo.put("CDATA", strings.get(1));
                propertyJa.put(propJo);
            }
            jo.put("Property", propertyJa);
            return tag;
        }
        return null;
    }

    /**
     * Exports the HTTP timing rows for one step in HTTP_PERF_ID order. HTTP_PERF is put even when
     * the array is empty.
     */
    private void exportStepHttpDataAsJson(final Long stepId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT HTTP_PERF_ID, STEP_STEP_RUN_ID, URL_HOST, URL_PORT, URL_FILE, HTTP_METHOD, RESULT_CODE, TOTAL_MILLIS, THROUGHPUT, SERVER_MILLIS, NETWORK_MILLIS, BYTES_SENT, BYTES_READ, TEST_RUN_ID FROM HST_HTTP_PERF WHERE STEP_STEP_RUN_ID = ? ORDER BY HTTP_PERF_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setLong(1, stepId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray statsJa = new JSONArray();
            while (rs.next()) {
                final CommTransStats stats = new CommTransStats(rs);
                final JSONObject statsJo = new JSONObject();
                stats.exportAsJson(statsJo);
                statsJa.put(statsJo);
            }
            jo.put("HTTP_PERF", statsJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Types S and U (any case) are exported, and anything else is logged and skipped. Prop is
     * added only when at least one property was exported.
     */
    private void exportStepPropertiesAsJson(final Long stepId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT PROP_ID, PROP_NAME, PTYPE, TIME_STAMP, PROP_VALUE FROM HST_PROPERTY_INFO WHERE STEP_STEP_RUN_ID = ? ORDER BY PROP_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setLong(1, stepId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray propJa = new JSONArray();
            while (rs.next()) {
                final String type = rs.getString("PTYPE");
                if ("S".equalsIgnoreCase(type)) {
                    final PropertyInfo prop = new SetPropertyInfo(rs);
                    final JSONObject propJo = new JSONObject();
                    prop.exportAsJson(propJo);
                    propJa.put(propJo);
                }
                else if ("U".equalsIgnoreCase(type)) {
                    final PropertyInfo prop = new UsePropertyInfo(rs);
                    final JSONObject propJo = new JSONObject();
                    prop.exportAsJson(propJo);
                    propJa.put(propJo);
                }
                else {
                    log.warn("Unable to process step property of type: " + type);
                }
            }
            if (propJa.length() > 0) {
                jo.put("Prop", propJa);
            }
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * Unlike cycle messages, step messages are not sorted by type, and MESSAGE is put even when
     * the array is empty.
     */
    private void exportStepMessagesAsJson(final Long stepId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT MESSAGE_ID, STEP_STEP_RUN_ID, TIME_STAMP, MESSAGE_TXT, TYPE, TEST_RUN_ID FROM HST_STEP_MESSAGE WHERE STEP_STEP_RUN_ID = ? ORDER BY MESSAGE_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setLong(1, stepId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray msgJa = new JSONArray();
            while (rs.next()) {
                final StepMessage msg = new StepMessage(rs);
                final JSONObject msgJo = new JSONObject();
                msg.exportAsJson(msgJo);
                msgJa.put(msgJo);
            }
            jo.put(MESSAGE_TAG, msgJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * MESSAGE is always put, even when the suite has no messages, so the single-suite export
     * always has this key.
     */
    private void exportSuiteMessagesAsJson(final String suiteId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT MESSAGE_ID, SUITE_SUITE_RUN_ID, TIME_STAMP, MESSAGE_TXT, TYPE FROM HST_SUITE_MESSAGE WHERE SUITE_SUITE_RUN_ID = ? ORDER BY MESSAGE_ID";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setString(1, suiteId);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            final JSONArray msgJa = new JSONArray();
            while (rs.next()) {
                final SuiteMessage msg = new SuiteMessage(rs);
                final JSONObject msgJo = new JSONObject();
                msg.exportAsJson(msgJo);
                msgJa.put(msgJo);
            }
            jo.put(MESSAGE_TAG, msgJa);
        }
        finally {
            close(ps, rs);
        }
    }

    /**
     * UNION removes duplicates across both tables, and the combined result is sorted by USER_NAME.
     * No DELETED condition is applied, so names from deleted runs are included; a SQL NULL user
     * name comes back as a null entry.
     */
    private List<String> fetchUserNames(final Connection c) throws SQLException {
        final String sql = "(SELECT DISTINCT (USER_NAME) FROM HST_TEST_RUN) UNION (SELECT DISTINCT (USER_NAME) FROM HST_SUITE_RUN) ORDER BY USER_NAME";

        PreparedStatement ps = null;
        ResultSet rs = null;
        final List<String> names = new ArrayList<String>();
        final long begin = System.currentTimeMillis();
        log.debug("begin fetchUserNames");
        try {
            ps = c.prepareStatement(sql);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            while (rs.next()) {
                names.add(rs.getString("USER_NAME"));
            }
        }
        finally {
            close(ps, rs);
        }
        log.debug("fetchUserNames took: " + (System.currentTimeMillis() - begin) + "(ms)");
        return names;
    }

    /**
     * Adds up warning, error, abort, fail and pass counts over suites matching the filter and over
     * stand-alone tests matching it, and counts rows not yet done. Selecting the run ID keeps
     * different runs with equal counts as separate rows, since UNION removes only rows that are
     * identical in every column.
     */
    private void ExportResultSummaryAsJsonWithFilter(final Connection c, final JSONObject jo, final String filter) throws SQLException, JSONException {

        int warningCount = 0;
        int errorCount = 0;
        int endAbortCount = 0;
        int endFailCount = 0;
        int endPassingCount = 0;
        int endRunningCount = 0;
        String sqlSuite = "SELECT SUITE_RUN_ID, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, DONE FROM HST_SUITE_RUN"
                + " WHERE DELETED = 0 ";
        String sqlTest = "SELECT TEST_RUN_ID, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, DONE FROM HST_TEST_RUN"
                + " WHERE DELETED = 0 ";

        if (!StringUtils.isEmpty(filter)) {
            sqlSuite += AND + filter;
            // With filter "HOST = 'h'" the test part ends in "WHERE DELETED = 0  AND  DELETED = 0
            // AND SUITE_UNIQUE_ID IS NULL  AND HOST = 'h'", so tests inside suites are counted
            // through their suite row only.
            sqlTest += AND + TESTS_NOT_IN_SUITE + AND + filter;
        }
        else {
            sqlTest += AND + TESTS_NOT_IN_SUITE;
        }
        final String sql = "(" + sqlSuite + ")" + " UNION " + "(" + sqlTest + ")";
        PreparedStatement ps = null;
        ResultSet rs = null;
        final long begin = System.currentTimeMillis();
        log.debug("begin ExportResultSummaryAsJsonWithFilter");
        try {
            ps = c.prepareStatement(sql);
            rs = ps.executeQuery();
            rs.setFetchSize(50);
            while (rs.next()) {
                warningCount += rs.getInt("WARN_MSG_CNT");
                errorCount += rs.getInt("ERROR_MSG_CNT");
                endAbortCount += rs.getInt("ABORT_CNT");
                endFailCount += rs.getInt("FAIL_CNT");
                endPassingCount += rs.getInt("PASS_CNT");
                // A row counts as running when DONE is 0; getInt returns 0 for a SQL NULL, so a
                // null DONE also counts as running.
                if (rs.getInt("DONE") == 0) {
                    ++endRunningCount;
                }
            }
            // Counts are stored as decimal strings rather than JSON numbers.
            jo.put("WarningCount", Integer.toString(warningCount));
            jo.put("ErrorCount", Integer.toString(errorCount));
            jo.put("AbortCount", Integer.toString(endAbortCount));
            jo.put("FailedCount", Integer.toString(endFailCount));
            jo.put("PassCount", Integer.toString(endPassingCount));
            jo.put(RUNNING_CNT_TAG, Integer.toString(endRunningCount));
        }
        finally {
            close(ps, rs);
        }
        log.debug("exportTest took: " + (System.currentTimeMillis() - begin) + "(ms)");
    }

    private void exportScreenShotAsJson(final Blob screenShot, final JSONObject jo) throws JSONException, SQLException {
        log.debug("begin exportScreenShotAsJson");
        // Blob positions start at 1 in JDBC, so this reads the whole blob into memory as one byte
        // array. The long length is cast to int before reading.
        final String encodedScreen = Base64.encodeBytes(screenShot.getBytes(1, (int) screenShot.length()));
        jo.put(SCREENSHOT_TAG, encodedScreen);
    }

    /**
     * Only the first matching row is read. When the blob is null or empty, nothing is put, so the
     * StepScreenShots key is absent rather than empty.
     */
    private void exportTestStepScreenShotAsJson(final long stepId, final Connection c, final JSONObject jo) throws SQLException, JSONException {
        final String sql = "SELECT SCREENSHOT, SCREENSHOT_FORMAT FROM HST_STEP_RUN"
                + WHERE
                + "STEP_RUN_ID = ? ";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(sql);
            ps.setLong(1, stepId);
            rs = ps.executeQuery();
            if (rs.next()) {
                final Blob b = rs.getBlob("SCREENSHOT");
                if (b != null && b.length() > 0) {
                    final JSONObject screenshotJo = new JSONObject();
                    final String format = rs.getString("SCREENSHOT_FORMAT");
                    screenshotJo.put(SCREENSHOT_FORMAT_TAG, format);
                    exportScreenShotAsJson(b, screenshotJo);
                    jo.put(STEP_SCREENSHOTS_TAG, screenshotJo);
                }
            }
        }
        finally {
            close(ps, rs);
        }
    }
}
