package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static entry point that routes lab operations to the provider factory chosen by prefix; it
 * cannot be instantiated.
 */
public class LisaCloudBroker {

    protected static Log cat = LogFactory.getLog(LisaCloudBroker.class);

    private static String factoriesKey = "lisa.dcm.lab.factories";

    /**
     * Keyed by each factory's prefix, so two factories with the same prefix leave only the last
     * one loaded.
     */
    protected static ConcurrentHashMap<String, ILisaCloudSupportFactory> factories =
            new ConcurrentHashMap<String, ILisaCloudSupportFactory>();

    private static boolean isInitialized = false;

    /**
     * Makes sure the missing licence error is logged once rather than on every call.
     */
    private static boolean checked = false;

    // load the factory classes listed in the configuration
    static {
        String factoryClassesString = Environment.lisaProps.getProperty(factoriesKey, "");
        // Factories load only when DCM is licensed, so without a licence the map stays empty and
        // the cloud reads as disabled.
        if (!StrUtil.isEmpty(factoryClassesString) && FeatureMatrix.hasDCM()) {
            String[] list = factoryClassesString.split(";");
            // Entries are separated by semicolons; blank entries are skipped and surrounding
            // spaces are trimmed.
            for (String className : list) {
                if (!StrUtil.isEmpty(className)) {
                    try {
                        Class<?> c = Class.forName(className.trim());
                        Object o = c.newInstance();
                        // Classes that load but do not implement the factory interface are dropped
                        // without any log entry.
                        if (o instanceof ILisaCloudSupportFactory) {
                            factories.put((((ILisaCloudSupportFactory) o).getPrefixKey()),
                                    (ILisaCloudSupportFactory) o);
                        }
                    } catch (Exception e) {
                        cat.error("An error happened trying to load factory for '" + className + "' " + e.getMessage(), e);
                    }
                }
            }
            cat.debug(String.format(ModuleCore.resources.get(
                    "autogen.dcm.integration.LisaCloudBroker.str.0"), factories.size()));
        }
        checked = false;
    }

    /**
     * True only when DCM is licensed and at least one factory is registered.
     */
    public static boolean isCloudEnabled() {
        boolean hasDCM = FeatureMatrix.hasDCM();
        String errorMsg = "YOU ARE NOT LICENSED FOR DCM .  Please purchase a DCM license.";
        // The checked flag is not synchronised, so concurrent first calls may log the error more
        // than once.
        if (!hasDCM && !checked) {
            checked = true;
            cat.error(errorMsg);
        }
        return factories.size() > 0 && hasDCM;
    }

    private LisaCloudBroker() {}

    /**
     * @param memberRoleFilter role used to filter the labs
     * @return labs of all registered providers, empty if the cloud is not enabled
     */
    public static Collection<Lab> getLabs(String memberRoleFilter) throws LabException {

        ArrayList<Lab> labs = new ArrayList<Lab>();

        if (!isCloudEnabled()) {
            return labs;
        }
        for (ILisaCloudSupportFactory support : factories.values()) {
            labs.addAll(support.getCloudSupportInstance().getLabs(memberRoleFilter));
        }

        return labs;
    }

    /**
     * Get instance of a cloud Support interface with matching supplied prefix.
     * 
     * @param providerKey
     * @throws LabException 
     */
    public static ILisaCloudSupport getCloudSupportInstance(String providerKey) throws LabException {

        ILisaCloudSupportFactory factory = null;

        // Unknown keys fail with a LabException; a null key makes the map throw.
        if (factories.containsKey(providerKey)) {
            factory = factories.get(providerKey);
        }

        if (factory == null) {
            cat.error("No factory registered for provider key.  Please check configuration.");
            throw new LabException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.1"));
        }

        return factory.getCloudSupportInstance();
    }

    /**
     * @param providerKey
     * @throws LabException 
     */
    private static ILisaCloudSupportFactory getFactory(String providerKey) throws LabException {
        if (factories.containsKey(providerKey)) {
            return factories.get(providerKey);
        }

        cat.error("No factory registered for provider key.  Please check configuration.");
        throw new LabException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.1"));
    }

    /**
     * start a runnable lab
     * 
     * @param labKey
     * @param newLabName name of the new lab
     * @param sem
     * 
     * @throws LabException 
     */
    public static Lab startRunnableLab(LabKey labKey, String newLabName, Semaphore sem) throws LabException {

        // Both checks come before any provider lookup, so bad input fails with
        // IllegalArgumentException rather than LabException.
        if (labKey == null || StrUtil.isEmpty(newLabName)) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.2"));
        }

        // The template is fetched through the lab key's provider, then the same provider launches
        // the copy.
        Lab lab = getLabTemplate(labKey);

        ILisaCloudSupportFactory factory = getFactory(labKey.getProviderPrefix());

        ILisaCloudSupport instance = factory.getCloudSupportInstance();

        Lab launchedLab = instance.launchLab(lab, newLabName, sem);

