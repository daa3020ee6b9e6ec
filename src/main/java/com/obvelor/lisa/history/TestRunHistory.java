/*
 * Holds the stored record of one test run: its ids, who ran it and where, start and end times,
 * planned load settings, outcome counters, and the test case, staging and audit XML. An instance
 * is built live from a TestCoordinator, or rebuilt from SAX attributes, a JDBC row or a DOM
 * element. During the run, notifyEventFired counts the events that getEventFilter selects, and
 * finished stamps the times. The fields can be written back as child elements (writeXML pairs with
 * readXML), as attributes of an open RunHistory tag that exportAsXMLClose must close, or into a
 * JSON object.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.ExistenceChecking;
import org.eclipse.persistence.annotations.ExistenceType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Mapped by JPA to HST_TEST_RUN. EclipseLink's ASSUME_EXISTENCE policy skips the database
 * existence check and treats an instance as already stored when choosing between insert and
 * update.
 */
@Entity()
@ExistenceChecking(ExistenceType.ASSUME_EXISTENCE)
@Table(name="HST_TEST_RUN")
public class TestRunHistory implements Serializable {

    /**
     * The only public tag: it is the root element name in writeXML and exportAsXML, and
     * exportAsXMLClose closes it, so callers outside the package can find it.
     */
    public static final String RUNHISTORY_TAG = "RunHistory";
    /**
     * Each tag below has one name in three roles: child element name in writeXML and readXML,
     * attribute name in exportAsXML and the Attributes constructor, and key in exportAsJson.
     * Renaming one breaks reading of data already written under the old name.
     */
    static final String RUNUNIQUE_TAG = "RunUniqueId";
    static final String SUITEUNIQUE_TAG = "SuiteUniqueId";
    static final String MODELDOCUNIQUE_TAG = "ModelDocId";
    static final String MODELNAME_TAG = "ModelName";
    static final String STAGEUNIQUE_TAG = "StageDocId";
    static final String COORD_TAG = "Coord";
    static final String HOST_TAG = "Host";
    static final String USER_TAG = "User";
    static final String START_TAG = "Start";
    static final String END_TAG = "End";
    static final String END_PASS_TAG = "PassCount";
    static final String END_FAILED_TAG = "FailedCount";
    static final String END_ABORT_TAG = "AbortCount";
    static final String WARNING_CNT_TAG = "WarningCount";
    static final String ERROR_CNT_TAG = "ErrorCount";
    static final String CONFIG_TAG = "Config";
    /**
     * Used only by writeXML and readXML, as the wrapper element around the launch properties;
     * exportAsXML writes the properties with no such wrapper.
     */
    static final String LAUNCHSTATE_TAG = "LaunchState";
    static final String RUNNAME_TAG = "RunName";
    static final String RUNDOC_TAG = "RunDoc";
    static final String LOADP_TAG = "LoadPattern";
    static final String SSVUSER_TAG = "SSVusers";
    static final String DURATION_TAG = "Duration";
    static final String THINK_TAG = "Think";
    static final String PACETRANS_TAG = "PaceTrans";
    static final String PACETIME_TAG = "PaceTime";
    static final String DIST_TAG = "DistPattern";
    static final String PIN_TAG = "Pin";
    static final String DELETED_TAG = "Deleted";
    /**
     * exportAsJson uses the literal keys "TestCaseXML", "StagingDocumentXML" and "AuditXML", which
     * match these three values; change them together.
     */
    static final String TEST_CASE_XML_TAG = "TestCaseXML";
    static final String STAGING_DOCUMENT_XML_TAG = "StagingDocumentXML";
    static final String AUDIT_XML_TAG = "AuditXML";
    static final String IP_SPOOFING_ENABLED_TAG = "IPSpoofingEnabled";
    static final String USE_IP_V4_TAG = "UseIPv4";
    static final String USE_IP_V6_TAG = "UseIPv6";
    static final String IP_SPOOFING_ALGORITHM_TAG = "IPSpoofingAlgorithm";
    static final String SAMPLE_RATE_TAG = "SampleRate";
    static final String INTERVAL_RATE_TAG = "IntervalRate";
    static final String USE_PATHFINDER_TAG = "UsePathfinder";
    static final String DONE_TAG = "Done";
    
    /**
     * Primary key, and the run id taken from the coordinator; the String constructor fills only
     * this field.
     */
    @Id
    
    @Column(name="TEST_RUN_ID", length=50)
    private String testRunId;
    
    /**
     * Blank values are stored as null by setSuiteUniqueId, which every constructor and the copy
     * method call instead of assigning directly.
     */
    @Column(name="SUITE_UNIQUE_ID", length=50)
    private String suiteUniqueId;
    
    @Column(name="MODEL_ID", length=50)
    private String modelId;
    
    @Column(name="MODEL_NAME")
    private String modelName;
    
    @Column(name="STAGING_DOC_ID", length=50)
    private String stgDocId;
    
    @Column(name="COORD_SVR_NAME")
    private String coordServerName;
    
    @Column(name="HOST")
    private String host;
    
    @Column(name="USER_NAME")
    private String user;
    
    /**
     * Epoch milliseconds; -1 means not yet known. setStartTime accepts only positive values, so
     * the -1 stays until a real time arrives.
     */
    @Column(name="START_TIME")
    private long startTime = -1L;
    
