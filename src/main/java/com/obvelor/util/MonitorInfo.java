/*
 * Holds what a Monitor tracks for one watched object: the object, its allowed interval and when it
 * last pulsed. The Monitor treats the entry as overdue once timestamp plus pulseTime falls before
 * the current time.
 */
package com.obvelor.util;

public class MonitorInfo
{
   Monitor mon;
   Object o;
   boolean destroyThread;
   Thread t;
   long timestamp;
   long pulseTime;
   boolean markForDeath=false;

   public MonitorInfo(Monitor mon, MonitoredObject o, long pulseTime, Thread t)
   {
      this.mon = mon;
      this.o = o;
      this.pulseTime = pulseTime;
      this.t = t;

      // Pulsing here starts the interval at creation rather than at time zero.
      pulse();
   }

   public MonitorInfo(Monitor mon, Object o, long timeOut)
   {
      this.mon = mon;
      this.o = o;
      this.pulseTime = timeOut;

      pulse();
   }

   public Object getObject()
   {
      return o;
   }

   public long getTimeStamp()
   {
      return timestamp;
   }

   public long getPulseTime()
   {
      return pulseTime;
   }

   public void pulse()
   {
      timestamp = System.currentTimeMillis();
   }

   public Thread getThread()
   {
      return t;
   }

   public boolean getMarkedForDeath()
   {
      return markForDeath;
   }

   public void markForDeath()
   {
      this.markForDeath = true;
   }
}
