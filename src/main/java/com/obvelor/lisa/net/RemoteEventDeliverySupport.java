package com.obvelor.lisa.net;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the delivery of a test event over the net to a remote test server.
 * This will enable developers to watch an event stream while they are running
 * remote tests.<P>
 * 
 * This can both filter so that only the needed events for all listeners are
 * passed through and also cut out all detailed reporting if the system is 
 * defined to be running in "load" test mode.
 *
 */
public class RemoteEventDeliverySupport extends TestEventMgr {

    private static Log LOG = LogFactory.getLog(RemoteEventDeliverySupport.class);

	private String stagingUniqueId;
	private boolean isLoadTesting = false;
    /**
     * The filter lists event ids that are excluded. It starts at the terse filter and is rebuilt
     * from the listeners.
     */
    private int[] aggregateFilter = TestEvent.terseFilter;
    /**
     * Maps a remote listener guid to its filter. It is concurrent because the Coordinator calls in
     * from remote threads.
     */
    private final Map<String,int[]> remoteEventListeners = new ConcurrentHashMap<String,int[]>();
    /**
     * Ids that at least one remote listener wants. This set is cleared and refilled only inside
     * the synchronized buildRemoteEventFilter.
     */
    private Set<Integer> sendTheseRemoteEvents = new HashSet<Integer>();
    private TopicSession session;
    private MessageProducer producer;
    /**
     * Serializes producer.send. Its queue length drives the backlog warnings in pushOverRemote.
     */
    private final ReentrantLock oneSendAtATime = new ReentrantLock();
    private static ConcurrentHashMap<String,AtomicLong> remoteEventSendNCalls  = new ConcurrentHashMap<String,AtomicLong>();
    private static ConcurrentHashMap<String,AtomicLong> remoteEventTotalTime = new ConcurrentHashMap<String,AtomicLong>();
    private static ConcurrentHashMap<String,Long> remoteEventAvgTime = new ConcurrentHashMap<String,Long>();
    
    private static long TOPIC_WAITERS_THRESHOLD = StrUtil.safeIntValue(System.getProperty("lisa.net.topic.waiters.warn.threshold"), 10);
    /**
     * The default is the RPC timeout converted from ms to seconds, for example 30000 becomes 30.
     * It is multiplied back by 1000 when the producer's time to live is set.
     */
    private static long TIME_TO_LIVE_SECONDS = StrUtil.safeLongValue(System.getProperty("lisa.net.topic.ttl.seconds"), NetConstants.RPC_TIMEOUT / 1000);
    
	/**
	 * Package visible because RemoteEventConsumerSupport also checks it to skip all JMS setup.
	 */
	static boolean STUB_OUT = StrUtil.safeBooleanValue(System.getProperty("lisa.net.reds.stubout"), false);
	
	/**
	 * Creates a new Remote Event delivery support object that is primed by the RMI method
	 * available from the Coordinator
     *
	 * @param c
	 * @throws RemoteException
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"IS"},justification="Findbugs doesn't grok our synch strategy around oneSendAtATime")
	public RemoteEventDeliverySupport(Coordinator c) throws RemoteException {
		super(c.getName());
		try {
			stagingUniqueId = c.getUniqueId();
		} catch (RemoteException rex) {
			throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventDeliverySupport.str.0",new String[] {rex.getMessage()}),rex);
		}
	}

	
	/**
	 * Overrides to add a setup of the delivery system when a local listener is added
	 */
	public void addListener(TestEventListener cl, int[] filter) {
		// Every change to the local listeners rebuilds the aggregate and remote filters, so both
		// stay in step with the listener set.
		super.addListener(cl, filter);
		buildRemoteEventFilter();
	}


	/**
	 * Overrides to add a setup of the delivery system when a local listener is upserted.
	 */
	public void addListener(TestEventListener cl, int[] filter, boolean quietToo) {
		super.addListener(cl, filter, quietToo);
		buildRemoteEventFilter();
	}


	/**
	 * Overrides to add a setup of the delivery system when a local listener is removed
	 */
	public void removeListener(TestEventListener cl) {
		super.removeListener(cl);
		buildRemoteEventFilter();
	}
	
	
	/**
	 * Overrides to add a setup of the delivery system when a local listener is modified
	 */
	public void updateListenerFilter(TestEventListener cl, int[] filter) {
		super.updateListenerFilter(cl, filter);
		buildRemoteEventFilter();
	}