    /**
     * Kept in step with startTime by setStartTime, so the database holds both a numeric and a
     * timestamp form; it stays null while startTime is -1.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="START_TIME_TS")
    private Date startTimeTS;
    
    /**
     * Same convention as startTime. isDone also reads this field: any positive end time counts as
     * done.
     */
    @Column(name="END_TIME")
    private long endTime = -1L;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="END_TIME_TS")
    private Date endTimeTS;
    
    /**
     * Holds the name of the test case's real-time configuration, or "" when there is none;
     * prePersist keeps it within the 2048-character column.
     */
    @Column(name="CONFIG", length=2048)
    private String config;
    
    @Column(name="RUN_NAME")
    private String runName;
    
    @Column(name="RUN_DOC")
    private String runDoc;
    
    @Column(name="LOAD_PATTERN")
    private String loadPattern;
    
    /**
     * Filled from the load pattern's steady-state instance count and estimated test length; both
     * stay 0 when the run info has no load pattern.
     */
    @Column(name="PLAN_VUSERS")
    private int steadyStateVUsersPlanned;
    
    @Column(name="PLAN_DURATION")
    private int durationPlanned;
    
    @Column(name="THINK_TIME")
    private int thinking;
    
    @Column(name="PACE_TXN")
    private int paceTransactions;
    
    @Column(name="PACE_SECS")
    private int paceTimeInSecs;
    
    @Column(name="DIST_PATTERN")
    private String distPattern;
    
    /**
     * The five counters below start at 0. notifyEventFired raises each by one per matching event:
     * WARNING, ERROR, ABORT, ABEND (fail) and NORMALEND (pass).
     */
    @Column(name="WARN_MSG_CNT")
    private long warningCount;
    
    @Column(name="ERROR_MSG_CNT")
    private long errorCount;
    
    @Column(name="ABORT_CNT")
    private long endAbortCount;
    
    @Column(name="FAIL_CNT")
    private long endFailCount;
    
    @Column(name="PASS_CNT")
    private long endPassingCount;

    /**
     * Not copied by makeShallowCopy, which always leaves the copy unpinned.
     */
    @Column(name="PINNED")
    private boolean pinned = false;
    
    @Column(name="DELETED", length=1)
    private boolean deleted = false;

    @Lob
    @Column(name="TEST_CASE_XML", length=Integer.MAX_VALUE)
    private String testCaseXml;

    @Lob
    @Column(name="STAGING_DOC_XML", length=Integer.MAX_VALUE)
    private String stagingDocumentXml;
    
    @Lob
    @Column(name="AUDIT_XML", length=Integer.MAX_VALUE)
    private String auditXml;
    
    /**
     * The IP spoofing fields are set from the run info only when it carries IP spoofing info;
     * otherwise they keep these defaults.
     */
    @Column(name="IP_SPOOFING_ENABLED")
    private boolean ipSpoofingEnabled = false;
    
    @Column(name="USE_IPV4")
    private boolean useIPv4 = false;
    
    @Column(name="USE_IPV6")
    private boolean useIPv6 = false;

    @Column(name="IP_SPOOFING_ALGORITHM")
    private String ipSpoofingAlgorithm;
    
    @Column(name="SAMPLE_RATE")
    private long sampleRate;

    @Column(name="INTERVAL_RATE")
    private long intervalRate;

    @Column(name="USE_PATHFINDER")
    private boolean usePathfinder = false;
    
    /**
     * Set by finished or setDone and written to every export; isDone does not read this flag.
     */
    @Column(name="DONE")
    private boolean done = false; 
    
    /**
     * Marked transient, so it is neither persisted by JPA nor kept by Java serialization, and
     * makeShallowCopy does not carry it; it has to be set again after any reload.
     */
    private transient boolean loadTest = false;

    /**
     * Owned by the LaunchPropertyInfo side through its "test" field, so each item must point back
     * to this instance before it is stored; addLaunchProperty, copy and readXML all set that link.
     * Cascade ALL persists and removes the properties together with this record.
     */
    @OneToMany(cascade=CascadeType.ALL,mappedBy="test")
    private List<LaunchPropertyInfo> launchState = new ArrayList<LaunchPropertyInfo>();
    
    
    private static final long serialVersionUID = 7893891147252442937L;
    
    private static Log cat = LogFactory.getLog(TestRunHistory.class);
    
    /**
     * Captures a live run. Host and user are filled even when c is null, in which case the id and
     * all run data stay unset. Any failure while reading the coordinator is logged and rethrown as
     * TestRunException.
     */
    public TestRunHistory(TestCoordinator c) throws RemoteException, TestRunException {
        this.host = OSUtils.getHostName();
        User u = LisaSecurityManager.getCurrentUser();
        // With no current security user, the user column gets a localized placeholder text instead
        // of null.
        this.user = u == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : u.getUniqueId();
        if (c == null) return;
        try {
            this.testRunId = c.getUniqueId();
            CoordinatorServer cs = c.getCoordinatorServer();
            if (cs != null) this.coordServerName = cs.getName();
            long st = c.getStartTime();
            // A coordinator start time under 100 ms means the run has not really started. For
            // example, a value of 0 becomes the current clock time, so the record always gets a
            // positive start time.
            if (st < 100) st = System.currentTimeMillis();
            this.setStartTime(st);
            // Leaves the suite id null when this test does not run under a suite coordinator.
            SuiteCoordinator suite = lookForParentSuite(c);
            this.setSuiteUniqueId(suite == null ? null : suite.getUniqueId());
            TestCase tc = c.getTestCase();
            if (tc != null) {
                collectTestCaseInfo(tc);
                // Stores the whole test case document so the run can be inspected later even if
                // the test case changes.
                setTestCaseXml(tc.getDocXML());
            }
            RunInfo ri = c.getRunInfo();
            if (ri != null) {
                collectRunInfo(ri);
                // Serializes the run info to a string: the writer starts with 512 characters of
                // capacity and close() returns the text written.
                StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512);
                ri.writeXML(bw.getPW());
                String runDoc = bw.close();
                this.setStagingDocumentXml(runDoc);
            }
        } catch(Exception ex) {
        	cat.error("Error occurred while instantiating TestRunHistory! " + ex.getMessage(), ex);
        	throw new TestRunException(ModuleCore.resources.get("autogen.history.TestRunHistory.str.0"), ex);
        }
    }
    
    /**
     * Reads the attribute form written by exportAsXML. Start and End may be missing or empty and
     * then become -1. The numeric attributes SSVusers through IntervalRate must be present and
     * parse as int, or NumberFormatException escapes. Boolean attributes go through parseBoolean,
     * so a missing one is false. Launch properties and the XML blobs are not in the attributes and
     * are left empty.
     */
    public TestRunHistory(Attributes attr) {
        this.testRunId = attr.getValue(RUNUNIQUE_TAG);
        String v = attr.getValue(SUITEUNIQUE_TAG);
        this.setSuiteUniqueId((v == null || v.length() == 0) ? null : v);
        this.modelId = attr.getValue(MODELDOCUNIQUE_TAG);
        this.modelName = attr.getValue(MODELNAME_TAG);
        this.stgDocId = attr.getValue(STAGEUNIQUE_TAG);
        this.coordServerName = attr.getValue(COORD_TAG);
        this.host = attr.getValue(HOST_TAG);
        this.user = attr.getValue(USER_TAG);
        v = attr.getValue(START_TAG);
        // An empty or missing value maps to -1; setStartTime ignores that, so startTime keeps its
        // -1 default and startTimeTS stays null.
        this.setStartTime((v == null || v.length() == 0) ? -1L : Long.parseLong(v));
        v = attr.getValue(END_TAG);
        this.setEndTime((v == null || v.length() == 0) ? -1L : Long.parseLong(v));
        this.config = attr.getValue(CONFIG_TAG);
        this.runName = attr.getValue(RUNNAME_TAG);
        this.runDoc = attr.getValue(RUNDOC_TAG);
        this.loadPattern = attr.getValue(LOADP_TAG);
        this.steadyStateVUsersPlanned = Integer.parseInt(attr.getValue(SSVUSER_TAG));
        this.durationPlanned = Integer.parseInt(attr.getValue(DURATION_TAG));
        this.thinking = Integer.parseInt(attr.getValue(THINK_TAG));
        this.paceTransactions = Integer.parseInt(attr.getValue(PACETRANS_TAG));
        this.paceTimeInSecs = Integer.parseInt(attr.getValue(PACETIME_TAG));
        this.distPattern = attr.getValue(DIST_TAG);
        this.warningCount = Integer.parseInt(attr.getValue(WARNING_CNT_TAG));
        this.errorCount = Integer.parseInt(attr.getValue(ERROR_CNT_TAG));
        this.endAbortCount = Integer.parseInt(attr.getValue(END_ABORT_TAG));
        this.endFailCount = Integer.parseInt(attr.getValue(END_FAILED_TAG));
        this.endPassingCount = Integer.parseInt(attr.getValue(END_PASS_TAG));
        this.pinned = parseBoolean(attr.getValue(PIN_TAG));
        this.deleted = parseBoolean(attr.getValue(DELETED_TAG));
        this.ipSpoofingEnabled = parseBoolean(attr.getValue(IP_SPOOFING_ENABLED_TAG));
        this.useIPv4 = parseBoolean(attr.getValue(USE_IP_V4_TAG));
        this.useIPv6 = parseBoolean(attr.getValue(USE_IP_V6_TAG));
        this.ipSpoofingAlgorithm = attr.getValue(IP_SPOOFING_ALGORITHM_TAG);
        this.sampleRate = Integer.parseInt(attr.getValue(SAMPLE_RATE_TAG));
        this.intervalRate = Integer.parseInt(attr.getValue(INTERVAL_RATE_TAG));
        this.usePathfinder = parseBoolean(attr.getValue(USE_PATHFINDER_TAG));
        this.done = parseBoolean(attr.getValue(DONE_TAG));
    }

    /**
     * Builds an instance from a row of HST_TEST_RUN without going through JPA; launchState stays
     * empty. For SQL NULL, JDBC getLong, getInt and getBoolean return 0 or false. So a NULL
     * START_TIME or END_TIME reaches setStartTime or setEndTime as 0 and the field stays -1.
     */
    public TestRunHistory(ResultSet rs) throws SQLException {
    	this.testRunId = rs.getString("TEST_RUN_ID");
    	this.setSuiteUniqueId(rs.getString("SUITE_UNIQUE_ID"));
    	this.modelId = rs.getString("MODEL_ID");
    	this.modelName = rs.getString("MODEL_NAME");
    	this.stgDocId = rs.getString("STAGING_DOC_ID");
    	this.coordServerName = rs.getString("COORD_SVR_NAME");
    	this.host = rs.getString("HOST");
    	this.user = rs.getString("USER_NAME");
    	this.setStartTime(rs.getLong("START_TIME"));
    	this.setEndTime(rs.getLong("END_TIME"));
    	this.config = rs.getString("CONFIG");
    	this.runName = rs.getString("RUN_NAME");
    	this.runDoc = rs.getString("RUN_DOC");
    	this.loadPattern = rs.getString("LOAD_PATTERN");
    	this.steadyStateVUsersPlanned = rs.getInt("PLAN_VUSERS");
    	this.durationPlanned = rs.getInt("PLAN_DURATION");
    	this.thinking = rs.getInt("THINK_TIME");
    	this.paceTransactions = rs.getInt("PACE_TXN");
    	this.paceTimeInSecs = rs.getInt("PACE_SECS");
    	this.distPattern = rs.getString("DIST_PATTERN");
    	this.warningCount = rs.getInt("WARN_MSG_CNT");
    	this.errorCount = rs.getInt("ERROR_MSG_CNT");
    	this.endAbortCount = rs.getInt("ABORT_CNT");
    	this.endFailCount = rs.getInt("FAIL_CNT");
    	this.endPassingCount = rs.getInt("PASS_CNT");
    	this.pinned = rs.getBoolean("PINNED");
    	this.deleted = rs.getBoolean("DELETED");
    	this.testCaseXml = rs.getString("TEST_CASE_XML");
    	this.stagingDocumentXml = rs.getString("STAGING_DOC_XML");
    	this.auditXml = rs.getString("AUDIT_XML");
    	this.ipSpoofingEnabled  = rs.getBoolean("IP_SPOOFING_ENABLED");
    	this.useIPv4 = rs.getBoolean("USE_IPV4");
    	this.useIPv6 = rs.getBoolean("USE_IPV6");
    	this.ipSpoofingAlgorithm = rs.getString("IP_SPOOFING_ALGORITHM");
    	this.sampleRate = rs.getInt("SAMPLE_RATE");
    	this.intervalRate = rs.getInt("INTERVAL_RATE");
    	this.usePathfinder = rs.getBoolean("USE_PATHFINDER");
    	this.done = rs.getBoolean("DONE");
    }

    /**
     * Parses the child-element form written by writeXML; see readXML for defaults.
     */
    public TestRunHistory(Element e) {
      readXML(e);
    }

    /**
     * Creates a record holding only the run id; every other field keeps its declared default.
     */
    public TestRunHistory(String s) {
    	this.testRunId = s;
    }

    protected TestRunHistory() {
    	// needed for JPA
    }
    
    /**
     * Null or blank gives false; otherwise only a case-insensitive "true" gives true. For example,
     * "TRUE" is true and "yes" is false.
     */
    private boolean parseBoolean(String v) {
        return (v != null && v.trim().length() > 0 && Boolean.parseBoolean(v));
    }
    
    /**
     * Copies every persisted column into a new instance; the String fields and XML blobs are
     * shared references. The copy's launchState is a new empty list, loadTest is false, and pinned
     * is forced to false.
     */
    public TestRunHistory makeShallowCopy() {
        TestRunHistory shallow = new TestRunHistory();
        shallow.testRunId = this.testRunId;
        shallow.setSuiteUniqueId(this.suiteUniqueId);
        shallow.modelId = this.modelId;
        shallow.modelName = this.modelName;
        shallow.stgDocId = this.stgDocId;
        shallow.coordServerName = this.coordServerName;
        shallow.host = this.host;
        shallow.user = this.user;
        // Goes through the setters, so a -1 source time leaves the copy's default -1 and its
        // timestamp null instead of creating a Date.
        shallow.setStartTime(startTime);
        shallow.setEndTime(this.endTime);
        shallow.config = this.config;
        shallow.runName = this.runName;
        shallow.runDoc = this.runDoc;
        shallow.loadPattern = this.loadPattern;
        shallow.steadyStateVUsersPlanned = this.steadyStateVUsersPlanned;
        shallow.durationPlanned = this.durationPlanned;
        shallow.thinking = this.thinking;
        shallow.paceTransactions = this.paceTransactions;
        shallow.paceTimeInSecs = this.paceTimeInSecs;
        shallow.distPattern = this.distPattern;
        shallow.warningCount = this.warningCount;
        shallow.errorCount = this.errorCount;
        shallow.endAbortCount = this.endAbortCount;
        shallow.endFailCount = this.endFailCount;
        shallow.endPassingCount = this.endPassingCount;
        shallow.pinned = false;     // the copy is never pinned
        shallow.deleted = this.deleted;
        shallow.testCaseXml = this.testCaseXml;
        shallow.stagingDocumentXml = this.stagingDocumentXml;
        shallow.auditXml = this.auditXml;
        shallow.ipSpoofingEnabled = this.ipSpoofingEnabled;
        shallow.useIPv4 = this.useIPv4;
        shallow.useIPv6 = this.useIPv6;
        shallow.ipSpoofingAlgorithm = this.ipSpoofingAlgorithm;
        shallow.sampleRate = this.sampleRate;
        shallow.intervalRate = this.intervalRate;
        shallow.usePathfinder = this.usePathfinder;
        shallow.done = this.done;
        return shallow;
    }
    
    /** event ids counted by notifyEventFired */
    public static int[] getEventFilter() {
        // Only these five event ids reach notifyEventFired, matching the five cases it counts.
        return TestEvent.makeFilterGetOnly(new int[] { TestEvent.EVENT_WARNING, TestEvent.EVENT_ERROR, TestEvent.EVENT_ABORT, TestEvent.EVENT_NORMALEND, TestEvent.EVENT_ABEND });
    }
    
    /**
     * Synchronized so that concurrent event threads cannot lose an increment in the read-then-set
     * of a counter. Event ids other than the five counted ones are ignored.
     */
    public synchronized void notifyEventFired(TestEvent ev) throws Exception {
        int id = ev.getEventId();
        switch(id) {
            case TestEvent.EVENT_NORMALEND: setPassingCount(getPassingCount()+1); break;
            case TestEvent.EVENT_ABEND: setFailedCount(getFailedCount()+1); break;
            case TestEvent.EVENT_WARNING: setWarningCount(getWarningCount()+1); break;
            case TestEvent.EVENT_ERROR: setErrorCount(getErrorCount()+1); break;
            case TestEvent.EVENT_ABORT: setAbortCount(getAbortCount()+1); break;
        }
    }
    
    public String getRunUniqueId() {
        return testRunId;
    }

    public void setRunUniqueId(String testRunId) {
        this.testRunId = testRunId;
    }

    public String getSuiteUniqueId() {
        return suiteUniqueId;
    }

    /**
     * Blank is treated as "no suite": for example, "  " and "" both become null, which keeps the
     * column and the exports free of whitespace ids.
     */
    public void setSuiteUniqueId(String suiteUniqueId) {
        if (suiteUniqueId == null || suiteUniqueId.trim().length() == 0) this.suiteUniqueId = null;
        else this.suiteUniqueId = suiteUniqueId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setStgDocId(String stgDocId) {
        this.stgDocId = stgDocId;
    }

    public String getStgDocId() {
        return stgDocId;
    }

    public String getCoordServerName() {
        return coordServerName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    /**
     * Non-positive values are ignored, not stored. For example, setStartTime(0) after
     * setStartTime(1000) keeps 1000, and startTimeTS is rebuilt only when the value is accepted.
     */
    public void setStartTime(long startTime) {
    	if(startTime > 0){
    		this.startTime = startTime;
            startTimeTS = new Date(startTime);
    	}
    }

    public long getStartTime() {
        return startTime;
    }
    
    public Date getStartTimeTS() {
        return startTimeTS;
    }

    /**
     * Same rule as setStartTime; the only way to clear a recorded end time is to construct a new
     * record.
     */
    public void setEndTime(long endTime) {
    	if(endTime > 0){
    		this.endTime = endTime;
            endTimeTS = new Date(endTime);
    	}
    }

    public long getEndTime() {
        return endTime;
    }
    
    public Date getEndTimeTS() {
        return endTimeTS;
    }
    
    public String getConfig() {
        return config;
    }

    /**
     * Returns the live list, not a copy; items added through it directly will not have their
     * back-reference to this record set.
     */
    public List<LaunchPropertyInfo> getLaunchState() {
        return launchState;
    }

    /**
     * Sets the owning side before adding, which the mappedBy mapping needs for the property's
     * foreign key to be written.
     */
    public void addLaunchProperty(LaunchPropertyInfo p) {
        p.setTest(this);
        launchState.add(p);
    }

    public void setRunName(String runName) {
        this.runName = runName;
    }

    public String getRunName() {
        return runName;
    }

    public void setRunDoc(String runDoc) {
        this.runDoc = runDoc;
    }

    public String getRunDoc() {
        return runDoc;
    }

    public void setLoadPattern(String loadPattern) {
        this.loadPattern = loadPattern;
    }

    public String getLoadPattern() {
        return loadPattern;
    }

    public int getSteadyStateVUsersPlanned() {
        return steadyStateVUsersPlanned;
    }

    public int getDurationPlanned() {
        return durationPlanned;
    }

    public void setThinking(int thinking) {
        this.thinking = thinking;
    }

    public int getThinking() {
        return thinking;
    }

    public int getPaceTransactions() {
        return paceTransactions;
    }

    public int getPaceTimeInSecs() {
        return paceTimeInSecs;
    }

    public String getDistPattern() {
        return distPattern;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(long c) {
        warningCount = c;
    }
    
    public long getErrorCount() {
        return errorCount;
    }
    
    public void setErrorCount(long c) {
        errorCount = c;
    }
    
    public long getAbortCount() {
        return endAbortCount;
    }
    
    public void setAbortCount(long c) {
        endAbortCount = c;
    }
    
    public long getPassingCount() {
        return endPassingCount;
    }
    
    public void setPassingCount(long c) {
        endPassingCount = c;
    }
    
    public long getFailedCount() {
        return endFailCount;
    }
    
    public void setFailedCount(long c) {
        endFailCount = c;
    }

    public boolean isPinned() {
        return pinned;
    }
    
    public boolean isLoadTest() {
        return loadTest;
    }
    
    public void setLoadTest(boolean loadTest) {
        this.loadTest = loadTest;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
    
	public boolean isDeleted() {
		return deleted;
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public String getTestCaseXml() {
		return testCaseXml;
	}
	
	public void setTestCaseXml(String testCaseXml) {
		this.testCaseXml = testCaseXml;
	}
	
	public String getStagingDocumentXml() {
		return stagingDocumentXml;
	}
	
	public void setStagingDocumentXml(String stagingDocumentXml) {
		this.stagingDocumentXml = stagingDocumentXml;
	}
	
	public boolean isIpSpoofingEnabled() {
		return ipSpoofingEnabled;
	}

	public void setIpSpoofingEnabled(boolean ipSpoofingEnabled) {
		this.ipSpoofingEnabled = ipSpoofingEnabled;
	}

	public boolean isUseIPv4() {
		return useIPv4;
	}

	public void setUseIPv4(boolean useIPv4) {
		this.useIPv4 = useIPv4;
	}

	public boolean isUseIPv6() {
		return useIPv6;
	}

	public void setUseIPv6(boolean useIPv6) {
		this.useIPv6 = useIPv6;
	}

	public String getIpSpoofingAlgorithm() {
		return ipSpoofingAlgorithm;
	}

	public void setIpSpoofingAlgorithm(String ipSpoofingAlgorithm) {
		this.ipSpoofingAlgorithm = ipSpoofingAlgorithm;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getIntervalRate() {
		return intervalRate;
	}

	public void setIntervalRate(long intervalRate) {
		this.intervalRate = intervalRate;
	}

	public boolean isUsePathfinder() {
		return usePathfinder;
	}

	public void setUsePathfinder(boolean usePathfinder) {
		this.usePathfinder = usePathfinder;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

    /**
     * Completion is derived from endTime: true once a positive end time has been recorded, for
     * example by finished. The done field written to exports is set separately by setDone and
     * finished.
     */
    public boolean isDone() {
        return endTime > 0;
    }
	
	public String getAuditXml() {
        return auditXml;
    }
    
    public void setAuditXml(String auditXml) {
        this.auditXml = auditXml;
    }
    
    /**
     * Fills the model id, name, configuration name and launch properties from the test case; the
     * launch properties are appended to whatever launchState already holds.
     */
    private void collectTestCaseInfo(TestCase tc) {
        modelId = tc.getId();
        modelName = tc.getName();
        config = findConfig(tc);
        copy(tc.getLaunchState());
    }

    /**
     * Copies the staging document's settings; text fields fall back to a localized placeholder
     * when there is no load pattern or distribution pattern.
     */
    private void collectRunInfo(RunInfo ri) throws Exception {
        stgDocId = ri.getId();
        runName = ri.getRunName();
        runDoc = ri.getDocumentation();
        LoadPattern lp = ri.getLoadPattern();
        if (lp == null) {
            // Without a load pattern, the planned VUsers and duration stay 0 and only the name
            // gets the placeholder text.
            loadPattern = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
        }
        else {
            loadPattern = lp.getTypeName();
            steadyStateVUsersPlanned = lp.getSteadStateInstances();
            durationPlanned = lp.getEstimatedLengthOfTest();
        }        
        thinking = ri.getThinking();
        paceTransactions = ri.getPaceTransactions();
        paceTimeInSecs = ri.getPaceTimeInSecs();
        distPattern = ri.getDistributionPattern() == null ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : ri.getDistributionPattern().getTypeName();
        
        if(ri.getIPSpoofingInfo() != null){
        	ipSpoofingEnabled = ri.getIPSpoofingInfo().isIPSpoofingEnabled(); 
        	useIPv4 = ri.getIPSpoofingInfo().isUseIPv4();
        	useIPv6 = ri.getIPSpoofingInfo().isUseIPv6();
        	// The algorithm is stored by its toString form and left null when none is selected,
        	// even if spoofing info exists.
        	if(ri.getIPSpoofingInfo().getSelectionAlgorithm() != null){
        		ipSpoofingAlgorithm = ri.getIPSpoofingInfo().getSelectionAlgorithm().toString();
        	}
        }
        
        sampleRate = ri.getSampleRate();
        intervalRate = ri.getIntervalRate();
        // Boolean.parseBoolean is true only for a case-insensitive "true"; a null or any other
        // version expression gives false.
        usePathfinder = Boolean.parseBoolean(ri.getPathfinderVersionExp());
    }
    
    /**
     * Records both times and marks the run done. A non-positive time argument is ignored by the
     * setters, so an earlier value survives.
     */
    public void finished(long startTime, long endTime) {
        setStartTime(startTime);
        setEndTime(endTime);
        done = true;
    }
    
    /**
     * Inverse of writeXML. Missing or unparsable numbers fall back to -1 for times and 0 for
     * counts and settings, and missing booleans to false, so a partial element still loads. Launch
     * properties are appended to the current launchState with their back-reference set to this
     * record.
     */
    private void readXML(Element e) {
      this.testRunId = XMLUtils.findChildGetItsText(e, RUNUNIQUE_TAG);
      String v = XMLUtils.findChildGetItsText(e, SUITEUNIQUE_TAG);
      setSuiteUniqueId((v == null || v.length() == 0) ? null : v);      
      this.modelId = XMLUtils.findChildGetItsText(e, MODELDOCUNIQUE_TAG);
      this.modelName =XMLUtils.findChildGetItsText(e, MODELNAME_TAG);
      this.stgDocId = XMLUtils.findChildGetItsText(e, STAGEUNIQUE_TAG);
      this.coordServerName = XMLUtils.findChildGetItsText(e, COORD_TAG);
      this.host = XMLUtils.findChildGetItsText(e, HOST_TAG);
      this.user = XMLUtils.findChildGetItsText(e, USER_TAG);
      // writeXML writes -1 for an unset time. Here -1 reaches setStartTime, which ignores it, so
      // an unset time round-trips to the same -1.
      this.setStartTime(StrUtil.safeLongValue(XMLUtils.findChildGetItsText(e, START_TAG), -1L));
      this.setEndTime(StrUtil.safeLongValue(XMLUtils.findChildGetItsText(e, END_TAG), -1L));
      this.config = XMLUtils.findChildGetItsText(e, CONFIG_TAG);
      Element launchEl = XMLUtils.findChildElement(e, LAUNCHSTATE_TAG);
      if (launchEl != null) {
    	  LaunchPropertyInfo.readAllProperties(launchEl,this.launchState,this);
      }
      this.runName = XMLUtils.findChildGetItsText(e, RUNNAME_TAG);
      this.runDoc = XMLUtils.findChildGetItsText(e, RUNDOC_TAG);
      this.loadPattern = XMLUtils.findChildGetItsText(e, LOADP_TAG);
      this.steadyStateVUsersPlanned = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, SSVUSER_TAG), 0);
      this.durationPlanned = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, DURATION_TAG), 0);
      this.thinking = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, THINK_TAG), 0);
      this.paceTransactions = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, PACETRANS_TAG), 0);
      this.paceTimeInSecs = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, PACETIME_TAG), 0);
      this.distPattern = XMLUtils.findChildGetItsText(e, DIST_TAG);
      this.endAbortCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, END_ABORT_TAG), 0);
      this.endPassingCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, END_PASS_TAG), 0);
      this.endFailCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, END_FAILED_TAG), 0);
      this.warningCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, WARNING_CNT_TAG), 0);
      this.errorCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, ERROR_CNT_TAG), 0);
      this.pinned = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, PIN_TAG), false);
      this.deleted = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, DELETED_TAG), false);
      this.testCaseXml = XMLUtils.findChildGetItsText(e, TEST_CASE_XML_TAG);
      this.stagingDocumentXml = XMLUtils.findChildGetItsText(e, STAGING_DOCUMENT_XML_TAG);
      this.auditXml = XMLUtils.findChildGetItsText(e, AUDIT_XML_TAG);
      this.ipSpoofingEnabled = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, IP_SPOOFING_ENABLED_TAG), false);
      this.useIPv4 = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, USE_IP_V4_TAG), false);
      this.useIPv6 = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, USE_IP_V6_TAG), false);
      this.ipSpoofingAlgorithm = XMLUtils.findChildGetItsText(e, IP_SPOOFING_ALGORITHM_TAG);
      this.sampleRate = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, SAMPLE_RATE_TAG), 0);
      this.intervalRate = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, INTERVAL_RATE_TAG), 0);
      this.usePathfinder = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, USE_PATHFINDER_TAG), false);
      this.done = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, DONE_TAG), false);
    }

    /**
     * Writes into an in-memory buffer starting at 1024 characters; header adds an XML declaration
     * before the element.
     */
    public String toXML(boolean header) {
    	StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
    	PrintWriter pw = null;
    	pw = bw.getPW();
    	if (header) {
    		XMLUtils.streamXMLHeader(pw);
    	}
        writeXML(pw);
        return bw.close();
    }
    
    /**
     * Writes one complete RunHistory element with one child per field. Times are written even when
     * they are -1, and launch properties go inside a LaunchState wrapper. readXML reads this form
     * back; add any new field to both methods.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, RUNHISTORY_TAG);
        XMLUtils.streamTagAndChild(pw, RUNUNIQUE_TAG, this.testRunId);
        XMLUtils.streamTagAndChild(pw, SUITEUNIQUE_TAG, this.suiteUniqueId);
        XMLUtils.streamTagAndChild(pw, MODELDOCUNIQUE_TAG, this.modelId);
        XMLUtils.streamTagAndChild(pw, MODELNAME_TAG, this.modelName);
        XMLUtils.streamTagAndChild(pw, STAGEUNIQUE_TAG, this.stgDocId);
        XMLUtils.streamTagAndChild(pw, COORD_TAG, this.coordServerName);
        XMLUtils.streamTagAndChild(pw, HOST_TAG, this.host);
        XMLUtils.streamTagAndChild(pw, USER_TAG, this.user);
        XMLUtils.streamTagAndChild(pw, START_TAG, Long.toString(this.startTime));
        XMLUtils.streamTagAndChild(pw, END_TAG, Long.toString(this.endTime));
        XMLUtils.streamTagAndChild(pw, CONFIG_TAG, this.config);
        XMLUtils.streamOpenTag(pw, LAUNCHSTATE_TAG);
    	LaunchPropertyInfo.writeAllProperties(pw, this.launchState);
    	XMLUtils.streamCloseTag(pw, LAUNCHSTATE_TAG);
        XMLUtils.streamTagAndChild(pw, RUNNAME_TAG, this.runName);
        XMLUtils.streamTagAndChild(pw, RUNDOC_TAG, this.runDoc);
        XMLUtils.streamTagAndChild(pw, LOADP_TAG, this.loadPattern);
        XMLUtils.streamTagAndChild(pw, SSVUSER_TAG, String.valueOf(this.steadyStateVUsersPlanned));
        XMLUtils.streamTagAndChild(pw, DURATION_TAG, String.valueOf(this.durationPlanned));
        XMLUtils.streamTagAndChild(pw, THINK_TAG, String.valueOf(this.thinking));
        XMLUtils.streamTagAndChild(pw, PACETRANS_TAG, String.valueOf(this.paceTransactions));
        XMLUtils.streamTagAndChild(pw, PACETIME_TAG, String.valueOf(this.paceTimeInSecs));
        XMLUtils.streamTagAndChild(pw, DIST_TAG, this.distPattern);
        XMLUtils.streamTagAndChild(pw, END_ABORT_TAG, String.valueOf(this.endAbortCount));
        XMLUtils.streamTagAndChild(pw, END_PASS_TAG, String.valueOf(this.endPassingCount));
        XMLUtils.streamTagAndChild(pw, END_FAILED_TAG, String.valueOf(this.endFailCount));
        XMLUtils.streamTagAndChild(pw, WARNING_CNT_TAG, String.valueOf(this.warningCount));
        XMLUtils.streamTagAndChild(pw, ERROR_CNT_TAG, String.valueOf(this.errorCount));
        XMLUtils.streamTagAndChild(pw, PIN_TAG, Boolean.toString(this.pinned));
        XMLUtils.streamTagAndChild(pw, DELETED_TAG, Boolean.toString(this.deleted));
        XMLUtils.streamTagAndChild(pw, IP_SPOOFING_ENABLED_TAG, Boolean.toString(this.ipSpoofingEnabled));
        XMLUtils.streamTagAndChild(pw, USE_IP_V4_TAG, Boolean.toString(this.useIPv4));
        XMLUtils.streamTagAndChild(pw, USE_IP_V6_TAG, Boolean.toString(this.useIPv6));
        XMLUtils.streamTagAndChild(pw, IP_SPOOFING_ALGORITHM_TAG, this.ipSpoofingAlgorithm);
        XMLUtils.streamTagAndChild(pw, SAMPLE_RATE_TAG, String.valueOf(this.sampleRate));
        XMLUtils.streamTagAndChild(pw, INTERVAL_RATE_TAG, String.valueOf(this.intervalRate));
        XMLUtils.streamTagAndChild(pw, USE_PATHFINDER_TAG, Boolean.toString(this.usePathfinder));
        XMLUtils.streamTagAndChild(pw, DONE_TAG, Boolean.toString(this.done));
        // The three XML documents go last, as CDATA, so their markup is kept as text.
        XMLUtils.streamCDATA(pw, TEST_CASE_XML_TAG, testCaseXml);
        XMLUtils.streamCDATA(pw, STAGING_DOCUMENT_XML_TAG, stagingDocumentXml);
        XMLUtils.streamCDATA(pw, AUDIT_XML_TAG, auditXml);
        XMLUtils.streamCloseTag(pw, RUNHISTORY_TAG);
    }
    
    /**
     * Exports everything, including launch properties and all three XML documents.
     */
    public void exportAsXML(PrintWriter w) {
    	exportAsXML(w, true, true, true, true);
    }
    
    /**
     * Exports everything, including the user name.
     */
    public void exportAsJson(JSONObject reportJo) throws JSONException {
    	exportAsJson(reportJo, true, true, true, true, true);
    }
    
    /**
     * Writes the record as attributes of an opening RunHistory tag, the form the Attributes
     * constructor reads. Start and End are omitted when they are not positive, and that
     * constructor turns a missing value into -1. Launch properties and CDATA blocks follow as
     * content. The tag is left open, so the caller must finish with exportAsXMLClose, which lets
     * it write further content inside.
     */
    public void exportAsXML(PrintWriter w, Boolean exportLaunchProps, Boolean exportTestCaseXML, Boolean exportStagingXML, Boolean exportAuditXML) {
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put(TestRunHistory.RUNUNIQUE_TAG, testRunId);
        attrs.put(TestRunHistory.SUITEUNIQUE_TAG, suiteUniqueId);
        attrs.put(TestRunHistory.MODELDOCUNIQUE_TAG, modelId);
        attrs.put(TestRunHistory.MODELNAME_TAG, modelName);
        attrs.put(TestRunHistory.STAGEUNIQUE_TAG, stgDocId);
        attrs.put(TestRunHistory.COORD_TAG, coordServerName);
        attrs.put(TestRunHistory.HOST_TAG, host);
        attrs.put(TestRunHistory.USER_TAG, user);
        if(startTime > 0){
        	attrs.put(TestRunHistory.START_TAG, Long.toString(startTime));
        }
        if(endTime > 0){
        	attrs.put(TestRunHistory.END_TAG, Long.toString(endTime));
        }
        attrs.put(TestRunHistory.CONFIG_TAG, config);
        attrs.put(TestRunHistory.RUNNAME_TAG, runName);
        attrs.put(TestRunHistory.RUNDOC_TAG, runDoc);
        attrs.put(TestRunHistory.LOADP_TAG, loadPattern);
        attrs.put(TestRunHistory.SSVUSER_TAG, Integer.toString(steadyStateVUsersPlanned));
        attrs.put(TestRunHistory.DURATION_TAG, Integer.toString(durationPlanned));
        attrs.put(TestRunHistory.THINK_TAG, Integer.toString(thinking));
        attrs.put(TestRunHistory.PACETRANS_TAG, Integer.toString(paceTransactions));
        attrs.put(TestRunHistory.PACETIME_TAG, Integer.toString(paceTimeInSecs));
        attrs.put(TestRunHistory.DIST_TAG, distPattern);
        attrs.put(TestRunHistory.WARNING_CNT_TAG, Long.toString(warningCount));
        attrs.put(TestRunHistory.ERROR_CNT_TAG, Long.toString(errorCount));
        attrs.put(TestRunHistory.END_ABORT_TAG, Long.toString(endAbortCount));
        attrs.put(TestRunHistory.END_FAILED_TAG, Long.toString(endFailCount));
        attrs.put(TestRunHistory.END_PASS_TAG, Long.toString(endPassingCount));
        attrs.put(TestRunHistory.PIN_TAG, Boolean.toString(pinned));
        attrs.put(TestRunHistory.DELETED_TAG, Boolean.toString(deleted));
        attrs.put(TestRunHistory.IP_SPOOFING_ENABLED_TAG, Boolean.toString(ipSpoofingEnabled));
        attrs.put(TestRunHistory.USE_IP_V4_TAG, Boolean.toString(useIPv4));
        attrs.put(TestRunHistory.USE_IP_V6_TAG, Boolean.toString(useIPv6));
        attrs.put(TestRunHistory.IP_SPOOFING_ALGORITHM_TAG, ipSpoofingAlgorithm);
        attrs.put(TestRunHistory.SAMPLE_RATE_TAG, Long.toString(sampleRate));
        attrs.put(TestRunHistory.INTERVAL_RATE_TAG, Long.toString(intervalRate));
        attrs.put(TestRunHistory.USE_PATHFINDER_TAG, Boolean.toString(usePathfinder));
        attrs.put(TestRunHistory.DONE_TAG, Boolean.toString(done));
        XMLUtils.streamOpenTag(w, TestRunHistory.RUNHISTORY_TAG, attrs);
        w.println();
        if (exportLaunchProps) {
        	List<LaunchPropertyInfo> props = getLaunchState();
        	if(props != null && props.size() > 0){
        		for(LaunchPropertyInfo p : props) {
        			p.exportAsXML(w);
        		}
        	}
        }
        if (exportTestCaseXML) {
        	XMLUtils.streamCDATA(w, TestRunHistory.TEST_CASE_XML_TAG, testCaseXml);
        }
        if (exportStagingXML) {
        	XMLUtils.streamCDATA(w, TestRunHistory.STAGING_DOCUMENT_XML_TAG, stagingDocumentXml);
        }
        if (exportAuditXML) {
        	XMLUtils.streamCDATA(w, TestRunHistory.AUDIT_XML_TAG, auditXml);
        }
    }
    
    /**
     * Adds the fields to the caller's object under the same names as the tag constants. With
     * org.json, putting a null value removes the key, so null fields simply do not appear.
     * exportUsername controls whether the user name is included, and times that are not positive
     * are left out.
     */
    public void exportAsJson(JSONObject attrs, Boolean exportLaunchProps, Boolean exportTestCaseXML, Boolean exportStagingXML, Boolean exportAuditXML, Boolean exportUsername) throws JSONException {

        attrs.put(TestRunHistory.RUNUNIQUE_TAG, testRunId);
        attrs.put(TestRunHistory.SUITEUNIQUE_TAG, suiteUniqueId);
        attrs.put(TestRunHistory.MODELDOCUNIQUE_TAG, modelId);
        attrs.put(TestRunHistory.MODELNAME_TAG, modelName);
        attrs.put(TestRunHistory.STAGEUNIQUE_TAG, stgDocId);
        attrs.put(TestRunHistory.COORD_TAG, coordServerName);
        attrs.put(TestRunHistory.HOST_TAG, host);
        if (exportUsername)
        {
        	attrs.put(TestRunHistory.USER_TAG, user);
        }
        if(startTime > 0){
        	attrs.put(TestRunHistory.START_TAG, Long.toString(startTime));
        }
        if(endTime > 0){
        	attrs.put(TestRunHistory.END_TAG, Long.toString(endTime));
        }
        attrs.put(TestRunHistory.CONFIG_TAG, config);
        attrs.put(TestRunHistory.RUNNAME_TAG, runName);
        attrs.put(TestRunHistory.RUNDOC_TAG, runDoc);
        attrs.put(TestRunHistory.LOADP_TAG, loadPattern);
        attrs.put(TestRunHistory.SSVUSER_TAG, Integer.toString(steadyStateVUsersPlanned));
        attrs.put(TestRunHistory.DURATION_TAG, Integer.toString(durationPlanned));
        attrs.put(TestRunHistory.THINK_TAG, Integer.toString(thinking));
        attrs.put(TestRunHistory.PACETRANS_TAG, Integer.toString(paceTransactions));
        attrs.put(TestRunHistory.PACETIME_TAG, Integer.toString(paceTimeInSecs));
        attrs.put(TestRunHistory.DIST_TAG, distPattern);
        attrs.put(TestRunHistory.WARNING_CNT_TAG, Long.toString(warningCount));
        attrs.put(TestRunHistory.ERROR_CNT_TAG, Long.toString(errorCount));
        attrs.put(TestRunHistory.END_ABORT_TAG, Long.toString(endAbortCount));
        attrs.put(TestRunHistory.END_FAILED_TAG, Long.toString(endFailCount));
        attrs.put(TestRunHistory.END_PASS_TAG, Long.toString(endPassingCount));
        attrs.put(TestRunHistory.PIN_TAG, Boolean.toString(pinned));
        attrs.put(TestRunHistory.DELETED_TAG, Boolean.toString(deleted));
        attrs.put(TestRunHistory.IP_SPOOFING_ENABLED_TAG, Boolean.toString(ipSpoofingEnabled));
        attrs.put(TestRunHistory.USE_IP_V4_TAG, Boolean.toString(useIPv4));
        attrs.put(TestRunHistory.USE_IP_V6_TAG, Boolean.toString(useIPv6));
        attrs.put(TestRunHistory.IP_SPOOFING_ALGORITHM_TAG, ipSpoofingAlgorithm);
        attrs.put(TestRunHistory.SAMPLE_RATE_TAG, Long.toString(sampleRate));
        attrs.put(TestRunHistory.INTERVAL_RATE_TAG, Long.toString(intervalRate));
        attrs.put(TestRunHistory.USE_PATHFINDER_TAG, Boolean.toString(usePathfinder));
        attrs.put(TestRunHistory.DONE_TAG, Boolean.toString(done));

        if (exportLaunchProps) {
        	List<LaunchPropertyInfo> props = getLaunchState();
        	if(props != null && props.size() > 0){
        		JSONArray propJa = new JSONArray();
        		
        		for(LaunchPropertyInfo p : props) {
        			JSONObject propJo = new JSONObject();
        			p.exportAsJson(propJo);
        			propJa.put(propJo);
        		}
        		
        		// The "Prop" array is added only when there is at least one launch property, so a
        		// consumer must allow the key to be absent.
        		attrs.put("Prop", propJa);
        	}
        }
        // Each stored document is converted from XML into nested JSON. If conversion fails, the
        // stack trace is printed and only that key is skipped; the rest of the export goes on.
        if (exportTestCaseXML && !StringUtils.isEmpty(testCaseXml)) {
        	try {
				JSONObject testCaseJo = XML.toJSONObject(testCaseXml);
				attrs.put("TestCaseXML", testCaseJo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        if (exportStagingXML && !StringUtils.isEmpty(stagingDocumentXml)) {
        	try {
				JSONObject stagingDocumentJo = XML.toJSONObject(stagingDocumentXml);
				attrs.put("StagingDocumentXML", stagingDocumentJo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        if (exportAuditXML && !StringUtils.isEmpty(auditXml)) {
        	try {
				JSONObject auditJson = XML.toJSONObject(auditXml);
				attrs.put("AuditXML", auditJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Closes the tag that exportAsXML leaves open; call it exactly once after each exportAsXML.
     */
    public void exportAsXMLClose(PrintWriter w) {
        XMLUtils.streamCloseTag(w, TestRunHistory.RUNHISTORY_TAG);
    }
    
    /**
     * Returns null in three cases: there is no parent, the parent is not a suite coordinator, or
     * the remote call throws (the exception is swallowed).
     */
    private SuiteCoordinator lookForParentSuite(Coordinator c) {
        try {
            Coordinator p = c.getParent();
            if (p == null) return null;
            if (!(p instanceof SuiteCoordinator)) return null;
            return (SuiteCoordinator)p;
        } catch(Exception e) {}
        return null;
    }

    /**
     * Returns "" rather than null when there is no test case or no real-time configuration, so the
     * column holds an empty name instead of NULL.
     */
    private String findConfig(TestCase tc) {
        String config = "";
        if (tc != null && tc.getRealTimeConfig() != null) {
            Configuration c = tc.getRealTimeConfig();
            config = c.getName();
        }
        return config;
    }
    
    /**
     * Turns each launch-state entry into a property whose value is the toString of the entry's
     * object, linked back to this record. An entry that fails, for example one with a null value,
     * is skipped, and the rest are still copied.
     */
    private void copy(Map<String, Object> actual) {
        for (Map.Entry<String, Object> entry : actual.entrySet()) {
            try {
            	LaunchPropertyInfo p = new LaunchPropertyInfo(entry.getKey(),entry.getValue().toString());
            	p.setTest(this);
            	this.launchState.add(p);
            } catch (Throwable t) {
            	/* ignore */
            }
        }
    }

    /**
     * Gives the XML child-element form without a header, so printing a record builds the whole
     * document including its XML blobs.
     */
    @Override
    public String toString() {
        return toXML(false);
    }

    /**
     * Only logs; unlike prePersist, it does not limit string lengths before an update.
     */
    @PreUpdate
    private void preUpdate(){
    	cat.debug("Preupdate testRunHistory");
    }
    
    @PrePersist
    private void prePersist() {
        modelName = JpaUtil.MakeSafeLength(modelName, 255);
        coordServerName = JpaUtil.MakeSafeLength(coordServerName, 255);
        host = JpaUtil.MakeSafeLength(host, 255);
        user = JpaUtil.MakeSafeLength(user, 255);
        config = JpaUtil.MakeSafeLength(config, 2048);
        runName = JpaUtil.MakeSafeLength(runName, 255);
        runDoc = JpaUtil.MakeSafeLength(runDoc, 255);
        loadPattern = JpaUtil.MakeSafeLength(loadPattern, 255);
        distPattern = JpaUtil.MakeSafeLength(distPattern, 255);
        ipSpoofingAlgorithm = JpaUtil.MakeSafeLength(ipSpoofingAlgorithm, 255);
    }

    /**
     * Formats the fields through a localized message template with its arguments in this fixed
     * order, so changing the order here means changing the template's placeholders too.
     */
    public String toDebugString(){
         return ModuleCore.resources.get("autogen.history.TestRunHistory.str.15"
         		, testRunId, suiteUniqueId, modelId
         		, modelName, stgDocId, coordServerName, host, user, startTimeTS, endTimeTS
         		, config, runName, runDoc, loadPattern, steadyStateVUsersPlanned, durationPlanned, thinking, paceTransactions, paceTimeInSecs, distPattern, warningCount, errorCount, endAbortCount, endFailCount, endPassingCount, pinned, deleted, launchState);
    }
}
