package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a test auditor. Based on some criteria listens to events and decides if the test failed or not.
 * 
 */
public class TestAuditor implements TestEventListener {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.TestAuditor");

    private static final String BUFFER_SIZE_PROP_NAME = "lisa.TestAuditor.buffer.size";
    /**
     * Read once when the class loads; changing the system property later has no effect. 256 is the
     * default passed in.
     */
    private static final int MAX_SAVED_EVENTS = StrUtil.safeIntValue(System.getProperty(BUFFER_SIZE_PROP_NAME), 256);
    
    // the thing to which we are attached
    private Coordinator coordinator;
    // audit criteria loaded from the audit document
    private AuditInfo auditInfo;
    // bucket of events for report
    private Buffer savedEvents = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(MAX_SAVED_EVENTS));
    // failed event, if it is set
    private MonitorTerm failedTerm = null;
    // aborted event if any
    private MonitorTerm abortedTerm = null;
    
    /**
     * Get the PORTAL host name, we are looking for the registry info but if there is a problem we fall back to dummy information.
     * Note the server might be another host name, if that is the case it should not long term which PORTAL we are browsing from.
     * If they are on the same host, this will be correct. If they are on another host, they cannot access this URL anyway.
     * @return the name of the host, might be localhost or local IP address or DNS name.
     */
    private static String getRegistryHost() {
    	// This text stays in generated portal URLs if the registry lookup throws RemoteException.
    	// It runs once, when the static field below is initialised.
    	String rh = "**portal_host**";
    	try {
			rh = Environment.getTestRegistry().getServiceName().getHost();
		} catch (RemoteException e) {
		}
    	return rh;
    }

    // get the host name of where this is running
    protected static final String portal_host = getRegistryHost();
    // relative URL for accessing the portal
    protected static final String portaBaselUrl = "/devtest/#/main/testMonitorTests/detail/";

    /**
     *
     * @param coordinator coordinator for thing we audit
     * @param xmlDocLocation xml doc location on disk or can be ptf style var
     * @throws TestDefException if cannot load the file
     */
    public TestAuditor(Coordinator coordinator, String xmlDocLocation) throws TestDefException, RemoteException {
        try {
            this.coordinator = coordinator;
            auditInfo = new AuditInfo(XMLUtils.openXMLDoc(TestExec.lookupLisaPropsValue(xmlDocLocation)));
            
            // Terms get the coordinator before the listener is registered, so an event delivered
            // straight after registration is matched by fully set-up terms.
            associateWithCoordinator();

            // now we know the allowed events as inferred from the audit so tell the coordinator so it can filter for us
            int[] filter = auditInfo.getEventIdFilter();
            coordinator.addTestEventListener(this, filter);
            if (cat.isDebugEnabled()) cat.debug("TestAuditor we will get these events:" + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
        } catch (Exception e) {
            // Any failure, including the listener registration, surfaces as a load error.
            throw new TestDefException(ModuleLegacy.resources.get("testing.ta.badload"), e);
        }
    }

    /**
     * Associate Terms with Coordinator
     */
    private void associateWithCoordinator(){
    if (auditInfo.getRunForTerm() != null) auditInfo.getRunForTerm().setCoordinator(coordinator);
    for (EventTerm term : auditInfo.getMustSeeEventTerms()) term.setCoordinator(coordinator);
    for (EventTerm term : auditInfo.getMustNotSeeEventTerms()) term.setCoordinator(coordinator);
    }

    /**
     * Check if we are done or not. Works on a best effort basis until termed. Note: that this will still be called for stop, abort. Call failed() to determine if a stop or
     * abort should be considered failure.
     * @param event test event from coordinator.
     */
    @Override
    public void testEvent(TestEvent event) throws RemoteException {
        if (cat.isDebugEnabled()) cat.debug("Audit event " + event.toString());

        // save a bucket of most recent events for report
        if (!TestEventMgr.isEventFiltered(event, TestEvent.terseFilter)) {
            // The buffer is exactly full, so this add evicts the oldest event. The warning and
            // histogram repeat for every later event, not just once.
            if (savedEvents.size() == MAX_SAVED_EVENTS) {
                warnBufferSizeLimitHit();
            }
            savedEvents.add(event);
        }

        // Once failed, terms are no longer checked, but events are still saved above so the report
        // shows what followed.
        if (failed()) {
            return;
        }

        // handle abort
        EventTerm term;
        // Must run before the must-not-see check below: an abort-error event that matches a
        // must-not-see term records an abort rather than a failure. Aborting does not set
        // failed(), so later events are still audited.
        if (TestEvent.isAbortErrorEventID(event.getEventId()) && (term = findHit(auditInfo.getMustNotSeeEventTerms(), event)) != null) {
            abortTest(term);
            return;
        }

        // handle must not sees
        EventTerm term1;
        if ((term1 = findHit(auditInfo.getMustNotSeeEventTerms(), event)) != null) {
            failTest(term1);
            return;
        }

        // handle must sees
        term1 = findHit(auditInfo.getMustSeeEventTerms(), event);
        // A must-see term is satisfied by deleting it from the list. Whatever is left when
        // performPostAudit runs fails the test. Only the first matching term is removed per event.
        if (term1 != null) auditInfo.getMustSeeEventTerms().remove(term1);
    }

    private void warnBufferSizeLimitHit() {
        
        cat.info("Audit event buffer is at capacity ("+MAX_SAVED_EVENTS+"). Consider upping "+
                BUFFER_SIZE_PROP_NAME+
                " or figuring out why you are getting so many audit events");

        // TreeMap so the logged counts come out sorted by event name.
        Map<String,Integer> eventsHistogram = new TreeMap<String,Integer>();
        for (Iterator i=savedEvents.iterator(); i.hasNext(); ) {
            TestEvent te = (TestEvent)i.next();
            String eventString = te.getEvent();
            Integer count = eventsHistogram.get(eventString);
            if (count == null) {
                eventsHistogram.put(eventString, 1);
                
            } else {
                eventsHistogram.put(eventString, count + 1);
            }
        }

        cat.info("Audit buffer contains these events/counts: "+eventsHistogram);
    }

    /**
     * @return true if failed
     */
    public boolean failed() {
        return failedTerm != null;
    }
    
    /**
     * @return true if aborted
     */
    public boolean aborted() {
        return abortedTerm != null;
    }
    
    private void failTest(MonitorTerm term) {
        cat.warn("Failing test with Term " + term.toString());
        failedTerm = term;
    }
    
    private void abortTest(MonitorTerm term) {
        cat.warn("Aborting test with Term " + term.toString());
        abortedTerm = term;
    }
    
    /**
     * Look for hit in list
     * 
     * @param list list to look in
     * @param event event to use
     * @return EventTerm hit or null if none
     */
    private EventTerm findHit(List<EventTerm> list, TestEvent event) {
        for (EventTerm term : list) {
            if (term.hit(event)) {
                if (cat.isDebugEnabled()) cat.debug("Hit on " + term.toString());
                return term;
            }
        }
        return null;
    }

    /**
     * perform post audit checks, may set failed here also. call once like at end of test check failed works both pre onward and post this anyway.
     */
    public void performPostAudit() {
        // any must see that was never seen by the end of the test fails it

        // deal with ABORT
        List<EventTerm> la = auditInfo.getMustSeeEventTerms();
        for (Iterator<EventTerm> ia = la.iterator(); ia.hasNext();) {
            EventTerm et = ia.next();
            // Must-see terms with event id 50 that were never seen become an abort, not a failure.
            // They are removed so the size check at the end does not also fail the test on them.
            if (et.getEventId() == TestEvent.EVENT_ABORT){
                abortTest(et);
                ia.remove();
            }
        }
                
        // special case, if the suite was in LISA load then the tests wont know and will succeed always.
        // this is because LISA load tests doesnt run long enough to complete any test.
        // so the test doesnt fail at the end, the suite fails.
        try {
            // In a load test, must-see events that the load-test filter suppresses could never
            // arrive. Dropping them keeps them from failing the test. If the coordinator call
            // fails, the full list stays and is checked below.
            if (coordinator.isLoadTesting()) { // get the true LISA Load Running state
                // must sees we will need to also never see
                List<EventTerm> l = auditInfo.getMustSeeEventTerms();
                
                for (Iterator<EventTerm> i = l.iterator(); i.hasNext();) {
                    EventTerm et = i.next();
                    if (TestEventMgr.isEventFiltered(et.getEventId(), TestEvent.loadTestFilter)) {
                        cat.debug("Removing " + et + " from the audit 'must see' list because it will never be seen in a load test");
                        i.remove();
                    }
                }
            }
        } catch (RemoteException e) {
            cat.error("Coordinator comm failure!", e);
        }
        
        // Only the first unmet must-see term is recorded as the cause.
        if (auditInfo.getMustSeeEventTerms().size() > 0) {
            failTest((MonitorTerm) auditInfo.getMustSeeEventTerms().get(0));
        }
    }

    void detach() {
        try {
            // Failure to detach is only logged; the auditor may keep receiving events.
            coordinator.removeTestEventListener(this);
            if (cat.isDebugEnabled()) cat.debug("Detached auditor " + this);
        } catch (RemoteException e) {
            cat.warn("Could not detach auditor remote event listener!", e);
        }
    }
    
    /** @return copy of the bucket of saved events in a list, may be empty. */
    public List getSavedEvents() {
        // A snapshot, so later events do not change the returned list.
        return new ArrayList(savedEvents);
    }

    /**
     * Make a nice text report of the saved events.
     * @param pw uses this but does not close it as you mite have others to write too!
     */
    public static void getFailedEventOutput(PrintWriter pw, List failedEvents) {
        if ((failedEvents == null) || (failedEvents.size() == 0)) return;
        boolean FULL_DESCRIPTION=false;
        // Reverses the caller's list in place, so the caller sees it newest first afterwards and a
        // second call flips it back; pass a copy such as getSavedEvents() if the order matters.
        Collections.reverse(failedEvents); // most recent first
        for (Iterator i = failedEvents.iterator(); i.hasNext();) {
             TestEvent te = (TestEvent) i.next();
             if (cat.isDebugEnabled()) cat.debug(te.toString(FULL_DESCRIPTION));
             pw.println("" + te.toString(FULL_DESCRIPTION) + "\n");
             String xml = te.getLongDesc();
             String portalMonitorUR = generatePortalMonitorURL(xml);
             if(!StrUtil.isEmpty(portalMonitorUR)) {
                     pw.println(ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4"));
                     pw.println(portalMonitorUR);
                     pw.println("\n");
             }
             String pretty = XMLUtils.formatAsXMLIfItLooksLikeXML(xml);
             pw.println(pretty);
        }
        pw.flush();
    }

    /**
     * Make a nice text report of a failed test
     * @param testCase name of test driver.
     * @param failedTerm may be null.
     * @param failedEvents null allowed.
     */
    public static String makeFailedTermMsg(String testCase, MonitorTerm failedTerm, List failedEvents) {
        cat.debug("makeFailedTerm "+testCase+" failedTerm: "+failedTerm+" failed events:"+failedEvents);
        
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        pw.print(testCase);
        pw.print(ModuleCore.resources.get("autogen.testing.TestAuditor.str.0"));
        // Prints the literal "null" when there is no term.
        pw.println((failedTerm == null) ? "null" : failedTerm.toString());
        getFailedEventOutput(pw, failedEvents);
        pw.flush();
        return sw.toString();
    }

    public MonitorTerm getFailedTerm() {
		return failedTerm;
	}

	/**
	 * Setting a non-null term makes failed() true, and testEvent then stops checking terms.
	 */
	public void setFailedTerm(MonitorTerm failedTerm) {
		this.failedTerm = failedTerm;
	}

	public MonitorTerm getAbortedTerm() {
		return abortedTerm;
	}

	public void setAbortedTerm(MonitorTerm abortedTerm) {
		this.abortedTerm = abortedTerm;
	}
	
	/**
	 * Using the information in the event description, if it comes from XML, we have
	 * a CycleTaskResultVO which has information for lookup into PORTAL and a standard
	 * URL. With this information we form a link into PORTAL monitor for the test steps
	 * driver cycle. Cool because you can use that to see the exact step that failed.
	 * @param cycleHostoryXml the XML we get from DB which came from a memento in PORTAL 
	 * based monitor.
	 * @return URL into the monitor UI, null if the description is not XML, might be empty String if the ids are missing.
	 */
	public static String generatePortalMonitorURL(String cycleHostoryXml){
		// check if the XML in the event data has CycleTaskResultVO otherwise we cant use it
		boolean xml = cycleHostoryXml.startsWith("<?xml ");
		// Non-XML descriptions give null, which StrUtil.isEmpty treats as no link in
		// getFailedEventOutput.
		if(!xml)
			return null;
		String suiteId = XMLUtils.getSimpleElementText(cycleHostoryXml, "SuiteUniqueId");
		String testRunId = XMLUtils.getSimpleElementText(cycleHostoryXml, "StagingId");
		String cycleRunId = XMLUtils.getSimpleElementText(cycleHostoryXml, "CycleUniqueId");
		StringBuilder url = new StringBuilder(1024);
		// A link is built only when both run ids are present; otherwise the result is an empty
		// string, which the report skips. Without a suite id the path has an empty segment, e.g.
		// ".../detail//<testRunId>/<cycleRunId>/".
		if(!StrUtil.isEmpty(testRunId) && !StrUtil.isEmpty(cycleRunId)) {
			// example URL: http://localhost:1507/devtest/#/main/testMonitorTests/detail/<suiteId>/<testRunId>/<cycleRunId>/
			String preFix = Environment.getProperty("lisa.portal.url.prefix", "http://");
			String port = Environment.getProperty("devtest.port", "1507");
			url.append(preFix);
			url.append(portal_host);
			url.append(":");
			url.append(port);
			url.append(portaBaselUrl);
			if(!StrUtil.isEmpty(suiteId))
				url.append(suiteId);
			url.append("/");
			url.append(testRunId);
			url.append("/");
			url.append(cycleRunId);
			url.append("/");
		}
		return url.toString();
	}
	
  }
