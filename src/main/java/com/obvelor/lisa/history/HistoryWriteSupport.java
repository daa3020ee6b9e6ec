package com.obvelor.lisa.history;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.JMSConnectionFactory;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.test.EventDeliveryException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This helper class abstracts control of history writing. It can be used as is
 * by an event handler, or extended to override or distill certain events that
 * require special handling.
 * 
 * <p>Programmers: logging is extremely important. Loss of events from this API 
 * can result in incomplete reporting and especially unrecoverable history information.
 * Do not convert to a lower log level unless you are sure about impacts.
 * 
 */
public class HistoryWriteSupport extends AbstractHistoryWriteSupport implements Serializable
{

    private static final long serialVersionUID = 1L;

    private static final Log cat = LogFactory.getLog(HistoryWriteSupport.class);

    private static final long FIVE_SECONDS = 1000 * 5;
    private static final long TEN_SECONDS = 1000 * 10;

    /**
     * Capacity of the in-process sink; batchWriteToDb waits up to the timeout when it is full. A
     * non-numeric property fails class loading.
     */
    private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.HistoryWriteSupport.buffer.size", "1024"));
    /**
     * Seconds an offer to a full sink may wait before the event is rejected; defaults to 30.
     */
    private static int timeout = StrUtil.safeIntValue(System.getProperty("lisa.HistoryWriteSupport.buffer.timeout.seconds"), 30);
    private transient BlockingQueue<DbWriteable> sink = new LinkedBlockingQueue<DbWriteable>(MAX_SIZE);
    private transient volatile InternalQueueToDb internalQueueToDb = null; // lazy
                                                                           // instantiated
    private transient AmqToDbWriter dbwriter = null;
    private String cName = ModuleCore.resources.get("autogen.history.HistoryWriteSupport.str.0", new String[0]);

    public static boolean stubbedOut = Boolean.getBoolean("lisa.reporting.stubbedOut");

    /**
     * Not final: a failure to build the async queue sets it false for every instance in the
     * process.
     */
    private static boolean useAsync = Boolean.getBoolean("lisa.reporting.useAsync");

    private transient Coordinator c = null;
    private boolean writingForSuite = false;
    private boolean writeMetrics = false;

    private boolean on = false;
    private boolean watchProps = false;
    private boolean watchMetrics = false;
    private boolean watchAllEvents = false;
    private boolean watchReqResp = false;
    private long updateTimestamp = 0;
    private long cycleEnd = 0;
    private long testEventHistoryTS = 0;

    // global counter per process
    final int instanceNumber = instanceCount.incrementAndGet();

    // amq Queue conversations.
    // object msg queue:
    private transient QueueConnection amqConnection;
    private transient String queueName = null;
    private transient volatile Queue queue = null;
    private transient Session session = null;
    private transient MessageProducer producer = null;
    private transient boolean closedQueueResources = false;

    // speedup timer:
    private transient long startTime = System.currentTimeMillis();
    private transient long numEventsToDb = 0;
    private static AtomicInteger instanceCount = new AtomicInteger(0);

    private static volatile JMSConnectionFactory CONNECTION_FACTORY = null;

    /**
     * Creates a new HistoryWriteSupport
     * 
     * @param c
     *            The coordinator to use
     * @param forSuite
     *            True if this is for suite run, false for test run
     * @param metrics
     *            True to write metric events
     * @param maxErrors
     *            The number of errors above which the test is stopped, if positive
     */
    public HistoryWriteSupport(Coordinator c, boolean forSuite, boolean metrics, int maxErrors)
    {
        super(c, maxErrors);
        ParameterList reportParams = null;
        try
        {
        	if(cat.isDebugEnabled()) {
        		cat.debug("HistoryWriteSupport for " + c.getName() + " forSuite: " + forSuite + " metrics: " + metrics);
        	}
            reportParams = c.getDefaultReportHistoryParameters();
            cName = c.getRunName();
        }
        catch(RemoteException e)
        {
            cat.info("Trouble finding report generator: " + e.getMessage(), e);
        }

        if(reportParams == null)
        {
            on = false;
            return;
        }
        on = true;

        this.c = c;
        this.writingForSuite = forSuite;
        this.writeMetrics = metrics;

        watchProps = DefaultReportToDataModel.isWatchProps(reportParams);
        watchMetrics = DefaultReportToDataModel.isWatchMetrics(reportParams);
        watchAllEvents = DefaultReportToDataModel.isWatchAllEvents(reportParams);
        watchReqResp = DefaultReportToDataModel.isWatchReqResp(reportParams);
    }

