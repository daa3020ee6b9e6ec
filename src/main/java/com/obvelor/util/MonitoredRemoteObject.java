/*
 * Joins the server-object type with Monitor alerting and adds no members.
 */
package com.obvelor.util;

import com.obvelor.lisa.net.LisaServerObject;

public interface MonitoredRemoteObject extends LisaServerObject, MonitoredObject
{
}
