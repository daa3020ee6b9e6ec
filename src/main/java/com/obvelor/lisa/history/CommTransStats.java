/*
 * Records timing and byte counts for one HTTP transaction and stores them as a JPA entity in
 * HST_HTTP_PERF. A caller first runs setupForNewTrans, which binds the test execution, copies
 * host, port, method and file from the URL, picks a baseline "head" stats object and resets the
 * shared NetworkClient socket tracker. After the exchange, captureStats reads totals from that
 * tracker and splits total time into network and server time using the baseline's total time.
 * Baselines are cached per host:port in a static map of AutoRefreshObject entries, and makeObject
 * fills each one by sending a HEAD request. Finished stats are raised as test events, singly or
 * aggregated over a list, written as XML attributes, JSON or XStream XML, and rebuilt from SQL
 * rows or SAX attributes. The _persistence_ members implement the EclipseLink weaving interfaces,
 * so property getters and setters pass through fetch-group checks and change notification.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.NetworkClient;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Used to connect to a base URL to establish round trip speed of packets.
 */
@Entity
@Table(name = "HST_HTTP_PERF")
public class CommTransStats implements AutoRefreshObject.Factory, Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
	private static Log LOG = LogFactory.getLog("com.obvelor.lisa.history.CommTransStats");

	/**
	 * Element name written by exportAsXML.
	 */
	public static final String HTTP_PERF_TAG = "HTTP_PERF";
	/**
	 * Attribute names shared by exportAsXML, exportAsJson and the Attributes constructor, so an
	 * exported record can be parsed back with the same keys.
	 */
	static final String HOST_TAG = "host", PORT_TAG = "port", FILE_TAG = "urlFile", METHOD_TAG = "method",
			RESULT_TAG = "rc", TOTAL_TIME_TAG = "total", SERVER_TIME_TAG = "server", NETWORK_TIME_TAG = "network",
			THROUGHPUT_TAG = "throughput", BYTES_SENT_TAG = "bytesSent", BYTES_READ_TAG = "bytesRead",
			TEST_RUN_TAG = "TestRunId";

	/**
	 * Ids are taken from the HST_HTTP_PERF_SEQ row of HST_SEQUENCE, which JPA reserves in blocks
	 * of 200.
	 */
	@Id
	@GeneratedValue(generator = "HttpPerfSeq")
	@TableGenerator(name = "HttpPerfSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_HTTP_PERF_SEQ", allocationSize = 200)
	@Column(name = "HTTP_PERF_ID")
	private Long id;

	/**
	 * Owning step; its JPA mapping is declared on getStep rather than on this field.
	 */
	private NodeExecHistory step;

	@Column(name = "URL_HOST")
	private String host;

	@Column(name = "URL_PORT")
	private int port;

	@Column(name = "URL_FILE")
	private String file;

	@Column(name = "HTTP_METHOD")
	private int method;

	@Column(name = "RESULT_CODE")
	private int resultCode;

	@Column(name = "TOTAL_MILLIS")
	private long totalTime;

	@Column(name = "THROUGHPUT")
	private long throughput;

	@Column(name = "SERVER_MILLIS")
	private long serverTime;

	@Column(name = "NETWORK_MILLIS")
	private long networkTime;

	@Column(name = "BYTES_SENT")
	private long bytesSent;

	@Column(name = "BYTES_READ")
	private long bytesReceived;

	/**
	 * Non-null column; setStep fills it from the step, so a stats object saved without a step or
	 * an explicit test run id fails this constraint.
	 */
	@Column(name = "TEST_RUN_ID", nullable = false, length = 50)
	private String testRunId;

	/**
	 * Test execution bound by setupForNewTrans; makeObject uses it to build its CommTrans and to
	 * report failures, so it must be set before a head lookup.
	 */
	private transient TestExec ts;
	/**
	 * Baseline whose total time captureStats adds to the measured write and read time when
	 * computing network time.
	 */
	private transient CommTransStats headTransStats;
	/**
	 * When true, captureStats and both event methods return at once, and makeAggregate leaves this
	 * entry out of its sums and its throughput average.
	 */
	private transient boolean ioFailed;

	/**
	 * Static cache shared by every instance, mapping a "host:port" key to the AutoRefreshObject
	 * that holds that endpoint's baseline.
	 */
	private static transient Map<String, AutoRefreshObject> headTransStatsCache = new HashMap<String, AutoRefreshObject>();

	/**
	 * Default security is on, so deserialization in fromXML accepts only types under com.obvelor plus
	 * the XStream defaults.
	 */
	private static XStream XSTREAM = new XStream();
	static {
		XStream.setupDefaultSecurity(XSTREAM);
		XSTREAM.allowTypesByWildcard(new String[] { "com.obvelor.**" });
	}
	private static final long serialVersionUID = 1L;

	/**
	 * Refresh interval handed to each new AutoRefreshObject, taken from the
	 * lisa.commtrans.stat.refresh.millis system property with 30000 given to StrUtil.safeIntValue
	 * as the fallback.
	 */
	private static final int HEAD_REFRESH_INTERVAL = StrUtil.safeIntValue(System
			.getProperty("lisa.commtrans.stat.refresh.millis"), 30000);

	public CommTransStats() {
	}

	public Long getId() {
		return this._persistence_get_id();
	}

	@ManyToOne(optional = false)
	@JoinColumn(name = "STEP_RUN_ID", nullable = false)
	public NodeExecHistory getStep() {
		return this._persistence_get_step();
	}

	/**
	 * s must not be null, because its test run id is copied into this record so that the non-null
	 * TEST_RUN_ID column is filled.
	 */
	public void setStep(NodeExecHistory s) {
		this._persistence_set_step(s);
		this._persistence_set_testRunId(s.getTestRunId());
	}

	public String getHost() {
		return this._persistence_get_host();
	}

	public void setHost(String h) {
		this._persistence_set_host(h);
	}

	public int getPort() {
		return this._persistence_get_port();
	}

	public void setPort(int p) {
		this._persistence_set_port(p);
	}

	public String getFile() {
		return this._persistence_get_file();
	}

	public void setFile(String f) {
		this._persistence_set_file(f);
	}

	public int getMethod() {
		return this._persistence_get_method();
	}

	public void setMethod(int m) {
		this._persistence_set_method(m);
	}

	public int getResultCode() {
		return this._persistence_get_resultCode();
	}

	public void setResultCode(int rc) {
		this._persistence_set_resultCode(rc);
	}

	public long getTotalTime() {
		return this._persistence_get_totalTime();
	}

	public void setTotalTime(long t) {
		this._persistence_set_totalTime(t);
	}

	public long getThroughput() {
		return this._persistence_get_throughput();
	}

	public void setThroughput(long t) {
		this._persistence_set_throughput(t);
	}

	public long getServerTime() {
		return this._persistence_get_serverTime();
	}

	public void setServerTime(long t) {
		this._persistence_set_serverTime(t);
	}

	public long getNetworkTime() {
		return this._persistence_get_networkTime();
	}

	public void setNetworkTime(long t) {
		this._persistence_set_networkTime(t);
	}

	public long getBytesSent() {
		return this._persistence_get_bytesSent();
	}

	public void setBytesSent(long b) {
		this._persistence_set_bytesSent(b);
	}

	public long getBytesReceived() {
		return this._persistence_get_bytesReceived();
	}

	public void setBytesReceived(long b) {
		this._persistence_set_bytesReceived(b);
	}

	public boolean isIoFailed() {
		return this.ioFailed;
	}

	public void setIoFailed(boolean ioFailed) {
		this.ioFailed = ioFailed;
	}

	public String getTestRunId() {
		return this._persistence_get_testRunId();
	}

	public void setTestRunId(String testRunId) {
		this._persistence_set_testRunId(testRunId);
	}

	/**
	 * This is handled by the AutoRefreshObejct system
	 *
	 * @return a new CommTransStats object to be used as the 'head stats' for
	 *         communication transactions to the host and port in question
	 *         (based on the input url)
	 */
	@Override
	public Object makeObject() {
		CommTrans tempCt = new CommTrans(this.ts);
		CommTransStats rv = null;
		try {
			// The probe path comes from the lisa.commtrans.overheadFile system property,
			// defaulting to /lisacheckfile, and the request always uses the http scheme on this
			// object's host and port.
			String file = System.getProperty("lisa.commtrans.overheadFile", "/lisacheckfile");
			URL url = new URL("http", this.getHost(), this.getPort(), file);
			tempCt.sendHEAD(url, null);
			tempCt.getResult();
			rv = tempCt.getStats();
		} catch (Exception ez) {
			String hostPort = makeKey();
			this.ts.warn("Problem calculating performance", "Attempted connect to " + hostPort, ez);
			// On any failure the baseline is an empty object whose total time is 0, and that zero
			// makes captureStats stop before it computes network and server time.
			rv = new CommTransStats();
		}
		return rv;
	}

	public void setupForNewTrans(TestExec ts_in, URL url, int method, boolean recursive) {
		this.ts = ts_in;
		this.setHost(url.getHost());
		this.setPort((url.getPort() < 1) ? url.getDefaultPort() : url.getPort());
		this.setMethod(method);
		this.setFile(url.getFile());
		// With recursive set, only ts and the URL fields are updated; the head lookup, socket
		// tracker reset and bandwidth throttle are all skipped.
		if (!recursive) {
			// method 2 is a HEAD request, which serves as its own head stats
			if (method == 2) {
				this.headTransStats = this;
			} else {
				this.headTransStats = getStatsForHead();
			}
			// The NetworkClient is shared through the AgentClient singleton, so this reset clears
			// any counters from a previous transaction before the new one starts.
			NetworkClient nc = AgentClient.getInstance().getNetworkClient();
			nc.installSocketTracker(false);
			CommTransStats.LOG.debug("About to reset() from setupForNewTrans()");
			nc.reset();

			// Look for configuration variables to affect the transaction.
			int throttle = ts_in.getStateInt("lisa.http.simBandwidth.bytesPerSec", -1);
			// The state value defaults to -1, which means no throttle; any value of 0 or more is
			// passed on as bytes per second.
			if (throttle > -1) {
				nc.throttle(throttle);
			}
		}
	}

	public void captureStats(HttpResponse response, boolean resetSocketLayer) {
		if (this.ioFailed) {
			return;
		}
		// Only the status code is taken from the response; timings and byte counts come from the
		// NetworkClient in the overload below.
		int resultCode = response.getStatusLine().getStatusCode();
		this.captureStats(resultCode, resetSocketLayer);
	}

	public void captureStats(int resultCode, boolean resetSocketLayer) {
		if (this.ioFailed) {
			return;
		}
		// A nonzero result code means stats were already captured, so a second call is ignored; a
		// captured code of 0 is not detected this way.
		if (this.getResultCode() != 0) {
			LOG.info("Dupe call to captureStats() probably not a good idea...");
			return;
		}

		this.setResultCode(resultCode);
		NetworkClient nc = AgentClient.getInstance().getNetworkClient();

		// Totals are read before the zero check below, so result code, total time and byte counts
		// are stored even when the split cannot be computed.
		this.setTotalTime(nc.getNetworkPlusServerTime());
		this.setBytesSent(nc.getBytesSent());
		this.setBytesReceived(nc.getBytesReceived());

		// With no baseline, this object serves as its own, so network time becomes min(total,
		// write + read + total), which equals total, and server time becomes 0.
		if (headTransStats == null) {
			LOG.info("We appear to be getting prepareStats() when we don't think anyone would care...");
			headTransStats = this;
		}

		// A zero baseline, such as the empty object returned by a failed makeObject, or a zero
		// measured total stops the calculation here, and this return also skips the socket reset
		// below.
		if (headTransStats.getTotalTime() == 0L || this.getTotalTime() == 0L) {
			// we have 0(s) for important stats we will have to bail..
			LOG.info("We have 0(s) for important stats we will have to bail.");
			return;
		}

		// Write time is the span from first to last send and read time the span from first to last
		// receive, as recorded by the NetworkClient.
		long writeTime = nc.getLastSendTime().getTime() - nc.getFirstSendTime().getTime();
		long readTime = nc.getLastReceiveTime().getTime() - nc.getFirstReceiveTime().getTime();
		// Network time is write plus read plus the baseline total, capped at the total. For
		// example, total 500, write 20, read 80 and baseline 50 give network 150 and server 350.
		this.setNetworkTime(Math.min(this.getTotalTime(), (writeTime + readTime + headTransStats.getTotalTime())));
		this.setServerTime(this.getTotalTime() - this.getNetworkTime());
		// Throughput is all bytes moved divided by write plus read time, with 1 as the floor to
		// avoid dividing by zero; for example, 1000 sent plus 4000 read over 100 gives 50.
		this.setThroughput((this.getBytesSent() + this.getBytesReceived()) / Math.max(1, (writeTime + readTime)));

		// With resetSocketLayer false, the socket tracker stays installed and keeps its counters
		// for the caller to reset.
		if (resetSocketLayer) {
			CommTransStats.LOG.debug("About to reset() from captureStats()");
			nc.reset();
			nc.uninstallSocketTracker(false);
		}
	}

	/**
	 * The cache is a static HashMap shared by every instance and is accessed while
	 * synchronized on the map. Entries are keyed by host:port and never removed.
	 */
	private CommTransStats getStatsForHead() {
		// The key is the host:port pair, so every file on one endpoint shares a single baseline.
		String hostport = makeKey();
		AutoRefreshObject ce;
		synchronized (headTransStatsCache) {
			ce = headTransStatsCache.get(hostport);
			if (ce == null) {
				// The instance that first asks for a key is handed to the new AutoRefreshObject as
				// its factory, so its ts, host and port are the ones makeObject uses for that key.
				ce = new AutoRefreshObject(HEAD_REFRESH_INTERVAL, this);
				headTransStatsCache.put(hostport, ce);
			}
		}
		// getObject runs outside the lock, so a slow HEAD probe for one endpoint does not hold the
		// map for other keys.
		return (CommTransStats) ce.getObject();
	}

	@PrePersist
	private void prePersist() {
		// Runs before JPA inserts the row, passing host and file through JpaUtil.MakeSafeLength
		// with a limit of 255.
		this.setHost(JpaUtil.MakeSafeLength(this.getHost(), 255));
		this.setFile(JpaUtil.MakeSafeLength(this.getFile(), 255));
	}

	private String makeKey() {
		// For example, host h1 with port 8080 gives "h1:8080".
		return this.getHost() + ":" + this.getPort();
	}

	public static String toXML(CommTransStats stats) {
		return XSTREAM.toXML(stats);
	}

	public static CommTransStats fromXML(String xml) {
		// The cast throws ClassCastException if the XML holds a different allowed type.
		return (CommTransStats) XSTREAM.fromXML(xml);
	}

	public void raisePerfStatEvent(TestExec ts, boolean quiet) {
		if (this.ioFailed) {
			return;
		}
		// The whole object travels as the event payload of EVENT_HTTP_PERFSTATS.
		HistoryEvent he = new HistoryEvent(ts, TestEvent.EVENT_HTTP_PERFSTATS, this);
		ts.raiseEvent(he, quiet);
	}

	public void raiseOtherEvents(TestExec ts, String stepName, boolean quiet) {
		if (this.ioFailed) {
			return;
		}
		// Raises four events for the step: total time, then bytes sent, bytes received and their
		// sum, each value sent as a decimal string.
		ts.raiseEvent(TestEvent.EVENT_EXECTIME, stepName, String.valueOf(this.getTotalTime()), false,
				quiet);
		ts.raiseEvent(TestEvent.EVENT_REQUEST_BANDWIDTH, stepName, String.valueOf(this.getBytesSent()), false,
				quiet);
		ts.raiseEvent(TestEvent.EVENT_RESPONSE_BANDWIDTH, stepName, String.valueOf(this.getBytesReceived()), false,
				quiet);
		ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, stepName, String.valueOf(this.getBytesSent()
				+ this.getBytesReceived()), false, quiet);
	}

	public static void raiseOtherEvents(TestExec ts, List<CommTransStats> list, String stepName, boolean quiet,
			int nThreads, long wallClockMillis) {
		// The aggregate reports wall clock time as its total time and summed byte counts, so the
		// events reflect the whole set rather than any single thread.
		CommTransStats cts = makeAggregate(list, nThreads, wallClockMillis);
		cts.raiseOtherEvents(ts, stepName, quiet);
	}

	private static CommTransStats makeAggregate(List<CommTransStats> list, int nThreads, long wallClockMillis) {
		// The numbers we send back dealing with timing are chopped
		// up as it is handled in multiple threads, and when we have a list
		// handed to us we should have all the data.
		// for resRountrip we are going to send the wall clock time for all
		// iterations for this set. the rest are sums (and work).

		int failedCount = 0;
		// A fresh object with all counters at 0 serves as the accumulator; only total time is set
		// directly, from the wall clock.
		CommTransStats cts = new CommTransStats();
		cts.setTotalTime(wallClockMillis);
		Iterator<CommTransStats> i = list.iterator();
		while (i.hasNext()) {
			CommTransStats t = i.next();
			// Failed entries are counted but not summed, so they also drop out of the throughput
			// divisor.
			if (t.ioFailed) {
				failedCount++;
				continue;
			}
			cts.setBytesReceived(cts.getBytesReceived() + t.getBytesReceived());
			cts.setBytesSent(cts.getBytesSent() + t.getBytesSent());
			cts.setNetworkTime(cts.getNetworkTime() + t.getNetworkTime());
			cts.setServerTime(cts.getServerTime() + t.getServerTime());
			cts.setThroughput(cts.getThroughput() + t.getThroughput());
		}
		int count = list.size();
		// Throughput is the mean over successful entries; for example, three entries with one
		// failed and throughputs 40 and 60 give 100 / 2 = 50. An empty or all-failed list leaves
		// it at 0.
		if ((count - failedCount) > 0) {
			cts.setThroughput(cts.getThroughput() / (count - failedCount));
		}
		return cts;
	}

	public CommTransStats(ResultSet rs) throws SQLException {
		// Fields are assigned directly rather than through the setters, so no fetch checks or
		// change events occur while a row is read.
		this.id = rs.getLong("HTTP_PERF_ID");
		// The step is a new NodeExecHistory carrying only the id read from STEP_STEP_RUN_ID.
		this.step = new NodeExecHistory();
		this.step.setId(rs.getLong("STEP_STEP_RUN_ID"));
		this.host = rs.getString("URL_HOST");
		this.port = rs.getInt("URL_PORT");
		this.file = rs.getString("URL_FILE");
		this.method = rs.getInt("HTTP_METHOD");
		this.resultCode = rs.getInt("RESULT_CODE");
		this.totalTime = rs.getLong("TOTAL_MILLIS");
		this.throughput = rs.getLong("THROUGHPUT");
		this.serverTime = rs.getLong("SERVER_MILLIS");
		this.networkTime = rs.getLong("NETWORK_MILLIS");
		this.bytesSent = rs.getLong("BYTES_SENT");
		this.bytesReceived = rs.getLong("BYTES_READ");
		this.testRunId = rs.getString("TEST_RUN_ID");
	}

	/**
	 * Throughput is read back when present and otherwise stays 0. Any other missing
	 * numeric attribute makes the parse throw NumberFormatException.
	 */
	public CommTransStats(Attributes attr) {
		// Absent host, file or test run attributes simply leave those fields null.
		this.host = attr.getValue(HOST_TAG);
		this.port = Integer.parseInt(attr.getValue(PORT_TAG));
		this.file = attr.getValue(FILE_TAG);
		this.method = Integer.parseInt(attr.getValue(METHOD_TAG));
		this.resultCode = Integer.parseInt(attr.getValue(RESULT_TAG));
		this.totalTime = Long.parseLong(attr.getValue(TOTAL_TIME_TAG));
		if (attr.getValue(THROUGHPUT_TAG) != null) {
			this.throughput = Long.parseLong(attr.getValue(THROUGHPUT_TAG));
		}
		this.serverTime = Long.parseLong(attr.getValue(SERVER_TIME_TAG));
		this.networkTime = Long.parseLong(attr.getValue(NETWORK_TIME_TAG));
		this.bytesSent = Long.parseLong(attr.getValue(BYTES_SENT_TAG));
		this.bytesReceived = Long.parseLong(attr.getValue(BYTES_READ_TAG));
		this.testRunId = attr.getValue(TEST_RUN_TAG);
	}

	public void exportAsXML(PrintWriter w) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(HOST_TAG, this.getHost());
		attrs.put(PORT_TAG, Integer.toString(this.getPort()));
		attrs.put(FILE_TAG, this.getFile());
		attrs.put(METHOD_TAG, Integer.toString(this.getMethod()));
		attrs.put(RESULT_TAG, Integer.toString(this.getResultCode()));
		attrs.put(TOTAL_TIME_TAG, Long.toString(this.getTotalTime()));
		attrs.put(THROUGHPUT_TAG, Long.toString(this.getThroughput()));
		attrs.put(SERVER_TIME_TAG, Long.toString(this.getServerTime()));
		attrs.put(NETWORK_TIME_TAG, Long.toString(this.getNetworkTime()));
		attrs.put(BYTES_SENT_TAG, Long.toString(this.getBytesSent()));
		attrs.put(BYTES_READ_TAG, Long.toString(this.getBytesReceived()));
		attrs.put(TEST_RUN_TAG, this.getTestRunId());

		// Attribute order follows HashMap iteration, so it is not fixed.
		XMLUtils.streamOpenTag(w, HTTP_PERF_TAG, attrs, false);
	}

	public void exportAsJson(JSONObject attrs) throws JSONException {
		// Numbers are stored as strings, the same form exportAsXML writes.
		attrs.put(HOST_TAG, this.getHost());
		attrs.put(PORT_TAG, Integer.toString(this.getPort()));
		attrs.put(FILE_TAG, this.getFile());
		attrs.put(METHOD_TAG, Integer.toString(this.getMethod()));
		attrs.put(RESULT_TAG, Integer.toString(this.getResultCode()));
		attrs.put(TOTAL_TIME_TAG, Long.toString(this.getTotalTime()));
		attrs.put(THROUGHPUT_TAG, Long.toString(this.getThroughput()));
		attrs.put(SERVER_TIME_TAG, Long.toString(this.getServerTime()));
		attrs.put(NETWORK_TIME_TAG, Long.toString(this.getNetworkTime()));
		attrs.put(BYTES_SENT_TAG, Long.toString(this.getBytesSent()));
		attrs.put(BYTES_READ_TAG, Long.toString(this.getBytesReceived()));
		attrs.put(TEST_RUN_TAG, this.getTestRunId());
	}

	public Object _persistence_post_clone() {
		// Clears the tracking state copied by the shallow clone, so the copy has no listener,
		// fetch group, session or primary key of its own.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Object.clone copies fields as they stand, so the step reference and strings are
			// shared with the original.
			return super.clone();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object obj) {
		this._persistence_primaryKey = obj;
	}
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }

	public Object _persistence_new(PersistenceObject po) {
		return new CommTransStats();
	}

	public Object _persistence_get(String s) {
		// Names are compared by reference, so only interned strings such as literals match; an
		// unknown name returns null, and no fetch check is made.
		if (s == "port") {
			return port;
		} else if (s == "bytesSent") {
			return bytesSent;
		} else if (s == "host") {
			return host;
		} else if (s == "testRunId") {
			return testRunId;
		} else if (s == "networkTime") {
			return networkTime;
		} else if (s == "throughput") {
			return throughput;
		} else if (s == "id") {
			return id;
		} else if (s == "file") {
			return file;
		} else if (s == "serverTime") {
			return serverTime;
		} else if (s == "resultCode") {
			return resultCode;
		} else if (s == "bytesReceived") {
			return bytesReceived;
		} else if (s == "method") {
			return method;
		} else if (s == "step") {
			return step;
		} else if (s == "totalTime") {
			return totalTime;
		} else {
			return null;
		}
	}

	public void _persistence_set(String s, Object obj) {
		if (s == "port") {
			// Casts follow each field's type, so a wrong boxed type throws ClassCastException and
			// a null for a primitive field throws NullPointerException when unboxed; an unknown
			// name is ignored.
			port = ((Integer) obj);
			return;
		} else if (s == "bytesSent") {
			bytesSent = ((Long) obj);
			return;
		} else if (s == "host") {
			host = ((String) obj);
			return;
		} else if (s == "testRunId") {
			testRunId = ((String) obj);
			return;
		} else if (s == "networkTime") {
			networkTime = ((Long) obj);
			return;
		} else if (s == "throughput") {
			throughput = ((Long) obj);
			return;
		} else if (s == "id") {
			id = ((Long) obj);
			return;
		} else if (s == "file") {
			file = ((String) obj);
			return;
		} else if (s == "serverTime") {
			serverTime = ((Long) obj);
			return;
		} else if (s == "resultCode") {
			resultCode = ((Integer) obj);
			return;
		} else if (s == "bytesReceived") {
			bytesReceived = ((Long) obj);
			return;
		} else if (s == "method") {
			method = ((Integer) obj);
			return;
		} else if (s == "step") {
			step = ((NodeExecHistory) obj);
			return;
		} else if (s == "totalTime") {
			totalTime = ((Long) obj);
			return;
		} else {
			return;
		}
	}

	public int _persistence_get_port() {
		_persistence_checkFetched("port");
		return port;
	}

	public void _persistence_set_port(int i) {
		_persistence_checkFetchedForSet("port");
		// Each typed setter checks the fetch group, notifies the listener with the old and new
		// values, then assigns, in that order; boxing with new Integer makes the two values
		// distinct objects, so the event fires even when the value is unchanged.
		_persistence_propertyChange("port", new Integer(port), new Integer(i));
		port = i;
	}

	public long _persistence_get_bytesSent() {
		_persistence_checkFetched("bytesSent");
		return bytesSent;
	}

	public void _persistence_set_bytesSent(long l) {
		_persistence_checkFetchedForSet("bytesSent");
		_persistence_propertyChange("bytesSent", new Long(bytesSent), new Long(l));
		bytesSent = l;
	}

	public String _persistence_get_host() {
		_persistence_checkFetched("host");
		return host;
	}

	public void _persistence_set_host(String s) {
		_persistence_checkFetchedForSet("host");
		_persistence_propertyChange("host", host, s);
		host = s;
	}

	public String _persistence_get_testRunId() {
		_persistence_checkFetched("testRunId");
		return testRunId;
	}

	public void _persistence_set_testRunId(String s) {
		_persistence_checkFetchedForSet("testRunId");
		_persistence_propertyChange("testRunId", testRunId, s);
		testRunId = s;
	}

	public long _persistence_get_networkTime() {
		_persistence_checkFetched("networkTime");
		return networkTime;
	}

	public void _persistence_set_networkTime(long l) {
		_persistence_checkFetchedForSet("networkTime");
		_persistence_propertyChange("networkTime", new Long(networkTime), new Long(l));
		networkTime = l;
	}

	public long _persistence_get_throughput() {
		_persistence_checkFetched("throughput");
		return throughput;
	}

	public void _persistence_set_throughput(long l) {
		_persistence_checkFetchedForSet("throughput");
		_persistence_propertyChange("throughput", new Long(throughput), new Long(l));
		throughput = l;
	}

	public Long _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Long newId) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", id, newId);
		id = newId;
	}

	public String _persistence_get_file() {
		_persistence_checkFetched("file");
		return file;
	}

	public void _persistence_set_file(String s) {
		_persistence_checkFetchedForSet("file");
		_persistence_propertyChange("file", file, s);
		file = s;
	}

	public long _persistence_get_serverTime() {
		_persistence_checkFetched("serverTime");
		return serverTime;
	}

	public void _persistence_set_serverTime(long l) {
		_persistence_checkFetchedForSet("serverTime");
		_persistence_propertyChange("serverTime", new Long(serverTime), new Long(l));
		serverTime = l;
	}

	public int _persistence_get_resultCode() {
		_persistence_checkFetched("resultCode");
		return resultCode;
	}

	public void _persistence_set_resultCode(int i) {
		_persistence_checkFetchedForSet("resultCode");
		_persistence_propertyChange("resultCode", new Integer(resultCode), new Integer(i));
		resultCode = i;
	}

	public long _persistence_get_bytesReceived() {
		_persistence_checkFetched("bytesReceived");
		return bytesReceived;
	}

	public void _persistence_set_bytesReceived(long l) {
		_persistence_checkFetchedForSet("bytesReceived");
		_persistence_propertyChange("bytesReceived", new Long(bytesReceived), new Long(l));
		bytesReceived = l;
	}

	public int _persistence_get_method() {
		_persistence_checkFetched("method");
		return method;
	}

	public void _persistence_set_method(int i) {
		_persistence_checkFetchedForSet("method");
		_persistence_propertyChange("method", new Integer(method), new Integer(i));
		method = i;
	}

	public NodeExecHistory _persistence_get_step() {
		_persistence_checkFetched("step");
		return step;
	}

	public void _persistence_set_step(NodeExecHistory newStep) {
		_persistence_checkFetchedForSet("step");
		_persistence_propertyChange("step", step, newStep);
		step = newStep;
	}

	public long _persistence_get_totalTime() {
		_persistence_checkFetched("totalTime");
		return totalTime;
	}

	public void _persistence_set_totalTime(long l) {
		_persistence_checkFetchedForSet("totalTime");
		_persistence_propertyChange("totalTime", new Long(totalTime), new Long(l));
		totalTime = l;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String s, Object oldValue, Object newValue) {
		// Values are compared by reference, so a String setter called with the very same instance
		// raises no event.
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup group) {
		_persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean flag) {
		_persistence_shouldRefreshFetchGroup = flag;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String s) {
		// With no fetch group set, every attribute counts as fetched.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			// Only attributes outside the current fetch group are handed to EntityManagerImpl
			// before the field is read.
			EntityManagerImpl.processUnfetchedAttribute(this, s);
		}
	}

	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, s);
		}
	}

	// Rethrows any throwable unchecked, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	protected transient Object _persistence_primaryKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
}
