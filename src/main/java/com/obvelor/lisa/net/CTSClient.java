/*
 * Client-side stub for the Continuous Validation Service: every method forwards its call by name
 * through invokeMethod and casts the reply to the declared return type. It passes the parameter
 * types as class-name strings, in the same order as the Serializable argument array. Deploy,
 * redeploy and the four monitor-control calls hand the raw reply to throwIllegalArgumentException
 * or throwScheduleException before going on. The service name given to the constructor is the
 * target of all calls, and no other state is held.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.CVSMonitorInfo;
import com.obvelor.lisa.coordinator.ContinuousValidationService;
import com.obvelor.lisa.coordinator.ScheduleEvent;
import com.obvelor.lisa.coordinator.ScheduleException;
import com.obvelor.lisa.coordinator.ScheduleRunningEvent;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.model.mar.ModelArchive;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * A client-side stub for the Continuous Validation Service.
 */
public class CTSClient
        extends ClientBase
        implements ContinuousValidationService {
    /**
     * Fixed serialization id for this stub; changing it makes older serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    public CTSClient(ServiceName serviceName)
            throws RemoteException {
        super.setServiceName(serviceName);
    }

    public String[] getAllServiceNames()
            throws RemoteException
    {
        return (String[])invokeMethod("getAllServiceNames");
    }

    public List<ScheduleEvent> getEvents(String serviceName)
            throws RemoteException
    {
        // The cast to a raw List does not check element types, so a wrong element would only fail
        // where it is used as a ScheduleEvent.
        return (List)invokeMethod("getEvents", new String[] {String.class.getName()}, new Serializable[] {serviceName});
    }

    public Map<String, List<CVSMonitorInfo>> getAllMonitors()
            throws RemoteException
    {
        return (Map<String,List<CVSMonitorInfo>>)invokeMethod("getAllMonitors");
    }

    public void deployMonitor(ModelArchive archive)
            throws IllegalArgumentException, RemoteException
    {
        // The method returns void, but the reply is still kept so that
        // throwIllegalArgumentException can examine it.
        Object o = invokeMethod("deployMonitor",
                new String[] { ModelArchive.class.getName() },
                new Serializable[] {archive});
        throwIllegalArgumentException(o);
    }

    public void redeployMonitor(ModelArchive archive)
            throws IllegalArgumentException, RemoteException
    {
        // Same reply handling as deployMonitor, with redeployMonitor as the remote method name.
        Object o = invokeMethod("redeployMonitor",
                new String[] { ModelArchive.class.getName() },
                new Serializable[] {archive});
        throwIllegalArgumentException(o);
    }

    public CVSMonitorInfo getMonitorInfo(String serviceName, String monitorName)
            throws RemoteException
    {
        // Service name first, monitor name second; both type entries are String, and the order
        // must match the remote signature.
        return (CVSMonitorInfo)invokeMethod("getMonitorInfo",
                new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] {serviceName, monitorName});
    }

    public boolean pauseMonitor(String serviceName, String monitorName)
    throws ScheduleException, RemoteException {
        // After throwScheduleException has seen the reply, the cast and unboxing need it to be a
        // non-null Boolean, or a ClassCastException or NullPointerException follows.
        Object o = invokeMethod("pauseMonitor",
                new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] {serviceName, monitorName});
        throwScheduleException(o);
        return (Boolean)o;
    }

    public boolean resumeMonitor(String serviceName, String monitorName)
            throws ScheduleException, RemoteException
    {
        // Same check-then-cast pattern as pauseMonitor.
        Object o = invokeMethod("resumeMonitor",
                new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] {serviceName, monitorName});
        throwScheduleException(o);
        return (Boolean)o;
    }

    public boolean runMonitorNow(String serviceName, String monitorName)
            throws ScheduleException, RemoteException
    {
        // Same check-then-cast pattern as pauseMonitor.
        Object o = invokeMethod("runMonitorNow",
                new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] {serviceName, monitorName});
        throwScheduleException(o);
        return (Boolean)o;
    }

    public boolean deleteMonitor(String serviceName, String monitorName)
            throws ScheduleException, RemoteException
    {
        // Same check-then-cast pattern as pauseMonitor, so the reply must again be a non-null
        // Boolean.
        Object o = invokeMethod("deleteMonitor",
                new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] {serviceName, monitorName});
        throwScheduleException(o);
        return (Boolean)o;
    }

    public List<ScheduleEvent> getMonitorEvents(String serviceName, String monitorName)
            throws RemoteException
    {
        // As with getEvents, the raw List cast leaves the element types unchecked.
        return (List)invokeMethod("getMonitorEvents",
                new String[] { String.class.getName(), String.class.getName() },
                new Serializable[] {serviceName, monitorName});
    }

    public Map<String, Map<String, String>> getActionMessageMap()
            throws RemoteException
    {
        // The raw Map is taken as a map of String-keyed inner maps; neither level is checked here.
        return (Map)invokeMethod("getActionMessageMap");
    }

    public List<ScheduleRunningEvent> getRunningEvents()
            throws RemoteException
    {
        return (List)invokeMethod("getRunningEvents");
    }

    public List<CVSMonitorInfo> getMonitors(String serviceName)
            throws RemoteException
    {
        // Sends one String argument, the service name, and casts the reply to a raw List of
        // monitor infos.
        return (List)invokeMethod("getMonitors", new String[] {String.class.getName()}, new Serializable[] {serviceName});
    }
}