    /**
     * Processes the events coming from the coordinator.
     * 
     * @param ev
     *            The event being processed
     */
    public synchronized void pushEventFromCoordinator(TestEvent ev)
    {
        // Reporting is off when no report parameters were found, and the history fields then stay
        // unset.
        if(!on) // if we don't have the reporting bean we will get a
                // NullPointer
            return;

        int id = ev.getEventId();
        try
        {
            switch(id)
            {
            case TestEvent.EVENT_TESTSTARTED:
                if(!writingForSuite)
                {
                    writeTestRunHistory();
                    updateTimestamp = System.currentTimeMillis();
                }
                return;
            case TestEvent.EVENT_TESTENDED:
                break;
            case TestEvent.EVENT_ABEND:
            case TestEvent.EVENT_ABORT:
                if(!writingForSuite)
                {
                    writeTestRunHistory();
                }

                // record the fact that we got an error status
                int errorCount = this.processErrorsAndWarnings(ev);
                // A maxErrors of zero or less never stops the test.
                if(errorCount > this.maxErrors && this.maxErrors > 0)
                {
                    errorOverloadStopTest();
                } else
                {
                    cat.warn("Got abort/abend event : " + ev.toString(true));
                }

                // Within five seconds of the last write the event stops here; otherwise it falls
                // through into the cycle-end handling.
                if(System.currentTimeMillis() < updateTimestamp + FIVE_SECONDS)
                {
                    return;
                }
                // fall through so the cycle end is recorded too, throttled
                // by the timestamp check
            case TestEvent.EVENT_NORMALEND:
                this.cycleEnd++;
                if(!writingForSuite)
                {
                    writeOccasionalTestRunHistory(false);
                }
                // If the throttle has passed, falls through to the suite-write cases, which write
                // nothing for a test run.
                if(System.currentTimeMillis() < updateTimestamp + FIVE_SECONDS)
                {
                    return;
                }
            case TestEvent.EVENT_SUITE_SKIPPED:
            case TestEvent.EVENT_SUITE_SETUPTEARDOWN:
            case TestEvent.EVENT_SUITE_HISTORY:
            	// fall through, one way or another, record the new events
                if(writingForSuite)
                {
                    if(ev instanceof HistoryEvent)
                    {
                        HistoryEvent he = (HistoryEvent) ev;
                        writeSuiteExecHistory(he.getHistoryObject());
                    } else
                        writeSuiteExecHistory();
                    updateTimestamp = System.currentTimeMillis();
                }
                return;
            case TestEvent.EVENT_ERROR:
            case TestEvent.EVENT_WARNING:
                if(!writingForSuite)
                {
                    writeTestRunHistory();
                }
                
                // record the fact that we got an error status
                int errorCount2 = this.processErrorsAndWarnings(ev);
                if(errorCount2 > this.maxErrors && this.maxErrors > 0)
                {
                    errorOverloadStopTest();
                } else
                {
                    cat.warn("Got warning/error event : " + ev.toString(true));
                }

                // Warnings and errors write the latest history via the code after the switch only
                // when five seconds have passed since the last write.
                if(System.currentTimeMillis() < updateTimestamp + FIVE_SECONDS)
                {
                    return;
                }
                break;
            case TestEvent.EVENT_SUITE_STARTING:
                if(writingForSuite)
                {
                    writeSuiteExecHistory();
                    updateTimestamp = System.currentTimeMillis();
                }
                return;
            case TestEvent.EVENT_METRICALERT:
            case TestEvent.EVENT_METRIC_START:
            case TestEvent.EVENT_METRIC_VALUE:
                if(writeMetrics)
                {
                    // only history events carry a metric object
                    if(ev instanceof HistoryEvent)
                        writeMetricEvent(ev);
                }
                return;
            case TestEvent.EVENT_SUITE_TESTABORTED_AND_COMPLETE:
            case TestEvent.EVENT_SUITE_TESTFAILED_AND_COMPLETE:
            case TestEvent.EVENT_SUITE_TESTPASSED_AND_COMPLETE:
            case TestEvent.EVENT_TEST_NOT_ACTIVE_AND_COMPLETE:
            case TestEvent.EVENT_SUITE_TESTSTAGED_AND_COMPLETE:
                writeSuiteExecHistory();
                return;
            case TestEvent.EVENT_CONFIGURED_FOR_LOAD_TEST:
            	// mark the run as a load test
            	if(!writingForSuite) {
            		getTestRunHistory().setLoadTest(true);
            		writeTestRunHistory();
            	}
                return;
            default:
                return;
            }

            // events that leave the switch write the latest history
            if(writingForSuite)
            {
                writeSuiteExecHistory();
            } else if(ev instanceof HistoryEvent)
            {
                HistoryEvent he = (HistoryEvent) ev;
                writeTestRunHistory(he.getHistoryObject());
            } else
            {
                writeTestRunHistory();
            }
            updateTimestamp = System.currentTimeMillis();
        }
        catch(Throwable t)
        {
            cat.error("Error capturing report data for Database: " + t.getMessage(), t);
        }
    }

