package com.obvelor.lisa.net;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;

import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumes remote events delivered by events (from a {@link RemoteEventDeliverySupport}).
 *
 */
public class RemoteEventConsumerSupport implements MessageListener {
	
	private static Log LOG = LogFactory.getLog(RemoteEventConsumerSupport.class);
	/**
	 * Identifies this consumer to the Coordinator. The same guid is used to register, update and
	 * remove, so an update replaces the remote entry instead of adding a second one.
	 */
	private String guid       = GUID.newGUID();
	private Coordinator c;
	private String stagingUniqueId;
	private TestEventListener listener;
	private TopicConnection connection = null;
	private Topic destination;
	private TopicSession session;
	private MessageConsumer consumer = null;
	/**
	 * Receive statistics shared by all instances and keyed by event name. They are only fed while
	 * the stats logger is at debug level.
	 */
	private static ConcurrentHashMap<String,AtomicLong> remoteEventRcvNCalls  = new ConcurrentHashMap<String,AtomicLong>();
	private static ConcurrentHashMap<String,AtomicLong> remoteEventRcvTotalTime = new ConcurrentHashMap<String,AtomicLong>();
	private static ConcurrentHashMap<String,Long> remoteEventRcvAvgTime = new ConcurrentHashMap<String,Long>();

	//deserializes events that arrive as XML text messages
	private static XStream privateXstream = new XStream();
	static {
		// Start from XStream's default security and allow only the TestEvent hierarchy and
		// com.obvelor types to be built from incoming XML.
		XStream.setupDefaultSecurity(privateXstream);
		privateXstream.allowTypeHierarchy(TestEvent.class);
		privateXstream.allowTypesByWildcard(new String[] { "com.obvelor.**" });
	}
    /**
     * Defaults to true. When false, the selector matches on staging id only and event id filtering
     * is not applied by the broker.
     */
    private static final boolean USE_EVENT_ID_SELECTORS = StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.remote.event.id.selectors"), true);
	
