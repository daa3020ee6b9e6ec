/*
 * Writes stored run history from a JDBC connection to a UTF-8 XML file, for either one suite run
 * or one test run. The two public entry points open the file and the wrapper elements, then a
 * chain of private methods descends the history tables: suite, suite messages, tests; per test its
 * cycles (with cycle messages and steps, and per step its messages, events, properties and HTTP
 * data), launch properties, metrics with their values, and alerts. Each level writes its opening
 * element, lets the nested queries write children, then writes the closing element, so the call
 * order fixes the XML nesting. Every query shares the caller's connection, and parseLongMsg
 * separately splits an encoded event message into records of field values.
 */
package com.obvelor.lisa.history;

import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseExporter
{
	public static final String MESSAGE_TAG  = "MESSAGE";
	
	/**
	 * Platform line separator, read once when the class loads.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.history.DatabaseExporter");
	
	static final String ASSERT_TAG = "Assert";
	static final String ASSERT_IS_FIRED_TAG = "IsFired";
	static final String PRE_FILTER_TAG = "PreFilter";
	static final String POST_FILTER_TAG = "PostFilter";
	static final String DATASET_TAG = "DataSet";
	static final String EXEC_HISTORY_TYPE_TAG = "ExecHistoryType";
	static final String EXEC_HISTORY_TYPE_EVENT_ACTION = "EventAction";
	static final String SHORT_MSG_TAG = "ShortMessage";
	static final String LONG_MSG_TAG = "LongMessage";
	static final String PROPERTY_TAG = "Property";
	static final String NAME_TAG = "Name";
	static final String EVENT_MSG_TAG = "Message";
	static final String IS_GLOBAL_TAG = "IsGlobal";
	static final String PROPERTY_OLD_VALUE_TAG = "OldValue";
	static final String PROPERTY_NEW_VALUE_TAG = "NewValue";
	static final String ASSERT_EVAL_RESULT_TAG = "Result";
	static final String ASSERT_ACTUAL_VALUE_TAG = "ActualValue";
	static final String ASSERT_EXPECT_VALUE_TAG = "Expectation";


	public DatabaseExporter() {}
	
	/**
	 * Creates or truncates f and writes the header plus iTKOReportList and iTKOReport wrappers
	 * around one suite run. If suiteId matches no row the file still gets the header and empty
	 * wrappers. The writer is closed in the finally block even when a query throws, which can
	 * leave a partial file with unclosed elements; IOException can come only from opening the
	 * stream, because PrintWriter records write errors instead of throwing them. The connection c
	 * is closed before this returns, through exportSuite.
	 */
	public static void ExportSuiteAsXML(String suiteId, File f, Connection c)
		throws SQLException, IOException
	{
		PrintWriter w = null;
		try
		{
			DatabaseExporter d =
				new DatabaseExporter();
			w =
				new PrintWriter(
					new OutputStreamWriter(
						new FileOutputStream(f),
						"UTF-8"));
			// The header has to be written before any element.
			XMLUtils.streamXMLHeader(w);
			XMLUtils.streamOpenTag(w, "iTKOReportList");
			XMLUtils.streamOpenTag(w, "iTKOReport");
			d.exportSuite(suiteId, c, w);
			XMLUtils.streamCloseTag(w, "iTKOReport");
			XMLUtils.streamCloseTag(w, "iTKOReportList");
		}
		finally
		{
			if (w != null)
			{
				w.close();
			}
		}
	}

	/**
	 * Same as ExportSuiteAsXML but for a single test run, matched on TEST_RUN_ID. Unlike the suite
	 * path, nothing here closes c, so the caller keeps ownership of the connection.
	 */
	public static void ExportTestAsXML(String testId, File f, Connection c)
		throws SQLException, IOException
	{
		PrintWriter w = null;
		try
		{
			DatabaseExporter d =
				new DatabaseExporter();
			w =
				new PrintWriter(
					new OutputStreamWriter(
						new FileOutputStream(f),
						"UTF-8"));
			XMLUtils.streamXMLHeader(w);
			XMLUtils.streamOpenTag(w, "iTKOReportList");
			XMLUtils.streamOpenTag(w, "iTKOReport");
			d.exportTest(testId, c, w);
			XMLUtils.streamCloseTag(w, "iTKOReport");
			XMLUtils.streamCloseTag(w, "iTKOReportList");
		}
		finally
		{
			if (w != null)
			{
				w.close();
			}
		}
	}

	/**
	 * Writes the suite element with its messages and its tests nested inside; when no row matches,
	 * nothing is written. All nested exports must run before the finally block, because that block
	 * closes the shared connection as well as this statement and result set.
	 */
	private void exportSuite(String suiteId, Connection c, PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT SUITE_RUN_ID, PARENT_SUITE, NAME, PATH, HOST, USER_NAME, " +
				"SUITE_DOC_ID, PARALLEL, START_TIME, END_TIME, CONFIG, " +
				"STARTUP_TEST, TEARDOWN_TEST, SUITE_SKIP_MSG, WARN_MSG_CNT, " +
				"ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, PASS_CNT, PINNED, " +
				"DONE, DELETED, SUITE_XML, AUDIT_XML " +
				"FROM HST_SUITE_RUN " +
				"WHERE SUITE_RUN_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportSuite");
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, suiteId);
			rs = ps.executeQuery(); // only one
			// suite
			if (rs.next())
			{
				// The history object is built from the current row, so it has to be created after
				// rs.next() has positioned the cursor.
				SuiteExecHistory seh = new SuiteExecHistory(rs);
				seh.exportAsXML(w);
				exportSuiteMessages(suiteId, c, w);
				exportSuiteTests(suiteId, c, w);
				seh.exportAsXMLClose(w);
			}
		}
		finally
		{
			// The three-argument close also closes c, rolling back any open transaction first, so
			// c is unusable after a suite export.
			close(c, ps, rs);
		}
		log.debug(
			"exportSuite took: "
				+ (System.currentTimeMillis() - begin)
				+ "(ms)");
	}

	/**
	 * Exports every test run whose SUITE_UNIQUE_ID equals the suite id, oldest start time first.
	 * This result set stays open while exportTests runs further queries on the same connection for
	 * each row.
	 */
	private void exportSuiteTests(String suiteId, Connection c, PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, " +
				"STAGING_DOC_ID, COORD_SVR_NAME, HOST, USER_NAME, START_TIME, " +
				"END_TIME, CONFIG, RUN_NAME, RUN_DOC, LOAD_PATTERN, " +
				"PLAN_VUSERS, PLAN_DURATION, THINK_TIME, PACE_TXN, PACE_SECS, " +
				"DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, " +
				"PASS_CNT, PINNED, DELETED, TEST_CASE_XML, STAGING_DOC_XML, " +
				"AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4, USE_IPV6, " +
				"IP_SPOOFING_ALGORITHM, SAMPLE_RATE, INTERVAL_RATE, USE_PATHFINDER, DONE " +
				"FROM HST_TEST_RUN " +
				"WHERE SUITE_UNIQUE_ID = ? " +
				"ORDER BY START_TIME";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportSuiteTest");
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			// exportTests advances rs itself, so the cursor must still be before the first row
			// here.
			exportTests(rs, c, w);
		}
		finally
		{
			close(ps, rs);
		}
		log.debug(
			"exportSuiteTest took: "
				+ (System.currentTimeMillis() - begin)
				+ "(ms)");
	}

	/**
	 * Uses the same column list as exportSuiteTests, because both hand their rows to exportTests
	 * and TestRunHistory. Zero matching rows writes nothing.
	 */
	private void exportTest(String testId, Connection c, PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT TEST_RUN_ID, SUITE_UNIQUE_ID, MODEL_ID, MODEL_NAME, " +
				"STAGING_DOC_ID, COORD_SVR_NAME, HOST, USER_NAME, START_TIME, " +
				"END_TIME, CONFIG, RUN_NAME, RUN_DOC, LOAD_PATTERN, " +
				"PLAN_VUSERS, PLAN_DURATION, THINK_TIME, PACE_TXN, PACE_SECS, " +
				"DIST_PATTERN, WARN_MSG_CNT, ERROR_MSG_CNT, ABORT_CNT, FAIL_CNT, " +
				"PASS_CNT, PINNED, DELETED, TEST_CASE_XML, STAGING_DOC_XML, " +
				"AUDIT_XML, IP_SPOOFING_ENABLED, USE_IPV4, USE_IPV6, " +
				"IP_SPOOFING_ALGORITHM, SAMPLE_RATE, INTERVAL_RATE, USE_PATHFINDER, DONE " +
			    "FROM HST_TEST_RUN " +
				"WHERE TEST_RUN_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long begin = System.currentTimeMillis();
		log.debug("begin exportTest");
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			exportTests(rs, c, w);
		}
		finally
		{
			close(ps, rs);
		}
		log.debug(
			"exportTest took: "
				+ (System.currentTimeMillis() - begin)
				+ "(ms)");
	}

	/**
	 * For each row, opens the test element, writes cycles, launch properties, metrics and alerts
	 * in that order, and closes the element. The TEST_RUN_ID read from the row is the key passed
	 * to every nested query.
	 */
	private void exportTests(ResultSet rs, Connection c, PrintWriter w)
		throws SQLException
	{
		while (rs.next())
		{
			String testId = rs.getString("TEST_RUN_ID");
			TestRunHistory trh = new TestRunHistory(rs);
			trh.exportAsXML(w);
			exportTestCycles(testId, c, w);
			exportTestProperties(testId, c, w);
			exportMetrics(testId, c, w);
			exportMetricAlerts(testId, c, w);
			trh.exportAsXMLClose(w);
		}
	}
	
	/**
	 * Cycles are linked to a test through STAGING_UNIQUE, which is matched against the test run
	 * id, and come out in start-time order.
	 */
	private void exportTestCycles(
		String testId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT CYCLE_RUN_ID, END_STATE, MODEL_UNIQUE, " +
				"RUN, SIM_NAME, INSTANCE, CYCLE_NUM, WARN_MSG_CNT, " +
				"ERROR_MSG_CNT, START_TIME, END_TIME, CONFIG, DONE " +
				"FROM HST_CYCLE_RUN " +
				"WHERE STAGING_UNIQUE = ? " +
				"ORDER BY START_TIME";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				String cycleId = rs.getString("CYCLE_RUN_ID");
				CycleExecHistory ceh = new CycleExecHistory(rs);
				ceh.exportAsXML(w);
				// Only adds a line break after the cycle's opening element; it does not change the
				// structure.
				w.println();
				exportCycleMessages(cycleId, c, w);
				exportCycleSteps(cycleId, c, w);
				ceh.exportAsXMLClose(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}

	/**
	 * Test-level properties are the HST_PROPERTY_INFO rows with no step id. Only type L, compared
	 * without case, is exported; any other type, including a null PTYPE, is logged as a warning
	 * and skipped.
	 */
	private void exportTestProperties(
		String testId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT PROP_ID, TEST_TEST_RUN_ID, PROP_NAME, PTYPE, TIME_STAMP, " +
				"PROP_VALUE " +
				"FROM HST_PROPERTY_INFO " +
				"WHERE STEP_STEP_RUN_ID IS NULL AND TEST_TEST_RUN_ID = ? ORDER BY PROP_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, testId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				String type = rs.getString("PTYPE");
				if ("L".equalsIgnoreCase(type))
				{
					PropertyInfo prop = new LaunchPropertyInfo(rs);
					prop.exportAsXML(w);
				}
				else
				{
					log.warn("unable to process test property of type: " + type);
				}
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * The caller passes the test run id as stagingId, so alerts are keyed on the same id as the
	 * test.
	 */
	private void exportMetricAlerts(
		String stagingId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT ALERT_ID, STAGING_ID, HIGH_VALUE, LOW_VALUE, " +
				"OBSERVED_VALUE, TIME_STAMP, LONG_DESC " +
				"FROM HST_METRIC_ALERT " +
				"WHERE STAGING_ID = ? ORDER BY ALERT_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, stagingId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				MetricHistoryAlert ma = new MetricHistoryAlert(rs);
				ma.exportAsXML(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}

	/**
	 * Writes the cycle's messages in MESSAGE_ID order inside the open cycle element.
	 */
	private void exportCycleMessages(
		String cycleId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT MESSAGE_ID, CYCLE_CYCLE_RUN_ID, TIME_STAMP, MESSAGE_TXT, " +
				"TYPE, TEST_RUN_ID " +
				"FROM HST_CYCLE_MESSAGE " +
				"WHERE CYCLE_CYCLE_RUN_ID = ? ORDER BY MESSAGE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, cycleId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				CycleMessage msg = new CycleMessage(rs);
				msg.exportAsXML(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}

	/**
	 * For each step, opens its element, writes messages, events, properties and HTTP data in that
	 * order, then closes it.
	 */
	private void exportCycleSteps(
		String cycleId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT STEP_RUN_ID, STEP_NAME, STEP_UID, START_TIME, END_STATE, " +
				"TYPE_NAME, TARGET, EXEC_MILLIS, BANDWIDTH, REQUEST, " +
				"RESPONSE, ASSERT, WARN_MSG_CNT, ERROR_MSG_CNT, PAR_SUB_NAME " +
				"FROM HST_STEP_RUN " +
				"WHERE CYCLE_RUN_ID = ? ORDER BY STEP_RUN_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, cycleId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				// getLong returns 0 for an SQL NULL, so a missing step id would query the child
				// tables with 0.
				Long stepId = rs.getLong("STEP_RUN_ID");
				NodeExecHistory neh = new NodeExecHistory(rs);
				neh.exportAsXML(w);
				exportStepMessages(stepId, c, w);
				exportStepEvents(stepId, c, w);
				exportStepProperties(stepId, c, w);
				exportStepHttpData(stepId, c, w);
				neh.exportAsXMLClose(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * Writes the step's event rows in EVENT_INFO_ID order.
	 */
	private void exportStepEvents(
		long stepId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT EVENT_INFO_ID, EVENT_ID, STEP_RUN_ID, TIME_STAMP, SHORT_MSG, " +
				"LONG_MSG, TEST_RUN_ID " +
				"FROM HST_EVENT_INFO " +
				"WHERE STEP_RUN_ID = ? ORDER BY EVENT_INFO_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				EventInfo evt = new EventInfo(rs);
				evt.exportAsXML(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}

	/**
	 * Returns the start offset of each segment: 0, then the index just after each occurrence of
	 * delim. Example with content "a`!b`!" and delim "`!": matches at 1 and 4 give [0, 3, 6], and
	 * the last offset points at the empty text after the trailing delimiter. The loop ends only
	 * through the break when indexOf finds no further match.
	 */
	private static List<Integer> parseEventRecord(String content, String delim)
	{
		List<Integer> allIdx = new ArrayList<Integer>();
		allIdx.add(0);

		int idx1 = 0;
		while (idx1 > -1)
		{
			int idx2 = content.indexOf(delim, idx1);
			if (idx2 <= -1)
			{
				break;
			}

			idx1 = idx2 + delim.length();
			allIdx.add(idx1);
		}

		return allIdx;
	}

	/**
	 * Expects text`{header`!record`!record...`} where each record is name: value pairs split by
	 * `^. It returns the text before the first `{ and appends one list of values per record to
	 * alRecs. Trace for "Hi`{H`!a: 1`^b: 2`^`!`}": message "Hi", header "H" is dropped, records
	 * start at offsets [0, 14], record 0 trims to "a: 1`^b: 2`^", fields give ["1", "2"], and the
	 * empty trailing record and field are skipped. It returns null if the closing `}, the `{ or
	 * any `! is missing, or if a field lacks ": ".
	 */
	protected static String parseLongMsg(String sMsg, List<List<String>> alRecs)
	{
		/*
		 * Format: <message>`{<header>`!(<name>: <value>`^)+`!...`}
		 */
		if (!sMsg.endsWith("`}"))
		{
			return null;
		}

		// Index where the closing `} begins; the inner text ends there.
		int idxEnd = sMsg.length() - "`}".length();
		int idxStart = sMsg.indexOf("`{");
		if (idxStart == -1)
		{
			return null;
		}

		String message = sMsg.substring(0, idxStart);
		sMsg = sMsg.substring(
			idxStart + "`{".length(),
			idxEnd);

		// The first `! ends the header, so everything before it is discarded.
		int idx = sMsg.indexOf("`!");
		if (idx > -1)
		{
			String sChangedProps = sMsg.substring(idx
				+ "`!".length());

			boolean bError = false;
			List<Integer> allRecIdx = parseEventRecord(
				sChangedProps,
				"`!");
			for (int i = 0; i < allRecIdx.size(); i++)
			{
				String sRec = null;
				if (i == allRecIdx.size() - 1)
				{
					// last element
					sRec = sChangedProps.substring(allRecIdx
						.get(i)
						.intValue());
				}
				else
				{
					sRec = sChangedProps.substring(
						allRecIdx.get(i).intValue(),
						allRecIdx.get(i + 1).intValue());
				}

				// Each segment except the last still carries its trailing delimiter, which is cut
				// off here.
				if (sRec.endsWith("`!"))
				{
					sRec = sRec.substring(
						0,
						sRec.length() - "`!".length());
				}

				// The empty text after a trailing "`!" is not a record.
				if (sRec.length() == 0 && i == allRecIdx.size() - 1)
				{
					continue;
				}

				// An empty record that is not last still yields an empty list, because its only
				// field is the skipped empty last one.
				List<String> recsList = new ArrayList<String>();
				List<Integer> allFieldIdx = parseEventRecord(
					sRec,
					"`^");
				for (int j = 0; j < allFieldIdx.size(); j++)
				{
					String sField = null;
					if (j == allFieldIdx.size() - 1)
					{
						// last field
						sField = sRec.substring(allFieldIdx
							.get(j)
							.intValue());
					}
					else
					{
						sField = sRec.substring(
							allFieldIdx.get(j).intValue(),
							allFieldIdx.get(j + 1).intValue());
					}

					if (sField.endsWith("`^"))
					{
						sField = sField.substring(
							0,
							sField.length()
								- "`^".length());
					}

					// The empty text after a trailing "`^" is not a field.
					if (sField.length() == 0 && j == allFieldIdx.size() - 1)
					{
						continue;
					}

					int fieldIdx = sField.indexOf(": ");
					if (fieldIdx <= -1)
					{
						bError = true;
						log.error("Error occurred in parsing fields from event long message, field = "
							+ sField);
						break;
					}

					// Keeps only the text after the first ": ", so names are dropped and a value
					// may itself contain ": ".
					String field = sField.substring(fieldIdx + ": ".length());
					recsList.add(field);
				}

				if (bError)
				{
					break;
				}

				alRecs.add(recsList);
			}

			// On error alRecs keeps the records added before the failing one; the failing record's
			// list is never added, because the break comes before add.
			return bError ? null : message;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Writes the step's HTTP timing rows in HTTP_PERF_ID order.
	 */
	private void exportStepHttpData(
		Long stepId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT HTTP_PERF_ID, STEP_STEP_RUN_ID, URL_HOST, URL_PORT, " +
				"URL_FILE, HTTP_METHOD, RESULT_CODE, TOTAL_MILLIS, " +
				"THROUGHPUT, SERVER_MILLIS, NETWORK_MILLIS, BYTES_SENT, " +
				"BYTES_READ, TEST_RUN_ID " +
				"FROM HST_HTTP_PERF " +
				"WHERE STEP_STEP_RUN_ID = ? ORDER BY HTTP_PERF_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				CommTransStats stats = new CommTransStats(rs);
				stats.exportAsXML(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * Step properties are matched only on the step id. Type S becomes a SetPropertyInfo and U a
	 * UsePropertyInfo, both compared without case; other types are logged and skipped.
	 */
	private void exportStepProperties(
		Long stepId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT PROP_ID, PROP_NAME, PTYPE, TIME_STAMP, PROP_VALUE " +
				"FROM HST_PROPERTY_INFO " +
				"WHERE STEP_STEP_RUN_ID = ? ORDER BY PROP_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				String type = rs.getString("PTYPE");
				if ("S".equalsIgnoreCase(type))
				{
					PropertyInfo prop = new SetPropertyInfo(rs);
					prop.exportAsXML(w);
				}
				else if ("U".equalsIgnoreCase(type))
				{
					PropertyInfo prop = new UsePropertyInfo(rs);
					prop.exportAsXML(w);
				}
				else
				{
					log.warn("Unable to process step property of type: " + type);
				}
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * Writes the step's messages in MESSAGE_ID order inside the open step element.
	 */
	private void exportStepMessages(
		Long stepId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT MESSAGE_ID, STEP_STEP_RUN_ID, TIME_STAMP, MESSAGE_TXT, TYPE, TEST_RUN_ID " +
				"FROM HST_STEP_MESSAGE " +
				"WHERE STEP_STEP_RUN_ID = ? ORDER BY MESSAGE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setLong(1, stepId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				StepMessage msg = new StepMessage(rs);
				msg.exportAsXML(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * For each metric row, writes its element, then the value rows that share both the staging id
	 * and the metric's LONG_DESC. Nothing in this method writes a closing call for the metric
	 * element.
	 */
	private void exportMetrics(
		String stagingId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT METRIC_ID, STAGING_ID, SHORT_DESC, LONG_DESC, " +
				"COLOR_CODE, DETAIL_XML " +
				"FROM HST_METRIC_INFO " +
				"WHERE STAGING_ID = ? ORDER BY METRIC_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, stagingId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				MetricHistoryStart mhs = new MetricHistoryStart(rs);
				mhs.exportAsXML(w);
				w.println();
				// The metric's long description is the only link to its values, so it is read from
				// the built object rather than from the row.
				exportMetricValues(stagingId, mhs.getLongDesc(), c, w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}

	/**
	 * Matches values on both stagingId and desc, in METRIC_VALUE_ID order, and writes a line break
	 * after each one.
	 */
	private void exportMetricValues(
		String stagingId,
		String desc,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT METRIC_VALUE_ID, STAGING_ID, LONG_DESC, TIME_STAMP, " +
				"METRIC_VALUE " +
				"FROM HST_METRIC_VALUE " +
				"WHERE STAGING_ID = ? AND LONG_DESC = ? ORDER BY METRIC_VALUE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, stagingId);
			ps.setString(2, desc);
			rs = ps.executeQuery();
			while (rs.next())
			{
				MetricHistoryValue mv = new MetricHistoryValue(rs);
				mv.exportAsXML(w);
				w.println();
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * Writes the suite's messages in MESSAGE_ID order; exportSuite calls this before
	 * exportSuiteTests so messages come first inside the suite element.
	 */
	private void exportSuiteMessages(
		String suiteId,
		Connection c,
		PrintWriter w)
		throws SQLException
	{
		String sql =
			"SELECT MESSAGE_ID, SUITE_SUITE_RUN_ID, TIME_STAMP, MESSAGE_TXT, TYPE " +
				"FROM HST_SUITE_MESSAGE " +
				"WHERE SUITE_SUITE_RUN_ID = ? ORDER BY MESSAGE_ID";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = c.prepareStatement(sql);
			ps.setString(1, suiteId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				SuiteMessage msg = new SuiteMessage(rs);
				msg.exportAsXML(w);
			}
		}
		finally
		{
			close(ps, rs);
		}
	}
	
	/**
	 * Does nothing for a null or already closed connection. In manual-commit, writable mode it
	 * rolls back first so uncommitted work is discarded, and the finally block closes the
	 * connection even if the rollback failed. Errors are logged, not thrown.
	 */
	public static void close(Connection c)
	{
		try
		{
			if (c != null && !c.isClosed())
			{
				if (c.getAutoCommit() == false
					&& c.isReadOnly() == false)
				{
					c.rollback();
				}
			}
		}
		catch (SQLException sqle)
		{
			log.error(
				"Exception Occurred rollback/closing connection",
				sqle);
		}
		finally
		{
			try
			{
				if (c != null && !c.isClosed())
				{
					c.close();
				}
			}
			catch (SQLException e1)
			{
				log.error("Exception Occurred closing connection", e1);
			}
		}
	}
	
	/**
	 * Skips null; a failure to close is logged, not thrown.
	 */
	private void close(Statement s)
	{
		try
		{
			if (s != null)
			{
				s.close();
			}
		}
		catch (SQLException e)
		{
			log.error("Exception Occurred closing statement", e);
		}
	}
	
	/**
	 * Skips null; a failure to close is logged, not thrown.
	 */
	private void close(ResultSet r)
	{
		try
		{
			if (r != null)
			{
				r.close();
			}
		}
		catch (SQLException e)
		{
			log.error("Exception Occurred closing result set", e);
		}
	}
	
	/**
	 * Closes in dependency order: result set, then statement, then connection.
	 */
	private void close(Connection connection, Statement st, ResultSet rs)
	{
		close(rs);
		close(st);
		close(connection);
	}
	
	/**
	 * Leaves the connection open so the caller's later queries can still use it.
	 */
	protected void close(Statement s, ResultSet r)
	{
		close(r);
		close(s);
	}
}
