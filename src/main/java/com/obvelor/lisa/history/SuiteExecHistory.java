/*
 * Holds one suite run's history as a JPA entity mapped to HST_SUITE_RUN, and moves it between the
 * database, two XML layouts and JSON. A run is built from a StagedSuite when it starts, then
 * notifyEventFired and the addTest methods raise its counters and end time as events arrive. It is
 * rebuilt from SAX attributes, from a DOM element or from a JDBC row. writeXML emits child
 * elements that the Element constructor reads back, while exportAsXML emits attributes that the
 * Attributes constructor reads back. Every public accessor goes through the _persistence_ get/set
 * pair, so each read first checks that the field is fetched and each write reports a property
 * change.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.ExistenceChecking;
import org.eclipse.persistence.annotations.ExistenceType;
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
import org.json.XML;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Persistent record of a suite run
 * 
 */
@Entity
@ExistenceChecking(ExistenceType.ASSUME_EXISTENCE)
@Table(name = "HST_SUITE_RUN")
public class SuiteExecHistory implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
	/**
	 * Tag and attribute names shared by writeXML, exportAsXML, exportAsJson and both parsing
	 * constructors. Renaming one means documents written under the old name no longer load that
	 * field.
	 */
	public static final String SUITEHISTORY_TAG = "SuiteHistory"; //$NON-NLS-1$
	static final String NAME_TAG = "Name"; //$NON-NLS-1$
	static final String PATH_TAG = "Path"; //$NON-NLS-1$
	static final String HOST_TAG = "Host"; //$NON-NLS-1$
	static final String USER_TAG = "User"; //$NON-NLS-1$
	static final String DOCUNIQUEID_TAG = "SuiteDocUniqueId"; //$NON-NLS-1$
	static final String STGUNIQUEID_TAG = "SuiteRunId"; //$NON-NLS-1$
	static final String PARALLEL_TAG = "Parallel"; //$NON-NLS-1$
	static final String CONFIGSPEC_TAG = "ConfigSpec"; //$NON-NLS-1$
	static final String START_TAG = "Start"; //$NON-NLS-1$
	static final String END_TAG = "End"; //$NON-NLS-1$

	static final String STARTUP_TAG = "Startup"; //$NON-NLS-1$
	static final String TEARDOWN_TAG = "Teardown"; //$NON-NLS-1$
	static final String SKIPPED_TAG = "Skipped"; //$NON-NLS-1$

	/**
	 * Used only by writeXML and the Element constructor to wrap the staging messages; the
	 * attribute form carries no messages.
	 */
	static final String BADSTAGES_TAG = "BadStages"; //$NON-NLS-1$

	static final String DONE_TAG = "Done"; //$NON-NLS-1$
	static final String PARENT_TAG = "Parent"; //$NON-NLS-1$

	static final String PIN_TAG = "Pin"; //$NON-NLS-1$
	static final String DELETED_TAG = "Deleted"; //$NON-NLS-1$
	static final String SUITE_XML_TAG = "SuiteXML"; //$NON-NLS-1$
	static final String AUDIT_XML_TAG = "AuditXML"; //$NON-NLS-1$

	/**
	 * Primary key, taken from the staged suite's unique id; at most 50 characters. Unlike the
	 * other strings, prePersist does not shorten it.
	 */
	@Id
	@Column(name = "SUITE_RUN_ID", length = 50)
	private String stagingUnique;

	/**
	 * Set only by the Attributes and ResultSet constructors or by _persistence_set. It is exported
	 * as Parent by exportAsXML and exportAsJson, but writeXML and the Element constructor leave it
	 * out.
	 */
	@Column(name = "PARENT_SUITE", length = 50)
	private String parentUnique;

	@Column(name = "NAME")
	private String name;

	@Column(name = "PATH", length = 2048)
	private String path;

	@Column(name = "HOST")
	private String host;

	@Column(name = "USER_NAME")
	private String user;

	@Column(name = "SUITE_DOC_ID", length = 50)
	private String uniqueId;

	@Column(name = "PARALLEL")
	private boolean parallel;

	/**
	 * Epoch milliseconds, where -1 means unknown. setStartTime ignores values of zero or less, so
	 * the -1 remains until a positive time is given.
	 */
	@Column(name = "START_TIME", nullable = false)
	private long startTime = -1;
	
	/**
	 * Date copy of startTime; it is written only by setStartTime together with the long, and stays
	 * null while startTime is -1.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME_TS", nullable = false)
	private Date startTimeTS;

	@Column(name = "CONFIG", length = 255)
	private String config;

	@Column(name = "STARTUP_TEST")
	private String startupTest;

	@Column(name = "TEARDOWN_TEST")
	private String teardownTest;

	/**
	 * Column is 2048 characters. The public setter cuts the text to 2047 and prePersist cuts it to
	 * 2048.
	 */
	@Column(name = "SUITE_SKIP_MSG", length = 2048)
	private String suiteSkippedMsg;

	/**
	 * Each count rises by one in notifyEventFired for the matching event, through its setter, so
	 * each step also fires a property change.
	 */
	@Column(name = "WARN_MSG_CNT")
	private int warningCount;

	@Column(name = "ERROR_MSG_CNT")
	private int errorCount;

	@Column(name = "ABORT_CNT")
	private int endAbortCount;
	
	@Column(name = "FAIL_CNT")
	private int endFailCount;
	
	@Column(name = "PASS_CNT")
	private int endPassingCount;
	
	@Column(name = "END_TIME")
	private long endTime = -1;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME_TS")
	private Date endTimeTS;

	/**
	 * Read from the Attributes form and the database, and written by writeXML and exportAsXML. The
	 * Element constructor does not read Pin, so pinned stays false there.
	 */
	@Column(name = "PINNED")
	private boolean pinned = false;

	@Column(name = "DELETED")
	private boolean deleted = false;

	/**
	 * Defaults differ by source: false for a new run and for the Element form, true for the
	 * Attributes form when Done is absent.
	 */
	@Column(name = "DONE")
	private boolean done = false;

	/**
	 * Serialized suite-info XML captured at run start. The XML forms wrap it in CDATA, and JSON
	 * converts it to an object.
	 */
	@Lob
	@Column(name = "SUITE_XML", length = Integer.MAX_VALUE, nullable = true)
	private String suiteXml;

	@Lob
	@Column(name = "AUDIT_XML", length = Integer.MAX_VALUE, nullable = true)
	private String auditXml;

	/**
	 * Messages for tests that failed to stage. CascadeType.ALL persists and removes them with this
	 * run, and each message points back through its suite field.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "suite")
	private List<SuiteMessage> stagingErrorList = new ArrayList<SuiteMessage>();

	private static final long serialVersionUID = 4416367110935659856L;
	private static final Log logger = LogFactory.getLog(SuiteExecHistory.class);

	/*
	 * Empty constructor needed for JPA
	 */
	protected SuiteExecHistory() {
	}

	/**
	 * Rebuilds a run from the attribute form that exportAsXML writes. Strings absent from attr are
	 * left null. The five counts must be present and numeric, because Integer.parseInt throws
	 * NumberFormatException on null or on text such as "".
	 */
	public SuiteExecHistory(Attributes attr) {
		stagingUnique = attr.getValue(STGUNIQUEID_TAG);
		parentUnique = attr.getValue(PARENT_TAG);
		name = attr.getValue(NAME_TAG);
		path = attr.getValue(PATH_TAG);
		host = attr.getValue(HOST_TAG);
		user = attr.getValue(USER_TAG);
		uniqueId = attr.getValue(DOCUNIQUEID_TAG);
		parallel = Boolean.parseBoolean(attr.getValue(PARALLEL_TAG));
		// An empty or missing Start or End becomes -1, which the setter ignores. Because
		// exportAsXML omits non-positive times, a round trip keeps -1.
		String v = attr.getValue(START_TAG);
		setStartTime((v == null || v.length() == 0) ? -1 : Long.parseLong(v));
		v = attr.getValue(END_TAG);
		setEndTime((v == null || v.length() == 0) ? -1 : Long.parseLong(v));
		config = attr.getValue(CONFIGSPEC_TAG);
		startupTest = attr.getValue(STARTUP_TAG);
		teardownTest = attr.getValue(TEARDOWN_TAG);
		suiteSkippedMsg = attr.getValue(SKIPPED_TAG);
		warningCount = Integer.parseInt(attr.getValue("WarningCount")); //$NON-NLS-1$
		errorCount = Integer.parseInt(attr.getValue("ErrorCount")); //$NON-NLS-1$
		endAbortCount = Integer.parseInt(attr.getValue("AbortCount")); //$NON-NLS-1$
		endFailCount = Integer.parseInt(attr.getValue("FailedCount")); //$NON-NLS-1$
		endPassingCount = Integer.parseInt(attr.getValue("PassCount")); //$NON-NLS-1$
		// Pinned and Deleted default to false when absent, while Done defaults to true. A record
		// with no Done attribute therefore reads as finished.
		v = attr.getValue(PIN_TAG);
		pinned = ((v == null || v.length() == 0) ? false : Boolean.parseBoolean(v));
		v = attr.getValue(DELETED_TAG);
		deleted = ((v == null || v.length() == 0) ? false : Boolean.parseBoolean(v));
		v = attr.getValue(DONE_TAG);
		done = ((v == null || v.length() == 0) ? true : Boolean.parseBoolean(v));
	}

	/**
	 * XML based constructor
	 */
	public SuiteExecHistory(Element suiteElement) {
		// Rebuilds a run from the child-element form that writeXML writes. Counts and booleans go
		// through StrUtil safe parsers with defaults of 0 and false. Start and End go through
		// Long.valueOf, so each must be present and numeric or a NumberFormatException ends
		// construction.
		name = XMLUtils.findChildGetItsText(suiteElement, NAME_TAG);
		path = XMLUtils.findChildGetItsText(suiteElement, PATH_TAG);
		host = XMLUtils.findChildGetItsText(suiteElement, HOST_TAG);
		user = XMLUtils.findChildGetItsText(suiteElement, USER_TAG);
		stagingUnique = XMLUtils.findChildGetItsText(suiteElement, STGUNIQUEID_TAG);
		uniqueId = XMLUtils.findChildGetItsText(suiteElement, DOCUNIQUEID_TAG);
		parallel = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(suiteElement, PARALLEL_TAG), false);
		config = XMLUtils.findChildGetItsText(suiteElement, CONFIGSPEC_TAG);

		endAbortCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(suiteElement, "AbortCount"), 0); //$NON-NLS-1$
		endPassingCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(suiteElement, "PassCount"), 0); //$NON-NLS-1$
		endFailCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(suiteElement, "FailedCount"), 0); //$NON-NLS-1$

		warningCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(suiteElement, "WarningCount"), 0); //$NON-NLS-1$
		errorCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(suiteElement, "ErrorCount"), 0); //$NON-NLS-1$

		// writeXML emits -1 for an unknown time. Long.valueOf("-1") parses, and the setter then
		// ignores it, so the field keeps its -1 default.
		setStartTime(Long.valueOf(XMLUtils.findChildGetItsText(suiteElement, START_TAG)));
		setEndTime(Long.valueOf(XMLUtils.findChildGetItsText(suiteElement, END_TAG)));

		startupTest = XMLUtils.findChildGetItsText(suiteElement, STARTUP_TAG);
		teardownTest = XMLUtils.findChildGetItsText(suiteElement, TEARDOWN_TAG);
		suiteSkippedMsg = XMLUtils.findChildGetItsText(suiteElement, SKIPPED_TAG);
		// Messages are appended to the list initialised at declaration, only when a BadStages
		// element exists.
		Element badstages = XMLUtils.findChildElement(suiteElement, BADSTAGES_TAG);
		if (badstages != null) {
			SuiteMessage.readAllMessages(badstages, stagingErrorList);
		}

		// Unlike the Attributes constructor, a missing Done tag here gives false.
		done = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(suiteElement, DONE_TAG), false);
		deleted = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(suiteElement, DELETED_TAG), false);

		suiteXml = XMLUtils.findChildGetItsText(suiteElement, SUITE_XML_TAG);
		auditXml = XMLUtils.findChildGetItsText(suiteElement, AUDIT_XML_TAG);
	}

	/**
	 * The constructor used by the Suite Runner at the start of a run
	 */
	public SuiteExecHistory(StagedSuite suite) throws RemoteException {
		// Starts a new history for a run that is about to execute. The declared RemoteException
		// propagates out of the StagedSuite calls. The start and end times are both set to the
		// current clock, so the recorded duration is zero until addTestCompleted or
		// addTestFailedToStage moves the end time.
		name = suite.getRunName();
		path = suite.getPath();
		// Without suite info, the document id falls back to a text from ModuleCore.resources, and
		// suiteXml stays null.
		uniqueId = suite.getSuiteInfo() != null ? suite.getSuiteInfo().getId() : ModuleCore.resources.get("autogen.history.SuiteExecHistory.str.0"); //$NON-NLS-1$
		stagingUnique = suite.getUniqueId();
		setStartTime(System.currentTimeMillis());
		setEndTime(getStartTime());
		// Only the exact run type "concurrent" marks the run parallel; equals is case sensitive,
		// and a null run type throws NullPointerException.
		parallel = suite.getRunType().equals("concurrent"); //$NON-NLS-1$
		setConfig(suite.getConfigFile());
		host = OSUtils.getHostName();

		// With no current user from LisaSecurityManager, a fallback text from ModuleCore.resources
		// is stored instead of a user id.
		User userObject = LisaSecurityManager.getCurrentUser();
		user = ((userObject == null) ? ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5") : userObject.getUniqueId()); //$NON-NLS-1$

		// By default, not done until we have the last one
		done = false;

		// The suite info is written through a 1024-character BufferWriter, and close() returns the
		// collected text.
		if (suite.getSuiteInfo() != null) {
			StreamHelp.BufferWriter buffer = new StreamHelp.BufferWriter(1024);
			suite.getSuiteInfo().writeXML(buffer.getPW());
			suiteXml = buffer.close();
		}
	}
	
	/**
	 * Builds a detached copy through the protected no-argument constructor and the _persistence_
	 * accessors, so the source's fields are fetch-checked before they are read. parentUnique,
	 * pinned and the staging message list are not copied, so the copy keeps null, false and a new
	 * empty list. No listener, session or fetch group is carried over.
	 */
	public SuiteExecHistory makeShallowCopy()
	{
		SuiteExecHistory copy = new SuiteExecHistory();
		
		copy._persistence_set_name(this._persistence_get_name());
		copy._persistence_set_path(this._persistence_get_path());
		copy._persistence_set_host(this._persistence_get_host());
		copy._persistence_set_user(this._persistence_get_user());

		copy._persistence_set_stagingUnique(this._persistence_get_stagingUnique());
		copy._persistence_set_uniqueId(this._persistence_get_uniqueId());
		copy._persistence_set_parallel(this._persistence_get_parallel());

		copy._persistence_set_config(this._persistence_get_config());
		copy._persistence_set_endAbortCount(this._persistence_get_endAbortCount());
		copy._persistence_set_endPassingCount(this._persistence_get_endPassingCount());
		copy._persistence_set_endFailCount(this._persistence_get_endFailCount());
		
		copy._persistence_set_warningCount(this._persistence_get_warningCount());
		copy._persistence_set_errorCount(this._persistence_get_errorCount());
		
		// Times go through setStartTime and setEndTime so that the Date companions are rebuilt. A
		// -1 source time is skipped and the copy keeps its own -1.
		copy.setStartTime(this._persistence_get_startTime());
		copy.setEndTime(this._persistence_get_endTime());
	
		copy._persistence_set_startupTest(this._persistence_get_startupTest());
		copy._persistence_set_teardownTest(this._persistence_get_teardownTest());
		copy._persistence_set_suiteSkippedMsg(this._persistence_get_suiteSkippedMsg());
		copy._persistence_set_done(this._persistence_get_done());
		copy._persistence_set_deleted(this._persistence_get_deleted());
		copy._persistence_set_suiteXml(this._persistence_get_suiteXml());
		copy._persistence_set_auditXml(this._persistence_get_auditXml());
		
		return copy;
	}
	
	/**
	 * Rebuilds a run from a JDBC row of HST_SUITE_RUN read by column name. The staging message
	 * list stays empty, and the Date columns are not read but derived from the long times.
	 */
	public SuiteExecHistory(ResultSet rs) throws SQLException {
		stagingUnique = rs.getString("SUITE_RUN_ID"); //$NON-NLS-1$
		parentUnique = rs.getString("PARENT_SUITE"); //$NON-NLS-1$
		name = rs.getString("NAME"); //$NON-NLS-1$
		path = rs.getString("PATH"); //$NON-NLS-1$
		host = rs.getString("HOST"); //$NON-NLS-1$
		user = rs.getString("USER_NAME"); //$NON-NLS-1$
		uniqueId = rs.getString("SUITE_DOC_ID"); //$NON-NLS-1$
		parallel = rs.getBoolean("PARALLEL"); //$NON-NLS-1$
		// getLong returns 0 for SQL NULL, and the setters ignore 0, so a missing time becomes -1.
		// For example, a NULL END_TIME gives endTime -1 and endTimeTS null.
		setStartTime(rs.getLong("START_TIME")); //$NON-NLS-1$
		setEndTime(rs.getLong("END_TIME")); //$NON-NLS-1$
		config = rs.getString("CONFIG"); //$NON-NLS-1$
		startupTest = rs.getString("STARTUP_TEST"); //$NON-NLS-1$
		teardownTest = rs.getString("TEARDOWN_TEST"); //$NON-NLS-1$
		suiteSkippedMsg = rs.getString("SUITE_SKIP_MSG"); //$NON-NLS-1$
		warningCount = rs.getInt("WARN_MSG_CNT"); //$NON-NLS-1$
		errorCount = rs.getInt("ERROR_MSG_CNT"); //$NON-NLS-1$
		endAbortCount = rs.getInt("ABORT_CNT"); //$NON-NLS-1$
		endFailCount = rs.getInt("FAIL_CNT"); //$NON-NLS-1$
		endPassingCount = rs.getInt("PASS_CNT"); //$NON-NLS-1$
		pinned = rs.getBoolean("PINNED"); //$NON-NLS-1$
		deleted = rs.getBoolean("DELETED"); //$NON-NLS-1$
		done = rs.getBoolean("DONE"); //$NON-NLS-1$
		suiteXml = rs.getString("SUITE_XML"); //$NON-NLS-1$
		auditXml = rs.getString("AUDIT_XML"); //$NON-NLS-1$
	}

	/**
	 * Lists the event ids that notifyEventFired handles, in the form TestEvent.makeFilterGetOnly
	 * builds, so a listener receives only these. An id added to the switch must also be added
	 * here.
	 */
	public static int[] getEventFilter() {
		// the event ids handled in notifyEventFired
		return TestEvent.makeFilterGetOnly(new int[] { TestEvent.EVENT_WARNING, TestEvent.EVENT_ERROR, TestEvent.EVENT_SUITE_TESTABORTED, TestEvent.EVENT_SUITE_TESTFAILED, TestEvent.EVENT_SUITE_TESTPASSED, TestEvent.EVENT_TEST_NOT_ACTIVE });
	}

	/**
	 * Synchronized so that concurrent events do not lose increments in the read, add and set
	 * sequences. The public setters themselves are not synchronized, so a direct setter call can
	 * still race with this method.
	 */
	public synchronized void notifyEventFired(TestEvent ev) throws Exception {
		int id = ev.getEventId();
		boolean recompute = true;
		switch (id) {
		// Counted as handled, so the event is only logged; no field changes.
		case TestEvent.EVENT_TEST_NOT_ACTIVE:
			break;
		case TestEvent.EVENT_SUITE_TESTPASSED:
			setPassingCount(getPassingCount() + 1);
			break;
		case TestEvent.EVENT_SUITE_TESTFAILED:
			setFailedCount(getFailedCount() + 1);
			break;
		case TestEvent.EVENT_SUITE_TESTABORTED:
			setAbortCount(getAbortCount() + 1);
			break;
		case TestEvent.EVENT_WARNING:
			setWarningCount(getWarningCount() + 1);
			break;
		case TestEvent.EVENT_ERROR:
			setErrorCount(getErrorCount() + 1);
			break;
		// Any other id leaves recompute false, which suppresses the debug line.
		default:
			recompute = false;
		}

		// Appending this uses toString, which serializes the whole record to XML, so the
		// isDebugEnabled check avoids that cost.
		if (recompute && logger.isDebugEnabled())
			logger.debug("notifyEventFired: (" + ev + ") " + this); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * getName The name of the staged suite
	 * 
	 * @return String
	 */
	public String getName() {
		return _persistence_get_name();
	}

	/**
	 * getPath The path to the suite
	 * 
	 * @return String
	 */
	public String getPath() {
		return _persistence_get_path();
	}

	/**
	 * getHost the host this test is on
	 * 
	 * @return String
	 */
	public String getHost() {
		return _persistence_get_host();
	}

	/**
	 * getUser The user who ran this suite
	 * 
	 * @return String
	 */
	public String getUser() {
		return _persistence_get_user();
	}

	/**
	 * getUniqueId The unique id of the suiteinfo document
	 * 
	 * @return String
	 */
	public String getUniqueId() {
		return _persistence_get_uniqueId();
	}
	
	/**
	 * Same value as getUniqueId: the suite document id, not the staging id.
	 */
	public String getSuiteDocId() {
		return _persistence_get_uniqueId();
	}

	/**
	 * Same effect as setStagingUnique; both write the primary key field.
	 */
	public void setStagingUniqueId(String uniqueId) {
		_persistence_set_stagingUnique(uniqueId);
	}

	public String getStagingUniqueId() {
		return _persistence_get_stagingUnique();
	}

	/**
	 * getStartup
	 * 
	 * @return String
	 */
	public String getStartupTest() {
		return _persistence_get_startupTest();
	}

	/**
	 * setStartup
	 */
	public void setStartupTest(String startupTest) {
		_persistence_set_startupTest(startupTest);
	}

	/**
	 * getTeardown
	 * 
	 * @return String
	 */
	public String getTeardownTest() {
		return _persistence_get_teardownTest();
	}

	/**
	 * setTeardown
	 */
	public void setTeardownTest(String teardownTest) {
		_persistence_set_teardownTest(teardownTest);
	}

	/**
	 * getSuiteSkippedMsg
	 * 
	 * @return String
	 */
	public String getSuiteSkippedMsg() {
		return _persistence_get_suiteSkippedMsg();
	}

	/**
	 * setSuiteSkippedMsg
	 */
	public void setSuiteSkippedMsg(String suiteSkippedMsg) {
		// Cuts the message to 2047 characters before storing it. For example, a 3000-character
		// text keeps only its first 2047.
		_persistence_set_suiteSkippedMsg(JpaUtil.MakeSafeLength(suiteSkippedMsg, 2047));
	}

	/**
	 * @return Returns the id.
	 */
	public String getStagingUnique() {
		return _persistence_get_stagingUnique();
	}

	/**
	 * @param id
	 *            The staging id to set.
	 */
	public void setStagingUnique(String id) {
		_persistence_set_stagingUnique(id);
	}

	/**
	 * isParallel
	 * 
	 * @return boolean
	 */
	public boolean isParallel() {
		return _persistence_get_parallel();
	}

	public void setParallel(boolean par) {
		_persistence_set_parallel(par);
	}


	/**
	 * getStartTime The start time of this suite run
	 * 
	 * @return long
	 */
	public long getStartTime() {
		return _persistence_get_startTime();
	}
	
	public Date getStartTimeTS() {
		return _persistence_get_startTimeTS();
	}


	/**
	 * setStartTime
	 */
	public void setStartTime(long startTime) {
		// Only positive times are stored; zero or negative input leaves both startTime and
		// startTimeTS as they were. The Date is built from the same milliseconds, so the two
		// always agree.
		if (startTime > 0) {
			_persistence_set_startTime(startTime);
			_persistence_set_startTimeTS(new Date(startTime));
		}
	}

	/**
	 * getConfig
	 * 
	 * @return String
	 */
	public String getConfig() {
		return _persistence_get_config();
	}

	/**
	 * getStagingErrorList
	 * 
	 * @return List of staging messages
	 */
	public List<SuiteMessage> getStagingErrorList() {
		// Returns the stored list itself, so additions through it change this record.
		return _persistence_get_stagingErrorList();
	}

	/**
	 * setStagingErrorList
	 */
	public void setStagingErrorList(List<SuiteMessage> l) {
		_persistence_set_stagingErrorList(l);
	}

	/**
	 * getEndTime The end time of the suite run
	 * 
	 * @return long
	 */
	public long getEndTime() {
		return _persistence_get_endTime();
	}
	
	public Date getEndTimeTS() {
		return _persistence_get_endTimeTS();
	}


	/**
	 * setEndTime
	 */
	public void setEndTime(long endTime) {
		// Same guard as setStartTime; endTime and endTimeTS change together or not at all.
		if (endTime > 0) {
			_persistence_set_endTime(endTime);
			_persistence_set_endTimeTS(new Date(endTime));
		}
	}

	/**
	 * @return Returns the warningCount.
	 */
	public int getWarningCount() {
		return _persistence_get_warningCount();
	}

	/**
	 * @param warningCount
	 *            The warningCount to set.
	 */
	public void setWarningCount(int warningCount) {
		_persistence_set_warningCount(warningCount);
	}

	/**
	 * @return Returns the errorCount.
	 */
	public int getErrorCount() {
		return _persistence_get_errorCount();
	}

	/**
	 * @param errorCount
	 *            The errorCount to set.
	 */
	public void setErrorCount(int errorCount) {
		_persistence_set_errorCount(errorCount);
	}

	/**
	 * @return Returns the endAbortCount.
	 */
	public int getAbortCount() {
		return _persistence_get_endAbortCount();
	}

	/**
	 * @param endAbortCount
	 *            The endAbortCount to set.
	 */
	public void setAbortCount(int endAbortCount) {
		_persistence_set_endAbortCount(endAbortCount);
	}

	/**
	 * @return Returns the endPassingCount.
	 */
	public int getPassingCount() {
		return _persistence_get_endPassingCount();
	}

	/**
	 * @param endPassingCount
	 *            The endPassingCount to set.
	 */
	public void setPassingCount(int endPassingCount) {
		_persistence_set_endPassingCount(endPassingCount);
	}

	/**
	 * getEndFailCount
	 * 
	 * @return int
	 */
	public int getFailedCount() {
		return _persistence_get_endFailCount();
	}

	/**
	 * setEndFailCount
	 */
	public void setFailedCount(int endFailCount) {
		_persistence_set_endFailCount(endFailCount);
	}

	/**
	 * @return Returns the pinned.
	 */
	public boolean isPinned() {
		return _persistence_get_pinned();
	}

	/**
	 * @param pinned
	 *            The pinned to set.
	 */
	public void setPinned(boolean pinned) {
		_persistence_set_pinned(pinned);
	}

	/**
	 * @return Returns the deleted.
	 */
	public boolean isDeleted() {
		return _persistence_get_deleted();
	}

	/**
	 * @param deleted
	 *            The deleted to set.
	 */
	public void setDeleted(boolean deleted) {
		_persistence_set_deleted(deleted);
	}

	/**
	 * setDone marks whether the run is finished
	 */
	public void setDone(boolean done) {
		_persistence_set_done(done);
	}

	/**
	 * isDone
	 * 
	 * @return boolean
	 */
	public boolean isDone() {
		return _persistence_get_done();
	}

	public String getSuiteXml() {
		return _persistence_get_suiteXml();
	}

	public void setSuiteXml(String suiteXml) {
		_persistence_set_suiteXml(suiteXml);
	}

	public String getAuditXml() {
		return _persistence_get_auditXml();
	}

	public void setAuditXml(String auditXml) {
		_persistence_set_auditXml(auditXml);
	}

	/**
	 * addTestCompleted By default, assume things completed successfully
	 */
	public void addTestCompleted(Coordinator coordinator) {
		// Moves the end time to the current clock; the done flag is not changed here.
		setEndTime(System.currentTimeMillis());
	}

	/**
	 * addTestFailedToStage Mark this test as failed
	 * 
	 * @param runName
	 *            String
	 */
	public synchronized void addTestFailedToStage(String runName) {
		// Synchronized with notifyEventFired, since the list is not a synchronized collection. The
		// message gets the type code "S" and a back reference to this run, which the suite mapping
		// needs, and the end time is moved forward.
		SuiteMessage message = new SuiteMessage(runName, "S", this); //$NON-NLS-1$
		_persistence_get_stagingErrorList().add(message);
		setEndTime(System.currentTimeMillis());
	}

	/**
	 * setConfig
	 */
	private void setConfig(String config) {
		// Private, so the config path is set only by the StagedSuite constructor, by
		// makeShallowCopy, and by the persistence accessors.
		_persistence_set_config(config);
	}

	/**
	 * Serializes this record as XML
	 * 
	 * @return String
	 */
	public String toXML(boolean complete) {
		// Builds the child-element form in a 1024-character buffer and returns its text; complete
		// adds the XML header.
		StreamHelp.BufferWriter buffer = new StreamHelp.BufferWriter(1024);
		writeXML(buffer.getPW(), complete);
		return buffer.close();
	}

	/**
	 * Writes this record as XML to the writer
	 * 
	 * @param pw
	 *            PrintWriter
	 * @param complete
	 *            boolean
	 */
	public void writeXML(PrintWriter pw, boolean complete) {
		// Writes a closed SuiteHistory element with one child per field, in the order the Element
		// constructor expects to find by name. Parent is not written.
		if (complete)
			XMLUtils.streamXMLHeader(pw);

		// start
		XMLUtils.streamOpenTag(pw, SUITEHISTORY_TAG);

		// name
		XMLUtils.streamTagAndChild(pw, NAME_TAG, _persistence_get_name());

		// path
		XMLUtils.streamTagAndChild(pw, PATH_TAG, _persistence_get_path());

		XMLUtils.streamTagAndChild(pw, HOST_TAG, _persistence_get_host());

		XMLUtils.streamTagAndChild(pw, USER_TAG, _persistence_get_user());

		// uniqueid
		XMLUtils.streamTagAndChild(pw, DOCUNIQUEID_TAG, _persistence_get_uniqueId());

		XMLUtils.streamTagAndChild(pw, STGUNIQUEID_TAG, _persistence_get_stagingUnique());

		// para
		XMLUtils.streamTagAndChild(pw, PARALLEL_TAG, String.valueOf(_persistence_get_parallel()));

		// config
		XMLUtils.streamTagAndChild(pw, CONFIGSPEC_TAG, _persistence_get_config());

		// Times are written raw, including -1; the Element constructor accepts -1 and leaves the
		// field unset.
		XMLUtils.streamTagAndChild(pw, START_TAG, Long.toString(_persistence_get_startTime()));
		XMLUtils.streamTagAndChild(pw, END_TAG, Long.toString(_persistence_get_endTime()));

		XMLUtils.streamTagAndChild(pw, "AbortCount", String.valueOf(_persistence_get_endAbortCount())); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "PassCount", String.valueOf(_persistence_get_endPassingCount())); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "FailedCount", String.valueOf(_persistence_get_endFailCount())); //$NON-NLS-1$

		XMLUtils.streamTagAndChild(pw, "WarningCount", String.valueOf(_persistence_get_warningCount())); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "ErrorCount", String.valueOf(_persistence_get_errorCount())); //$NON-NLS-1$

		XMLUtils.streamTagAndChild(pw, STARTUP_TAG, _persistence_get_startupTest());
		XMLUtils.streamTagAndChild(pw, TEARDOWN_TAG, _persistence_get_teardownTest());
		XMLUtils.streamTagAndChild(pw, SKIPPED_TAG, _persistence_get_suiteSkippedMsg());

		// messages
		XMLUtils.streamOpenTag(pw, BADSTAGES_TAG);
		// The BadStages wrapper is always written, even for an empty list, so a reader finds the
		// element with no messages inside.
		SuiteMessage.writeAllMessages(pw, _persistence_get_stagingErrorList());
		XMLUtils.streamCloseTag(pw, BADSTAGES_TAG);

		// Pin is written here, although the Element constructor does not read it.
		XMLUtils.streamTagAndChild(pw, PIN_TAG, String.valueOf(_persistence_get_pinned()));
		XMLUtils.streamTagAndChild(pw, DONE_TAG, String.valueOf(_persistence_get_done()));
		XMLUtils.streamTagAndChild(pw, DELETED_TAG, String.valueOf(_persistence_get_deleted()));
		// Suite and audit XML go into CDATA sections, so their markup is carried as text rather
		// than parsed as child elements.
		XMLUtils.streamCDATA(pw, SUITE_XML_TAG, _persistence_get_suiteXml());
		XMLUtils.streamCDATA(pw, AUDIT_XML_TAG, _persistence_get_auditXml());

		XMLUtils.streamCloseTag(pw, SUITEHISTORY_TAG);
	}

	/**
	 * Writes the opening tag with both the suite and audit XML included; the caller must end the
	 * element with exportAsXMLClose.
	 */
	public void exportAsXML(PrintWriter writer) {
		// default true to enable export audit and suite XML by default
		exportAsXML(writer, true, true);
	}

	/**
	 * Leaves the suite XML out and includes the audit XML, the reverse of the exportAsXML default
	 * for the suite part.
	 */
	public void exportAsJson(JSONObject jo) throws JSONException {
		// by default the suite XML is left out and the audit XML is included
		exportAsJson(jo, false, true);
	}

	/**
	 * Generate the SuiteHistory portion of the report header
	 *
	 * @param writer
	 * @param exportSuiteXML
	 * @param exportAuditXML
	 */
	public void exportAsXML(PrintWriter writer, Boolean exportSuiteXML, Boolean exportAuditXML) {

		// Field values become attributes of the opening tag. A HashMap gives no fixed attribute
		// order, which the Attributes constructor does not need since it reads by name.
		HashMap<String, String> attrs = new HashMap<String, String>();

		// start
		//Start the tag, then inline write the attributes
		attrs.put(STGUNIQUEID_TAG, this.getStagingUnique());
		// Parent is exported in this form, so the Attributes constructor can restore parentUnique.
		attrs.put(PARENT_TAG, _persistence_get_parentUnique());
		attrs.put(NAME_TAG, _persistence_get_name());
		attrs.put(PATH_TAG, _persistence_get_path());
		attrs.put(HOST_TAG, _persistence_get_host());
		attrs.put(USER_TAG, _persistence_get_user());
		attrs.put(DOCUNIQUEID_TAG, _persistence_get_uniqueId());
		attrs.put(PARALLEL_TAG, Boolean.toString(_persistence_get_parallel()));

		// A start or end time of zero or less is left out, and the Attributes constructor turns
		// the missing value back into -1.
		if (_persistence_get_startTime() > 0) { // only positive start and end times are exported
			attrs.put(START_TAG, Long.toString(_persistence_get_startTime()));
		}
		if (_persistence_get_endTime() > 0) {
			attrs.put(END_TAG, Long.toString(_persistence_get_endTime()));
		}

		attrs.put(CONFIGSPEC_TAG, _persistence_get_config());
		attrs.put(STARTUP_TAG, _persistence_get_startupTest());
		attrs.put(TEARDOWN_TAG, _persistence_get_teardownTest());
		attrs.put(SKIPPED_TAG, _persistence_get_suiteSkippedMsg());

		attrs.put("WarningCount", Integer.toString(_persistence_get_warningCount())); //$NON-NLS-1$
		attrs.put("ErrorCount", Integer.toString(_persistence_get_errorCount())); //$NON-NLS-1$
		attrs.put("AbortCount", Integer.toString(_persistence_get_endAbortCount())); //$NON-NLS-1$
		attrs.put("FailedCount", Integer.toString(_persistence_get_endFailCount())); //$NON-NLS-1$
		attrs.put("PassCount", Integer.toString(_persistence_get_endPassingCount())); //$NON-NLS-1$

		attrs.put(PIN_TAG, Boolean.toString(_persistence_get_pinned()));
		attrs.put(DELETED_TAG, Boolean.toString(_persistence_get_deleted()));
		attrs.put(DONE_TAG, Boolean.toString(_persistence_get_done()));

		// The tag is opened and not closed, so the caller can nest more elements inside before
		// calling exportAsXMLClose. The Boolean flags below are unboxed, and a null flag throws
		// NullPointerException.
		XMLUtils.streamOpenTag(writer, SUITEHISTORY_TAG, attrs);

		// Export the SuiteXml
		if (exportSuiteXML) XMLUtils.streamCDATA(writer, SUITE_XML_TAG, _persistence_get_suiteXml());

		// Export the AuditXml
		if (exportAuditXML) XMLUtils.streamCDATA(writer, AUDIT_XML_TAG, _persistence_get_auditXml());
	}

	/**
	 * Fills the caller's JSONObject with the same keys as exportAsXML, each value as a string. The
	 * suite and audit XML, when requested and not empty, are converted to nested objects instead
	 * of strings.
	 */
	public void exportAsJson(JSONObject attrs, Boolean exportSuiteXML, Boolean exportAuditXML) throws JSONException {

		//Start gathering the attributes
		attrs.put(STGUNIQUEID_TAG, this.getStagingUnique());
		attrs.put(PARENT_TAG, _persistence_get_parentUnique());
		attrs.put(NAME_TAG, _persistence_get_name());
		attrs.put(PATH_TAG, _persistence_get_path());
		attrs.put(HOST_TAG, _persistence_get_host());
		// User is added only when it is not empty; the other strings are put as they are.
		if (!StrUtil.isEmpty(_persistence_get_user())) {
			attrs.put(USER_TAG, _persistence_get_user());
		}
		attrs.put(DOCUNIQUEID_TAG, _persistence_get_uniqueId());
		attrs.put(PARALLEL_TAG, Boolean.toString(_persistence_get_parallel()));

		if (_persistence_get_startTime() > 0) { // only positive start and end times are exported
			attrs.put(START_TAG, Long.toString(_persistence_get_startTime()));
		}
		if (_persistence_get_endTime() > 0) {
			attrs.put(END_TAG, Long.toString(_persistence_get_endTime()));
		}

		attrs.put(CONFIGSPEC_TAG, _persistence_get_config());
		attrs.put(STARTUP_TAG, _persistence_get_startupTest());
		attrs.put(TEARDOWN_TAG, _persistence_get_teardownTest());
		attrs.put(SKIPPED_TAG, _persistence_get_suiteSkippedMsg());

		attrs.put("WarningCount", Integer.toString(_persistence_get_warningCount())); //$NON-NLS-1$
		attrs.put("ErrorCount", Integer.toString(_persistence_get_errorCount())); //$NON-NLS-1$
		attrs.put("AbortCount", Integer.toString(_persistence_get_endAbortCount())); //$NON-NLS-1$
		attrs.put("FailedCount", Integer.toString(_persistence_get_endFailCount())); //$NON-NLS-1$
		attrs.put("PassCount", Integer.toString(_persistence_get_endPassingCount())); //$NON-NLS-1$

		attrs.put(PIN_TAG, Boolean.toString(_persistence_get_pinned()));
		attrs.put(DELETED_TAG, Boolean.toString(_persistence_get_deleted()));
		attrs.put(DONE_TAG, Boolean.toString(_persistence_get_done()));

		// Export the SuiteXML
		if (exportSuiteXML && !StrUtil.isEmpty(_persistence_get_suiteXml())) {
			// XML.toJSONObject parses the stored XML into a nested object and throws JSONException
			// if the text is not well formed. The exception passes to the caller, and keys already
			// put stay in attrs.
			JSONObject suiteJo = XML.toJSONObject(_persistence_get_suiteXml());
			attrs.put(SUITE_XML_TAG, suiteJo);
		}

		// Export the AuditXML
		if (exportAuditXML && !StrUtil.isEmpty(_persistence_get_auditXml())) {
			JSONObject auditJo = XML.toJSONObject(_persistence_get_auditXml());
			attrs.put(AUDIT_XML_TAG, auditJo);
		}

	}

	/**
	 * Ends the element opened by exportAsXML and must follow it once; writeXML closes its own
	 * element and needs no call here.
	 */
	public void exportAsXMLClose(PrintWriter writer) {
		XMLUtils.streamCloseTag(writer, SUITEHISTORY_TAG);
	}

	/**
	 * The XML form of this record
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Serializes the whole record, messages and CDATA included, without an XML header.
		return toXML(false);
	}

	/**
	 * Runs before the insert and cuts each bounded string with JpaUtil.MakeSafeLength to the given
	 * limit, so an oversized value is shortened instead of failing the insert. For example, a
	 * 300-character name keeps 255. The key, parentUnique and the XML lobs are not touched.
	 */
	@PrePersist
	private void prePersist() {
		_persistence_set_name(JpaUtil.MakeSafeLength(_persistence_get_name(), 255));
		_persistence_set_path(JpaUtil.MakeSafeLength(_persistence_get_path(), 2048));
		_persistence_set_host(JpaUtil.MakeSafeLength(_persistence_get_host(), 255));
		_persistence_set_user(JpaUtil.MakeSafeLength(_persistence_get_user(), 255));
		_persistence_set_uniqueId(JpaUtil.MakeSafeLength(_persistence_get_uniqueId(), 255));
		_persistence_set_config(JpaUtil.MakeSafeLength(_persistence_get_config(), 255));
		_persistence_set_startupTest(JpaUtil.MakeSafeLength(_persistence_get_startupTest(), 255));
		_persistence_set_teardownTest(JpaUtil.MakeSafeLength(_persistence_get_teardownTest(), 255));
		_persistence_set_suiteSkippedMsg(JpaUtil.MakeSafeLength(_persistence_get_suiteSkippedMsg(), 2048));
	}
	 

	//	=================================Generate AOP Code======================================
	 
	/**
	 * PERSISTENCE: Used to retrieve the primary key used.
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * PERSISTENCE: Used to support field change listeners.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * PERSISTENCE: Used to support lazy/eager fetch groups.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * PERSISTENCE: Used by refresh() support.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * PERSISTENCE: Used by session to set itself into an entity and also to determine whether the entity is managed
	 * therefore lazy-loadable
	 */
	protected transient Session _persistence_session;

	/**
	 * PERSISTENCE: Used to return a clone of the object.
	 */
	public Object _persistence_post_clone() {
		// Clears the listener, fetch group, session and primary key so that a clone is not tied to
		// the original's persistence context and reports no changes to its listener.
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * PERSISTENCE: Used to return a shallow clone of the object.
	 */
	public Object _persistence_shallow_clone() {
		// Object.clone succeeds because the class implements Cloneable. It copies field
		// references, so the clone shares the message list and strings with this instance.
		try {
			return super.clone();
		} catch (CloneNotSupportedException shouldNotHappen) {
			// The catch branch is unreachable while Cloneable is implemented. rethrow passes the
			// exception on unchanged without wrapping it.
			throw rethrow(shouldNotHappen);
		}
	}

	/**
	 * PERSISTENCE: Used to retrieve the primary key used.
	 */
	public Object _persistence_getId() {
		// Returns the key cached by _persistence_setId, not stagingUnique; the value is null until
		// set or after _persistence_post_clone.
		return _persistence_primaryKey;
	}

	/**
	 * PERSISTENCE: Used to set the primary key from a quick refresh query.
	 */
	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}
	/**
	 * Transient, so serialization and cloning clear it or copy it as is. Unlike the other session
	 * fields, post_clone does not reset it.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }

	/**
	 * PERSISTENCE: Creates a new empty instance.
	 */
	public Object _persistence_new(PersistenceObject pojo) {
		// The pojo argument is ignored, and a blank instance from the protected constructor is
		// returned, with -1 times and an empty message list.
		return new SuiteExecHistory();
	}

	/**
	 * PERSISTENCE: Returns the attribute with the given name.
	 */
	public Object _persistence_get(String attributeName) {
		// Matches names by reference with ==, so the caller must pass the identical interned
		// String, as a literal is. An equal but separately built string matches nothing and yields
		// null. Primitive fields come back boxed, and no fetch check is made.
		if (attributeName == "errorCount") {
			return this.errorCount;
		}
		if (attributeName == "endTime") {
			return this.endTime;
		}
		if (attributeName == "uniqueId") {
			return this.uniqueId;
		}
		if (attributeName == "stagingErrorList") {
			return this.stagingErrorList;
		}
		if (attributeName == "startTime") {
			return this.startTime;
		}
		if (attributeName == "endTimeTS") {
			return this.endTimeTS;
		}
		if (attributeName == "startupTest") {
			return this.startupTest;
		}
		if (attributeName == "parentUnique") {
			return this.parentUnique;
		}
		if (attributeName == "pinned") {
			return this.pinned;
		}
		if (attributeName == "name") {
			return this.name;
		}
		if (attributeName == "path") {
			return this.path;
		}
		if (attributeName == "config") {
			return this.config;
		}
		if (attributeName == "suiteSkippedMsg") {
			return this.suiteSkippedMsg;
		}
		if (attributeName == "suiteXml") {
			return this.suiteXml;
		}
		if (attributeName == "startTimeTS") {
			return this.startTimeTS;
		}
		if (attributeName == "endFailCount") {
			return this.endFailCount;
		}
		if (attributeName == "parallel") {
			return this.parallel;
		}
		if (attributeName == "host") {
			return this.host;
		}
		if (attributeName == "done") {
			return this.done;
		}
		if (attributeName == "warningCount") {
			return this.warningCount;
		}
		if (attributeName == "auditXml") {
			return this.auditXml;
		}
		if (attributeName == "endAbortCount") {
			return this.endAbortCount;
		}
		if (attributeName == "deleted") {
			return this.deleted;
		}
		if (attributeName == "stagingUnique") {
			return this.stagingUnique;
		}
		if (attributeName == "endPassingCount") {
			return this.endPassingCount;
		}
		if (attributeName == "teardownTest") {
			return this.teardownTest;
		}
		if (attributeName == "user") {
			return this.user;
		}
		// An unknown attribute name gives null rather than an exception.
		return null;
	}

	/**
	 * PERSISTENCE: Set loaded attributes.
	 */
	public void _persistence_set(String attributeName, Object value) {
		// Assigns a field directly by name, with no fetch check and no property change event.
		// Names are matched by reference as in _persistence_get, and an unmatched name is silently
		// ignored.
		if (attributeName == "errorCount") {
			// The cast unboxes into a primitive field, so a null value throws
			// NullPointerException, and a value of another type throws ClassCastException.
			this.errorCount = (Integer) value;
			return;
		}
		if (attributeName == "endTime") {
			this.endTime = (Long) value;
			return;
		}
		if (attributeName == "uniqueId") {
			this.uniqueId = (String) value;
			return;
		}
		if (attributeName == "stagingErrorList") {
			// The raw List cast is unchecked, so a list holding something other than SuiteMessage
			// fails only when an element is used.
			this.stagingErrorList = (List) value;
			return;
		}
		if (attributeName == "startTime") {
			this.startTime = (Long) value;
			return;
		}
		if (attributeName == "endTimeTS") {
			this.endTimeTS = (Date) value;
			return;
		}
		if (attributeName == "startupTest") {
			this.startupTest = (String) value;
			return;
		}
		if (attributeName == "parentUnique") {
			this.parentUnique = (String) value;
			return;
		}
		if (attributeName == "pinned") {
			this.pinned = (Boolean) value;
			return;
		}
		if (attributeName == "name") {
			this.name = (String) value;
			return;
		}
		if (attributeName == "path") {
			this.path = (String) value;
			return;
		}
		if (attributeName == "config") {
			this.config = (String) value;
			return;
		}
		if (attributeName == "suiteSkippedMsg") {
			this.suiteSkippedMsg = (String) value;
			return;
		}
		if (attributeName == "suiteXml") {
			this.suiteXml = (String) value;
			return;
		}
		if (attributeName == "startTimeTS") {
			this.startTimeTS = (Date) value;
			return;
		}
		if (attributeName == "endFailCount") {
			this.endFailCount = (Integer) value;
			return;
		}
		if (attributeName == "parallel") {
			this.parallel = (Boolean) value;
			return;
		}
		if (attributeName == "host") {
			this.host = (String) value;
			return;
		}
		if (attributeName == "done") {
			this.done = (Boolean) value;
			return;
		}
		if (attributeName == "warningCount") {
			this.warningCount = (Integer) value;
			return;
		}
		if (attributeName == "auditXml") {
			this.auditXml = (String) value;
			return;
		}
		if (attributeName == "endAbortCount") {
			this.endAbortCount = (Integer) value;
			return;
		}
		if (attributeName == "deleted") {
			this.deleted = (Boolean) value;
			return;
		}
		if (attributeName == "stagingUnique") {
			this.stagingUnique = (String) value;
			return;
		}
		if (attributeName == "endPassingCount") {
			this.endPassingCount = (Integer) value;
			return;
		}
		if (attributeName == "teardownTest") {
			this.teardownTest = (String) value;
			return;
		}
		if (attributeName == "user") {
			this.user = (String) value;
			return;
		}
	}

	/**
	 * PERSISTENCE: Return the attribute 'errorCount'.
	 */
	public int _persistence_get_errorCount() {
		// Each typed getter first makes sure the attribute is loaded, so reading a field of a
		// partly fetched entity can trigger a load through the entity manager.
		_persistence_checkFetched("errorCount");
		return this.errorCount;
	}

	/**
	 * PERSISTENCE: Set the attribute 'errorCount'.
	 */
	public void _persistence_set_errorCount(int errorCount) {
		// Each typed setter checks the fetch state for writing, then reports old and new values,
		// and only then assigns, so the listener sees the value before the change.
		_persistence_checkFetchedForSet("errorCount");
		// Primitives are boxed into fresh objects, which are never the same reference. An event
		// therefore fires even when the value does not change: setting 3 over 3 still fires.
		_persistence_propertyChange("errorCount", new Integer(this.errorCount), new Integer(errorCount));
		this.errorCount = errorCount;
	}

	/**
	 * PERSISTENCE: Return the attribute 'endTime'.
	 */
	public long _persistence_get_endTime() {
		_persistence_checkFetched("endTime");
		return this.endTime;
	}

	/**
	 * PERSISTENCE: Set the attribute 'endTime'.
	 */
	public void _persistence_set_endTime(long endTime) {
		_persistence_checkFetchedForSet("endTime");
		_persistence_propertyChange("endTime", new Long(this.endTime), new Long(endTime));
		this.endTime = endTime;
	}

	/**
	 * PERSISTENCE: Return the attribute 'uniqueId'.
	 */
	public String _persistence_get_uniqueId() {
		_persistence_checkFetched("uniqueId");
		return this.uniqueId;
	}

	/**
	 * PERSISTENCE: Set the attribute 'uniqueId'.
	 */
	public void _persistence_set_uniqueId(String uniqueId) {
		_persistence_checkFetchedForSet("uniqueId");
		// Strings are compared by reference in _persistence_propertyChange, so an equal but
		// distinct string still fires, while the same instance fires nothing.
		_persistence_propertyChange("uniqueId", this.uniqueId, uniqueId);
		this.uniqueId = uniqueId;
	}

	/**
	 * PERSISTENCE: Return the attribute 'stagingErrorList'.
	 */
	public List _persistence_get_stagingErrorList() {
		// Returns the live list, unwrapped, after the fetch check.
		_persistence_checkFetched("stagingErrorList");
		return this.stagingErrorList;
	}

	/**
	 * PERSISTENCE: Set the attribute 'stagingErrorList'.
	 */
	public void _persistence_set_stagingErrorList(List stagingErrorList) {
		_persistence_checkFetchedForSet("stagingErrorList");
		_persistence_propertyChange("stagingErrorList", this.stagingErrorList, stagingErrorList);
		this.stagingErrorList = stagingErrorList;
	}

	/**
	 * PERSISTENCE: Return the attribute 'startTime'.
	 */
	public long _persistence_get_startTime() {
		_persistence_checkFetched("startTime");
		return this.startTime;
	}

	/**
	 * PERSISTENCE: Set the attribute 'startTime'.
	 */
	public void _persistence_set_startTime(long startTime) {
		_persistence_checkFetchedForSet("startTime");
		// Through setStartTime, this call is reached only with a positive time; direct callers can
		// store any value, including 0.
		_persistence_propertyChange("startTime", new Long(this.startTime), new Long(startTime));
		this.startTime = startTime;
	}

	/**
	 * PERSISTENCE: Return the attribute 'endTimeTS'.
	 */
	public Date _persistence_get_endTimeTS() {
		_persistence_checkFetched("endTimeTS");
		return this.endTimeTS;
	}

	/**
	 * PERSISTENCE: Set the attribute 'endTimeTS'.
	 */
	public void _persistence_set_endTimeTS(Date endTimeTS) {
		_persistence_checkFetchedForSet("endTimeTS");
		_persistence_propertyChange("endTimeTS", this.endTimeTS, endTimeTS);
		this.endTimeTS = endTimeTS;
	}

	/**
	 * PERSISTENCE: Return the attribute 'startupTest'.
	 */
	public String _persistence_get_startupTest() {
		_persistence_checkFetched("startupTest");
		return this.startupTest;
	}

	/**
	 * PERSISTENCE: Set the attribute 'startupTest'.
	 */
	public void _persistence_set_startupTest(String startupTest) {
		_persistence_checkFetchedForSet("startupTest");
		_persistence_propertyChange("startupTest", this.startupTest, startupTest);
		this.startupTest = startupTest;
	}

	/**
	 * PERSISTENCE: Return the attribute 'parentUnique'.
	 */
	public String _persistence_get_parentUnique() {
		_persistence_checkFetched("parentUnique");
		return this.parentUnique;
	}

	/**
	 * PERSISTENCE: Set the attribute 'parentUnique'.
	 */
	public void _persistence_set_parentUnique(String parentUnique) {
		_persistence_checkFetchedForSet("parentUnique");
		_persistence_propertyChange("parentUnique", this.parentUnique, parentUnique);
		this.parentUnique = parentUnique;
	}

	/**
	 * PERSISTENCE: Return the attribute 'pinned'.
	 */
	public boolean _persistence_get_pinned() {
		_persistence_checkFetched("pinned");
		return this.pinned;
	}

	/**
	 * PERSISTENCE: Set the attribute 'pinned'.
	 */
	public void _persistence_set_pinned(boolean pinned) {
		_persistence_checkFetchedForSet("pinned");
		// Boolean values are also freshly boxed, so every call with a listener attached reports a
		// change.
		_persistence_propertyChange("pinned", new Boolean(this.pinned), new Boolean(pinned));
		this.pinned = pinned;
	}

	/**
	 * PERSISTENCE: Return the attribute 'name'.
	 */
	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return this.name;
	}

	/**
	 * PERSISTENCE: Set the attribute 'name'.
	 */
	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	/**
	 * PERSISTENCE: Return the attribute 'path'.
	 */
	public String _persistence_get_path() {
		_persistence_checkFetched("path");
		return this.path;
	}

	/**
	 * PERSISTENCE: Set the attribute 'path'.
	 */
	public void _persistence_set_path(String path) {
		_persistence_checkFetchedForSet("path");
		_persistence_propertyChange("path", this.path, path);
		this.path = path;
	}

	/**
	 * PERSISTENCE: Return the attribute 'config'.
	 */
	public String _persistence_get_config() {
		_persistence_checkFetched("config");
		return this.config;
	}

	/**
	 * PERSISTENCE: Set the attribute 'config'.
	 */
	public void _persistence_set_config(String config) {
		_persistence_checkFetchedForSet("config");
		_persistence_propertyChange("config", this.config, config);
		this.config = config;
	}

	/**
	 * PERSISTENCE: Return the attribute 'suiteSkippedMsg'.
	 */
	public String _persistence_get_suiteSkippedMsg() {
		_persistence_checkFetched("suiteSkippedMsg");
		return this.suiteSkippedMsg;
	}

	/**
	 * PERSISTENCE: Set the attribute 'suiteSkippedMsg'.
	 */
	public void _persistence_set_suiteSkippedMsg(String suiteSkippedMsg) {
		_persistence_checkFetchedForSet("suiteSkippedMsg");
		_persistence_propertyChange("suiteSkippedMsg", this.suiteSkippedMsg, suiteSkippedMsg);
		this.suiteSkippedMsg = suiteSkippedMsg;
	}

	/**
	 * PERSISTENCE: Return the attribute 'suiteXml'.
	 */
	public String _persistence_get_suiteXml() {
		_persistence_checkFetched("suiteXml");
		return this.suiteXml;
	}

	/**
	 * PERSISTENCE: Set the attribute 'suiteXml'.
	 */
	public void _persistence_set_suiteXml(String suiteXml) {
		_persistence_checkFetchedForSet("suiteXml");
		_persistence_propertyChange("suiteXml", this.suiteXml, suiteXml);
		this.suiteXml = suiteXml;
	}

	/**
	 * PERSISTENCE: Return the attribute 'startTimeTS'.
	 */
	public Date _persistence_get_startTimeTS() {
		_persistence_checkFetched("startTimeTS");
		return this.startTimeTS;
	}

	/**
	 * PERSISTENCE: Set the attribute 'startTimeTS'.
	 */
	public void _persistence_set_startTimeTS(Date startTimeTS) {
		_persistence_checkFetchedForSet("startTimeTS");
		_persistence_propertyChange("startTimeTS", this.startTimeTS, startTimeTS);
		this.startTimeTS = startTimeTS;
	}

	/**
	 * PERSISTENCE: Return the attribute 'endFailCount'.
	 */
	public int _persistence_get_endFailCount() {
		_persistence_checkFetched("endFailCount");
		return this.endFailCount;
	}

	/**
	 * PERSISTENCE: Set the attribute 'endFailCount'.
	 */
	public void _persistence_set_endFailCount(int endFailCount) {
		_persistence_checkFetchedForSet("endFailCount");
		_persistence_propertyChange("endFailCount", new Integer(this.endFailCount), new Integer(endFailCount));
		this.endFailCount = endFailCount;
	}

	/**
	 * PERSISTENCE: Return the attribute 'parallel'.
	 */
	public boolean _persistence_get_parallel() {
		_persistence_checkFetched("parallel");
		return this.parallel;
	}

	/**
	 * PERSISTENCE: Set the attribute 'parallel'.
	 */
	public void _persistence_set_parallel(boolean parallel) {
		_persistence_checkFetchedForSet("parallel");
		_persistence_propertyChange("parallel", new Boolean(this.parallel), new Boolean(parallel));
		this.parallel = parallel;
	}

	/**
	 * PERSISTENCE: Return the attribute 'host'.
	 */
	public String _persistence_get_host() {
		_persistence_checkFetched("host");
		return this.host;
	}

	/**
	 * PERSISTENCE: Set the attribute 'host'.
	 */
	public void _persistence_set_host(String host) {
		_persistence_checkFetchedForSet("host");
		_persistence_propertyChange("host", this.host, host);
		this.host = host;
	}

	/**
	 * PERSISTENCE: Return the attribute 'done'.
	 */
	public boolean _persistence_get_done() {
		_persistence_checkFetched("done");
		return this.done;
	}

	/**
	 * PERSISTENCE: Set the attribute 'done'.
	 */
	public void _persistence_set_done(boolean done) {
		_persistence_checkFetchedForSet("done");
		_persistence_propertyChange("done", new Boolean(this.done), new Boolean(done));
		this.done = done;
	}

	/**
	 * PERSISTENCE: Return the attribute 'warningCount'.
	 */
	public int _persistence_get_warningCount() {
		_persistence_checkFetched("warningCount");
		return this.warningCount;
	}

	/**
	 * PERSISTENCE: Set the attribute 'warningCount'.
	 */
	public void _persistence_set_warningCount(int warningCount) {
		_persistence_checkFetchedForSet("warningCount");
		_persistence_propertyChange("warningCount", new Integer(this.warningCount), new Integer(warningCount));
		this.warningCount = warningCount;
	}

	/**
	 * PERSISTENCE: Return the attribute 'auditXml'.
	 */
	public String _persistence_get_auditXml() {
		_persistence_checkFetched("auditXml");
		return this.auditXml;
	}

	/**
	 * PERSISTENCE: Set the attribute 'auditXml'.
	 */
	public void _persistence_set_auditXml(String auditXml) {
		_persistence_checkFetchedForSet("auditXml");
		_persistence_propertyChange("auditXml", this.auditXml, auditXml);
		this.auditXml = auditXml;
	}

	/**
	 * PERSISTENCE: Return the attribute 'endAbortCount'.
	 */
	public int _persistence_get_endAbortCount() {
		_persistence_checkFetched("endAbortCount");
		return this.endAbortCount;
	}

	/**
	 * PERSISTENCE: Set the attribute 'endAbortCount'.
	 */
	public void _persistence_set_endAbortCount(int endAbortCount) {
		_persistence_checkFetchedForSet("endAbortCount");
		_persistence_propertyChange("endAbortCount", new Integer(this.endAbortCount), new Integer(endAbortCount));
		this.endAbortCount = endAbortCount;
	}

	/**
	 * PERSISTENCE: Return the attribute 'deleted'.
	 */
	public boolean _persistence_get_deleted() {
		_persistence_checkFetched("deleted");
		return this.deleted;
	}

	/**
	 * PERSISTENCE: Set the attribute 'deleted'.
	 */
	public void _persistence_set_deleted(boolean deleted) {
		_persistence_checkFetchedForSet("deleted");
		_persistence_propertyChange("deleted", new Boolean(this.deleted), new Boolean(deleted));
		this.deleted = deleted;
	}

	/**
	 * PERSISTENCE: Return the attribute 'stagingUnique'.
	 */
	public String _persistence_get_stagingUnique() {
		_persistence_checkFetched("stagingUnique");
		return this.stagingUnique;
	}

	/**
	 * PERSISTENCE: Set the attribute 'stagingUnique'.
	 */
	public void _persistence_set_stagingUnique(String stagingUnique) {
		_persistence_checkFetchedForSet("stagingUnique");
		_persistence_propertyChange("stagingUnique", this.stagingUnique, stagingUnique);
		this.stagingUnique = stagingUnique;
	}

	/**
	 * PERSISTENCE: Return the attribute 'endPassingCount'.
	 */
	public int _persistence_get_endPassingCount() {
		_persistence_checkFetched("endPassingCount");
		return this.endPassingCount;
	}

	/**
	 * PERSISTENCE: Set the attribute 'endPassingCount'.
	 */
	public void _persistence_set_endPassingCount(int endPassingCount) {
		_persistence_checkFetchedForSet("endPassingCount");
		_persistence_propertyChange("endPassingCount", new Integer(this.endPassingCount), new Integer(endPassingCount));
		this.endPassingCount = endPassingCount;
	}

	/**
	 * PERSISTENCE: Return the attribute 'teardownTest'.
	 */
	public String _persistence_get_teardownTest() {
		_persistence_checkFetched("teardownTest");
		return this.teardownTest;
	}

	/**
	 * PERSISTENCE: Set the attribute 'teardownTest'.
	 */
	public void _persistence_set_teardownTest(String teardownTest) {
		_persistence_checkFetchedForSet("teardownTest");
		_persistence_propertyChange("teardownTest", this.teardownTest, teardownTest);
		this.teardownTest = teardownTest;
	}

	/**
	 * PERSISTENCE: Return the attribute 'user'.
	 */
	public String _persistence_get_user() {
		_persistence_checkFetched("user");
		return this.user;
	}

	/**
	 * PERSISTENCE: Set the attribute 'user'.
	 */
	public void _persistence_set_user(String user) {
		_persistence_checkFetchedForSet("user");
		_persistence_propertyChange("user", this.user, user);
		this.user = user;
	}

	/**
	 * PERSISTENCE: Return the property-change listener.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	/**
	 * PERSISTENCE: Set the property-change listener.
	 */
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * PERSISTENCE: Used to call property-change listeners.
	 */
	public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
		// With no listener, as for a new or detached entity, changes go unrecorded.
		if (_persistence_listener != null) {
			// Identity comparison only: two equal values in different objects count as a change.
			if (oldValue != newValue) {
				_persistence_listener
						.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
			}
		}
	}
	/**
		 * PERSISTENCE: Return the session associated with this entity.
		 */
	public Session _persistence_getSession() {
		return _persistence_session;
	}

	/**
	 * PERSISTENCE: Set the session associated with this entity. Used to support lazy loading of attributes.
	 */
	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	/**
	 * PERSISTENCE: Return the fetch group.
	 */
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	/**
	 * PERSISTENCE: Set the fetch group.
	 */
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	/**
	 * PERSISTENCE: Return if the fetch group should be refreshed on refresh().
	 * 
	 * @return boolean
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	/**
	 * PERSISTENCE: Sets if the fetch group should be refreshed on refresh().
	 * 
	 * @param shouldRefresh
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	/**
	 * PERSISTENCE: No-op; the fetch group is left as it is.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * PERSISTENCE: Determines if an attribute is fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the whole entity was loaded, so every attribute counts as
		// fetched.
		return (_persistence_fetchGroup == null) || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * PERSISTENCE: Determines if an attribute is fetched and processes if necessary.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Asks EclipseLink's EntityManagerImpl to load the missing attribute before the getter
			// returns the field.
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * PERSISTENCE: Determines if an attribute is fetched and processes if necessary.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// The write path uses its own processing call, so setting an unloaded attribute is
			// handled separately from reading it.
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}
	
	/**
	 * The unchecked cast to T is erased at run time, so the original exception, checked or not, is
	 * thrown without being wrapped or declared. The RuntimeException return type lets a caller
	 * write throw rethrow(e), so the method needs no return after it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
	    // Never returns normally; the cast always succeeds, and the throw propagates the same
	    // exception object.
	    throw (T) exception;
	}
//	=================================Generate AOP Code======================================
 
}
