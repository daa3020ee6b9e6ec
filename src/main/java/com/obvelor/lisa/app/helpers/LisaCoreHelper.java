package com.obvelor.lisa.app.helpers;

import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.app.Module;

import javax.swing.ImageIcon;

/**
 * The services of the core that the other modules use.
 */
public interface LisaCoreHelper extends ModuleHelper {

    ClassLoader getClassLoader();

    boolean isGUI();

    ImageIcon loadIconNoDefault(String imgName, boolean fromResources);

    Module[] getModules();

    ModuleInfo[] getModuleInfos();

    Class<?> getResourceLoaderClass();

    /** @return a text giving the CPU load of this JVM and of the machine */
    String getCPUInfo();
}