    /**
     * Processes events coming from the event handler.
     * 
     * @param ev
     *            The event being processed
     */
    public synchronized void pushEventFromEventHandler(TestEvent ev)
    {
        if(!on) // if we don't have the reporting bean we will get a
                // NullPointer
            return;
        // Events from the handler carry their payload, so anything else has nothing to write.
        if(!(ev instanceof HistoryEvent))
            return; // only history events are handled here

        int id = ev.getEventId();
        try
        {
            switch(id)
            {
            case TestEvent.EVENT_METRICALERT:
            case TestEvent.EVENT_METRIC_START:
            case TestEvent.EVENT_METRIC_VALUE:
                if(writeMetrics)
                    writeMetricEvent(ev);
                break;
            case TestEvent.EVENT_CYCLE_HISTORY:
                if(!writingForSuite)
                    writeModelHistory(ev, false);
                break;
            case TestEvent.EVENT_NODE_HISTORY:
                if(!writingForSuite)
                {
                    writeNodeHistory(ev);
                }
                break;
            }
        }
        catch(Throwable t)
        {
            cat.error("Error capturing report data for Database: " + t.getMessage(), t);
        }
    }

    /**
     * Writes out the latest SuiteExecHistory.
     * 
     */
    private void writeSuiteExecHistory() throws RemoteException
    {
        SuiteCoordinator sc = (SuiteCoordinator) c;
        // A shallow copy is written so the coordinator's live history is not handed to the writer
        // thread.
        SuiteExecHistory seh = sc.getSuiteExecHistory().makeShallowCopy();
        writeObject(seh, false);
    }

    /**
     * Writes out a provided SuiteExecHistory. If this event was a
     * SuiteExecHistory we don't need to grab the static parts of SuiteExec
     * history to duplicate static Suite info.
     * 
     * @param obj
     *            Object The suite history to write
     */
    private void writeSuiteExecHistory(Object obj)
    {
        if(obj != null)
        {
            writeObject(obj, false);
        }
    }

    /**
     * Writes out the latest TestRunHistory, at most once every ten seconds.
     * @param isNew True if this is a new save, false to update
     */
    private synchronized void writeOccasionalTestRunHistory(boolean isNew) throws RemoteException
    {
    	cat.debug("cycleEnd Count: " + this.cycleEnd);
        long curTime = System.currentTimeMillis();
        // Throttles run history writes to one per ten seconds no matter how many cycles end.
        if(curTime > testEventHistoryTS + TEN_SECONDS)
        {
            testEventHistoryTS = curTime;
            writeTestRunHistory();
        }
    }

    /**
     * Writes out the latest TestRunHistory.
     * 
     */
    private void writeTestRunHistory() throws RemoteException
    {
        TestRunHistory trh = getTestRunHistory();
        writeObject(trh, false);
    }

    private TestRunHistory getTestRunHistory() throws RemoteException
    {
        TestCoordinator tc = (TestCoordinator) c;
        return tc.getTestRunHistory();
    }

    /**
     * Writes out a provided TestRunHistory.
     * 
     * @param obj
     *            Object The TestRunHistory to write out
     */
    private void writeTestRunHistory(Object obj)
    {
        if(obj != null)
        {
            writeObject(obj, false);
        }
    }