        return launchedLab;

    }

    /**
     * @param labKey
     * @throws LabException 
     * @throws RemoteException 
     */
    public static void killLab(LabKey labKey) throws LabException, RemoteException {

        if (labKey == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.3"));
        }

        ILisaCloudSupportFactory factory = getFactory(labKey.getProviderPrefix());

        ILisaCloudSupport instance = factory.getCloudSupportInstance();

        instance.killLab(labKey);

    }

    /**
     * @param labKey
     * @throws LabException 
     */
    public static Lab getLabTemplate(LabKey labKey) throws LabException {
        if (labKey == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.4"));
        }

        ILisaCloudSupportFactory factory = getFactory(labKey.getProviderPrefix());

        ILisaCloudSupport instance = factory.getCloudSupportInstance();

        Lab lab = instance.getLabTemplate(labKey);

        return lab;

    }

    /**
     * Spin up a fullfit 
     * 
     * @param csName name of the coordinator server
     * @param newLabName name of the new lab
     * @throws LabException
     */
    public static List<CoordinatorServer> launchFullTestStagingLab(String csName,
            String newLabName) throws LabException {
        // get the cloud support instance based on server prefix
        String providerKey = csName.split(":")[0];
        ILisaCloudSupportFactory factory = getFactory(providerKey);
        ILisaCloudSupport instance = factory.getCloudSupportInstance();
        return instance.launchFullTestStagingLab(csName, newLabName);
    }

    /**
     * check to see if the server name sits in a lab
     * 
     * @param serverName
     */
    public static boolean isServerInALab(String serverName) {
        if (StrUtil.isEmpty(serverName)) {
            return false;
        }
        for (String factKey : factories.keySet()) {
            if (serverName.startsWith(factKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param fqLabName name of lab
     * @param stgUniqueId unique id of the staging environment
     * @throws LabException
     */
    public static void bringDownMyLabs(String fqLabName, String stgUniqueId) throws LabException {
        // Empty arguments are logged and ignored rather than thrown, so callers get no failure
        // signal.
        if (StrUtil.isEmpty(fqLabName) || StrUtil.isEmpty(stgUniqueId)) {
            cat.error("Trying to down labs with a null staging unique id or no lab name supplied");
            return;
        }
        // Every provider is asked, because the owning provider is not known from the arguments.
        for (ILisaCloudSupportFactory fact : factories.values()) {
            ILisaCloudSupport instance = fact.getCloudSupportInstance();
            instance.bringDownMyLabs(fqLabName, stgUniqueId);
        }
    }

    /**
     * @param uniqueId Id of the staging environment
     * @param dcmLabName Name of lab to which to add sims
     * @param appSimulator Id of Simulator
     * @param simsToMake Number of Sims to make
     * @param capPerSim Capacity of each sim
     * @param lab template of a lab where sims are going to be added
     * @param coordinatorServerName Name of the coordinator server
     * @throws LabException if any count is below 1, the unique id or server name is empty or the lab is null
     */
    public static void expandLab(String uniqueId, String dcmLabName, int appSimulator, int simsToMake, int capPerSim,
            Lab lab, String coordinatorServerName) throws LabException {

        // check permission
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_EXPAND_LABS)) {
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_EXPAND_LABS));
        }

        if (StrUtil.isEmpty(uniqueId) || appSimulator < 1 || simsToMake < 1 || capPerSim < 1 || lab == null
                || StrUtil.isEmpty(coordinatorServerName)) {
            LabException e = new LabException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.7"));
            cat.error("Attempt to expand lab with bad arguments.", e);
            throw e;
        }

        String prefix;

        // A lab prefix of "LISA" means no cloud provider, so the prefix is taken from the lab
        // name, for example "ec2" from "ec2" + separator + "lab1".
        if (!lab.getProviderPrefix().equals("LISA")) {
            // we prefer the provider prefix from the lab
            prefix = lab.getProviderPrefix();

        } else {
            // otherwise, derive it from the dcm lab name or throw an exception if there is none
            if (StrUtil.isEmpty(dcmLabName)) {
                throw new LabException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.8"));
            }
            prefix = getPrefixFromLabName(dcmLabName);

        }

        // Only empty results are caught here; a "LISA" result goes on and fails in the factory
        // lookup if no factory uses that key.
        if (StrUtil.isEmpty(prefix)) {
            throw new LabException(ModuleCore.resources.get("autogen.dcm.integration.LisaCloudBroker.str.9",
                    dcmLabName));
        }
        // locate the correct instance of cloud support based on prefix
        ILisaCloudSupport instance = getCloudSupportInstance(prefix);

        // delegate to the actual cloud support instance
        instance.expandLab(uniqueId, removePrefixFromLabName(dcmLabName), appSimulator, simsToMake, capPerSim, lab,
                coordinatorServerName);

    }

    /**
     * @param dcmLabName
     * @return the lab name without its provider prefix
     */
    private static String removePrefixFromLabName(String dcmLabName) {
        if (StrUtil.isEmpty(dcmLabName)) {
            return "";
        }
        String[] parts = dcmLabName.split(LabUtils.LAB_KEY_SEP);
        if (parts.length == 2) {
            return parts[1];
        }
        return dcmLabName;
    }

    /**
     * @param dcmLabName
     * @return the provider prefix of the lab name, "LISA" if it has none
     */
    private static String getPrefixFromLabName(String dcmLabName) {

        if (StrUtil.isEmpty(dcmLabName)) {
            return "LISA";
        }
        String[] parts = dcmLabName.split(LabUtils.LAB_KEY_SEP);
        if (parts.length == 2) {
            return (parts[0]);
        }
        return "LISA";
    }

}
