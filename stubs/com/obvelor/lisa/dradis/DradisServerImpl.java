/*
 * Runs a dashboard server from main: it reads -n and -m, registers under the resulting service
 * name, then blocks the main thread until stopped, while registries call the receive methods.
 * Unlike a real dashboard, which keeps what registries forward, this one only adds each bean to an
 * in-memory list and logs it. The lists are never trimmed, so they grow until serviceReset clears
 * them, and serviceStatus reports only their sizes.
 */
package com.obvelor.lisa.dradis;

import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.RegistryArgument;
import com.obvelor.lisa.coordinator.ServiceManagerSupport;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistryImpl;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.StringArgument;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the Enterprise Dashboard server, which is not part of this tree. It is a plain
 * server on the suite's remoting (app id 15) under the service name a registry is given in
 * lisa.enterprisedashboard.url, and takes what registries forward to a dashboard (component
 * metadata, events, metrics and access events): it keeps the beans it receives in memory, logs
 * each one, and answers status, reset (forgets them) and stop. It stores nothing in a database
 * and serves no dashboard pages.
 */
public class DradisServerImpl extends LisaServerObjectImpl implements ServiceManagerSupport, LisaServerObject {
    private static final Log cat = LogFactory.getLog(DradisServerImpl.class.getName());

    private static final int APP_ID_DASHBOARD = 15;
    private static final String APP_NAME_DASHBOARD = "Enterprise Dashboard";

    private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", "the name of this dashboard");
    private static final CmdLineArgument REGISTRY = new RegistryArgument();

    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
        new CmdLineArgument.Help(), NAME, REGISTRY
    });

    private final ServiceName name;

    private final List<ComponentBeanEx> components = new ArrayList<ComponentBeanEx>();
    private final List<RegistryEventsBean> events = new ArrayList<RegistryEventsBean>();
    private final List<RegistryMetricsBean> metrics = new ArrayList<RegistryMetricsBean>();
    private final List<ComponentAccessEventBean> accessEvents = new ArrayList<ComponentAccessEventBean>();

    public DradisServerImpl(ServiceName name) throws RemoteException {
        this.name = name;
        register();
    }

    @Override
    public ServiceName getServiceName() {
        return name;
    }

    @Override
    public ClientBase getClient() {
        return new DradisClient(name);
    }

    /** The registry this dashboard serves (-m), which the service manager authenticates with. */
    @Override
    public ServiceName getRegistry() {
        return NetConstants.getRegistryName();
    }

    public void receiveComponentMetaData(ComponentBeanEx cb) {
        synchronized (components) {
            components.add(cb);
        }
        cat.info("Component from " + cb.getRegistryName() + ": " + describe(cb) + " last start " + cb.getLastStartTime()
                + ", last end " + cb.getLastEndTime());
    }

    public void receiveRegistryEvents(RegistryEventsBean reb) {
        synchronized (events) {
            events.add(reb);
        }
        for (ComponentEventsBean ceb : reb.getComponentEvents()) {
            int n = ceb.getEvents() == null ? 0 : ceb.getEvents().size();
            cat.info("Events from " + reb.getRegistryName() + ": " + describe(ceb) + ", " + n + " events");
        }
    }

    public void receiveRegistryMetrics(RegistryMetricsBean rmb) {
        synchronized (metrics) {
            metrics.add(rmb);
        }
        for (ComponentMetricsBean cmb : rmb.getComponentMetrics()) {
            StringBuilder sb = new StringBuilder(", " + (cmb.getMetrics() == null ? 0 : cmb.getMetrics().size()) + " metrics");
            if (cmb.getMetrics() != null) {
                for (MetricBeanEx mb : cmb.getMetrics()) {
                    sb.append("\n  ").append(mb.getMetricClass()).append(" = ").append(mb.getMetricValue()).append(" at ").append(mb.getMetricTime());
                }
            }
            cat.info("Metrics from " + rmb.getRegistryName() + ": " + describe(cmb) + sb);
        }
    }

    public void receiveComponentAccessEvent(ComponentAccessEventBean caeb) {
        synchronized (accessEvents) {
            accessEvents.add(caeb);
        }
        String user = caeb.getAccessEventLogBeanEx() == null ? null : caeb.getAccessEventLogBeanEx().getUserId();
        cat.info("Access event from " + caeb.getRegistryName() + ": user " + user);
    }

    private static String describe(ComponentBeanEx cb) {
        return "component " + cb.getComponentName() + " (type " + cb.getComponentType() + ") " + cb.getComponentUrl();
    }

    @Override
    public String serviceStatus() {
        return "Enterprise Dashboard " + name.getFullURL() + " has received " + components.size() + " component records, "
                + events.size() + " event reports, " + metrics.size() + " metric reports and " + accessEvents.size() + " access events";
    }

    /** Forgets what it has received. */
    @Override
    public void serviceReset() {
        cat.info("Resetting Enterprise Dashboard " + name.getFullURL());
        synchronized (components) {
            components.clear();
        }
        synchronized (events) {
            events.clear();
        }
        synchronized (metrics) {
            metrics.clear();
        }
        synchronized (accessEvents) {
            accessEvents.clear();
        }
    }

    @Override
    public void serviceStop() {
        TestRegistryImpl.sharedServiceStop();
    }

    private void shutdown() {
        cat.info("Stopping Enterprise Dashboard " + name.getFullURL());
        try {
            deregister(true);
        } catch (Exception ex) {
            cat.error("Couldn't deregister " + name.getFullURL() + ": " + ex.getMessage(), ex);
        }
    }

    public static void main(String[] args) {
        new Environment(APP_NAME_DASHBOARD, APP_ID_DASHBOARD, true);
        Environment.banner(APP_NAME_DASHBOARD);

        String dashboardName = DradisServer.DEF_DRADIS_TARGET;
        CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, false);
        if (!commandLineArgs.isAllOk()) {
            System.exit(255);
        }
        for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
            CmdLineArgument spec = arg.getArgument();
            if (NAME.equals(spec)) {
                dashboardName = TestExec.lookupLisaPropsValue(arg.getValueAsString());
            } else if (REGISTRY.equals(spec)) {
                NetConstants.setRegistryUrl(TestExec.lookupLisaPropsValue(arg.getValueAsString()));
            } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                System.exit(0);
            }
        }

        try {
            ServiceName sn = new ServiceName(dashboardName, NetConstants.getDefaultPort(APP_ID_DASHBOARD));
            if (dashboardName.indexOf("://") < 0) {
                sn = new ServiceName(NetConstants.getDefaultProto(), NetConstants.getOurHostName(),
                        NetConstants.getDefaultPort(APP_ID_DASHBOARD), dashboardName);
            }
            NetConstants.setOurPrimaryName(sn);
            final DradisServerImpl dashboard = new DradisServerImpl(sn);
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    dashboard.shutdown();
                }
            });
            System.out.println("Enterprise Dashboard " + sn.getFullURL() + " ready; start the registry with -D"
                    + "lisa.enterprisedashboard.url=" + sn.getFullURL());
            // no other thread keeps this JVM running: wait here until stopped (serviceStop or a signal)
            Thread.currentThread().join();
        } catch (Exception ex) {
            cat.error("Couldn't start the Enterprise Dashboard: " + ex.getMessage(), ex);
            System.out.println("Couldn't start the Enterprise Dashboard: " + ex);
            System.exit(255);
        }
    }
}
