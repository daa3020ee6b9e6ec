/*
 * Starts a VSE server from main, registers it in its constructor, keeps it attached to the
 * registry on each pulse, and detaches it in the shutdown hook. Unlike a real VSE, which deploys
 * virtual services and reports on them, nothing here ever adds to the services map, so this one
 * always reports no services. As a result, getServiceNames and getServices return empty
 * collections, getService throws IllegalArgumentException for every name, and serviceReset only
 * checks the permission and logs. getGroupTags holds at most the tag given with -g.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.Utilities;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the virtual service environment (VSE) server, which is not part of this tree.
 * It is a plain server on the suite's remoting (like SimulatorServerImpl): it registers with the
 * registry as a VSE (app id 8), answers status, reset and stop and the calls the service manager,
 * the workstation, the MAR info panel and the audit step make on a VSE (getName, getServiceNames,
 * getServices, getService, getGroupTags), and detaches from the registry when it stops. It runs
 * no virtual services of its own: it lists only the services it holds and the group tag it was
 * started with.
 */
public class VirtualServiceEnvironmentImpl extends LisaServerObjectImpl implements ServiceManagerSupport, PulseCallback, LisaServerObject {
    private static final Log cat = LogFactory.getLog(VirtualServiceEnvironmentImpl.class.getName());

    private static final int APP_ID_VSE = 8;
    private static final String APP_NAME_VSE = "Virtual Service Environment";

