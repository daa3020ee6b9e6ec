package com.obvelor.util;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delivers raised events to its listeners on a pool of worker threads. The pool starts with
 * initThreads workers; whenever the oldest waiting event has waited longer than maxDelayAge
 * milliseconds (for instance because every worker is stuck in a slow listener) one more worker is
 * started. Workers above the initial count end again after they have been idle for a while.
 */
public class ThreadedEventSink
{
   private static final Log log = LogFactory.getLog(ThreadedEventSink.class.getName());

   /** extra workers end after this many ms without an event */
   private static final long IDLE_EXTRA_WORKER_MS = 30000L;

   private static final AtomicInteger sinkCounter = new AtomicInteger(0);

   private final int initThreads;
   private final long maxDelayAge;
   /**
    * Numbers the sink in its thread names; the first sink made is 1.
    */
   private final int sinkId = sinkCounter.incrementAndGet();
   private final AtomicInteger workerCounter = new AtomicInteger(0);

   private final BlockingQueue<QueuedEvent> queue = new LinkedBlockingQueue<QueuedEvent>();
   private final List<ThreadedEventListener> listeners = new CopyOnWriteArrayList<ThreadedEventListener>();

   /**
    * Guarded by this. Changed by startWorker, retireIdleWorker and workers ending after destroy.
    */
   private int workers = 0;
   private volatile boolean destroyed = false;
   private final Thread watchdog;

   private static final class QueuedEvent
   {
      final Object event;
      /**
       * Set when the event is queued; the watchdog compares it with the clock to judge the
       * backlog.
       */
      final long queuedAt = System.currentTimeMillis();

      QueuedEvent(Object event)
      {
         this.event = event;
      }
   }

   public ThreadedEventSink(int initThreads, int maxDelayAge)
   {
      // Values below 1 are raised to 1, so at least one worker always starts and the age limit is
      // at least 1 ms.
      this.initThreads = Math.max(1, initThreads);
      this.maxDelayAge = Math.max(1, maxDelayAge);
      for (int i = 0; i < this.initThreads; i++)
         startWorker();

      watchdog = new Thread(new Runnable()
      {
         public void run()
         {
            watch();
         }
      }, "ThreadedEventSink-" + sinkId + " watchdog");
      watchdog.setDaemon(true);
      watchdog.start();
   }

   public void addListener(ThreadedEventListener l)
   {
      // A listener already added is not added twice; contains compares with equals.
      if (l != null && !listeners.contains(l))
         listeners.add(l);
   }

   /**
    * Queues the event for delivery and returns at once.
    *
    * @throws IllegalStateException once the sink has been destroyed
    */
   public void raiseEvent(Object event)
   {
      if (destroyed)
         throw new IllegalStateException("ThreadedEventSink has been destroyed");
      // The queue has no capacity bound, so this neither blocks nor waits for a worker.
      queue.add(new QueuedEvent(event));
   }

   /**
    * Stops all workers; events still waiting are dropped.
    */
   public void destroy()
   {
      destroyed = true;
      // Events not yet taken are dropped. Workers blocked in poll are not interrupted; they end
      // within IDLE_EXTRA_WORKER_MS, when their poll times out and the loop sees destroyed.
      queue.clear();
      // Ends the watchdog's sleep at once instead of after up to half maxDelayAge.
      watchdog.interrupt();
      synchronized (this)
      {
         notifyAll();
      }
   }

   /**
    * Called from the constructor and the watchdog thread; synchronized keeps the count exact
    * against retiring workers.
    */
   private synchronized void startWorker()
   {
      workers++;
      Thread t = new Thread(new Runnable()
      {
         public void run()
         {
            work();
         }
      }, "ThreadedEventSink-" + sinkId + " worker " + workerCounter.incrementAndGet());
      t.setDaemon(true);
      t.start();
   }

   /** returns true if this idle worker may end because the pool is above its initial size */
   private synchronized boolean retireIdleWorker()
   {
      if (workers > initThreads)
      {
         workers--;
         return true;
      }
      return false;
   }

   private void work()
   {
      try
      {
         while (!destroyed)
         {
            QueuedEvent qe;
            try
            {
               // The timeout lets an extra worker find it is idle and lets every worker notice
               // destroyed.
               qe = queue.poll(IDLE_EXTRA_WORKER_MS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
               // an interrupt meant for a listener may arrive late; keep serving
               continue;
            }
            if (qe == null)
            {
               // Only workers above initThreads retire, so the initial pool stays up until
               // destroy.
               if (retireIdleWorker())
                  return;
               continue;
            }
            deliver(qe.event);
            // clear a stale interrupt left over from the listener
            Thread.interrupted();
         }
      }
      finally
      {
         // Retired workers were already counted down in retireIdleWorker; only workers ended by
         // destroy are counted here.
         if (destroyed)
         {
            synchronized (this)
            {
               workers--;
            }
         }
      }
   }

   private void deliver(Object event)
   {
      for (ThreadedEventListener l : listeners)
      {
         try
         {
            l.eventReceipt(event);
         }
         catch (Throwable tw)
         {
            // Throwable is caught so a failing listener neither ends the worker nor stops delivery
            // to the listeners after it.
            log.warn("Listener " + l + " failed on event " + event, tw);
         }
      }
   }

   /**
    * Every half maxDelayAge, checks the age of the oldest waiting event and adds a worker when it
    * is older than maxDelayAge.
    */
   private void watch()
   {
      while (!destroyed)
      {
         try
         {
            // Example: maxDelayAge 1000 checks every 500 ms, so an event late by over 1000 ms is
            // seen between 1000 and 1500 ms after it was queued.
            Thread.sleep(Math.max(1L, maxDelayAge / 2));
         }
         catch (InterruptedException e)
         {
            // destroy interrupts this thread, and that is how the watchdog ends.
            return;
         }
         // Only the head is checked; it is the oldest waiting event because the queue is FIFO.
         QueuedEvent oldest = queue.peek();
         if (oldest != null && System.currentTimeMillis() - oldest.queuedAt > maxDelayAge)
         {
            if (log.isDebugEnabled())
               log.debug("Event waited over " + maxDelayAge + " ms, adding a worker to sink " + sinkId);
            // One worker per check; while the backlog stays old, another is added every half
            // maxDelayAge.
            startWorker();
         }
      }
   }
}
