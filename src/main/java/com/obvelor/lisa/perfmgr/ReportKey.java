package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Entry within report repository map.
 */
public abstract class ReportKey implements Serializable {

	/**
	 * Key used for storing full reports in repository.
	 */
	public static final String FULLREPORT_KEY = "FullReport";
	
	/**
	 * Key used for storing metrics reports in repository.
	 */
	public static final String METRICSREPORT_KEY = "MetricsReport";
	
	/**
	 * Key used for storing perf reports in repository.
	 */
	public static final String PERFREPORT_KEY = "ReportStats";
	
	/**
	 * Key used for storing events reports in repository.
	 */
	public static final String EVENTSREPORT_KEY = "EventsCSVReport";
	
	/**
	 * Key used for storing suite summary reports in repository.
	 */
	public static final String SUITESUMMARYREPORT_KEY = "SuiteSummaryReport";
	
	/**
	 * Key used for storing functional reports in repository.
	 */
	public static final String FUNCTIONALREPORT_KEY = "FunctionalReport";
	
	/**
	 * Base key identifier for report keys.
	 */
	protected static final String KEY_TAG = "Key";
	
	/**
	 * Tag containing report type info.
	 */
	protected static final String TYPE_TAG = "type";
	
	/**
	 * Tag containing report run info.
	 */
	protected static final String RUN_TAG = "run";
	
	/**
	 * Tag containing report test case info.
	 */
	protected static final String TC_TAG = "tc";
	
	/**
	 * Tag containing report host info.
	 */
	protected static final String HOST_TAG = "host";
	
	/**
	 * Tag containing report user info.
	 */
	protected static final String USER_TAG = "user";
	
	/**
	 * Tag containing report time info.
	 */
	protected static final String TIME_TAG = "time";
	
	/**
	 * Token to be replaced with runtime directory.
	 */
	@NonNls
	protected static final String LISA_HOME_KEY = "{{LISA_HOME}}";
	
	/**
	 * Directory on disk containing reports.
	 */
	@NonNls
	protected static final String REPORTS_DIR = "reports";
	
	/**
	 * String value of file system location being used to report key with.
	 */
	protected static String reportDir = "";
	
	/**
	 * Hostname of the machine running this instance of LISA.
	 */
	protected static String hostname = "";
	
	/**
	 * sdf
	 */
	protected static final ThreadLocal<SimpleDateFormat> sdfRef = new ThreadLocal<SimpleDateFormat>();
	static {
		// Resolved once per class load; lookup failure falls back to a localized "unknown host"
		// text instead of failing class initialization.
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			hostname = ModuleLegacy.resources.get("perfmgr.repkey.unknownhost", new String[0]);
		}
		
		// The lisa.reports.dir system property overrides the default of the app data directory
		// plus "reports/"; an override is used as given, apart from the trailing separator.
		reportDir = System.getProperty("lisa.reports.dir");
		char lastChar = 'c';
		if (reportDir == null) {
			reportDir = Environment.getAppDataDir();
			// add a slash to it, if necessary
			lastChar = reportDir.charAt(reportDir.length() - 1);
			if (lastChar != '\\' && lastChar != '/')
				reportDir += File.separatorChar;
			
			// and add the report directory
			reportDir += REPORTS_DIR + File.separatorChar;
		}
		
		// now add a slash to the end, if necessary
		lastChar = reportDir.charAt(reportDir.length() - 1);
		if (lastChar != '\\' && lastChar != '/')
			reportDir += File.separatorChar;
		
