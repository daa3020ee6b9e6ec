/*
 * Reacts to liveness events for workstations that ran tests. When a watched workstation fails its
 * alert check or misses a pulse, its component record is stamped with the current time as its end
 * time and sent on through the test registry. It is then removed from the shared map of monitored
 * workstations. The map and registry arrive as plain objects and are cast here, and the map must
 * be keyed by component name for removal to work.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watches workstations that processed test runs on our behalf.
 * If a workstation fails a liveness alert or a pulse it is considered
 * dead and removed from the set of monitored workstations.
 */

class LiveWorkstationMonitor implements MonitorManager {

    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.coordinator." + LiveWorkstationMonitor.class.getSimpleName());
    Map<String,LiveWorkstationMonitoredObject> monitoredObjects;
    TestRegistryImpl tr;
    
    /**
     * Throws ClassCastException at once if the arguments are not a map and a TestRegistryImpl; the
     * map is kept by reference, so removals here are seen by whoever created it.
     */
    public LiveWorkstationMonitor(final Object monitorThis, final Object tr) {
    	monitoredObjects = (Map<String,LiveWorkstationMonitoredObject>)monitorThis;
    	this.tr = (TestRegistryImpl)tr;
       
    }


	@Override
	public void managerFailed() {

	}

	@Override
	public void monitorEvent(int event, MonitorInfo mi) {
        // Any other object type is rejected with IllegalStateException; events other than alert
        // failure and no pulse are ignored.
        final Object o = mi.getObject();
        if(!(o instanceof LiveWorkstationMonitoredObject)){
            throw new IllegalStateException(
                    ModuleCore.resources.get("autogen.coordinator.LabServerMonitor.str.0", new String[] {o.getClass().getName()}));
        }
        final String key = ((LiveWorkstationMonitoredObject)o).getComponentBean().getComponentName();

        // alert failed or no pulse
        if((event == MonitorManager.OBJECT_ALERT_FAILED)||
           (event == MonitorManager.OBJECT_NO_PULSE)){

           logger.warn("Monitored object - alert failed or no pulse "+mi.getObject());
           ComponentBeanEx cb = ((LiveWorkstationMonitoredObject)o).getComponentBean();
           cb.setLastEndTime(DradisDateUtils.format(new Date()));
           tr.sendComponentToDradis(cb);
           try {
               // check to see if the objects match, but remove it using its componentname
               boolean found = false;
               // The scan confirms the object is still monitored before removing it by name;
               // breaking right after the removal keeps the loop from using the map's iterator
               // once the map has changed.
               for (Map.Entry<String, LiveWorkstationMonitoredObject> entry : monitoredObjects.entrySet()) {
                   LiveWorkstationMonitoredObject lwmo = entry.getValue();
                   if(lwmo.equals(o)) {
                       found = true;
                       monitoredObjects.remove(cb.getComponentName());
                       break;
                   }
               }

               if (!found) {
            		   TestRegistryImpl.cat.warn(ModuleLegacy.resources.get("hashmon.badTRRemove", new String[0])+" "+key);
               }
           } catch (Exception e) {
        	   logger.error("Unexpected failure trying to remove dead workstation. Ignoring. ", e);
           }
        }
	}

}
