package com.obvelor.lisa.test;

import bsh.EvalError;

import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.CompressedTestEvent;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.LoadTestSupport;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.test.api.ModelExecStateParser;
import com.obvelor.lisa.utils.TailFileAssertion;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.properties.PropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Test Executions are test cases operating in run time. This object holds property values and helper methods for parsing
 * and other utilities.
 */
public class TestExec implements ITestExec {
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.TestExec");

	/*********************************** STATIC REFERENCE STRINGS **********************************/
	public static final String NULL_VALUE =
			System.getProperty("lisa.nullValue", "{{<<null>>}}"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final String INSTANCE_KEY = "instance"; //$NON-NLS-1$
	public static final String ROBOT_KEY = "robot"; //$NON-NLS-1$
	public static final String TESTCASE_KEY = "testCase"; //$NON-NLS-1$
	public static final String TESTCASEID_KEY = "testCaseId"; //$NON-NLS-1$
	@NonNls
	public static final String TESTRUNID_KEY = "LISA_TEST_RUN_ID"; //$NON-NLS-1$
	@NonNls
	public static final String SUITERUNID_KEY = "LISA_SUITE_RUN_ID"; //$NON-NLS-1$
	@NonNls
	public static final String MODELID_KEY = "LISA_MODEL_ID"; //$NON-NLS-1$
	@NonNls
	public static final String SUITEID_KEY = "LISA_SUITE_ID"; //$NON-NLS-1$

	public static final Object PROPERTY_PARAM_TYPE = "lisa.propertyType"; //$NON-NLS-1$
	public static final Object PROPERTY_PARAM_NON_ZERO_NUMBER = "lisa.nonZeroNumber"; //$NON-NLS-1$
	public static final Object PROPERTY_PARAM_TYPE_OPT = "lisa.propertyTypeOpt"; //$NON-NLS-1$
	public static final Object TAG_PARAM_TYPE = "lisa.tagType"; //$NON-NLS-1$
	public static final Object TAG_PARAM_TYPE_OPT = "lisa.tagTypeOpt"; //$NON-NLS-1$
	public static final Object ATTRIB_PARAM_TYPE = "lisa.attribType"; //$NON-NLS-1$
	public static final Object ATTRIB_PARAM_TYPE_OPT = "lisa.attribTypeOpt"; //$NON-NLS-1$
	public static final Object HTTPHDR_PARAM_TYPE = "lisa.http"; //$NON-NLS-1$
	@NonNls
	public static final Object SCRIPT_PARAM_TYPE = "bsh.script";//$NON-NLS-1$
	@NonNls
	public static final String LAST_HTML_RESPONSE = "lastHtmlResponse";//$NON-NLS-1$

	/**
	 * Constant that is used by TestExec to mark if the test was passed from a parent test
	 */
	public static final String FROM_PARENT_TEST_MARKER_KEY = "lisa.passedfromparent.marker"; //$NON-NLS-1$
	private TestExecInfoImpl tsInfo;
	Map<String, Object> state;
	private TestEventMgr eMgr = new TestEventMgr("testexec"); //$NON-NLS-1$
	private long lastNodeResponseTime = -1;
	private long lastNodeExecTimestamp = -1;
	private String lastNodeRequest;
	private Map<String, DataSet> localDataSets = new HashMap<String, DataSet>();
	private Map<String, String> propChangedMap = null;
	private volatile boolean stopSoon;
	private volatile boolean stopTesting = false;
	@NonNls
	public static final String RESPONSE = "LASTRESPONSE"; //$NON-NLS-1$
	@NonNls
	public static final String LAST_EXECUTED_STEP = "LISA_LAST_STEP"; //$NON-NLS-1$
	public static final String DOM_KEY = "DOM"; //$NON-NLS-1$
	/**
	 * Each component instance can specify the proper class loader
	 */
	private ClassLoader custCL = null;
	public static final int DEFAULT_LASTNODE_RESPONSE_TIME = -1;
	private Map<String, String> sysProps = new ConcurrentHashMap<String, String>();
	private static TestExec INSTANCE;

	static {
		// Built during class initialisation, before the static fields declared after this block
		// are assigned; anything the constructor path reads from those (for example MAX_LONG_DESC,
		// still 0 here) sees default values.
		INSTANCE = makeSimpleTestExec();
	}

	protected TestExec() {
	}

	private static final String MAGIC_STRING_PROPERTY_REF = "^=\\w([\\w-]*\\w)?;/\\*.*\\*/";
	static final Pattern magicStringPropertyRefPattern = Pattern.compile(MAGIC_STRING_PROPERTY_REF);
	private volatile String stagingUID;

	private long lastTimeClassContextLoadChecked = 0;

	private static final String REMOVED = ModuleLegacy.resources.get("test.texec.removed"); //$NON-NLS-1$

	@NonNls
	public static final String ENC_SUFFIX = "_enc";

	private static final Boolean VSE_FALLBACK =
			Boolean.valueOf(System.getProperty("lisa.vse.fallback.to.original.value", "true"));

	public static TestExec makeSimpleTestExec() {
		TestExec ts =
				new TestExec(new com.obvelor.lisa.test.TestCase(), "RUN", //$NON-NLS-1$
						null, 1, 0);
		return ts;
	}

	/**
	 * Maximum nesting depth for property parsing, settable through the lisa.testExec.parse.maxDepth system property.
	 */
	public static final int MAX_DEPTH = StrUtil.safeIntValue(System.getProperty("lisa.testExec.parse.maxDepth"), 32);

	public static Properties getSysProps() {
		return Environment.lisaProps;
	}

	private static final int MAX_LONG_DESC = StrUtil.safeIntValue(System.getProperty("lisa.te.maxLongDesc"), 1024*1024);

	private static EventAccumulator cycleStartAccumulator;

	static {
		// only some applications count the started cycles
		int appId = Environment.getAppId();
		// Only application ids 1 and 8 register the started-cycles metric; elsewhere the
		// accumulator stays null and startupTest skips counting.
		if ((appId == 1) || (appId == 8)) {
			cycleStartAccumulator = new EventAccumulator();
			Environment.registerMetric(MetricRegistry.name(Simulator.class, "cycles", "cyclesStartedInLastHour"),
									   cycleStartAccumulator);
		}
	}

	private static boolean warnOnLargeKeys =
			StrUtil.safeBooleanValue(System.getProperty("lisa.testexec.warn.on.large.keys"), false);

	private static int largeKeyWarnThreshold =
			StrUtil.safeIntValue(System.getProperty("lisa.testexec.warn.large.key.threshold"), 256);


	public static String lookupLisaPropsValue(String value) {
		if (value == null) {
			return null;
		}

		if (!hasState(value)) {
			return value;
		}

		// Capacity of three times the input leaves room for substituted values to grow without
		// early reallocation.
		StringBuilder sb = new StringBuilder(value.length() * 3);
		sb.append(value);
		// Parses against no explicit state, so only what getStateObject finds on the shared
		// instance (its own state and live system properties) is substituted.
		INSTANCE.parseInState(sb, null, null, false, false, false, 0);
		return sb.toString();
	}

	public TestExec(TestCase test, String run, Simulator sim, int instance,
					int robot) {
		this(test, run, sim, instance, robot, null, null, null);
	}

	public TestExec(TestCase test, String run, Simulator sim, int instance,
					int robot, String stagingId, String suiteRunId, String suiteDocId) {
		super();
		// Instance id
		tsInfo = new TestExecInfoImpl(test, run, sim, stagingId, instance, robot, eMgr, VSE_HELPER.isInVSEServer(this));

		state = new ConcurrentHashMap<String, Object>();

		// Restore launch state
		getLaunchState(test);

		String testRunId = getStagingUniqueId();
		// With no staging id and no simulator, the run id falls back to this execution's own GUID.
		state.put(TESTRUNID_KEY, testRunId == null ? getUniqueId() : testRunId);
		
        // Add the ID from the original document (if it was in the document)
        if (test.getId() != null) {
            state.put(MODELID_KEY, test.getId());
        }
        
        // Add the suite run ID (if one was given)
        if (suiteRunId != null) {
            state.put(SUITERUNID_KEY, suiteRunId);
        }
        
        // Add the suite document ID (if one was given)
        if (suiteDocId != null) {
            state.put(SUITEID_KEY, suiteDocId);
        }
		
		// Setup the mandatory fields
		state.put(INSTANCE_KEY, String.valueOf(instance));
		state.put(ROBOT_KEY, String.valueOf(robot));
		state.put(TESTCASEID_KEY, getUniqueId());
		state.put(TESTCASE_KEY, StrUtil.isEmpty(test.getName()) ? "Test Case" : test.getName()); //$NON-NLS-1$

        getLocalCopyOfSystemProps();

		// Raise cycle started event
		// Notice -- must be raised AFTER test case launch state is restored
		raiseEvent(TestEvent.EVENT_INIT, null, null);

		if (cat.isDebugEnabled()) {
			cat.debug("TestExec initialized! " + toString()); //$NON-NLS-1$
		}
	}

	private void getLaunchState(TestCase test) {
		Map<String, Object> t = test.getLaunchState();
		if (t == null) {
			return;
		}
		for (Map.Entry<String, Object> e : t.entrySet()) {
			Object key = e.getKey();
			Object value = e.getValue();

			// missing or non-String keys and null values are replaced by the null marker
			if ((key == null) || !(key instanceof String)) {
				// Every non-String key collapses onto the single null-marker key, so several such
				// entries overwrite one another and only the last survives.
				key = TestExec.NULL_VALUE;
			}
			if (value == null) {
				value = TestExec.NULL_VALUE;
				// don't log that it was null coz this will happen everytime 
				// for STAGING_DOC
				if (!"STAGING_DOC".equals(key)) {
					cat.info("The launch state value for " + key + " was null");
				}
			}
			// The cast is safe here because non-String keys were replaced above.
			state.put((String) key, value);
		}
	}

	private void getLocalCopyOfSystemProps() {
		try {
			Properties sp = System.getProperties();

			for (Map.Entry<Object, Object> e : sp.entrySet()) {
				Object key = e.getKey();
				Object value = e.getValue();
				if ((key instanceof String) && (value instanceof String)) {
					sysProps.put((String) key, (String) value);
				}
			}
		}
		catch (ConcurrentModificationException cme) {
			Properties systemProperties = System.getProperties();

			sysProps.clear();
			Enumeration<?> propertyNames = systemProperties
			.propertyNames();
			while (propertyNames.hasMoreElements()) {
				Object propertyName = propertyNames.nextElement();
				Object value = systemProperties.get(propertyName);
				if ((propertyName instanceof String) && (value instanceof String)) {
					sysProps.put((String) propertyName, (String) value);
				}
			}
		}
	}

	public String getUniqueId() {
		return tsInfo.getUniqueId();
	}

	public String getStagingUniqueId() {
		return tsInfo.getStagingUniqueId();
	}

	public static String getTestCaseIdFromState(Map state) {
		return StrUtil.safeString(state.get(TESTCASEID_KEY));
	}


    public String getRun() {
        return tsInfo.getRun();
    }

    public Simulator getSim() {
        return tsInfo.sim;
    }

    public String getSimName() {
        return tsInfo.getSimName();
    }

	public Coordinator getCoordinator() throws RemoteException {
		return tsInfo.getCoordinator();
    }

    public int getInstance() {
        return tsInfo.getInstance();
    }

    public int getRobot() {
        return tsInfo.getRobot();
    }

	
	public void startupTest() throws TestRunException {
		if (cycleStartAccumulator != null) {
			cycleStartAccumulator.increment();
		}
        TestEvent te = new HistoryEvent(this, getUniqueId(), "", "", 11, getModelExecHistory()); //$NON-NLS-1$ //$NON-NLS-2$            
		eMgr.pushEvent(te, false);

		// set the next node as the root node
		setNextNode(getTestCase().getRootNode());

		// apply any pending real time configuration
		Configuration cfg = getTestCase().getRealTimeConfig();
		if (cfg != null) {
			cfg.applySpecialConfiguration(getTestCase(), this);
		}

		// signal the start of testing for companions and tail command
		CompanionSupport.signalTestStarting(this);
		TailFileAssertion.signalTestStarting(this);
	}

	public void setClassLoader(ClassLoader cl) {
		custCL = cl;
		if (cat.isDebugEnabled()) {
			cat.debug("setClassLoader: " + cl); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the context class loader of the current thread to the custom class loader (or the environment default).
	 * To save CPU this is done at most once every ten seconds.
	 */
	public void setContextClassLoader() {
		long now = System.currentTimeMillis();
		// Throttled: a call within 10000 ms of the last one returns without touching the thread,
		// so a thread switched in that window keeps whatever loader it had.
		if ((now - lastTimeClassContextLoadChecked) < 10000) {
			cat.trace("Not settingContextClassLoader just yet"); //$NON-NLS-1$
			return;
		}
		lastTimeClassContextLoadChecked = now;

		if (custCL != null) {
			Thread.currentThread().setContextClassLoader(custCL);
			if (cat.isDebugEnabled()) {
				cat.debug("setContextClassLoader: " + custCL); //$NON-NLS-1$
			}
		} else {
			Environment.setCurrentThreadContextClassLoader();
			if (cat.isDebugEnabled()) {
				cat.debug("setContextClassLoader <env> default"); //$NON-NLS-1$
			}
		}
	}

	public interface TestExecInfo {
		public TestCase getTestCase();

		public String getRun();

		public String getSimName();

		public int getInstance();

		public int getRobot();

		public TestNode getCurrentNode();

		public String getCurrentNodeName();

		public String getCurrentNodeUid();

		public TestEventMgr getTestEventMgr();

		public boolean isInVSEServer();

		public void setInVSEServer(boolean inVSEServer);

		public String getUniqueId();

		public String getStagingUniqueId();
	}

	private static class TestExecInfoImpl implements TestExecInfo {
        private TestCase testCase;

        private String run;
        private Simulator sim;
        private String simName;
        private int instance;
        private int robot;


        private String currentNodeName;
        private String currentNodeUid;
        private TestEventMgr testEventMgr;

        private volatile boolean vseServer;

		private String tsID = new GUID().toString();
        private volatile String stagingUID;


		private TestExecInfoImpl(TestCase testCase, String run,
								 Simulator sim, String stagingId, int instance,
								 int robot, TestEventMgr testEventMgr, boolean vseServer) {
			this.testCase = testCase;
			this.run = run;
			this.sim = sim;
			this.stagingUID = stagingId;
			try {
				if (sim != null) {
					simName = sim.getName();
					// Called here only to resolve the staging id eagerly; a coordinator failure at
					// this point is caught and marks the simulator name as unknown.
					getStagingUniqueId();
				} else {
					simName = ""; //$NON-NLS-1$
				}
			} catch (Exception ex) {
				simName = ModuleLegacy.resources.get("test.texec.unknownsim"); //$NON-NLS-1$
			}
			this.instance = instance;
			this.robot = robot;
			this.testEventMgr = testEventMgr;
			this.vseServer = vseServer;
		}

		public TestCase getTestCase() {
			return testCase;
		}

		public void setTestCase(TestCase testCase) {
			this.testCase = testCase;
		}

		public String getRun() {
			return run;
		}

		public String getSimName() {
			return simName;
		}

		public int getInstance() {
			return instance;
		}

		public int getRobot() {
			return robot;
		}

		public String getCurrentNodeName() {
			if (cNode == null) return null;
			return cNode.getName();

		}

		public String getCurrentNodeUid() {
			if (cNode == null) return null;
			return cNode.getUid();
		}

		public TestEventMgr getTestEventMgr() {
			return testEventMgr;
		}

		/**
		 * @return returns vseServer or whether this app is a VSEServer
		 */
		public boolean isInVSEServer() {
			// Either an explicit flag from the virtual-service key or the environment being VSE
			// makes this true; setting the flag false cannot override the environment.
			return vseServer ? true : Environment.isVse();
		}

		public void setInVSEServer(boolean inVSEServer) {
			this.vseServer = inVSEServer;
		}

		public String getUniqueId() {
			return tsID;
		}

		public Coordinator getCoordinator() throws RemoteException {
			return sim == null ? null : sim.getCoordinator();
		}

		/**
		 * Lazy and unsynchronised; two threads may both resolve it, but they store the same
		 * coordinator id or the same fallback GUID.
		 */
		public String getStagingUniqueId() {
			// lazily taken from the coordinator, falling back to this instance's id
			if (stagingUID == null && sim != null) {
				try {
					Coordinator c = getCoordinator();
					if (c != null) {
						stagingUID = c.getUniqueId();
					} else {
						// fall back
						stagingUID = tsID;
					}
				} catch (RemoteException re) {
					cat.info("Error reading from Coordinator: " + re.getMessage(), re); //$NON-NLS-1$
					stagingUID = tsID;
				}
			}
			return stagingUID;
		}

        /**
         * The history is told the previous step finished, naming the incoming step (or null when
         * the test ends) as its successor.
         */
        public void setCurrentNode(TestNode cNode) {
            if (this.cNode != null) {
                lastNode = this.cNode;
                getModelExecHistory().notifyStepDone(cNode == null ? null : cNode.getName());
            }
            this.cNode = cNode; // the new current ( null is allowed e.g. when test ends)
            if (cNode != null) {
                getModelExecHistory().notifyNewStep(cNode);
            }
        }

        public synchronized CycleExecHistory getModelExecHistory() {
            if (_history != null) {
                return _history;
            }
            // Created once per execution and reused until cleared.
            return _history = new CycleExecHistory(this);
        }

        public synchronized void clearModelExecHistory() {
            _history = null;
        }

        public TestNode getLastNode() {
            return lastNode;
        }

        public void setLastNode(TestNode lastNode) {
            this.lastNode = lastNode;
        }

        public TestNode getCurrentNode() {
            return cNode;
        }

        public String getNextNode() {
            return nextNode;
        }

        public void setNextNode(String nextNode) {
            this.nextNode = nextNode;
        }


        private CycleExecHistory _history;



        private TestNode cNode;
        private TestNode lastNode;
        private String nextNode;

        public void clearCurrentNode() {
            cNode = null;
        }
    }

	public TestCase getTestCase() {
        return tsInfo.getTestCase();
	}

    public String getUser() {
        return getTestCase().getUserFromLaunchState();
    }

    public Parameter getVSEModel() {
        return null;
    }

    public void setTestCase(TestCase test) {
        tsInfo.setTestCase(test);
	}

	public DataSet getLocalDataSet(String name) throws TestDefException {
		// ok, we do this on the fly, this way the user
		// may add and remove data set, etc, w/o having to
		// redeploy the test
		DataSet ds = localDataSets.get(name);
		if (ds != null) {
			return ds;
		} else {
			Element dse = getTestCase()
			.getLocalDataSetElements().get(name);
			if (dse == null) {
				return null;
			}
			ds = DataSetImpl.makeLocalDataSet(dse, this);
			localDataSets.put(name, ds);
			return ds;
		}
	}

	private Map<String, DataSet> getLocalDataSets() {
		return localDataSets;
	}

	public DataSet removeLocalDataSet(String name) {
		DataSet ds = localDataSets.get(name);
		if (ds != null) {
			try {
				ds.destroy();
			} catch (RemoteException e) {
				// ignore
			}
			// Removed only after destroy is attempted; a remote failure during destroy is ignored
			// and the set is still dropped.
			localDataSets.remove(name);
		}
		return ds;
	}

	public TestEventMgr getTestEventMgr() {
        return eMgr;
	}

	/**
	 * Convenience event raiser.
	 *
	 * @param event     int Test event type
	 * @param shortDesc String
	 * @param longDesc  String
	 * @param throwable Throwable
	 */
	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc,
						   Throwable throwable) {
		// The throwable must be non-null; its message is read unconditionally.
		String view = LisaException.exceptionToString(longDesc,
				getCurrentNodeName(), throwable.getMessage(), throwable, true);
		raiseEvent(event, shortDesc, view, true);
	}

	/**
	 * Convenience method for pushing an event. It is preferable to use this method rather than construct and push the
	 * event yourself since this performs special handling.
	 *
	 * @param event     int
	 * @param shortDesc String
	 * @param longDesc  String
	 */
	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc) {
		raiseEvent(event, shortDesc, longDesc, true);
	}

	/**
	 * Convenience method for pushing an event. It is preferable to use this method rather than construct and push the
	 * event yourself since this performs special handling.
	 *
	 * @param event     int
	 * @param shortDesc String
	 * @param longDesc  String
	 * @param parseProps Boolean - do we want to parse normal props, SLOWER
	 */
	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc,
						   boolean parseProps) {
		raiseEvent(event, shortDesc, longDesc, parseProps, false);

	}


