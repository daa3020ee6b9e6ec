/*
 * Watches the values of a shared map and, when the monitor reports an alert failure or a lost
 * pulse for an object, removes the first entry whose value equals that object, warning if none
 * matches; other events and manager failures are ignored.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.util.Iterator;
import java.util.Map;

public class HashMonitor implements MonitorManager {

    Map<?, ?> ht;

    public HashMonitor(Map manageThis) {
        ht = manageThis;
    }

    @Override
    public void monitorEvent(int event, MonitorInfo mi) {
        String key = "";

        // Only these two events trigger removal; the map is searched by value because the monitor
        // reports the object, not its key.
        if ((event == MonitorManager.OBJECT_ALERT_FAILED) || (event == MonitorManager.OBJECT_NO_PULSE)) {
            try {
                Iterator keys = ht.keySet().iterator();
                Object o = mi.getObject();
                boolean found = false;

                while (keys.hasNext()) {
                    key = (String) keys.next();
                    if (ht.get(key).equals(o)) {
                        // Removing through the map and breaking at once keeps the loop from
                        // touching the iterator again after the map has changed.
                        ht.remove(key);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Here key holds the last key inspected, or an empty string if the map was
                    // empty; any exception during the search is silently dropped.
                    TestRegistryImpl.cat.warn(ModuleLegacy.resources.get("hashmon.badTRRemove", new String[0]) + " " + key);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void managerFailed() {
    }

}
