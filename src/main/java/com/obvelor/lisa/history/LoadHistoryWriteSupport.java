package com.obvelor.lisa.history;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.JMSConnectionFactory;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNodeLogger;
import com.obvelor.util.GUID;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Listen to various and sundry events that occur in load tests, and report
 * them out. This class is responsible for capturing from the TestCoordinator
 * and formatting those events into objects to be written to the database.
 * Asynchronous capture is done via amq queue to a writer thread.
 */
public class LoadHistoryWriteSupport extends AbstractHistoryWriteSupport implements Serializable, PulseCallback {
	private static final long serialVersionUID = 1L;
	private transient static Log cat = LogFactory.getLog(LoadHistoryWriteSupport.class.getName());
	private transient static Log eventLogger = LogFactory.getLog(LoadHistoryWriteSupport.class.getName() + ".events");
	private static boolean logAbends;
	private static long FIVE_SECONDS;

	static {
		logAbends = StrUtil.safeBooleanValue( System.getProperty( "lisa.LoadHistoryWriteSupport.log.abends" ), false );
		FIVE_SECONDS = 5000;
	}

	/**
	 * For async runs, this is the prefix of the queue name
	 */
	@NonNls
	private static final String RPT_PREFIX = "reporting_";

	private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.LoadHistoryWriteSupport.buffer.size", "4096") );

	private transient LinkedBlockingQueue<DbWriteable> sink;

	private transient volatile InternalQueueToDb internalQueueToDb = null;

	private transient AmqToDbWriter dbwriter = null;

	/**
	 * Builds the history writer for one coordinator. Writes the synthetic node and cycle history,
	 * then the initial test run history, all as new objects, and registers with Pulse for periodic
	 * updates. A RemoteException from that first test run write is rethrown unchecked, so
	 * construction fails.
	 */
	public LoadHistoryWriteSupport( Coordinator c, boolean writingForSuite,	boolean writeMetrics, int maxErrors) {
		super( c, maxErrors );
		// Bounded to MAX_SIZE (4096 by default). batchWriteToDb blocks in put() once the writer
		// thread falls that far behind.
		this.sink = new LinkedBlockingQueue<DbWriteable>( MAX_SIZE );
		try {
			if( cat.isDebugEnabled() ) {
				cat.debug( "LoadHistoryWriteSupport for " + c.getName() + " forSuite: " + writingForSuite + " metrics: " + writeMetrics );
			}
			cName  = c.getRunName();			
		} catch( RemoteException e ) {
			cat.info( "Trouble finding report generator: " + e.getMessage(), e );
		}

		this.writingForSuite = writingForSuite;
        this.writeMetrics    = writeMetrics;
        this.watchMetrics    = true;

		try {
			// Failures while building the synthetic cycle/node history are only logged.
			// Construction still continues to the test run history write.
			syntheticCycleExecHistory.setStagingUnique( c.getUniqueId() );
			syntheticCycleExecHistory.setSimName( " " );
			long now = System.currentTimeMillis();
			syntheticCycleExecHistory.setStartTime( now );
			syntheticCycleExecHistory.setEndTime( now );

			// Create/save syntheticStep
			syntheticStep.setUid( GUID.newGUID() );
			// we will use the same testNodeLogger for the whole load test
			syntheticStep.setName( ModuleCore.resources.get("autogen.history.LoadHistoryWriteSupport.str.0"));
			// All warning/error events for the whole load run are attached to this one node
			// history (see events 20/41).
			syntheticNodeExecHistory = new NodeExecHistory( te, syntheticStep );
			
			writeObject( syntheticNodeExecHistory, true );
			writeObject( syntheticCycleExecHistory, true );

		} catch( Exception e1 ) {
			cat.error( "Error creating synthetic cycleExecHistory", e1 );
		}
		try {
			writeTestRunHistory( true );
		} catch( RemoteException e ) {
			throw new RuntimeException(ModuleCore.resources.get("autogen.history.LoadHistoryWriteSupport.str.1"), e);
		}
		// regular TestRunHistory updates
		Pulse.addObject(this, 15 ); 
	}

	@Override
	public void pulse() {
		// After finished() no further periodic writes are made, even if Pulse fires once more.
		if( finished )
			return;
		try {
			writeTestRunHistory( false );
		} catch (RemoteException e) {
			cat.warn("Couldn't update test run history during the load run", e);
		}
	}

