/*
 * Implements LisaCoreHelper mostly by handing each call to a static facility: the environment's
 * class loader, the license GUI flag, the resource loader and the module manager singleton. No
 * state is kept, so the calls need no order. Only the CPU text does more work, by sampling a
 * process monitor and formatting two percentages through the resource bundle.
 */
package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.app.Module;
import com.obvelor.lisa.app.ModuleManager;
import com.obvelor.lisa.app.helpers.LisaCoreHelper;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.test.Environment;

import javax.swing.ImageIcon;

@SuppressWarnings("rawtypes")
public class LisaCoreHelperImpl implements LisaCoreHelper {
    
    public ClassLoader getClassLoader() {   return Environment.getClassLoader();   }

    public boolean isGUI() {    return LicenseHelper.isGUI();   }

    public ImageIcon loadIconNoDefault(String imgName, boolean fromResources) {
        return ResourceLoader.loadIconNoDefault(imgName, fromResources);
    }

    @SuppressWarnings("deprecation")
    public Module[] getModules() { return ModuleManager.getManager().getModules();  }

    public ModuleInfo[] getModuleInfos() {  return ModuleManager.getManager().getModuleInfos();   }

    /**
     * Returns the loader class itself, not an instance.
     */
    public Class<?> getResourceLoaderClass() { return ResourceLoader.class;    }
    
    /**
     * Returns a string for the CPU load of this JVM and of the whole machine.
     * @return the formatted CPU load text
     */
    public String getCPUInfo() {
        // A new monitor is made on every call, so no sample is shared between calls; it is
        // refreshed before its statistics are read.
        JavaProcessMonitor jpm = new JavaProcessMonitor();
        jpm.refresh();
        StatisticsData sd = jpm.getStatisticsData();
        // This JVM's CPU percentage fills the first argument slot and the machine-wide percentage
        // the second, both boxed as Integer for the Object array.
        String s = ModuleLegacy.resources.get(
                "com.obvelor.lisa.reporting.internal.helpers.UtilsHelperImpl.str.1",
                new Object[] { Integer.valueOf(sd.getThisJvmsCpuLoadPercent()), 
                        Integer.valueOf(sd.getOverallCpuLoadPercent()) });
        return s;
    }

}