	/**
	 * Create a RemoteEventConsumerSupport that will will enable this particular remote Coordinator to 
	 * receive any test events that would normally be pushed over by the remote Coordinator.  This will
	 * also make sure the receiver is set up at the remote Coordinator.
     *
	 * @throws RemoteException
	 */
	public RemoteEventConsumerSupport(Coordinator c, int[] filter, TestEventListener listener) throws RemoteException {

        try {
            if (LOG.isDebugEnabled()) LOG.debug("Creating a remote consumer for " + c + " tel " + listener+" wants "+TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
            if (LOG.isTraceEnabled()) {
                LOG.trace("This is not an exception, it's to show who called ",new Exception());
            }
            this.c = c;
            // Read before the stub check so that error messages and toString still carry the
            // staging id in stub mode.
            this.stagingUniqueId = c.getUniqueId();
            this.listener = listener;

            // In stub mode no JMS objects are created. connection, session and consumer stay null,
            // and destroy tolerates that.
            if (RemoteEventDeliverySupport.STUB_OUT) return;

            boolean forVSE = (c instanceof TestCoordinatorClient) ? ((TestCoordinatorClient)c).isForVSE() : false;

            // A local connection is used only when there is no coordinator server and the client
            // is not for VSE. VSE clients always connect to the remote URI.
            if (c.getCoordinatorServer()==null && !forVSE) {
                //we are running in process! just get a local server
                connection = NetConstants.getConnectionFactory().getLocalTopicConnection();
            } else {
                connection = NetConstants.getConnectionFactory().getRemoteTopicConnection(c.getServiceName().getBaseURI());
            }
            session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            destination = session.createTopic("RMI.remoteEvent");
            // The subscriber is created before the Coordinator is told about this listener, so the
            // consumer exists before matching events are sent.
            makeSubscriber(filter);
            c.notifyOfRemoteEventListener(guid, filter);
            
		} catch (Exception ex) {
            // A RemoteException passes through unchanged. Anything else is wrapped with the
            // staging id and its message.
            if (ex instanceof RemoteException) throw ((RemoteException)ex);
            throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.0",new String[] { stagingUniqueId, ex.getMessage()}), ex);
		}
	}


	/**
	 * Update a listeners filter so that it either more or less events are tracked.  Note that the remote guid has to
	 * match the remote filter so it should be set absolutely anew (not appended to)
	 * @param newfilter
	 * @throws RemoteException
	 */
	public void updateFilter(int[] newfilter) throws RemoteException {
        try {
            // makeSubscriber overwrites the consumer field, so the old consumer has to be closed
            // first or it would keep receiving with the old selector.
            if (consumer != null) consumer.close();
            makeSubscriber(newfilter);
            // The full new filter goes to the Coordinator under the same guid. It is not merged
            // with the old filter.
            this.c.updateRemoteEventListener(guid, newfilter);
        } catch (Exception ex) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.1",new String[] { stagingUniqueId, ex.getMessage()}), ex);
        }
	}
	
	
	/**
	 * Cancel the subscription and close the session.  Errors are logged, not thrown.
	 */
	public void destroy() {
        if (c != null) {
            // A failed removal is only logged. Closing the consumer and session below still runs.
            try {c.removeRemoteEventListener(guid);} catch (Exception ex) {
                LOG.info("Could not remove from Coordinator, likely not a serious issue: "+ex.getMessage(),ex);
            }
        }
		try {
			if (consumer != null) consumer.close();
			LOG.debug("Closed remote consumer for "+this);
			if (session != null) session.close();
			LOG.debug("Closed session for remote consumer "+this);
		} catch (NullPointerException ex) {
		} catch (Exception jex) {
            LOG.error("Shutdown of event consumer for "+stagingUniqueId+" failed: "+jex.getMessage(),jex);
		}
	}
	
	
	/**
	 * Make a subscriber for a message selector built from an event filter
	 * @param filter
	 * @throws JMSException
	 */
	private void makeSubscriber(int[] filter) throws JMSException {
		if (RemoteEventDeliverySupport.STUB_OUT) return;
		String selector = buildSelector(filter);
		if (selector != null) {
	        // noLocal is true, so messages published through this same connection are not
	        // delivered to this subscriber.
	        consumer = session.createSubscriber(destination, selector, true);  //true = noLocal
	        LOG.debug("Created a new remote event consumer: "+this);
	        consumer.setMessageListener(this);
		} else {
			// With a null selector no events are wanted, so no consumer is created and onMessage
			// is never called.
			consumer = null;
		}

        if (LOG.isTraceEnabled()) {
            int[] gotTheseEvents = TestEvent.makeFilterGetOnly(filter);
            LOG.trace("makeSubscriber we receive these events:"+TestEventMgr.filterToStringList(gotTheseEvents));
            LOG.trace("makeSubscriber and NOT these events:"+TestEventMgr.filterToStringList(filter));
        }
	}
	
	
	/**
	 * Builds the JMS message selector for this consumer.  Messages must match the staging id and,
	 * when event id selectors are enabled, either be in the list of wanted event ids or not in the
	 * filter, whichever list is shorter.
	 *
	 * @param filter
	 * @return the selector, or null if no events are wanted
	 */
	private String buildSelector(int[] filter) {
		String stagingIdSelector = "StagingId = '" + stagingUniqueId + "'"; 
        if (!USE_EVENT_ID_SELECTORS) {
            return stagingIdSelector;
        }
		//every message for this staging id is received if we have nothing in the filter
		if ((filter == null) || (filter.length == 0)) return stagingIdSelector;

		// The filter lists event ids to exclude. The inverse holds the ids that are wanted.
		int[] inverse = TestEvent.makeFilterGetOnly(filter);
		// Every id is excluded, so there is nothing to subscribe to.
		if ((inverse == null)||(inverse.length==0)) return null;

		boolean useInverse = false;
		// Use whichever list is shorter. If 3 ids are excluded and 40 are wanted, this gives
		// "EventId NOT IN ('a','b','c')". If 2 are wanted and 40 excluded, it gives "IN" with the
		// 2 wanted ids. On a tie, NOT IN is used.
		if (inverse.length < filter.length) useInverse = true;
		String inverter = useInverse ? " IN " : " NOT IN ";

		StringBuffer sb = new StringBuffer(128);
		int[] arrayToUse = useInverse ? inverse : filter;
		sb.append(stagingIdSelector).append(" AND "); //to get your event you must match the staging id
		sb.append("EventId").append(inverter).append("("); //and the event id must pass the id list
		for (int i = 0; i < arrayToUse.length; i++) {
			if (i > 0) sb.append(", ");
			// The ids are quoted because the sender sets EventId as a string property.
			sb.append("'");
			sb.append(String.valueOf(arrayToUse[i]));
			sb.append("'");
		}
		sb.append(")");

		if (LOG.isDebugEnabled()) LOG.debug("Created message selector " + sb);
		return sb.toString();
	}

	
    public void onMessage(Message message) {
		try {
			long t0 = System.currentTimeMillis();
	        LOG.trace("RemoteEventConsumer got a test event");

            TestEvent event = null;

            // Text messages carry XStream XML and object messages carry a serialized TestEvent.
            // Both are cast to TestEvent.
            if (message instanceof TextMessage) {
                TextMessage tmsg = (TextMessage)message;
                String xml = tmsg.getText();
                event = (TestEvent)privateXstream.fromXML(xml);
            } else if (message instanceof ObjectMessage) {
                ObjectMessage om = (ObjectMessage)message;
                event = (TestEvent)om.getObject();
            } else {
                LOG.warn("RemoveEventConsumer received an unknown message type: "+message.getClass().getName());
            }

	        if (LOG.isTraceEnabled()) {
		        LOG.trace("Got "+event.getClass().getName()+" "+ TestEvent.getNameFromID(event.getEventId())+
		        		  " event in " + (System.currentTimeMillis() - t0) + "ms" +
		        		  " : unmarshalled event: " + event.toString(true));
        	}

			listener.testEvent(event);
			// The time measured covers both unmarshalling and the listener's handling of the
			// event.
			if (Transactor.STATS_LOGGER.isDebugEnabled()) {
				long sendMs = System.currentTimeMillis() - t0;
				updateStats(sendMs, event);
			}
		} catch (Exception ex) {
			LOG.error("Trouble on receipt of remote message: "+ex.getMessage(), ex);
		}
    }

