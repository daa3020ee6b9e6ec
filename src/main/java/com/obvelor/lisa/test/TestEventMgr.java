package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is there to help manage a set of Test Event listeners. It handles adding listeners, removing listeners, updating the filters of
 * listeners and merging of filters from divergent testcases to one event listener that is exercising the merged testcase.. etc.
 * 
 * @see TestEventListener
 * @see TestEvent
 */

public class TestEventMgr {

    /**
     * Holds information about a single listener like its filter and whether it wants quiet events also.
     */
    public static class TestListener {

        public TestEventListener tel;

        /**
         * Holds ids the listener does NOT want: an id in this array means the event is filtered
         * out. A single -1 entry means no filter at all.
         */
        public int[] filter;

        /**
         * When false the listener only gets events pushed with quiet=false.
         */
        public boolean quietToo;

        @Override
        public String toString() {
            return tel.toString();
        }
    }

    /**
     * logging
     */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.TestEventMgr");

    /**
     * Holds a list of the listeners that this class is managing for us.
     */
    protected final CopyOnWriteArrayList<TestListener> listeners;

    /**
     * squeeze more speed out of the event notifications.
     */
    private boolean someoneWantsNoFilter;

    /**
     * Indexed by event id; true means at least one listener wants that id. Ids beyond its length
     * are treated as wanted, so a missing entry never drops an event.
     */
    private boolean[] quickLookupEventWanted;

    /**
     * owner of this instance
     */
    private String owner;

    // The owner name we use if user supplies nothing
    @NonNls private static final String DEFAULT_OWNER = "NA";

    /**
     * Quick ctor
     * 
     */
    public TestEventMgr() {
        this(DEFAULT_OWNER);
    }

    /**
     * I ask you what exactly is a constructor for, if not to construct a fine object.
     * 
     * @param own
     */
    @NonNls
    public TestEventMgr(String own) {
        listeners = new CopyOnWriteArrayList<TestListener>();
        if (StrUtil.isEmpty(own)) {
            own = DEFAULT_OWNER;
        }
        // Stored with parentheses and a trailing space so it can be used directly as a log prefix,
        // e.g. "build" becomes "(build) ".
        this.owner = "(" + own + ") ";
    }

    /**
     * Get the owner name of this instance of TestEventMgr
     * 
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Add a listener along with the filter information as to what events will get delivered to the specified listener.
     * <p>
     * Of course anything that is not filtered (not in the filter) is caught by this listener.
     * </p>
     * 
     * @param TestEventListener
     *            cl - listener implementing the TestEventListener.
     * @param int[] filter - an array of int that specify which event ids, this listener want in the list of events. <b>NOTE:</b> -1 means all
     *        events, as in no filter at all. (And numbers greater than -1 specify the ids of the events we want, see TestEvent as to what these
     *        numbers mean)
     * @see TestEvent
     * @see TestEventListener
     * @see TestEventMgr#removeListener
     * @see TestEvent
     */
    public void addListener(TestEventListener cl, int[] filter) {
        addListener(cl, filter, false);
    }

    /**
     * Add a listener along with the filter information as to what events will get delivered to the specified listener.
     * <p>
     * Of course anything that is not filtered (not in the filter) is caught by this listener.
     * </p>
     * <p>
     * This method is not likely to be used but the true meaning is that the quiet parameter: if true, will allow this listener to receive quiet
     * events. Like it says "quiet to0". By default the filter gets only the not quiet events.
     * </p>
     * 
     * @param TestEventListener
     *            cl - listener implementing the TestEventListener.
     * @param int[] filter - an array of int that specify which event ids, this listener want in the list of events.
     * @param quiet
     *            - true to ask for quiet events.
     * @see TestEvent
     * @see TestEventListener
     * @see TestEventMgr#removeListener
     * @see TestEvent
     */
    public void addListener(TestEventListener cl, int[] filter, boolean quiet) {
        TestListener tl = new TestListener();
        tl.tel = cl;
        tl.quietToo = quiet;
        // A null filter falls back to the shared default filter. The array is kept by reference,
        // not copied.
        if (filter == null) {
            filter = TestEvent.defaultFilter;
        }
        tl.filter = filter;
        if (cat.isTraceEnabled()) {
            cat.trace(getOwner() + "(addListener) adding Listener " + cl.toString() + " with filter " + Arrays.toString(filter));
            cat.trace(getOwner() + "(addListener) We will get these events:" + filterToStringList(TestEvent.makeFilterGetOnly(filter)));
            cat.trace(getOwner() + "(addListener) and NOT these events:" + filterToStringList(filter));
            // The exception is only built to log the caller's stack trace.
            cat.trace(getOwner() + "(addListener) Not an exception, this is to show who called addListener", new Exception());
        }
        listeners.add(tl);
        // The lookup table must be rebuilt after every change to the list or to a filter, or
        // pushEvent may skip events a listener wants.
        buildQuickFilter();
        if (cat.isDebugEnabled()) {
            cat.debug(getOwner() + "(addListener) done. numListeners=" + listeners.size());
        }
    }

