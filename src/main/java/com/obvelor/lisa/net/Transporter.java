package com.obvelor.lisa.net;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A single per-VM class to manage connections to the server. It encapsulates
 * the key concept of a multiplexed, asynchronous, non-blocking connection to
 * the server. Keyed on the server's base URI.
 * 
 * Consumers use it as follows: transporter.enqueue(messageToSend);
 * 
 * This causes a new OUT message to be enqueued in RMI.request. Next a new
 * BlockingQueue is created, and an attempt to take() is issued. This will
 * cause the consumer thread to pause until a message arrives on that queue.
 */
public class Transporter implements Runnable, MessageListener {

	public static final String CODE_SUMMARY = "iTKO_code_summary";

	private Session session;

	private MessageProducer producer;

	private Queue responseQueue;

	private MessageConsumer consumer;

	private final ServiceName serviceName;

	private static final Log LOGGER = LogFactory.getLog(Transporter.class
			.getName());

	/**
	 * Map from a message CID (for callers) to an internal processing queue. The
	 * consumer thread and thread that is waiting for a response both know the
	 * cid (the caller knows it by dint of sending the message, the consumer
	 * knows it by dint of receiving the resp msg), and thus find the internal
	 * queue to either insert (the consumer) or extract (the consumer) message
	 * messages. On the extract side, the consumer thread will create a new /
	 * empty internal queue and wait for a message to show up for that CID. When
	 * the consumer thread gets a message, it looks up the correct internal
	 * queue for that CID, and put()s the msg. Conversely, the waiting caller
	 * can then take() from the internal queue.
	 */
	private final Map<String, BlockingQueue<Message>> cidToResponseMessageHolder = new ConcurrentHashMap<String, BlockingQueue<Message>>();

	/**
	 * Capacity of the internal send queue, 1024 by default; enqueue gives up after ten failed
	 * offers when the queue is full.
	 */
	protected static final int MAX_PENDING_SENDS = StrUtil.safeIntValue(System
			.getProperty("lisa.net.max.pending.sends"), 1024);

	/**
	 * The internal queue of pending sends we have to process. All calls to
	 * remote test services actually hit this internal queue, which allows great
	 * flexibility in the actual implementation of the receipt of messages, etc.
	 * A consumer thread takes these messages off the queue and invokes
	 * "producer" to send them to the server.
	 */
	private final BlockingQueue<Message> pendingSends = new LinkedBlockingQueue<Message>(
			MAX_PENDING_SENDS);

	/**
	 * Volatile because shutdown runs on the reaper thread while run reads it on the transporter
	 * thread.
	 */
	private volatile boolean keepGoing = true;

	/**
	 * Set only by the transporter thread after a send failure; the next loop pass tears down and
	 * rebuilds the session, producer and consumer.
	 */
	private volatile boolean reacquireJms = false;

	private Thread thread;

	/**
	 * Updated on every send and every reply; the reaper compares it with IDLE_TIME_MILLIS to
	 * decide when to shut down.
	 */
	long lastTimeWeDidAnything = System.currentTimeMillis();

	private String lastThingWeDid;

	/**
	 * Unique ID for this transporter and all replies get addressed back to it.
	 * A per-VM, per ServiceName name. One transporter creates one response
	 * queue.
	 */
	private String transporterName;

	/**
	 * One live transporter per trimmed base URI; entries are added under transporterLock and
	 * removed by shutdown.
	 */
	private static Map<String, Transporter> transporters = new ConcurrentHashMap<String, Transporter>();

	private static Lock transporterLock = new ReentrantLock();

	protected static final String CLIENT_SIDE_STACK_TRACE_PROP_NAME = "ClientSideStack";

	/**
	 * This property contains the selector value to set on each outgoing message
	 * so that the AMQ broker can deliver msgs only to the exact transporter
	 * that cares about the message. It prevents a single transporter from
	 * getting someone else's message and throwing it away, which happens on busy
	 * systems when multiple test runs are occurring.
	 */
	public static final String SELECTOR_PROP_NAME = "iTKO_ReceiverId";

	/**
	 * The raw sender info. We add this attribute so that a raw JMS agent can figure
	 * out which server sent the message.
	 * 
	 */
	public static final String SENDER_PROP_NAME = "iTKO_Sender";

	
	/**
	 * If an external authenticator provides us with a per-test
	 * authentication token, then here we add it to the outgoing message
	 * so that other components (such as an ESB) can use it. We also use 
	 * this to bypass some internal LISA security silliness if the calling
	 * code desires. 
	 */
	protected static final String USER_SECURITY_TOKEN = "iTKO_UST";