	/**
	 * Convenience method for pushing an event. It is preferable to use this method rather than construct and push the
	 * event yourself since this performs special handling.
	 *
	 * @param event     int
	 * @param shortDesc String
	 * @param longDesc  String
	 * @param parseProps Boolean - do we want to parse normal props, SLOWER
	 */
	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc,
						   boolean parseProps, boolean quiet) {

		raiseEvent(event, shortDesc, longDesc, parseProps, quiet,
				   getCurrentNodeName(), getCurrentNodeUid());
	}


	public synchronized void raiseEvent(int event, String shortDesc, String longDesc,
										boolean parseProps, boolean quiet, String stepName, String stepUid) {

		// handle response time events
		if (event == TestEvent.EVENT_EXECTIME) {
			// save the value of the timer as the response time for the current active node
			setLastNodeResponseTime(longDesc, shortDesc);
			updateLastNodeExecTimestamp();
		} else if (event == TestEvent.EVENT_REQUEST) {
			setLastRequest(longDesc);
		}
		// need to parse properties
		if (parseProps && shortDesc != null) {
			shortDesc = parseInState(shortDesc);
		}
		if (parseProps && longDesc != null) {
			longDesc = parseInState(longDesc);
		}
		TestEvent te = new TestEvent(getTestCase().getName(), getRun(),
				getSimName(), getInstance(), getRobot(), event, shortDesc,
				longDesc, stepName, stepUid);

		// Long descriptions over MAX_LONG_DESC (default 1048576 characters) are sent compressed.
		if (longDesc != null && longDesc.length() > MAX_LONG_DESC) {
			te = new CompressedTestEvent(te);
		}

		getModelExecHistory().notifyEventFired(te);
		try {
			eMgr.pushEvent(te, quiet);
		} catch (EventDeliveryException e) {
			cat.error("Irrecoverable event delivery exception"); //$NON-NLS-1$
			// A failed delivery ends the whole test: the test case is destroyed and the simulator
			// crash-stopped; this assumes the simulator is a SimulatorImpl.
			getTestCase().destroy(this);
			((SimulatorImpl) getSim()).crashStop();
		}
	}

	/**
	 * Convenience method for pushing an event. It is preferable to use this method rather than construct and push the
	 * event yourself since this performs special handling.
	 *
	 * @param event TestEvent object
	 */
	public void raiseEvent(TestEvent event, boolean quiet) {
		getModelExecHistory().notifyEventFired(event);
		eMgr.pushEvent(event, quiet);
	}

	/**
	 * @param request
	 */
	private void setLastRequest(String request) {
		lastNodeRequest = request;
	}

	public String getLastRequest() {
		return StrUtil.safeString(lastNodeRequest);
	}

	private void setLastNodeResponseTime(String time, String nodeName) {
		// get the time and convert it into a long
		lastNodeResponseTime = -1;
		try {
			lastNodeResponseTime = Long.parseLong(time);
		} catch (Throwable t) {
			cat.error(ModuleLegacy.resources.get("testexec.failed.setlastnodersp.time", //$NON-NLS-1$
					new String[]{nodeName, time}), t);
		}
		setStateValue("lisa." + nodeName + ".rsp.time", //$NON-NLS-1$ //$NON-NLS-2$
				lastNodeResponseTime + "", false); //$NON-NLS-1$
	}

	public void initLastNodeReponseTime() {
		lastNodeResponseTime = DEFAULT_LASTNODE_RESPONSE_TIME;
	}

	public long getLastNodeResponseTime() {
		return lastNodeResponseTime;
	}

	private void updateLastNodeExecTimestamp() {
		lastNodeExecTimestamp = System.currentTimeMillis();
	}

	public long getLastNodeTimestamp() {
		return lastNodeExecTimestamp;
	}

	/**
	 * Logs the specified debug message.
	 *
	 * @param msg the message to log
	 */
	@Override
	public void log(String msg) {
		raiseEvent(TestEvent.EVENT_LOGMSG, msg, null);
	}

	/**
	 * Logs the specified debug message.
	 *
	 * @param msg the message to log
	 */
	@Override
	public void log(String msg, String longMsg) {
		raiseEvent(TestEvent.EVENT_LOGMSG, msg, longMsg);
	}

	/**
	 * Logs an "warning" message since it may help debugging.
	 *
	 * @param msg     - the short description
	 */
	public void warn(String msg) {
		raiseEvent(TestEvent.EVENT_WARNING, msg, null);
	}


	/**
	 * Logs an "warning" message since it may help debugging.
	 *
	 * @param msg     - the short description
	 * @param longMsg - the long description
	 */
	public void warn(String msg, String longMsg) {
		raiseEvent(TestEvent.EVENT_WARNING, msg, longMsg);
	}


	/**
	 * Logs an "warning" message since it may help debugging.
	 *
	 * @param msg     - the short description
	 * @param longMsg - the long description
	 * @param tw      - the throwable
	 */
	public void warn(String msg, String longMsg, Throwable tw) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (longMsg != null) {
			pw.println(longMsg);
		}
		if (tw != null) {
			tw.printStackTrace(pw);
		}
		pw.flush();
		raiseEvent(TestEvent.EVENT_WARNING, msg, sw.getBuffer().toString());
	}

	public boolean oneStepOnlyMode() {
		return convertStateBoolean(getStateObject("ONE_STEP_MODE"), false); //$NON-NLS-1$
	}


	// ********************** PROCESS FLOW METHODS **********************************************************
	/**
	 * Sets the next node to be executed.
	 */
	@Override
	public void setNextNode(String nextNode) {
		// After endTest sets stopTesting, any node choice is dropped so no further step can be
		// scheduled.
		if (stopTesting) {
			// testing has "ended" ignore any attempt to continue here
			return;
		}

		if (nextNode != null) {
			// An empty name or "continue" / "continue (quiet)" (any case) is only logged here; the
			// value itself is still stored unchanged below.
			if (StrUtil.isEmpty(nextNode)
					|| nextNode.equalsIgnoreCase("continue") //$NON-NLS-1$
					|| nextNode.equalsIgnoreCase("continue (quiet)")) { //$NON-NLS-1$
				if (nextNode.equalsIgnoreCase("continue (quiet)")) { //$NON-NLS-1$
					raiseEvent(TestEvent.EVENT_LOGMSG,
							getCurrentNodeName(), 
							ModuleCore.resources.get("autogen.test.TestExec.str.3", new String[] { "continue (quiet)" }) //$NON-NLS-1$ //$NON-NLS-2$
					);
				} else {
					raiseEvent(TestEvent.EVENT_LOGMSG,
							getCurrentNodeName(), 
							ModuleCore.resources.get("autogen.test.TestExec.str.4", new String[] { "continue" }) //$NON-NLS-1$ //$NON-NLS-2$
					);
				}
			}
		}
        tsInfo.setNextNode(nextNode);
	}

	/**
	 * Gets the next node to be executed by the executor.
	 */
	@Override
	public String getNextNode() {
		if (stopTesting) {
			// testing has "ended" ignore any attempt to continue here
			return null;
		}
        return tsInfo.getNextNode();
	}

	public void setCurrentNode(TestNode cNode) {
        tsInfo.setCurrentNode(cNode);
	}

	/**
	 * Return the last node (i.e. the one immediately preceding the currently active node)
	 *
	 * @return TestNode
	 */
	public TestNode getLastNode() {
        return tsInfo.getLastNode();
	}

	/**
	 * Returns the currently executing node.
	 *
	 * @return com.obvelor.lisa.test.TestNode
	 */
	public TestNode getCurrentNode() {
        return tsInfo.getCurrentNode();
	}

	@Override
	public String getCurrentNodeName() {
		return tsInfo.getCurrentNodeName();
	}

	public String getCurrentNodeUid() {
		return tsInfo.getCurrentNodeUid();
	}

	/**
	 * Clear current node
	 */
	void nodeExecEnded(TestNode c) {
		// Only when a successor was chosen does the current node move to last; with no next node
		// the current node stays set.
		if (tsInfo.getNextNode() != null && tsInfo.getCurrentNode() != null) {
            getModelExecHistory().notifyStepDone(tsInfo.getNextNode());
			tsInfo.setLastNode(tsInfo.getCurrentNode());
			tsInfo.clearCurrentNode();
		}
	}

	public synchronized CycleExecHistory getModelExecHistory() {
        return tsInfo.getModelExecHistory();
	}

    public synchronized void clearModelExecHistory() {
        tsInfo.clearModelExecHistory();
    }

    /**
	 * Sets the last response from a step/node. Calling this will store the response with the key
	 * lisa.<CURRENT_STEP_NAME>.rsp, the current node name with the key LISA_LAST_STEP and the response with
	 * the key LASTRESPONSE.
	 */
	public void setLastResponse(Object res) {
		if (tsInfo.getCurrentNode() != null) {
			String sn = tsInfo.getCurrentNode().getName();
			saveNodeResponse(sn, res);
			setStateValue(TestExec.LAST_EXECUTED_STEP, sn, false);
		}
		setStateValue(TestExec.RESPONSE, res, false);
		// The cached DOM belongs to the previous response and must be dropped whenever the
		// response or its charset changes.
		state.remove(DOM_KEY);
	}

	public void setLastResponseCharset(String charset) {
		setStateValue("lastResponseCharset", charset, false);
		state.remove(DOM_KEY);
	}

	public String getLastResponseCharset() {
		return (String)getStateObject("lastResponseCharset");
	}
	
	public void setLastHtmlResponse(HtmlResponseWrapper wrapper){
		setStateValue(LAST_HTML_RESPONSE, wrapper, false);
	}
	/**
	 * Returns the last html response. 
	 * 
	 * @return HtmlResponseWrapper
	 */
	public HtmlResponseWrapper getLastHtmlResponse() {
		return (HtmlResponseWrapper)getStateObject(LAST_HTML_RESPONSE);
	}
	public void saveNodeResponse(String nodeName, Object res) {
		setStateValue("lisa." + nodeName + ".rsp", res, false);    //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void removeNodeResponse(String nodeName) {
		// object comparison depending on object.equals
		Object lastResponse = getLastResponse();
		Object nodeResponse = getStateValue("lisa." + nodeName + ".rsp");
		
		// LASTRESPONSE is cleared only when it equals this node's saved response, so removing an
		// older node's response keeps the latest one.
		if (lastResponse != null && lastResponse.equals(nodeResponse)) {
			removeState(TestExec.RESPONSE);
		}
		
		removeState("lisa." + nodeName + ".rsp");		
	}

	public void removeNodeResponseTime(String nodeName) {
		removeState("lisa." + nodeName + ".rsp.time");
	}
	
	/**
	 * Gets the response saved for the named node
	 */
	public Object getNodeResponse(String nodeName) {
		return getStateObject("lisa." + nodeName + ".rsp");
	}

	/**
	 * Gets the response of the last run node/step.
	 *
	 * @return Object
	 */
	public Object getLastResponse() {
		return getStateObject(TestExec.RESPONSE);
	}

	/**
	 * Returns the lazily constructed document of the last response (parsed as XML, or an empty HTML document).
	 *
	 * @return Document
	 * @throws TestRunException
	 */
	public Document getLastResponseAsDocument() throws TestRunException {
		try {
			// The parsed document is cached under DOM_KEY until the next response or charset
			// change; with no response an empty HTML document is cached instead.
			Document c = (Document) getStateObject(DOM_KEY);
			if (c == null) {
				if (getLastResponse() != null) {
					c = XMLUtils.openXMLDocFromStrBuffer(getLastResponse().toString(),true);
				} else {
					c = XMLUtils.openHTMLDocFromStrBuffer("<html></html>");
				}
				setStateValue(DOM_KEY, c, false);
			}
			return c;
		} catch (Exception ex) {
			throw new TestRunException(ModuleLegacy.resources.get("test.commt.badhtmlparse"), ex); //$NON-NLS-1$
		}
	}

	// ********************** END PROCESS FLOW METHODS *********************************************************

	// ********************** VARIOUS UTILITY AND TEARDOWN METHODS *********************************************

	/**
	 * Old way to stop the test; it only performs a stopSoon(). Please use stopSoon() now.
	 */
	public void stopTest() {
		cat.warn("The method stopTest() is deprecated. It performs a stopSoon(), not a kill type logic"); //$NON-NLS-1$
		stopSoon();
	}

	/**
	 * Tell test exec that we're planning to kill this task soon
	 */
	public void stopSoon() {
		stopSoon = true;
	}

	/**
	 * Is the task marked to be killed soon?
	 *
	 * @return boolean
	 */
	public boolean isStopSoon() {
		return stopSoon;
	}

	private int endCalledCount = 0;

	public void endTest() {
		// Counts every call; the final node runs only on the first, so a re-entrant call from
		// inside the final node skips it and continues to teardown.
		endCalledCount++;
		// just in case..
		stopSoon = true;

		if (stopTesting) {
			// don't call me again
			return;
		}

		if (endCalledCount == 1) {
			// fire finally (blocking, but only once!)
			try {
				if (!StrUtil.isEmpty(getTestCase().getFinalNode())) {
					String finalNode = parseInState(getTestCase().getFinalNode());
					boolean didExec = getTestCase().execute(this, finalNode);
					if (!didExec) {
						throw new TestRunException(finalNode, ModuleCore.resources.get("autogen.test.TestExec.str.6"), new Exception()); //$NON-NLS-1$
					}
				}
			} catch (LisaException ex) {
				raiseEvent(TestEvent.EVENT_TESTRUNERROR, ModuleLegacy.resources.get("test.texec.fnerror"), ex.toString()); //$NON-NLS-1$
				// A failing final node aborts teardown: stopTesting stays false, and later calls
				// skip the final node because the count is above 1.
				throw new RuntimeException(ex);
			}
		}

		// stop it now
		stopTesting = true;

		// this ensures that no further nodes will fire
		setNextNode(null);

		// signal the end of testing for companions and tail command
		CompanionSupport.signalTestEnded(this);
		TailFileAssertion.signalTestEnded(this);

		// Manually destroy all managed state objects
		cleanupManagedState(state);

		// end test event
		raiseEvent(TestEvent.EVENT_STOPTESTSIGNAL, getUniqueId(), ModuleLegacy.resources.get("test.texec.longstop")); //$NON-NLS-1$

        getModelExecHistory().notifyModelDone();

		TestEvent te = new HistoryEvent(this,
				getUniqueId(), "", "", 53, getModelExecHistory());
		eMgr.pushEvent(te, false);

		// do cleanup
		getTestCase().destroy(this);
	}

	public String produceTestHistory() {
		long ts = System.currentTimeMillis();

        getModelExecHistory().notifyModelDone();
        String historyReport = getModelExecHistory().toXML(true, true);
		long te = System.currentTimeMillis();

		cat.debug("end/fail Build exec history took " + (te - ts) + " millis"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return historyReport;
	}

	void cleanupManagedState(Map state) {
		Iterator<?> i = state.values().iterator();
		while (i.hasNext()) {
			Object v = i.next();
			// Only ManagedState values are destroyed; a failure in one is logged and the rest
			// still run.
			if (!(v instanceof ManagedState)) {
				continue;
			}
			
			ManagedState ms = (ManagedState) v;
            try {
                ms.destroy(this);
                //log Destroying ms
                log(ModuleCore.resources.get("autogen.test.TestExec.str.7"), //$NON-NLS-1$
                    ModuleCore.resources.get("autogen.test.TestExec.str.8", new String[] {ms.getName()})); //$NON-NLS-1$
            } catch (Throwable tw) {
                String msg = ModuleCore.resources.get("autogen.test.TestExec.str.9", 
                                                      new String[]{ms.getName(),tw.getMessage()}); //$NON-NLS-1$
                log(msg, LisaException.exceptionToString(
                    ModuleCore.resources.get("autogen.test.TestExec.str.7", new String[0]), //$NON-NLS-1$
                     "", //$NON-NLS-1$
                     msg,
                     tw)); //$NON-NLS-1$
            }
        }

		// remove the parent test marker
		removeState(TestExec.FROM_PARENT_TEST_MARKER_KEY);
	}

	// ********************** END VARIOUS UTILITY AND TEARDOWN METHODS *****************************************



	/* ********************** LISA PROPERTY MANAGEMENT ******************************************* */

	public boolean isTestEnding() {
		return stopTesting;
	}

	/**
	 * Check to see if the test is in debug mode, i.e. whether the DEBUG property is set to a true value.
	 *
	 * @return boolean
	 */
	public boolean debug() {
		return getStateBoolean("DEBUG", false); //$NON-NLS-1$
	}

	/**
	 * Get a boolean state variable that is bound to the key; allows you to specify a default if not there.
	 *
	 * @param key String
	 * @param def boolean
	 * @return boolean
	 */
	@Override
	public boolean getStateBoolean(String key, boolean def) {
		return convertStateBoolean(getStateObject(key), def);
	}

	/**
	 * Convert a state object into a boolean value.
	 *
	 * @param o
	 * @param def
	 * @return
	 */
	public static boolean convertStateBoolean(Object o, boolean def) {
		// Null or "" yields the default; any other string is true only when it starts with Y, T or
		// ON in any case, so "no" or "1" is false, not the default.
		if ((o == null) || (o.equals(""))) { //$NON-NLS-1$
			return def;
		}
		// try string
		if (o instanceof String) {
			String s = (String) o;
			String upper = s.toUpperCase();
			return upper.startsWith("Y") || upper.startsWith("T") || upper
					.startsWith("ON"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// try boolean
		else if (o instanceof Boolean) {
			Boolean b = (Boolean) o;
			return b.booleanValue();
		} else {
			return def;
		}
	}

	/**
	 * Get a int state variable that is bound to the key; allows you to specify a default if not there.
	 *
	 * @param key String
	 * @param def int
	 * @return int
	 */
	@Override
	public int getStateInt(String key, int def) {
		return convertStateInt(getStateObject(key), def);
	}

	/**
	 * Convert a state object into a int value.
	 *
	 * @param o
	 * @param def
	 * @return
	 */
	public static int convertStateInt(Object o, int def) {
		if (o == null) {
			return def;
		}
		// try string
		if (o instanceof String) {
			String s = (String) o;
			try {
				// Plain parse first; the locale-aware fallback accepts grouped forms such as
				// "1,000" giving 1000, and stops at the first non-numeric text.
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				// try international parse
				try {
					NumberFormat nf = NumberFormat.getIntegerInstance();
					return nf.parse(s).intValue();
				} catch (Exception ex) {
					return def;
				}
			}
		}
		// try int
		else if (o instanceof Integer) {
			Integer i = (Integer) o;
			return i.intValue();
		} else {
			return def;
		}
	}

	/**
	 * Get a String state variable that is bound to the key; allows you to specify a default if not there.
	 *
	 * @param key String
	 * @param def String
	 * @return String
	 */
	@Override
	public String getStateString(String key, String def) {
		return convertStateString(getStateObject(key), def);
	}

	@Override
	public void setEncryptedStateValue(final String unencryptedKey, 
	                            final String encryptedKey,
	                            final String vValue)
	{
    	try
    	{
    		setStateValue(encryptedKey,
    		               AESCrypto.encrypt(vValue), true);
    	}
    	catch ( Exception e )
    	{
    	    cat.error("Unable to encrypt value for " + encryptedKey + " storing unencrypted", e);
    	    setStateValue(unencryptedKey, vValue, false);
    	}
	}

	@Override
	public String getEncryptedStateString(final String unencryptedKey, final String encryptedKey, final String def)
	{
		// The encrypted value, when present and non-empty, wins over the plain one; if decryption
		// fails the plain value (or default) is returned.
		final String valEnc = convertStateString(getStateObject(encryptedKey), def);
		String val = convertStateString(getStateObject(unencryptedKey), def);
		try
		{
			if (valEnc != null && valEnc.length() > 0)
			{
				val =  AESCrypto.decrypt(valEnc);
			}
		}
		catch ( Exception e )
		{
			cat.error("Unable to decrypt " + encryptedKey, e);
		}
		return val;
	}

	/**
	 * Convert a state object into a String value.
	 *
	 * @param o
	 * @param def
	 * @return
	 */
	public static String convertStateString(Object o, String def) {
		if (o == null) {
			return def;
		}
		else if (o instanceof String) {
			return (String) o;
		}
		else {
			try {
				return o.toString();
			}
			catch (Throwable tw) {
				return def;
			}

		}
	}

	public Object getStateObject(String sKey, boolean quietly) {
		Object o = getStateObject(sKey, state);
		// The virtual-service key and "lisa.hidden..." keys are never recorded as used in the
		// history.
		if ((! quietly) && (! "LISA_VIRTUAL_SERVICE".equals(sKey))) {
			// skip unwanted ones
            if (sKey != null && !sKey.startsWith("lisa.hidden")) {
                getModelExecHistory().notifyPropUsed(sKey, o);
            }
		}
        return o;
    }
	/**
	 * Gets a property value for the key specified. The state is checked first (also for an encrypted "_enc" variant),
	 * then the Java system properties. Else null is returned.
	 *
	 * @param sKey - the key value
	 * @return Object - the value to the bound key.
	 */
	@Override
	public Object getStateObject(String sKey) {
		return getStateObject(sKey, false);
	}
	
	public Object getStateValue(String sKey) {
	    return getStateObject(sKey, false);
	}
	
	Object getStateObject(String sKey, Map state) {
		if ((sKey == null) || (sKey.length() == 0)) {
			return null;
		}

		// ----------------------
		Object v = null;
		// first we look in the state
		if (state != null) {
			// A plain key wins over its "_enc" variant; the encrypted form is only consulted when
			// the plain key is absent, so setting both means the encrypted one is ignored.
			v = state.get(sKey);
			if (v == null) {
				String encryptedKey = sKey + ENC_SUFFIX;
				v = state.get(encryptedKey);
				if (v != null) {
					v = decryptValue(v, encryptedKey);
				}
			}
		}

		// now we look for a System property
		if (v == null) {
			// The shared static instance reads live JVM system properties; every other instance
			// reads the snapshot copied at construction, so properties set after construction are
			// invisible to it.
			v = (this == INSTANCE) ? System.getProperty(sKey) : sysProps.get(sKey);
			if (v == null) {
				String encryptedKey = sKey + ENC_SUFFIX;
				v = (this == INSTANCE) ? System.getProperty(encryptedKey) : sysProps.get(encryptedKey);
				if (v != null) {
					v = decryptValue(v, encryptedKey);
				}

			}
		}

		// the null marker stands for a null value
		if ((v != null) && v.equals(NULL_VALUE)) {
			v = null;
		}

		return v;
	}

	private static Object decryptValue(Object v, String encryptedKey) {
		try {
			return AESCrypto.decrypt(v.toString());
		} catch (Exception e) {
			cat.warn("Unable to decrypt property " + encryptedKey + ": " + e.getMessage(), e);
		}
		// A failed decryption yields null, which lets the lookup fall through to system properties
		// as if the key were unset.
		return null;
	}

	/**
	 * Sets a property value for the key specified. The java system properties are never changed; we set property values
	 * that are driven from the test properties (runs, datasets etc.) Values set this way will overwrite empty run,
	 * globals, launch data and dataset values.
	 */
	@Override
	public void setStateValue(String sKey, Object vValue) {
		setStateValue(sKey, vValue, true);
	}

    @Override
    public void setStateObject(String sKey, Object vValue) {
        setStateValue(sKey, vValue);
    }
	
	public void registerPropChangedMap(Map<String, String> entry)
	{
		this.propChangedMap = entry;
	}
	
	public void unregisterPropChangedMap()
	{
		this.propChangedMap = null;
	}

	/**
	 * Sets a property value for the key specified. The java system properties are never changed; we set property values
	 * that are driven from the test properties (runs, datasets etc.) Values set this way will overwrite empty run,
	 * globals, launch data and dataset values.
	 */
	@Override
	public void setStateValue(String sKey, Object vValue, boolean log) {
		if (sKey == null) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.TestExec.str.10")); //$NON-NLS-1$
		}


		// in VSE, no property events unless info is enabled and we are not load testing
		if (Environment.isVse() && (!VSE_HELPER.isInfoEnabled() || LoadTestSupport.isLoadTesting())) {
			log = false;
		}

		if (warnOnLargeKeys) {
			int len = sKey.length();
			if (len > largeKeyWarnThreshold) {
				cat.warn("Warning: testExec is setting a prop with a large key name '" + sKey + "' length " + len);
			}
		}

		String newValue = getStringValue(vValue);

	    // record the old value if property changes are tracked
	    if (propChangedMap != null)
	    {
	    	List<String> values = new ArrayList<String>();
	    	
	    	Object oldObjectValue = state.get(sKey);
	    	String oldValue = getStringValue(oldObjectValue);
	    	values.add(oldValue);
	    	propChangedMap.put(sKey, oldValue);
	    }
		
		// A null value removes the key, because the concurrent map cannot hold nulls.
		if (vValue == null) {
			// if the value is null remove the state (this is the same as
			// removeStateValue() )
			state.remove(sKey);
			if (log) {
				raiseEvent(TestEvent.EVENT_SETPROP, sKey, REMOVED, false);
			}
		} else {
			state.put(sKey, vValue);
			if (cat.isDebugEnabled()) {
				cat.debug("setStateValue '" + sKey + "' to '" + vValue + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}        
			if (log) {
				raiseEvent(TestEvent.EVENT_SETPROP, sKey, newValue, false);
			}
		}

		if ("LISA_VIRTUAL_SERVICE".equals(sKey)) {
            // Setting this key to any non-null value marks the execution as in VSE; removing it
            // clears the flag.
            getTestExecInfo().setInVSEServer(vValue != null);
		}
		
        getModelExecHistory().notifyPropSet(sKey, vValue);
        }

		
	public String getStringValue(Object value)
	{
    	// convert the value to a string
		if (value == null)
		{
		    return ModuleCore.resources.get("autogen.util.license.License.str.31");
		}

		String s = PropertyUtils.getStringForProperty(value);
		if (s == null)
		{
            return ModuleCore.resources.get("autogen.util.license.License.str.31"); //$NON-NLS-1$
        }
		
		// An empty value is shown as two quotes so events can distinguish it from a missing one.
		if (s.isEmpty()) {
			return "''";
		}
		// crop to the maximum event data length
		return StrUtil.getEventDataInMaxLen(s).intern();
	}
	/**
	 * Remove a state value and fire a property set event with the property key and a value of "REMOVED".
	 */
	@Override
	public void removeState(String sKey) {
		Object v = state.remove(sKey);
		if (cat.isDebugEnabled()) {
			cat.debug("removeStateValue '" + sKey + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}        
		
		// Same suppression rule as setStateValue, except the test is on this execution being in
		// VSE rather than the environment.
		if (v != null && (!VSE_HELPER.isInVSEServer(this) || (VSE_HELPER.isInfoEnabled() && !LoadTestSupport.isLoadTesting()))) {
			raiseEvent(TestEvent.EVENT_SETPROP, sKey, REMOVED, false);
		}
	}

	public void removeStatePropsStartingWith(String prefix) {
		if (StrUtil.isEmpty(prefix)) {
			return;
		}
		int originalSize = state.size();

		Set<String> keys = state.keySet();
		Iterator<String> i = keys.iterator();
		// The key set is a live view; removing through its iterator deletes the state entries,
		// silently and without property events.
		while (i.hasNext()) {
			String key = i.next();
			if (key.startsWith(prefix)) {
				i.remove();
			}
		}
		if (cat.isTraceEnabled()) {
			cat.trace((Object) ("Original size " + originalSize + " size now " + state.size())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Call setStateValue() for all of the entries in this map, parsing keys and String values first.
	 */
	@Override
	public void setStateValues(Map props, boolean log) {
		setStateValues(props, log, true);
	}

	@Override
	public void setStateValues(Map props, boolean log, boolean parseInState) {
		Iterator<?> i = props.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<?, ?> me = (Map.Entry) i.next();
			// Keys go through toString, so non-String keys are stored by their text; keys are
			// parsed after values.
			String key = me.getKey().toString();
			Object value = me.getValue();
			if ((value instanceof String) && parseInState) {
				value = parseInState(value.toString());
			}
			if (parseInState) {
				key = parseInState(key);
			}
			setStateValue(key, value, log);
		}
	}

	public void setStateValues(ParameterList props, boolean log) {
		if ((props == null) || (props.size() == 0)) {
			return;
		}
		Enumeration<Parameter> e = props.terms();
		while (e.hasMoreElements()) {
			Parameter p = e.nextElement();
			String key = parseInState(p.getKey());
			String value = parseInState(p.getValue());
			setStateValue(key, value, log);
		}
	}

	/**
	 * @see com.obvelor.lisa.test.ITestExec#getAllState()
	 */
	@Override
	public Map<String, Object> getAllState() {
		// A copy, so callers may iterate or modify it without touching the live state.
		return new ConcurrentHashMap(state);
	}

    /**
     * Return a map of all of the root state object data -- only the serializable root state objects will be added.
     *
     * @return Map
     */
	public Map<Serializable, Serializable> getAllSerializableState() {
		return getAllSerializableState(false);
	}

    public Map<Serializable, Serializable> getAllSerializableState(boolean testEachKeyValuePair) {
        Map<Serializable, Serializable> map = new HashMap<Serializable, Serializable>();
        StringBuilder nonSerRootObjs = new StringBuilder();
        for (Map.Entry<?, ?> entry : getAllState().entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (key instanceof Serializable && value instanceof Serializable) {
                if (testEachKeyValuePair) {
                    try {
                        // Each pair is trial-written to detect nested non-serializable content
                        // that the instanceof check cannot see; only NotSerializableException
                        // skips a pair.
                        ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream());
                        try {
                            oos.writeObject(key);
                        } catch (NotSerializableException nse) {
                            cat.info("The key " + key + " was found to be not serializable, which is pretty weird coz its supposed to be a String");
                            // so skip the pair anyway
                            continue;
                        }
                        try {
                            oos.writeObject(value);
                        } catch (NotSerializableException nse) {
                            cat.info("The value for key " + key + " (" + value + ") was found to be not serializable");
                            // so skip the pair anyway
                            continue;
                        }
                    } catch (IOException ioe) {
                        // should never happen
                        throw new RuntimeException(ioe);
                    }
                }
                // all is well put it into the map
                map.put((Serializable) key, (Serializable) value);
            } else {
                String message;
                if (!(key instanceof Serializable) && !(value instanceof Serializable)) {
                    message = ModuleCore.resources.get("autogen.test.TestExec.str.11", new Object[] {key, value}); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (!(key instanceof Serializable)) {
                    message = ModuleCore.resources.get("autogen.test.TestExec.str.12", new Object[] {key, value}); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    message = ModuleCore.resources.get("autogen.test.TestExec.str.13", new Object[] {key, value}); //$NON-NLS-1$ //$NON-NLS-2$
                }
                nonSerRootObjs.append(message).append("; "); //$NON-NLS-1$
            }
        }
        if (nonSerRootObjs.length() > 0) {
            cat.debug("TestExec.getAllSerializableState(), currentNodeName=" + getCurrentNodeName() 
                      + ", non-serializable entries=" + nonSerRootObjs.toString());
        }
        
        return map;
    }

	private Boolean shootBlanks;
	public boolean isShootBlanks() {
		// Read once and cached; later changes to lisa.props.blankOnMissing have no effect on this
		// execution.
		if (shootBlanks == null) {
			shootBlanks = getStateBoolean("lisa.props.blankOnMissing", false) ? Boolean.TRUE : Boolean.FALSE; //$NON-NLS-1$
		}
		return shootBlanks.booleanValue();
	}
	// ********************** END LISA PROPERTY MANAGEMENT *******************************************


	// ************************** START LISA PROPERTY VALUE PARSING METHODS **************************

    public static boolean hasState(final StringBuffer sContent) {
		if (sContent == null) {
			return false;
		}
		return hasState(sContent.toString());
	}

    public static boolean hasState(final StringBuilder sContent) {
	    if (sContent == null) {
		    return false;
	    }
	    return hasState(sContent.toString());
    }

    public static boolean hasState(final String sContent) {
		if (sContent == null || sContent.length() == 0) {
			return false;
		}
		// True only for a "{{" followed later by a "}}" that does not overlap it; "{{}}" counts,
		// "{{}" does not.
		for (int i = 0; i < sContent.length() - 1; i++) {
			if (sContent.charAt(i) == '{' && sContent.charAt(i + 1) == '{') {
				for (int j = i + 2; j < sContent.length() - 1; j++) {
					if (sContent.charAt(j) == '}' && sContent.charAt(j + 1) == '}') {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static String parseInState(String sContent, Map state) {
		return parseInState(sContent, state, false);
	}

	public static String parseInState(String sContent, Map state, boolean warnIfNotSubstituted) {
	    if (StrUtil.isEmpty(sContent)) {
		    return sContent;
	    }
		// Anything under five characters cannot hold "{{", a name and "}}", so it is returned
		// unparsed.
		if (sContent.length()  <  5) {
			return sContent;
		}

		// create an sb for perf
		StringBuilder sb = new StringBuilder(sContent);
		INSTANCE.parseInState(sb, state, null, false, false, warnIfNotSubstituted, 0);
		return sb.toString();
	}

	void parseInState(StringBuilder sContent, Map<?,?> state, TestExec ts, boolean shootBlanks, boolean lastTime, boolean warnIfNotSubstituted, int depth) {
		ParseInState fastParser = new ParseInState(this);
		// On the last pass nested property values are left as written: starting at the depth
		// limit stops their expansion.
		fastParser.parseInState(sContent, state, ts, shootBlanks, warnIfNotSubstituted, lastTime ? MAX_DEPTH : depth);
	}

	@Deprecated
	public Object exececuteExpression(String script) {
		return executeExpression(script);
	}

	@Deprecated
	public Object exececuteScript(String script) throws EvalError {
		return executeScript(script);
	}

	public Object executeExpression(String script) {
		return ScriptExecHandler.execExpression(script, state, this);
	}

	public Object executeScript(String script) throws EvalError {
		// this may not be the most efficient thing in the world, but it's better for it to work right
		script = parseInState(script);

		// Delegate back to handler
		return ScriptExecHandler.executeScript(this, script);
	}

	String doVSEProp(Map<?,?> state, String sProperties) {
		// Expects a leading marker character and a ';'; without ';' the substring throws.
		String propName = sProperties.substring(1, sProperties.indexOf(';'));

		Object v = getStateObject(propName, state);
		if (v == null || StrUtil.isEmpty(v.toString())) {
			v = substituteOriginalValue(sProperties, v);
		}

		return v == null ? null : v.toString();
	}

	private Object substituteOriginalValue(String sProperties, Object v) {
		if(cat.isDebugEnabled()) {
			cat.debug("Dereferencing magic string " + sProperties + " got null or empty back from state map ");
		}

		if(TestExec.VSE_FALLBACK) {
			// check for an original value embedded as /* ... */
			if (!sProperties.contains("/*") || !sProperties.contains("*/")) {
				// no original value, keep what we have
				if(cat.isDebugEnabled()) {
					cat.debug("We are in fallback mode, but we didn't find an original value in: " + sProperties);
				}
			} else {
				// we have the original snippet in there, lets return that goodness
				int startOrigValue = sProperties.indexOf("/*") + 2;
				// take the last end to allow comments in the original values
				int endOrigValue = sProperties.lastIndexOf("*/");
				String origValue = sProperties.substring(startOrigValue, endOrigValue);
				if(cat.isDebugEnabled()) {
					cat.debug("We are in fallback mode so we will return the original value " + origValue);
				}

				// take out the magic property etc and return the value
				v = origValue;
			}
		}
		return v;
	}

	public static void getKeysFromString(Collection keyList, String sContent) {
		// temp buffer
		if (StrUtil.isEmpty(sContent)) {
			return;
		}
		StringBuffer tok = new StringBuffer();
		int size = sContent.length();
		int start = 0;
		for (start = 0; start < size - 1; start++) {
			char ch = sContent.charAt(start);
			// starting state
			if (ch == '{' && sContent.charAt(start + 1) == '{') {
				// Extra opening braces are skipped so "{{{k}}" yields "k"; the braces before the
				// final pair are treated as literal.
				while (true) {
					if (sContent.length() > start + 2
							&& sContent.charAt(start + 2) == '{') {
						start++;
					} else {
						break;
					}
				}
				boolean found = false;
				int end = start + 2;
				while (found == false && end + 1 < size) {
					if (sContent.charAt(end) != '}'
							|| sContent.charAt(end + 1) != '}') {
						tok.append(sContent.charAt(end));
					} else {
						// found up the previous ending, close out and
						// continue
						found = true;
						break;
					}
					end++;
				}
				if (!found) {
					continue;
				}
				String addThisKey = tok.toString();
				int equalIndex = addThisKey.indexOf('=');
				// Tokens containing '=' are assignments or expressions, not keys, and are not
				// collected.
				if (equalIndex == -1) {
					keyList.add(addThisKey);
				}
				// clear for next round
				tok.setLength(0);
				// Jumps to the closing braces; the loop increment then steps past the first '}'.
				start += (end - start);
			}
		}
	}

	/**
	 * Convenience method that let's you strip the {{ and }} off of a key value string.
	 *
	 * @param keyString
	 * @return String with {{ and }} removed if they were there.
	 */
	public static String stripKeyNotation(String keyString) {
		// Shorter than four characters cannot hold both "{{" and "}}"; the length test is made
		// before trimming.
		if (keyString == null || keyString.length() < 4) {
			return keyString;
		}
		keyString = keyString.trim();
		if (!keyString.startsWith("{{") || !keyString.endsWith("}}")) { //$NON-NLS-1$ //$NON-NLS-2$
			return keyString;
		}
		keyString = keyString.substring(2, keyString.length() - 2);
		return keyString;
	}

	// ************************** END LISA PROPERTY VALUE PARSING METHODS ************************

	// ************************** START DEBUG METHODS ************************************************

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
        StringBuffer sb = new StringBuffer();
		if (state != null) {
            for (String sKey : state.keySet()) {
                Object o = state.get(sKey);
                if (o != null) {
                    String s = StrUtil.getEventDataInMaxLen(o.toString());
                    sb.append(sKey).append("=").append(s).append("<BR>\n"); //$NON-NLS-1$
                } else {
                    sb.append(sKey).append("=").append("null").append("<BR>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
		}
		return sb.toString();
	}

	// ************************** END DEBUG METHODS **************************************************

	public Map getStateHTTPCookies() {
		Map<String, Object> m = new ConcurrentHashMap();
		for (String key : state.keySet()) {
			if (key.startsWith("LISA_COOKIE_")) { //$NON-NLS-1$
				m.put(key, state.get(key));
			}
		}
		return m;
	}

	@Override
	public String[] getStateProps() {
		return state.keySet().toArray(new String[0]);
	}

	public TestCaseInfo getDesignTimeInfo() {
		return (TestCaseInfo) getStateValue("lisa.designtime.testcaseinfo");//$NON-NLS-1$
	}

	/**
	 * Check if this test instance was run under a parent test (so we need to hookup some parent's facilities
	 *
	 * @return
	 */
	public boolean isPassedFromParentTest() {
		if (getStateValue(TestExec.FROM_PARENT_TEST_MARKER_KEY) != null) {
			return true;
		} else {
			return false;
		}
	}

	public void destroyLocalDataSets() {
		for (DataSet ds : getLocalDataSets().values()) {
			try {
				ds.destroy();
			}
			catch (Throwable tw) {
				cat.info("Error doing destroy() on data set: " + tw.getMessage(), tw); //$NON-NLS-1$
			}
		}
	}

	/**
	 * This method returns a custom parser for our "state management"
	 *
	 * @return
	 */
	public ModelExecStateParser getStateParser() {
		return new ModelExecStateParser() {
			public String parseInState(CharSequence sequence) {
				return TestExec.this.parseInState(sequence.toString());
			}

			public boolean hasState(CharSequence sequence) {
				return TestExec.hasState(sequence.toString());
			}
		};
	}

	@NonNls
	public static void main(String[] args) throws Exception {
		makeSimpleTestExec().parseInState("{{LISA_HOME}}");
	}

	public TestExecInfo getTestExecInfo() {
		return tsInfo;
	}

	public String parseInState(String sContent) {
		return parseInState(sContent, false);
	}

	public String parseInState(String sContent, boolean warnIfNotSubstituted) {
	    if (StrUtil.isEmpty(sContent)) {
	        return sContent;
        }
        ParseInState fastParser = new ParseInState(this);
        return fastParser.parseInState(sContent, state, this, isShootBlanks(), warnIfNotSubstituted, 0);
    }

    /**
     * Parses state values into the given buffer.
     */
	@Deprecated
	public void parseInState(StringBuffer sContent) {
		parseInState(sContent, false);
	}

	@Override
	public void parseInState(StringBuilder sContent) {
		parseInState(sContent, false);
	}

	@Deprecated
	public void parseInState(StringBuffer sContent, boolean warnIfNotSubstituted) {
		// create an sb for perf
		StringBuilder sb = new StringBuilder(sContent);
		parseInState(sb, state, this, isShootBlanks(), false, warnIfNotSubstituted, 0);
		sContent.setLength(0);
		sContent.append(sb.toString());
	}

	public void parseInState (StringBuilder sContent, boolean warnIfNotSubstituted) {
		parseInState(sContent, state, this, isShootBlanks(), false, warnIfNotSubstituted, 0);
	}

	public String parseInStateControlNesting(String sContent, boolean allowNesting) {
		if (!hasState(sContent)) {
			return sContent;
		}
		// create an sb for perf
		StringBuilder sb = new StringBuilder(sContent.length() * 2);
		sb.append(sContent);
		parseInState(sb, state, this, isShootBlanks(), !allowNesting, false, 0);
		return sb.toString();
	}
}
