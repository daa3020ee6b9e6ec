package com.obvelor.lisa.simulator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.EventDeliveryException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.TimeAdvice;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Event handler class that aggregates events and ships them in bulk back
 * to the Coordinator.
 */
public final class EventHandler implements TestEventListener, Runnable {

    @NonNls
    public static final  String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.simulator.EventHandler");

    /**
     * Seconds testEvent waits for room in a full queue before it gives up with
     * EventDeliveryException. Defaults to 60.
     */
    private static int timeout = StrUtil.safeIntValue(System.getProperty("lisa.cs.eventHandler.timeout.seconds"), 60);
    public static int EVENT_POOL_POLL;          // how many milliseconds to sleep when looking for events to deliver to Coordinator
    public static int DUMP_AT_LEAST_THIS_MANY_AT_A_TIME; // deliver this many events at a time to spread out traffic
    public static int MAX_QUEUE_SIZE; // the maximum number of events allowed to wait in the queue
    public static int EVENT_POOL_MAXWAIT;       // maximum time to wait before processing events

    Coordinator c = null;
    Thread sender = null;
    /**
     * Merged with the stats filter in setFilter. It is volatile because setFilter swaps it while
     * the sender and event threads read it.
     */
    volatile int[] filter = TestEvent.noFilter;  // events wanted by Coord based on incoming events from Coord
    /**
     * This is the filter that testEvent checks, so events wanted only by the stats filter reach
     * stats but are never queued for the Coordinator.
     */
    volatile int[] filterNotIncludingStatsFilter = TestEvent.noFilter;    // events wanted, without the stats filter merged in
    long lastTS;
    private StatKeeper stats = null;
    /**
     * Sized from MAX_QUEUE_SIZE, which the static block sets before any instance exists, so the
     * bound is fixed when the handler is built. A full queue makes testEvent block for up to
     * timeout seconds.
     */
    private final LinkedBlockingQueue<TestEvent> queue = new LinkedBlockingQueue<TestEvent>(MAX_QUEUE_SIZE);
    private HistoryWriteSupport writer = null; //my local write support
    private volatile boolean die = false;      //Did we be given our death

    private WriterAdvice writerAdvice = null; //advice used by writer


    /** Constructor with args.
     * @param c where to send the events */
    public EventHandler(Coordinator c, boolean localHistoryWriting) {
        this(c, localHistoryWriting, null);
    }

    /** Constructor with args.
     * @param c where to send the events
     * @param stats the stats where we will update counters on incoming events */
    public EventHandler(Coordinator c, boolean localHistoryWriting, StatKeeper stats) {
        super();

        this.c = c;
        this.stats = stats;

        // The sender thread starts before the writer is created. The run loop only touches the
        // queue, so the order does not matter to it.
        sender =  new Thread(this);
        sender.setDaemon(true);
        sender.setName(ModuleCore.resources.get("autogen.coordinator.EventHandler.str.0", counter.incrementAndGet()));
        sender.start();
        lastTS = System.currentTimeMillis();

        if(localHistoryWriting) {
            // Created only when local history writing is requested. testEvent and destroy both
            // skip it when null.
            writer = new HistoryWriteSupport(c, false, false, Integer.MAX_VALUE);
            writerAdvice = new WriterAdvice();
        }

        if (cat.isDebugEnabled())
            cat.debug("Created an event handler " + this);
    }


    static {
        try {
            EVENT_POOL_POLL = Integer.parseInt(System.getProperty("lisa.eventPoolPoll", "100"));
            DUMP_AT_LEAST_THIS_MANY_AT_A_TIME = Integer.parseInt(System.getProperty("lisa.eventPoolSize", "32"));
            EVENT_POOL_MAXWAIT = Integer.parseInt(System.getProperty("lisa.eventPoolMaxWait", "1000"));
            MAX_QUEUE_SIZE = Integer.parseInt(System.getProperty("lisa.eventPool.maxQueueSize", "8192"));
        } catch (Exception e) {
            EVENT_POOL_POLL = 250;
            DUMP_AT_LEAST_THIS_MANY_AT_A_TIME = 32;
            EVENT_POOL_MAXWAIT = 1000;
            MAX_QUEUE_SIZE = 1000;
        }
    }


    /** set what events we want to receive
     * @param filter the events */
    public void setFilter(int[] filter) {
        if (cat.isTraceEnabled())
            cat.trace("(setFilter) Changing filter. Were listening for " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(this.filter)) + " " + this);

        // Merges the Coordinator's filter with the stats filter, so stats still receive the events
        // they need.
        int[] statsFilter = StatKeeper.useThisFilter();
        this.filterNotIncludingStatsFilter = filter;
        this.filter = TestEventMgr.mergeFilterInfoExisting(filter, statsFilter);

