package com.obvelor.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A shared heartbeat. Callbacks are registered with an interval in seconds and are pulsed each
 * time their interval elapses: plain callbacks on a pool thread, Swing callbacks on the event
 * dispatch thread. One-timers are pulsed once and then dropped. A callback is never pulsed again
 * while its previous pulse is still running. Callbacks may add or remove themselves (or others)
 * from inside pulse().
 */
public final class Pulse
{
   private static final Log log = LogFactory.getLog(Pulse.class.getName());

   /** how often the pulse thread looks for due callbacks */
   private static final long TICK_MS = 100L;

   /**
    * Copy-on-write lets the tick loop iterate a snapshot while callbacks add or remove items
    * during pulse().
    */
   private static final List<PulseItem> items = new CopyOnWriteArrayList<PulseItem>();

   private static final AtomicInteger threadCounter = new AtomicInteger(0);

   /**
    * Daemon threads don't keep the JVM alive. A cached pool gives a slow callback its own thread,
    * so it does not delay the others.
    */
   private static final ExecutorService runner = Executors.newCachedThreadPool(new ThreadFactory()
   {
      public Thread newThread(Runnable r)
      {
         Thread t = new Thread(r, "Pulse worker " + threadCounter.incrementAndGet());
         t.setDaemon(true);
         return t;
      }
   });

   /**
    * Guarded by ensureThread's lock. The thread is started on the first add and never stops.
    */
   private static Thread pulseThread = null;

   private Pulse()
   {
   }

   /**
    * One registration of a callback.
    */
   public static final class PulseItem
   {
      private final PulseCallback callback;
      private final boolean swing;
      private final boolean oneTime;
      /**
       * Volatile, because the worker or event thread writes this and the pulse thread reads it.
       */
      private volatile long intervalMs;
      private volatile long nextDue;
      private final AtomicBoolean running = new AtomicBoolean(false);

      PulseItem(PulseCallback callback, long intervalSeconds, boolean swing, boolean oneTime)
      {
         this.callback = callback;
         this.swing = swing;
         this.oneTime = oneTime;
         setIntervalMs(intervalSeconds * 1000L);
      }

      /**
       * Changes the interval (in seconds); the next pulse comes one new interval from now.
       */
      public void setInterval(int seconds)
      {
         // Long multiplication keeps large second counts from overflowing int.
         setIntervalMs(seconds * 1000L);
      }

      private void setIntervalMs(long ms)
      {
         // an interval below one second would pulse on every tick
         intervalMs = Math.max(oneTime ? 0L : 1000L, ms);
         nextDue = System.currentTimeMillis() + intervalMs;
      }

      private void fire()
      {
         // Also guards against a second fire() while the pulse is only queued on the event thread.
         if (!running.compareAndSet(false, true))
            return; // still busy with the last pulse
         Runnable r = new Runnable()
         {
            public void run()
            {
               try
               {
                  callback.pulse();
               }
               catch (Throwable tw)
               {
                  // A failing callback is only logged; a repeating one stays registered and pulses
                  // again.
                  log.warn("Pulse callback " + callback + " failed", tw);
               }
               finally
               {
                  // The next pulse is timed from the end of this one: a 5 s item whose pulse takes
                  // 2 s runs about every 7 s. nextDue is set before running is cleared, so the
                  // tick never sees the item idle with its old due time.
                  nextDue = System.currentTimeMillis() + intervalMs;
                  running.set(false);
               }
            }
         };
         if (swing)
            SwingUtilities.invokeLater(r);
         else
            runner.execute(r);
      }
   }

   /**
    * Pulses cb every intervalSeconds on a pool thread.
    */
   public static PulseItem addObject(PulseCallback cb, int intervalSeconds)
   {
      return add(new PulseItem(cb, intervalSeconds, false, false));
   }

   /**
    * Pulses cb every intervalSeconds on the Swing event dispatch thread.
    */
   public static PulseItem addSwingObject(PulseCallback cb, int intervalSeconds)
   {
      return add(new PulseItem(cb, intervalSeconds, true, false));
   }

   /**
    * Pulses cb once, delaySeconds from now, on a pool thread.
    */
   public static PulseItem addOneTimer(long delaySeconds, PulseCallback cb)
   {
      return add(new PulseItem(cb, delaySeconds, false, true));
   }

   /**
    * Pulses cb once, delaySeconds from now, on the Swing event dispatch thread.
    */
   public static PulseItem addOneTimerSwing(long delaySeconds, PulseCallback cb)
   {
      return add(new PulseItem(cb, delaySeconds, true, true));
   }

   /**
    * Removes every registration of cb.
    */
   public static void removeObject(PulseCallback cb)
   {
      removePulseCallback(cb);
   }

   /**
    * Removes every registration of cb.
    *
    * @return true if cb was registered
    */
   public static boolean removePulseCallback(PulseCallback cb)
   {
      boolean removed = false;
      for (PulseItem pi : items)
      {
         // Registrations are matched by identity, not equals().
         if (pi.callback == cb)
            removed |= items.remove(pi);
      }
      return removed;
   }

   private static PulseItem add(PulseItem pi)
   {
      if (pi.callback == null)
         throw new IllegalArgumentException("null PulseCallback");
      items.add(pi);
      ensureThread();
      return pi;
   }

   private static synchronized void ensureThread()
   {
      if (pulseThread != null)
         return;
      pulseThread = new Thread(new Runnable()
      {
         public void run()
         {
            tick();
         }
      }, "Pulse");
      pulseThread.setDaemon(true);
      pulseThread.start();
   }

   private static void tick()
   {
      while (true)
      {
         try
         {
            // Interrupts are ignored; this thread runs for the life of the JVM.
            Thread.sleep(TICK_MS);
         }
         catch (InterruptedException e)
         {
            // keep pulsing
         }
         long now = System.currentTimeMillis();
         for (PulseItem pi : items)
         {
            if (pi.running.get() || now < pi.nextDue)
               continue;
            if (pi.oneTime)
            {
               // only the thread that removes it fires it
               if (!items.remove(pi))
                  continue;
            }
            pi.fire();
         }
      }
   }
}
