/*
 * Receives Monitor events: Monitor reports OBJECT_NO_PULSE when an alert is not acknowledged and
 * OBJECT_ALERT_FAILED when the alert throws.
 */
package com.obvelor.util;

public interface MonitorManager
{
   // event codes:
   public static final int OBJECT_NO_PULSE = 0;
   public static final int OBJECT_ALERT_FAILED = 1;
   public static final int THREAD_KILLED = 2;
   public static final int THREAD_KILL_EXCEPTION = 3;

   public void monitorEvent(int event, MonitorInfo mi);
   public void managerFailed();
}