        if (cat.isTraceEnabled())
            cat.trace("(setFilter) Now listening for  " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(this.filter)) + " " + this);

    }

    /** @return array of test events for which we are filtering */
    public int[] getFilter() {
        // Returns a copy so callers cannot change the live filter array.
        int[] copy = new int[this.filter.length];
        System.arraycopy(this.filter, 0, copy, 0, this.filter.length);
        return copy;
    }


    /** set us up for our demise */
    public void destroy() {
          try {

              /*
               * Give us another go at flushing to see
               * if we can get everything out before we go.
               */
            die = true;
            dump();
            dump();

          } catch (Throwable tw) {
              cat.error("Problem delivering events to Coordinator");
          }

          // The writer is shut down after the final flush, and its advice is deregistered so it
          // raises no further reports.
          if (writer != null) {
              writer.destroy();
              TimeAdvisor.deregister(writerAdvice);
              writer = null;
          }
    }


    // incoming event headed out to coordinator
    @Override
    public void testEvent(TestEvent ev) {

        if (cat.isDebugEnabled()) cat.debug("(testEvent) received " + ev.getEvent());

        if (stats != null) {
            if (cat.isTraceEnabled())
                cat.trace("(testEvent) Updating stats with incoming event " + ev.getEvent());

            stats.testEvent(ev);
        }

        if (writer != null) {
            if (cat.isTraceEnabled())
                cat.trace("(testEvent) Pushing event to " + writer + " " + ev.getEvent());

            // Times the local history write, so a slow writer is reported through WriterAdvice.
            // The finally block ends the timing even when the push throws.
            TimeAdvisor ta = TimeAdvisor.register(writerAdvice, 30);
            try {
                writer.pushEventFromEventHandler(ev);
            } finally {
                if (ta != null) ta.end();
            }
        }

        // Stats and the local writer have already seen the event by now, so this check only
        // decides whether the Coordinator receives it.
        if (!TestEventMgr.isEventFiltered(ev, filterNotIncludingStatsFilter)) {
            try {
                if (cat.isTraceEnabled())
                    cat.trace("(testEvent) Queuing event " + ev.getEvent());
                // Blocks the calling test thread while the queue is full. A timeout is turned into
                // an EventDeliveryException, so the caller sees the backlog and the event is not
                // silently dropped.
                boolean worked = queue.offer(ev, timeout, TimeUnit.SECONDS);
                if (!worked) {
                    throw new EventDeliveryException("Timeout putting events on internal event handler queue. This usually indicates an overloaded system.");
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.EventHandler.str.1"), e);
            }
        }
        else {
            if (cat.isTraceEnabled()) {
                cat.trace("(testEvent) Nobody wants " + ev.getEvent() + " , so discarding it.");
            }
        }
    }


    /** @see java.lang.Runnable */
    @Override
    public void run() {
        int numDumpedLastTime = 0;
        while (true) {

            // die is volatile, so the flag set by destroy is seen here and the daemon thread
            // exits.
            if (die) return;

            try {
                // Sleeps only when the last dump was small or nothing is waiting. Under a steady
                // backlog this lets full batches go out back to back.
                if((numDumpedLastTime < DUMP_AT_LEAST_THIS_MANY_AT_A_TIME) || (queue.size() == 0)) {
                    Thread.sleep(EVENT_POOL_POLL);
                }

                // don't dump concurrently with another dump
                synchronized(this) {
                    // Sends when at least one batch's worth is queued, or when anything has waited
                    // longer than EVENT_POOL_MAXWAIT since the last send. With the defaults that
                    // is 32 events or 1000 ms.
                    if(((lastTS + EVENT_POOL_MAXWAIT) < System.currentTimeMillis() && queue.size() > 0) || (queue.size() >= DUMP_AT_LEAST_THIS_MANY_AT_A_TIME)) {
                        if (cat.isDebugEnabled())
                            cat.debug("(run) Dumping " + queue.size() + " events.");

                        numDumpedLastTime = dump();
                    }
                }

            } catch (Exception ex) {
                cat.warn(ModuleLegacy.resources.get("sim.exInEH"), ex);
            }
        }
    }

    /** @return # of events we have waiting to go */
    public int size() {
        return queue.size();
    }

    /**
     * dump the current events to coord, must be called synchronously
     * @return how many events were dumped
     * @throws RemoteException if there is a problem
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "sleeping with a lock held only on remoteException")
    synchronized int dump() throws RemoteException {
        final long startTime = System.currentTimeMillis();
        try {
            // drain the queue
            final List<TestEvent> events = new ArrayList<TestEvent>();
            if (0 == queue.size()) {
                return 0;
            }

            // drainTo takes everything currently queued in one step. Events that arrive afterwards
            // wait for the next dump.
            queue.drainTo(events);

            if (0 == events.size())
                return 0;

            boolean worked = false;
            // This empty array is only a type token for toArray, which sizes the real array
            // itself.
            final TestEvent[] testEvents = new TestEvent[0];
            int retryCount = 0;
            // Up to three send attempts, 250 ms apart, while the monitor is held. Other dumps wait
            // during the retries.
            do {
                try {
                    if (cat.isDebugEnabled())
                        cat.debug(c.getName() + " (dump) Sending " + events.size() + " events to " + c);
                    if (BaseCoordinator.eventLogger.isDebugEnabled())
                        BaseCoordinator.eventLogger.debug(c.getName() + " (dump) Sending " + events.size() + " events to " + c);
                    // send off the events
                    if (cat.isTraceEnabled()) {
                        final StringBuilder sb = new StringBuilder();
                        for (TestEvent tev : events) {
                            sb.append(tev.getEvent()).append(", ");
                        }
                        cat.trace(c.getName() + " (dump) Events: " + sb.toString());
                    }
                    c.fireTestEvents(events.toArray(testEvents));
                    worked = true;
                } catch (RemoteException re) {
                    if (retryCount < 3) {
                        cat.warn("Error delivering events, trying again: " + re.getMessage(), re);
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            // pass
                        }
                    } else {
                        cat.error("Could not deliver events to Coordinator after 3 tries: " + re.getMessage(), re);
                    }

                }
            } while (!worked && (++retryCount) < 3);
            // When every attempt fails, the drained events are logged as lost and not put back on
            // the queue. The method still returns their count.
            if(!worked){
                cat.error("Could not deliver " + events.size() + " events to Coordinator after 3 tries!");
            }

            // log the send
            lastTS = System.currentTimeMillis();
            // Instrumentation serializes the whole batch, so it runs only when event debug logging
            // is on.
            if (worked && BaseCoordinator.eventLogger.isDebugEnabled()) {
                instrumentEventSending(events);
            }
            return events.size();
        } finally {
            if (cat.isDebugEnabled()) {
                cat.debug("(dump) took " + (System.currentTimeMillis() - startTime) + " ms");
            }
        }
    }

    /**
     * we try to use counters with a low impact, to describe the events sent via delegator to coord
     * @param events the events to instrument
     */
    private void instrumentEventSending(List<TestEvent> events) {
        // first get an idea about the size.
        // here we create a fake stream to get the serialized bytes and measure the size.
        int sizeof = 0;
        final TestEvent[] testEvents = new TestEvent[0];
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(events.toArray(testEvents));
            oos.close();
            sizeof = out.toByteArray().length;
        }
        catch(Exception e){BaseCoordinator.eventLogger.error("could not determine event size", e);}
        final TreeMap<String, Integer> histogram = new TreeMap<String, Integer>();
        final TreeMap<String, Integer> sizes = new TreeMap<String, Integer>();
        int id;
        String name;
        Integer count;
        // Counts events and sums their approximate sizes per event name. TreeMap keeps the log
        // output sorted by name.
        for (TestEvent e : events) {
            id = e.getEventId();
            // make a histogram of events
            name = TestEvent.getNameFromID(id);
            count = histogram.get(name);
            if (count == null) {
                histogram.put(name, 1);
                sizes.put(name, approxSizeOfTestEvent(e));
            }
            else {
                histogram.put(name, count + 1);
                sizes.put(name, sizes.get(name) + approxSizeOfTestEvent(e));
            }
        }
        BaseCoordinator.eventLogger.debug("Sent these events/counts " + histogram);
        BaseCoordinator.eventLogger.trace("approx size in bytes " + sizes);
        BaseCoordinator.eventLogger.trace("Serialized size in bytes " + sizeof);
    }

    /**
     * Each char counts as 2 bytes, plus 16 for overhead. For example, string fields totalling 100
     * chars give 216.
     */
    private int approxSizeOfTestEvent(TestEvent te) {
        // ignore object header for this as it will not be relevant
        return (te.getTestName().length() + te.getTestRun().length() + te.getSimulator().length() + te.getShortDesc().length() + te.getLongDesc().length() + te.getStepName().length()) * 2 + 16;
    }


    /**
     * Reports how much time was spent in the local history writer. Auto-fix is turned off, so it
     * only reports.
     */
    private class WriterAdvice extends TimeAdvice {
        public WriterAdvice() {
            super("ReportingEventWriter");
            setCanAutoFix(false);
        }

        private String makeMsg(float percent) {
            return String.format(ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.1"), percent);
        }

        public void oneMinuteObservation(float percent) {
            raise(makeMsg(percent));
        }

        public String getRecommendation() {
            return ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.0");
        }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("EventHandler[");
        sb.append(System.identityHashCode(this)).append(']');
        sb.append('{');
        sb.append("c=").append(c);
        sb.append(", stats=").append(stats);
        sb.append(", filter=").append(Arrays.toString(filter));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Numbers the sender thread names across all handlers.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
}
