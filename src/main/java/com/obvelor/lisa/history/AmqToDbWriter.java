/*
 * Moves reporting objects from a named queue on the in-VM ActiveMQ broker into the database on one
 * thread. The constructor opens the connection and consumer, and run() then calls sink() over and
 * over. Each sink() pulls a batch of serialized DbWriteable objects, and drain() writes that batch
 * in one transaction, falling back to one transaction per object through writeOne if the batch
 * fails. The loop ends when finishUp() sets the flag or when no events arrive for a configured
 * number of minutes. It then drains what is left, compares enqueue and dequeue counts, and closes
 * the consumer, session, queue and connection.
 */
package com.obvelor.lisa.history;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQDestination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class AmqToDbWriter implements Runnable, PulseCallback {

	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

	/**
	 * Idle limit in minutes, default 3, after which run() treats the test as finished.
	 */
	private final static int NUM_IDLE_MINUTES = Integer.valueOf(System.getProperty("lisa.DbWriter.idle.minutes", "3"));
	private static Log logger = LogFactory.getLog("com.obvelor.lisa.history.AmqDbWriter");
	/**
	 * Largest number of messages gathered into one database batch, default 2048.
	 */
	private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.DbWriter.buffer.size", "2048"));
	/**
	 * Controls only whether writeOne logs failures of single-object writes.
	 */
	private static boolean logExceptions = Boolean.parseBoolean(Environment.lisaProps.getProperty("rpt.log.write.exceptions", "false"));
	
	/**
	 * Volatile because finishUp() may set it from another thread while run() polls it.
	 */
	private volatile boolean testRunHasFinished = false;
	
	private QueueConnection amqConnection;
	private QueueSession consumerSession;
	private MessageConsumer messageConsumer;
	private Queue queue;
	/**
	 * Raised by producers through incrementEnqueueCount; dequeueCount is raised only by sink() on
	 * the run() thread, and the two are compared once run() finishes.
	 */
	private volatile AtomicInteger enqueueCount = new AtomicInteger(0);
	private int dequeueCount = 0;
	private String queueName;
	private long lastEventSeen = System.currentTimeMillis();

	AmqToDbWriter(String receiverQueueName) {
		if (receiverQueueName != null) {
			try {
				queueName = receiverQueueName;
				ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost");

				amqConnection = factory.createQueueConnection();
				amqConnection.start();

				// With a non-transacted AUTO_ACKNOWLEDGE session, JMS acknowledges each message
				// once receive returns it, so a batch that then fails to write is not redelivered.
				consumerSession = amqConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
				queue = consumerSession.createQueue(receiverQueueName);
				messageConsumer = consumerSession.createConsumer(queue);

				// Registered with Pulse here and removed at the end of run().
				Pulse.addObject(this, 30);

			} catch (JMSException e) {

				logger.fatal(e,e);
				throw new RuntimeException(e);

			}
		}
	}

	public void finishUp() {
		testRunHasFinished = true;
		logger.info("DBWriter thread for " + queueName + " was notified that the test/suite has finished");

	}
	
	private void classify(Map<String, AtomicInteger> counts, Object obj) {
		String simpleClassName = obj.getClass().getSimpleName();
		if (counts.containsKey(simpleClassName)) {
			counts.get(simpleClassName).incrementAndGet();
		} else {
			counts.put(simpleClassName, new AtomicInteger(1));
		}
	}

	protected synchronized void incrementEnqueueCount() {
		enqueueCount.incrementAndGet();
	}

	@Override
	public void run() {
		try {

			// Each sink() blocks up to one second when the queue is empty, so the flag is checked
			// about once a second.
			while (!testRunHasFinished) {
				boolean sunk = sink();
				if (sunk) {
					lastEventSeen = System.currentTimeMillis();
				}
				
				// With the default of 3 this compares against 3 * 60 * 1000 = 180000 ms; the 60L
				// keeps the product in long arithmetic.
				if ((System.currentTimeMillis() - lastEventSeen) > (NUM_IDLE_MINUTES * 60L * 1000)) {					
					logger.info("We haven't seen any reporting events for " + NUM_IDLE_MINUTES + " minutes so we assume the test run has finished and can clean up resources");
					testRunHasFinished = true;
				}
			}

			logger.info("The test has finished so now we are going to drain the remaining events");
			Thread.currentThread().setName(Thread.currentThread().getName() + " draining");

			while (sink()) {
				logger.debug("drained");
			}

			logger.info("It looks like there are no more events to drain but we will make sure");
			int MAX_TRIES = 10;
			// Each empty pass costs up to one second in receive plus one second of sleep. After a
			// hit, i is reset to 1 and the loop then raises it to 2, so nine empty passes in a row
			// end the loop.
			for (int i = 1; i <= MAX_TRIES; i++) {
				if (sink()) {
					i = 1;
				} else {
					logger.info("didn't find anything, still waiting though (" + i + " of " + MAX_TRIES + ")");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						logger.warn("Interrupted", e);
					}
				}
			}
		} catch (Throwable t) {
			logger.error("dbwriter thread failed", t);
		}
		logger.info("DBWriter thread has finished");

		if (enqueueCount.get() != dequeueCount) {
			logger.warn("We think we finished but the dequeue count " + dequeueCount + " does not equal the enqueue count " + enqueueCount.get());	
			logger.warn("This is an error, please contact support@vendor.example");
		}
		

		try {
			Pulse.removeObject(this);

			messageConsumer.close();
			consumerSession.close();
			// destroyDestination is an ActiveMQ-specific call, so the JMS connection and queue are
			// cast to their ActiveMQ types to remove the queue from the broker before the
			// connection is stopped.
			ActiveMQConnection ac = (ActiveMQConnection) amqConnection;	
			ac.destroyDestination((ActiveMQDestination) queue);
			amqConnection.stop();
			amqConnection.close();
		} catch (JMSException e) {
			logger.warn(e,e);
		}


	}

	private void queueStats() {
		if (logger.isInfoEnabled()) {
			// Example: 150 dequeued of 200 queued gives 75. With nothing enqueued, 0/0 gives NaN,
			// which the int cast turns into 0.
			double percent = ((dequeueCount * 1.0) / (enqueueCount.get() * 1.0)) * 100;
			int roundedPercent = (int) percent;
			logger.info("queue name " + queueName + " queued: " + enqueueCount.get() + " dequeued: " +
					dequeueCount + " (" + roundedPercent + "%)");
		}
	}

	/**
	 * Returns false only when nothing arrives within the first one-second wait. Otherwise it takes
	 * that message and up to MAX_SIZE - 1 more without waiting, writes them, and returns true. A
	 * JMSException is rethrown unchecked, which ends run()'s loops.
	 */
	private boolean sink() {

		List<DbWriteable> toDb = new ArrayList<DbWriteable>();
		DbWriteable first = null;
		try {
			javax.jms.Message msg = messageConsumer.receive(1000);

			if (msg == null) {
				logger.debug("Nothing on the queue");
				return false;
			} else {
				dequeueCount++;
				first = toDbWriteable(msg);
				toDb.add(first);
				logger.trace("Got a message");
			}
		
			for (int i=0; i < MAX_SIZE - 1; i++) {
				msg = messageConsumer.receiveNoWait();
				if (msg == null) {
					break;
				} else {
					logger.trace("Got a message in loop");
					toDb.add(toDbWriteable(msg));
					dequeueCount++;
				}
			}

			drain(toDb);
		} catch (JMSException e) {
			logger.error(e,e);
			throw new RuntimeException(e);
		}

		return true;
	}


	/**
	 * Only ObjectMessage payloads are accepted; any other message type raises a RuntimeException
	 * with a localized text, and the payload cast fails if the object is not a DbWriteable.
	 */
	private DbWriteable toDbWriteable(javax.jms.Message msg)
			throws JMSException {

		if (msg instanceof ObjectMessage) {
			ObjectMessage m = (ObjectMessage) msg;
			return (DbWriteable) m.getObject();
		} else {
			throw new RuntimeException(ModuleCore.resources.get("autogen.history.AmqToDbWriter.str.2",new String[]{msg.getClass().toString()}));
		}
	}


	/**
	 * Uses its own isolated EntityManager and transaction, persisting new objects and merging
	 * others. Any failure is rolled back and swallowed, so one bad object does not stop the rest
	 * of a fallback loop.
	 */
	public void writeOne(Object obj, boolean isNew) {

		EntityManager em = null;
		try {
			em = JpaUtil.getReportUtil().getIsolatedEm();
			em.getTransaction().begin();

			if (isNew) {
				em.persist(obj);
			} else {
				em.merge(obj);
			}

			em.getTransaction().commit();
		} catch (Throwable t) {

			if ((em != null) && (em.isOpen()) && (em.getTransaction().isActive())) {
				em.getTransaction().rollback();
			}

			if (logExceptions) {
				String objStr = "null";
				if (obj != null) {
					objStr = obj.toString();
				}
				logger.error("error writing single object: " + objStr, t);
			}

		} finally {
			if (em != null)
				em.close();
		}
	}

	private void drain(List<DbWriteable> toDb) {
		if (toDb.size() > 0) {
			if(logger.isDebugEnabled())
				logger.debug("There are " + toDb.size() + " objects to flush");
		}

		if (toDb.size() > 0) {

			EntityManager em = null;
			Map<String, AtomicInteger> mapOfObjectTypeCounts = new TreeMap<String, AtomicInteger>();
			String saveName = Thread.currentThread().getName();

			try {
				long startTime = System.currentTimeMillis();

				// The thread name shows the batch size while writing, and the finally block
				// restores the saved name.
				Thread.currentThread().setName(saveName + " writing " + toDb.size() + " objects");

				em = JpaUtil.getReportUtil().getIsolatedEm();
				em.getTransaction().begin();

				for (DbWriteable w : toDb) {

					// Types are tallied only when debug logging is on, because the tally is logged
					// only at debug level.
					if (logger.isDebugEnabled()) {
						classify(mapOfObjectTypeCounts, w.dbObject);
						if (logger.isTraceEnabled()) {
							logger.trace(w.dbObject);
						}
					}

					if (w.isNew) {
						em.persist(w.dbObject);
					} else {
						em.merge(w.dbObject);
					}
				}
				em.getTransaction().commit();

				if (logger.isDebugEnabled()) {
					long elapsed = System.currentTimeMillis() - startTime;

					logger.debug("Committed " + (toDb.size()) + " objects in " + elapsed + " ms");
					logger.debug("Reporting objects we just persisted: " + mapOfObjectTypeCounts);
					logger.debug("Total system-issued sqls to date: " + VSE_HELPER.getSQLStats());
				}
			} catch (Throwable th) {

				logger.error("error writing batch to database", th);
				// The manager is closed here after rollback; the finally block checks isOpen so it
				// is not closed twice.
				if ((em != null) && (em.isOpen()) && (em.getTransaction().isActive())) {
					em.getTransaction().rollback();
					em.close();
				}

				// we failed to bulk write, let's do one-offs
				for (DbWriteable w : toDb) {
					writeOne(w.dbObject, w.isNew);
				}

			} finally {
				if (em != null && em.isOpen())
					em.close();

				Thread.currentThread().setName(saveName);
			}
		}
	}

	public void pulse() {
		queueStats();
	}

}
