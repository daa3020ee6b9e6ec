package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;
import org.eclipse.persistence.annotations.ExistenceChecking;
import org.eclipse.persistence.annotations.ExistenceType;
import org.eclipse.persistence.annotations.PrivateOwned;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Provides an in memory representation of what summary details we wish to
 * persist in VSE and RRE.
 */
@Entity
@ExistenceChecking(ExistenceType.ASSUME_EXISTENCE)
@Table(name = "HST_CYCLE_RUN")
public class CycleExecHistory implements Serializable {

	/**
	 * Resolved once when the class loads and shared by all instances.
	 */
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

	private static Logger LOGGER = Logger.getLogger(CycleExecHistory.class.getName());

	private transient TestExec.TestExecInfo ts = null;

	private transient NodeExecHistory currentStep;
	private transient String lastStepName;
	private transient boolean lastStepIsEnd;
	private transient NodeExecHistory nextStep;
	private transient NodeExecHistory aggregateStep;
	private transient Stack<NodeExecHistory> execSubProcessStepStack = new Stack<NodeExecHistory>();
	private transient boolean withinAggregateStep = false;

	private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.CycleExecHistory.buffer.size", "32"));

	private static int MAX_VSE_SIZE = Integer.valueOf(System.getProperty("lisa.vse.CycleExecHistory.buffer.size", "2"));