	/**
	 * metric event from 1 of the cycles
	 */
	@Override
	public synchronized void pushEventFromCoordinator( TestEvent ev ) {
		if( ! on )
			return;
		int id = ev.getEventId();
		if( cat.isTraceEnabled() ) {
			cat.trace("Got event " + ev);
		}
		try {
			switch (id) {
			case TestEvent.EVENT_TESTSTARTED:
				// Test runs only; suite runs ignore this event.
				if( ! writingForSuite ) {
					writeTestRunHistory( false );
					updateTimestamp = System.currentTimeMillis();
				}
				return;
			case TestEvent.EVENT_TESTENDED:
				if( writingForSuite )
					writeSuiteExecHistory( false );
				else
					writeTestRunHistory( false );
				if( ev instanceof HistoryEvent ) {
					HistoryEvent he = (HistoryEvent) ev;
					// Extra history object carried by the event is written after the run/suite
					// history. Null objects are skipped.
					writeTestRunHistory( false, he.getHistoryObject() );
				}
				updateTimestamp = System.currentTimeMillis();
				return;
			case TestEvent.EVENT_ABEND:
			case TestEvent.EVENT_ABORT:
				// The following is a debugging count of events. 
				cycleEnd.incrementAndGet();
				if( ! writingForSuite )
					writeOccasionalTestRunHistory( false );
				// maxErrors of 0 or less disables the stop-on-errors check. Only a count strictly
				// above maxErrors stops the test.
				if( processErrorsAndWarnings( ev ) > maxErrors
						&& maxErrors > 0 )
					errorOverloadStopTest();
				else if (logAbends && eventLogger.isWarnEnabled()) {
					eventLogger.warn("Got abort/abend event : " + ev.toString(true));
				}
				// the suite history is refreshed at most every few seconds
				if( System.currentTimeMillis() < updateTimestamp + FIVE_SECONDS ) 
					return;
				break;

			case TestEvent.EVENT_ERROR:
			case TestEvent.EVENT_WARNING:
				// Exceeding the error limit stops the test and skips recording this event in the
				// synthetic node.
				if( processErrorsAndWarnings( ev ) > maxErrors
						&& maxErrors > 0 ) {
					errorOverloadStopTest();
					return;
				}
				eventLogger.warn("Got warning/error event : " + ev.toString(true));
				// put the error (and any other xtra-tst-data) into the load run 
				syntheticNodeExecHistory.notifyEventFired( ev );
				writeObject( syntheticNodeExecHistory, false );
				writeTestRunHistory( false );
				return;

            case TestEvent.EVENT_SUITE_STARTING:
                if (writingForSuite) {
                    // Written as new, unlike the other suite writes, which update.
                    writeSuiteExecHistory( true ); 
                    updateTimestamp = System.currentTimeMillis();
                }
                return;

			case TestEvent.EVENT_SUITE_FINISHED:
			case TestEvent.EVENT_SUITE_SKIPPED:
			case TestEvent.EVENT_SUITE_SETUPTEARDOWN:
			// These events carry no own data but still refresh the suite history after the switch.
			case TestEvent.EVENT_SUITE_HISTORY:
				break;

            case TestEvent.EVENT_METRICALERT:
            case TestEvent.EVENT_METRIC_START:
            case TestEvent.EVENT_METRIC_VALUE:
				// Events that are not HistoryEvent are dropped, because writeMetricEvent casts
				// unconditionally.
				if( writeMetrics && ev instanceof HistoryEvent  ) {
					writeMetricEvent( ev );
				}
				return;
			case TestEvent.EVENT_SUITE_TESTABORTED_AND_COMPLETE:
			case TestEvent.EVENT_SUITE_TESTFAILED_AND_COMPLETE:
			case TestEvent.EVENT_SUITE_TESTPASSED_AND_COMPLETE:
			case TestEvent.EVENT_TEST_NOT_ACTIVE_AND_COMPLETE:
			case TestEvent.EVENT_SUITE_TESTSTAGED_AND_COMPLETE:
				writeSuiteExecHistory( false );
				return;
			case TestEvent.EVENT_CONFIGURED_FOR_LOAD_TEST:
				return;
			default:
				String name = TestEvent.getNameFromID(ev.getEventId());
				cat.warn("We got an event (" + name
						+ " ) that we didn't ask for. This will probably break load testing! " + ev.toString(true));
				return;
			}
			writeSuiteExecHistory( false );
			// TC can be very slow, so to make sure updates occur
			// at regular intervals
			updateTimestamp = System.currentTimeMillis();
		} catch (IOException e) {
			cat.error("IO Error capturing report data for Database: " + e.getMessage(), e );
		} catch (SAXException e) {
			cat.error("Error capturing report data for Database: " + e.getMessage(), e );
		}
	}
    
