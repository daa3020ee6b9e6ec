/*
 * Reacts to monitor events about remote servers tracked per lab. On an alert-failed or no-pulse
 * event it first reports the server to the registry with the current time as its end time. It then
 * removes that server from the lab-to-server map and removes lab members whose names match the
 * server's service name. The constructor stores the caller's map and lab list, so these removals
 * change the caller's data directly. Events of any other kind are ignored once the object's type
 * has been checked.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitors remote server and removes them from the global server set
 */
class LabServerMonitor implements MonitorManager {
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.coordinator.LabServerMonitor");

    Map<String, Map<ServiceName, LisaServerObject>> labsToServers;
    List<Lab> labs;
    TestRegistryImpl tr;

    public LabServerMonitor(Object manageThis, List<Lab> labs, Object registryObj) {
        // Unchecked cast of the caller's map; the reference is stored rather than copied.
        this.labsToServers = (Map<String, Map<ServiceName, LisaServerObject>>) manageThis;
        this.labs = labs;
        tr = (TestRegistryImpl) registryObj;
    }

    @Override
	public void managerFailed() {
        //doesn't do anything
    }

    @Override
	public void monitorEvent(int event, MonitorInfo mi) {
        // Never reassigned, so the not-found warning ends with an empty string.
        String key = "";

        Object obj = mi.getObject();
        // The type check runs for every event, before the event kind is looked at.
        if (!(obj instanceof LisaServerObject)) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.LabServerMonitor.str.0", new String[]{obj.getClass().getName()}));
        }
        // 1: alert failed, 0: no pulse
        if (event == MonitorManager.OBJECT_ALERT_FAILED || event == MonitorManager.OBJECT_NO_PULSE) {

            logger.warn("Monitored object - alert failed or no pulse " + obj);

            // If the object matches none of the three server types, the bean is still sent with no
            // component type or URL set.
            ComponentBeanEx cb = new ComponentBeanEx();
            // A RemoteException here is only logged, so the removal below still runs.
            try {
                cb.setRegistryName(tr.getKeyName());
                if (obj instanceof CoordinatorServerClient) {
                    CoordinatorServerClient csClient = (CoordinatorServerClient) obj;
                    cb.setComponentType(ComponentTypeEnum.COORDINATOR.getDatabaseValue() + "");
                    cb.setComponentUrl(csClient.getServiceName().getFullURL());

                } else if (obj instanceof SimulatorServer) {
                    SimulatorServer simClient = (SimulatorServer) obj;
                    cb.setComponentType(ComponentTypeEnum.SIMULATOR.getDatabaseValue() + "");
                    cb.setComponentUrl(simClient.getServiceName().getFullURL());
                } else if (obj instanceof VirtualServiceEnvironment) {
                    VirtualServiceEnvironment vseClient = (VirtualServiceEnvironment) obj;
                    cb.setComponentType(ComponentTypeEnum.VSE.getDatabaseValue() + "");
                    cb.setComponentUrl(vseClient.getServiceName().getFullURL());
                }

                cb.setLastEndTime(DradisDateUtils.format(new Date()));
                tr.sendComponentToDradis(cb);

            } catch (RemoteException re) {
                logger.error("Error sending component to dradis: " + cb.getComponentName(), re);
            }

            try {
                boolean found = false;
                for (String lab : labsToServers.keySet()) {
                    Map<ServiceName, LisaServerObject> servers = labsToServers.get(lab);
                    // Removing through the iterator keeps the values collection consistent while
                    // it is being traversed.
                    Iterator<LisaServerObject> i = servers.values().iterator();
                    while (i.hasNext()) {
                        LisaServerObject lso = i.next();
                        if (lso.equals(obj)) {
                            found = true;
                            //removes from
                            //servers - map of lab -> set of serves
                            i.remove();
                            Lab labToSearch = LabUtils.getLab(lab, labs);
                            if (labToSearch != null) {
                                for (final LabMember member : labToSearch.getLabMembers()) {
                                    // Every member whose name matches the dead server's service
                                    // name is removed, not just the first.
                                    if (member.getName().equals(lso.getServiceName().getName())) {
                                        LabUtils.getLab(lab, labs).removeLabMember(member);
                                    }
                                }

                                logger.warn("Removed object from server list of lab " + lab + " : " + obj);
                            }
                            // Ends only the scan of this lab's servers; the outer loop goes on, so
                            // the same server is removed from every lab holding it.
                            break;
                        }
                    }
                } //end for

                // Only logs; no lab held an equal server object.
                if (!found) {
                    TestRegistryImpl.cat.warn(ModuleLegacy.resources.get("hashmon.badTRRemove", new String[0]) + ' ' + key);
                }
            } catch (Exception e) {
                // Any failure stops the remaining removals and is logged, never thrown back to the
                // monitor.
                logger.error("Unexpected failure trying to remove dead server. Ignoring. ", e);
            }
        }
    }
}