	@Transient
	private Buffer stepHistory = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(MAX_SIZE));

	public static final String CYCLEHISTORY_TAG = "CycleHistory";
	final static String ENDED_TAG = "EndedState";
	final static String CYCLEUNIQUE_TAG = "CycleUniqueId";
	final static String STAGINGUNIQUE_TAG = "StagingId";
	final static String MODELUNIQUE_TAG = "ModelUniqueId";
	final static String RUN_TAG = "Run";
	final static String SIM_TAG = "Sim";
	final static String INSTANCE_TAG = "Instance";
	final static String CYCLE_TAG = "Cycle";
	final static String CONFIG_TAG = "Configuration";
	final static String WORKFLOW_TAG = "Workflow";
	final static String DATASETS_TAG = "DataSets";
	final static String COMPANIONS_TAG = "Companions";
	final static String QUIET_STEPS_TAG = "QuietSteps";
	final static String EVENT_ACTIONS_TAG = "EventActions";
	final static String START_TAG = "Start";
	final static String END_TAG = "End";
	final static String START_TS_TAG = "StartTime";
	final static String END_TS_TAG = "EndTime";
	final static String END_DSM_TAG = "EndedByDSM";

	/**
	 * Cycle ended successfully.
	 */
	public static final int ENDED = 0;

	/**
	 * Cycle ended with a fail state.
	 */
	public static final int FAILED = 1;

	/**
	 * Cycle ended with an abort state.
	 */
	public static final int ABORT = 2;

	/**
	 * Read once when the class loads. Each thread's formatter is built from this pattern the first
	 * time that thread uses it.
	 */
	public static String DATE_FORMAT = StrUtil.safeString(
			Environment.getProperty("lisa.reporting.date.format"), "yyyy-MM-dd HH:mm:ss");
	
	@Id
	@Column(name = "CYCLE_RUN_ID", length = 50)
	private String execUnique;

	@Column(name = "END_STATE")
	private int endState;

	@Column(name = "MODEL_UNIQUE", length = 50)
	private String modelUnique;

	@Column(name = "STAGING_UNIQUE", length = 50)
	private String stagingUnique;

	@Column(name = "RUN")
	private String run;

	@Column(name = "SIM_NAME", nullable = false)
	private String simName;

	@Column(name = "INSTANCE", nullable = false)
	private int instance;

	@Column(name = "CYCLE_NUM", nullable = false)
	private int cycle;

	@Column(name = "WARN_MSG_CNT")
	private int warningCount;

	@Column(name = "ERROR_MSG_CNT")
	private int errorCount;

	@Column(name = "START_TIME", nullable = false)
	private long startTime = -1;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME_TS", nullable = false)
	private Date startTimeTS;

	@Column(name = "END_TIME")
	private long endTime = -1;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME_TS", nullable = false)
	private Date endTimeTS;

	@Column(name = "CONFIG", nullable = false, length = 2048)
	private String config;

	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")
	private List<CycleMessage> datasets = new ArrayList<>();

	@Column(name = "DONE")
	private boolean done;

	@Transient
	private boolean endedByDSM = false;

	@Transient
	private transient List<TestEvent> datasetEvents = new ArrayList<>();

	@Transient
	private transient int stepIndex = 0;

	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")
	private List<CycleMessage> companions = new ArrayList<>();

	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")
	private List<CycleMessage> quiteSteps = new ArrayList<>();

	@PrivateOwned
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "cycle")
	private List<CycleMessage> eventActions = new ArrayList<>();

	private static final long serialVersionUID = -9082984191499539872L;

	/**
	 * Provide a per-thread SimpleDateFormat instance (because
	 * SimpleDateFormat/DateFormat are inherently non-thread-safe).
	 */
	static ThreadLocal<SimpleDateFormat> localDateFormatterRef = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_FORMAT);
		}
	};

	protected CycleExecHistory() {

	}

	/**
	 * Make a new CycleExecHistory from specified TestExec
	 * 
	 * @param ts
	 *            NOT NULL
	 */
	public CycleExecHistory(TestExec ts) {
		this(ts.getTestExecInfo());
	}

	/**
	 * Make a new CycleExecHistory from specified TestExecInfo
	 * 
	 * @param ts
	 *            NOT NULL
	 */
	public CycleExecHistory(TestExec.TestExecInfo ts) {
		super();
		this.ts = ts;
		if (ts.isInVSEServer()) {
			LOGGER.debug("VSE never keeps more than " + MAX_VSE_SIZE + " cycle exec history");
			// MAX_SIZE is static, so once any history is built inside a VSE server every later
			// instance in this JVM, and the dataset trimming in notifyEventFired, uses the smaller
			// VSE limit.
			MAX_SIZE = MAX_VSE_SIZE;
		}
		this.stepHistory = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(MAX_SIZE));
		this.modelUnique = ts.getTestCase() != null ? ts.getTestCase().getId() : "unknown";
		this.execUnique = ts.getUniqueId();
		this.stagingUnique = ts.getStagingUniqueId();
		this.run = ts.getRun();
		this.simName = ts.getSimName();
		this.instance = ts.getInstance();
		this.cycle = ts.getRobot();
		this.config = findConfig();
	}

	/**
	 * Create a new CycleExecHistory from attributes (generally) from a previous
	 * export to XML. Warning, this constructor does not read datasets data.
	 * 
	 * @param attr
	 *            attributes of XML element
	 */
	public CycleExecHistory(Attributes attr) {
		this.execUnique = attr.getValue(CYCLEUNIQUE_TAG);
		// Integer fields are parsed without defaults, so a missing attribute here throws
		// NumberFormatException. Only the start and end times tolerate absence.
		this.endState = Integer.parseInt(attr.getValue(ENDED_TAG));
		this.modelUnique = attr.getValue(MODELUNIQUE_TAG);
		this.run = attr.getValue(RUN_TAG);
		this.instance = Integer.parseInt(attr.getValue(INSTANCE_TAG));
		this.cycle = Integer.parseInt(attr.getValue(CYCLE_TAG));
		this.config = attr.getValue(CONFIG_TAG);
		this.simName = attr.getValue(SIM_TAG);
		this.errorCount = Integer.parseInt(attr.getValue("ErrorCount"));
		this.warningCount = Integer.parseInt(attr.getValue("WarningCount"));
		this.stagingUnique = attr.getValue(STAGINGUNIQUE_TAG);

		String v = attr.getValue(END_TAG);
		setEndTime((v != null && v.length() != 0) ? Long.parseLong(v) : -1L);

		v = attr.getValue(START_TAG);
		setStartTime((v != null && v.length() != 0) ? Long.parseLong(v) : -1L);

		// A cycle read from attributes counts as done only if a positive end time was present.
		this.done = this.endTime > 0;
	}

	/**
	 * Create a new CycleExecHistory from an XML element.
	 * 
	 * @param e
	 *            the element to create from
	 * @param includeDataSetAccess
	 *            if messages should be collected.
	 */
	public CycleExecHistory(Element e, boolean includeDataSetAccess) {
		super();
		readXML(e, includeDataSetAccess);
	}

	/**
	 * Create a new CycleExecHistory from a ResultSet. WARNING, does not include
	 * various info.
	 * 
	 * @param rs
	 *            not null
	 * @throws SQLException
	 *             on error
	 */
	public CycleExecHistory(ResultSet rs) throws SQLException {
		this.execUnique = rs.getString("CYCLE_RUN_ID");
		this.endState = rs.getInt("END_STATE");
		this.modelUnique = rs.getString("MODEL_UNIQUE");
		this.run = rs.getString("RUN");
		this.simName = rs.getString("SIM_NAME");
		this.instance = rs.getInt("INSTANCE");
		this.cycle = rs.getInt("CYCLE_NUM");
		this.warningCount = rs.getInt("WARN_MSG_CNT");
		this.errorCount = rs.getInt("ERROR_MSG_CNT");

		this.setStartTime(rs.getLong("START_TIME"));
		this.setEndTime(rs.getLong("END_TIME"));

		this.config = rs.getString("CONFIG");
		this.done = rs.getBoolean("DONE");
	}

	/**
	 * Creates a {@link CycleExecHistory} object holding a copy of this
	 * object's summary fields only. It does not share the datasets,
	 * companions, quiet steps or event actions lists, the events list or the
	 * step history buffer.
	 * 
	 * @return A {@link CycleExecHistory} object with the summary fields of this
	 *         {@link CycleExecHistory} object
	 */
	public CycleExecHistory makeShallowCopy() {
		// Uses the protected no-arg constructor, so the copy has no TestExecInfo and fresh empty
		// lists and buffers.
		CycleExecHistory copy = new CycleExecHistory();
		copy.setExecUnique(this.getExecUnique());
		copy.endState = this.endState;
		copy.modelUnique = this.getModelUnique();
		copy.setStagingUnique(this.getStagingUnique());
		copy.run = this.getRun();
		copy.setSimName(this.getSimName());
		copy.instance = this.getInstance();
		copy.cycle = this.getCycle();
		copy.setWarningCount(this.getWarningCount());
		copy.setErrorCount(this.getErrorCount());
		copy.setStartTime(this.getStartTime());
		copy.setEndTime(this.getEndTime());
		copy.config = this.getConfig();
		copy.done = this.isDone();
		return copy;
	}

	/**
	 * @return true when the cycle ended without fail or abort.
	 */
	public boolean isSuccessful() {
		return endState == ENDED;
	}

	/**
	 * @return true when the cycle ended in a fail state
	 */
	public boolean isFailed() {
		return endState == FAILED;
	}

	/**
	 * @return true when the cycle ended in an abort state
	 */
	public boolean isAborted() {
		return endState == ABORT;
	}

	/**
	 * Unique identifies the model.
	 * 
	 * @return Unique identifies the model.
	 */
	public String getModelUnique() {
		return modelUnique;
	}

	/**
	 * set unique for the staging
	 * 
	 * @param unique
	 */
	public void setStagingUnique(String unique) {
		this.stagingUnique = unique;
	}

	/**
	 * @return unique for the staging
	 */
	public String getStagingUnique() {
		return stagingUnique;
	}

	/**
	 * @return a unique string specific to this execution.
	 */
	public String getExecUnique() {
		return execUnique;
	}

	/**
	 * set a unique string specific to this execution.
	 * 
	 * @param execUnique
	 */
	public void setExecUnique(String execUnique) {
		this.execUnique = execUnique;
	}

	/**
	 * @return the run of this test.
	 */
	public String getRun() {
		return run;
	}

	/**
	 * @param simName
	 *            the simName to set
	 */
	public void setSimName(String simName) {
		this.simName = simName;
	}

	/**
	 * @return the simName
	 */
	public String getSimName() {
		return simName;
	}

	/**
	 * @return Identifies the instance.
	 */
	public int getInstance() {
		return instance;
	}

	/**
	 * @return Identifies cycle.
	 */
	public int getCycle() {
		return cycle;
	}

	/**
	 * @return the configuration
	 */
	public String getConfig() {
		return config;
	}

	/**
	 * @return the collection of datasets messages.
	 */
	public Collection<CycleMessage> getDatasets() {
		return datasets;
	}

	/**
	 * @return the collection of companions messages.
	 */
	public Collection<CycleMessage> getCompanions() {
		return companions;
	}

	/**
	 * @return the collection of quiet step tokens.
	 */
	public Collection<CycleMessage> getQuiteSteps() {
		return quiteSteps;
	}

	/**
	 * @return the list of events
	 */
	public List<TestEvent> getDatasetEvents() {
		return datasetEvents;
	}

	/**
	 * @return Returns the errorCount.
	 */
	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * @param errorCount
	 *            The errorCount to set.
	 */
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	/**
	 * @return Returns the warningCount.
	 */
	public int getWarningCount() {
		return warningCount;
	}

	/**
	 * @param warningCount
	 *            The warningCount to set.
	 */
	public void setWarningCount(int warningCount) {
		this.warningCount = warningCount;
	}

	/**
	 * @return Start time of cycle in milliseconds
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return Start time of cycle as a timestamp
	 */
	public Date getStartTimeTS() {
		return startTimeTS;
	}

	/**
	 * Set the start time, in milliseconds.
	 * 
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(long startTime) {
		// Values of zero or less are ignored, so the -1 default stays and the timestamp stays
		// null. This is how "not set" is represented.
		if (startTime > 0) {
			this.startTime = startTime;
			this.startTimeTS = new Date(startTime);
		}
	}

	/**
	 * @return End time of cycle in milliseconds
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @return End time of cycle as a timestamp
	 */
	public Date getEndTimeTS() {
		return endTimeTS;
	}

	/**
	 * Set the end time, in milliseconds.
	 * 
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(long endTime) {
		// As with the start time, a non-positive value leaves endTime at -1 and endTimeTS null.
		if (endTime > 0) {
			this.endTime = endTime;
			this.endTimeTS = new Date(endTime);
		}
	}

	/**
	 * @return true if the cycle is done.
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @return true if Test was ended by Data Service Manager.
	 */
	public boolean isEndedByDSM() {
		return endedByDSM;
	}

	/**
	 * @param end
	 *            Set whether the Test was ended by Data Service Manager.
	 */
	public void setEndedByDSM(boolean end) {
		endedByDSM = end;
	}

	/**
	 * @return true if ended by data service manager, false otherwise meaning
	 *         recordable.
	 */
	public boolean isRecordable() {
		return !isEndedByDSM();
	}

	private boolean isSubProcessExecuting() {
		return !execSubProcessStepStack.isEmpty();
	}

	/**
	 * Notify the cycle to keep the specified event.
	 * 
	 * @param te
	 */
	public synchronized void notifyEventFired(TestEvent te) {
		// The start time is taken from the first event that carries a timestamp, unless a positive
		// start time is already set. setStartTime ignores values of zero or less, so a zero
		// timestamp leaves it unset.
		if (this.startTime <= 0 && te.getTimestamp() != null) {
			setStartTime(te.getTimestamp().getTime());
		}

		switch (te.getEventId()) {
		case TestEvent.EVENT_NODEEXEC: // node executed
			// Node-executed events inside a subprocess do not advance the top-level step. Only the
			// outermost flow moves currentStep forward.
			if (!isSubProcessExecuting()) {
				switchSteps();
			}
			break;

		case TestEvent.EVENT_ERROR: // error
			errorCount++;
			break;
		case TestEvent.EVENT_SUBPROCESS: // subprocess started
			// The step that launched the subprocess is saved and currentStep is cleared. The
			// subprocess's events then reach no step until event 61 restores it.
			execSubProcessStepStack.push(currentStep);
			currentStep = null;
			break;
		case TestEvent.EVENT_WARNING: // warning
			warningCount++;
			break;
		case TestEvent.EVENT_DATA_SET_READ: // dataset acquired
			if (!isSubProcessExecuting()) {
				datasetEvents.add(te);
				if (datasetEvents.size() > MAX_SIZE) {
					// Trimming removes index 1, not 0, so the first event seen in the cycle is
					// kept and the oldest of the rest is dropped. With MAX_SIZE 32, the 33rd add
					// removes the second entry and the list stays at 32.
					datasetEvents.remove(1);
				}
				datasets.add(new CycleMessage(te.getShortDesc() + ": " + StrUtil.getMsgOnlyInEvent(te.getLongDesc()),
						"D", this));
				if (datasets.size() > MAX_SIZE) {
					// Same rule as datasetEvents: the first dataset message survives and the
					// second-oldest is dropped once the list passes MAX_SIZE.
					datasets.remove(1); // leave the first message
				}
			}
			// Dataset, companion and dataset-action events return here, so they are never
			// forwarded to currentStep directly. Dataset events reach a step later, through
			// switchSteps.
			return;
		case TestEvent.EVENT_COMPANION_EXECUTED: // companion
			if (!isSubProcessExecuting()) {
				companions.add(new CycleMessage(te.getShortDesc() + "`: " + te.getLongDesc(),
						"C", this));
			}
			return;
		case TestEvent.EVENT_LISTENER_CALLED: // dataset action
			// Unlike datasets and companions, actions are recorded even while a subprocess runs.
			// They are prefixed with the current stepIndex so they can be matched to a step.
			eventActions.add(new CycleMessage(
					String.valueOf(stepIndex) + "`: " + te.getShortDesc() + "`: " + te.getLongDesc(),
					"A", this));
			return;
		case TestEvent.EVENT_SUBPROCESS_ENDED: // subprocess ended
			// An unmatched "subprocess ended" event is ignored rather than popping an empty stack.
			if (!execSubProcessStepStack.isEmpty()) {
				currentStep = execSubProcessStepStack.pop();
			}
			break;
		case TestEvent.EVENT_AGGREGATE_START: // aggregate begin
			withinAggregateStep = true;
			break;
		case TestEvent.EVENT_AGGREGATE_ENDED: // aggregate step
			addAggregateStep(te);
			break;
		}

		// All other events, including errors, warnings and aggregate markers, are also passed to
		// the active step after the cycle-level bookkeeping.
		if (currentStep != null)
			currentStep.notifyEventFired(te);
	}

	/**
	 * set a quiet step message into the list.
	 * 
	 * @param text
	 *            message
	 */
	private void setQuietSteps(String text) {
		CycleMessage m = new CycleMessage(String.valueOf(stepIndex) + "`: " + text, "Q", this);
		quiteSteps.add(m);
	}

	/**
	 * Switch the steps over, removing transition and sorting out different
	 * kinds of categories.
	 */
	private synchronized void switchSteps() {
		// Closes the outgoing step using the name and end flag of the step that follows. A null
		// nextStep is reported as a null name and a non-end step.
		if (currentStep != null) {
			String quietText = currentStep.notifyStepDone(ts, nextStep == null ? null : nextStep.getStepName(),
					nextStep == null ? false : nextStep.isEndStep());

			// When an aggregate ended in this step, the aggregate entry is closed with the same
			// successor. The step's own quiet text is discarded, and aggregate mode ends.
			if (currentStep.isAggregateEndingStep()) {
				aggregateStep.notifyStepDone(ts, nextStep == null ? null : nextStep.getStepName(),
						nextStep == null ? false : nextStep.isEndStep());
				quietText = null;
				withinAggregateStep = false;
			}

			// Quiet text is recorded only outside an aggregate, so steps inside an aggregate add
			// no quiet-step messages.
			if (quietText != null && !withinAggregateStep) {
				setQuietSteps(quietText);
			}
		}

		this.currentStep = nextStep;
		// stepIndex counts every switch, including switches to a null step. It is the number
		// prefixed onto quiet-step and action messages.
		stepIndex++;

		if (currentStep != null) {
			// Dataset events buffered since the last switch are replayed into the new step, and
			// then the buffer is emptied. If the new step is null, they stay buffered for the next
			// one.
			for (TestEvent te : datasetEvents) {
				currentStep.notifyEventFired(te);
			}
			datasetEvents.clear();
		}

		// nextStep is consumed here. A second node-executed event without notifyNewStep in between
		// makes currentStep null.
		nextStep = null;

	}

	/**
	 * Create a object to collect step actions within an aggregation.
	 * 
	 * @param te
	 */
	private synchronized void addAggregateStep(TestEvent te) {
		// Without an active step there is no uid to derive from, so the aggregate event is
		// dropped.
		if (currentStep != null) {
			try {
				aggregateStep = new NodeExecHistory(ts, ts.getCurrentNode());
				aggregateStep.setStepName(te.getShortDesc());
				// The aggregate uid is the parent step uid followed by "-" and the aggregate name,
				// for example "uid7-Login".
				aggregateStep.setStepUid(currentStep.getStepUid() + "-" + aggregateStep.getStepName());
				aggregateStep.setQuiet(false);
				aggregateStep.setStartTime(te.getTimestamp().getTime());
				// The event's long description carries the response time in milliseconds. Text
				// that does not parse gives 0.
				aggregateStep.setResponseTimeMillis(StrUtil.safeIntValue(te.getLongDesc(), 0));
				currentStep.setAggregateEndingStep(true);
			} catch (Exception e) {
				LOGGER.warn("Could not create NodeExecHistory for aggregate step: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Notify the cycle that a new step has started executing.
	 * 
	 * @param node
	 *            TestNode
	 */
	public synchronized void notifyNewStep(TestNode node) {
		// The name and end flag are kept apart from nextStep, so notifyModelDone can still judge
		// the end state if the NodeExecHistory below fails to build.
		lastStepName = node.getName();
		lastStepIsEnd = node.isEndNode();
		try {
			nextStep = new NodeExecHistory(ts, node);
			// The circular buffer holds at most MAX_SIZE steps and drops the oldest when full.
			stepHistory.add(nextStep);
		} catch (Exception e) {
			LOGGER.warn("Could not create NodeExecHistory: " + e.getMessage(), e);
		}
	}

	public synchronized void notifyPropUsed(String sKey, Object o) {
		if (currentStep != null)
			currentStep.notifyPropUsed(sKey, o);
	}

	public synchronized void notifyPropSet(String sKey, Object vValue) {
		if (currentStep != null)
			currentStep.notifyPropSet(sKey, vValue);
	}

	public synchronized void notifyStepDone(String nextStepToExec) {
	}

	public synchronized void notifyModelDone() {
		// Idempotent: once done, a later call neither moves the end time nor recomputes the end
		// state.
		if (done)
			return;

		setEndTime(System.currentTimeMillis());

		if (currentStep != null) {
			String quietText = currentStep.notifyStepDone(ts, lastStepName, lastStepIsEnd);
			if (quietText != null && !withinAggregateStep) {
				setQuietSteps(quietText);
			}
			// With an active step, its own end state wins. Otherwise the state is derived from the
			// last step's name and end flag.
			endState = currentStep.getEndState();
		} else {
			endState = evaluateStepEndState(lastStepName, lastStepIsEnd);
		}

		nextStep = null;
		currentStep = null;
		done = true;
	}

	/**
	 * Look for the well known endpoints &quot;fail&quot; and &quot;abort&quot;
	 * and set appropriately.
	 * 
	 * @param stepName
	 * @param endStep
	 * @return an <code>int</code> value
	 */
	public static int evaluateStepEndState(String stepName, boolean endStep) {
		// Only an end step named exactly "fail" or "abort" (case-sensitive) changes the result.
		// Anything else, including null, counts as ENDED.
		if (endStep) {
			if ("fail".equals(stepName))
				return FAILED;

			if ("abort".equals(stepName))
				return ABORT;
		}

		return ENDED;
	}

	/**
	 * Read the history details from an XML element.
	 * 
	 * @param e
	 *            the element to read from
	 * @param readDataSetAccess
	 *            whether or not we should read the datasets messages in the element.
	 */
	private void readXML(Element e, boolean readDataSetAccess) {
		this.endState = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, ENDED_TAG), 0);
		this.modelUnique = XMLUtils.findChildGetItsText(e, MODELUNIQUE_TAG);
		this.execUnique = XMLUtils.findChildGetItsText(e, CYCLEUNIQUE_TAG);
		this.stagingUnique = XMLUtils.findChildGetItsText(e, STAGINGUNIQUE_TAG);
		this.run = XMLUtils.findChildGetItsText(e, RUN_TAG);
		this.simName = XMLUtils.findChildGetItsText(e, SIM_TAG);
		this.instance = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, INSTANCE_TAG), -1);
		this.cycle = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, CYCLE_TAG), -1);
		this.config = XMLUtils.findChildGetItsText(e, CONFIG_TAG);
		this.warningCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "WarningCount"), 0);
		this.errorCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, "ErrorCount"), 0);
		setStartTime(StrUtil.safeLongValue(XMLUtils.findChildGetItsText(e, START_TAG), -1));
		setEndTime(StrUtil.safeLongValue(XMLUtils.findChildGetItsText(e, END_TAG), -1));
		// Done is inferred from a positive end time. The DONE state itself is not read from XML.
		if (this.getEndTime() > 0) {
			this.done = true;
		}

		this.endedByDSM = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, END_DSM_TAG), false);

		Element workflowEl = XMLUtils.findChildElement(e, WORKFLOW_TAG);
		// Any step history already held is discarded before reading. The buffer keeps at most
		// MAX_SIZE entries, so a longer workflow keeps only the last ones read.
		stepHistory.clear();
		if (workflowEl != null) {
			List<Element> nodeHistory = XMLUtils.getChildNodeList(workflowEl, "StepExecHistory", true);
			// steps are written newest first, so reverse them to add the oldest first
			Collections.reverse(nodeHistory);
			for (Element nodeEl : nodeHistory) {
				NodeExecHistory neh = new NodeExecHistory(nodeEl);
				stepHistory.add(neh);
			}
		}
		Element dse = XMLUtils.findChildElement(e, DATASETS_TAG);
		// Datasets are read only on request. Companions, quiet steps and actions are always read
		// when present.
		if (dse != null && readDataSetAccess) {
			CycleMessage.readAllMessages(dse, this.datasets);
			for (CycleMessage m : this.datasets) {
				// Each message read is re-pointed at this cycle so the mappedBy "cycle" relation
				// holds when persisted.
				m.setCycle(this);
			}
		}
		Element ce = XMLUtils.findChildElement(e, COMPANIONS_TAG);
		if (ce != null) {
			CycleMessage.readAllMessages(ce, this.companions);
			for (CycleMessage m : this.companions) {
				m.setCycle(this);
			}
		}
		Element cq = XMLUtils.findChildElement(e, QUIET_STEPS_TAG);
		if (cq != null) {
			CycleMessage.readAllMessages(cq, this.quiteSteps);
			for (CycleMessage m : this.quiteSteps) {
				m.setCycle(this);
			}
		}

		Element ca = XMLUtils.findChildElement(e, EVENT_ACTIONS_TAG);
		if (ca != null) {
			CycleMessage.readAllMessages(ca, this.eventActions);
			for (CycleMessage m : this.eventActions) {
				m.setCycle(this);
			}
		}
	}

	/**
	 * Dump out cycle history as JSON, excluding datasets messages
	 * 
	 * @param jo
	 *            JSONObject to add attributes to
	 */
	public void exportAsJson(JSONObject jo) throws JSONException {
		exportAsJson(jo, false);
	}

	/**
	 * Stream out XML opening tag for history.
	 * 
	 * @param w
	 *            stream to write to
	 */
	public void exportAsXML(PrintWriter w) {
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put(CYCLEUNIQUE_TAG, execUnique);
		attrs.put(ENDED_TAG, Integer.toString(endState));
		attrs.put(MODELUNIQUE_TAG, modelUnique);
		attrs.put(RUN_TAG, run);
		attrs.put(SIM_TAG, simName);
		attrs.put(INSTANCE_TAG, Integer.toString(instance));
		attrs.put(CYCLE_TAG, Integer.toString(cycle));
		attrs.put("WarningCount", Integer.toString(warningCount));
		attrs.put("ErrorCount", Integer.toString(errorCount));
		// Unset times (-1) are left out of the attributes entirely rather than written as -1.
		if (startTime > 0) {
			attrs.put(START_TAG, Long.toString(startTime));
			attrs.put(START_TS_TAG, new Date(startTime).toString());
		}
		if (endTime > 0) {
			attrs.put(END_TAG, Long.toString(endTime));
			attrs.put(END_TS_TAG, new Date(endTime).toString());
		}
		attrs.put(CONFIG_TAG, config);
		attrs.put(STAGINGUNIQUE_TAG, stagingUnique);

		// Only the opening tag is written here. The caller must finish with exportAsXMLClose.
		XMLUtils.streamOpenTag(w, CYCLEHISTORY_TAG, attrs);

		// all datasets, companions, quiet steps and event actions messages
		Collection<CycleMessage> m = getDatasets();
		for (CycleMessage msg : m) {
			msg.exportAsXML(w);
		}

		for (CycleMessage msg : this.companions) {
			msg.exportAsXML(w);
		}

		for (CycleMessage msg : this.quiteSteps) {
			msg.exportAsXML(w);
		}

		for (CycleMessage msg : this.eventActions) {
			msg.exportAsXML(w);
		}

	}

	/**
	 * Dump out cycle history as JSON, including companions messages.
	 * 
	 * @param attrs
	 *            JSONObject to add attributes to
	 */
	public void exportAsJson(JSONObject attrs, boolean exportMessages) throws JSONException {
		attrs.put(CYCLEUNIQUE_TAG, execUnique);
		attrs.put(ENDED_TAG, Integer.toString(endState));
		attrs.put(MODELUNIQUE_TAG, modelUnique);
		attrs.put(RUN_TAG, run);
		attrs.put(SIM_TAG, simName);
		attrs.put(INSTANCE_TAG, Integer.toString(instance));
		attrs.put(CYCLE_TAG, Integer.toString(cycle));
		attrs.put("WarningCount", Integer.toString(warningCount));
		attrs.put("ErrorCount", Integer.toString(errorCount));
		if (startTime > 0) {
			attrs.put(START_TAG, Long.toString(startTime));
			attrs.put(START_TS_TAG, new Date(startTime).toString());
		}
		if (endTime > 0) {
			attrs.put(END_TAG, Long.toString(endTime));
			attrs.put(END_TS_TAG, new Date(endTime).toString());
		}
		attrs.put(CONFIG_TAG, config);
		attrs.put(STAGINGUNIQUE_TAG, stagingUnique);

		if (this.companions.size() > 0) {
			JSONArray preCompJa = new JSONArray();
			JSONArray postCompJa = new JSONArray();

			for (CycleMessage msg : this.companions) {
				JSONObject compJo = new JSONObject();
				String tag = msg.exportCompanionAsJson(compJo);
				// Companions whose export tag is neither PreCompanion nor PostCompanion are left
				// out of the JSON.
				if (tag.equals("PreCompanion")) {
					preCompJa.put(compJo);
				} else if (tag.equals("PostCompanion")) {
					postCompJa.put(compJo);
				}
			}

			// put the array object in the outer one
			if (preCompJa.length() > 0) {
				attrs.put("PreCompanion", preCompJa);
			}

			if (postCompJa.length() > 0) {
				attrs.put("PostCompanion", postCompJa);
			}

		}

	}

	/**
	 * Stream out XML closing tag for history.
	 * 
	 * @param w
	 *            stream to write to
	 */
	public void exportAsXMLClose(java.io.PrintWriter w) {
		XMLUtils.streamCloseTag(w, CYCLEHISTORY_TAG);
		w.println();

	}

	/**
	 * @return list of step histories as a Buffer
	 */
	public Buffer getStepHistories() {
		return stepHistory;
	}

	/**
	 * Retrieve the name of the active or default configuration
	 * 
	 * @return name of configuration
	 */
	private String findConfig() {

		TestCase tc = ts.getTestCase();
		// A single space, not empty, is the fallback, and CONFIG is a non-nullable column.
		String config = " ";

		if (tc != null && tc.getRealTimeConfig() != null) {
			Configuration c = tc.getRealTimeConfig();
			config = c.getName();
		}
		return config;
	}

	/**
	 * Export this HistoryInfo to XML.
	 * 
	 * @param header
	 *            Whether to put the XML header in place
	 * @param nodeHistoryToo
	 *            Whether to dump the NodeExecHistory info too
	 */
	public String toXML(boolean header, boolean nodeHistoryToo) {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
		PrintWriter pw = bw.getPW();
		if (header)
			XMLUtils.streamXMLHeader(pw);
		writeXML(pw, nodeHistoryToo);
		return XMLUtils.formatAsXMLIfItLooksLikeXML(bw.close());
	}

	/**
	 * Write this HistoryInfo as XML.
	 * 
	 * @param pw
	 *            PrintWriter to write to
	 * @param nodeHistoryToo
	 *            Whether to dump the NodeExecHistory info too
	 */
	public void writeXML(PrintWriter pw, boolean nodeHistoryToo) {
		XMLUtils.streamOpenTag(pw, CYCLEHISTORY_TAG);
		XMLUtils.streamTagAndChild(pw, ENDED_TAG, String.valueOf(endState));
		XMLUtils.streamTagAndChild(pw, MODELUNIQUE_TAG, modelUnique);
		XMLUtils.streamTagAndChild(pw, CYCLEUNIQUE_TAG, execUnique);
		XMLUtils.streamTagAndChild(pw, STAGINGUNIQUE_TAG, stagingUnique);
		XMLUtils.streamTagAndChild(pw, RUN_TAG, run);
		XMLUtils.streamTagAndChild(pw, SIM_TAG, simName);
		XMLUtils.streamTagAndChild(pw, INSTANCE_TAG, String.valueOf(instance));
		XMLUtils.streamTagAndChild(pw, CYCLE_TAG, String.valueOf(cycle));
		XMLUtils.streamTagAndChild(pw, "WarningCount", String.valueOf(warningCount));
		XMLUtils.streamTagAndChild(pw, "ErrorCount", String.valueOf(errorCount));
		XMLUtils.streamTagAndChild(pw, CONFIG_TAG, config);
		XMLUtils.streamOpenTag(pw, DATASETS_TAG);
		CycleMessage.writeAllMessages(pw, datasets);
		XMLUtils.streamCloseTag(pw, DATASETS_TAG);
		XMLUtils.streamOpenTag(pw, COMPANIONS_TAG);
		CycleMessage.writeAllMessages(pw, companions);
		XMLUtils.streamCloseTag(pw, COMPANIONS_TAG);
		XMLUtils.streamOpenTag(pw, QUIET_STEPS_TAG);
		CycleMessage.writeAllMessages(pw, this.quiteSteps);
		XMLUtils.streamCloseTag(pw, QUIET_STEPS_TAG);
		XMLUtils.streamOpenTag(pw, EVENT_ACTIONS_TAG);
		CycleMessage.writeAllMessages(pw, this.eventActions);
		XMLUtils.streamCloseTag(pw, EVENT_ACTIONS_TAG);
		// Unlike exportAsXML, times are always written, so an unset time appears as -1 and its
		// formatted form is the instant one millisecond before the epoch.
		XMLUtils.streamTagAndChild(pw, START_TAG, String.valueOf(this.startTime));
		XMLUtils.streamTagAndChild(pw, START_TS_TAG, localDateFormatterRef.get().format(new Date(this.startTime)));
		XMLUtils.streamTagAndChild(pw, END_TAG, String.valueOf(this.endTime));
		XMLUtils.streamTagAndChild(pw, END_TS_TAG, localDateFormatterRef.get().format(new Date(this.endTime)));
		XMLUtils.streamTagAndChild(pw, END_DSM_TAG, String.valueOf(this.endedByDSM));

		if (nodeHistoryToo) {
			XMLUtils.streamOpenTag(pw, WORKFLOW_TAG);
			// the buffer holds the oldest first, so reverse it to write the
			// newest first.
			List<NodeExecHistory> oldestLast = new ArrayList<>(stepHistory);
			Collections.reverse(oldestLast);
			for (NodeExecHistory neh : oldestLast) {
				neh.writeXML(pw);
			}
			XMLUtils.streamCloseTag(pw, WORKFLOW_TAG);
		}

		XMLUtils.streamCloseTag(pw, CYCLEHISTORY_TAG);
	}

	@PrePersist
	private void prePersist() {
		// Trims to the column lengths so the insert does not exceed them: 255 for run and simName,
		// 2048 for config.
		this.run = JpaUtil.MakeSafeLength(this.run, 255);
		this.simName = JpaUtil.MakeSafeLength(this.simName, 255);
		this.config = JpaUtil.MakeSafeLength(this.config, 2048);
	}

	@PreRemove
	private void preRemove() {
		// Empties the private-owned lists before the row is removed.
		getDatasets().clear();
		getCompanions().clear();
		getQuiteSteps().clear();
	}

	@Override
	public String toString() {
		return toXML(false, true);
	}

}
