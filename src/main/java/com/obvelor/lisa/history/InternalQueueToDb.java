package com.obvelor.lisa.history;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Background writer that moves queued DbWriteable objects into the reporting database in batches.
 * It stops once the run is marked finished and the queue is empty, or after IDLE_TIME_MILLIS with
 * nothing arriving, then keeps polling briefly for late items.
 */
class InternalQueueToDb implements Runnable {
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.history.InternalQueueToDb");

    // set once the test run has finished; run() then writes whatever is left in the queue and terminates
    private volatile boolean testRunHasFinished = false;
    private BlockingQueue<DbWriteable> queue;
	
    private static boolean logExceptions = Boolean.parseBoolean(Environment.lisaProps.getProperty("rpt.log.write.exceptions","false"));

    /**
     * Idle limit in milliseconds, 300000 (five minutes) unless the system property holds another
     * value.
     */
    private static final int IDLE_TIME_MILLIS =
        StrUtil.safeIntValue(System.getProperty("lisa.rpt.idleTimeMs"), 300000);
	
    public InternalQueueToDb(BlockingQueue<DbWriteable> q) {
        queue = q;
}
     
    public boolean isTestRunHasFinished() {
	return testRunHasFinished;
    }
     
    public void setTestRunHasFinished(boolean testRunHasFinished) {
        // The flag is volatile, so run() sees the change without taking this lock.
        synchronized(this) {
	    this.testRunHasFinished = testRunHasFinished;
	}
    }
     
