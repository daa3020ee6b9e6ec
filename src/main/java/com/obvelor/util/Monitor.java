package com.obvelor.util;

import com.obvelor.lisa.core.ModuleCore;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watches registered objects and alerts them when they stop pulsing within their pulse time.
 */
public class Monitor extends Thread
{
   private static final Log log = LogFactory.getLog(Monitor.class.getName());
   private Thread mt=null;
   private final ArrayList<MonitorInfo> objects;
   private final MonitorManager mm;
   /**
    * Sleep interval of the watcher thread, the smallest pulse time or timeout ever registered; it
    * never grows when entries are removed.
    */
   private final AtomicLong minTSTime = new AtomicLong( Long.MAX_VALUE);
   /**
    * Only used to number watcher thread names.
    */
   private final AtomicInteger counter = new AtomicInteger(0);

   public Monitor()
   {
      this(null, 64);
   }

   public Monitor(MonitorManager mm, int expectedObjects)
   {
      this.mm = mm;
      objects = new ArrayList<MonitorInfo>(expectedObjects);
   }

   /**
    * The daemon watcher thread is started on first registration; synchronized so two registrations
    * cannot start two threads.
    */
   private synchronized void makeSureMonitorIsUp()
   {
      if (mt == null)
      {
         mt = new Thread(this);
         mt.setName(ModuleCore.resources.get("autogen.util.Monitor.str.0", new Object[]{Integer.valueOf(counter.incrementAndGet())}));
         mt.setDaemon(true);
         mt.start();
      }
   }

   /**
    * Add the object to the monitor system.  It will now be watched.
    * The thread argument is ignored.
    *
    * @see #timeOutObject
    * @param o the Monitored to watch
    * @param pulseTime the time (in milliseconds) between pulses
    * @return the internal object wrapper for this monitored object
    */
    public MonitorInfo monitorObject(MonitoredObject o, long pulseTime, Thread thread2Kill)
    {
      return monitorObject(o, pulseTime);
    }

   /**
    * Add the object to the monitor system.  It will now be watched.
    * This does not take a thread to kill.  It is recommended you extend
    * the thread delegate for the object loop via MonitoredObject
    * or timeOutObject().
    *
    * @see #timeOutObject
    * @param o the Monitored to watch
    * @param pulseTime the time (in milliseconds) between pulses
    * @return the internal object wrapper for this monitored object
    */
   public MonitorInfo monitorObject(MonitoredObject o, long pulseTime)
   {
      // The entry pulses when created, so its first alert comes no sooner than pulseTime later.
      MonitorInfo mi = new MonitorInfo(this, o, pulseTime, (Thread)null);
      runCommand(addCmd, mi, false);
      minTSTime.set(Math.min(pulseTime, minTSTime.get()));
      makeSureMonitorIsUp();
      return mi;
   }

    /**
     * Add the object to the monitor system.  It will now be watched
     * and removed once it times out.
     *
     * @param o the object to watch
     * @param timeOut the time (in milliseconds) after which the object times out
     * @return the internal object wrapper for this monitored object
     */
   public MonitorInfo timeOutObject(Object o, long timeOut)
   {
      MonitorInfo mi = new MonitorInfo(this, o, timeOut);
      runCommand(addCmd, mi, false);
      minTSTime.set(Math.min(timeOut, minTSTime.get()));
      makeSureMonitorIsUp();
      return mi;
   }

   public void unMonitorObject(Object o)
   {
      ArrayList<MonitorInfo> alertList = new ArrayList<MonitorInfo>();

      // find our monitored object
      synchronized (objects)
      {
         for (MonitorInfo mi: objects)
         {
            // Every entry whose object equals o is collected under the lock and removed
            // afterwards, so the list is not changed while it is being iterated.
            if (mi.o.equals(o))
            {
               alertList.add(mi);
            }
         }
      }

      // remove it
      for (MonitorInfo mi: alertList)
      {
         unMonitorObject(mi);
         if (log.isDebugEnabled()) log.debug("Removed monitored object "+mi.o);
      }
   }

   public void unMonitorObject(MonitorInfo mi)
   {
      runCommand(removeCmd, mi, true);
   }

   public void run()
   {
      boolean sleep = true;

      while(true)
      {
         try
         {
            // After an interrupt or a runtime exception the next scan runs at once without
            // sleeping.
            if (sleep) Thread.sleep(minTSTime.get());
            sleep = true;
            ArrayList<MonitorInfo> alertList = new ArrayList<MonitorInfo>();
            long thisTime = System.currentTimeMillis();
            synchronized (objects)
            {
               for (MonitorInfo mi: objects)
               {
                  // An entry is due once more than pulseTime ms have passed since its last pulse,
                  // e.g. stamp 1000 with pulse 500 is due from 1501.
                  if (mi.getTimeStamp()+mi.getPulseTime() < thisTime)
                  {
                     alertList.add(mi);
                  }
               }

            }
            // Each alert runs through runCommand with mustExistToRun, so an entry removed since
            // the scan is skipped. Alerts run holding the objects lock.
            for (MonitorInfo mi: alertList)
            {
               runCommand(alertCmd, mi, true);
            }
         }
         catch(InterruptedException e)
         {
            // interrupted: scan again right away without sleeping
            sleep=false;
         }
         catch (RuntimeException ex)
         {
            if (log.isInfoEnabled()) log.info("Caught runtime exception but we'll keep monitoring anyway ",ex);
            sleep=false;
         }
      }
   }
   private final MICommand removeCmd= new MICommand()
   {
      public void execute(MonitorInfo mi)
      {
         objects.remove(mi);
      }
   };

   private final MICommand addCmd = new MICommand()
   {
      public void execute(MonitorInfo mi)
      {
         objects.add(mi);
      }
   };

   private final MICommand alertCmd = new MICommand()
   {
      public void execute(MonitorInfo mi)
      {
         // A true result from monitorAlert keeps the entry, but without a pulse it stays due and
         // is alerted again on every scan. Objects from timeOutObject never count as ok and are
         // dropped at their first alert.
         boolean ok = false;
         try
         {
            if (mi.o instanceof MonitoredObject)
            {
               MonitoredObject mo = (MonitoredObject)mi.getObject();
               ok = mo.monitorAlert();
            }

            if (ok)
            {
               return;
            }

            if (mm != null)
            {
               mm.monitorEvent(MonitorManager.OBJECT_NO_PULSE, mi);
            }

            // remove from Monitor
            mi.markForDeath();

         }
         catch(Exception ex)
         {
            log.warn("Calling monitorAlert() threw eception", ex);
            // The manager is told the alert failed, and the finally block still removes the entry.
            if (mm != null)
               mm.monitorEvent(MonitorManager.OBJECT_ALERT_FAILED, mi);
         }
         finally
         {
            // unmonitor us if we're no longer getting pulses
            if (!ok) {
               // Runs under the lock runCommand already holds, so the entry is removed directly.
               removeCmd.execute(mi);
            }
         }
      }
   };

   private interface MICommand
   {
      void execute(MonitorInfo mi);
   }

   /**
    * All list changes and alerts go through here under the objects lock.
    */
   private void runCommand(MICommand cmd, MonitorInfo mi, boolean mustExistToRun)
   {
      synchronized(objects)
      {
         // if x must exist in the list to run, then bail if we can't find it
         if (mustExistToRun && !objects.contains(mi)) return;
         cmd.execute(mi);
      }
   }
}