		// and make sure our directory exists...
		File dir = new File(reportDir);
		if (!dir.exists()) {
			// If the directory cannot be created, class initialization fails, and every later use
			// of ReportKey gets NoClassDefFoundError.
			if (!dir.mkdirs())
				throw new RuntimeException(ModuleLegacy.resources.get("autogen.perfmgr.ReportKey.str.2", 
					new Object[] { dir}));
		}
		
	}
	
	/**
	 * Coordinator server instance this complex is bound to.
	 */
	protected transient CoordinatorServer cs = null;
	
	/**
	 * Report type identifier.
	 */
	protected String type = "";
		
	/**
	 * Run number of reported content.
	 */
	protected String run = "";
	
	/**
	 * Test case name of reported content.
	 */
	protected String tc = "";
	
	/**
	 * Host name of reported content.
	 */
	protected String host = "";
	
	/**
	 * Username of reported content.
	 */
	protected String user = "";
	
	/**
	 * Time this report was started.
	 */
	protected Date startTime = new Date();

	/**
	 * Serialization ID for this class.
	 */
	private static final long serialVersionUID = 4649378669730749841L;

	/**
	 * Get the type of test data this represents - events, report etc
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the type of test data this represents - events, report etc
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get the run ID for this test data
	 */
	public String getRun() {
		return run;
	}

	/**
	 * Set the run ID for this test data
	 */
	public void setRun(String run) {
		this.run = run;
	}

	/**
	 * Return the test case that was executed to produce this data
	 */
	public String getTc() {
		return tc;
	}

	/**
	 * Set the tc that was executed to product the test data
	 */
	public void setTc(String tc) {
		this.tc = tc;
	}

	/**
	 * Get the host that this test data was collected on
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * set the host that this test data was collected on
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Get the user that was executing when this data was collected
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Set the user that was executing when this data was collected
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Get the time this was started
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Set the time this was started
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	/**
	 *  test results
	 */
	public abstract Boolean allTestsPassed();
	
	/**
	 * Whether this older than the passed date -- comparision is done on START dates.
	 */
	public boolean olderThan(Date d)  {
		if (d == null) return false;
		return startTime.before(d);
	}
	
	/**
	 * Set the CoordinatorServer instance this report is bound to.
	 */
	public void setCoordinatorServer(CoordinatorServer cs) {
		this.cs = cs;
	}
	
	/**
	 * Return the CoordinatorServer for this report
	 */
	public CoordinatorServer getCoordinatorServer() {
		return cs;
	}
	
	/**
	 * Fetch the report represented by this key.
	 * @throws LisaException
	 */
	public abstract Document fetchReport() throws LisaException;
	
	/**
	 * Force loading the actual report data...
	 * @throws LisaException
	 */
	public abstract void loadReport() throws LisaException;
	
	/**
	 * Delete the whole report!
	 * @throws LisaException
	 */
	public abstract void deleteReport() throws LisaException;
	
	/**
	 * Returns true if every field set on both the filter and this key matches:
	 * strings by prefix, the start time if it is no more than a minute before the filter's.
	 */
	public boolean matchesFilter(ReportKey filter) {
		// A null filter matches everything; inside the filter, null fields act as wildcards.
		// Fields left at their "" default also match, because every string starts with "".
		if (filter == null) return true;
		
		if (!simpleCompare(filter.getTc(),this.getTc())) return false;
		if (!simpleCompare(filter.getRun(), this.getRun())) return false;
		if (!simpleCompare(filter.getUser(), this.getUser())) return false;
		if (!simpleCompare(filter.getHost(), this.getHost())) return false;
		if (!simpleCompare(filter.getType(), this.getType())) return false;
		if (!simpleCompare(filter.getStartTime(), this.getStartTime())) return false;
		
		return true;
	}
	
	protected static boolean simpleCompare(String filterS, String compareToS) {
		// A null on either side counts as a match, so a key with a null field passes any filter
		// value for it.
		if (filterS == null || compareToS == null) return true;
		// This is a prefix match, not equality: filter run "12" matches runs "12", "120" and
		// "1234".
		return compareToS.startsWith(filterS);
	}
	
	protected static boolean simpleCompare(Date filterDate, Date compareToDate) {
		if (filterDate == null || compareToDate == null) return true;
		long fTime = filterDate.getTime();
		long compTime = compareToDate.getTime();
		
		// if the report started up to 1 minute before the filter date, return true
		fTime = fTime - (60*1000l);
		// This is a strict inequality with one minute of slack. Example: filter 10:00:00 matches a
		// report started 09:59:30 but not one started at exactly 09:59:00.
		return (compTime > fTime);
	}
	
	/**
	 * get the current user
	 */
	public static String getCurrentUser() {
		// The fallback text is looked up on every call, even when user.name is set.
		return System.getProperty("user.name", 
				ModuleLegacy.resources.get("perfmgr.repkey.unknownuser", new String[0]));
	}
	
	/**
	 * Returns hostname of localhost, same one used to generate the map key.
	 */
	public static String getLocalHost() {
		return hostname;
	}
	
	/**
	 * Returns the directory being used as the report store.
	 */
	public static String getReportDir() {
		return reportDir;
	}
	
	/**
	 * Returns the thread-local date format used for reports, creating it on first use.
	 */
	public static DateFormat getReportSDF() {
		SimpleDateFormat lsdf = sdfRef.get();
		// SimpleDateFormat is not thread safe, so each thread gets its own lazily created instance
		// and never shares it.
		if (lsdf == null) {
			lsdf = new SimpleDateFormat(ModuleLegacy.resources.get("perfmgr.repkey.dateformat", new String[0]));
			sdfRef.set(lsdf);
		}
		return lsdf;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ReportKey reportKey = (ReportKey) o;

		// The bound CoordinatorServer takes part in equality, so two keys with identical report
		// fields are unequal if they are bound to different servers. cs is transient, so after
		// deserialization it is null and compares equal only to keys that are also unbound.
		if (cs != null ? !cs.equals(reportKey.cs) : reportKey.cs != null) return false;
		if (host != null ? !host.equals(reportKey.host) : reportKey.host != null) return false;
		if (run != null ? !run.equals(reportKey.run) : reportKey.run != null) return false;
		if (startTime != null ? !startTime.equals(reportKey.startTime) : reportKey.startTime != null) return false;
		if (tc != null ? !tc.equals(reportKey.tc) : reportKey.tc != null) return false;
		if (type != null ? !type.equals(reportKey.type) : reportKey.type != null) return false;
		if (user != null ? !user.equals(reportKey.user) : reportKey.user != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		// This uses the same fields as equals, including cs and startTime; changing any of them
		// while the key sits in a hash map makes it unreachable there.
		result = (cs != null ? cs.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (run != null ? run.hashCode() : 0);
		result = 31 * result + (tc != null ? tc.hashCode() : 0);
		result = 31 * result + (host != null ? host.hashCode() : 0);
		result = 31 * result + (user != null ? user.hashCode() : 0);
		result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
		return result;
	}
}