    private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", "the name of this virtual service environment");
    private static final CmdLineArgument LAB_NAME = new StringArgument('l', "labName", "lab-name", "the lab to join");
    private static final CmdLineArgument REGISTRY = new RegistryArgument();
    private static final CmdLineArgument GROUP_TAG = new StringArgument('g', "groupTag", "group-tag", "the group tag of this virtual service environment");

    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
        new CmdLineArgument.Help(), NAME, LAB_NAME, REGISTRY, GROUP_TAG
    });

    private final ServiceName name;
    private String labName = Lab.DEFAULT;
    private String groupTag;

    /** deploy name -> the virtual services this environment holds */
    private final Map<String, VirtualService> services = new ConcurrentHashMap<String, VirtualService>();

    public VirtualServiceEnvironmentImpl(ServiceName name) throws RemoteException {
        this.name = name;
        cat.info("Creating VSE: " + name);
        // the users of the requests, as the simulator server keeps them
        LisaSecurityManager.initializeUserCache(30 * 1000);
        // the registry connection is checked on every pulse
        Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.vse.pulseInterval"), 30));
        register();
    }

    public String getName() {
        return name.getFullURL();
    }

    @Override
    public ServiceName getServiceName() {
        return name;
    }

    @Override
    public ClientBase getClient() {
        return new VSEClient(name);
    }

    public Set<String> getServiceNames() {
        return new TreeSet<String>(services.keySet());
    }

    public Map<String, VirtualServiceCoordClient> getServices() {
        Map<String, VirtualServiceCoordClient> result = new TreeMap<String, VirtualServiceCoordClient>();
        for (String deployName : services.keySet()) {
            result.put(deployName, new VirtualServiceCoordClient(name, deployName));
        }
        return result;
    }

    /**
     * @throws IllegalArgumentException if this environment holds no service of that name
     */
    public VirtualService getService(String serviceName) {
        if (!services.containsKey(serviceName)) {
            throw new IllegalArgumentException("No virtual service " + serviceName + " in " + getName());
        }
        return new VirtualServiceCoordClient(name, serviceName);
    }

    /**
     * The tag this environment was started with and the group tags of its services.
     */
    public Set<String> getGroupTags() throws RemoteException {
        Set<String> tags = new TreeSet<String>();
        if (!StrUtil.isEmpty(groupTag)) {
            tags.add(groupTag);
        }
        for (VirtualService vs : services.values()) {
            String tag = vs.getGroupTag();
            if (!StrUtil.isEmpty(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    @Override
    public ServiceName getRegistry() throws RemoteException {
        TestRegistry testRegistry = Environment.getTestRegistry();
        return testRegistry == null ? null : testRegistry.getServiceName();
    }

    @Override
    public String serviceStatus() {
        checkActivity(ITKOActivity.MONITOR_VSE_SERVER);
        return status();
    }

    private String status() {
        return "VSE " + getName() + " (lab " + labName + "): " + services.size() + " virtual services " + getServiceNames()
                + ", group tags " + tagsOrNone() + ". " + Utilities.getJvmHeapInfo() + " " + Utilities.getCpuInfo();
    }

    private Set<String> tagsOrNone() {
        try {
            return getGroupTags();
        } catch (RemoteException e) {
            cat.warn("Couldn't read the group tags of the services", e);
            return new TreeSet<String>();
        }
    }

    /**
     * Resets the transaction counts of the services.
     */
    @Override
    public void serviceReset() throws RemoteException {
        checkActivity(ITKOActivity.RESET_VSE_SERVER);
        cat.info("Resetting VSE " + getName());
        for (VirtualService vs : services.values()) {
            vs.resetTransactionCounts();
        }
    }

    @Override
    public void serviceStop() {
        checkActivity(ITKOActivity.STOP_VSE_SERVER);
        TestRegistryImpl.sharedServiceStop();
    }

    private void checkActivity(ITKOActivity activity) {
        if (!LisaSecurityManager.canCurrentUserPerformActivity(activity, getName(), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(activity));
        }
    }

    /**
     * attach to the registry unless it already knows us
     */
    private void confirmOurConnection() throws Exception {
        TestRegistry myMgr = Environment.getTestRegistry();
        if (myMgr == null) {
            Environment.setTestRegistry(NetConstants.getRegistryUrl());
            myMgr = Environment.getTestRegistry();
        }
        if (myMgr != null && myMgr.getVirtualServiceEnvironment(name.getFullURL() + "@" + labName) == null) {
            cat.info("Attaching " + name.getFullURL() + " to Registry " + myMgr.getName());
            myMgr.putVirtualServiceEnvironment(labName, new VSEClient(name));
        }
    }

    @Override
    public void pulse() {
        cat.info(status());
        try {
            confirmOurConnection();
        } catch (Exception e) {
            cat.warn("Couldn't reach the registry " + NetConstants.getRegistryUrl() + "; trying again on the next pulse", e);
        }
    }

    private void shutdown() {
        cat.info("Stopping VSE " + getName());
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry != null) {
            try {
                testRegistry.removeVirtualServiceEnvironment(labName, name);
            } catch (RemoteException ex) {
                cat.error("couldn't remove ourselves from the registry " + ex.getMessage(), ex);
            }
        }
        try {
            deregister(true);
        } catch (Exception ex) {
            cat.error("Couldn't deregister " + getName() + ": " + ex.getMessage(), ex);
        }
    }

    public static void main(String[] args) {
        new Environment(APP_NAME_VSE, APP_ID_VSE, true);
        Environment.banner(APP_NAME_VSE);
        args = RemoteInitServerImpl.checkForRemoteInit(APP_ID_VSE, args);

        String vseName = VirtualServiceEnvironment.DEF_VSE_NAME;
        String myLabName = null;
        String myGroupTag = null;
        CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, false);
        if (!commandLineArgs.isAllOk()) {
            System.exit(255);
        }
        for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
            CmdLineArgument spec = arg.getArgument();
            if (NAME.equals(spec)) {
                vseName = TestExec.lookupLisaPropsValue(arg.getValueAsString());
            } else if (LAB_NAME.equals(spec)) {
                myLabName = TestExec.lookupLisaPropsValue(arg.getValueAsString());
            } else if (REGISTRY.equals(spec)) {
                NetConstants.setRegistryUrl(TestExec.lookupLisaPropsValue(arg.getValueAsString()));
            } else if (GROUP_TAG.equals(spec)) {
                myGroupTag = TestExec.lookupLisaPropsValue(arg.getValueAsString());
            } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                System.exit(0);
            }
        }

        try {
            ServiceName sn = new ServiceName(vseName, NetConstants.getDefaultPort(APP_ID_VSE));
            if (vseName.indexOf("://") < 0) {
                sn = new ServiceName(NetConstants.getDefaultProto(), NetConstants.getOurHostName(),
                        NetConstants.getDefaultPort(APP_ID_VSE), vseName);
            }
            NetConstants.setOurPrimaryName(sn);
            System.out.println("Starting VSE " + sn + " for registry " + NetConstants.getRegistryUrl());

            final VirtualServiceEnvironmentImpl vse = new VirtualServiceEnvironmentImpl(sn);
            if (!StrUtil.isEmpty(myLabName)) {
                vse.labName = myLabName;
            }
            vse.groupTag = myGroupTag;
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    vse.shutdown();
                }
            });

            Environment.setTestRegistry(NetConstants.getRegistryUrl());
            vse.confirmOurConnection();
            System.out.println("VSE " + sn.getFullURL() + " ready.");
        } catch (Exception ex) {
            cat.error("Couldn't start the VSE: " + ex.getMessage(), ex);
            System.out.println("Couldn't start the VSE: " + ex);
            System.exit(255);
        }
    }
}
