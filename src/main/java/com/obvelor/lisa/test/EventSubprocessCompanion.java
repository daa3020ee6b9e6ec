/*
 * Companion that, when a test starts, registers a listener on the test's event manager so that
 * selected test events each run a configured subprocess. Its configuration has three parts: event
 * names, a mapping from event attribute names to state property names, and the subprocess
 * definition. initialize reads them from child elements, and writeSubXML writes them back under
 * the same tags. For each delivered event the listener raises an EVENT_LISTENER_CALLED event
 * announcing the call, copies the mapped event attributes into test state, then runs the
 * subprocess fully. initialize must run before testStarting, which reads events, eventComps and
 * subproc.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Companion(
        nameKey = "com.obvelor.lisa.test.EventSubprocessCompanion.name",
        descriptionKey = "com.obvelor.lisa.test.EventSubprocessCompanion.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "knowncomps",
        controller = "com.obvelor.lisa.editor.CompanionController",
        editor = "com.obvelor.lisa.editor.EventSubprocessCompanionEditor")
public class EventSubprocessCompanion extends CompanionBase implements Serializable {

    @NonNls
    public static final String EVENTS_TAG = "Events"; //$NON-NLS-1$

    public static final String EVENT_COMPS_TAG = "EventComponents"; //$NON-NLS-1$

    public static final String SUBPROCESS_TAG = "CompanionSubprocess"; //$NON-NLS-1$

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.test.EventSubprocessCompanion"); //$NON-NLS-1$

    /**
     * Localized display names of the timestamp and long description attributes; setSubprocParams
     * compares mapping keys against them to apply special conversions.
     */
    private static final String timestampI18N = ModuleCore.resources.get("testevent.event.name.timestamp", new String[0]); //$NON-NLS-1$

    private static final String longDescI18N = ModuleCore.resources.get("testevent.event.name.long.desc", new String[0]); //$NON-NLS-1$

    private ParameterList events;

    private ParameterList eventComps;

    private ExecSubProcessNode subproc;

    /**
     * Serializes events to XML in setSubprocParams so their attributes can be read by name.
     */
    private XStream xstream = TestEvent.getXStreamer();

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.typeNameMsg", new String[0]); //$NON-NLS-1$
    }

    @Override
    public void initialize(Element compEl) throws TestDefException {
        Element pl = XMLUtils.findChildElement(compEl, EVENTS_TAG);
        // A missing element yields an empty list rather than null, so testStarting can call
        // getKeyArray and size without checks.
        events = pl == null ? new ParameterList() : new ParameterList(pl);

        pl = XMLUtils.findChildElement(compEl, EVENT_COMPS_TAG);
        eventComps = pl == null ? new ParameterList() : new ParameterList(pl);

        subproc = new ExecSubProcessNode();
        pl = XMLUtils.findChildElement(compEl, SUBPROCESS_TAG);
        // Without a subprocess element the node stays freshly constructed and uninitialized.
        if (pl != null) subproc.initialize(null, pl);
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        // Every tag is written even when its content is empty, so initialize finds each element on
        // reload.
        XMLUtils.streamOpenTag(ps, EVENTS_TAG);
        if (events != null) events.writeXML(ps, 4, false);
        XMLUtils.streamCloseTag(ps, EVENTS_TAG);

        XMLUtils.streamOpenTag(ps, EVENT_COMPS_TAG);
        if (eventComps != null) eventComps.writeXML(ps, 4, false);
        XMLUtils.streamCloseTag(ps, EVENT_COMPS_TAG);

        XMLUtils.streamOpenTag(ps, SUBPROCESS_TAG);
        if (subproc != null) subproc.writeSubXML(ps);
        XMLUtils.streamCloseTag(ps, SUBPROCESS_TAG);
    }

    @Override
    public void testStarting(final TestExec testExec) throws TestRunException {
        try {
            String[] keys = events.getKeyArray();
            String eventStr = makeString(keys);
            // The filter is built from the same keys that name the events in the starting message.
            int[] evtFilter = makeEventFilter(keys);
            TestExec testExec1 = testExec;
            TestEventMgr evtMgr = testExec1.getTestEventMgr();
            evtMgr.addListener(new TestEventListener() {
                @Override
                public void testEvent(TestEvent e) throws Exception {
                    // The stack is captured here so isRecursive can see whether this listener's
                    // testEvent is already running further down the call chain.
                    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                    String methodName = getClass().getName() + ".testEvent"; //$NON-NLS-1$
                    // Ensures that a recursive call will not happen.
                    if (isRecursive(elements, methodName)) {
                        log.info(
                        // Bypass recursive event.
                                "Event-driven subprocess companion will bypass the following event in order to avoid recursive situation: " //$NON-NLS-1$
                                        + e.toString());
                        return;
                    }
                    // Announce the subprocess execution.
                    testExec
                            .raiseEvent(
                                    TestEvent.EVENT_LISTENER_CALLED,
                                    ModuleLegacy.resources
                                            .get("com.obvelor.lisa.test.EventSubprocessCompanion.event.shortmsg", new String[]{e.getEvent()}), //$NON-NLS-1$
                                    ModuleLegacy.resources
                                            .get("com.obvelor.lisa.test.EventSubprocessCompanion.event.longmsg", new String[]{ //$NON-NLS-1$
                                                    subproc.generateName(), e.getEvent(), getTypeName()}));
                    // A name is generated and set on every event, so each run carries a fresh
                    // generated name.
                    subproc.setName(subproc.generateName());

                    subproc.setTest(testExec.getTestCase());

                    // State is copied only when at least one attribute-to-property mapping is
                    // configured.
                    if (eventComps.size() > 0) {
                        setSubprocParams(testExec, e, eventComps);
                    }
                    subproc.doFullExec(testExec);
                }

            }, evtFilter);
            // The starting message lists the chosen event names joined by ", " (see makeString).
            setLongMsg(true,
            // Starting message.
                    ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.starting", new String[]{ //$NON-NLS-1$
                            subproc.generateName(), eventStr}));
        } catch (Throwable tw) {
            // Any failure while registering, including an Error, is wrapped in TestRunException.
            throw new TestRunException(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.error", new String[0]), tw); //$NON-NLS-1$
        }
    }

    /**
     * Nothing is undone at test end; the listener registered in testStarting is not removed here.
     */
    @Override
    public void testEnded(TestExec ts) throws TestRunException {
    }

    /**
     * Maps each wanted name to its index in TestEvent.eventNames, then returns every index not
     * among them. With names A..E and wanted {"B"}, includeEvents is {1} and the result is
     * {0,2,3,4}. A name that is not found leaves its slot at 0, so index 0 is also left out. An
     * empty or null array returns every index.
     */
    protected static int[] makeEventFilter(String[] wantedEvents) {
        int[] retFilter = null;
        wantedEvents = wantedEvents == null ? new String[0] : wantedEvents;
        int keySize = wantedEvents.length;
        int[] includeEvents = new int[keySize];
        for (int i = 0; i < keySize; i++) {
            for (int j = 0; j < TestEvent.eventNames.length; j++) {
                if (wantedEvents[i].equals(TestEvent.eventNames[j])) {
                    includeEvents[i] = j;
                    break;
                }
            }
        }

        ArrayList<Integer> evtFilterList = new ArrayList<Integer>();
        for (int i = 0; i < TestEvent.eventNames.length; i++) {
            if (includeEvents.length > 0) {
                boolean found = false;
                for (int includeEvent : includeEvents) {
                    if (i == includeEvent) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    evtFilterList.add(i);
                }
            } else {
                evtFilterList.add(i);
            }
        }

        int size = evtFilterList.size();
        retFilter = new int[size];
        for (int i = 0; i < size; i++) {
            retFilter[i] = evtFilterList.get(i);
        }

        return retFilter;
    }

    public ParameterList getEvents() {
        return events;
    }

    public void setEvents(ParameterList events) {
        this.events = events;
    }

    public ParameterList getEventComps() {
        return eventComps;
    }

    public void setEventComps(ParameterList eventComps) {
        this.eventComps = eventComps;
    }

    public ExecSubProcessNode getSubproc() {
        return subproc;
    }

    public void setSubproc(ExecSubProcessNode subproc) {
        this.subproc = subproc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (events != null) sb.append(events.toString());
        if (eventComps != null) sb.append(eventComps.toString());
        if (subproc != null) sb.append(subproc.toString());

        return sb.toString();
    }

    // Sets subprocess parameters with event contents.
    // propNames maps event attribute names to the properties to set for the subprocess
    private void setSubprocParams(TestExec testExec, TestEvent evt,
            ParameterList propNames) throws IOException, SAXException {
        // The event is round-tripped through XML so its fields can be read as attributes of the
        // root element.
        String evtXml = xstream.toXML(evt);
        Document doc = XMLUtils.openXMLDocFromStrBuffer(evtXml, false);
        Element root = doc.getDocumentElement();
        for (Parameter param : propNames) {
            String key = param.getKey();
            // Keys are localized display names; I18nToAttrib turns them into the attribute names
            // used in the XML.
            String attrName = TestEvent.I18nToAttrib.get(key);
            String attrValue = root.getAttribute(attrName);
            if (key.equals(timestampI18N)) {
                // The timestamp attribute holds epoch milliseconds. It becomes java.sql Date and
                // Time strings joined by a space, in the form yyyy-mm-dd hh:mm:ss.
                long timestamp = Long.parseLong(attrValue);
                Date date = new Date(timestamp);
                Time time = new Time(timestamp);
                attrValue = date.toString() + " " + time.toString(); //$NON-NLS-1$
            } else if (key.equals(longDescI18N)) {
                attrValue = StrUtil.getMsgOnlyInEvent(attrValue);
            }
            String propertyName = param.getValue();
            // The target property name can itself contain state expressions, which are resolved
            // before the value is stored.
            propertyName = testExec.parseInState(propertyName);
            testExec.setStateValue(propertyName, attrValue, true);
        }
    }

    /**
     * Joins keys with ", "; an empty array gives "".
     */
    private String makeString(String[] keys) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : keys) {
            if (first) {
                first = false;
            } else {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append(key);
        }
        return sb.toString();

    }

    /**
     * The frame of the current testEvent call counts once, so a second matching frame means that a
     * testEvent of the same listener class is already running lower on the stack. Counting stops
     * at two.
     */
    private boolean isRecursive(StackTraceElement[] elements, String methodName) {
        int cnt = 0;
        for (StackTraceElement element : elements) {
            String el = element.toString();
            if (el.indexOf(methodName) != -1) {
                cnt++;
                if (cnt >= 2) {
                    break;
                }
            }
        }
        return (cnt > 1) ? true : false;
    }
}
