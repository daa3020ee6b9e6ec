/*
 * Defines the record for one event raised during a test run, together with the numeric event ids,
 * their localized, English and legacy names, and preset arrays of ids used as event filters.
 * getIDFromName turns a name into an id by trying localized, English, legacy and then custom
 * names, and getNameFromID goes the other way. Custom names are read once from the
 * lisa.test.custevents system property and cached in two static maps. The constructor range-checks
 * the id, stamps the current time, takes the staging uid from the current thread's test exec and
 * replaces null text with a not-available string. lite() trims the long description of routine
 * events, and a shared XStream with an attribute-based converter writes and reads events.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements Serializable, so the instance fields are also the Java serialization form, alongside
 * the attribute form written by TestEventConverter. After the public constructor has run, every
 * String field is non-null, while the int fields and the timestamp hold whatever was passed or
 * stamped.
 */
public class TestEvent implements Serializable
{
    /**
     * Keeps Java serialization of events compatible while this value stays the same; changing it
     * makes earlier serialized streams unreadable by this class.
     */
    private static final long serialVersionUID = 6236683479912102926L;
    /**
     * In the shown code this logger is used only by lite(), and only when debug output is enabled.
     */
    private static Log LOGGER = LogFactory.getLog("com.obvelor.lisa.test.TestEvent");

    private String test;
    private String run;
    private String simName;
    private int instance;
    /**
     * Holds what the labels call the cycle: the cycle label in I18nToAttrib maps to the "robot"
     * attribute, and eventFields calls the same column Cycle.
     */
    private int robot;
    /**
     * The numeric event id. The constructor and setEvent keep it within 0..1024, which leaves room
     * for custom ids above MAX_KNOWN_EVENT.
     */
    private int event;
    /**
     * The constructor sets this to the creation time, but unmarshal replaces it with the stored
     * value. The converter writes it as epoch milliseconds.
     */
    private Date timestamp;
    private String shortDesc;
    private String longDesc;
    private String step;
    private String stepUid;
    private String stagingUid;    // test staging unique id

    /**
     * One XStream instance is shared by the whole class. The static block further down sets its
     * security rules and converter, so it must run before getXStreamer's result is used.
     */
    private static final XStream xstream = new XStream();

    /**
     * Maps each localized field label to the attribute name that TestEventConverter uses, for
     * example the simulator label to "sim". Keys are resolved through resource lookups when the
     * class loads. If two labels resolve to the same text, the later put replaces the earlier one.
     */
    public static final HashMap<String, String> I18nToAttrib = new HashMap<String, String>();