    public void pushEventFromEventHandler(TestEvent ev) {
    }

	/**
	 * No-op unless the coordinator is a SuiteCoordinator.
	 */
	private void writeSuiteExecHistory( boolean isNew ) throws RemoteException {
		if (!(coord instanceof SuiteCoordinator))
			return;
		SuiteCoordinator sc = (SuiteCoordinator) coord;

		SuiteExecHistory seh = sc.getSuiteExecHistory();
		writeObject( seh, isNew );
	}
	private synchronized void writeOccasionalTestRunHistory( boolean isNew ) throws RemoteException {
		if (cat.isDebugEnabled())
			cat.debug("cycleEnd Count: " + cycleEnd);
		long now = System.currentTimeMillis();
		// At most one test run history write per 15000 ms across calls.
		if( now - lastTestRunHistoryWrite > 15000L ) { // 15 seconds
			writeTestRunHistory( isNew );
			lastTestRunHistoryWrite = now;
		}
	}
	/**
	 * No-op unless the coordinator is a TestCoordinator. Launch state is cleared before each
	 * write, and counters are copied from this writer and the coordinator stats when available.
	 */
	private void writeTestRunHistory( boolean isNew ) throws RemoteException {
		if (!(coord instanceof TestCoordinator))
			return;
		TestCoordinator tc = (TestCoordinator) coord;
		TestRunHistory trh = tc.getTestRunHistory();
		trh.getLaunchState().clear();
		trh.setLoadTest(true);
		trh.setWarningCount(warningCount.get());
		trh.setErrorCount(errorCount.get());

		StatKeeper stats = coord.getStats();
		if (stats != null) {
			TestRunInfo tri = stats.getTestRunInfo();
			if (tri != null) {
				trh.setPassingCount(tri.getCyclesEndedNormal());
				trh.setFailedCount(tri.getCyclesEndedFailed());
			}
		}
		if (cat.isDebugEnabled())
			cat.debug("Writing testRunHistory to DB " + trh.toDebugString());
		writeObject( trh, isNew );
	}
	private void writeMetricEvent(TestEvent ev ) throws IOException, SAXException {
		if( ! watchMetrics )
			return;
		HistoryEvent he = (HistoryEvent) ev;
		writeObject( he.getHistoryObject(), true );	
	}
	private void writeTestRunHistory( boolean isNew, Object obj ) {
		if( obj != null ) 
			writeObject( obj, isNew );
	}

	// if async is in play, the VM ordinal is used to create a one-to-one queue-to-VM relationship
	final int instanceNumber = instanceCount.incrementAndGet(); 

	private transient QueueConnection amqConnection;
	private transient String queueName = null;             // set when the queue is made
	private transient volatile Queue queue = null; 		   // set lazily. We wait until we see that
	                                                       // there are 'a few' objects to process
	private transient Session session = null;			   // for queue and producer
	private transient MessageProducer producer = null; 	   // one producer for now
	private transient boolean closedQueueResources = false; // so we know whether to close it

	/**
	 * writeObject - private method which writes data. 
	 *   First time out of the gate, will behave synchronously. Once enough objects
	 *   have been written over a few seconds, switch to an asynchronous writing mode
	 *   by JMS-queuing all the write requests and reading them out of the queue in
	 *   another thread which will write to the db. 
	 */
	private void writeObject( Object object, boolean isNew ) {
		if(stubbedOut ) {
        	cat.debug("Stubbing out");
        	return;
        }
   	
		// count the written objects to see if we should switch
		// into async mode
		numEventsToDb++;
		// useAsync is static. Once it is cleared by a queue startup failure, every instance in the
		// VM uses the internal blocking queue.
		if( !useAsync ) {
			// no async
			batchWriteToDb( object, isNew );
			return;
		}
		
		maybeStartAsyncQueue();

		// might have already been started, or maybe not
		if( queue == null || dbwriter == null ) {
			// fall back to synchronous
			writeDirectlyToDb( object, isNew );
			return;
		}
		
		// async mode. Queue the requests.
		
		enqueue( object, isNew );

		return;
	}
	