    /**
     * Writes out a CycleExecHistory.
     * @param ev TestEvent
     * @param isNew True if this is a new save, false to update
     */
    private void writeModelHistory(TestEvent ev, boolean isNew) throws IOException
    {
        HistoryEvent he = (HistoryEvent) ev;
        // model history
        CycleExecHistory n = (CycleExecHistory) he.getHistoryObject();

        writeObject(n, isNew);
    }

    /**
     * Writes out a NodeExecHistory.
     * @param ev TestEvent
     */
    private void writeNodeHistory(TestEvent ev) throws IOException
    {
        // remove the data we don't watch before we write it
        HistoryEvent he = (HistoryEvent) ev;
        // exec history
        NodeExecHistory n = (NodeExecHistory) he.getHistoryObject();

        // Unwatched data is stripped from the NodeExecHistory in place before it is written,
        // changing the object the event holds.
        if(!watchProps)
            n.clearProps();

        if(!watchAllEvents)
        {
            n.clearEventsButRetainMonitoredEvents();
        }

        if(!watchReqResp)
        {
            n.clearReqResp();
        }

        writeObject(n, true);
    }

    /**
     * Writes out a metric event.
     * @param ev TestEvent
     */
    private void writeMetricEvent(TestEvent ev) throws IOException
    {
        if(!watchMetrics)
            return;
        HistoryEvent he = (HistoryEvent) ev;
        Object s = he.getHistoryObject();
        writeObject(s, true);
    }

    /**
     * Hands the object to the database writer, either through the batch
     * writer thread, directly, or through the async queue.
     * 
     * @param object
     *            The object being written
     */
    private void writeObject(Object object, boolean isNew)
    {
        if(stubbedOut)
        {
            cat.debug("Stubbing out");
            return;
        }
        // Counts every write, including those before the async queue exists; the rate check in
        // maybeStartAsyncQueue relies on this.
        numEventsToDb++;

        if(!useAsync)
        {
            batchWriteToDb(object, isNew);
            return;
        }

        maybeStartAsyncQueue();

        // Until the rate threshold is reached each object is written synchronously by a fresh
        // writer.
        if(queue == null)
        { // Look, ma, no queue!
            writeDirectlyToDb(object, isNew);
        } else
        { // Queue
            enqueue(object, isNew);
        }

    }

    /**
     * If we are using the async writing queue, check to see if we have enough
     * data to start the queue. The reason we delay the start of the queue is to
     * maximize performance in case we only load a few events into the database.
     */

    private void maybeStartAsyncQueue()
    {
        if(!useAsync)
            return;

        if(queue != null)
            return;

        // Needs at least 10 events and 5 seconds of runtime; the second check also keeps the
        // divisor nonzero.
        if(numEventsToDb < 10)
            return;

        long runtime = (System.currentTimeMillis() - this.startTime);
        long runTimeInSeconds = runtime / 1000;
        if(runTimeInSeconds < 5)
            return;

        // Integer rate, e.g. 120 events over 8 seconds is 15 per second, which starts the queue;
        // 70 over 8 is 8 and does not.
        long dbwritesPerSecond = numEventsToDb / runTimeInSeconds;
        boolean isLowRunRate = dbwritesPerSecond < 10;

        if(!isLowRunRate)
        {
            cat.info("The event rate has crossed 10 per second so we are starting a queue to maximize test throughput");
            if(queue == null)
            {
                try
                {
                    makeQueueAndConsumerThread(instanceNumber);
                } catch(Throwable e)
                {
                    cat.error("Could not start queue machinery", e);
                    // After a failure every later write, here and in other instances, goes to the
                    // batch writer.
                    useAsync = false;
                }
            }
        }
    }

    private void writeDirectlyToDb(Object object, boolean isNew)
    {
        AmqToDbWriter dbw = new AmqToDbWriter(null);
        dbw.writeOne(object, isNew);
    }

    private void startThread()
    {
        Thread dbWriter = new Thread(internalQueueToDb, "dbwriter for " + cName);
        // Non-daemon, so the JVM waits for pending rows to be written before exiting.
        dbWriter.setDaemon(false);
        dbWriter.start();
    }

