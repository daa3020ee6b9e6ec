/*
 * Watches a file in the background during a test and, once the test state reports a match for that
 * watch, sends the test to the configured next step. signalTestStarting calls testStarting on each
 * assertion of exactly this class in the test case. testStarting checks the parameters, builds a
 * watch key from a shared counter and the resolved file path, and starts a FileTailThread.
 * signalTestEnded and testEnded interrupt that thread. On each check, evaluate either sends the
 * test to the file-not-found step when the file is unreadable, or reads a per-key boolean from
 * test state and fires when it is true. The values list, read while holding its own monitor,
 * supplies the reported value detail.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Registers the assertion with resource keys for its name and description, and names its
 * controller and editor classes as strings.
 */
@Assertion(nameKey = "com.obvelor.lisa.utils.TailFileAssertion.name", // user-facing name
		descriptionKey = "com.obvelor.lisa.utils.TailFileAssertion.description", // description of assertion
		moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "other",
		controller = "com.obvelor.lisa.editor.DefaultAssertController", // classname
		editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class TailFileAssertion extends com.obvelor.lisa.test.Assertion implements Serializable {

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.utils.TailFileAssertion");
	/**
	 * Prefix of the test-state key that evaluate reads; the watch key is appended, e.g. the prefix
	 * followed by "[3]/var/log/app.log" for the third key issued.
	 */
	public static final String TAIL_FILE_ASSERTION_FAIL_STATUS_KEY = "lisa.hidden.TailFile.FAIL.TEST";

	/**
	 * Applied through setName when a match is acted on.
	 */
	private static final String TAIL_FILE_ASSERTION_ASSERTNAME = ModuleLegacy.resources.get("test.tfc.tcassertionname");

	@NonNls
	public static final String PARAM_DELAY_TIME = "delaytime";
	public static final String PARAM_DELAY_TIME_DESC = ModuleLegacy.resources.get("test.tfc.delaytimeparam");
	/**
	 * Kept as an unparsed string; this class only checks it for unresolved state properties.
	 */
	private String delayTime = "0";

	@NonNls
	public static final String PARAM_TIME_BETWEEN_CHECKS = "timebetween";
	public static final String PARAM_TIME_BETWEEN_DESC = ModuleLegacy.resources.get("test.tfc.timebetweenparam");
	private String timeBetweenChecks = "0";

	@NonNls
	public static final String PARAM_TIMEOUT = "timeout";
	public static final String PARAM_TIMEOUT_DESC = ModuleLegacy.resources.get("test.tfc.timeoutparam");
	private String timeout = "0";

	@NonNls
	public static final String PARAM_FILE_TO_WATCH = "filetowatch";
	public static final String PARAM_FILE_TO_WATCH_DESC = ModuleLegacy.resources.get("test.tfc.filetowatch");
	private String fileToWatch = "";

	@NonNls
	public static final String PARAM_EXPRESSION = "expression";
	public static final String PARAM_EXPRESSION_DESC = ModuleLegacy.resources.get("test.tfc.expression");
	private String expression = "";

	@NonNls
	public static final String PARAM_THEN = "then";
	/**
	 * Default next step; evaluate raises an abend event instead of a node message when the next
	 * step is exactly "fail".
	 */
	private String onMatchNextDefault = "fail";
	/**
	 * Set by testStarting and replaced on every evaluate that gets past the already-fired check.
	 */
	private TestExec currentTest;
	/**
	 * Started by testStarting, or lazily by evaluate when still null; testEnded interrupts it but
	 * leaves the reference set.
	 */
	private Thread currentTail;
	/**
	 * Shared by every instance in the JVM, so each watch key gets a different bracketed number.
	 */
	private static int uniqueCount = 0;
	/**
	 * Built only while null, so it is fixed after the first testStarting and later changes to
	 * fileToWatch do not alter it.
	 */
	private String fileToWatchKey = null;
	/**
	 * Holds the configured next step while it is replaced by the file-not-found step; null when no
	 * replacement is active.
	 */
	private transient String thenBeforeFileNotFound = null;
	private static final long serialVersionUID = -4940421140843541334L;

	@NonNls
	public static final String IGNORE_EXISTING_CONTENT = "ignoreExistingContent";
	public static final String IGNORE_EXISTING_CONTENT_DESC = ModuleLegacy.resources.get("test.tfc.ignore");
	private boolean ignoreExistingContent = false;

	@NonNls
	public static final String PARAM_IF_FILE_NOT_FOUND = "filenotfound";
	public static final String PARAM_IF_FILE_NOT_FOUND_DESC = ModuleLegacy.resources.get("test.tfc.filenotfound");
	private String fileNotFound = "";

	/**
	 * Static and rebuilt on every getCustomParameters call from the test case's node names;
	 * offered as the choices for the file-not-found parameter.
	 */
	private static String onErrorNodeList[] = null;

	/**
	 * Exposed through getValues; evaluate reports its two entries as the value detail only when it
	 * holds exactly two.
	 */
	private List<String> values;

	/**
	 * Starts as a positive assertion whose next step is "fail", with an empty values list.
	 */
	public TailFileAssertion() {
		setAssertTrue(true);
		setThen(onMatchNextDefault);
		values = new ArrayList<String>();
	}

	public String getTypeName() {
		return ModuleLegacy.resources.get("test.tfc.typeNameMsg");
	}

	public static int getNextCount() {
		// Pre-increment, so the first key issued uses 1.
		return ++uniqueCount;
	}

	public void initialize(Element parent) throws TestDefException {
		setDelayTime(XMLUtils.findChildGetItsText(parent, PARAM_DELAY_TIME));
		setExpression(XMLUtils.findChildGetItsText(parent, PARAM_EXPRESSION));
		setFileToWatch(XMLUtils.findChildGetItsText(parent, PARAM_FILE_TO_WATCH));
		setTimeBetweenChecks(XMLUtils.findChildGetItsText(parent, PARAM_TIME_BETWEEN_CHECKS));
		setTimeout(XMLUtils.findChildGetItsText(parent, PARAM_TIMEOUT));
		// Falls back to false when the element is absent or not a boolean.
		setIgnoreExistingContent(StrUtil.safeBooleanValue(
				XMLUtils.findChildGetItsText(parent, IGNORE_EXISTING_CONTENT), false));
		setFileNotFound(XMLUtils.findChildGetItsText(parent, PARAM_IF_FILE_NOT_FOUND));

		// Only a non-empty "then" element overrides the "fail" default set by the constructor.
		String tmp = XMLUtils.findChildGetItsText(parent, PARAM_THEN);
		if (!StrUtil.isEmpty(tmp))
			setOnMatchNext(tmp);
	}

	public void testStarting(TestExec ts) throws TestRunException {
		checkPreconditions(ts);
		try {
			// The key is built once per instance, e.g. "[1]" plus the path after state properties
			// are substituted.
			if (fileToWatchKey == null) {
				fileToWatchKey = "[" + getNextCount() + "]" + ts.parseInState(fileToWatch);
			}
			currentTest = ts;
			currentTail = new Thread(new FileTailThread(this, currentTest, fileToWatchKey, ignoreExistingContent));
			currentTail.start();
		} catch (Throwable tw) {
			throw new TestRunException(ModuleLegacy.resources.get("test.tfc.ex"), tw);
		}
	}

	/**
	 * Aliases for the inherited then step.
	 */
	public String getOnMatchNext() {
		return getThen();
	}

	public void setOnMatchNext(String then) {
		setThen(then);
	}

	/**
	 * Only interrupts; it does not wait for the thread to stop.
	 */
	public void testEnded(TestExec ts) throws TestRunException {
		if (currentTail != null)
			currentTail.interrupt();
	}

	public String getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(String delayTime) {
		this.delayTime = delayTime;
	}

	public String getTimeBetweenChecks() {
		return timeBetweenChecks;
	}

	public void setTimeBetweenChecks(String timeBetweenChecks) {
		this.timeBetweenChecks = timeBetweenChecks;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getFileToWatch() {
		return fileToWatch;
	}

	public void setFileToWatch(String fileToWatch) {
		this.fileToWatch = fileToWatch;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isIgnoreExistingContent() {
		return ignoreExistingContent;
	}

	public void setIgnoreExistingContent(boolean ignoreExistingContent) {
		this.ignoreExistingContent = ignoreExistingContent;
	}

	public String getFileNotFound() {
		return fileNotFound;
	}

	public void setFileNotFound(String fileNotFound) {
		this.fileNotFound = fileNotFound;
	}

	/**
	 * Returns the live list, not a copy; evaluate synchronizes on it before reading.
	 */
	public List<String> getValues() {
		return values;
	}

	/**
	 * Returns true when the assertion fires, either because the file cannot be read or because the
	 * match flag is set; returns false when already at the next step or when no match is flagged.
	 */
	protected boolean evaluate(TestExec ts, Object result) {
		// Starts as the unresolved path so the finally block has a value even if later steps
		// throw.
		String fileName = getFileToWatch();
		try {
			checkPreconditions(ts);

			// Once the file is readable again, the saved next step is restored before anything
			// else is decided.
			if (thenBeforeFileNotFound != null) {
				File seen = new File(ts.parseInState(getFileToWatch()));
				if (seen.exists() && seen.canRead()) {
					setThen(thenBeforeFileNotFound);
					thenBeforeFileNotFound = null;
				}
			}
			String next = getOnMatchNext();
			String currentStepName = currentTest.getCurrentNodeName();
			// If the test is already on the next step, nothing more is done.
			if (currentStepName.equals(next)) {
				// already fired
				return false;
			}
			currentTest = ts;
			TestNode n = currentTest.getCurrentNode();
			fileName = ts.parseInState(getFileToWatch());
			File f = new File(fileName);
			// go to the file-not-found step if we can't see the file
			if (!f.exists() || !f.canRead()) {
				// The "then" transition is replaced with the file-not-found step until an
				// evaluation sees the file again and restores the configured step.
				if (thenBeforeFileNotFound == null) {
					// Saved only on the first miss, so repeated misses do not overwrite the real
					// next step with the file-not-found step.
					thenBeforeFileNotFound = next;
				}
				setThen(getFileNotFound());
				StringBuffer sb = new StringBuffer();
				sb.append(ModuleCore.resources.get("autogen.utils.TailFileAssertion.str.2")).append(getName())
				.append(ModuleCore.resources.get("autogen.utils.TailFileAssertion.str.3"))
				.append(ModuleLegacy.resources.get("test.tfc.filenotfoundlog"));
				setLog(sb.toString());
				setFailDetail(ModuleLegacy.resources.get("test.tfc.faildetail"));
				// Reports a node failure that points at the file-not-found step, wrapping a new
				// FileNotFoundException for the message.
				TestNode.raiseNodeFailedEvent(currentTest, getFileNotFound(), n.getName(),
						LisaException.exceptionToString(
								ModuleCore.resources.get("autogen.utils.TailFileAssertion.str.4", fileName), n.getName(), "",
								new FileNotFoundException()), null);
				return true;
			}

			// Covers evaluation without a prior testStarting.
			if (currentTail == null) {
				currentTail = new Thread(new FileTailThread(this, currentTest, fileToWatchKey, ignoreExistingContent));
				currentTail.start();
			}
			// Reads the flag under the prefix plus the watch key; a missing entry counts as false.
			boolean moveThen = ts.getStateBoolean(TAIL_FILE_ASSERTION_FAIL_STATUS_KEY + fileToWatchKey, false);
			if (moveThen) {
				// Stops the tail thread before redirecting the test.
				currentTail.interrupt();
				if (next.equals("fail")) {
					currentTest.raiseEvent(TestEvent.EVENT_ABEND, TailFileAssertion.class.getSimpleName(),
							ModuleLegacy.resources.get("test.tfc.matchFoundsoFail", expression));
				} else {
					currentTest.raiseEvent(TestEvent.EVENT_NODEMSG, TailFileAssertion.class.getSimpleName(),
							ModuleLegacy.resources.get("test.tfc.matchFoundsoFail", expression));
				}
				setName(TAIL_FILE_ASSERTION_ASSERTNAME);
				// we don't want to set the transition to ourselves
				if (!currentStepName.equals(next)) {
					setThen(next);
				}
				return true;
			} else {
				// No match yet: logs that the check ran and does not fire.
				currentTest.raiseEvent(TestEvent.EVENT_NODEMSG, TailFileAssertion.class.getSimpleName(),
						ModuleLegacy.resources.get("test.tfc.matchCheckRan"));
				return false;
			}
		} finally {
			// Runs on every return path, including the early returns, so a value detail is always
			// set.
			synchronized (values) {
				if (values.size() == 2) {
					setValueDetail(values.get(0), values.get(1));
				} else {
					setValueDetail(fileName, getExpression());
				}
			}
		}
	}

	/**
	 * Lists the editable parameters in a fixed order and refreshes the shared node-name choices
	 * first.
	 */
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		// With no test case or no nodes, the file-not-found choice list is empty.
		if (getTc() == null || getTc().getNodes() == null) {
			onErrorNodeList = new String[0];
		} else {
			final Object[] tmpArr = getTc().getNodes().keySet().toArray();
			onErrorNodeList = new String[tmpArr.length];
			for (int i = 0; i < tmpArr.length; i++) {
				onErrorNodeList[i] = (String) tmpArr[i];
			}
		}
		pl.addParameter(new Parameter(PARAM_DELAY_TIME_DESC, PARAM_DELAY_TIME, String.valueOf(delayTime), String.class));
		pl.addParameter(new Parameter(PARAM_TIME_BETWEEN_DESC, PARAM_TIME_BETWEEN_CHECKS, String
				.valueOf(timeBetweenChecks), String.class));
		pl.addParameter(new Parameter(PARAM_TIMEOUT_DESC, PARAM_TIMEOUT, String.valueOf(timeout), String.class));
		// The file parameter is declared with InputStream as its type.
		pl.addParameter(new Parameter(PARAM_FILE_TO_WATCH_DESC, PARAM_FILE_TO_WATCH, fileToWatch, InputStream.class,
				true));
		pl.addParameter(new Parameter(PARAM_IF_FILE_NOT_FOUND_DESC, PARAM_IF_FILE_NOT_FOUND, String
				.valueOf(fileNotFound), onErrorNodeList));
		pl.addParameter(new Parameter(PARAM_EXPRESSION_DESC, PARAM_EXPRESSION, expression, String.class, true));
		pl.addParameter(new Parameter(IGNORE_EXISTING_CONTENT_DESC, IGNORE_EXISTING_CONTENT, String
				.valueOf(ignoreExistingContent), Boolean.class, true));
		return pl;
	}

	/**
	 * Global scope only, with no design-time execution and no dynamic response to filters.
	 */
	public boolean isScopeLocal() {
		return false;
	}

	public boolean isScopeGlobal() {
		return true;
	}

	public boolean supportsDesignTimeExecution() {
		return false;
	}

	public boolean supportsDynamicResponseToFilter() {
		return false;
	}

	/**
	 * Only assertions whose class is exactly this class are started; subclasses are skipped. A
	 * TestRunException ends the loop, so later assertions are not started, and it is only logged.
	 */
	public static void signalTestStarting(TestExec ts) {
		if (cat.isDebugEnabled())
			cat.debug("Signal to TailFileAssertion of Test Starting");

		try {
			final List assertions = ts.getTestCase().getAssertionsAsList();

			if (assertions != null && assertions.size() > 0) {
				final Iterator i = assertions.iterator();
				while (i.hasNext()) {
					final com.obvelor.lisa.test.Assertion assertion = (com.obvelor.lisa.test.Assertion) i.next();
					if (assertion.getClass().getName().equals(TailFileAssertion.class.getName())) {
						final TailFileAssertion tfa = (TailFileAssertion) assertion;
						tfa.testStarting(ts);
					}
				}
			}
		} catch (TestRunException e) {
			cat.info("Error in Assertion: " + e.getMessage(),e);
		}
	}

	/**
	 * Same exact-class loop as signalTestStarting, calling testEnded on each match.
	 */
	public static void signalTestEnded(TestExec ts) {
		if (cat.isDebugEnabled())
			cat.debug("Signal to TailFileAssertion of Test Ended");
		try {
			final List assertions = ts.getTestCase().getAssertionsAsList();

			if (assertions != null && assertions.size() > 0) {
				final Iterator i = assertions.iterator();
				while (i.hasNext()) {
					final com.obvelor.lisa.test.Assertion assertion = (com.obvelor.lisa.test.Assertion) i.next();
					if (assertion.getClass().getName().equals(TailFileAssertion.class.getName())) {
						final TailFileAssertion tfa = (TailFileAssertion) assertion;
						tfa.testEnded(ts);
					}
				}
			}
		} catch (TestRunException e) {
			cat.info("Error in Assertion: " + e.getMessage(),e);
		}
	}

	/**
	 * Raises a test-definition error event, without jumping out, for each parameter that still has
	 * an unresolved state property after substitution; it never throws.
	 */
	private void checkPreconditions(TestExec ts) {

		checkForUndefinedProperty(ts, getDelayTime());
		checkForUndefinedProperty(ts, getTimeBetweenChecks());
		checkForUndefinedProperty(ts, getTimeout());
		checkForUndefinedProperty(ts, getExpression());

		String fileName = ts.parseInState(getFileToWatch());
		// The file path is checked the same way as the other parameters, but with the path already
		// substituted.
		if (TestExec.hasState(fileName)) {
			String errMsg = ModuleLegacy.resources.get("test.assertion.undefinedProperty", fileName);
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), errMsg, false, // jumpOut
					false, // hideFromUser,
					ts.getCurrentNodeName(), ts.getCurrentNodeUid());
		}

		return;

	}

	private void checkForUndefinedProperty(TestExec ts, String propName) {
		String val = ts.parseInState(propName);
		if (TestExec.hasState(val)) {
			String errMsg = ModuleLegacy.resources.get("test.assertion.undefinedProperty", val);
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), errMsg, false, // jumpOut
					false, // hideFromUser,
					ts.getCurrentNodeName(), ts.getCurrentNodeUid());
		}
		return;
	}

}
