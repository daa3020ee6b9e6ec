/*
 * Called by Monitor when the object is overdue, and returning true keeps it watched.
 */
package com.obvelor.util;

public interface MonitoredObject
{
   public boolean monitorAlert() throws Exception;
}