    /**
     * @return the current aggregate filter built from all local and remote listeners
     */
    public synchronized int[] getAggregateFilter() {
        return aggregateFilter;
    }

    /**
     * Check to see if an event is filtered.  Uses the filter array which is built
     * up among all incoming listeners.  
     * @param evId int gotten from TestEvent.getEventId()
     * @see TestEvent#terseFilter
     * @return true if the event id is in the aggregate filter, otherwise false
     */
    public synchronized boolean isEventFiltered(int evId) {
        // True means the id is in the exclusion list.
        return isInArray(evId,aggregateFilter);
    }    
	
	
	/**
	 * The local listeners are done and we were called to even try and deliver, we will check to
	 * see if we remotely push also
	 */
	public void pushEvent(TestEvent ev, boolean quiet) {
		if (LOG.isDebugEnabled()) LOG.debug(getOwner()+"(pushEvent) " + ev.getEvent()+" event.hashCode=" + ev.hashCode());
		// Local listeners always receive the event first, whatever happens on the remote side.
		super.pushEvent(ev, quiet);
		
		//don't push events that are quiet and we push nothing if we are load testing and the event is filtered outside load test event filter
		if (!quiet && isLoadTesting && isEventFiltered(ev, TestEvent.loadTestFilter)) {
			if (LOG.isDebugEnabled()) LOG.debug(getOwner()+"Not remotely delivering event "+ev+" b/c we are load testing");
			return;
		}

		//otherwise push it over!
		if (!quiet) {
			pushOverRemote(ev);
		}
	}

	
	/**
	 * Close the producer and session; they are created again on the next send
	 */
	public synchronized void destroy() {
        try {
			if (producer != null) producer.close();
			if (session != null) session.close();
        } catch (JMSException jex ) {
            LOG.error("Shutdown of Topic "+stagingUniqueId+" failed: "+jex.getMessage(),jex);
        } finally { // Restart on the next pass.
			// Nulling both lets initializeEventTopic build a fresh producer and session on the
			// next send, even if closing failed.
			producer = null;
			session = null;
        }
	}
	

	/***************************************************************************
	 * Everything below here is to filter down the events that get sent.There
	 * is a two-level filter: 1) the aggregateFilter built from listeners, and
	 * then an additional filter built from events that are interesting to
	 * remote listeners.
	 */

    /**
     * Called by the Coordinator impl to update the list of interested remote listeners.  We'll build
     * a new filter based of what they say they are listening for.  If listenerIds are not unique, this
     * will have weird results.
     * 
     * @param listenerId String guid (assumed hopefully unique) identifying a remote listener
     * @param filter a list of the events they are interested in
     */
	public void notifyOfRemoteEventListener(String listenerId, int[] filter) {
		updateRemoteEventListener(listenerId, filter);
    }

    /**
     * Called by the Coordinator impl to update the list of interested remote listeners.  
     * @param listenerId what identifies the listener
     * @param filter an int[] describing what events the remote listener wants
     */
	public void updateRemoteEventListener(String listenerId, int[] filter) {
		// A null filter becomes the default filter. Using the same id again replaces the earlier
		// filter.
		remoteEventListeners.put(listenerId, (filter == null) ? TestEvent.defaultFilter : filter);
		buildRemoteEventFilter();
	}