	private static void updateStats(long sendMs, TestEvent event) {
		try {
			String eventName = TestEvent.getNameFromID(event.getEventId());
			if (eventName != null) {
				AtomicLong nai = remoteEventRcvNCalls.get(eventName);
				// putIfAbsent settles a race between threads. If another thread inserted first,
				// its counter is used so that no count is lost.
				if (nai == null) {
					AtomicLong value = new AtomicLong(0);
					nai = remoteEventRcvNCalls.putIfAbsent(eventName, value);
					if (nai == null) nai = value;
				}
				Long n = nai.incrementAndGet();

				AtomicLong totalTimeAi = remoteEventRcvTotalTime.get(eventName);
				if (totalTimeAi == null) {
					AtomicLong value = new AtomicLong(0);
					totalTimeAi = remoteEventRcvTotalTime.putIfAbsent(eventName, value);
					if (totalTimeAi == null) totalTimeAi = value;
				}
				Long totalTime = totalTimeAi.addAndGet(sendMs);
				// This is integer division. For example, 25 ms over 4 calls is stored as 6.
				remoteEventRcvAvgTime.put(eventName, totalTime / n);
			}
		} catch (Exception e) {
			LOG.error("Error updating stats:", e);
		}
	}

	protected static void dumpStats(Log logger) {
		logger.debug("remoteEventRcvNCalls: " + remoteEventRcvNCalls);
		logger.debug("remoteEventRcvAvgProcessTime: " + remoteEventRcvAvgTime);
	}

	@Override
	public String toString() {
		return ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.7", new Object[] { guid, c, stagingUniqueId, listener });
	}

}
