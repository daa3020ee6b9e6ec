/*
 * Sends one remote call to a validated service name and, for a synchronous call, waits for the
 * reply. transact hands the call to Transporter.transport along with a queue, or null for an async
 * call. It then polls that queue up to the timeout and decodes the reply message, rethrowing a
 * RemoteException reply and wrapping JMS failures. When the stats logger is at debug level,
 * per-call counts and times go into shared static maps, which a Pulse callback logs periodically.
 */
package com.obvelor.lisa.net;

import javax.jms.JMSException;
import javax.jms.Message;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Transactor {

	private ServiceName sn;

	// debugging & stats stuff and a pulse callback to show stats
	private static ConcurrentHashMap<String, AtomicLong> methodCallsNCalls = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * Running total of milliseconds per call key. The matching average is total divided by count,
	 * rewritten on each update.
	 */
	private static ConcurrentHashMap<String, AtomicLong> methodCallsTotalTime = new ConcurrentHashMap<String, AtomicLong>();
	private static ConcurrentHashMap<String, Long> methodCallsAvgTime = new ConcurrentHashMap<String, Long>();

	private static final Log LOGGER = LogFactory.getLog(Transactor.class
			.getName());
	protected static final Log STATS_LOGGER = LogFactory.getLog(Transactor.class
            .getName() + ".stats");

	/**
	 * Read from a system property with a default of 30, and passed to Pulse.addObject as the
	 * interval for the stats callback.
	 */
	private static int TRANSACTOR_STATS_PULSE_MS = StrUtil.safeIntValue(
			System.getProperty("lisa.net.transactor.stats.pulse.seconds"), 30);

	/**
	 * When the property is true, a timeout or interrupt asks the test registry, if any, to dump
	 * all server threads.
	 */
	private static final boolean THREAD_DUMPS_ON_TIMEOUT = StrUtil
			.safeBooleanValue(
					System.getProperty("lisa.net.timeout.threadDumps"), false);

	private static PulseCallback pcb = new PulseCallback() {
		public void pulse() {

			// The stats maps are filled only under this same debug check, so they stay empty when
			// it is off.
			if(STATS_LOGGER.isDebugEnabled()) {
				STATS_LOGGER.debug("methodCallsNCalls: " + methodCallsNCalls);
				STATS_LOGGER.debug("methodCallsAvgTime: " + methodCallsAvgTime);
				RemoteEventDeliverySupport.dumpStats(STATS_LOGGER);
				RemoteEventConsumerSupport.dumpStats(STATS_LOGGER);
			}
		}
	};
	
	static {
		Pulse.addObject(pcb, TRANSACTOR_STATS_PULSE_MS);
	}

	Transactor(ServiceName sn) {

		// The name is validated here and again on each transact.
		sn.validate();

		this.sn = sn;

	}

	Object transact(RemoteExecBase exec) throws RemoteException {

		return transact(exec, NetConstants.RPC_TIMEOUT);
	}

	Object transact(RemoteExecBase exec, long timeout) throws RemoteException {

		sn.validate();

		try {
			// An async call gets no queue, so no reply can be delivered back to it.
			BlockingQueue<Message> responseMessageHolder = exec.isAsync() ? null
					: new LinkedBlockingQueue<Message>();
			long t0 = System.currentTimeMillis();
			Transporter.transport(sn, exec, responseMessageHolder);
			// Send time only; async calls use it as their stats figure.
			long sendTimeMs = System.currentTimeMillis() - t0;

			if (exec.isAsync()) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("asynch call, no response expected");
				}
				updateAsynchStats(exec, sendTimeMs);
				return null;
			}

			Message responseMsg = null;
			// t0 is reset so that actual measures only the wait for the reply.
			t0 = System.currentTimeMillis();
			try {
				// poll returns null when the timeout passes with no message, which is handled
				// below.
				responseMsg = responseMessageHolder.poll(timeout,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				LOGGER.warn("TIMEOUT. waited "
						+ timeout
						+ " ms but didn't get a response. Got Interrupted instead? "
						+ exec.getCode() + " " + exec.getTarget());

				if (THREAD_DUMPS_ON_TIMEOUT) {
					TestRegistry elReg = Environment.getTestRegistry();
					if (elReg != null) {
						elReg.dumpAllServerThreads(ModuleCore.resources
								.get("autogen.net.Transactor.str.0", new String[0]));
					}
				}

				updateInterruptedResponse(exec);

				// An interrupted wait is reported to the caller as a RemoteException.
				throw new RemoteException(e.getMessage());
			}

			long actual = System.currentTimeMillis() - t0;

			if (responseMsg == null) {
				String err = ModuleCore.resources.get("autogen.net.Transactor.str.1", new Object[] {timeout,actual, 
								sn.getFullURL(), exec.getCode() });
				if (THREAD_DUMPS_ON_TIMEOUT) {
					TestRegistry elReg = Environment.getTestRegistry();
					if (elReg != null) {
						elReg.dumpAllServerThreads(ModuleCore.resources
								.get("autogen.net.Transactor.str.2", new String[0]));
					}
					
				}

				updateTimeoutResponse(exec);

				// A timeout becomes a RemoteException whose message includes the timeout, the time
				// actually waited, the service URL and the call code.
				throw new RemoteException(err);
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("got response from queue");
			}

			Object response = MessageHandler.getObjectFromMessage(responseMsg);

			// Stats are recorded before the reply is examined, so calls that reply with an
			// exception are counted too.
			updateGoodResponse(exec, actual, responseMsg);

			if (response == null) {
				return null;
			} else if (response instanceof RemoteException) {
				// A RemoteException sent back as the reply is rethrown on the calling thread.
				throw (RemoteException) response;
			} else {
				return response;
			}
		} catch (JMSException jex) {
			// JMS failures while sending or decoding are wrapped in a RemoteException with the
			// original as its cause.
			throw new RemoteException(ModuleCore.resources.get("autogen.net.Transactor.str.3", new String[] { jex.getMessage() }),
					jex);
		}
	}

	private void updateAsynchStats(final RemoteExecBase exec, long sendTimeMs) {
		try {

			if (STATS_LOGGER.isDebugEnabled()) {
				String call = exec.getCode();
				if (call != null) {
					
				    // For async calls, the stats key is formatted from a resource entry with the
				    // call code, not the bare code.
				    call = ModuleCore.resources.get("autogen.net.Transactor.str.4", new String[] { call });

					updateStatsMaps(sendTimeMs, call);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error updating stats:", e);
		}
	}

	private void updateInterruptedResponse(RemoteExecBase exec) {
	}

	private void updateTimeoutResponse(RemoteExecBase exec) {
	}

	private void updateGoodResponse(final RemoteExecBase exec, long actual, Message responseMsg) {
		try {

			if (STATS_LOGGER.isDebugEnabled()) {
				String call = exec.getCode();
				if (call != null) {
					
					updateStatsMaps(actual, call);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error updating stats:", e);
		}
	}

	private void updateStatsMaps(long sendTimeMs, String call) {
		// If two threads both miss, putIfAbsent lets only one counter in and the other adopts it,
		// so no increments are lost.
		AtomicLong nai = methodCallsNCalls.get(call);
		if (nai == null) {
			AtomicLong value = new AtomicLong(0);
			nai = methodCallsNCalls.putIfAbsent(call, value);
			if (nai == null) {
				nai = value;
			}
		}

		// Worked example: a third call taking 40 ms after 80 ms in total gives n = 3, total = 120,
		// average 40. The average uses long division, so a total of 10 over 3 calls gives 3.
		Long n = nai.incrementAndGet();

		AtomicLong totalTimeAi = methodCallsTotalTime.get(call);
		if (totalTimeAi == null) {
			AtomicLong value = new AtomicLong(0);
			totalTimeAi = methodCallsTotalTime.putIfAbsent(call, value);

			if (totalTimeAi == null) {
				totalTimeAi = value;
			}
		}
		Long totalTime = totalTimeAi.addAndGet(sendTimeMs);

		methodCallsAvgTime.put(call, totalTime / n);
	}
}
