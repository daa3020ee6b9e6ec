/*
 * Reports a workstation alive while its component record shows an update within the last two
 * minutes; setComponentBean must be called before the monitor checks it.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.MonitoredObject;

import java.util.Calendar;
import java.util.Date;

public class LiveWorkstationMonitoredObject implements MonitoredObject {
    
    ComponentBeanEx cb=null;

	@Override
	public boolean monitorAlert() throws Exception {
		
        // For example, at 10:05 the cutoff is 10:03, so a last update at 10:02:30 fails the check
        // while one at exactly 10:03 passes.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -2);
        Date date = DradisDateUtils.parse(cb.getLastUpdateTime());
        Calendar last_update_time = Calendar.getInstance();
        last_update_time.setTime(date);
        if(time.after(last_update_time)) {
            return false;
        }		

        return true;
	}
	
	public ComponentBeanEx getComponentBean() {
		return cb;
	}
	
	public void setComponentBean(ComponentBeanEx cb) {
		this.cb = cb;
	}
}