    public void run() {
        try {
            long lastTimeWeGotSomething = System.currentTimeMillis();
            // Finishing alone does not end the loop; items still in the queue are written first.
            while (!isTestRunHasFinished() || queue.size() > 0) {
	        if (sink())
		    lastTimeWeGotSomething = System.currentTimeMillis();
		// shut down once nothing has arrived in the queue for too long
                if (System.currentTimeMillis() - lastTimeWeGotSomething > IDLE_TIME_MILLIS) {
		    cat.warn("This thread hasn't seen anything in the queue for more than " + IDLE_TIME_MILLIS +
            		" milliseconds, shutting down" +
			" - queueSize: " + queue.size() +
			" finished: " + isTestRunHasFinished());
		    // Marks the run finished, so the loop ends as soon as the queue is empty. An idle
		    // thread therefore stops even if no one calls finishUp().
		    finishUp();
		}
	    }

            cat.debug("InternalQueueToDb thread has been notified that the test/suite has finished and/or no events "
                    + "were found to write for " + IDLE_TIME_MILLIS + " milliseconds.");
            Thread.currentThread().setName(ModuleCore.resources.get(
                    "autogen.history.InternalQueueToDb.str.0", new String[]{Thread.currentThread().getName()}));

	    // keep polling for late arrivals; the count restarts whenever something more is found
            final int nudgeLimit = 10;
            // Because i is reset on every find, this loop ends only after ten polls in a row find
            // nothing. Each poll waits up to 1 second and each pass sleeps 1 second, so that is at
            // least about 20 seconds.
            for (int i = 0; i < nudgeLimit; i++) {
                if (sink()) {
                    i = 0;
                    cat.debug("InternalQueueToDb thread found something more");
                } else {
                    cat.debug("InternalQueueToDb thread - nothing more found");
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
        } catch (Throwable t) {
            cat.error("dbwriter thread failed", t);
        }
        cat.debug("InternalQueueToDb thread has finished");
    }

    // Takes elements from the head of the queue, waiting up to 1 second for something to become available.
    // If the queue is still empty after that, or the poll is interrupted, the method returns false.
    // Otherwise, we ensure we grab everything currently in the queue and pass the entire batch to drain()
    // The queue is held until the batch is written: a writer started again for the queue while an
    // earlier one still drains it (HistoryWriteSupport) then writes after it, in the queue's order,
    // so a run row first written by one is updated, not inserted again, by the other.
    private boolean sink() {
      synchronized (queue) {
	List<DbWriteable> toDb = new ArrayList<>();

        try {
            // The one-second timeout keeps the caller's loop coming back to check the finish flag
            // and the idle time.
            DbWriteable first = queue.poll(1, TimeUnit.SECONDS);
            if (first == null) {
                return false;
            }
            toDb.add(first);
        } catch (InterruptedException e) {
            // If we have an interrupt we should give up right now
            cat.error("Poll interrupted!", e);
            return false;
        }
        // Takes everything else queued at this moment without waiting, so a single transaction can
        // write the whole backlog.
        queue.drainTo(toDb);
        drain(toDb);
        return true;
      }
    }

    /**
     * Writes the batch in one transaction. If that fails, toDb is still full and each object is
     * retried on its own, so one bad row cannot drop the rest of the batch.
     */
    private void drain(List<DbWriteable> toDb) {
	if (toDb.size() > 0) {
	    if (cat.isDebugEnabled()) {
                cat.debug("There are " + toDb.size() + " objects to flush");
            }
        }

        if (toDb.size() > 0) {
            Map<String, AtomicInteger> mapOfObjectTypeCounts = new TreeMap<>();

	    // The thread name is changed to show the batch in progress and is always restored in the
	    // finally block below.
	    String saveName = Thread.currentThread().getName();
	    EntityManager em = null;

	    try {
	        long startTime = System.currentTimeMillis();
                Date now = new Date(startTime);
                Thread.currentThread().setName(ModuleCore.resources.get(
                        "autogen.history.InternalQueueToDb.str.1", saveName, toDb.size(), now));

                    em = JpaUtil.getReportUtil().getIsolatedEm();
                    em.getTransaction().begin();

                for (DbWriteable w : toDb) {
                    if (cat.isDebugEnabled()) {
                        // Counting by type happens only at debug level, since the counts are only
                        // ever logged.
                        classify(mapOfObjectTypeCounts, w.dbObject);
                        if (cat.isTraceEnabled()) {
                            cat.trace(w.dbObject);
                        }
                    }
                    // New objects are persisted and existing ones merged; that choice is fixed by
                    // the producer through isNew.
                    if (w.isNew) {
                        em.persist(w.dbObject);
                    } else {
                        em.merge(w.dbObject);
                    }
                }

                em.getTransaction().commit();
                if (cat.isDebugEnabled()) {
                    long t = System.currentTimeMillis() - startTime;
	            cat.debug("Committed " + toDb.size() + " objects in " + t + " ms");
                    cat.debug("Reporting objects we just persisted: " + mapOfObjectTypeCounts);
                    cat.debug("Total system-issued sqls to date: " + VSE_HELPER.getSQLStats());
            	}
		// Runs only after a successful commit. An empty list tells the code below that no
		// single-object retry is needed.
		toDb.clear();
            }

	    catch (PersistenceException pe) {
		// Rolls back before close so a failed batch leaves no open transaction.
		if (em != null && em.isOpen()) {
		    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                }
                StringBuilder b = new StringBuilder();
                b.append(pe.getClass().getName());
                b.append(": ");
                b.append("persistence error writing batch to database: ");
                b.append(pe.getMessage());
                if (pe.getCause() != null && pe.getCause().getMessage() != null) {
                    b.append(" : cause : ");
                    b.append(pe.getCause().getMessage());
                }

                // Suppressed exceptions are added because the message alone may not show which
                // part of the batch failed.
                for (Throwable t: pe.getSuppressed()) {
                    b.append(" : suppressed : ");
                    b.append(t.getMessage());
                }

                cat.error("error writing batch to database: " + b.toString());
	    }
	    catch (Throwable th) {
		if (em != null && em.isOpen()) {
		    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                }
		cat.error("error writing batch to database: " + th.getMessage());
	    }
	    finally {
		if (em != null && em.isOpen()) {
		    em.close();
		}
            }

            try {
                // the batch write failed: retry each object in its own transaction
                if (!toDb.isEmpty()) {
                    for (DbWriteable w : toDb) {
                        writeOne(w.dbObject, w.isNew);
                    }
                }
            }
            finally {
                Thread.currentThread().setName(saveName);
            }

        }
    }

    /**
     * Writes one object in its own isolated EntityManager and transaction. Failures are rolled
     * back and swallowed, and logged only when rpt.log.write.exceptions is true.
     */
    private void writeOne(Object obj, boolean isNew) {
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
        }

        catch (Throwable t) {
            if (em != null && em.isOpen()) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
            }
            if (logExceptions) {
                String objStr = (obj == null ? "null" : obj.toString());
                cat.error("error writing single object - " + t.getMessage() + ": " + objStr, t);
            }
        }

        finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }
    }

    // on exit try to ensure we get everything in queue written before the thread terminates.
    // Tell the thread run() method that the run has finished, so it can finish up using the current thread
    public void finishUp() {
        setTestRunHasFinished(true);
        cat.info("InternalQueueToDb thread has been notified that the test/suite has finished");
    }

    /**
     * Counts objects by simple class name. The TreeMap keeps the debug output sorted.
     */
    private void classify(Map<String, AtomicInteger> m, Object o)  {
        String simpleClassName = o.getClass().getSimpleName();
        if (m.containsKey(simpleClassName)) {
            m.get(simpleClassName).incrementAndGet();
        }
        else {
            m.put(simpleClassName, new AtomicInteger(1));
        }
    }

}
