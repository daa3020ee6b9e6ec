/*
 * Imports execution-history reports from a SAX stream into the report database through JPA. It
 * builds suite, test run, cycle, step, message, metric, event, property and HTTP statistics
 * entities as their elements open and close. startElement and endElement dispatch on the element
 * name to paired handlers, which share the cur* fields as a cursor into the nesting, while
 * characters collects text that end handlers take through getCurrentText. startDocument opens a
 * transaction, each finished cycle commits and reopens it, and endDocument commits, then deletes
 * perf summary rows for every imported test and suite id.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.utils.JpaUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXImportHandler extends SAXBaseHandler {
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.report.utils.SAXImportHandler");

	/**
	 * Id of the first suite or test created in this document, with importedType set to "suite" or
	 * "testcase" at the same moment; later entities leave both unchanged.
	 */
	private String importedId;
	private String importedType;

	/**
	 * Ids created so far in this document, without repeats. A start element whose id is already
	 * listed is treated as an update, and endDocument clears perf summaries for each id.
	 */
	private List<String> importedTests = new ArrayList<String>();
	private List<String> importedSuites = new ArrayList<String>();
	/**
	 * Entity of the element currently open at each nesting level, or null outside it; inner
	 * handlers read the outer ones to link children, e.g. a cycle takes curTest's run id.
	 */
	private SuiteExecHistory curSuite;
	private TestRunHistory curTest;
	private CycleExecHistory curCycle;
	private NodeExecHistory curStep;
	private MetricHistoryStart curMetric;
	private EventInfo curEvent;
	private PropertyInfo curProp;
	private Message curMsg;
	/**
	 * cycleCount counts cycles in the open test and is reset by handleEndTest; stepCount counts
	 * persisted steps in the open cycle and is reset by handleEndCycle.
	 */
	private int cycleCount;
	private int stepCount;
	private int testCount;
	/**
	 * True while a RunHistory whose id was imported earlier in this document is open; it lets
	 * handleEndTest skip the cycle check.
	 */
	private boolean updatingTest = false;
	private boolean updatingSuite = false;
	/**
	 * Set by a StepExecHistory with Ignore="true"; while set, startElement drops everything and
	 * endElement only watches for the closing StepExecHistory.
	 */
	private boolean stepShouldIgnore = false;
	/**
	 * Holds character data until an end handler consumes it, so whitespace between elements is
	 * collected too and removed by the trim in getCurrentText.
	 */
	private StringBuffer curText = new StringBuffer();

	/**
	 * Obtained in startDocument and set back to null in endDocument; every handler and both catch
	 * blocks assume it is set.
	 */
	private EntityManager em;

	public SAXImportHandler() {
	}

	public String getImportedId() {
		return importedId;
	}

	public String getImportedType() {
		return importedType;
	}

	/**
	 * Recoverable parse errors and warnings are only logged, so parsing goes on; fatalError also
	 * hands the error to the base handler.
	 */
	public void error(SAXParseException e) throws SAXException {
		log.error(e);
	}

	public void fatalError(SAXParseException e) throws SAXException {
		log.fatal(e);
		super.fatalError(e);
	}

	public void warning(SAXParseException e) throws SAXException {
		log.warn(e);
	}

	/**
	 * A null value raises NumberFormatException with a localized message; a malformed one is
	 * logged between arrows and rethrown, e.g. " 12" fails because Integer.parseInt does not trim.
	 */
	private int parseInteger(String s) {
		if (s == null) {
			throw new NumberFormatException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.0", new String[0]));
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			log.error("error parsing int from: -->" + s + "<--");
			throw nfe;
		}
	}

	/**
	 * Same contract as parseInteger, for long values such as the "time" attributes.
	 */
	private long parseLong(String s) {
		if (s == null) {
			throw new NumberFormatException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.1", new String[0]));
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException nfe) {
			log.error("error parsing long from: -->" + s + "<--");
			throw nfe;
		}
	}

	/**
	 * Logs every attribute at debug level; the event and property handlers call it when a number
	 * fails to parse, just before rethrowing.
	 */
	private void dumpAttributes(Attributes attr) throws SAXException {
		int len = attr.getLength();
		log.debug("====== dumping " + len + " attributes ======");
		for (int i = 0; i < len; i++) {
			String qname = attr.getQName(i);
			String type = attr.getType(i);
			String value = attr.getValue(i);
			log.debug("attr " + i + " qname: " + qname + " value: -->" + value + "<-- type: " + type);
		}
		log.debug("======  ======");
	}

	/**
	 * Metric values and alerts attach to this id: the open test's run id wins over the open
	 * suite's staging id, and it is null when neither is open.
	 */
	private String getStagingId() {
		if (curTest != null) {
			return curTest.getRunUniqueId();
		} else if (curSuite != null) {
			return curSuite.getStagingUniqueId();
		} else {
			return null;
		}
	}

	/**
	 * Returns the trimmed text and empties the buffer so the next element starts fresh, e.g. "\n
	 * hello \n" gives "hello".
	 */
	private String getCurrentText() {
		String txt = null;
		if (curText != null) {
			txt = curText.toString().trim();
			curText.setLength(0);
		}
		return txt;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Inside an ignored step, nested start elements are dropped and no listener is told of
		// them.
		if (stepShouldIgnore)
			return;
		// Listeners hear of the start before the handler runs, so they are notified even when the
		// handler then fails.
		notifyStartListeners(uri, localName, qName);
		try {
			// Names are compared without regard to case; an unknown name raises a SAXException,
			// which aborts the import.
			if (qName.equalsIgnoreCase("iTKOReportList")) {
				handleStartReportList();
			} else if (qName.equalsIgnoreCase("iTKOReport")) {
				handleStartReport();
			} else if (qName.equalsIgnoreCase("SuiteHistory")) {
				handleStartSuite(attributes);
			} else if (qName.equalsIgnoreCase("SuiteXML")) {
				handleStartSuiteXml();
			} else if (qName.equalsIgnoreCase("RunHistory")) {
				handleStartTest(attributes);
			} else if (qName.equalsIgnoreCase("TestCaseXML")) {
				handleStartTestCaseXml();
			} else if (qName.equalsIgnoreCase("StagingDocumentXML")) {
				handleStartStagingDocumentXml();
			} else if (qName.equalsIgnoreCase("CycleHistory")) {
				handleStartCycle(attributes);
			} else if (qName.equalsIgnoreCase("StepExecHistory")) {
				handleStartStep(attributes);
			} else if (qName.equalsIgnoreCase("Request")) {
				handleStartStepRequest(attributes);
			} else if (qName.equalsIgnoreCase("Response")) {
				handleStartStepResponse(attributes);
			} else if (qName.equalsIgnoreCase("AssertFired")) {
				handleStartAssert(attributes);
			} else if (qName.equalsIgnoreCase("Msg")) {
				handleStartMessage(attributes);
			} else if (qName.equalsIgnoreCase("MetricStart")) {
				handleStartMetric(attributes);
			} else if (qName.equalsIgnoreCase("Details")) {
				handleStartMetricDetails(attributes);
			} else if (qName.equalsIgnoreCase("MetricValue")) {
				handleStartMetricValue(attributes);
			} else if (qName.equalsIgnoreCase("MetricAlert")) {
				handleStartMetricAlert(attributes);
			} else if (qName.equalsIgnoreCase("Event")) {
				handleStartEvent(attributes);
			} else if (qName.equalsIgnoreCase("Prop")) {
				handleStartProperty(attributes);
			} else if (qName.equalsIgnoreCase("HTTP_PERF")) {
				handleStartHttpStats(attributes);
			} else if (qName.equalsIgnoreCase("AuditXML") || qName.equalsIgnoreCase("AuditXML")) {
				handleStartAuditXml();
			} else {
				throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.2", new String[] { qName }));
			}
		} catch (Throwable t) {
			// Any Throwable, runtime ones included, rolls back the open transaction, discarding
			// what was persisted since the last cycle commit; cycles committed earlier stay. Only
			// the message is carried into the SAXException.
			log.error("error in startElement: " + qName, t);
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			throw new SAXException(t.getMessage());
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Only the closing StepExecHistory is acted on here, which clears the ignore flag; end
		// listeners are not notified for ignored elements.
		if (stepShouldIgnore) {
			if (qName.equalsIgnoreCase("StepExecHistory")) {
				handleEndStep();
			}
			return;
		}
		try {
			if (qName.equalsIgnoreCase("iTKOReportList")) {
				handleEndReportList();
			} else if (qName.equalsIgnoreCase("iTKOReport")) {
				handleEndReport();
			} else if (qName.equalsIgnoreCase("SuiteHistory")) {
				handleEndSuite();
			} else if (qName.equalsIgnoreCase("SuiteXML")) {
				handleSuiteXml();
			} else if (qName.equalsIgnoreCase("TestCaseXML")) {
				handleTestCaseXml();
			} else if (qName.equalsIgnoreCase("StagingDocumentXML")) {
				handleStagingDocumentXml();
			} else if (qName.equalsIgnoreCase("RunHistory")) {
				handleEndTest();
			} else if (qName.equalsIgnoreCase("CycleHistory")) {
				handleEndCycle();
			} else if (qName.equalsIgnoreCase("StepExecHistory")) {
				handleEndStep();
			} else if (qName.equalsIgnoreCase("Request")) {
				handleEndStepRequest();
			} else if (qName.equalsIgnoreCase("Response")) {
				handleEndStepResponse();
			} else if (qName.equalsIgnoreCase("AssertFired")) {
				handleEndAssert();
			} else if (qName.equalsIgnoreCase("Msg")) {
				handleEndMessage();
			} else if (qName.equalsIgnoreCase("MetricStart")) {
				handleEndMetric();
			} else if (qName.equalsIgnoreCase("Details")) {
				handleEndMetricDetails();
			} else if (qName.equalsIgnoreCase("MetricValue")) {
				handleEndMetricValue();
			} else if (qName.equalsIgnoreCase("MetricAlert")) {
				handleEndMetricAlert();
			} else if (qName.equalsIgnoreCase("Event")) {
				handleEndEvent();
			} else if (qName.equalsIgnoreCase("Prop")) {
				handleEndProperty();
			} else if (qName.equalsIgnoreCase("HTTP_PERF")) {
				handleEndHttpStats();
			} else if (qName.equalsIgnoreCase("AuditXML") || qName.equalsIgnoreCase("AuditXML")) {
				handleAuditXml();
			} else {
				throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.2", new String[] { qName }));
			}
		} catch (Throwable t) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			log.error("error in endElement: " + qName, t);
			throw new SAXException(t.getMessage());
		}
		// End listeners are notified only after the handler succeeded, unlike start listeners.
		notifyEndListeners(uri, localName, qName);
	}

	public void startDocument() throws SAXException {
		this.em = JpaUtil.getReportUtil().getEm();
		// AUTO flush lets queries run within the transaction see entities persisted but not yet
		// flushed.
		em.setFlushMode(FlushModeType.AUTO);
		beginTransaction();
	}

	public void endDocument() throws SAXException {
		// Commits the entities persisted after the last cycle commit before the cleanup
		// transaction starts.
		commitTransaction();

		try {
			// delete the perf summary rows of every imported test and suite
			beginTransaction();

			// Tests come first, then suites; both lists hold each id once because the start
			// handlers check them before adding.
			List<String> all = new ArrayList<String>();
			all.addAll(this.importedTests);
			all.addAll(this.importedSuites);

			for (String id : all) {
				// Native SQL with positional parameter 1, run once per imported id inside the
				// single cleanup transaction.
				Query q = em.createNativeQuery("DELETE FROM HST_PERF_SUMMARY WHERE STAGING_UNIQUE = ?");
				q.setParameter(1, id);
				int rowsDeleted = q.executeUpdate();
				log.debug("deleted " + rowsDeleted + " rows from hst_perf_summary for id: " + id);
			}
		} finally {
			// The finally block still calls commitTransaction when a delete throws, before the
			// exception propagates.
			commitTransaction();
		}

		// After this the handler has no entity manager, so parsing another document requires
		// startDocument to run again.
		em.clear();
		em = null;
	}

	/**
	 * Logs instead of throwing when the manager or transaction is null; under JPA, begin on an
	 * already active transaction throws, so callers commit first.
	 */
	private void beginTransaction() {
		if (em != null) {
			EntityTransaction trans = em.getTransaction();
			if (trans != null) {
				trans.begin();
			} else {
				log.warn("unable to begin null transaction");
			}
		} else {
			log.warn("unable to begin transaction with null entityManager");
		}
	}

	/**
	 * Commits only an active transaction, e.g. one not already rolled back by a handler failure;
	 * otherwise it just logs a warning.
	 */
	private void commitTransaction() {
		if (em != null) {
			EntityTransaction trans = em.getTransaction();
			if (trans != null) {
				if (trans.isActive()) {
					trans.commit();
					// Clearing after each commit detaches everything. Entities that stay
					// referenced, such as curTest, are detached afterwards, so handleEndCycle
					// merges them back into the next transaction.
					em.clear();
				} else {
					log.warn("unable to commit inActive transaction");
				}
			} else {
				log.warn("unable to commit null transaction");
			}
		} else {
			log.warn("unable to commit transaction with null entityManager");
		}
	}

	/**
	 * A parser may deliver one text node in several calls, so chunks are appended rather than
	 * replacing the buffer.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		curText.append(ch, start, length);
	}

	/**
	 * Resets only the cursors; the counters and the imported id lists survive, so an id seen in an
	 * earlier report of the same list still counts as an update.
	 */
	private void init() {
		curSuite = null;
		curTest = null;
		curCycle = null;
		curStep = null;
		curMetric = null;
		curEvent = null;
		curProp = null;
		curMsg = null;
	}

	// ==================================================
	// =================== handlers =====================
	// ==================================================

	private void handleStartReportList() {
		// Report list and report boundaries all reset the cursors, so no open entity carries over
		// from one report to the next.
		init();
	}

	private void handleEndReportList() {
		init();
	}

	private void handleStartReport() {
		init();
	}

	private void handleEndReport() {
		init();
	}

	private void handleStartSuite(Attributes attr) throws SAXException {
		String suiteId = attr.getValue("SuiteRunId");

		// Looks up an existing suite by SuiteRunId before deciding between update and insert.
		SuiteExecHistory seh = em.find(SuiteExecHistory.class, suiteId);

		// An id already created earlier in this document: times, counts and the done flag are
		// copied from the new attributes onto the stored row, and curSuite is left as it was.
		if (importedSuites.contains(suiteId)) {
			// we are updating
			SuiteExecHistory tmp = new SuiteExecHistory(attr);
			this.updatingSuite = true;
			seh.setEndTime(tmp.getEndTime());
			seh.setStartTime(tmp.getStartTime());
			seh.setAbortCount(tmp.getAbortCount());
			seh.setErrorCount(tmp.getErrorCount());
			seh.setFailedCount(tmp.getFailedCount());
			seh.setPassingCount(tmp.getPassingCount());
			seh.setWarningCount(tmp.getWarningCount());
			seh.setDone(tmp.isDone());
			em.persist(seh);
		} else {
			// A new id that already exists in the database rejects the import, so a report cannot
			// be loaded twice.
			if (seh != null) {
				throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.3", new String[0]));
			}
			updatingSuite = false;
			curSuite = new SuiteExecHistory(attr);
			if (importedId == null) {
				importedId = suiteId;
				importedType = "suite";
			}
			importedSuites.add(suiteId);
			em.persist(curSuite);
		}
	}

	private void handleEndSuite() throws SAXException {
		testCount = 0;
		updatingSuite = false;
		curSuite = null;
	}

	private void handleStartSuiteXml() throws SAXException {

	}

	private void handleStartAuditXml() throws SAXException {

	}

	private void handleSuiteXml() throws SAXException {
		// Only a suite opened as new in this document receives the XML text.
		if (curSuite != null) {
			curSuite.setSuiteXml(getCurrentText());
			em.persist(curSuite);
		}
	}

	private void handleStartTest(Attributes attr) throws SAXException {
		String testId = attr.getValue("RunUniqueId");
		
		// Mirrors handleStartSuite for test runs keyed by RunUniqueId; only new tests raise
		// testCount.
		TestRunHistory trh = em.find(TestRunHistory.class, testId);
		
		if (importedTests.contains(testId)) {
			// we are updating
			TestRunHistory tmp = new TestRunHistory(attr);
			this.updatingTest = true;
			trh.setEndTime(tmp.getEndTime());
			trh.setStartTime(tmp.getStartTime());
			trh.setAbortCount(tmp.getAbortCount());
			trh.setErrorCount(tmp.getErrorCount());
			trh.setFailedCount(tmp.getFailedCount());
			trh.setPassingCount(tmp.getPassingCount());
			trh.setWarningCount(tmp.getWarningCount());
			trh.setDone(tmp.isDone());
			em.persist(trh);
		} else {
			if (trh != null) {
				throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.5", new String[0]));
			}
			updatingTest = false;
			curTest = new TestRunHistory(attr);
			if (importedId == null) {
				importedId = testId;
				importedType = "testcase";
			}
			importedTests.add(testId);
			em.persist(curTest);
			testCount++;
		}
	}

	private void handleStartTestCaseXml() throws SAXException {

	}

	private void handleTestCaseXml() throws SAXException {
		if (curTest != null) {
			curTest.setTestCaseXml(getCurrentText());
			em.persist(curTest);
		}
	}

	private void handleAuditXml() throws SAXException {
		// An open test takes the audit XML before the suite, the same precedence as getStagingId.
		if (curTest != null) {
			curTest.setAuditXml(getCurrentText());
			em.persist(curTest);
		} else if (curSuite != null) {
			curSuite.setAuditXml(getCurrentText());
			em.persist(curSuite);
		}

	}
	
	private void handleStartStagingDocumentXml() throws SAXException {

	}

	private void handleStagingDocumentXml() throws SAXException {
		if (curTest != null) {
			curTest.setStagingDocumentXml(getCurrentText());
			em.persist(curTest);
		}
	}

	private void handleEndTest() throws SAXException {
		// A new test with no cycles rejects the import, e.g. a RunHistory with no CycleHistory
		// child leaves cycleCount at 0; updated tests skip this check.
		if (!updatingTest && cycleCount <= 0) {
			throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.6", new String[0]));
		}
		cycleCount = 0;
		updatingTest = false;
		curTest = null;
	}

	private void handleStartCycle(Attributes attr) throws SAXException {
		// A cycle id already in the database rejects the import; the cycle must sit inside an open
		// test, whose run id it stores.
		CycleExecHistory ceh = em.find(CycleExecHistory.class, attr.getValue("CycleUniqueId"));

		if (ceh != null) {
			throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.7", new String[0]));
		}

		curCycle = new CycleExecHistory(attr);
		curCycle.setStagingUnique(curTest.getRunUniqueId());
		em.persist(curCycle);
		cycleCount++;
	}

	private void handleEndCycle() throws SAXException {
		// Ignored steps are not counted, so a cycle whose two steps both carry Ignore="true"
		// leaves stepCount at 0 and is rejected.
		if (stepCount <= 0) {
			throw new SAXException(ModuleCore.resources.get("autogen.history.SAXImportHandler.str.8", new String[0]));
		}
		stepCount = 0;
		curCycle = null;
		
		//Flush changes to the database after one cycle
		commitTransaction();
		beginTransaction();
		if (curTest != null) {
			curTest = em.merge(curTest);
		}
		if (curSuite != null) {
			curSuite = em.merge(curSuite);
		}
	}

	private void handleStartStep(Attributes attr) throws SAXException {
		String ignore = attr.getValue("Ignore");
		if (ignore != null) {
			// Boolean.valueOf gives true only for "true" in any case, so a value such as "yes"
			// means the step is imported.
			stepShouldIgnore = Boolean.valueOf(ignore).booleanValue();
			if (stepShouldIgnore) {
				return;
			}
		} else {
			stepShouldIgnore = false;
		}
		// The step stays unsaved while open; Request, Response, AssertFired and HTTP_PERF children
		// fill its fields before handleEndStep persists it.
		curStep = new NodeExecHistory(attr);
		curStep.setCycleUniqueId(curCycle.getExecUnique());
		curStep.setTestRunId(curTest.getRunUniqueId());
	}

	private void handleEndStep() throws SAXException {
		// An ignored step only clears the flag; nothing is persisted or counted.
		if (stepShouldIgnore) {
			stepShouldIgnore = false;
			return;
		}
		em.persist(curStep);
		stepCount++;
		curStep = null;
	}

	private void handleStartMessage(Attributes attr) throws SAXException {
		String type = attr.getValue("Type");
		// The time attribute is required; parseLong throws when it is missing.
		long ts = parseLong(attr.getValue("time"));

		// The innermost open element owns the message: step first, then cycle, then suite. Suite
		// messages carry no test run id, and outside all three curMsg stays null.
		if (curStep != null) {
			StepMessage m = new StepMessage(null, type, curStep);
			m.setTestRunId(curTest.getRunUniqueId());
			m.setTimeStamp(ts);
			curMsg = m;
		} else if (curCycle != null) {
			CycleMessage m = new CycleMessage(null, type, curCycle);
			m.setTestRunId(curTest.getRunUniqueId());
			m.setTimeStamp(ts);
			curMsg = m;
		} else if (curSuite != null) {
			SuiteMessage m = new SuiteMessage(null, type, curSuite);
			m.setTimeStamp(ts);
			curMsg = m;
		}
	}

	private void handleEndMessage() throws SAXException {
		// The message body is the trimmed text of the Msg element, saved when the element closes.
		curMsg.setMessage(getCurrentText());
		em.persist(curMsg);
		curMsg = null;
	}

	private void handleStartStepRequest(Attributes attr) throws SAXException {
		// nothing to do
	}

	private void handleEndStepRequest() throws SAXException {
		// Request, response and assertion text go onto the unsaved step and are stored when the
		// step is persisted.
		curStep.setRequest(getCurrentText());
	}

	private void handleStartStepResponse(Attributes attr) throws SAXException {
		// nothing to do
	}

	private void handleEndStepResponse() throws SAXException {
		curStep.setResponse(getCurrentText());
	}

	private void handleStartAssert(Attributes attr) throws SAXException {
		// nothing to do
	}

	private void handleEndAssert() throws SAXException {
		curStep.setAssertFired(getCurrentText());
	}

	private void handleStartMetric(Attributes attr) throws SAXException {
		// Persisted at once; the Details text set later is tracked by the persistence context and
		// written at the next flush or commit.
		curMetric = new MetricHistoryStart(attr.getValue("StageUnique"), attr.getValue("Short"), attr.getValue("Long"), null);
		curMetric.setColor(attr.getValue("color"));
		em.persist(curMetric);

	}

	private void handleEndMetric() throws SAXException {
		em.persist(curMetric);
		curMetric = null;
	}

	private void handleStartMetricDetails(Attributes attr) throws SAXException {
		// nothing to do
	}

	private void handleEndMetricDetails() throws SAXException {
		curMetric.setDetailsXML(getCurrentText());
	}

	private void handleStartMetricValue(Attributes attr) throws SAXException {
		// Values and alerts have no body, so they are persisted at their start tag with the id
		// from getStagingId.
		MetricHistoryValue v = new MetricHistoryValue(attr);
		v.setStagingId(getStagingId());
		em.persist(v);
	}

	private void handleEndMetricValue() throws SAXException {
		// nothing to do
	}

	private void handleStartMetricAlert(Attributes attr) throws SAXException {
		MetricHistoryAlert a = new MetricHistoryAlert(attr);
		a.setStagingId(getStagingId());
		em.persist(a);
	}

	private void handleEndMetricAlert() throws SAXException {
		// nothing to do
	}

	private void handleStartEvent(Attributes attr) throws SAXException {
		try {
			curEvent = new EventInfo();
			// Both id and time are required; a missing or malformed one dumps the attributes
			// before the exception propagates.
			curEvent.setEventId(parseInteger(attr.getValue("id")));
			curEvent.setTimeStamp(parseLong(attr.getValue("time")));
			curEvent.setShortMsg(attr.getValue("short"));
			curEvent.setTestRunId(curTest.getRunUniqueId());
			// Outside a step curStep is null, so the event is linked only to the test run.
			curEvent.setStepHistory(curStep);
		} catch (NumberFormatException nfe) {
			dumpAttributes(attr);
			throw nfe;
		}
	}

	private void handleEndEvent() throws SAXException {
		curEvent.setLongMsg(getCurrentText());
		em.persist(curEvent);
		curEvent = null;
	}

	private void handleStartProperty(Attributes attr) throws SAXException {
		// A step property if a step is open, else a test property; outside both curProp stays null
		// and the end handler logs a warning.
		if (curStep != null) {
			handleStartStepProperty(attr);
		} else if (curTest != null) {
			handleStartTestProperty(attr);
		}
	}

	private void handleEndProperty() throws SAXException {
		if (curProp != null) {
			curProp.setValue(getCurrentText());
			em.persist(curProp);
			curProp = null;
		} else {
			log.warn("trying to handleEndProperty while curProp is null");
		}
	}

	private void handleStartStepProperty(Attributes attr) throws SAXException {
		String type = attr.getValue("Type");
		try {
			// Only types S and U are handled; any other type is logged and leaves curProp unset.
			if ("S".equalsIgnoreCase(type)) {
				SetPropertyInfo p = new SetPropertyInfo(attr.getValue("Name"), null);
				p.setTimeStamp(parseLong(attr.getValue("time")));
				p.setStep(curStep);
				p.setTest(curTest);
				curProp = p;
			} else if ("U".equalsIgnoreCase(type)) {
				UsePropertyInfo p = new UsePropertyInfo(attr.getValue("Name"), null);
				p.setTimeStamp(parseLong(attr.getValue("time")));
				p.setStep(curStep);
				p.setTest(curTest);
				curProp = p;
			} else {
				log.warn("unable handle step property of type: " + type);
			}
		} catch (NumberFormatException nfe) {
			dumpAttributes(attr);
			throw nfe;
		}
	}

	private void handleStartTestProperty(Attributes attr) throws SAXException {
		String type = attr.getValue("Type");
		try {
			// Only type L is handled, with no step attached.
			if ("L".equalsIgnoreCase(type)) {
				LaunchPropertyInfo p = new LaunchPropertyInfo(attr.getValue("Name"), null);
				p.setTimeStamp(parseLong(attr.getValue("time")));
				p.setTest(curTest);
				p.setStep(null);
				curProp = p;
			} else {
				log.warn("unable handle test property of type: " + type);
			}
		} catch (NumberFormatException nfe) {
			dumpAttributes(attr);
			throw nfe;
		}
	}

	private void handleStartHttpStats(Attributes attr) throws SAXException {
		// The statistics are attached to the open step through addHttpPerf and not persisted in
		// this handler.
		CommTransStats stats = new CommTransStats(attr);
		stats.setStep(curStep);
		stats.setTestRunId(curTest.getRunUniqueId());
		curStep.addHttpPerf(stats);
	}

	private void handleEndHttpStats() throws SAXException {
		// nothing to do
	}

}