    static {
        // The keys come from ModuleCore.resources, so this block depends on that resource bundle
        // being loadable when TestEvent is first initialized.
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.test.name", new String[0]), "test");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.run.name", new String[0]), "run");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.simulator.name", new String[0]), "sim");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.instance", new String[0]), "instance");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.cycle", new String[0]), "robot");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.step.name", new String[0]), "step");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.event.id", new String[0]), "event");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.timestamp", new String[0]), "timestamp");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.short.desc", new String[0]), "short");
        I18nToAttrib.put(ModuleCore.resources.get("testevent.event.name.long.desc", new String[0]), "long");
    }

    /**
     * Ten fixed, untranslated column labels for an event's fields, in the order test name, run,
     * simulator, instance, cycle, id, timestamp, short, long and step.
     */
    @NonNls
    public static final String eventFields[] = {"TestName", "Run", "Simulator", "Instance", "Cycle", // NON-NLS
            "EventID", "Timestamp", "Short", "Long", "Step"};

    /*
     * when you add new events be sure to increase MAX_ACTUAL_EVENT.
     * See where MAX_KNOWN_EVENT and MAX_ACTUAL_EVENT are declared
     * for a proper comment about this.
     * Also, when adding new events update
     * eventNames and eventNamesNonNls.
     */

    @NonNls
    public static final String eventNames[] = new String[]{ModuleCore.resources.get("autogen.test.TestEvent.str.0", new String[0]),      // EVENT_COORDSERVERCREATED=0;
            ModuleCore.resources.get("autogen.test.TestEvent.str.1", new String[0]),      // EVENT_REMOVECOORDSERVER=1;
            ModuleCore.resources.get("autogen.test.TestEvent.str.2", new String[0]),      // EVENT_NEWCOORDINATOR=2;
            ModuleCore.resources.get("autogen.test.TestEvent.str.3", new String[0]),      // EVENT_REMOVECOORDINATOR=3;
            ModuleCore.resources.get("autogen.test.TestEvent.str.4", new String[0]),      // EVENT_TESTSTARTED=4;
            ModuleCore.resources.get("autogen.test.TestEvent.str.5", new String[0]),      // EVENT_TESTEND=5;
            ModuleCore.resources.get("autogen.test.TestEvent.str.6", new String[0]),      // EVENT_VUSERSTART=6;
            ModuleCore.resources.get("autogen.test.TestEvent.str.7", new String[0]),      // EVENT_VUSERSTOP=7;
            ModuleCore.resources.get("autogen.test.TestEvent.str.8", new String[0]),      // EVENT_SIMSTARTED=8;
            ModuleCore.resources.get("autogen.test.TestEvent.str.9", new String[0]),      // EVENT_SIMEND=9;
            ModuleCore.resources.get("autogen.test.TestEvent.str.10", new String[0]),      // EVENT_INIT=10;
            ModuleCore.resources.get("autogen.test.TestEvent.str.11", new String[0]),      // EVENT_START=11;
            ModuleCore.resources.get("autogen.test.TestEvent.str.12", new String[0]),      // EVENT_NORMALEND=12;
            ModuleCore.resources.get("autogen.test.TestEvent.str.13", new String[0]),      // EVENT_TESTFAILED=13;
            ModuleCore.resources.get("autogen.test.TestEvent.str.14", new String[0]),      // EVENT_SETPROP=14;
            ModuleCore.resources.get("autogen.test.TestEvent.str.15", new String[0]),      // EVENT_TRANSACTION=15;
            ModuleCore.resources.get("autogen.test.TestEvent.str.16", new String[0]),      // EVENT_ASSERT=16;
            ModuleCore.resources.get("autogen.test.TestEvent.str.17", new String[0]),      // EVENT_NODERESPONSE=17;
            ModuleCore.resources.get("autogen.test.TestEvent.str.18", new String[0]),      // EVENT_RESPTIME=18;
            ModuleCore.resources.get("autogen.test.TestEvent.str.19", new String[0]),      // EVENT_BANDWIDTH=19;
            ModuleCore.resources.get("autogen.test.TestEvent.str.20", new String[0]),      // EVENT_TRANSFAILED=20;
            ModuleCore.resources.get("autogen.test.TestEvent.str.21", new String[0]),      // EVENT_LOGMSG=21
            ModuleCore.resources.get("autogen.test.TestEvent.str.22", new String[0]),      // EVENT_NODEMSG=22,
            ModuleCore.resources.get("autogen.test.TestEvent.str.23", new String[0]),      // EVENT_TESTDEFERROR=23,
            ModuleCore.resources.get("autogen.test.TestEvent.str.24", new String[0]),      // EVENT_STOPTESTSIGNAL=24,
            ModuleCore.resources.get("autogen.test.TestEvent.str.25", new String[0]),      // EVENT_TESTRUNERROR=25,
            ModuleCore.resources.get("autogen.test.TestEvent.str.26", new String[0]),      // EVENT_REQUEST=26,
            ModuleCore.resources.get("autogen.test.TestEvent.str.27", new String[0]),      // EVENT_CALL=27,
            ModuleCore.resources.get("autogen.test.TestEvent.str.28", new String[0]),      // EVENT_CALLRESULT=28,
            ModuleCore.resources.get("autogen.test.TestEvent.str.29", new String[0]),      // EVENT_SUITE_STARTING=29;
            ModuleCore.resources.get("autogen.test.TestEvent.str.30", new String[0]),      // EVENT_SUITE_TESTSTAGED=30;
            ModuleCore.resources.get("autogen.test.TestEvent.str.31", new String[0]),      // EVENT_SUITE_TESTPASSED=31;
            ModuleCore.resources.get("autogen.test.TestEvent.str.32", new String[0]),      // EVENT_SUITE_TESTFAILED=32;
            ModuleCore.resources.get("autogen.test.TestEvent.str.33", new String[0]),      // EVENT_SUITE_FINISHED=33;
            ModuleCore.resources.get("autogen.test.TestEvent.str.34", new String[0]),      // EVENT_SUITE_SKIPPED=34;
            ModuleCore.resources.get("autogen.test.TestEvent.str.35", new String[0]),      // EVENT_SUITE_SETUPTEARDOWN = 35;
            ModuleCore.resources.get("autogen.test.TestEvent.str.36", new String[0]),      // EVENT_METRICALERT = 36;

            "Pathfinder",                      // EVENT_INTEGRATION = 37;
            ModuleCore.resources.get("autogen.test.TestEvent.str.37", new String[0]),      // EVENT_REQUEST_BANDWIDTH = 38;
            ModuleCore.resources.get("autogen.test.TestEvent.str.38", new String[0]),      // EVENT_RESPONSE_BANDWIDTH = 39;
            ModuleCore.resources.get("autogen.test.TestEvent.str.39", new String[0]),      // EVENT_SUBPROCESS = 40;
            ModuleCore.resources.get("autogen.test.TestEvent.str.40", new String[0]),      // EVENT_WARNING = 41
            ModuleCore.resources.get("autogen.test.TestEvent.str.41", new String[0]),      // EVENT_VSE_SERVER_RESET = 42
            ModuleCore.resources.get("autogen.test.TestEvent.str.42", new String[0]),      // EVENT_VSE_SERVER_STOP = 43
            ModuleCore.resources.get("autogen.test.TestEvent.str.43", new String[0]),      // EVENT_VSE_SERVER_SHUTDOWN = 44
            ModuleCore.resources.get("autogen.test.TestEvent.str.44", new String[0]),      // EVENT_VSE_SERVICE_START = 45
            ModuleCore.resources.get("autogen.test.TestEvent.str.45", new String[0]),      // EVENT_VSE_SERVICE_STOP = 46
            ModuleCore.resources.get("autogen.test.TestEvent.str.46", new String[0]),      // EVENT_VSE_TRANS_MATCH = 47
            ModuleCore.resources.get("autogen.test.TestEvent.str.47", new String[0]),      // EVENT_VSE_NO_TRANS_MATCH = 48
            ModuleCore.resources.get("autogen.test.TestEvent.str.48", new String[0]),      // EVENT_VSE_LOG = 49
            ModuleCore.resources.get("autogen.test.TestEvent.str.49", new String[0]),      // EVENT_ABORT = 50
            ModuleCore.resources.get("autogen.test.TestEvent.str.50", new String[0]),      // EVENT_NODE_TARGET = 51
            ModuleCore.resources.get("autogen.test.TestEvent.str.51", new String[0]),      // EVENT_NODE_HISTORY = 52
            ModuleCore.resources.get("autogen.test.TestEvent.str.52", new String[0]),      // EVENT_CYCLE_HISTORY = 53
            ModuleCore.resources.get("autogen.test.TestEvent.str.53", new String[0]),      // EVENT_SUITE_HISTORY = 54
            ModuleCore.resources.get("autogen.test.TestEvent.str.54", new String[0]),      // EVENT_ASSERT_EVALUATED = 55
            ModuleCore.resources.get("autogen.test.TestEvent.str.55", new String[0]),      // EVENT_METRIC_START = 56
            ModuleCore.resources.get("autogen.test.TestEvent.str.56", new String[0]),      // EVENT_METRIC_VALUE = 57
            ModuleCore.resources.get("autogen.test.TestEvent.str.57", new String[0]),      // EVENT_DATA_SET_READ = 58
            ModuleCore.resources.get("autogen.test.TestEvent.str.58", new String[0]),      // EVENT_TEST_NOT_ACTIVE = 59
            ModuleCore.resources.get("autogen.test.TestEvent.str.59", new String[0]),      // EVENT_HTTP_PERFSTATS = 60
            ModuleCore.resources.get("autogen.test.TestEvent.str.60", new String[0]),      // EVENT_SUBPROCESS_ENDED = 61
            ModuleCore.resources.get("autogen.test.TestEvent.str.61", new String[0]),      // EVENT_VS_TRANSACTION_FINISHED = 62
            ModuleCore.resources.get("autogen.test.TestEvent.str.62", new String[0]),      // EVENT_PROFILE = 63

            ModuleCore.resources.get("autogen.test.TestEvent.str.68", new String[0]),      // EVENT_SUITE_TESTABORTED = 64
            ModuleCore.resources.get("autogen.test.TestEvent.str.69", new String[0]),      // EVENT_SCREEN_CAPTURE = 65
            ModuleCore.resources.get("autogen.test.TestEvent.str.70", new String[0]),      // EVENT_AGGREGATE_START = 66
            ModuleCore.resources.get("autogen.test.TestEvent.str.71", new String[0]),      // EVENT_AGGREGATE_ENDED = 67
            ModuleCore.resources.get("autogen.test.TestEvent.str.72", new String[0]),      // EVENT_SUITE_TESTABORTED_AND_COMPLETE = 68
            ModuleCore.resources.get("autogen.test.TestEvent.str.73", new String[0]),      // EVENT_SUITE_TESTFAILED_AND_COMPLETE = 69
            ModuleCore.resources.get("autogen.test.TestEvent.str.74", new String[0]),      // EVENT_SUITE_TESTPASSED_AND_COMPLETE = 70
            ModuleCore.resources.get("autogen.test.TestEvent.str.75", new String[0]),      // EVENT_TEST_NOT_ACTIVE_AND_COMPLETE = 71
            ModuleCore.resources.get("autogen.test.TestEvent.str.76", new String[0]),      // EVENT_SUITE_TESTSTAGED_AND_COMPLETE = 72

            ModuleCore.resources.get("autogen.test.TestEvent.str.77", new String[0]),      // EVENT_FILTER_EXECUTED = 73
            ModuleCore.resources.get("autogen.test.TestEvent.str.78", new String[0]),      // EVENT_COMPANION_EXECUTED = 74
            ModuleCore.resources.get("autogen.test.TestEvent.str.79", new String[0]),      // EVENT_CONFIGURED_FOR_LOAD_TEST = 75
            ModuleCore.resources.get("autogen.test.TestEvent.str.80", new String[0]),      // EVENT_SUITE_TESTNOTSTAGED = 76
            ModuleCore.resources.get("autogen.test.TestEvent.str.81", new String[0]),      // EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE = 77
            ModuleCore.resources.get("autogen.test.TestEvent.str.82", new String[0])       // EVENT_LISTENER_CALLED = 78
    };

    /**
     * English names indexed by event id, in the same order as eventNames. getIDFromName checks
     * them second, so an English name resolves to the same id in any locale.
     */
    @NonNls
    public static final String eventNamesNonNls[] = new String[]{"Coordinator server started", "Coordinator server ended", "Coordinator started",
            "Coordinator ended", "Test started", "Test ended", "Instance started", "Instance ended",
            "Simulator started", "Simulator ended", "Cycle initialized", "Cycle started", "Cycle ended normally",
            "Cycle failed", "Property set", "Step started", "Assertion fired", "Step response",
            "Step response time", "Step bandwidth consumed", "Step error", "Log message", "Info message",
            "Model definition error", "Cycle ending", "Cycle runtime error", "Step request", "Call made",
            "Call result", "Suite started", "Suite test staged", "Suite test passed", "Suite test failed",
            "Suite ended", "Suite aborted", "Suite setup/teardown", "Metric alert", "Pathfinder",
            "Step request bandwidth", "Step response bandwidth", "Subprocess ran", "Step warning",
            "VSE server reset", "VSE server stop", "VSE server shutdown", "VS service started", "VS service ended",
            "VS transaction match", "VS no transaction match", "VS log message", "Abort", "Step target",
            "Step history", "Cycle history", "Suite history", "Assert evaluated", "Metric started", "Metric value",
            "Data set read", "Test not active", "HTTP Performance", "Subprocess finished",
            "VS transaction finished", "Profile", "Suite test aborted", "Screen capture", "Aggregate started",
            "Aggregate ended", "Suite test aborted and complete", "Suite test failed and complete",
            "Suite test passed and complete", "Suite test not active and complete",
            "Suite test staged and complete", "Filter executed", "Companion executed", "Configured for load test",
            "Suite test not staged", "Suite test not staged and complete", "Event listener called"};

    /*
     * Do NOT change oldEventNames.
     * this is needed to parse old events.
     */
    @NonNls
    public static final String oldEventNames[] = new String[]{"EVENT_COORDSERVERCREATED", "EVENT_REMOVECOORDSERVER", "EVENT_NEWCOORDINATOR",
            "EVENT_REMOVECOORDINATOR", "EVENT_TESTSTARTED", "EVENT_TESTEND", "EVENT_VUSERSTART",
            "EVENT_VUSERSTOP", "EVENT_SIMSTARTED", "EVENT_SIMEND", "EVENT_INIT", "EVENT_START",
            "EVENT_NORMALEND", "EVENT_TESTFAILED", "EVENT_SETPROP", "EVENT_TRANSACTION", "EVENT_ASSERT",
            "EVENT_NODERESPONSE", "EVENT_RESPTIME", "EVENT_BANDWIDTH", "EVENT_TRANSFAILED",
            "EVENT_LOGMSG", "EVENT_NODEMSG", "EVENT_TESTDEFERROR", "EVENT_STOPTESTSIGNAL",
            "EVENT_TESTRUNERROR", "EVENT_REQUEST", "EVENT_CALL", "EVENT_CALLRESULT", "EVENT_SUITE_STARTING",
            "EVENT_SUITE_TESTSTAGED", "EVENT_SUITE_TESTPASSED", "EVENT_SUITE_TESTFAILED",
            "EVENT_SUITE_FINISHED", "EVENT_SUITE_SKIPPED", "EVENT_SUITE_SETUPTEARDOWN",
            "EVENT_METRICALERT",
            "EVENT_INTEGRATION", "EVENT_REQUEST_BANDWIDTH", "EVENT_RESPONSE_BANDWIDTH",
            "EVENT_SUBPROCESS", "EVENT_WARNING", "EVENT_VSE_SERVER_RESET", "EVENT_VSE_SERVER_STOP", "EVENT_VSE_SERVER_SHUTDOWN",
            "EVENT_VSE_SERVICE_START", "EVENT_VSE_SERVICE_STOP",
            "EVENT_VSE_TRANS_MATCH", "EVENT_VSE_NO_TRANS_MATCH",
            "EVENT_VSE_LOG", "EVENT_ABORT",
            "STEP TARGET", "CYCLE ABORTED", "STEP HISTORY",
            "CYCLE HISTORY", "SUITE HISTORY", "ASSERT EVALUATED", "METRIC STARTED", "METRIC VALUE",
            "DATA SET READ", "TEST NOT ACTIVE", "HTTP PERFORMANCE", "SUBPROCESS FINISHED",
            "VS TRANSACTION FINISHED", "PROFILE",
            "EVENT_SUITE_TESTABORTED", "EVENT_SCREEN_CAPTURE",
            "EVENT_AGGREGATE_START", "EVENT_AGGREGATE_ENDED",
            "EVENT_SUITE_TESTABORTED_AND_COMPLETE", "EVENT_SUITE_TESTFAILED_AND_COMPLETE", "EVENT_SUITE_TESTPASSED_AND_COMPLETE", "EVENT_TEST_NOT_ACTIVE_AND_COMPLETE", "EVENT_SUITE_TESTSTAGED_AND_COMPLETE",
            "EVENT_FILTER_EXECUTED", "EVENT_COMPANION_EXECUTED", "EVENT_CONFIGURED_FOR_LOAD_TEST",
            "EVENT_SUITE_TESTNOTSTAGED", "EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE",
            "EVENT_LISTENER_CALLED"
    };

    /*
     * IF YOU ADD AN EVENT ID HERE!!!
     * and the new event id is larger than the old one
     * MAX_KNOWN_EVENT
     * and
     * MAX_ACTUAL_EVENT
     * must be maintained or somehow synched up.
     * bad things will happen if the "standard" events
     * and "custom" events overlap or there is not
     * enough room in getNameFromID(int) for events
     * that are new.
     */
    public static final int EVENT_COORDSERVERCREATED = 0;
    /**
     * Each constant's value is its index into eventNames, eventNamesNonNls and oldEventNames,
     * apart from the one shifted legacy entry that getIDFromName handles. New ids must be appended
     * in the same position in all three arrays.
     */
    public static final int EVENT_REMOVECOORDSERVER = 1;
    public static final int EVENT_NEWCOORDINATOR = 2;
    public static final int EVENT_REMOVECOORDINATOR = 3;
    public static final int EVENT_TESTSTARTED = 4;
    public static final int EVENT_TESTENDED = 5;
    public static final int EVENT_INSTANCESTART = 6;
    public static final int EVENT_INSTANCEEND = 7;
    public static final int EVENT_SIMSTARTED = 8;
    public static final int EVENT_SIMENDED = 9;
    public static final int EVENT_INIT = 10;
    public static final int EVENT_START = 11;
    public static final int EVENT_NORMALEND = 12;
    public static final int EVENT_ABEND = 13;
    public static final int EVENT_SETPROP = 14;
    /**
     * Two names share id 15 here, as also happens for 16, 20 and 42 to 46. A lookup by id can
     * return only one name, and a switch may list only one name of each pair, because duplicate
     * case labels do not compile.
     */
    public static final int EVENT_NODEEXEC = 15;
    public static final int EVENT_TRANSACTION = 15;
    public static final int EVENT_CHECKRESULT = 16;
    public static final int EVENT_ASSERT = 16;
    public static final int EVENT_NODERESPONSE = 17;
    public static final int EVENT_EXECTIME = 18;
    public static final int EVENT_BANDWIDTH = 19;
    public static final int EVENT_ERROR = 20;
    /**
     * Both deprecated names resolve to 20, the same id as EVENT_ERROR, so code using them gets the
     * same name, the same filtering and the same failure checks.
     */
    @Deprecated
    public static final int EVENT_NODEFAILED = 20;
    @Deprecated
    public static final int EVENT_TRANSFAILED = 20;
    public static final int EVENT_LOGMSG = 21;
    public static final int EVENT_NODEMSG = 22;
    public static final int EVENT_TESTDEFERROR = 23;
    public static final int EVENT_STOPTESTSIGNAL = 24;
    public static final int EVENT_TESTRUNERROR = 25;
    public static final int EVENT_REQUEST = 26;
    public static final int EVENT_CALL = 27;
    public static final int EVENT_CALLRESULT = 28;
    public static final int EVENT_SUITE_STARTING = 29;
    public static final int EVENT_SUITE_TESTSTAGED = 30;
    public static final int EVENT_SUITE_TESTPASSED = 31;
    public static final int EVENT_SUITE_TESTFAILED = 32;
    public static final int EVENT_SUITE_FINISHED = 33;
    public static final int EVENT_SUITE_SKIPPED = 34;
    public static final int EVENT_SUITE_SETUPTEARDOWN = 35;
    public static final int EVENT_METRICALERT = 36;
    public static final int EVENT_INTEGRATION = 37;
    public static final int EVENT_REQUEST_BANDWIDTH = 38;
    public static final int EVENT_RESPONSE_BANDWIDTH = 39;
    public static final int EVENT_SUBPROCESS = 40;
    public static final int EVENT_WARNING = 41;
    public static final int EVENT_VSE_SERVER_RESET = 42;
    @Deprecated
    public static final int EVENT_SERVICE_RESET = 42;
    public static final int EVENT_VSE_SERVER_STOP = 43;
    @Deprecated
    public static final int EVENT_SERVICE_STOP = 43;
    public static final int EVENT_VSE_SERVER_SHUTDOWN = 44;
    @Deprecated
    public static final int EVENT_VS_ENV_SHUTDOWN = 44;
    public static final int EVENT_VSE_SERVICE_START = 45;
    @Deprecated
    public static final int EVENT_VIRTUAL_SERVICE_START = 45;
    public static final int EVENT_VSE_SERVICE_STOP = 46;
    @Deprecated
    public static final int EVENT_VIRTUAL_SERVICE_STOP = 46;
    public static final int EVENT_VSE_TRANS_MATCH = 47;
    public static final int EVENT_VSE_NO_TRANS_MATCH = 48;
    public static final int EVENT_VSE_LOG = 49;
    public static final int EVENT_ABORT = 50;
    public static final int EVENT_NODE_TARGET = 51;
    public static final int EVENT_NODE_HISTORY = 52;
    public static final int EVENT_CYCLE_HISTORY = 53;
    public static final int EVENT_SUITE_HISTORY = 54;
    public static final int EVENT_ASSERT_EVALUATED = 55;
    public static final int EVENT_METRIC_START = 56;
    public static final int EVENT_METRIC_VALUE = 57;
    public static final int EVENT_DATA_SET_READ = 58;
    public static final int EVENT_TEST_NOT_ACTIVE = 59;
    public static final int EVENT_HTTP_PERFSTATS = 60;
    public static final int EVENT_SUBPROCESS_ENDED = 61;
    public static final int EVENT_VS_TRANSACTION_FINISHED = 62;
    public static final int EVENT_PROFILE = 63;
    public static final int EVENT_SUITE_TESTABORTED = 64;
    public static final int EVENT_SCREEN_CAPTURE = 65;
    public static final int EVENT_AGGREGATE_START = 66;
    public static final int EVENT_AGGREGATE_ENDED = 67;
    public static final int EVENT_SUITE_TESTABORTED_AND_COMPLETE = 68;
    public static final int EVENT_SUITE_TESTFAILED_AND_COMPLETE = 69;
    public static final int EVENT_SUITE_TESTPASSED_AND_COMPLETE = 70;
    public static final int EVENT_TEST_NOT_ACTIVE_AND_COMPLETE = 71;
    public static final int EVENT_SUITE_TESTSTAGED_AND_COMPLETE = 72;
    public static final int EVENT_FILTER_EXECUTED = 73;
    public static final int EVENT_COMPANION_EXECUTED = 74;
    public static final int EVENT_CONFIGURED_FOR_LOAD_TEST = 75;
    public static final int EVENT_SUITE_TESTNOTSTAGED = 76;
    public static final int EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE = 77;
    public static final int EVENT_LISTENER_CALLED = 78;

    // Names the statistics keeper reads, for the events above that it counts: a cycle started,
    // ended normally, failed or was aborted; a step's execution time (long description in ms) or
    // failure; a virtual user started or stopped; and the end of the test the runner ran.
    public static final int TEST_STARTED = EVENT_START;
    public static final int TEST_ENDED = EVENT_NORMALEND;
    public static final int TEST_ERROR = EVENT_ABEND;
    public static final int TEST_ABORTED = EVENT_ABORT;
    public static final int NODE_EXEC_FINISHED = EVENT_EXECTIME;
    public static final int NODE_EXEC_ERROR = EVENT_NODEFAILED;
    public static final int UNIT_INSTANCE_STARTED = EVENT_INSTANCESTART;
    public static final int UNIT_INSTANCE_FINISHED = EVENT_INSTANCEEND;
    public static final int TEST_RUNNER_INSTANCE_FINISHED = EVENT_TESTENDED;

    /**
     * Package-private upper bound that makeFilterGetOnly loops to, inclusive. It must equal the
     * highest standard id, currently EVENT_LISTENER_CALLED = 78, or newer ids fall outside the
     * filters that method builds.
     */
    static final int MAX_ACTUAL_EVENT = 78;    // when you add a new event(see above), increase this as well.
    /**
     * Sizes filterEverything, so everythingFilter covers ids 0..99. This leaves headroom above
     * MAX_ACTUAL_EVENT before standard ids run into custom ids.
     */
    public static final int MAX_KNOWN_EVENT = 100;

    /**
     * Built by inverting the listed ids, so this array holds every id from 0 to 78 that is not
     * listed. The 24 listed ids give an array of 78 - 24 + 2 = 56 slots. It is computed during
     * static initialization, in declaration order.
     */
    public static final int loadTestFilter[] = makeFilterGetOnly(new int[]{
            EVENT_WARNING,                      // for errors that are part of the test logic
            EVENT_ERROR,                        // for errors that might not be part of the test logic
            EVENT_ABORT,                        // rare
            EVENT_ABEND,                        // cycle ended prematurely
            EVENT_TESTDEFERROR,                 // test problem
            EVENT_TESTSTARTED,
            EVENT_TESTENDED,
            EVENT_SUITE_STARTING,
            EVENT_SUITE_SKIPPED,
            EVENT_SUITE_SETUPTEARDOWN,
            EVENT_SUITE_HISTORY,
            EVENT_SUITE_FINISHED,
            EVENT_SUITE_TESTABORTED_AND_COMPLETE,
            EVENT_SUITE_TESTFAILED_AND_COMPLETE,
            EVENT_SUITE_TESTPASSED_AND_COMPLETE,
            EVENT_TEST_NOT_ACTIVE_AND_COMPLETE,
            EVENT_SUITE_TESTSTAGED_AND_COMPLETE,
            EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE,
            EVENT_METRICALERT,
            EVENT_METRIC_START,
            EVENT_METRIC_VALUE,
            EVENT_TEST_NOT_ACTIVE,
            EVENT_SUITE_TESTNOTSTAGED,

            EVENT_CONFIGURED_FOR_LOAD_TEST,
    });

    /**
     * Written directly as the ids to suppress, the same form makeFilterGetOnly produces. Index
     * TERSE in eventFilterSet selects it.
     */
    public static final int terseFilter[] = new int[]{
            EVENT_COORDSERVERCREATED,
            EVENT_REMOVECOORDSERVER,
            EVENT_NEWCOORDINATOR,
            EVENT_REMOVECOORDINATOR,
            EVENT_INSTANCESTART,
            EVENT_INSTANCEEND,
            EVENT_SIMSTARTED,
            EVENT_SIMENDED,
            EVENT_INIT,
            EVENT_NORMALEND,
            EVENT_SETPROP,
            EVENT_NODEEXEC,
            EVENT_NODERESPONSE,
            EVENT_EXECTIME,
            EVENT_BANDWIDTH,
            EVENT_LOGMSG,
            EVENT_NODEMSG,
            EVENT_REQUEST,
            EVENT_CALL,
            EVENT_CALLRESULT,
            EVENT_SUITE_TESTSTAGED,
            EVENT_INTEGRATION,
            EVENT_REQUEST_BANDWIDTH,
            EVENT_RESPONSE_BANDWIDTH,
            EVENT_VSE_TRANS_MATCH,
            EVENT_VSE_LOG,
            EVENT_NODE_TARGET,
            EVENT_NODE_HISTORY,
            EVENT_CYCLE_HISTORY,
            EVENT_ASSERT_EVALUATED,
            EVENT_METRIC_START,
            EVENT_METRIC_VALUE,
            EVENT_DATA_SET_READ,
            EVENT_HTTP_PERFSTATS,
            EVENT_PROFILE,
            EVENT_SCREEN_CAPTURE,
            EVENT_FILTER_EXECUTED,
            EVENT_COMPANION_EXECUTED,
            EVENT_LISTENER_CALLED
    };

    /**
     * Selected by index COMMON in eventFilterSet. It suppresses fewer ids than terseFilter; for
     * example instance start and end, normal cycle end and execution time are not listed, so they
     * pass through.
     */
    public static final int defaultFilter[] = new int[]{
            EVENT_COORDSERVERCREATED,
            EVENT_REMOVECOORDSERVER,
            EVENT_NEWCOORDINATOR,
            EVENT_REMOVECOORDINATOR,
            EVENT_INIT,
            EVENT_SETPROP,
            EVENT_NODEEXEC,
            EVENT_NODERESPONSE,
            EVENT_BANDWIDTH,
            EVENT_LOGMSG,
            EVENT_REQUEST,
            EVENT_CALL,
            EVENT_CALLRESULT,
            EVENT_INTEGRATION,
            EVENT_REQUEST_BANDWIDTH,
            EVENT_RESPONSE_BANDWIDTH,
            EVENT_NODE_TARGET,
            EVENT_NODE_HISTORY,
            EVENT_CYCLE_HISTORY,
            EVENT_ASSERT_EVALUATED,
            EVENT_METRIC_START,
            EVENT_METRIC_VALUE,
            EVENT_DATA_SET_READ,
            EVENT_HTTP_PERFSTATS,
            EVENT_PROFILE,
            EVENT_SCREEN_CAPTURE,
            EVENT_FILTER_EXECUTED,
            EVENT_COMPANION_EXECUTED,
            EVENT_LISTENER_CALLED
    };

    /**
     * Selected by index VERBOSE. Only five ids are suppressed, so nearly every event passes
     * through.
     */
    public static final int almostNoFilter[] = new int[]{
            EVENT_SETPROP,
            EVENT_NODERESPONSE,
            EVENT_CALLRESULT,
            EVENT_VSE_TRANS_MATCH,
            EVENT_ASSERT_EVALUATED,
    };

    /**
     * Not part of eventFilterSet. EVENT_CHECKRESULT shares id 16 with EVENT_ASSERT, so listing it
     * suppresses assertion events.
     */
    public static final int monitoringFilter[] = new int[]{
            EVENT_CHECKRESULT,
            EVENT_ASSERT_EVALUATED,
            EVENT_DATA_SET_READ,
            EVENT_FILTER_EXECUTED,
            EVENT_COMPANION_EXECUTED,
            EVENT_LISTENER_CALLED
    };

    // Marker id meaning that no test event is filtered.
    static final int NO_FILTER_EVENT_ID = -1;
    /**
     * Holds only the -1 marker. Because checkEventIdRange rejects negative ids, -1 never matches a
     * real event, so this array suppresses nothing.
     */
    public static final int noFilter[] = new int[]{NO_FILTER_EVENT_ID};

    /**
     * Private, so callers reach it through everythingFilter. It is filled with
     * 0..MAX_KNOWN_EVENT-1 in the static block below.
     */
    private static int[] filterEverything = new int[MAX_KNOWN_EVENT];

    static {
        // Each slot holds its own index, so the array lists ids 0 through 99.
        for (int i = 0; i < filterEverything.length; i++) {
            filterEverything[i] = i;
        }
        // Uses XStream's security framework to deny types by default, then allows TestEvent and
        // its subclasses. Without this, getXStreamer's instance would keep XStream's default set
        // of allowed types.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypeHierarchy(TestEvent.class);
        // Makes TestEvent instances marshal as attributes through TestEventConverter instead of
        // XStream's default field-by-field form.
        xstream.registerConverter(new TestEventConverter());
    }


    /**
     * Returns the shared array itself rather than a copy, so any change a caller makes to it is
     * seen by every other caller.
     */
    public static int[] everythingFilter() {
        return filterEverything;
    }


    /**
     * Indexes into eventFilterSet and eventFilterSetNames, which must stay in the same order: 0
     * none, 1 terse, 2 common, 3 verbose, 4 load.
     */
    public static final int NO_FILTER = 0;
    public static final int TERSE = 1;
    public static final int COMMON = 2;
    public static final int VERBOSE = 3;
    public static final int LOAD = 4;

    /**
     * Index with NO_FILTER..LOAD to get the ids to suppress for a chosen level. Entry 4 is
     * loadTestFilter, which is already filled here because it is declared earlier in the class.
     */
    public static final int[][] eventFilterSet = new int[][]{noFilter, terseFilter, defaultFilter, almostNoFilter, loadTestFilter};

    /**
     * Inverted like loadTestFilter, so the listed ids are the ones that pass and every other
     * standard id up to 78 is suppressed. The trailing comments name the tally each listed id
     * feeds.
     */
    public static final int[] HISTORY_EVENT_SET = makeFilterGetOnly(
            new int[]{EVENT_WARNING,            // for errors that are part of the test logic
                    EVENT_ERROR,                        // for errors that might not be part of the test logic
                    EVENT_ABORT,                        // rare
                    EVENT_ABEND,                        // cycle ended prematurely
                    EVENT_NORMALEND,
                    EVENT_SUITE_STARTING,
                    EVENT_SUITE_SKIPPED,
                    EVENT_SUITE_SETUPTEARDOWN,
                    EVENT_SUITE_HISTORY,
                    EVENT_SUITE_FINISHED,
                    EVENT_SUITE_TESTABORTED_AND_COMPLETE,
                    EVENT_SUITE_TESTFAILED_AND_COMPLETE,
                    EVENT_SUITE_TESTPASSED_AND_COMPLETE,
                    EVENT_TEST_NOT_ACTIVE_AND_COMPLETE,
                    EVENT_SUITE_TESTSTAGED_AND_COMPLETE,
                    EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE,
                    EVENT_TESTSTARTED,        // for instance start/end tallies
                    EVENT_TESTENDED,
                    EVENT_START,                // for steps tally
                    EVENT_NODE_HISTORY,
                    EVENT_HTTP_PERFSTATS,        // for URL hits tally
                    EVENT_CYCLE_HISTORY,
                    EVENT_METRICALERT,                    // for thresholds
                    EVENT_METRIC_START,
                    EVENT_METRIC_VALUE,
                    EVENT_CHECKRESULT,
                    EVENT_ASSERT_EVALUATED,    // for assert tallies
                    EVENT_DATA_SET_READ,
                    EVENT_FILTER_EXECUTED,
                    EVENT_COMPANION_EXECUTED,
                    EVENT_LISTENER_CALLED,
                    EVENT_TEST_NOT_ACTIVE,
                    EVENT_CONFIGURED_FOR_LOAD_TEST,
            });

    /**
     * filter applied to events during the test run
     * so that we can tally every possible error, failure
     * abort etc. that would occur while executing a suite.
     */
    public static final int[] SUITE_TEST_EVENT_SET = makeFilterGetOnly(
            new int[]{EVENT_WARNING,                    // for errors that are part of the test logic
                    EVENT_ERROR,                        // for errors that might not be part of the test logic
                    EVENT_ABORT,                        // rare
                    EVENT_ABEND,                        // cycle ended prematurely
                    EVENT_NORMALEND,
                    EVENT_INSTANCEEND,
                    EVENT_INSTANCESTART,
                    EVENT_SUITE_STARTING,
                    EVENT_SUITE_SKIPPED,
                    EVENT_SUITE_SETUPTEARDOWN,
                    EVENT_SUITE_HISTORY,
                    EVENT_TESTSTARTED,        // for instance start/end tallies
                    EVENT_TESTENDED,
                    EVENT_START,                // for steps tally
                    EVENT_NODE_HISTORY,
                    EVENT_HTTP_PERFSTATS,        // for URL hits tally
                    EVENT_CYCLE_HISTORY,
                    EVENT_TEST_NOT_ACTIVE,
                    EVENT_CONFIGURED_FOR_LOAD_TEST,
            });

    /**
     * Display names for the five eventFilterSet entries, read from resource keys 63 to 67. Those
     * keys sit in the gap of the numbering that eventNames uses from index 64 onward.
     */
    public static final String eventFilterSetNames[] = new String[]{
            ModuleCore.resources.get("autogen.test.TestEvent.str.63", new String[0]),          // 0
            ModuleCore.resources.get("autogen.test.TestEvent.str.64", new String[0]),
            ModuleCore.resources.get("autogen.test.TestEvent.str.65", new String[0]),
            ModuleCore.resources.get("autogen.test.TestEvent.str.66", new String[0]),
            ModuleCore.resources.get("autogen.test.TestEvent.str.67", new String[0]),          // 4
    };

    /**
     * Gets a filter that allows only the given set of
     * events to be available
     *
     * @param theseEvents what you wish to GET and have return from the event bus
     * @return all of those events NOT in theseEvents
     */
    public static int[] makeFilterGetOnly(int theseEvents[]) {
        // Sized from the count of listed ids: with n distinct listed ids from 0..78, 79 - n ids
        // remain and the array has 80 - n slots, so at least one slot is left unfilled. Unfilled
        // slots keep Java's default value of 0.
        int[] f = new int[MAX_ACTUAL_EVENT - theseEvents.length + 2];
        int index = 0;
        // A throwaway event whose id the loop overwrites. Building it runs the full constructor
        // during static initialization of the callers above, before fields declared later such as
        // NOT_AVAILABLE have been assigned.
        TestEvent ev = new TestEvent("", "", "", 0, 0, 0, "", "", "", "");
        // Writes the field directly, which skips setEvent's range check. Every id from 0 through
        // MAX_ACTUAL_EVENT is tested, in ascending order, so the result is sorted.
        for (int i = 0; i <= MAX_ACTUAL_EVENT; i++) {
            ev.event = i;
            // An id is kept only when TestEventMgr.isEventFiltered reports it as not filtered
            // against theseEvents. The result therefore follows that method's matching rule.
            boolean b = TestEventMgr.isEventFiltered(ev, theseEvents);
            if (!b) {
                f[index++] = i;
            }
        }
        return f;
    }

    /**
     * Text placed in every String field left null by the constructor. As a static field set by a
     * method call, it is still null while the earlier static filter arrays are being built.
     */
    private static final String NOT_AVAILABLE = ModuleLegacy.resources.get("test.te.na", new String[0]);

    /**
     * Both maps stay null until the first call to getCustomEvents, which fills them together. The
     * by-name map is the reverse of the by-id map.
     */
    private static Map<Integer, String> _customEventsById;
    private static Map<String, Integer> _customEventsByName;

    /**
     * Loads custom events once and caches them, so later changes to the system property are not
     * seen. It is synchronized, so concurrent first calls build the maps only once. The cached
     * id-to-name map itself is returned.
     */
    public static synchronized Map getCustomEvents() {
        if (_customEventsById != null) {
            return _customEventsById;
        }

        // If the property is unset, the empty default gives a list with no parameters, and the
        // maps stay empty.
        ParameterList pl = new ParameterList(System.getProperty("lisa.test.custevents", ""));
        _customEventsById = new HashMap<Integer, String>();
        _customEventsByName = new HashMap<String, Integer>();

        for (Object aPl : pl) {
            Parameter param = (Parameter) aPl;
            // Each parameter key must be a decimal integer. A non-numeric key makes new Integer
            // throw NumberFormatException, which ends the load.
            Integer key = new Integer(param.getKey());
            String value = param.getValue();
            if (value != null) {
                // Strips one pair of surrounding double quotes, so a value written as "My Event"
                // with the quotes is stored as My Event.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1);
                    value = value.substring(0, value.length() - 1);
                }
            }

            // A repeated id keeps the last name in the id map. A repeated name keeps the last id
            // in the name map.
            _customEventsById.put(key, value);
            _customEventsByName.put(value, key);
        }

        return _customEventsById;
    }

    /**
     * The order of the names follows the HashMap's iteration order, which is unspecified.
     */
    public static String[] getCustomEventNames() {
        Map custEvents = getCustomEvents();
        return (String[]) custEvents.values().toArray(new String[custEvents.size()]);
    }

    private static int getCustomIDFromName(String eventName) {
        // Called only so that the maps are built before the unsynchronized read below.
        getCustomEvents();
        Integer i = _customEventsByName.get(eventName);
        // Unknown names give -1. That is outside checkEventIdRange, so passing the result straight
        // to the constructor or setEvent throws IllegalArgumentException.
        return i == null ? -1 : i.intValue();
    }

    private static String getCustomNameFromID(int evid) {
        getCustomEvents();
        String name = _customEventsById.get(evid);
        // Unmapped ids get a generated name; for example, id 150 with no custom entry yields
        // CUSTOM-150.
        return name == null ? "CUSTOM-" + evid + "" : name;
    }

    /**
     * The first match wins, tried in this order: the localized eventNames, the English
     * eventNamesNonNls, the legacy oldEventNames, then the custom names. If a localized string
     * equals an English name, the localized index is returned.
     */
    public static int getIDFromName(String eventName) {
        // A null name is rejected explicitly, before any comparison is made.
        if (eventName == null) {
            throw new NullPointerException();
        }

        // The index of a match is the event id, which relies on eventNames being ordered by id.
        for (int i = 0; i < eventNames.length; i++) {
            if (eventName.equals(eventNames[i])) {
                return i;
            }
        }

        for (int i = 0; i < eventNamesNonNls.length; i++) {
            if (eventName.equals(eventNamesNonNls[i])) {
                return i;
            }
        }

        for (int i = 0; i < oldEventNames.length; i++) {
            if (eventName.equals(oldEventNames[i])) {
                // "CYCLE ABORTED" sits after "STEP TARGET" in oldEventNames and is now the abort
                // event, so later legacy names are one past their id.
                if (i == EVENT_NODE_TARGET + 1)
                    return EVENT_ABORT;
                // Example: "STEP HISTORY" sits at legacy index 53, which is past 52, so it returns
                // 52 = EVENT_NODE_HISTORY. "STEP TARGET" at 51 returns 51 unchanged.
                return i > EVENT_NODE_TARGET + 1 ? i - 1 : i;
            }
        }

        // Returns -1 when no table has the name.
        return getCustomIDFromName(eventName);

    }

    /**
     * Ids 0..78 index eventNames. Negative ids and ids from 79 up go to the custom lookup, which
     * always produces a name.
     */
    public static String getNameFromID(int id) {
        if (id >= 0 && id < eventNames.length) {
            return eventNames[id];
        }

        return getCustomNameFromID(id);
    }

    public TestEvent(String test,
                     String run,
                     String simName,
                     int instance,
                     int robot,
                     int event,
                     String shortDesc,
                     String longDesc,
                     String stepName,
                     String stepUid) {
        // The id is checked before any field is set, so a bad id throws before the object is
        // filled in.
        checkEventIdRange(event);
        setTest(test);
        setRun(run);
        setInstance(instance);
        setSimName(simName);
        setRobot(robot);
        setEvent(event);
        // The creation time is used, so an event built for replay must have its timestamp set
        // afterwards, as unmarshal does.
        setTimestamp(new Date(System.currentTimeMillis()));
        setShortDesc(shortDesc);
        this.longDesc = longDesc;
        setStep(stepName);
        setStepUid(stepUid);

        // The staging uid comes from the current thread's test exec, which may be absent.
        TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(false);
        // When the thread has no test exec, stagingUid stays null here and is then replaced by
        // NOT_AVAILABLE.
        if (ts != null) {
            setStagingUid(ts.getStagingUniqueId());
        }

        // Make sure no field is left null.
        initNullFields();
    }

    /**
     * Rejects event ids below 0 or above 1024.
     *
     * @param event
     */
    private void checkEventIdRange(int event) {
        // Inclusive bounds: 0 and 1024 pass, while -1 and 1025 throw. This range is wider than the
        // standard ids, so custom ids up to 1024 are accepted.
        if (event < 0 || event > 1024) {
            throw new IllegalArgumentException("Event id is out of range! " + event);
        }
    }

    /**
     * Used only by lite(). It skips the range check, the timestamp, the staging-uid lookup and
     * null replacement, so the caller must copy every field.
     */
    private TestEvent() {
    }

    public String getTestName() {
        return test;
    }

    public String getTestRun() {
        return run;
    }

    public String getSimulator() {
        return simName;
    }

    public int getInstance() {
        return instance;
    }

    public int getRobot() {
        return robot;
    }

    public int getEventId() {
        return event;
    }

    /**
     * Returns the name from getNameFromID, falling back to the numeric id as text if that name is
     * null.
     */
    public String getEvent() {
        String s = getNameFromID(event);
        return s != null ? s : String.valueOf(event);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    /**
     * Same value as getStep. The converter uses this name when writing the step attribute.
     */
    public String getStepName() {
        return getStep();
    }

    public void setTest(String test) {
        this.test = test;
    }

    public void setRun(String run) {
        this.run = run;
    }

    public void setTimestamp(Date ts) {
        timestamp = ts;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public void setEvent(int event) {
        // Same bounds as the constructor, so an id set later is still limited to 0..1024.
        checkEventIdRange(event);
        this.event = event;
    }

    public void setRobot(int robot) {
        this.robot = robot;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public void setSimName(String simName) {
        this.simName = simName;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getStepUid() {
        return stepUid;
    }

    public void setStepUid(String stepUid) {
        this.stepUid = stepUid;
    }

    /**
     * Always answers false.
     *
     * @param ts   the test exec
     * @param mask the event
     * @return false
     */
    public static boolean isEventFiltered(TestExec ts, int mask) {
        return false;
    }


    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Joins fields with commas in the order test, run, instance, robot, step, stepUid, event name,
     * timestamp, short description. The long description follows only when full is true. Simulator
     * and staging uid are never included, and a trailing comma is always present; for example,
     * with full false the text ends in the short description and a comma.
     */
    public String toString(boolean full) {
        StringBuilder sb = new StringBuilder(512);
        sb.append(test);
        sb.append(",");
        sb.append(run);
        sb.append(",");
        sb.append(instance);
        sb.append(",");
        sb.append(robot);
        sb.append(",");
        sb.append(step);
        sb.append(",");
        sb.append(stepUid);
        sb.append(",");
        // Writes the event's name rather than its number, so custom ids appear as their custom or
        // generated name.
        sb.append(getNameFromID(event));
        sb.append(",");
        sb.append(timestamp);
        sb.append(",");
        if (shortDesc != null) {
            sb.append(shortDesc);
        }
        sb.append(",");
        // Calls getLongDesc instead of reading the field, so a subclass that overrides it changes
        // what is printed.
        if (full && getLongDesc() != null) {
            sb.append(getLongDesc());
        }

        return sb.toString();
    }

    public boolean isTestOverEvent() {
        // Matches only id 24, EVENT_STOPTESTSIGNAL.
        return event == EVENT_STOPTESTSIGNAL;
    }

    public boolean isWholeTestOverEvent() {
        // Matches only id 5, EVENT_TESTENDED.
        return event == EVENT_TESTENDED;
    }

    /**
     * @return true if this event represents a failure
     */
    public boolean isFailureEvent() {
        // True for ids 20, 23, 25 and 50 through isAbortErrorEventID, plus 36 (metric alert), 13
        // (abnormal cycle end) and 34 (suite skipped).
        return
                isAbortErrorEventID(event) ||
                        event == EVENT_METRICALERT ||
                        event == EVENT_ABEND ||
                        event == EVENT_SUITE_SKIPPED;
    }

    /**
     * @param event the id
     * @return answers the question "is this id an event that is a: fatal error, or abort"
     */
    public static boolean isAbortErrorEventID(int event) {
        // Four ids: 20 (also EVENT_NODEFAILED and EVENT_TRANSFAILED), 23, 25 and 50.
        return (event == EVENT_ERROR ||
                event == EVENT_TESTDEFERROR ||
                event == EVENT_TESTRUNERROR ||
                event == EVENT_ABORT);
    }


    /**
     * true when the event is a test definition error
     */
    public boolean isWholeTestFailureEvent() {
        // Only id 23. Runtime errors (25) do not count here.
        return event == EVENT_TESTDEFERROR;
    }

    /**
     * @return true if this event represents a failure, a warning or an assertion
     */
    public boolean isSuspiciousEvent() {
        // Adds warnings (41) and id 16 to the failure set. Id 16 is shared by EVENT_CHECKRESULT
        // and EVENT_ASSERT, so every assertion event counts.
        return (isFailureEvent() ||
                event == EVENT_WARNING ||
                event == EVENT_CHECKRESULT);
    }

    /**
     * @return true if this is an event is from the VSE
     */
    public boolean isVseEvent() {
        // Ids 42 to 49 plus 62. The deprecated aliases for 42 to 46 need no labels of their own
        // because they share these values.
        switch (event) {
            case EVENT_VSE_SERVER_RESET:
            case EVENT_VSE_SERVER_STOP:
            case EVENT_VSE_SERVER_SHUTDOWN:
            case EVENT_VSE_SERVICE_START:
            case EVENT_VSE_SERVICE_STOP:
            case EVENT_VSE_TRANS_MATCH:
            case EVENT_VSE_NO_TRANS_MATCH:
            case EVENT_VSE_LOG:
            case EVENT_VS_TRANSACTION_FINISHED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Read once when the class loads, from the testexec.lite.longMsgLen property, with 1024 given
     * as the fallback to TestExec.convertStateInt. Later property changes have no effect.
     */
    public static final int LITE_LONGMSG_LEN = TestExec.convertStateInt(Environment.lisaProps.getProperty("testexec.lite.longMsgLen"), 1024);

    /**
     * Returns this unchanged unless the event is routine and its long description is too long;
     * only then does it return a copy with a shortened description. Callers must not assume a new
     * object is returned.
     */
    public TestEvent lite() {
        /*
         * if already lite, just return
         */
        if (getLongDesc() == null) {
            // A null long description is only possible after setLongDesc(null), since the
            // constructor replaces null.
            return this;
        }

        /*
         * check to see if contents are interesting, then pass them on.
         */
        if (isSuspiciousEvent()) {
            // Failures, warnings and assertions keep their full text.
            return this;
        }

        if (isVseEvent()) {
            return this;
        }

        /*
         * short enough already, just return
         */
        if (getLongDesc().length() <= LITE_LONGMSG_LEN) {
            // A description of exactly LITE_LONGMSG_LEN characters is kept, so only strictly
            // longer text is cut.
            return this;
        }


        // Checked after the length test, but it still keeps long profile payloads whole.
        if (event == EVENT_PROFILE) {
            // profile events are kept whole
            return this;
        }

        /*
         * copy with a truncated long description
         */
        TestEvent lite = new TestEvent();
        // Copies through the private constructor, so the original timestamp and staging uid are
        // kept instead of being stamped again.
        lite.test = this.test;
        lite.run = this.run;
        lite.simName = this.simName;
        lite.instance = this.instance;
        lite.robot = this.robot;
        lite.event = this.event;
        lite.timestamp = this.timestamp;
        lite.shortDesc = this.shortDesc;
        lite.step = this.step;
        lite.stepUid = this.stepUid;
        lite.stagingUid = this.stagingUid;
        lite.test = this.test;
        lite.run = this.run;
        // Keeps the first LITE_LONGMSG_LEN characters and appends the marker; with the 1024
        // fallback, a 3000-character description becomes 1024 + 11 = 1035 characters. The result
        // is interned, so equal truncated texts share one String instance.
        lite.longDesc = new StringBuilder(getLongDesc().substring(0, LITE_LONGMSG_LEN)).append("_TRUNCATED_").toString().intern();
        // The guard avoids building the full toString text when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("lite + " + lite.toString(true));
        }
        return lite;
    }

    /**
     * Fields that are still null are set to the value in NOT_AVAILABLE.
     */
    private void initNullFields() {
        // Covers every String field. The int fields and the timestamp are not touched.
        if (test == null) {
            test = NOT_AVAILABLE;
        }
        if (run == null) {
            run = NOT_AVAILABLE;
        }
        if (simName == null) {
            simName = NOT_AVAILABLE;
        }
        if (shortDesc == null) {
            shortDesc = NOT_AVAILABLE;
        }
        if (longDesc == null) {
            longDesc = NOT_AVAILABLE;
        }
        if (step == null) {
            step = NOT_AVAILABLE;
        }
        if (stepUid == null) {
            stepUid = NOT_AVAILABLE;
        }
        if (stagingUid == null) {
            stagingUid = NOT_AVAILABLE;
        }
    }

    /**
     * Returns the shared, already configured instance, not a new one, so any extra setup a caller
     * makes applies to every user.
     */
    public static final XStream getXStreamer() {
        return xstream;
    }

    /**
     * Maps a TestEvent to and from a flat set of attributes. The attribute names here must match
     * the values in I18nToAttrib, such as "sim" for the simulator.
     */
    public static class TestEventConverter implements Converter {
        @NonNls
        private static final String TEST = "test";
        @NonNls
        private static final String RUN = "run";
        @NonNls
        private static final String SIMNAME = "sim";
        @NonNls
        private static final String INSTANCE = "instance";
        @NonNls
        private static final String ROBOT = "robot";
        @NonNls
        private static final String STEP = "step";
        @NonNls
        private static final String STEP_UID = "stepUid";
        @NonNls
        private static final String EVENT = "event";
        @NonNls
        private static final String TIMESTAMP = "timestamp";
        @NonNls
        private static final String SHORT = "short";
        @NonNls
        private static final String LONG = "long";
        @NonNls
        private static final String STAGING_UID = "stagingUid";

        /**
         * Writes all twelve fields as attributes and no child nodes, with numbers written as
         * decimal text.
         */
        public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext marshallingContext) {
            TestEvent te = (TestEvent) object;

            writer.addAttribute(TEST, te.getTestName());
            writer.addAttribute(RUN, te.getTestRun());
            writer.addAttribute(SIMNAME, te.getSimulator());
            writer.addAttribute(INSTANCE, String.valueOf(te.getInstance()));
            writer.addAttribute(ROBOT, String.valueOf(te.getRobot()));
            writer.addAttribute(STEP, te.getStepName());
            writer.addAttribute(STEP_UID, te.getStepUid());
            writer.addAttribute(EVENT, String.valueOf(te.getEventId()));
            // Epoch milliseconds, so the exact instant is read back by unmarshal.
            writer.addAttribute(TIMESTAMP, String.valueOf(te.getTimestamp().getTime()));
            writer.addAttribute(SHORT, te.getShortDesc());
            writer.addAttribute(LONG, te.getLongDesc());

            writer.addAttribute(STAGING_UID, te.getStagingUid());
        }

        /**
         * Rebuilds the event through the public constructor, so the id range check and null
         * replacement apply. It then restores the stored time and staging uid.
         */
        public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext unmarshallingContext) {
            // The instance, robot and event attributes must be present and numeric, because
            // Integer.valueOf throws NumberFormatException on null or non-numeric text.
            TestEvent te = new TestEvent(
                    r.getAttribute(TEST),
                    r.getAttribute(RUN),
                    r.getAttribute(SIMNAME),
                    Integer.valueOf(r.getAttribute(INSTANCE)),
                    Integer.valueOf(r.getAttribute(ROBOT)),
                    Integer.valueOf(r.getAttribute(EVENT)),
                    r.getAttribute(SHORT),
                    r.getAttribute(LONG),
                    r.getAttribute(STEP),
                    r.getAttribute(STEP_UID)
            );

            // Replaces the constructor's creation time. The timestamp attribute must be numeric
            // text, or Long.valueOf throws NumberFormatException.
            te.setTimestamp(new Date(Long.valueOf(r.getAttribute(TIMESTAMP))));
            // Overwrites the staging uid that the constructor took from the reading thread's test
            // exec with the stored one.
            te.setStagingUid(r.getAttribute(STAGING_UID));

            return te;
        }

        public boolean canConvert(Class aClass) {
            // Matches TestEvent and any subclass, so subclasses are written with only these
            // attributes.
            return TestEvent.class.isAssignableFrom(aClass);
        }

    }

    public static final String EVENT_TAG = "Event";
    // this must be NO_NLS
    @NonNls
    public static final String ID_TAG = "id";
    public static final String TIMESTAMP_TAG = "time";
    public static final String TIMESTAMP_TS_TAG = "timestamp";
    public static final String SHORT_TAG = "short";
    public static final String LONG_TAG = "long";
    public static final String TEST_RUN_TAG = "TestRunId";

    /**
     * Holds the uid of the test staging that raised the event, or NOT_AVAILABLE when the
     * constructor found no test exec on the thread.
     */
    public String getStagingUid() {
        return stagingUid;
    }

    public void setStagingUid(String stagingUid) {
        this.stagingUid = stagingUid;
    }

}