	// idle time after which a transporter is shut down
	protected static final long IDLE_TIME_MILLIS = StrUtil.safeIntValue(System
			.getProperty("lisa.net.close.idle.ms"), NetConstants.RPC_TIMEOUT * 5);

	/**
	 * A unique ID that refers to this exact JVM and Transporter. Useful in
	 * debug settings where one VM serves as both a server and a client. This is
	 * put onto any messages we send as SELECTOR_PROP_NAME. iTKO_ReceiverId =
	 * 'xxx'
	 */
	private final String ourSelectorValue = StrUtil.replaceString(Environment
			.getAppName()
			+ "_" + NetConstants.getOurHostName() + GUID.newGUID(), " ", "_")
			.trim();

	// static sets of messages to make high or low priority for JMS BUT BE
	// VERY CAREFUL on this because any change here can change the polling
	// execution order on the server!!

	private static final Set<String> highPriorityMessages = new HashSet<String>();

	/**
	 * Codes in neither set keep the producer's default JMS priority; high is 8 and low is 1 on the
	 * 0-9 scale.
	 */
	private static final Set<String> lowPriorityMessages = new HashSet<String>();

	static {
		// info requests get high priority, logging gets low priority
		highPriorityMessages.add("getNumInstances");
		highPriorityMessages.add("getStats");
		lowPriorityMessages.add("logMessage");
	}

	private final static ScheduledExecutorService reaper = Executors
			.newScheduledThreadPool(1);

	static {
		// look for idle transporters every 15 seconds
		Runnable reapTask = new Runnable() {
			
			public void run() {
				LOGGER.debug("Looking for idle transporters ("+transporters.size()+") ");
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Transporter map: "+transporters.values());
				}
				
				for (Transporter t : transporters.values()) {
					t.shutdownIfIdle();
				}
			}
		};
		