	/**
	 *  This is an evil performance hack. Once a few objects have been written and the
	 *  run has gone on for a few seconds, make provision to queue and asynchronize the processing
	 */
	private void maybeStartAsyncQueue() {
		if( ! useAsync )
			return;
		
		// already initialized?
		if( queue != null)
			return;
		
		// we don't really want to hack this up too much at the start
		// of a run. Let's get ten ops in the bag
		if( numEventsToDb < 10 )
			return;
		
		long runtime = System.currentTimeMillis() - startTime;
		long runTimeInSeconds = runtime/1000;
		
		// its actually OK to have a guy do an itty bitty burst at the start of
		// the queue.
		if( runTimeInSeconds < 5 )
			return;
		
		// so, ten or more serial db writes over the course of 5 or more
		// seconds went by since the load has started. Set up an async write thread.
		cat.info( "We are starting a database write queue to maximize test throughput" );
		if (queue == null )	{
			try {
				makeQueueAndConsumerThread( instanceNumber );
			} catch (RemoteException e) {
				cat.error( "Could not start queue machinery", e);
				// Static flag, so the failure disables async mode for all instances.
				useAsync = false; // not really. but can't run if we get here.
			}				
		}

		return;
	}


	// synchronous write of a single object
	private    void writeDirectlyToDb(Object object, boolean isNew ) {
		// Null queue name: this writer is used only for a single direct write.
		AmqToDbWriter dbw = new AmqToDbWriter(null);
		dbw.writeOne(object, isNew);
	}

	// start the internal queue writer thread
	private void startThread() {
		Thread dbWriter = new Thread( internalQueueToDb, "dbwriter for " + cName	);
		// Non-daemon, so the VM waits for pending database writes before exiting.
		dbWriter.setDaemon(false);
		dbWriter.start();
	}
	
	/**
	 * Runs when async mode is off
	 * 
	 */
	private void batchWriteToDb(Object object, boolean isNew ) {
		// Creates the writer thread on first use. It restarts a thread on the same
		// InternalQueueToDb if its previous run reported finished.
		synchronized (this) {
			if( internalQueueToDb==null)  {
				internalQueueToDb = new InternalQueueToDb(sink);
				startThread();
			} else {
				if( internalQueueToDb.isTestRunHasFinished() ){
					internalQueueToDb.setTestRunHasFinished( false );
					startThread();
				}
			}
		}
		try {
			sink.put( new DbWriteable( object, isNew ) );
		} catch (InterruptedException e) {
			cat.error( "Failed to enqueue a database object!", e );
		}
	}

