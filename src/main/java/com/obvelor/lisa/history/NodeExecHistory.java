/*
 * Records one run of one test step as a JPA entity. Constructors build it from a running test, SAX
 * attributes, an XML element or a JDBC row. While the step runs, notifyPropUsed, notifyPropSet and
 * notifyEventFired fill its fields, bounded property buffers, messages and event list.
 * notifyStepDone settles the end state once the next step is known, then either pushes a history
 * event carrying this object or, for a quiet step with nothing to report, returns a JSON summary.
 * writeXML and readXML round-trip the full record; exportAsXML and exportAsJson emit a summary
 * with optional children, and exportAsXML leaves its element open for exportAsXMLClose.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.ImageConverter;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.Base64;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.properties.PropertyUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.PrivateOwned;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Information about a single execution of a single node
 */
@Entity
@Table(name = "HST_STEP_RUN")
public class NodeExecHistory implements Serializable, Cloneable {
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    /**
     * Element name for the root of both the full XML form and the attribute summary; the tags
     * below name child elements in writeXML/readXML, attributes in exportAsXML and keys in
     * exportAsJson.
     */
    static public final String NODEHISTORY_TAG = "StepExecHistory";
    static final String CYCLEUNIQUE_TAG = "CycleUniqueId";
    static final String STEPNAME_TAG    = "StepName";
    static final String STEPUID_TAG     = "StepGUID";
    static final String PARENT_SUB_TAG  = "ParentSubProc";
    static final String TIME_TAG        = "Time";
    static final String TIME_TS_TAG     = "Timestamp";
    static final String ENDED_TAG       = "EndedState";
    static final String PROPSSET_TAG    = "PropsSet";
    static final String PROPSUSED_TAG   = "PropsUsed";
    static final String EVENTS_TAG      = "Events";
    static final String WARNINGS_TAG    = "Warnings";
    static final String ERRORS_TAG      = "Errors";
    static final String TYPENAME_TAG    = "TypeName";
    static final String TARGET_TAG      = "Target";
    static final String ASSERT_FIRED_TAG= "AssertFired";
    static final String RESPONSETIME_TAG= "RespTime";
    static final String BANDWIDTH_TAG   = "Bandwidth";
    static final String REQUEST_TAG     = "Request";
    static final String RESPONSE_TAG    = "Response";
    static final String TEST_RUN_TAG    = "TestRunId";
    static final String QUIET_TAG           = "Quiet";
    static final String IGNORE_TAG          = "Ignore";
    static final String STEPRUNID_TAG       = "StepRunId";
    
    /**
     * System property holding how many used-property records one step keeps; getMaxBufferSize
     * replaces values below MIN_PROPSUSED_BUFFER_SIZE with a default.
     */
    public static final String LISA_REPORTING_STEP_MAX_PROPSUSED_BUFFERSIZE = "lisa.reporting.step.max.propsused.buffersize";
    public static final int DEFAULT_MAX_PROPSUSED_BUFFER_SIZE = 100;
    public static final int MIN_PROPSUSED_BUFFER_SIZE = 10;
    
    public static final String LISA_REPORTING_STEP_MAX_PROPSSET_BUFFERSIZE = "lisa.reporting.step.max.propsset.buffersize";
    public static final int DEFAULT_MAX_PROPSSET_BUFFER_SIZE = 100;
    public static final int MIN_PROPSSET_BUFFER_SIZE = 10;
    
    /**
     * Both sizes are read once when the class loads, so changing the system property later resizes
     * no buffer; each new instance sizes its propsUsed and propsSet buffers from these values.
     */
    private static int maxPropsUsedBufferSize = getMaxBufferSize(LISA_REPORTING_STEP_MAX_PROPSUSED_BUFFERSIZE, DEFAULT_MAX_PROPSUSED_BUFFER_SIZE, MIN_PROPSUSED_BUFFER_SIZE);
    private static int maxPropsSetBufferSize = getMaxBufferSize(LISA_REPORTING_STEP_MAX_PROPSSET_BUFFERSIZE, DEFAULT_MAX_PROPSSET_BUFFER_SIZE, MIN_PROPSSET_BUFFER_SIZE);

    /**
     * Target format for stored screenshots, read from a system property at class load and
     * defaulting to jpg. It is lower-cased so prePersist can compare it with equals.
     */
    private static final String SCREENSHOT_IMAGE_FORMAT_IN_DATABASE = 
    		StrUtil.safeString(System.getProperty("lisa.report.screenshot.image.format"), "jpg").toLowerCase();

    /**
     * Ids come from the HST_NEXT row HST_NODE_SEQ of table HST_SEQUENCE, reserved in blocks of 200
     * per allocation. The value is null until the entity is persisted or setId or the ResultSet
     * constructor fills it.
     */
    @Id
    @GeneratedValue(generator = "NodeSeq")
    @TableGenerator(name = "NodeSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_NODE_SEQ", allocationSize = 200)
    @Column(name = "STEP_RUN_ID")
	private Long id;

    @Column(name ="STEP_NAME", nullable = false)
    private String  stepName;

    @Column(name ="STEP_UID", nullable = false)
	private String  stepUid;

    @Column(name ="PAR_SUB_NAME", nullable = true)
    private String  parentSubprocess;

