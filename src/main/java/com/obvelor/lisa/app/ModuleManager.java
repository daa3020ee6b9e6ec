/*
 * Finds the module descriptors in the extension metadata, sorts them by their declared
 * dependencies, and creates one instance of each descriptor's annotated class. getModuleInfos
 * orders the descriptors by passing ModuleInfoWrapper adapters through GraphUtils.addBeforeAfter.
 * getModules reuses that order to load each class by reflection. Both results are cached in fields
 * of the single shared manager. Both accessors synchronize on that manager, so each discovery runs
 * once and later calls return array copies of the cached lists.
 */
package com.obvelor.lisa.app;

import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.util.Dependencies;
import com.obvelor.util.GraphUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class manages the discovery of the various Modules that are available for use within DevTest Workstation.
 */
public final class ModuleManager {
    /**
     * Created on the first getManager call. That method is a static synchronized method, so two
     * threads cannot create two managers.
     */
    private static ModuleManager manager;
    /**
     * Stays null until the first getModuleInfos call. After that it holds every discovered
     * descriptor, with those in dependency order first.
     */
    private List<ModuleInfo> moduleInfos;
    /**
     * Stays null until the first getModules call. A class that fails to load or instantiate is
     * simply absent from it.
     */
    private List<Module> modules;
    
    private ModuleManager() {
        // empty
    }
    
    /**
     * Get the one and only ModuleManager.
     */
    public static synchronized ModuleManager getManager() {
        if (manager == null) {
            manager = new ModuleManager();
        }
        
        return manager;
    }
    
    /**
     * Get the ModuleInfos that were discovered.
     */
    public synchronized ModuleInfo[] getModuleInfos() {
        if (moduleInfos == null) {
            discoverInfos();
        }
        
        // Returns a new array, so callers cannot change the cached list through the result.
        return moduleInfos.toArray(new ModuleInfo[moduleInfos.size()]);
    }
    
    /**
     * Get the Modules that are discovered.
     */
    public synchronized Module[] getModules() {
        if (modules == null) {
            discover();
        }
        
        return modules.toArray(new Module[modules.size()]);
    }
    
    private void discoverInfos() {
        // A separate copy of the discovered descriptors is kept in discovery order, so the
        // fallback pass below can find any descriptor the ordering step dropped.
        List<ModuleInfo> infos = new ArrayList<ModuleInfo>(ExtensionMetaData.getExtensionMetaData().getInfosForType(ModuleInfo.class));
        moduleInfos = new LinkedList<ModuleInfo>();
        
        LinkedList<ModuleInfoWrapper> infoWrappers = new LinkedList<ModuleInfoWrapper>();
        for (ModuleInfo info : infos) {
            try {
                // An IllegalStateException from the ordering step is reported as a circular
                // dependency, and that descriptor is left out of the ordered list for now.
                GraphUtils.addBeforeAfter(infoWrappers, new ModuleInfoWrapper(info));
            } catch (IllegalStateException e) {
                System.out.println("Unable to add [" + info.getKey() + "] because it would have caused a circular dependency");
            }
        }
        
        for (ModuleInfoWrapper infoWrapper : infoWrappers) {
            moduleInfos.add(infoWrapper.getInfo());
        }
        
        // Appends each descriptor the ordering step rejected, in discovery order, after all the
        // ordered ones. For example, if A and B depend on each other and B is rejected, the result
        // is A followed by B. Every discovered descriptor therefore ends up in the list, with its
        // dependencies possibly unmet.
        for (ModuleInfo info : infos) {
            if (!moduleInfos.contains(info)) {
                System.out.println("Had to fall back and add " + info.getKey() + " manually due to circular dependency");
                moduleInfos.add(info);
            }
        }
        
        // An empty result only prints a warning. The empty list is still cached, so later calls do
        // not retry discovery.
        if (moduleInfos.size() == 0) {
            System.out.println("We were unable to discover any Modules. This will likely cause major issues with DevTest Workstation.");
        }
    }
    
    private void discover() {
        modules = new LinkedList<Module>();
        Class<? extends Module> type = null;
        
        List<String> moduleClassNames = new ArrayList<String>();
        // discover runs inside the synchronized getModules. The nested synchronized call re-enters
        // the same lock, and it runs info discovery first if needed, so the modules are created in
        // dependency order.
        for (ModuleInfo info : getModuleInfos()) {
            moduleClassNames.add(info.getAnnotatedClass());
        }
        
        String[] modulesClassNames = moduleClassNames.toArray(new String[moduleClassNames.size()]);
        for (String modulesClassName : modulesClassNames) {
            try {
                // Passing true runs the class's static initializers when it is loaded, using the
                // class loader from Dependencies.
                type = cast(Class.forName(modulesClassName, true, Dependencies.getClassLoader()));
                // The class needs an accessible no-argument constructor. Only these three checked
                // reflection exceptions are caught, logged and skipped.
                modules.add(type.newInstance());
            } catch (ClassNotFoundException cnfe) {
                System.err.println("Unable to load module class for [" + modulesClassName + "] " + cnfe);
                cnfe.printStackTrace();
            } catch (InstantiationException ie) {
                System.err.println("Unable to load module class for [" + modulesClassName + "] " + ie);
                ie.printStackTrace();
            } catch (IllegalAccessException iae) {
                System.err.println("Unable to load module class for [" + modulesClassName + "] " + iae);
                iae.printStackTrace();
            }
        }
    }
    
    /**
     * The cast is unchecked. The loaded class is never tested here to confirm it is a Module.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Module> cast(Class<?> theClass) {
        return (Class<? extends Module>) theClass;
    }
    
    /**
     * Adapts a ModuleInfo for GraphUtils ordering: its order name is the module key, and it must
     * come after every module key listed in depends.
     */
    private static class ModuleInfoWrapper implements GraphUtils.BeforeAfter {
        private ModuleInfo info;
        private final Set<String> after;

        ModuleInfoWrapper(ModuleInfo info) {
            this.info = info;
            // The depends array is turned into a set, so a key listed twice counts once.
            this.after = new HashSet<String>(Arrays.asList(info.getDepends()));
        }

        public ModuleInfo getInfo() {
            return info;
        }

        public String getOrderName() {
            return info.getKey();
        }

        public Set<String> getOrderThisAfter() {
            return after;
        }

        public Set<String> getOrderThisBefore() {
            // Returns null rather than an empty set, so the wrapper declares no before
            // constraints.
            return null;
        }
    }
}