	/**
	 * Runs in Async mode
	 * 
	 * Additionally, think about batching more: stuff for like 1/2 second should
	 * be batched together to really make anyone notice
	 */
	private synchronized void enqueue(Object object, boolean isNew ) {
		// Called with session, producer and dbwriter set up by makeQueueAndConsumerThread. A JMS
		// failure is logged as fatal and rethrown unchecked to the caller.
		try {
			DbWriteable dbWriteable = new DbWriteable( object, isNew );
			ObjectMessage message = session.createObjectMessage(dbWriteable);
			producer.send(message);
			dbwriter.incrementEnqueueCount();
			if (cat.isTraceEnabled())
				traceSerializedSize(dbWriteable);
		} catch (JMSException e) {
			cat.fatal(e, e);
			throw new RuntimeException(e);
		}
	}
	private void traceSerializedSize(Object object) {
		// If the messages are the size of the hubble telescope, then we will
		// need to batch them up, and even talk about really serializing them
		// into strings or some such. but maybe we can just say they have to be
		// pretty small. Sending could be async
		if (cat.isTraceEnabled()) {
			// Serializes the message a second time only to measure its size, and only at trace
			// level.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream out = new ObjectOutputStream(bos);
				out.writeObject(object);
				out.close();
				byte[] buf = bos.toByteArray();
				cat.trace("Just queued an object, size " + buf.length);
			} catch (IOException e) {
				cat.trace("Can't serialize a sent message???", e);
			}
		}
	}

	/**
	 * If this run is done, finish up.
	 * 
	 *  Note that this function thead-syncs around the enqueue()		
	 */
	public synchronized void finished() {
		// Set first so pulse() stops writing while the writers drain.
		finished = true;
	    Pulse.removeObject(this);
	    // make the last writes reliably go through
	    if( dbwriter != null ) {
	    	// Writers are nulled after finishing, so later writeObject calls take the direct
	    	// synchronous path.
	    	dbwriter.finishUp();
	    	dbwriter = null;
	    }
	    if( internalQueueToDb != null ) {
	    	internalQueueToDb.finishUp();
	    	internalQueueToDb = null;
	    }
		cat.debug( "Report Capture Finished for " + cName );
	}

	/**
	 *  clean up global resources. call this when an object is completely finished with
	 */
	public synchronized void destroy()  { 
		// flush lingering message
		finished();
		
		// Closes producer and session once. The flag is set even if close throws. The connection
		// itself is not closed here.
		if( ! closedQueueResources ) {
			if( producer != null ) {
				try {
					cat.info( "Destroying queue producer for " + queueName );
					producer.close();
					session.close();
				} catch (JMSException e) {
					throw new RuntimeException(e);
                                } finally {
				   closedQueueResources = true;
                                }
			}
		}
	}


	/**
	 * Make a big fat queue for this guy to write to.
	 * Start up the AMQ thread that works on this guy
	 */
	private synchronized void makeQueueAndConsumerThread( int instance ) throws RemoteException {
		try {
			
			// called when we have received enough report calls to
            // know that we should switch to the big fat queue.
            if (queue != null)
                return;
            
			// Connection factory is static and shared by all instances, created lazily on first
			// need.
			if(CONNECTION_FACTORY==null)
				CONNECTION_FACTORY = NetConstants.getConnectionFactory();
			
			amqConnection = CONNECTION_FACTORY.getLocalQueueConnection();

			amqConnection.start();
			// non-transacted, auto-acknowledge
			session = amqConnection.createSession(false,
					1);
			queueName = RPT_PREFIX + instance;
			// One queue per instance number, so each instance has its own consumer thread.
			queue = session.createQueue(queueName);
			producer = session.createProducer(queue);
			// non-persistent delivery
			producer.setDeliveryMode(1);
		} catch (JMSException e) {
			cat.fatal(e, e);
			throw new RemoteException("Could not create local queue resources", e);
		}

		// make a writer which will look in the queue forever
		// WARNING: This is an enormous risk for bug. If there are problems
		// reporting, we may produce more requests than we can consume, we will
		// potentially blow out our memory if we have a runtime problem. Once
		// the guy is up and running I can see keeping error counts, aborting
		// still, but now for it hangs or dies outright, we need to have some
		// kind of safety valve.
		dbwriter = new AmqToDbWriter(queueName);
        String threadName = "amq dbwriter #" + instance + " for queue " + queueName + " report " + cName;
		Thread writeThread = new Thread( dbwriter, threadName );
		// Non-daemon so queued writes can complete before the VM exits.
		writeThread.setDaemon(false);
		writeThread.start();
	}

	/////////////////////////////////////////////////////////////////////////
	// PRIVATE VARIABLES
	/////////////////////////////////////////////////////////////////////////
	private transient long startTime = System.currentTimeMillis();
	private transient long numEventsToDb = 0;
	private    transient TestExec te = TestExec
	.makeSimpleTestExec();

	private    transient TestNodeLogger syntheticStep = new TestNodeLogger();
	private    transient CycleExecHistory syntheticCycleExecHistory = new CycleExecHistory(
	        te);
	
	private    transient NodeExecHistory syntheticNodeExecHistory;

	
	// set once the run is finished
	private volatile boolean finished = false;

	private @NonNls String cName = "<unknown>";	
	/**
	 * System property lisa.reporting.stubbedOut; when true, writeObject discards every object.
	 */
	public static boolean stubbedOut = Boolean.getBoolean("lisa.reporting.stubbedOut");

    private boolean writingForSuite = false;
    private boolean writeMetrics = true;
    private boolean on = true;

    private boolean watchMetrics = true;
    private long updateTimestamp = 0L;
    private long lastTestRunHistoryWrite = 0L;

    // count of ended cycles
    private AtomicLong cycleEnd = new AtomicLong();
    
    /////////////////////////////////////////////////////////////////////////
    // STATICS
    /////////////////////////////////////////////////////////////////////////
    
    // non-process-scoped. turned off when the queue machinery can't be started
    private static boolean useAsync        = true;

    private   static AtomicInteger instanceCount = new AtomicInteger( 0 );

	private static volatile JMSConnectionFactory CONNECTION_FACTORY = null;
    
}