    /**
     * @return the numListeners - mostly for diagnosing.
     */
    public int getListenersCount() {
        return listeners.size();
    }

    /**
     * Remove a matching listener.
     * 
     * @param cl
     * @see TestEventMgr#addListener
     */
    public void removeListener(TestEventListener cl) {
        try {
            TestListener tl;
            // Only the first matching listener is removed; a listener added twice stays registered
            // once.
            for (int i = 0; i < listeners.size(); i++) {
                tl = listeners.get(i);
                if (tl.tel.equals(cl)) {
                    listeners.remove(i);
                    if (cat.isDebugEnabled()) {
                        cat.debug(getOwner() + "(removeListener) Removing listener " + cl.toString());
                    }
                    // Returning here skips the debug line below, but the finally block still
                    // rebuilds the lookup table.
                    return;
                }
            }
        } finally {
            buildQuickFilter();
        }
        if (cat.isDebugEnabled()) {
            cat.debug(getOwner() + "(removeListener) done. Number of listeners left: " + listeners.size());
        }

    }

    /**
     * Update the filter information for this listener.
     * 
     * @param cl
     * @param nfilter
     */
    public void updateListenerFilter(TestEventListener cl, int[] nfilter) {
        TestListener tl;
        try {
            if (cat.isDebugEnabled()) {
                cat.debug(getOwner() + "(updateListenerFilter) Update filter for " + cl + " to " + Arrays.toString(nfilter));
            }
            // An empty array is treated like null here, unlike addListener, which keeps an empty
            // array as given.
            if (nfilter == null || nfilter.length == 0) {
                nfilter = TestEvent.defaultFilter;
                if (cat.isDebugEnabled()) {
                    cat.debug(getOwner() + "(updateListenerFilter) Actually using " + Arrays.toString(nfilter));
                }
            }
            for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                tl = (TestListener) iter.next();
                if (tl.tel.equals(cl)) {
                    // The entry is changed in place; the copy-on-write list only copies on add or
                    // remove, so readers see the new filter on that same entry.
                    tl.filter = nfilter;
                    if (cat.isTraceEnabled()) {
                        cat.trace("(updateListenerFilter) Found listener and updated filter");
                        cat.trace("updateListenerFilter we will get these events:" + filterToStringList(TestEvent.makeFilterGetOnly(nfilter)));
                        cat.trace("updateListenerFilter and NOT these events:" + filterToStringList(nfilter));
                    }
                    return;
                }
            }
            // Only reached when no listener matched; the finally block rebuilds the table in
            // either case.
            cat.warn("(updateListenerFilter) Could not find listener for filter update");
        } finally {
            buildQuickFilter();
        }
    }

    // Create a clean lookup of id's of the set of events we care about.
    // This is called when the listener list is updated. Basically we take the list of filters, coalesce the common array,
    // remove the -1 if present and tighten to make a really tight lookup boolean array.
    private void buildQuickFilter() {
        TreeSet<Integer> wanted = new TreeSet<Integer>();
        // Reset first so a listener that asked for everything, and was since removed or updated,
        // no longer disables the quick check.
        someoneWantsNoFilter = false;
        for (TestListener tl : listeners) {
            int[] wantsTheseEvents = TestEvent.makeFilterGetOnly(tl.filter);
            for (int filteredEventId : wantsTheseEvents) {
                if (filteredEventId == -1) {
                    someoneWantsNoFilter = true;
                    // Returning early leaves quickLookupEventWanted as it was; that is harmless
                    // only because checkQuickFilterEventWanted tests someoneWantsNoFilter first.
                    return;
                }
                if (filteredEventId >= 0) {
                    wanted.add(new Integer(filteredEventId));
                }
            }
            if (cat.isDebugEnabled()) {
                cat.debug(getOwner() + "(buildQuickFilter) number of events wanted: " + wanted.size());
            }
        }
        if (wanted.size() > 0) {
            // Sized to the largest wanted id plus one, e.g. wanted ids {3, 7} give an array of
            // length 8 with only slots 3 and 7 true.
            quickLookupEventWanted = new boolean[wanted.last().intValue() + 1];
            for (Integer i : wanted) {
                quickLookupEventWanted[i.intValue()] = true;
            }
        } else {
            // With nothing wanted, every id is out of range and so counts as wanted; the quick
            // check then never drops an event.
            quickLookupEventWanted = new boolean[0];
        }
    }

    // OK we are taking eventid's as a valid index()
    private boolean checkQuickFilterEventWanted(int eventId) {
        if (someoneWantsNoFilter) {
            return true;
        }
        // Negative or unknown ids are passed on to the per-listener filter check rather than
        // dropped.
        if (eventId < 0 || eventId >= quickLookupEventWanted.length) {
            return true;
        }
        return quickLookupEventWanted[eventId];
    }

    /**
     * Push an event to all the listeners
     * 
     * @param ev - the event to be handed over
     * @see TestEvent
     */
    public void pushEvent(TestEvent ev) {
        pushEvent(ev, false);
    }

    /**
     * Push an event to all the listeners
     * 
     * @param ev - the event to be handed over
     * @param quiet - if true will not be delivered to all.
     * @see TestEvent
     */
    public void pushEvent(TestEvent ev, boolean quiet) {

        if (cat.isTraceEnabled()) {
            cat.trace(getOwner() + "(pushEvent) (" + TestEvent.getNameFromID(ev.getEventId()) + " )eventId=" + ev.getEventId() + " event=" + ev);
        }
        // With no listeners there is nothing to deliver, so no copy is made.
        if (listeners.size() == 0) {
            if (cat.isDebugEnabled()) {
                cat.debug(getOwner() + "(pushEvent) Got event " + ev.getEvent() + " but there are no listeners!");
            }
            return;
        }

        // Check for quick exit
        if (!checkQuickFilterEventWanted(ev.getEventId())) {
            if (cat.isTraceEnabled()) {
                cat.trace(getOwner() + "(pushEvent) Got event " + ev.getEvent() + " but quickly decided that nobody wanted it.");
            }
            return;
        }

        // Iterate over a copy, since removing a failed listener below changes the listener list.
        int i;
        List<TestListener> copyOfListeners = new ArrayList<TestListener>(listeners.size());
        copyOfListeners.addAll(listeners);
        TestListener tl;
        boolean didDeliver = false;

        for (i = 0; i < copyOfListeners.size(); ++i) {

            tl = copyOfListeners.get(i);
            if (cat.isTraceEnabled()) {
                cat.trace(getOwner() + "(pushEvent) " + ev.getEvent() + " considering listener " + tl);
            }
            // A listener gets the event only if its filter does not exclude the id and, for quiet
            // events, it has asked for quiet events.
            if (!isEventFiltered(ev, tl.filter) && (!quiet || tl.quietToo)) {
                if (cat.isTraceEnabled()) {
                    cat.trace(getOwner() + "(pushEvent) " + ev.getEvent() + " will be delivered to " + tl + " class " + tl.getClass().getName());
                }
                try {
                    tl.tel.testEvent(ev);
                    didDeliver = true;
                } catch (RemoteException re) {
                    cat.error("Error delivering event to remote listener, removing from listeners", re);
                    // A listener whose remote call fails is dropped for all later events, not just
                    // this one.
                    removeListener(tl.tel); // removeListener changes the listener list
                } catch (EventDeliveryException ex) {
                    cat.error("EventDeliveryException, probably overload", ex);
                    // Rethrown so the caller sees the delivery failure; listeners later in the
                    // copy do not get this event.
                    throw ex;
                } catch (Throwable ex) {
                    // Any other failure is only logged, so one faulty listener cannot stop
                    // delivery to the rest.
                    cat.error("Error delivering event", ex);
                }
            }
            if (!didDeliver && cat.isTraceEnabled()) {
                cat.trace(getOwner() + "(pushEvent) Got an event (" + ev.getEvent() + ") but nobody wanted it.  Is quiet? " + quiet);
            }
            if (cat.isDebugEnabled() && ((copyOfListeners.size() == 0) || (ev.getEventId() == TestEvent.EVENT_LOGMSG))) {
                cat.debug(ev.toString());
            }
        }
    }

    /**
     * This is a quick way to see if the say event would get filtered out by this filter.
     * 
     * @param eventId - an event id to check
     * @param filter
     * @return true is an event with this id would be filtered out by the supplied filter.
     * @see TestEventMgr#isEventFiltered(TestEvent, int[])
     */
    public static boolean isEventFiltered(int eventId, int[] filter) {

        // Rules: null means the default filter, a single -1 means nothing is filtered, otherwise
        // an id listed in the array is filtered out.
        if (filter == null) {
            filter = TestEvent.defaultFilter;
        } else if ((filter.length == 1) && (filter[0] == -1)) {
            return false;
        }

        for (int aFilter : filter) {
            if (eventId == aFilter) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a quick way to see if the say event would get filtered out by this filter.
     * 
     * @param ev
     * @param filter
     * @return true is this event would be filtered out by this filter.
     */
    public static boolean isEventFiltered(TestEvent ev, int[] filter) {
        return isEventFiltered(ev.getEventId(), filter);
    }

    /**
     * This method let you know if all the listeners in here would get filtered out in a like event about to be, or just came.
     * 
     * @param evId - the event id to check
     * @return true if all listeners have this in their filters. <b>NOTE:</b> If there are no listeners, this method will return true.
     */
    public boolean isEventFiltered(int evId) {
        for (TestListener tl : listeners) {
            // Uses the raw filter arrays, so the -1 and null rules of the static isEventFiltered
            // are not applied here.
            if (!isInArray(evId, tl.filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This helper method comes up useful when merging the event filter of two test event listeners - one existing, one that is just about to
     * come.
     * 
     * @param efilter - existing filter on TestEventListener
     * @param nfilter - new filter
     * @return new filter for merging events.
     */
    public static int[] mergeFilterInfoExisting(int[] efilter, int[] nfilter) {
        if (cat.isTraceEnabled()) {
            cat.trace("(mergeFilterInfoExisting) existing filter :" + filterToStringList(efilter));
            cat.trace("(mergeFilterInfoExisting) appending filter:" + filterToStringList(nfilter));
        }
        // An empty or null new filter is replaced by the default filter before intersecting.
        if (nfilter == null || nfilter.length == 0) {
            nfilter = TestEvent.defaultFilter;
        }
        // The intersection can never be longer than the existing filter, so this size is always
        // enough.
        int[] nTestFilter = new int[Math.max(efilter.length, nfilter.length)];
        int allOfThem = 0; // well only allOfThem ids has been shoved in the new array.
        // Keeps only ids filtered by both filters: an event is now delivered if either side wanted
        // it. Example: existing {1,2,5} and new {2,5,9} give {2,5}.
        for (int i = 0; i < efilter.length; i++) {
            if (isInArray(efilter[i], nfilter)) {
                nTestFilter[allOfThem++] = efilter[i];
            }
        }
        // Trimmed to the real count so no zero padding looks like event id 0.
        efilter = new int[allOfThem];
        System.arraycopy(nTestFilter, 0, efilter, 0, allOfThem);
        if (cat.isTraceEnabled()) {
            cat.trace("(mergeFilterInfoExisting) now listening for these events:" + filterToStringList(TestEvent.makeFilterGetOnly(efilter)));
            cat.trace("(mergeFilterInfoExisting and NOT these events:" + filterToStringList(efilter));
            cat.trace("(mergeFilterInfoExisting) Not an exception, this method was called by", new Exception());
        }
        return efilter;
    }

    /**
     * Returns the array of ids in translated string list, for diagnosis.
     * 
     * @param events - list of ints representing the ids.
     * @return list of name of ids, sorted.
     */
    public static List<String> filterToStringList(int[] events) {
        List<String> list = new ArrayList<String>();
        for (int e : events) {
            list.add(TestEvent.getNameFromID(e));
        }
        // Sorted by name, not by id, so the order matches log output alphabetically.
        Collections.sort(list);
        return list;
    }

    /**
     * Adds this event id to the filter, avoiding any duplicates.
     * 
     * @param efilter
     * @param eventId
     * @return the new filter with the added id if missing.
     */
    public static int[] addFilter(int[] efilter, int eventId) {
        // A TreeSet drops duplicates and returns ids in ascending order, e.g. {5,1} plus 3 gives
        // {1,3,5}.
        Set<Integer> filterWeWant = new TreeSet<Integer>();
        for (int f : efilter) {
            filterWeWant.add(f);
        }
        filterWeWant.add(eventId);
        int[] filter = new int[filterWeWant.size()];
        Iterator<Integer> it = filterWeWant.iterator();
        int i = 0;
        while (it.hasNext()) {
            filter[i++] = it.next();
        }
        return filter;
    }

    /**
     * Returns true if the id is in the array of "id" in the filter.
     * 
     * @param id
     * @param ar
     * @return
     */
    protected static boolean isInArray(int id, int[] ar) {
        for (int i = 0; i < ar.length; i++) {
            if (id == ar[i]) {
                return true;
            }
        }
        return false;
    }
}