    /**
     * Epoch milliseconds, with -1 meaning unknown; setStartTime accepts only positive values and
     * keeps startTimeTS in step with this field.
     */
    @Column(name = "START_TIME", nullable = true)
    private long    startTime         = -1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="START_TIME_TS", nullable = true)
    private Date startTimeTS;

    /**
     * The column does not allow null and holds up to 50 characters; prePersist also copies this
     * value into testRunId when that is empty.
     */
    @Column(name ="CYCLE_RUN_ID", nullable = false, length = 50)
    private String  cycleUniqueId;
    
    /**
     * Set from CycleExecHistory.evaluateStepEndState. isFailed treats values 1 and 2 as failures,
     * and shouldIgnore requires 0.
     */
    @Column(name ="END_STATE", nullable = false)
    private int     endState;

    @Column(name ="TYPE_NAME", nullable = false)
    private String  typeName;

    @Column(name ="TARGET", length = 255)
    private String  target;

    @Column(name ="EXEC_MILLIS")
    private int     responseTimeMillis;

    @Column(name ="BANDWIDTH")
    private int     bandwidthConsumed;

    /**
     * Request and response text can be large, so both are stored as LOBs and loaded lazily;
     * clearReqResp sets them to empty strings.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name ="REQUEST", length = Integer.MAX_VALUE)
    private String  request;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name ="RESPONSE", length = Integer.MAX_VALUE)
    private String  response;

    @Column(name ="SCREENSHOT_FORMAT", nullable = true)
    private String screenshotFormat;

    /**
     * Raw image bytes whose encoding screenshotFormat names; prePersist may rewrite both from png
     * to jpg.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name ="SCREENSHOT", length = Integer.MAX_VALUE)
    private byte[]  screenshot;

    @Column(name ="ASSERT", length = 2048)
    private String  assertFired;

    /**
     * setWarnings and readXML keep this equal to warnings.size(), and each warning event
     * increments it. The attribute and JDBC constructors fill the count without filling any
     * message list.
     */
    @Column(name ="WARN_MSG_CNT")
    private int     warningCount;

    @Column(name ="ERROR_MSG_CNT")
    private int     errorCount;

    @Column(name ="TEST_RUN_ID", nullable = false, length = 50)
    private String  testRunId;

    /**
     * Private ownership makes the provider delete an EventInfo row once it leaves this list, which
     * clearEvents, clearEventsButRetainMonitoredEvents and preRemove rely on.
     */
    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "stepHistory")
	private List<EventInfo> events = new ArrayList<EventInfo> ();
	
    /**
     * Fixed-size FIFO from Commons Collections: once maxPropsUsedBufferSize entries are held, each
     * add evicts the oldest. With the default of 100, the 101st used property drops the first.
     */
    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "step")
    private Collection<UsePropertyInfo> propsUsed = new CircularFifoBuffer(maxPropsUsedBufferSize);

    /**
     * Same bounded FIFO behaviour for set properties, sized by maxPropsSetBufferSize.
     */
    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "step")
    private Collection<SetPropertyInfo> propsSet = new CircularFifoBuffer(maxPropsSetBufferSize);
    
    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "step")
    private List<StepMessage> warnings = new ArrayList<StepMessage> ();

    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "step")
    private List<StepMessage> errors = new ArrayList<StepMessage> ();

    /**
     * HTTP timing statistics taken from EVENT_HTTP_PERFSTATS history events; notifyEventFired
     * points each one back at this step before adding it.
     */
    @PrivateOwned
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "step")
    private List<CommTransStats> httpPerfs = new ArrayList<CommTransStats> ();

    /**
     * Test case of the running step, read only by processProp to skip keys set at launch. It is
     * transient, so after deserialization or a database load it is null and that filter is
     * skipped.
     */
    private transient TestCase tc;
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.history.NodeExecHistory");
    private static final long serialVersionUID = 8317132970640296116L;

    @Transient
    private boolean quiet;
    
    /**
     * Runtime-only state. endStep feeds the first end-state evaluation, lastPropUsed holds the
     * previous used property for the duplicate check in notifyPropUsed, and aggregateEndingStep is
     * only stored and read through its accessors.
     */
    private transient boolean endStep          = false;
    private transient UsePropertyInfo lastPropUsed = null;
    private transient boolean aggregateEndingStep = false;

    /**
     * No-argument constructor for JPA; the collection fields keep their initializers.
     */
    protected NodeExecHistory() {
    }
    
    /**
     * Builds a summary from SAX attributes named like those exportAsXML writes. Bandwidth,
     * EndedState, RespTime, Warnings and Errors must be present and numeric, or Integer.parseInt
     * throws NumberFormatException. Time may be absent or empty, which leaves startTime at -1. No
     * lists are filled, so the counts come only from the attributes.
     */
    public NodeExecHistory(Attributes attr) {
        bandwidthConsumed  = Integer.parseInt(attr.getValue(BANDWIDTH_TAG));
        endState           = Integer.parseInt(attr.getValue(ENDED_TAG));
        responseTimeMillis = Integer.parseInt(attr.getValue(RESPONSETIME_TAG));

        String v = attr.getValue(TIME_TAG);
        this.setStartTime(((v == null) || (v.length() == 0)) ? -1 : Long.parseLong(v));

        stepName           = attr.getValue(STEPNAME_TAG);
        stepUid           = attr.getValue(STEPUID_TAG);
        target             = attr.getValue(TARGET_TAG);
        typeName           = attr.getValue(TYPENAME_TAG);
        warningCount       = Integer.parseInt(attr.getValue(WARNINGS_TAG));
        errorCount         = Integer.parseInt(attr.getValue(ERRORS_TAG));
        testRunId          = attr.getValue(TEST_RUN_TAG);
    }

    /**
     * Takes every value from a live execution; testRunId is the staging unique id, not the cycle
     * unique id.
     */
    public NodeExecHistory(TestExec ts, TestNode node) throws Exception {
        this(node.getName(), node.getUid(), node.getTypeName(), ts.getUniqueId(), ts.getTestCase(), node.isEndNode(), ts.getStagingUniqueId(), node);
    }

    /**
     * Same mapping as the TestExec constructor, reading from the execution info object instead.
     */
    public NodeExecHistory(TestExec.TestExecInfo ts, TestNode node) throws Exception {
        this(node.getName(), node.getUid(), node.getTypeName(), ts.getUniqueId(), ts.getTestCase(), node.isEndNode(), ts.getStagingUniqueId(), node);
    }

    /**
     * endState is first evaluated from the step's own name and endStep, and notifyStepDone
     * re-evaluates it later from the next step's name. The node is read for its quiet flag.
     */
    private NodeExecHistory(String stepName, String stepUid, String typeName, String cycleUniqueId, TestCase tc, boolean endStep, String testRunId, TestNode node) {
        this.stepName = stepName;
        this.stepUid = stepUid;
        this.typeName = typeName;
        this.cycleUniqueId = cycleUniqueId;
        this.tc = tc;
        this.endStep = endStep;
        this.testRunId = testRunId;
        endState = CycleExecHistory.evaluateStepEndState(stepName, isEndStep());
        this.quiet = node.isQuiet();
    }

    /**
     * Reads the full writeXML form, including properties, every event, and request and response.
     */
    public NodeExecHistory(Element e) {
        readXML(e);
    }

    /**
     * The flags let callers skip properties, drop noisy event types through pruneEventList, or
     * replace request and response with empty strings.
     */
    public NodeExecHistory(Element e, boolean readProps, boolean readAllEvents, boolean readReqResp) {
        readXML(e, readProps, readAllEvents, readReqResp);
    }

    /**
     * Fills scalar columns from a JDBC row; collections stay empty and the counts come from their
     * own columns. getLong returns 0 for SQL NULL, which setStartTime ignores, leaving startTime
     * at -1.
     */
    public NodeExecHistory(ResultSet rs) throws SQLException {
        this.id = rs.getLong("STEP_RUN_ID");
        this.stepName = rs.getString("STEP_NAME");
        this.stepUid = rs.getString("STEP_UID");
        this.parentSubprocess = rs.getString("PAR_SUB_NAME");
        this.setStartTime(rs.getLong("START_TIME"));
        this.endState = rs.getInt("END_STATE");
        this.typeName = rs.getString("TYPE_NAME");
        this.target = rs.getString("TARGET");
        this.responseTimeMillis = rs.getInt("EXEC_MILLIS");
        this.bandwidthConsumed = rs.getInt("BANDWIDTH");
        this.warningCount = rs.getInt("WARN_MSG_CNT");
        this.errorCount = rs.getInt("ERROR_MSG_CNT");
        this.request = rs.getString("REQUEST");
        this.response = rs.getString("RESPONSE");
        this.assertFired = rs.getString("ASSERT");
    }

    /**
     * Package-private, so only code in this package can assign the id.
     */
    void setId(Long newId) {
	    id = newId;
	}

    public boolean isEndStep() {
        return endStep;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepName() {
        return stepName;
    }

    public String getStepUid() {
        return stepUid;
    }

	public void setStepUid(String stepUid) {
		this.stepUid = stepUid;
	}

	public void setEndState(int endState) {
        this.endState = endState;
    }

    public int getEndState() {
        return endState;
    }

    public String getParentSubprocess() {
        return parentSubprocess;
    }

    /**
     * Prepends rather than replaces. With "B" already stored, calling with "A" gives "A / B", and
     * a later call with "Root" gives "Root / A / B". An empty or null current value is simply
     * overwritten.
     */
    public void setParentSubprocess(String parentSubprocess) {
        if(!StrUtil.isEmpty(this.parentSubprocess))
        {
            this.parentSubprocess = parentSubprocess+" / "+StrUtil.safeString(this.parentSubprocess);            
        } else {
            this.parentSubprocess = parentSubprocess;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public Date getStartTimeTS() {
		return startTimeTS;
	}

    /**
     * Values of 0 or below are ignored, so a -1 for a missing time never overwrites a known start;
     * startTimeTS holds the same instant as a Date for the TIMESTAMP column.
     */
    public void setStartTime(long startTime) {
        if(startTime > 0) {
            this.startTime = startTime;
            this.startTimeTS = new Date(startTime);
        }
    }

    /**
     * End states 1 and 2 count as failed; every other value, including the default 0, does not.
     */
    public boolean isFailed() {
        return (endState == 1) ||
               (endState == 2);
    }

    public Collection<UsePropertyInfo> getPropsUsed() {
        return propsUsed;
    }

    public Collection<SetPropertyInfo> getPropsSet() {
        return propsSet;
    }

    /**
     * Empties both bounded buffers in place, keeping the same buffer objects and capacities.
     */
    public void clearProps() {
        propsSet.clear();
        propsUsed.clear();
    }

    public List<EventInfo> getEvents() {
        return events;
    }

    /**
     * Collects the monitoring events first and then calls retainAll, so all other events are
     * removed in place from the list object the mapping holds.
     */
    public void clearEventsButRetainMonitoredEvents() {
    	List<EventInfo> retain = new ArrayList<EventInfo>();
    	
    	for (EventInfo evt : events) {
    		if (evt.isMonitoringEvent()) {
    			retain.add(evt);
    		}
    	}
    	
    	events.retainAll(retain);
    	
    }
    
    public void clearEvents() {
        events.clear();
    }

    public void setEvents(List<EventInfo> events) {
        this.events = events;
    }

    /**
     * Recreates the list if setEvents left it null.
     */
    public void addEvent(EventInfo event) {
    	if (this.events ==null) {
    		this.events = new ArrayList<EventInfo>();
    	}
        this.events.add(event);
    }

    public void setCycleUniqueId(String cycleUniqueId) {
        this.cycleUniqueId = cycleUniqueId;
    }

    public String getCycleUniqueId() {
        return cycleUniqueId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getAssertFired() {
        return assertFired;
    }

    public void setAssertFired(String assertFired) {
        this.assertFired = assertFired;
    }

    public List<StepMessage> getErrors() {
        return errors;
    }

    /**
     * Replacing the list also resets errorCount to its size, or to 0 for null.
     */
    public void setErrors(List<StepMessage> errors) {
        this.errors = errors;
        this.errorCount = (errors == null) ? 0 : errors.size();
    }

    public List<StepMessage> getWarnings() {
        return warnings;
    }

    public List<CommTransStats> getHttpStats() {
        return httpPerfs;
    }

    /**
     * Adds the stat as given without calling setStep on it, unlike the EVENT_HTTP_PERFSTATS path
     * in notifyEventFired.
     */
    public void addHttpPerf(CommTransStats perf) {
        this.httpPerfs.add(perf);
    }

    /**
     * Replacing the list also resets warningCount to its size, or to 0 for null.
     */
    public void setWarnings(List<StepMessage> warnings) {
        this.warnings = warnings;
        this.warningCount = (warnings == null) ? 0 : warnings.size();
    }

    public int getResponseTimeMillis() {
        return responseTimeMillis;
    }

    public void setResponseTimeMillis(int responseTimeMillis) {
        this.responseTimeMillis = responseTimeMillis;
    }

    public int getBandwidthConsumed() {
        return bandwidthConsumed;
    }

    public void setBandwidthConsumed(int bandwidthConsumed) {
        this.bandwidthConsumed = bandwidthConsumed;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
    	this.request = request;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Stores the interned string, so identical response texts share one instance.
     */
    public void setResponse(String response) {
        this.response = response.intern();
    }

    public String getScreenshotFormat() {
    	return screenshotFormat;
    }

    public byte[] getScreenshot() {
        return screenshot;
    }

    /**
     * Format and bytes are set together; EVENT_SCREEN_CAPTURE passes the short description as the
     * format and the decoded long description as the bytes.
     */
    public void setScreenshot(String screenshotFormat, byte[] screenshot) {
        this.screenshotFormat = screenshotFormat;
        this.screenshot = screenshot;
    }

    /**
     * Empty strings rather than null make the length checks in both exports skip request and
     * response, while writeXML still writes empty Request and Response tags.
     */
    public void clearReqResp() {
        // clear the req/resp strings from memory
        request  = "";
        response = "";
        screenshotFormat = null;
        screenshot = null;
    }

    public String getTarget() {
        return target;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Records a used property unless processProp filters it out by leaving the name null. A use
     * that repeats the previous one in both name and value is skipped: reading X=1 three times in
     * a row stores one record, while X=1, Y=2, X=1 stores three. Any exception is logged as a
     * warning and is not passed to the caller.
     */
    public void notifyPropUsed(String key, Object v) {
        try {
            UsePropertyInfo p = new UsePropertyInfo();
            p.setStep(this);
            p.setTest(new TestRunHistory(testRunId));
            processProp(tc, key, v, p);
            if(p.getName() != null) {
            	if (logger.isDebugEnabled()) {
            		logger.debug("notifyPropUsed: "+key+" value "+v);
            	}
                // Locking the buffer makes the duplicate check, the add and the lastPropUsed
                // update one step for concurrent callers, because the FIFO buffer does no locking
                // of its own.
                synchronized(propsUsed) {
                	// skip a property that repeats the one used last
                	if (lastPropUsed != null) {
                		// do the values match too?
                		String lastPropUsedName = lastPropUsed.getName();
                		String lastPropUsedValue = lastPropUsed.getValue();
                			
                		// A null name or value on either side never matches, so such records are
                		// not deduplicated.
                		if (lastPropUsedName != null && lastPropUsedName.equals(p.getName()) && lastPropUsedValue != null && lastPropUsedValue.equals(p.getValue())) {
                			return;
                		}
                	} 

                	propsUsed.add(p);
                	lastPropUsed = p;
                }
            }
        } catch (Exception e) {
            logger.warn("Error notifying propUsed", e);
        }
    }

    /**
     * No duplicate check and no exception handling: every accepted set is stored until the FIFO
     * evicts it, and any failure reaches the caller.
     */
    public void notifyPropSet(String key, Object v) {
        SetPropertyInfo p = new SetPropertyInfo();
        p.setStep(this);
        p.setTest(new TestRunHistory(testRunId));
        processProp(tc, key, v, p);
        if(p.getName() != null) {
            synchronized(propsSet) {
            	if (logger.isDebugEnabled()) {
            		logger.debug("notifyPropSet: "+key +" to "+v);
            	}
                propsSet.add(p);
            }
        }
    }

    /**
     * Filters by leaving prop unnamed. After any early return the caller sees getName() == null
     * and discards the record; only keys that pass every check get a name and a string form of the
     * value.
     */
    private void processProp(TestCase tc, String key, Object obj, PropertyInfo prop) {
        // don't want to capture initially set properties in history
        if((tc != null) && (tc.getLaunchState() != null) && tc.getLaunchState().containsKey(key)) {
            return;
        }

        // Fixed internal names, prefixes and suffixes follow. Each test returns before the name is
        // set, so the order of the checks does not change the result.
        if(key.equals("LASTRESPONSE")) {
            return;
        }
        if(key.equals("LISA_VIRTUAL_SERVICE")) {
            return;
        }
        if(key.startsWith("lisa.hidden")) {
            return;
        }
        if (key.startsWith("lisa.scriptEngine")) {
            return;
        }
        if(key.startsWith("lisa.vse.")) {
            return;
        }
        if(key.startsWith("ONE_STEP_MODE")) {
            return;
        }
        if(key.startsWith("lisa_last_pftxn")) {
            return;
        }
        if(key.endsWith(".lisaint")) {
            return;
        }
        // Both parts must match: "LISA.step1.returnedProps" is skipped, while
        // "step1.returnedProps" is kept.
        if(key.startsWith("LISA.") && key.endsWith(".returnedProps")) {
            return;
        }
        if(key.endsWith(".lisaint.xml")) {
            return;
        }
        if(key.startsWith("screen.start") || key.startsWith("screen.end")) {
            return;
        }
        prop.setName(key);
        // The value is kept as the string PropertyUtils produces, not as the original object.
        prop.setValue(PropertyUtils.getStringForProperty(obj));
    }

    /**
     * Routes one test event into the step record. Events marked keep, meaning assertions and any
     * id not listed, are also wrapped in an EventInfo and appended to events; the listed ids only
     * update fields, messages or stats.
     */
    public void notifyEventFired(TestEvent te) {
        boolean keep = false;

        // The first event with a timestamp sets the start when none is known; later events leave
        // it alone because startTime is then positive.
        if((startTime <= 0) && te.getTimestamp() != null) {
            setStartTime(te.getTimestamp().getTime());
        }
        switch(te.getEventId()) {
            // assertion fired
            case TestEvent.EVENT_ASSERT:
	            // assertFired keeps only the latest assertion text, but each assertion event is
	            // also stored in events.
	            this.assertFired = makeStringFromTestEvent(te);
	            keep = true;
                break;

            // these events are not kept in the step history
            case TestEvent.EVENT_SETPROP:
            case TestEvent.EVENT_NODEEXEC:
            case TestEvent.EVENT_INTEGRATION:
            case TestEvent.EVENT_REQUEST_BANDWIDTH:
            case TestEvent.EVENT_RESPONSE_BANDWIDTH:
            case TestEvent.EVENT_NODE_HISTORY:
            case TestEvent.EVENT_PROFILE:
                break;

            case TestEvent.EVENT_NODERESPONSE:
            	// note this overwrites existing response string
                setResponse(te.getLongDesc());
				break;

            // step execution time
            case TestEvent.EVENT_EXECTIME:
                // Empty or non-numeric descriptions become 0 instead of throwing.
                setResponseTimeMillis(StrUtil.safeIntValue(te.getLongDesc(), 0));
                break;

            // step bandwidth
            case TestEvent.EVENT_BANDWIDTH:
                setBandwidthConsumed(StrUtil.safeIntValue(te.getLongDesc(), 0));
                break;

            // error
            case TestEvent.EVENT_ERROR:
                // The message list and errorCount grow together, so the count stays equal to the
                // list size.
                getErrors().add(new StepMessage(makeStringFromTestEvent(te), "E", this));
                errorCount++;
                break;

            // step request
            case TestEvent.EVENT_REQUEST:
                setRequest(te.getLongDesc());
                break;

            // warning
            case TestEvent.EVENT_WARNING:
                // Same pairing for warnings: the list and warningCount grow together.
                getWarnings().add(new StepMessage(makeStringFromTestEvent(te), "W", this));
                warningCount++;
                break;

            // screenshot, format in the short description and Base64 data in the long one
            case TestEvent.EVENT_SCREEN_CAPTURE:
                setScreenshot(te.getShortDesc(), Base64.decode(te.getLongDesc()));
                break;

            // step target
            case TestEvent.EVENT_NODE_TARGET:
            // An aggregate start also stores its long description as the target.
            case TestEvent.EVENT_AGGREGATE_START:
                setTarget(te.getLongDesc());
                break;

            // An aggregate end stores its long description as bandwidth, parsed the same way as
            // EVENT_BANDWIDTH.
            case TestEvent.EVENT_AGGREGATE_ENDED:
            	setBandwidthConsumed(StrUtil.safeIntValue(te.getLongDesc(), 0));
            	break;

            // HTTP performance statistics
            case TestEvent.EVENT_HTTP_PERFSTATS:
                // Returns without recording anything unless the event is a HistoryEvent carrying
                // CommTransStats; these early returns also skip the event list.
                if(!(te instanceof HistoryEvent)) {
                    return;
                }
                HistoryEvent he = (HistoryEvent) te;
                if(!(he.getHistoryObject() instanceof CommTransStats)) {
                    return;
                }
                CommTransStats cts = (CommTransStats) he.getHistoryObject();
                cts.setStep(this);
                this.httpPerfs.add(cts);
                break;

            // keep all others
            default:
                keep = true;
        }
        if(!keep) {
            return;
        }
        // Locks the list, the same lock streamListOfEvents and readListOfEvents take, so writing
        // XML never sees a half-added event.
        synchronized(events) {
            EventInfo ei = new EventInfo(te, this);
            events.add(ei);
        }
    }

    /**
     * Builds "short : long", where the long description is first reduced by
     * StrUtil.getMsgOnlyInEvent. For example, short "Timeout" and reduced long "no reply" give
     * "Timeout : no reply"; an empty short description yields only the reduced long text.
     */
    private String makeStringFromTestEvent(TestEvent te) {
        String longDesc = te.getLongDesc();
        longDesc        = StrUtil.getMsgOnlyInEvent(longDesc);

        if(StrUtil.isEmpty(te.getShortDesc())) {
            return longDesc;
        }

        return te.getShortDesc() + " : " + longDesc;
    }

    /**
     * Called when the step finishes. Inside a VSE server it only updates the end state. Otherwise,
     * a step for which shouldIgnore holds is not pushed as an event: unless its name is an
     * invisible node, it returns a JSON summary written with isQuiet true, so request and response
     * are omitted. All other steps push a HistoryEvent carrying this object and return null.
     */
    public String notifyStepDone(TestExec.TestExecInfo ts, String nextStepToExec, boolean endStep) {
        // now that we know the next step to exec set endState
        if (!StrUtil.isEmpty(nextStepToExec)) {
            // Only a non-empty next step name replaces the end state chosen at construction.
            endState = CycleExecHistory.evaluateStepEndState(nextStepToExec, endStep);
        }

        if (!ts.isInVSEServer()) {
            if (shouldIgnore()) {
                if (!TestCaseInfo.isInvisibleNode(getStepName())) {
                    logger.debug("exporting NodeExecHistory");
                    StringWriter sw = null;
                    PrintWriter w = null;
                    try {
                        sw = new StringWriter();
                        w = new PrintWriter(sw);
                        JSONObject nodeHistoryJo = new JSONObject();
                        
                        try {
							// A JSON error is logged, and whatever the object holds so far is
							// still returned.
							exportAsJson(nodeHistoryJo, false, false, false, false, true);
						} catch (JSONException e) {
							logger.error("JSON exception occurred : " + e.getMessage(), e);
						}
                        w.print(nodeHistoryJo.toString());
                        return sw.toString();
                    } finally {
                    	if (w != null) { w.close(); }
                        try {
							if (sw != null) { sw.close(); }
						} catch (IOException e) {
							logger.error("Fail to close StringWriter since exception occurred : " + e.getMessage(), e);
						}
                    }
                }
                return null;
            }

            // 52 marks the step as over
            TestEvent te = new HistoryEvent(ts, cycleUniqueId, stepName, stepUid, TestEvent.EVENT_NODE_HISTORY, this);
            ts.getTestEventMgr().pushEvent(te, false);
        } 
        
        return null;
    }

    /**
     * Produces a full XML document with a header in a buffer starting at 1024 characters. toString
     * calls this, so printing an instance serializes every property, event and message.
     */
    public String toXML() {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        XMLUtils.streamXMLHeader(bw.getPW());
        writeXML(bw.getPW());
        return bw.close();
    }

    /**
     * Writes the complete record that readXML reads back. The buffers are copied into ArrayLists
     * because streamPropList takes a List.
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, NODEHISTORY_TAG);
        XMLUtils.streamTagAndChild(ps, STEPNAME_TAG, stepName);
        XMLUtils.streamTagAndChild(ps, STEPUID_TAG, stepUid);
        XMLUtils.streamTagAndChild(ps, PARENT_SUB_TAG, parentSubprocess);

        // Without a known start, the current time is written and no Timestamp tag is emitted, so
        // reading the result back sets startTime to the export time.
        if(startTime > 0) {
            XMLUtils.streamTagAndChild(ps, TIME_TAG, String.valueOf(startTime));
            XMLUtils.streamTagAndChild(ps, TIME_TS_TAG,  CycleExecHistory.localDateFormatterRef.get().format(new Date(startTime)));
        } else {
            XMLUtils.streamTagAndChild(ps, TIME_TAG, String.valueOf(System.currentTimeMillis()));
        }

        XMLUtils.streamTagAndChild(ps, TEST_RUN_TAG, testRunId);

        XMLUtils.streamTagAndChild(ps, TYPENAME_TAG, typeName);
        XMLUtils.streamTagAndChild(ps, TARGET_TAG, target);

        XMLUtils.streamTagAndChild(ps, CYCLEUNIQUE_TAG, cycleUniqueId);

        if(!StrUtil.isEmpty(assertFired)) {
            XMLUtils.streamCDATA(ps, ASSERT_FIRED_TAG, assertFired);
        }

        XMLUtils.streamTagAndChild(ps, ENDED_TAG, String.valueOf(endState));
        XMLUtils.streamTagAndChild(ps, RESPONSETIME_TAG, String.valueOf(responseTimeMillis));
        XMLUtils.streamTagAndChild(ps, BANDWIDTH_TAG, String.valueOf(bandwidthConsumed));

        streamPropList(ps, PROPSSET_TAG,  new ArrayList<PropertyInfo>(propsSet));
        streamPropList(ps, PROPSUSED_TAG, new ArrayList<PropertyInfo>(propsUsed));
        streamListOfEvents(ps, events, EVENTS_TAG);
        streamMessList(ps, WARNINGS_TAG, warnings);
        streamMessList(ps, ERRORS_TAG, errors);

        // Text that looks more like XML than HTML is pretty-printed inside CDATA, unless it
        // already contains "CDATA", because a nested section's end marker would close the outer
        // one early. Everything else goes through streamTagAndChild.
        if ((request != null) && XMLUtils.looksMoreLikeXMLThanHTML(request) && (!request.contains("CDATA"))) {
            XMLUtils.streamCDATA(ps, REQUEST_TAG, XMLUtils.formatAsXMLIfItLooksLikeXML(request));
        } else {
            XMLUtils.streamTagAndChild(ps, REQUEST_TAG, request);
        }

        if ((response != null) && XMLUtils.looksMoreLikeXMLThanHTML(response) && (!response.contains("CDATA"))) {
            XMLUtils.streamCDATA(ps, RESPONSE_TAG, XMLUtils.formatAsXMLIfItLooksLikeXML(response));
        } else {
            XMLUtils.streamTagAndChild(ps, RESPONSE_TAG, response);
        }
        XMLUtils.streamCloseTag(ps, NODEHISTORY_TAG);
    }

    private void readXML(Element e) {
        readXML(e, true, true, true);
    }

    /**
     * The Time child must hold a number, because its text goes straight to Long.valueOf.
     */
    private void readXML(Element e, boolean readProperties, boolean allEvents, boolean reqResp) {
        cycleUniqueId      = XMLUtils.findChildGetItsText(e, CYCLEUNIQUE_TAG);
        stepName           = XMLUtils.findChildGetItsText(e, STEPNAME_TAG);
        stepUid            = StrUtil.safeString(XMLUtils.findChildGetItsText(e, STEPUID_TAG));
        parentSubprocess   = XMLUtils.findChildGetItsText(e, PARENT_SUB_TAG);
        setStartTime(Long.valueOf(XMLUtils.findChildGetItsText(e, TIME_TAG)));
        testRunId          = XMLUtils.findChildGetItsText(e, TEST_RUN_TAG);
        typeName           = XMLUtils.findChildGetItsText(e, TYPENAME_TAG);
        target             = XMLUtils.findChildGetItsText(e, TARGET_TAG);
        assertFired        = XMLUtils.findChildGetItsText(e, ASSERT_FIRED_TAG);
        // Missing or non-numeric values fall back to end state 0, and to -1 for response time and
        // bandwidth, so -1 marks an unknown value rather than a measured zero.
        endState           = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, ENDED_TAG), 0);
        responseTimeMillis = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, RESPONSETIME_TAG), -1);
        bandwidthConsumed  = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, BANDWIDTH_TAG), -1);

        // When request and response are not wanted they become empty strings, not null, matching
        // clearReqResp.
        if (reqResp) {
	        request            = XMLUtils.findChildGetItsText(e, REQUEST_TAG);
	        response           = XMLUtils.findChildGetItsText(e, RESPONSE_TAG);
        } else {
        	request = "";
        	response = "";
        }
        if(readProperties) {
            SetPropertyInfo.readPropList(e, PROPSSET_TAG, propsSet, this);
            UsePropertyInfo.readPropList(e, PROPSUSED_TAG, propsUsed, this);
        }

        // Events are read in full and then pruned if requested, which replaces the events field
        // with a new filtered list.
        readListOfEvents(e, events, EVENTS_TAG);
        if(!allEvents) {
            events = pruneEventList(events);
        }
        readMessList(e, WARNINGS_TAG, warnings);
        for(StepMessage m : warnings) {
            m.setStep(this);
        }
        // Counts are derived from the lists just read, so an instance built from XML always has
        // counts equal to its list sizes.
        this.warningCount = (warnings == null) ? 0 : warnings.size();

        readMessList(e, ERRORS_TAG, errors);
        for(StepMessage m : errors) {
            m.setStep(this);
        }
        this.errorCount = (errors == null) ? 0 : errors.size();
    }

    /**
     * Summary only, with no child records.
     */
    public void exportAsXML(PrintWriter w) {
        exportAsXML(w, false, false, false, false);
    }

    /**
     * Summary only, with no child arrays and with request and response included when present.
     */
    public void exportAsJson(JSONObject jo) throws JSONException {
        exportAsJson(jo, false, false, false, false, false);
    }

    /**
     * Writes an open StepExecHistory element with the scalar fields as attributes and request,
     * response and assertion as CDATA children. Optional records follow in this order: errors,
     * warnings, events, set properties, used properties, HTTP stats. The element is left open, and
     * exportAsXMLClose closes it.
     */
    public void exportAsXML(PrintWriter w, boolean exportMessages, boolean exportEvents, boolean exportProps, boolean exportHttpStats) {

        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put(NodeExecHistory.STEPNAME_TAG, stepName);
        attrs.put(NodeExecHistory.STEPUID_TAG, stepUid);
        attrs.put(NodeExecHistory.PARENT_SUB_TAG, parentSubprocess);
        // Time and Timestamp are omitted when the start is unknown, unlike writeXML, which falls
        // back to the current time.
        if (startTime > 0) {
            attrs.put(NodeExecHistory.TIME_TAG, Long.toString(startTime));
            attrs.put(NodeExecHistory.TIME_TS_TAG,  CycleExecHistory.localDateFormatterRef.get().format(new Date(startTime)));
        }
        attrs.put(NodeExecHistory.ENDED_TAG, Integer.toString(endState));
        attrs.put(NodeExecHistory.TYPENAME_TAG, typeName);
        attrs.put(NodeExecHistory.TARGET_TAG, target);
        attrs.put(NodeExecHistory.TEST_RUN_TAG, testRunId);
        attrs.put(NodeExecHistory.RESPONSETIME_TAG, Long.toString(responseTimeMillis));
        attrs.put(NodeExecHistory.BANDWIDTH_TAG, Long.toString(bandwidthConsumed));
        attrs.put(NodeExecHistory.WARNINGS_TAG, Integer.toString(warningCount));
        attrs.put(NodeExecHistory.ERRORS_TAG, Integer.toString(errorCount));
        // Ignore carries the shouldIgnore result: true only for a quiet step with no messages and
        // end state 0.
        attrs.put(NodeExecHistory.IGNORE_TAG, String.valueOf(shouldIgnore()));
        
        XMLUtils.streamOpenTag(w, NodeExecHistory.NODEHISTORY_TAG, attrs);

        XMLUtils.streamLineFeed(w);

        if(request != null && request.length() > 0) {
            XMLUtils.streamCDATA(w, REQUEST_TAG, request);
        }

        if(response != null && response.length() > 0) {
            XMLUtils.streamCDATA(w, RESPONSE_TAG, response);
        }

        if(assertFired != null && assertFired.length() > 0) {
            XMLUtils.streamCDATA(w, ASSERT_FIRED_TAG, assertFired);
        }

        if(exportMessages) {
            Collection<StepMessage> msgList = new ArrayList<StepMessage>(getErrors());
            msgList.addAll(getWarnings());
            for(StepMessage msg : msgList) {
                msg.exportAsXML(w);
            }
        }

        if(exportEvents) {
            for(EventInfo evt : getEvents()) {
                evt.exportAsXML(w);
            }
        }

        if(exportProps) {
            for(SetPropertyInfo p : getPropsSet()) {
                p.exportAsXML(w);
            }
            for(UsePropertyInfo p : getPropsUsed()) {
                p.exportAsXML(w);
            }
        }

        if(exportHttpStats) {
            for(CommTransStats stat : getHttpStats()) {
                stat.exportAsXML(w);
            }
        }
    }

    /**
     * Fills attrs with the same summary as exportAsXML plus StepRunId and Quiet, and leaves out
     * request and response when isQuiet is true. Monitoring events always go out through
     * DatabaseJsonExporter, and the Event array skips them so they are not written twice.
     */
    public void exportAsJson(JSONObject attrs, boolean exportMessages, boolean exportEvents, boolean exportProps, boolean exportHttpStats, boolean isQuiet)
    		throws JSONException {
    	attrs.put(NodeExecHistory.STEPRUNID_TAG, id);
        attrs.put(NodeExecHistory.STEPNAME_TAG, stepName);
        attrs.put(NodeExecHistory.STEPUID_TAG, stepUid);
        attrs.put(NodeExecHistory.PARENT_SUB_TAG, parentSubprocess);
        if (startTime > 0) {
            attrs.put(NodeExecHistory.TIME_TAG, Long.toString(startTime));
            attrs.put(NodeExecHistory.TIME_TS_TAG,  CycleExecHistory.localDateFormatterRef.get().format(new Date(startTime)));
        }
        attrs.put(NodeExecHistory.ENDED_TAG, Integer.toString(endState));
        attrs.put(NodeExecHistory.TYPENAME_TAG, typeName);
        attrs.put(NodeExecHistory.TARGET_TAG, target);
        attrs.put(NodeExecHistory.TEST_RUN_TAG, testRunId);
        attrs.put(NodeExecHistory.RESPONSETIME_TAG, Long.toString(responseTimeMillis));
        attrs.put(NodeExecHistory.BANDWIDTH_TAG, Long.toString(bandwidthConsumed));
        attrs.put(NodeExecHistory.WARNINGS_TAG, Integer.toString(warningCount));
        attrs.put(NodeExecHistory.ERRORS_TAG, Integer.toString(errorCount));
        attrs.put(NodeExecHistory.QUIET_TAG, String.valueOf(isQuiet));

        if (!isQuiet && request != null && request.length() > 0) {
            attrs.put(NodeExecHistory.REQUEST_TAG, request);
        }

        if (!isQuiet && response != null && response.length() > 0) {
            attrs.put(NodeExecHistory.RESPONSE_TAG, response);
        }

    	DatabaseJsonExporter.exportStepMonitorEventsAsJson(getEvents(), attrs, true);
    	
        
        if (exportMessages) {
            Collection<StepMessage> msgList = new ArrayList<StepMessage>(getErrors());
            msgList.addAll(getWarnings());
            JSONArray msgJa = new JSONArray();
            JSONObject msgJo;

            for (StepMessage msg : msgList) {
                msgJo = new JSONObject();
                msg.exportAsJson(msgJo);
                msgJa.put(msgJo);
            }
            // Msg, Event and Prop are added only when their arrays are non-empty, whereas
            // HTTP_PERF is added whenever requested, even as an empty array.
            if (msgJa.length() > 0) {
            	attrs.put("Msg", msgJa);
            }
        }
        
        if (exportEvents) {
            JSONArray envJa = new JSONArray();
            JSONObject envJo;

            for (EventInfo evt : getEvents()) {
            	if (evt.isMonitoringEvent()) continue;

            	envJo = new JSONObject();
                evt.exportAsJson(envJo);
                envJa.put(envJo);
            }

            if (envJa.length() > 0) {
            	attrs.put("Event", envJa);
            }
        }

        if (exportProps) {
            JSONArray propJa = new JSONArray();
            JSONObject propJo;

            // Set properties come before used ones in the single Prop array.
            for (SetPropertyInfo p : getPropsSet()) {
                propJo = new JSONObject();
                p.exportAsJson(propJo);
                propJa.put(propJo);
            }
            for (UsePropertyInfo p : getPropsUsed()) {
               	propJo = new JSONObject();
                p.exportAsJson(propJo);
                propJa.put(propJo);
            }
            if (propJa.length() > 0) {
            	attrs.put("Prop", propJa);
            }
        }

        if(exportHttpStats) {
            JSONArray statsJa = new JSONArray();
            JSONObject statsJo;
            
            for(CommTransStats stat : getHttpStats()) {
            	statsJo = new JSONObject();
                stat.exportAsJson(statsJo);
                statsJa.put(statsJo);
            }
            attrs.put("HTTP_PERF", statsJa);
        }
    }

    /**
     * Closes the element that exportAsXML leaves open; each exportAsXML call needs one matching
     * call here.
     */
    public void exportAsXMLClose(PrintWriter w) {
        XMLUtils.streamCloseTag(w, NodeExecHistory.NODEHISTORY_TAG);
    }

    /**
     * Returns a new list without log, node message, call, call result and request/response
     * bandwidth events. The argument is left unchanged and the order of the kept events is
     * preserved.
     */
    private List<EventInfo> pruneEventList(List<EventInfo> events) {
        List<EventInfo> neList = new ArrayList<EventInfo>(events.size());
        for(EventInfo ev : events) {
            int eid = ev.getEventId();
            boolean ignore = (eid == TestEvent.EVENT_LOGMSG) || (eid == TestEvent.EVENT_NODEMSG)
                             || (eid == TestEvent.EVENT_CALL) || (eid == TestEvent.EVENT_CALLRESULT)
                             || (eid == TestEvent.EVENT_REQUEST_BANDWIDTH) || (eid == TestEvent.EVENT_RESPONSE_BANDWIDTH);
            if(!ignore) {
                neList.add(ev);
            }
        }

        return neList;
    }

    /**
     * Always writes both the open and close tags, so a null list yields an empty element.
     */
    void streamListOfEvents(PrintWriter ps, List<EventInfo> events, String tag) {
        XMLUtils.streamOpenTag(ps, tag);
        if(events != null) {
            synchronized(events) {
                for(EventInfo te : events) {
                    te.writeXML(ps);
                }
            }
        }
        XMLUtils.streamCloseTag(ps, tag);
    }

    /**
     * Reads only the direct Event children of the tag element and sets this step as the owner of
     * each one, so persistence links it back.
     */
    void readListOfEvents(Element e, List<EventInfo> events, String tag) {
        Element eventsTag = XMLUtils.findChildElement(e, tag);
        if(eventsTag != null) {
            Element[] eventtags = XMLUtils.findChildElements(eventsTag, "Event");
            if(eventtags != null) {
                synchronized(events) {
                    for(Element eventtag : eventtags) {
                        EventInfo te = new EventInfo(eventtag);
                        te.setStepHistory(this);
                        events.add(te);
                    }
                }
            }
        }
    }

    static void readPropList(Element e, String tag, List<PropertyInfo> list) {
        Element props = XMLUtils.findChildElement(e, tag);
        PropertyInfo.readAllProperties(props, list);
    }

    /**
     * Wraps the property records in an element named tag; both tags are written even for an empty
     * list.
     */
    static void streamPropList(PrintWriter ps, String tag, List<PropertyInfo> list) {
        XMLUtils.streamOpenTag(ps, tag);
        PropertyInfo.writeAllProperties(ps, list);
        XMLUtils.streamCloseTag(ps, tag);
    }

    static void readMessList(Element e, String tag, List<StepMessage> list) {
        Element props = XMLUtils.findChildElement(e, tag);
        StepMessage.readAllMessages(props, list);
    }

    /**
     * Wraps the messages in an element named tag; both tags are written even for an empty list.
     */
    static void streamMessList(PrintWriter ps, String tag, List<StepMessage> list) {
        XMLUtils.streamOpenTag(ps, tag);
        StepMessage.writeAllMessages(ps, list);
        XMLUtils.streamCloseTag(ps, tag);
    }

    @Override
	public String toString() {
        return toXML();
    }
    
    /**
     * Runs before insert. Each string is passed through JpaUtil.MakeSafeLength with its column
     * length: 255 for names, type and target, 2048 for ASSERT, and Integer.MAX_VALUE for the LOBs.
     */
    @PrePersist
    private void prePersist() {
    	this.stepName = JpaUtil.MakeSafeLength(this.stepName, 255);
    	this.stepUid  = JpaUtil.MakeSafeLength(this.stepUid, 255);
    	this.parentSubprocess =  JpaUtil.MakeSafeLength(this.parentSubprocess, 255);
    	this.typeName = JpaUtil.MakeSafeLength(this.typeName, 255);
    	this.target = JpaUtil.MakeSafeLength(this.target, 255);
    	this.request = JpaUtil.MakeSafeLength(this.request, Integer.MAX_VALUE);
    	this.response = JpaUtil.MakeSafeLength(this.response, Integer.MAX_VALUE);
    	this.assertFired = JpaUtil.MakeSafeLength(this.assertFired, 2048);

    	// TEST_RUN_ID does not allow null, so an empty test run id falls back to the cycle id.
    	if (StrUtil.isEmpty(this.testRunId)) {
    		this.testRunId = this.cycleUniqueId;
    	}
    	
		// Conversion happens only for png data when the configured format is jpg. With the
		// property set to png, or with a jpg capture, the bytes are stored as they are.
		if (StrUtil.isNotEmpty(this.screenshotFormat) && this.screenshot != null
				&& SCREENSHOT_IMAGE_FORMAT_IN_DATABASE.equals("jpg") && "png".equals(screenshotFormat)) {
    		// Convert a png into jpg
    		this.screenshot =  ImageConverter.pngToJpg(this.screenshot);
    		this.screenshotFormat = "jpg";
    	}
    }

    @PreRemove
    private void preRemove() {
        // remove dependencies by cascading deletes in order
        getWarnings().clear();
        getErrors().clear();

        propsSet.clear();
        propsUsed.clear();

        getEvents().clear();
    }

    /**
     * Reads a system property, using the default when it is unset. Unparsable text keeps the
     * default and logs two errors. A value below minBufferSize is replaced by
     * DEFAULT_MAX_PROPSUSED_BUFFER_SIZE (100) for either buffer. Examples: "5" with minimum 10
     * gives 100, "250" gives 250, and "abc" gives the passed default.
     */
    public static int getMaxBufferSize(String maxBufferSizePropertyName, int defaultMaxBufferSize, int minBufferSize) {
        String maxSizeString = System.getProperty(maxBufferSizePropertyName, String.valueOf(defaultMaxBufferSize));
        
        int maxSize = defaultMaxBufferSize;
        
        try {
            maxSize = Integer.parseInt(maxSizeString);
        } catch (NumberFormatException e) {
            logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.15"), maxSizeString), e);
            logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.16"), maxBufferSizePropertyName, maxSize));
        }
        
        if (maxSize < minBufferSize) {
            maxSize = DEFAULT_MAX_PROPSUSED_BUFFER_SIZE;
            logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.17"), maxBufferSizePropertyName, minBufferSize));
            logger.error(String.format(ModuleCore.resources.get("autogen.history.NodeExecHistory.str.16"), maxBufferSizePropertyName, maxSize));
        }

        return maxSize;
    }
    
	/**
	 * Read by notifyStepDone and exportAsXML. The counts rise with every error or warning event,
	 * so a quiet step with any message is never ignored.
	 */
	private boolean shouldIgnore() {
		// a quiet step without errors, warnings or an end state is ignored
		return quiet && errorCount == 0 && warningCount == 0 && endState == 0;
	}

	public String getTestRunId() {
		return testRunId;
	}

	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

	/**
	 * Overrides the quiet flag taken from the node; shouldIgnore reads it.
	 */
	public void setQuiet(boolean state) {
		this.quiet = state;
	}

	public boolean isAggregateEndingStep () {
		return aggregateEndingStep;
	}

	public void setAggregateEndingStep(boolean aggregateEndingStep) {
		this.aggregateEndingStep = aggregateEndingStep; 
	}
    
}