    private void batchWriteToDb(Object object, boolean isNew)
    {
        synchronized(this)
        {
            // The writer thread starts on the first write and starts again after the previous one
            // reported that the run finished.
            if(internalQueueToDb == null)
            {
                internalQueueToDb = new InternalQueueToDb(sink);
                startThread();
            } else
            {
                if(internalQueueToDb.isTestRunHasFinished())
                {
                    internalQueueToDb.setTestRunHasFinished(false);
                    startThread();
                }
            }
        }

        try
        {
            // A full sink that stays full for the timeout makes the write fail with
            // EventDeliveryException.
            boolean worked = sink.offer(new DbWriteable(object, isNew), timeout, TimeUnit.SECONDS);
            if(!worked)
                throw new EventDeliveryException("The database writer cannot keep up with the number of events being generated");
        } catch(InterruptedException e)
        {
            // On interrupt the object is dropped after being logged.
            cat.error("Failed to enqueue a database object!", e);
        }

    }

    /**
     * Puts it in the queue.
     * 
     * @param object
     *            The object being enqueued
     */
    private synchronized void enqueue(Object object, boolean isNew)
    {
        try
        {
            DbWriteable dbWriteable = new DbWriteable(object, isNew);
            ObjectMessage message = session.createObjectMessage(dbWriteable);
            this.producer.send(message);
            dbwriter.incrementEnqueueCount();
            if(cat.isTraceEnabled())
            {
                traceSerializedSize(dbWriteable);
            }
        } catch(JMSException e)
        {
            cat.fatal(e, e);
            // A JMS send failure is fatal for the caller rather than losing the event silently.
            throw new RuntimeException(e);
        }
    }

    private void traceSerializedSize(Object object)
    {
        if(cat.isTraceEnabled())
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                ObjectOutputStream out = new ObjectOutputStream(bos);
                out.writeObject(object);
                out.close();
                byte[] buf = bos.toByteArray();
                cat.trace("Just queued an object, size " + buf.length);
            } catch(IOException e)
            {
                cat.trace("Can't serialize a sent message???", e);
            }
        }
    }

    /**
     * Finishes up the current queue.
     * 
     */
    public synchronized void finished()
    {
        if(dbwriter != null)
        {
            dbwriter.finishUp();
            dbwriter = null;
        }
        if(internalQueueToDb != null)
        {
            internalQueueToDb.finishUp();
            internalQueueToDb = null;
        }
        cat.debug("Report Capture Finished for " + cName);
    }

    /**
     * Shutdown of the producer if exists.
     */
    public synchronized void destroy()
    {
        this.finished();
        // Closed at most once; the flag is set in finally, so a failed close is not retried.
        if(!this.closedQueueResources && this.producer != null)
        {
            try
            {
                cat.info("Destroying queue producer for " + this.queueName);
                this.producer.close();
                this.session.close();
            }
            catch (JMSException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                this.closedQueueResources = true;
            }
        }
    }

    /**
     * Creates a local JMS queue for the history objects of this process and
     * starts a separate thread that consumes it into the database.
     * 
     */
    private synchronized void makeQueueAndConsumerThread(int instance) throws RemoteException
    {

        try
        {
            // Checked again under the lock because maybeStartAsyncQueue tested it outside any
            // lock.
            if(this.queue != null)
            {
                return;
            }

            // The factory is shared process-wide; concurrent first calls may each fetch one and
            // the last assignment wins.
            if(CONNECTION_FACTORY == null)
            {
                CONNECTION_FACTORY = NetConstants.getConnectionFactory();
            }

            this.amqConnection = CONNECTION_FACTORY.getLocalQueueConnection();

            this.amqConnection.start();
            // non-transacted, acknowledge mode 1
            this.session = this.amqConnection.createSession(false, 1);
            // Queue names include the per-process instance number so each instance has its own
            // queue.
            this.queueName = "reporting_" + instance + "";
            this.queue = this.session.createQueue(this.queueName);
            this.producer = this.session.createProducer(queue);
            // delivery mode 1
            this.producer.setDeliveryMode(1);
        } catch(JMSException e)
        {
            cat.fatal(e, e);
            throw new RuntimeException(e);
        }

        // The consumer is created only after the queue exists, and it reads that queue by name.
        dbwriter = new AmqToDbWriter(this.queueName);

        String threadName = ModuleCore.resources.get("autogen.history.HistoryWriteSupport.str.2", new Object[]
        { Integer.valueOf(instance), queueName, cName });
        Thread writeThread = new Thread(dbwriter, threadName);
        writeThread.setDaemon(false);
        writeThread.start();
    }

}
