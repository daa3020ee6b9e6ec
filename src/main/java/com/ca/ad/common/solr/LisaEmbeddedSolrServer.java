/*
 * Runs an embedded Solr core named path that indexes transaction frames from a relational database
 * and keeps that index in step with the database. The first call to either static getter
 * constructs the single instance. Construction reads the broker database settings, starts the JMS
 * listener, copies template configuration into a search data directory, writes the data-import
 * config and schedules a daily task. Import, clean, purge and flag methods are synchronized on the
 * instance; each sends a data-import or update request and then polls the import status until it
 * reads idle. The daily task and deleteAgent hold the listener's static lock while they rewrite
 * the index.
 */
package com.ca.ad.common.solr;

import com.obvelor.lisa.pf.PfPathJMSMessageListener;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LisaEmbeddedSolrServer {
	/**
	 * Static so that the static helpers and the anonymous timer and thread bodies can log without
	 * an instance.
	 */
	static Logger log = LoggerFactory.getLogger(LisaEmbeddedSolrServer.class);

	/**
	 * The singleton, assigned at the start of the constructor so that code run during
	 * construction, and the GetDBInfo thread, can reach it.
	 */
	static LisaEmbeddedSolrServer instance = null;
	/**
	 * Set once by initSolrPath; stays null if the core could not be loaded.
	 */
	public EmbeddedSolrServer server_path = null;

	private Thread syncThread = null;

	private Connection conn;
	/**
	 * Database settings copied from the broker connection info by the constructor; volatile
	 * because background threads read them.
	 */
	private static volatile String password = "";
	private static volatile String user = "";
	private static volatile String url = "";
	private static volatile String driver = "";
	/**
	 * Hour of day for the daily optimize and sync task, taken from the sync-up hour property or 2
	 * by default.
	 */
	static int syncUpSchedule;

	/**
	 * Time ranges whose database and index counts differ, filled by recursiveFind and replaced
	 * with a new list at each daily run.
	 */
	private List<long[]> timeList;

	/**
	 * UNKNOWN is returned when the status query fails or reports a value other than busy or idle.
	 */
	public enum State {
		IDLE, BUSY, UNKNOWN
	}

	/**
	 * Counts database frames with TIME inside the inclusive range; returns -1 when no connection
	 * can be opened, and also when the query fails, because rc keeps its initial -1.
	 */
	private long countDB(long startTime, long endTime) {
		Connection conn = null;
		PreparedStatement pStmt = null;
		long rc = -1;
		try {
			conn = getConnection();
		} catch (Exception e) {
			return -1;
		}
		try {
			String sqlQry = "select COUNT(FRAME_ID) from LISA_TRANSACTION_FRAME where TIME>="
					+ new Long(startTime).toString() + " and TIME<="
					+ new Long(endTime).toString();

			pStmt = conn.prepareStatement(sqlQry);
			ResultSet rs;
			rs = pStmt.executeQuery();
			while (rs.next()) {
				rc = rs.getLong(1);
			}

		} catch (Exception e) {
			log.error(e.getMessage());
			
		} finally {
			try {
				pStmt.close();
			} catch (Exception ex) {
			}
			try {
				conn.close();
			} catch (Exception ex) {
			}
		}
		return rc;
	}

	/**
	 * Counts indexed documents with TIME in the inclusive range; rows are set to 0, so only
	 * numFound is fetched, and a failed query yields 0.
	 */
	private long countSolr(long startTime, long endTime) {
		long result = 0;
		EmbeddedSolrServer solrServer = getSolrServerPath();
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery("TIME:[" + new Long(startTime).toString() + " TO "
				+ new Long(endTime).toString() + "]");
		solrQuery.setParam("wt", "json");
		solrQuery.setRows(0);
		try {
			QueryResponse rsp = solrServer.query(solrQuery);
			SolrDocumentList docs = rsp.getResults();
			result = docs.getNumFound();
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Bisects a time range and records the smallest ranges where database and index counts differ.
	 * It returns -1 when a count fails, 1 when the counts match, 2 when a leaf range is recorded,
	 * and 0 once both halves are done. Example: a 1,200,000 ms range that keeps mismatching splits
	 * into 600,000 and then 300,000; 300,000 is not below the limit, so it splits once more and
	 * 150,000 ms leaves are added.
	 */
	private int recursiveFind(long startTime, long endTime) {
		long countDB = countDB(startTime, endTime);
		if (countDB < 0){
			return -1;
		}
			
		long countSolr = countSolr(startTime, endTime);
		if (countSolr < 0)
			return -1;
		if (countDB == countSolr) {
			return 1;
		} else {
			// Ranges shorter than 300,000 ms are recorded whole instead of split further.
			if (endTime - startTime < 300000) {
				long[] m = new long[2];
				m[0] = startTime;
				m[1] = endTime;
				timeList.add(m);
				return 2;
			} else {
				// Both halves include the midpoint, so a frame stamped exactly there is counted in
				// each half.
				int r1 = recursiveFind(startTime, startTime
						+ (endTime - startTime) / 2);
				if (r1 < 0)
					return -1;
				int r2 = recursiveFind(startTime + (endTime - startTime) / 2,
						endTime);
				if (r2 < 0)
					return -1;
			}
		}
		return 0;
	}

	/**
	 * Asks the /dataimport handler for its status; the pwd parameter feeds the password
	 * placeholder in the generated data source.
	 */
	public State getIndexingState() {
		State result = State.UNKNOWN;
		EmbeddedSolrServer solrServer = getSolrServerPath();
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.add("qt", "/dataimport");
		p.add("command", "status");
		p.add("pwd", password);
		try {
			QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);
			String status = (String) rsp.getResponse().get("status");
			// A null status throws inside the switch, and the catch below then leaves the result
			// UNKNOWN.
			switch (status) {
			case "busy":
				result = State.BUSY;
				break;
			case "idle":
				result = State.IDLE;
				break;
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Schedules a daemon timer at five past syncUpSchedule, today if that hour is still ahead or
	 * otherwise tomorrow, repeating every 24 hours. Example: with hour 2 at 14:30 the first run is
	 * tomorrow at 02:05; at 01:00 it is today at 02:05.
	 */
	private void startCleanThread() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		Calendar cal2 = Calendar.getInstance(Locale.getDefault());
		cal2.set(Calendar.HOUR_OF_DAY, syncUpSchedule);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);

		// The comparison uses minute 0, and the minute moves to 5 only afterwards.
		if (cal.getTime().after(cal2.getTime())) {
			cal2.add(Calendar.DATE, 1);
		}
		cal2.set(Calendar.MINUTE, 5);

		// Daemon thread, so the timer does not keep the JVM alive.
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				//optimize Solr
				log.info("Start Solr optimizing");
				// The listener lock is held across the optimize, and the status is polled before
				// and after it.
				PfPathJMSMessageListener.Lock();
				try {
					waitUntilNotBusy();
					EmbeddedSolrServer solrServer = getSolrServerPath();
					solrServer.optimize(true, false);
					waitUntilNotBusy();
				}catch (Exception e) {
					log.error(e.getMessage());
				}
				finally {
					PfPathJMSMessageListener.Unlock();
				}
				log.info("Solr optimizing completed");
				
				log.info("Start scheduled check");
				// -1 means no database connection, which skips the sync; an empty table gives 0.
				long t1 = getOldestTimeDB();
				if (t1 < 0)
					return;
				long t2 = getOldestTimeSolr();
				timeList = new ArrayList<long[]>();
				int rc = 0;
				// The scan starts at the older of the two oldest times. An empty index gives 0, so
				// the scan then starts at epoch 0.
				long t3 = t1 < t2 ? t1 : t2;
				rc = recursiveFind(t3, System.currentTimeMillis());
				if (rc < 0)
					return;
				// Each mismatched range is deleted from the index and re-imported from the
				// database while the listener lock is held.
				PfPathJMSMessageListener.Lock();
				try {
					for (long[] m : timeList) {
						cleanSolrByTime(m[0], m[1]);
						importSolrByTime(m[0], m[1]);
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				} finally {
					PfPathJMSMessageListener.Unlock();
				}
			}
		}, cal2.getTime(), 86400000);// 24*60*60*1000
	}

	/**
	 * dbinfo slots map to 0 driver, 1 url, 2 user and 3 password. The broker runs on localhost at
	 * port 2009 unless the broker port property is non-blank.
	 */
	public LisaEmbeddedSolrServer() {
		instance = this;
		String[] dbinfo = ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
		url = dbinfo[1];
		password = dbinfo[3];
		user = dbinfo[2];
		driver = dbinfo[0];
		String brokerurl = "tcp://localhost:2009";
		String port = com.obvelor.lisa.test.Environment.getProperty("lisa.pathfinder.broker.port");
		if (port != null && !port.trim().equals(""))
			brokerurl = "tcp://localhost:" + port;
		PfPathJMSMessageListener.initialize(brokerurl);
		// initSolrPath runs before startCleanThread, so server_path is set, or has failed, before
		// the timer exists.
		instance.initSolrPath();
		startCleanThread();
	}

	/**
	 * Creates the instance on first use unless the solr enable property equals false, ignoring
	 * case; a missing property counts as enabled.
	 */
	public static LisaEmbeddedSolrServer getInstanceSolrServerPath() {
		if (instance == null) { 
			String enableSolr = com.obvelor.lisa.test.Environment
					.getProperty("lisa.pathfinder.solr.enable");
			if ( ! "false".equalsIgnoreCase(enableSolr) ) {
				instance = new LisaEmbeddedSolrServer();
			}
		}
		return instance;
	}

	/**
	 * Same lazy creation as getInstanceSolrServerPath, but returns the embedded server instead of
	 * the wrapper.
	 */
	public static EmbeddedSolrServer getSolrServerPath() {
		if (instance == null) {
			String enableSolr = com.obvelor.lisa.test.Environment
					.getProperty("lisa.pathfinder.solr.enable");
			if ( ! "false".equalsIgnoreCase(enableSolr) ) {
				instance = new LisaEmbeddedSolrServer();
			}
		}
		return instance.server_path;
	}

	/**
	 * Shuts the embedded server down; any failure is logged and not rethrown.
	 */
	public static void shutdownSolrPath() {
		EmbeddedSolrServer solrServer = getSolrServerPath();
		try {
			solrServer.shutdown();
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Opens a new JDBC connection on each call, using the static settings; callers must close it,
	 * as countDB and getOldestTimeDB do in their finally blocks.
	 */
	public static Connection getConnection() throws SQLException {
		Connection conn = null;
		Properties connectionProps = new Properties();
		connectionProps.put("user", user);
		connectionProps.put("password", password);
		conn = DriverManager.getConnection(url, connectionProps);
		return conn;
	}

	/**
	 * Returns last_modified of the document that sorts first, or 0 when the index is empty, the
	 * field is absent, or the value is not a Long.
	 */
	public long getFirstIndexTime() {
		long result = 0;
		EmbeddedSolrServer solrServer = getSolrServerPath();
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery("*:*");
		solrQuery.setParam("wt", "json");
		solrQuery.setParam("sort", "last_modified asc");
		solrQuery.setRows(1);
		try {
			QueryResponse rsp = solrServer.query(solrQuery);
			SolrDocumentList docs = rsp.getResults();
			if (docs.size() > 0) {
				SolrDocument doc = docs.get(0);
				if (doc.getFieldNames().contains("last_modified"))
					result = (long) doc.getFieldValue("last_modified");
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as getFirstIndexTime but sorted descending, so it gives the newest last_modified.
	 */
	public long getLastIndexTime() {
		long result = 0;
		EmbeddedSolrServer solrServer = getSolrServerPath();
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery("*:*");
		solrQuery.setParam("wt", "json");
		solrQuery.setParam("sort", "last_modified desc");
		solrQuery.setRows(1);
		try {
			QueryResponse rsp = solrServer.query(solrQuery);
			SolrDocumentList docs = rsp.getResults();
			if (docs.size() > 0) {
				SolrDocument doc = docs.get(0);
				if (doc.getFieldNames().contains("last_modified"))
					result = (long) doc.getFieldValue("last_modified");
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Oldest TIME in the index, or 0 when the index is empty or the query fails.
	 */
	public long getOldestTimeSolr() {
		long result = 0;
		EmbeddedSolrServer solrServer = getSolrServerPath();
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery("*:*");
		solrQuery.setParam("wt", "json");
		solrQuery.setParam("sort", "TIME asc");
		solrQuery.setRows(1);
		try {
			QueryResponse rsp = solrServer.query(solrQuery);
			SolrDocumentList docs = rsp.getResults();
			if (docs.size() > 0) {
				SolrDocument doc = docs.get(0);
				if (doc.getFieldNames().contains("TIME"))
					result = (long) doc.getFieldValue("TIME");
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns MIN(TIME) of the frame table. It gives -1 only when no connection opens; a query
	 * failure leaves 0.
	 */
	public long getOldestTimeDB() {
		Connection conn = null;
		PreparedStatement pStmt = null;
		long rc = 0;
		try {
			conn = getConnection();
		} catch (Exception e) {
			return -1;
		}
		try {
			String sqlQry = "select MIN(TIME) from LISA_TRANSACTION_FRAME";
			pStmt = conn.prepareStatement(sqlQry);
			ResultSet rs;
			rs = pStmt.executeQuery();
			while (rs.next()) {
				rc = rs.getLong(1);
			}

		} catch (Exception e) {
			log.error(e.getMessage());
		} finally {
			try {
				pStmt.close();
			} catch (Exception ex) {
			}
			try {
				conn.close();
			} catch (Exception ex) {
			}
		}
		return rc;
	}

	/**
	 * Full-import with clean=true, so the handler clears the index before reloading; the call
	 * blocks until the status reads idle.
	 */
	public synchronized void runFullIndex() {
		EmbeddedSolrServer solrServer = getSolrServerPath();
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.add("qt", "/dataimport");
		p.add("command", "full-import");
		p.add("clean", "true");
		p.add("where", "1=1 or 0>");
		p.add("pwd", password);
		try {
			QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);
			rsp.getResults();
		} catch (SolrServerException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		log.info("Performing Full-Import");
		waitUntilNotBusy();
		log.info("import completed");
	}

	/**
	 * Also sends full-import, but with clean=false, so existing documents stay; only the where
	 * parameter differs in content.
	 */
	public synchronized void runDeltaIndex() {
		EmbeddedSolrServer solrServer = getSolrServerPath();
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.add("qt", "/dataimport");
		p.add("command", "full-import");
		p.add("clean", "false");
		p.add("where", "LAST_MODIFIED >=");
		p.add("pwd", password);
		try {
			QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);
			rsp.getResults();
		} catch (SolrServerException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		log.info("Performing Delta-Import");
		waitUntilNotBusy();
		log.info("import completed");
	}

	/**
	 * Polls the import status every 100 ms and returns only on IDLE, so it keeps waiting while the
	 * status is BUSY or UNKNOWN. It calls getInstanceSolrServerPath, so it can create the
	 * instance.
	 */
	public void waitUntilNotBusy() {
		while (true) {
			State state = getInstanceSolrServerPath().getIndexingState();
			if (state == State.IDLE) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				log.error(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-imports frames in the inclusive time range without clearing the index; it waits for idle
	 * both before sending and before returning.
	 */
	public synchronized void importSolrByTime(long startTime, long endTime) {
		waitUntilNotBusy();
		EmbeddedSolrServer solrServer = getSolrServerPath();
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.add("qt", "/dataimport");
		p.add("command", "full-import");
		p.add("clean", "false");
		p.add(
				"where",
				"frame.time >= " + new Long(startTime).toString()
						+ " and frame.time <= "
						+ new Long(endTime).toString() + " or -1=");
		p.add("pwd", password);
		try {
			QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);
			rsp.getResults();
		} catch (SolrServerException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		waitUntilNotBusy();
		log.info("import completed");
	}

	/**
	 * Deletes indexed documents with TIME in the inclusive range, then commits so the deletion is
	 * visible to the count queries.
	 */
	public synchronized void cleanSolrByTime(long startTime, long endTime) {
		waitUntilNotBusy();
		EmbeddedSolrServer solrServer = getSolrServerPath();
		try {
			solrServer.deleteByQuery("TIME:["
					+ new Long(startTime).toString() + " TO "
					+ new Long(endTime).toString() + "]");
			solrServer.commit();
		} catch (SolrServerException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		waitUntilNotBusy();
		log.info("clean completed");
	}

	/**
	 * Deletes documents with TIME at or before the given time whose F4 and F21 are both 0, then
	 * commits.
	 */
	public synchronized void purge(Long time) {
		EmbeddedSolrServer solrServer = getSolrServerPath();
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.add("qt", "/update");
		p.add("stream.body", "<delete><query>TIME:[* TO " + time.toString()
				+ "] AND F4:0 AND F21:0</query></delete>");
		p.add("commit", "true");
		try {
			solrServer.deleteByQuery("TIME:[* TO "
					+ time.toString() + "] AND F4:0 AND F21:0");
			solrServer.commit();
		} catch (SolrServerException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		waitUntilNotBusy();
		log.info("purge completed");
	}

	/**
	 * Deletes every document sharing a TRANSACTION_ID with the agent's documents, not only those
	 * whose AGENT_ID matches. It works in batches of up to 10,000 transaction ids taken from a
	 * facet, until the facet returns no values.
	 */
	public synchronized void deleteAgent(String agentId) {
		PfPathJMSMessageListener.Lock();
		int count = 0;
		try {
			waitUntilNotBusy();
			while (true) {
				SolrQuery solrQuery = new SolrQuery();
				solrQuery.setFacet(true);
				solrQuery.addFacetField("TRANSACTION_ID");
				solrQuery.setStart(0);
				solrQuery.setRows(0);
				solrQuery.setQuery("AGENT_ID:\"" + agentId + "\"");
				solrQuery.setFacetMinCount(1);
				solrQuery.setFacetLimit(10000);

				// Uses server_path directly rather than getSolrServerPath.
				QueryResponse rsp = server_path.query(solrQuery);
				List<FacetField> docs = rsp.getFacetFields();

				List<FacetField.Count> facet = docs.get(0).getValues();

				count = facet.size();
				if (count == 0) {
					break;
				}
				// Example: ids a and b build TRANSACTION_ID:("a" OR "b").
				StringBuilder sb = new StringBuilder(400000);
				sb.append("TRANSACTION_ID:(");
				for (int i = 0; i < count; i++) {
					sb.append("\"");
					sb.append(facet.get(i).getName());
					if (i == count - 1) {
						sb.append("\")");
					} else {
						sb.append("\" OR ");
					}
				}

				waitUntilNotBusy();
				// The commit lets the next facet query stop seeing deleted transactions; without
				// it the loop would get the same ids again.
				server_path.deleteByQuery(sb.toString());
				server_path.commit();
				waitUntilNotBusy();
			}
			log.info("delete agent completed");
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} finally {
			PfPathJMSMessageListener.Unlock();
		}
	}

	/**
	 * Ids is a comma-separated list of FRAME_ID values.
	 */
	public void setF4(String Ids, String value) {
		setFlag("F4", Ids, value);
	}

	public void setF21(String Ids, String value) {
		setFlag("F21", Ids, value);
	}

	/**
	 * Sends one atomic update per id, setting the flag field to value on the document keyed by
	 * that FRAME_ID. Example: Ids "1,2" with value "0" produces two documents, each carrying
	 * {set=0} for the flag.
	 */
	public synchronized void setFlag(String flag, String Ids, String value) {
		EmbeddedSolrServer solrServer = getSolrServerPath();
		String[] IdArray = Ids.split(",");

		List<SolrInputDocument> list = new ArrayList<SolrInputDocument>();
		for (String Id : IdArray) {
			SolrInputDocument doc = new SolrInputDocument();
			Map<String, String> partialUpdate = new HashMap<String, String>();
			partialUpdate.put("set", value);
			doc.addField("FRAME_ID", Id);
			doc.addField(flag, partialUpdate);
			list.add(doc);
		}
		try {
			solrServer.add(list);
			solrServer.commit();
		} catch (SolrServerException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
		waitUntilNotBusy();
		log.info("set flag completed");
	}

	/**
	 * Returns the raw response for the first matching document, or null when the query fails.
	 */
	public NamedList<Object> PRT() {
		System.out.println("PPPRRRTTT");
		System.out.println("PPPRRRTTT");
		String queryString = "*:*";
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery(queryString);
		solrQuery.setParam("start", "0");
		solrQuery.setParam("rows", "1");
		solrQuery.setParam("wt", "json");
		solrQuery.setParam("indent", true);
		try {
			QueryResponse rsp = server_path.query(solrQuery);
			return rsp.getResponse();
		} catch (Exception e) {
			System.out.println("ERROR");
			return null;
		}
	}

	/**
	 * Reads db.dat from path, replaces each <datasource/> placeholder with ds, and writes the
	 * result to db-data-config.xml in the same directory. A read failure leaves the contents
	 * empty, and the file is still written.
	 */
	private void GenerateDBConfig(String path, String ds) {
		StringBuilder contents = new StringBuilder();
		try {
			BufferedReader input = new BufferedReader(new FileReader(
					new File(path + "/" + "db.dat")));
			try {
				String line = null;
				while ((line = input.readLine()) != null) {
					contents.append(line.replace("<datasource/>", ds));
					contents.append(System
							.getProperty("line.separator"));
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		BufferedWriter writer = null;
		try {
			File file = new File(path + "/" + "db-data-config.xml");
			file.setWritable(true);
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(contents.toString());

		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stores the driver and url as properties at filepath, so a later start can tell whether the
	 * database changed.
	 */
	private static void CreateDataSourceInfoFile(String filepath,
			String driver, String url) {
		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream(filepath);
			prop.setProperty("driver", driver);
			prop.setProperty("url", url);
			prop.store(output, null);

		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					log.error(e.getMessage());
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Fills datasource with the stored driver and url. When the file is missing, the catch leaves
	 * the caller's defaults untouched.
	 */
	private void ReadDataSourceInfoFile(String filepath, String[] datasource) {
		Properties prop = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream(filepath);

			prop.load(input);
			datasource[0] = prop.getProperty("driver");
			datasource[1] = prop.getProperty("url");

		} catch (IOException ex) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					log.error(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On a background thread, rebuilds the data-import config from the static settings. It then
	 * runs a delta import when the stored driver and url match the current ones, or otherwise
	 * records the new pair and runs a full import. Both imports block that thread until the status
	 * reads idle.
	 */
	public static void GetDBInfo(String rootpath) {
		final String fRootPath = rootpath;
		new Thread(new Runnable() {
			public void run() {
				try {
					String lisaPath = "localhost";
					if (lisaPath != null && lisaPath != "") {
						String batchsize = "";
						String batch = Environment.getProperty("lisa.pathfinder.solr.batchSize");
						if (batch != null && !batch.trim().equals("")){

							batchsize = "batchSize=\""+batch+"\"";
						}
						// A MySQL driver forces batchSize -1, overriding any configured batch
						// size.
						if (driver != null && driver.toLowerCase().contains("mysql")) {
							
							batchsize = "batchSize=\"-1\"";
						}
						
						// The password attribute is the request placeholder, so the real password
						// arrives as each request's pwd parameter.
						String ds = String.format(
								"<dataSource type=\"JdbcDataSource\" driver=\"%s\" %s url=\"%s\" user=\"%s\" password=\"%s\"/>",
								driver, batchsize, url, user,
								"${dataimporter.request.pwd}");
						instance.GenerateDBConfig(fRootPath + "/solr/path/conf", ds);
						String[] temp = { "", "" };
						instance.ReadDataSourceInfoFile(fRootPath + "/solr/path/conf/indexds.properties", temp);
						if (driver != null && !driver.equals("")) {
							if (driver.equals(temp[0]) && url.equals(temp[1])) {
								    instance.runDeltaIndex();
							} else {
								CreateDataSourceInfoFile(fRootPath + "/solr/path/conf/indexds.properties", driver, url);
								
									instance.runFullIndex();
								
								log.info(driver);
								log.info(temp[0]);
								log.info(url);
								log.info(temp[1]);
							}
						}
						
					}
				} catch (Exception e) {
					// Only log the error message when skipInvokeCall is not set
					String skip = System.getProperty("skipInvokeCall");
					if (skip == null) {
						skip = "false";
					}
					if (! skip.equals("true") ) {
						log.error(e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Loads the core only once, guarded by server_path being null. It copies the template files,
	 * starts a CoreContainer over rootpath/solr, then prepares the import config. Import runs
	 * through the listener's InitialImport, or through GetDBInfo when skipInvokeCall is not true
	 * and user is null.
	 */
	private void initSolrPath() {

		if (server_path == null) {
			try {
				String skip = System.getProperty("skipInvokeCall");

				// rootpath lies two directories above the directory of the code source.
				String rootpath = getCurrentPath() + "../../searchData/";

				
				syncUpSchedule = 2;
				String hour = Environment
						.getProperty("lisa.pathfinder.solr.syncUpHour");
				if (hour != null && !hour.trim().equals("")) {
					// A non-numeric hour throws NumberFormatException, which the outer catch logs,
					// and the core is then not loaded.
					syncUpSchedule = Integer.parseInt(hour);
				}

				String root_template_path = getCurrentPath() + "../../searchData/template";
				File home_template = new File(root_template_path + "/solr");				
				// Falls back to a second template location when searchData/template/solr does not
				// exist.
				if (!home_template.exists()) {
					root_template_path = getCurrentPath() + "../../../../../lisa";
					home_template = new File(root_template_path + "/solr");
				}
				
				// copy the template solr configuration files into the search data directory
				FileUtils.copyFile(new File(root_template_path + "/solr/" + "solr.xml"),									
						new File(rootpath + "solr/"	+ "solr.xml"));
				FileUtils.copyFile(new File(root_template_path + "/solr/path/conf/" + "db.dat"),
						new File(rootpath + "solr/path/conf/" + "db.dat"));
				FileUtils.copyFile(new File(root_template_path + "/solr/path/conf/" + "elevate.xml"),
						new File(rootpath + "solr/path/conf/" + "elevate.xml"));
				FileUtils.copyFile(new File(root_template_path + "/solr/path/conf/" + "schema.xml"),
						new File(rootpath + "solr/path/conf/" + "schema.xml"));
				FileUtils.copyFile(new File(root_template_path + "/solr/path/conf/" + "solrconfig.xml"),
						new File(rootpath + "solr/path/conf/"+ "solrconfig.xml"));
				
				
				File home = new File(rootpath + "/solr");
				String absoluteHome = home.getAbsolutePath();
				File f = new File(absoluteHome, "solr.xml");
				CoreContainer container = CoreContainer.createAndLoad(
						rootpath + "/solr", f);
				server_path = new EmbeddedSolrServer(container, "path");
				if( skip == null){
					skip = "false";
				}
				if ( skip.equals("true") || user != null) {
					String batchsize = "";
					String batch = Environment.getProperty("lisa.pathfinder.solr.batchSize");
					if (batch != null && !batch.trim().equals("")){

						batchsize = "batchSize=\""+batch+"\"";
					}
					
					if (driver != null && driver.toLowerCase().contains("mysql")) {
						
						batchsize = "batchSize=\"-1\"";
					}

					String ds = String
							.format("<dataSource type=\"JdbcDataSource\" driver=\"%s\" %s url=\"%s\" user=\"%s\" password=\"%s\"/>",
									driver, batchsize, url, user, "${dataimporter.request.pwd}");
					GenerateDBConfig(rootpath + "/solr/path/conf", ds);
					String[] temp = { "", "" };
					ReadDataSourceInfoFile(rootpath + "/solr/path/conf/indexds.properties", temp);
					if (driver != null && ! driver.equals("")) {
						// A matching stored driver and url means the index already covers this
						// database, so InitialImport gets false; a different pair rewrites the
						// file and gets true.
						if (driver.equals(temp[0]) && url.equals(temp[1])) {
							PfPathJMSMessageListener.InitialImport(false);
						} else {
							CreateDataSourceInfoFile(rootpath + "/solr/path/conf/indexds.properties", driver, url);
							PfPathJMSMessageListener.InitialImport(true);
							log.info(driver);
							log.info(temp[0]);
							log.info(url);
							log.info(temp[1]);
						}
					}
				}else{
					// build the data import config and run the import on a background thread
					password = "";
					GetDBInfo(rootpath);
				}
			} catch (Exception e) {
				// Only log the error message when skipInvokeCall is not set
				String skip = System.getProperty("skipInvokeCall");
				if( skip == null){
					skip = "false";
				}
				if (! skip.equals("true") ) {
					log.error(e.getMessage());					
				}
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the directory of the class's code source with a trailing slash. Example: on Windows,
	 * /C:/app/lib/x.jar decodes and loses its leading slash to give C:/app/lib/; on other systems
	 * the leading slash stays.
	 */
	private static String getCurrentPath() {
		String path = LisaEmbeddedSolrServer.class.getProtectionDomain()
				.getCodeSource().getLocation().getPath();
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			log.error(e.getMessage());			
			e.printStackTrace();
		}

		while (path.startsWith("/")) {
			if (System.getProperty("os.name").startsWith("Windows")) {
				path = path.substring(1);
			} else {
				break;
			}

		}
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns false when the query throws, for example on a syntax error, and true otherwise; rows
	 * are 0, so no documents are fetched.
	 */
	public static boolean testQuery1(String query) {
		EmbeddedSolrServer solrServer = getSolrServerPath();
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.setQuery(query);
		solrQuery.setParam("wt", "json");
		solrQuery.setStart(0);
		solrQuery.setRows(0);
		try {
			QueryResponse rsp = solrServer.query(solrQuery);
			rsp.getResponse();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