		// Both the first delay and the period are 15 seconds. The single thread is not a daemon,
		// so stopExecutorService must be called for the JVM to exit.
		reaper.scheduleAtFixedRate(reapTask, 15, 15, TimeUnit.SECONDS);
	}
	
	public static void stopExecutorService() {
		reaper.shutdown();
	}

	/**
	 * Something wants the Transporter for the sn given. In this case we must
	 * find or create one, and then enqueue a pending send.
	 * 
	 * @param sn
	 *            the service name that you're looking for
	 * @param responseMessageHolder
	 *            an internal queue to receive the server's reply msgs on. See
	 *            the description (above) of the special map
	 *            {@code cidToResponse...}
	 * @throws RemoteException
	 *             if there is something wrong with the transport mechanism
	 */
	protected static void transport(ServiceName sn, RemoteExecBase exec,
			BlockingQueue<Message> responseMessageHolder)
			throws RemoteException {
		// Runs before lookup, so a blow-up on a send to self throws IllegalStateException and
		// creates no transporter.
		checkNotSendingToSelf(sn);

		Transporter transporter = null;
		// The trimmed base URI is the map key, so URIs differing only in surrounding spaces share
		// a transporter.
		String transporterName = sn.getBaseURI().trim();

		transporter = getTransporter(sn, transporterName);

		try {
			transporter.enqueue(exec, responseMessageHolder);
		} catch (JMSException e) {
			// TODO: is this correct? If you can't connect, you'll need to set
			// this to null and reconnect?
			transporter = retry(sn, exec, responseMessageHolder, transporter,
					transporterName, e);
		} catch (InterruptedException e) {
			LOGGER.warn("Got interrupted trying to enqueue a message "
					+ transporter, e);
			// keepGoing still true means the interrupt did not come from shutdown; both branches
			// throw and only the message differs.
			if (transporter.keepGoing) {
				// TODO: deal with this
				LOGGER.error("This should not happen because we have not been told to stop??");
				throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.5", new Object[]{transporter}), e);
			}
			// else our master is waiting for us -- give up
			throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.6", new Object[]{transporter}), e);
		}
	}

	private static void checkNotSendingToSelf(ServiceName sn) {

		// Only the port is compared, so any service on the same port as this VM is reported,
		// whatever its host.
		if ((WARN_ON_CONNECTIONS_TO_SELF || BLOW_UP_ON_CONNECTIONS_TO_SELF)
				&& sn.getPort() == NetConstants.getOurPort()) {
			String msg = ModuleCore.resources.get("autogen.net.Transporter.str.7", new Object[]{sn, NetConstants.getOurPort()});
			IllegalStateException e = new IllegalStateException(msg);
			LOGGER.warn(msg,e);
			if (BLOW_UP_ON_CONNECTIONS_TO_SELF) {
				throw e;
			}
		}
	}

	/**
	 * Shuts the failed transporter down and enqueues once on a fresh one; a second failure
	 * rethrows the first exception's message.
	 */
	private static Transporter retry(ServiceName sn, RemoteExecBase exec,
			BlockingQueue<Message> replyTo, Transporter transporter,
			String transporterName, JMSException e) throws RemoteException {
		LOGGER.error("JMS Exception sending message " + exec + " to "
				+ sn.getBaseURI(), e);
		// try reconnect then fail
		LOGGER.error("Retrying once only!");
		transporter.shutdown();
		transporter = createTransporter(sn, transporterName);
		try {
			transporter.enqueue(exec, replyTo);
		} catch (Exception e2) {
			LOGGER.error("GIVING UP! Exception sending message on RETRY " + exec
					+ " to " + sn.getBaseURI(), e2);
			throw new RemoteException(e.getMessage());
		}
		return transporter;
	}

	/**
	 * The lookup is unlocked; a stale or missing entry is replaced through createTransporter,
	 * which checks the map again under the lock.
	 */
	private static Transporter getTransporter(ServiceName sn,
			String transporterName) throws RemoteException {
		Transporter transporter = transporters.get(transporterName);
		if (transporter == null) {
			// new transport
			transporter = createTransporter(sn, transporterName);
		} else {
			if (!transporter.isInValidState()) {
				LOGGER.warn("Transporter wasn't valid, creating a new one for "
						+ transporterName);
				transporter.shutdown();
				transporter = createTransporter(sn, transporterName);
			}
		}
		return transporter;
	}

	/**
	 * A transporter is usable only if its thread is alive, it has not been told to stop, and the
	 * factory accepts the session, producer, consumer and response queue.
	 */
	private boolean isInValidState() {
		// precondition: we are single threaded - no one is
		// manipulating us

		if (!thread.isAlive()) {
			LOGGER.warn("We lost our transporter thread! " + this);
			return false;
		}

		if (!keepGoing) {
			LOGGER
					.warn("We are most likely in the middle of a shutdown "
							+ this);
			return false;
		}

		try {
			if (!NetConstants.getConnectionFactory().isInValidState(session)) {
				LOGGER.warn("Our session isn't valid! " + this);
				return false;
			}
			if (!NetConstants.getConnectionFactory().isInValidState(producer)) {
				LOGGER.warn("Our producer isn't valid! " + this);
				return false;
			}
			if (!NetConstants.getConnectionFactory().isInValidState(consumer)) {
				LOGGER.warn("Our consumer isn't valid! " + this);
				return false;
			}
			if (!NetConstants.getConnectionFactory().isInValidState(
					responseQueue)) {
				LOGGER.warn("Our responseQueue isn't valid! " + this);
				return false;
			}
		} catch (RemoteException e) {
			LOGGER.error("RemoteException validing transporter. Shouldn't happen!",e);
			throw new IllegalStateException(e);
		}
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("transporter "+this+" validated");
		}
		return true;
	}

	private static Transporter createTransporter(ServiceName sn,
			String transporterName) throws RemoteException {
		Transporter transporter;
		// Double-checked under the lock, so concurrent callers for the same URI end up with one
		// transporter and one thread.
		transporterLock.lock();
		try {
			transporter = transporters.get(transporterName);
			if (transporter != null) {
				// someone else took care of it
				return transporter;
			}
			transporter = new Transporter(sn, transporterName);
			// Published before its thread starts; a caller may enqueue at once, and the message
			// waits in pendingSends until run takes it.
			transporters.put(transporterName, transporter);

			// careful - running this begins continous execution
			Thread thread = new Thread(transporter);
			transporter.thread = thread;

			thread.setName(ModuleCore.resources.get("autogen.net.Transporter.str.8", new String[]{transporterName}));
			// Daemon, so a transporter thread alone never keeps the JVM alive.
			thread.setDaemon(true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("starting new transporter for " + sn);
			}
			thread.start();
			return transporter;
		} finally {
			transporterLock.unlock();
		}
	}

	/**
	 * Called from the reaper thread. For example, an idle time of 300000 ms is acted on only at
	 * the next 15 s sweep, so up to 315 s can pass.
	 */
	private void shutdownIfIdle() {
		long millisSinceLastUOW = System.currentTimeMillis()
				- lastTimeWeDidAnything;
		if (millisSinceLastUOW > IDLE_TIME_MILLIS) {
			LOGGER.debug("Idling out " + serviceName);
			shutdown();
		}
	}

	/**
	 * Removing from the map first means new callers create a fresh transporter instead of picking
	 * up this one while it closes.
	 */
	private void shutdown() {
		LOGGER.debug("Shutting down transporter for " + serviceName);
		transporters.remove(transporterName);
		keepGoing = false;
		thread.setName(ModuleCore.resources.get("autogen.net.Transporter.str.9", new String[]{thread.getName()}));
		// Interrupts a blocking take in run so the loop sees keepGoing false; messages still
		// pending are dropped, and cleanup logs their count.
		thread.interrupt();
		cleanup();
	}

	/**
	 * A transporter is looked up by the service name (it does multiplexing).
	 * 
	 * @param sn
	 *            the service name for the incoming request
	 * @throws RemoteException
	 */
	private Transporter(ServiceName sn, String transporterName)
			throws RemoteException {
		this.serviceName = sn;
		this.transporterName = transporterName;
		init();
	}

	/**
	 * Something comes along an wants to send you a message. This thread puts it
	 * on the internal queue of messages waiting to be sent. If something is
	 * blocking you during the insertion, then the the server is not responding
	 * and you are back-logged. In this case, as configured by the test, the
	 * test should either back-off (Run Script) or block/back off (callAndblock
	 * UI)
	 * 
	 * @param exec
	 *            the command object to send to the server for remote execution
	 * @param responseMessageHolder
	 *            an internal queue to receive the server's reply msgs on. See
	 *            the description (above) of the special map
	 *            {@link #cidToResponseMessageHolder}
	 * @throws JMSException
	 * @throws InterruptedException
	 * @throws RemoteException 
	 */
	private void enqueue(RemoteExecBase exec,
			BlockingQueue<Message> responseMessageHolder) throws JMSException,
			InterruptedException, RemoteException {
		// Builds the outgoing message on the shared session from the caller's thread, before it is
		// handed to the transporter thread for sending.
		String securityToken = LisaSecurityManager.getCurrentSecurityToken();
		Message m = MessageHandler.makeObjectMessage(
				RemoteExecBase.MessageFormat.DEFAULT, session, exec);
		
		if (securityToken != null) {
			m.setStringProperty(USER_SECURITY_TOKEN, securityToken);
		}
	
		
		// add this so that servers can only deal with "top level" invokes
		if (includeClientSideStack) {
			m.setStringProperty(CLIENT_SIDE_STACK_TRACE_PROP_NAME,
					ThreadDumper.getStackTrace());
		}

		if (includeCodeSummary) {
			m.setStringProperty(CODE_SUMMARY, exec.getCode());
			m.setStringProperty("iTKO_timestamp", new Date().toString());
		}

		// add the raw sender information, for late-night debugging
		m.setStringProperty(SENDER_PROP_NAME, SENDER);
		
		// Only request/response calls get a correlation ID, reply-to and selector; fire-and-forget
		// messages get none of them.
		if (responseMessageHolder != null) {
			m.setJMSCorrelationID(GUID.newGUID());
			m.setJMSReplyTo(responseQueue);

			// add this so that nobody but us gets this message
			// Even in the same VM, we need somebody to look at this,
			// else it gets returned
			m.setStringProperty(SELECTOR_PROP_NAME, ourSelectorValue);

			// Registered before the message is queued, so a reply can never arrive before its
			// holder is known.
			cidToResponseMessageHolder.put(m.getJMSCorrelationID(),
					responseMessageHolder);

			if (highPriorityMessages.contains(exec.getCode())) {
				m.setJMSPriority(8);
			}
			if (lowPriorityMessages.contains(exec.getCode())) {
				m.setJMSPriority(1);
			}

		}

		// add to internal queue.
		// offer returns false if the queue is full. Retry up to 10
		// times, sleeping 100 ms in between, else bail out.
		boolean ok = false;
		// Waits at most about 1 s (10 x 100 ms) for room. An interrupt during the wait is
		// swallowed, and the interrupt status is lost.
		for (int i = 0; i < 10; i++) {
			ok = pendingSends.offer(m);

			if (ok) {
				break;
			} else {
				LOGGER
						.debug("Weird condition trying to add to the pending message queue; retrying");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// nothing to do
					LOGGER.debug("Swallowing IE");
				}
			}
		}
		// The correlation ID stays in the map when the send is given up.
		if (!ok) {
			throw new RemoteException(
				ModuleCore.resources.get("autogen.net.Transporter.str.11"));
		}
	}

	/**
	 * Keeps strings of up to 1025 characters whole; anything longer is cut to its first 1024.
	 */
	private String summarize(Object object) {
		if (object == null) {
			return "";
		}
		String s = object.toString();

		return (s.length() <= 1025 ? s : new String(s.substring(0, 1024)));
	}

	/**
	 * Create the JMS distributed queue connection; only the consumer thread
	 * runs this routine as part of re-init so that the consumer thread can
	 * recover on its own from an AMQ failure.
	 * 
	 * @throws RemoteException
	 * */
	private void init() throws RemoteException {
		// Cleared first so a failed init on re-acquire is not retried in a loop; run returns
		// instead.
		reacquireJms = false;
		try {
			Connection connection = getOrMakeConnection();

			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			Destination adminQueue = session
					.createQueue("RMI.request");
			producer = session.createProducer(adminQueue);

			// make it fast
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			if (NetConstants.EXPIRE_MESSAGES) {
				producer.setTimeToLive(NetConstants.MESSAGE_EXPIRY_MS);
			}

			// a listener that we register as a catcher for replies.
			responseQueue = session.createQueue("RMI.response");
			// Every transporter listens on the shared RMI.response queue; this selector limits
			// delivery to replies that carry our own receiver ID.
			String selector = Transporter.SELECTOR_PROP_NAME + " = '"
					+ ourSelectorValue + "'";
			consumer = session.createConsumer(responseQueue, selector);
			// Replies are delivered on the JMS session's thread, not the transporter thread.
			consumer.setMessageListener(this);

		} catch (JMSException jex) {
			// Closes whatever was opened before the failure; fields that were never set are still
			// null and are skipped.
			cleanup();
			throw new RemoteException(ModuleCore.resources.get("autogen.net.Transporter.str.12", new Object[]{serviceName, jex.getMessage()}),
					jex);
		}

	}

	private Connection getOrMakeConnection() throws JMSException,
			RemoteException {
		String baseUri = serviceName.getBaseURI();
		Connection c = null;
		// A local server gets the local connection from the factory; any other server gets a
		// remote connection to its base URI.
		if (NetConstants.isServerLocal(this.serviceName)) {
			// VMPipe
			c = NetConstants.getConnectionFactory().getLocalQueueConnection();
		} else {
			// TODO: should be connection pool here and reuse connections
			c = NetConstants.getConnectionFactory().getRemoteQueueConnection(
					baseUri);
		}
		return c;
	}

	/**
	 * Take a message from the incoming queue and place it on the wire. This is
	 * also a catch-all recovery spot: if producer.send() throws a JMS
	 * exception, then we will try to re-init JMS from the top.
	 */
	public void run() {
		LOGGER.debug("starting transporter " + this);
		while (keepGoing) {

			if (reacquireJms) {
				LOGGER.warn("Re-acquiring JMS connection");
				try {
					cleanup();
					init();
				} catch (RemoteException e) {
					LOGGER.error(e);
					// give up
					return;
				}
			}

			// need to place this outside try block to catch the same message
			// (IE)
			Message m = null;
			try {
				LOGGER.trace("Waiting for a message to send");
				// TODO: should we poll?

				m = pendingSends.take();
				// take never returns null, so this check always passes.
				if (m != null) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Got msg from internal queue MID: "
								+ m.getJMSMessageID() + "  CID:"
								+ m.getJMSCorrelationID());
					}
					producer.send(m);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(serviceName + " sent message MID "
								+ m.getJMSMessageID() + "  CID:"
								+ m.getJMSCorrelationID());
					}
					// Updated only after a successful send, so a failing send does not keep the
					// transporter from idling out.
					lastTimeWeDidAnything = System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				// note that we keep going during an interrupt!!
				LOGGER.debug("Interrupted, keepGoing=" + keepGoing);
			} catch (JMSException e) {
				// can't even enqueue a message??
				// so reshuffle the queues so no message loss, and re-up
				try {
					if (pendingSends != null) {
						pendingSends.put(m);
					}
				} catch (InterruptedException e1) {
					LOGGER.error("Giving up!", e1);
					return;
				}
				reacquireJms = true;
			}
		}
	}

	/**
	 * Message listener interface to get msgs back from the server. This is
	 * multiplexed over all users of a particular transporter.
	 */
	public void onMessage(Message responseMessage) {
		lastTimeWeDidAnything = System.currentTimeMillis();

		String cid = null;
		try {
			cid = responseMessage.getJMSCorrelationID();
		} catch (JMSException e) {
			LOGGER
					.warn("Got a message with no cid?? " + responseMessage, e);
			return;
		}

		BlockingQueue<Message> responseMessageHolder = cidToResponseMessageHolder
				.get(cid);
		if (responseMessageHolder == null) {
			LOGGER
					.warn("Got a reply message with cid + "
							+ cid
							+ " but didn't find a local receiver?? "
							+ responseMessage);
		} else {
			// pass on the message
			try {
				// Removed before delivery, so a duplicate reply with the same CID finds no holder
				// and is only logged.
				cidToResponseMessageHolder.remove(cid);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Waking up client caller");
				}
				// Holders are created by callers; if a holder is bounded and full, this blocks the
				// listener thread for every caller of this transporter.
				responseMessageHolder.put(responseMessage);
			} catch (InterruptedException e) {
				LOGGER.warn(
						"Couldn't put the response msg on the internal queue??",
						e);
			}
		}

	}

	/**
	 * Shutdown the transport, cleanly. Note that client code (including test
	 * code) can exit before this method is usually run, because runners exit at
	 * their own convenience! At present, any AMQ threads still running will
	 * prevent the shutdown of the client VM, even though the end client code
	 * has exited otherwise.
	 */
	private void cleanup() {
		LOGGER.debug("Cleaning up");
		if (pendingSends.size() > 0) {
			LOGGER.warn("We have been asked to shut down but there are "
					+ pendingSends.size() + " pending messages??");
		}
		if (producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				LOGGER.debug("Bad producer close " + e.getMessage());
			}
		}
		if (consumer != null) {
			try {
				consumer.close();
			} catch (JMSException e) {
				LOGGER.debug("Bad consumer close " + e.getMessage());
			}
		}
		if (session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				LOGGER.debug("Bad session close " + e.getMessage());
			}
		}
	}

	/*
	 * @return the service name, number of pending sends and run state of this
	 * transporter
	 */
	public String toString() {
		return "Transporter [serviceName=" + serviceName + ", pendingSends="
				+ pendingSends.size()  + " keepGoing=" + keepGoing
				+ "]";
	}

	
	// some extra debug info we use
	private static final boolean includeClientSideStack = StrUtil
		.safeBooleanValue(System.getProperty("lisa.net.include.client.stack"), false);
	
	// This allows you to make live monitoring of traffic off a live server possible.
	// By including a summary attribute we can easily do queries on iTKO(_code_summary) = something
	// rather than actually dealing with most of the message contents at all.
	private static final boolean includeCodeSummary = StrUtil
		.safeBooleanValue(System.getProperty("lisa.net.include.code.summary"), true);
	
	
	// defaults to NOT blowing up, just logging a warning
	private static final boolean BLOW_UP_ON_CONNECTIONS_TO_SELF =
		StrUtil.safeBooleanValue(System.getProperty("lisa.net.exception.on.msg.to.self"),false);
	
	
	// default to NOT ALERTING EXCEPT FOR DEBUG!
	private static final boolean WARN_ON_CONNECTIONS_TO_SELF =
		StrUtil.safeBooleanValue(System.getProperty("lisa.net.warn.on.msg.to.self"), false);
	
	/**
	 * Resolved once when the class loads; SENDER is added to every outgoing message so a raw JMS
	 * consumer can tell which server sent it.
	 */
	private static final String HOSTNAME = OSUtils.getHostName();
	private static final String IPADDR = OSUtils.getHost().getHostAddress();
	private static final String SENDER = 
		Environment.getAppName()+" "+Environment.getBuildNumber()+" "+NetConstants.getOurPrimaryName()+" "+HOSTNAME+" "+IPADDR;
 
}