    /**
     * Called by the Coordinator impl to update the list of interested remote listeners.
     * 
     * @param listenerId String
     */
	public void removeRemoteEventListener(String listenerId) {
		remoteEventListeners.remove(listenerId);
		buildRemoteEventFilter();
	}

	
	/**
	 * This builds an unannotated filter array based on the 'getAggregateFilter' as to what local events should
	 * be sent out, and then updates an instance variable with what we actually should be sending out remotely
	 */
	synchronized private void buildRemoteEventFilter() {
		// Each rebuild starts from the base filter and an empty set, so ids kept only for a
		// removed listener drop out.
		aggregateFilter = isLoadTesting
                        	? TestEvent.loadTestFilter
							: TestEvent.terseFilter;
		sendTheseRemoteEvents.clear();

		for (int[] afilter : remoteEventListeners.values()) {
			// Each remote filter is an exclusion list. Converting it gives the ids that listener
			// wants published.
			int[] eventsWeSend = TestEvent.makeFilterGetOnly(afilter);
			for (int i : eventsWeSend) {
				sendTheseRemoteEvents.add(i);
			}
			aggregateFilter = mergeFilterInfoExisting(aggregateFilter, afilter);
		}
		for (TestListener listener: listeners) {
			aggregateFilter = mergeFilterInfoExisting(aggregateFilter, listener.filter);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Aggregate filter is " + Arrays.toString(aggregateFilter));
		}

		if (LOG.isTraceEnabled()) {
            LOG.trace("(buildRemoteEventFilter) Remote event listeners are :");
			Set<String> listeners = remoteEventListeners.keySet();
			for (String key : listeners) {
				int[] filter = remoteEventListeners.get(key);
                LOG.trace("Listener: "+key+" gets these events: "+TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
			}
			Integer[] is = sendTheseRemoteEvents.toArray(new Integer[0]);
			int[] ints = new int[is.length];
			for (int i = 0; i < is.length; i++) ints[i] = is[i];
            LOG.trace("(buildRemoteEventFilter) We publish these events:"+TestEventMgr.filterToStringList(ints));
            int[] shouldNotSeeThese = TestEvent.makeFilterGetOnly(ints);
            LOG.trace("(buildRemoteEventFilter) and NOT these events:"+TestEventMgr.filterToStringList(shouldNotSeeThese));
            LOG.trace("This is not a real exception it is to show who called for remote events",new Exception());
		}
	}
	
	
	/**
	 * Create the mechanism to publish the events to a message selector message consumer. <br>
	 * This method is synchronized. Due to the fact that any event can come in here at any time now
	 * there's concerns about some of the mechanics operating correctly between multiple events coming
	 * in (i.e. if the producer gets swapped out after one thread is setting up to send but before they
	 * actually send).  Make it sync and we can know there are no issues.
	 * 
	 * @throws RemoteException
	 */
	synchronized private void initializeEventTopic() throws RemoteException {
		//no need to initialize if already initialized
		if (producer != null) return;
		// The producer is checked before the stub flag, so an existing producer is reused without
		// further checks.
		if (STUB_OUT) return;

		TopicConnection connection = NetConstants.getConnectionFactory().getBrokerServerTopicConnection();
	    try {
			session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			Topic destination = session.createTopic("RMI.remoteEvent");
	        producer = session.createProducer(destination);
	        // Non-persistent delivery: the broker does not store these events, so undelivered ones
	        // are lost if the broker restarts.
	        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
	        //limit how long undelivered events are kept on the broker
	        producer.setTimeToLive(TIME_TO_LIVE_SECONDS * 1000);
        } catch (NullPointerException ex ) {
        } catch ( Exception ex) {
			throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.0",new String[] { stagingUniqueId, ex.getMessage()}), ex);
		}
	}
	
	
	/**
	 * A test event is getting published but will not actually have a publish attempt
	 * in the event there are no remote listeners or if no listeners wanted this event.
	 * This needs to be lightweight thus the routing up front.
	 * 
	 * @param event TestEvent
	 */
	private void pushOverRemote(TestEvent event) {
		if (LOG.isTraceEnabled()) LOG.trace(getOwner()+"(pushOverRemote) "+TestEvent.getNameFromID(event.getEventId()));

		// The cheapest checks come first, so that with no interested remote listener no JMS object
		// is ever created.
		if (remoteEventListeners.size() == 0) {
	        if (LOG.isTraceEnabled()) LOG.trace(getOwner()+"(pushOverRemote) We went to publish an event and there are no listeners so don't bother, for event:"+TestEvent.getNameFromID(event.getEventId()));
			return;
		}
    		
		if (STUB_OUT) return; 

        if (LOG.isTraceEnabled()) LOG.trace(getOwner()+"(pushOverRemote) "+event);

		if (!sendTheseRemoteEvents.contains(event.getEventId())) {
			if (LOG.isTraceEnabled()) LOG.trace(getOwner()+"(pushOverRemote) There are no remote listeners interested in " + event.getEvent());
			return;
		}

		if (isLoadTesting) {
            //for load testing we only push events the load test filter lets through; it lists the ids to drop
			int eid = event.getEventId();
			// loadTestFilter lists the ids to drop, so membership in it means skip.
			if (isInArray(eid, TestEvent.loadTestFilter)) {
				if (LOG.isTraceEnabled()) LOG.trace(getOwner()+"(pushOverRemote) We are load testing so we won't publish event " + TestEvent.getNameFromID(eid));
				return;
			}
		}
		
		//we want to get an object message referenced to the event
		try {
			initializeEventTopic();
			Message msg = null; 
			try {
                // On a JMS error the producer and session are rebuilt and creation is tried
                // exactly once more. A second failure goes to the JMSException handler below.
                msg = session.createObjectMessage(event);
           	} catch (JMSException e) {
                LOG.warn("Failed to deliver remote event (JMS Error). retrying once only",e);
                destroy();
                initializeEventTopic();
                msg = session.createObjectMessage(event);
	        }
            // These properties are what the consumer's selector matches on. EventId is a string so
            // it compares equal to the quoted ids in the selector.
            msg.setStringProperty("StagingId", stagingUniqueId);
            msg.setStringProperty("EventId", String.valueOf(event.getEventId()));
            long t0 = System.currentTimeMillis();
            long lockWaitMs = 0;
            // Read before locking, so the count is only a snapshot of the backlog.
            int waiters = oneSendAtATime.getQueueLength();
            if (waiters > TOPIC_WAITERS_THRESHOLD) {
            	LOG.warn("Current remote event send backlog is "+waiters);
            	LOG.warn("This is usually indicative of a load test with default reporting options");
            	LOG.warn("Consider switching to a load report, sending this many reporting events is just slowing down your load test.");
            	LOG.warn("Remote Event: "+event.toString(true));
            }
            if (LOG.isDebugEnabled() && (waiters > 1)) LOG.debug("Current send backlog is "+waiters);
            oneSendAtATime.lock();
            try {
            	lockWaitMs = System.currentTimeMillis() - t0;
                producer.send(msg);
	            if (LOG.isTraceEnabled()) LOG.trace(getOwner()+"Send msg with suid "+msg.getStringProperty("StagingId")+" eid "+msg.getStringProperty("EventId")+" content "+event);
            } finally {
                oneSendAtATime.unlock();
            }
            // The send time includes the time spent waiting for the lock.
            long sendMs = System.currentTimeMillis() - t0;
        	if (Transactor.STATS_LOGGER.isDebugEnabled()) {
        		updateStats(lockWaitMs, sendMs, event);
        	}
		} catch (NullPointerException ex ) {
		} catch (JMSException jex) {
            LOG.error("Publish of event for "+stagingUniqueId+" failed: "+jex.getMessage(),jex);
		} catch (RemoteException e) {
            LOG.error("Publish of event for "+stagingUniqueId+" failed: "+e.getMessage(),e);
        }
	}

	private static void updateStats(long lockWaitMs, long sendMs, TestEvent event) {
		try {
			String eventName = TestEvent.getNameFromID(event.getEventId());
			if (eventName != null) {
				AtomicLong nai = remoteEventSendNCalls.get(eventName);
				if (nai == null) {
					AtomicLong value = new AtomicLong(0);
					nai = remoteEventSendNCalls.putIfAbsent(eventName, value);
					if (nai == null) nai = value;
				}
				Long n = nai.incrementAndGet();

				AtomicLong totalTimeAi = remoteEventTotalTime.get(eventName);
				if (totalTimeAi == null) {
					AtomicLong value = new AtomicLong(0);
					totalTimeAi = remoteEventTotalTime.putIfAbsent(eventName, value);
					if (totalTimeAi == null) totalTimeAi = value;
				}
				Long totalTime = totalTimeAi.addAndGet(sendMs);
				remoteEventAvgTime.put(eventName, totalTime / n);
			}
		} catch (Exception e) {
			LOG.error("Error updating stats:", e);
		}
	}

	protected static void dumpStats(Log logger) {
		logger.debug("remoteEventSendNCalls: " + remoteEventSendNCalls);
		logger.debug("remoteEventAvgTime: " + remoteEventAvgTime);
	}

	public void configureForLoadTest() {
		LOG.info(getOwner() + "configuring for load test");
        isLoadTesting = true;
        // The rebuild below starts from the load test filter now that isLoadTesting is true, and
        // then merges the listener filters back in.
        aggregateFilter = TestEvent.loadTestFilter;
        buildRemoteEventFilter();
	}
}
