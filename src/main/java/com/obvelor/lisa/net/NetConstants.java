package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.RemoteException;

/**
 * Process-wide network settings and naming. All state is static and shared by the whole VM.
 */
public class NetConstants {

    private static final String BROKER_NAME_BASE = "lisa";

    /**
     * these vars control things related to the messaging layer, but are here for the entire
     * abstraction layer...
     */
    public static final int RPC_TIMEOUT = StrUtil.safeIntValue(System.getProperty("lisa.net.timeout.ms"), 60000);
    public static final boolean EXPIRE_MESSAGES = StrUtil.safeBooleanValue(System.getProperty("lisa.net.expire.messages"), false);
    /**
     * The default is twice RPC_TIMEOUT: 60000 gives 120000 ms. The int multiplication overflows
     * for timeouts above about 1.07 billion ms.
     */
    public static final long MESSAGE_EXPIRY_MS = StrUtil.safeLongValue(System.getProperty("lisa.net.messages.expiry.ms"), RPC_TIMEOUT * 2);

    /** These are message properties used in several places so need to be visible here */
    public static final String EVENT_ID_PROP = "EventId";
    public static final String STAGING_ID_PROP = "StagingId";

    public static final String TARGET_VAR = "target";
    public static final String RPC_REQUEST_QUEUE = "RMI.request";
    public static final String RPC_RESPONSE_QUEUE = "RMI.response";
    public static final String REMOTE_EVENT_TOPIC = "RMI.remoteEvent";


    /** What is our default protocol. set in its get function */
    private static String DEF_PROTO = null;

    private static ServiceName serviceName = null;

    private static JMSConnectionFactory connectionFactory = null;

    private static boolean alwaysRemote = false;
    private static final String REGISTRY_URL_PROP = "lisa.registry.url";

    /**
     * Built once and reused. A failed load is not cached, so the next call tries again.
     * lisa.net.impl overrides the ActiveMQ default.
     */
    public static synchronized JMSConnectionFactory getConnectionFactory() throws RemoteException {
        if (connectionFactory != null) {
            return connectionFactory;
        }
        try {
            String cls = System.getProperty("lisa.net.impl", ActiveMQFactory.class.getName());
            Class clz = Class.forName(cls, true, Environment.getClassLoader());
            connectionFactory = (JMSConnectionFactory) clz.newInstance();
            return connectionFactory;
        } catch (Exception e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.NetConstants.str.4", new String[] { e.getMessage() }), e);
        }
    }

    /**
     * Not synchronized. If the factory fails, "tcp" is cached for good, unless setOurPrimaryName
     * later replaces it.
     */
    public static String getDefaultProto() {
        if (DEF_PROTO != null) {
            return DEF_PROTO;
        }
        try {
            DEF_PROTO = getConnectionFactory().getRemoteProtocol();
        } catch (RemoteException re) {
            DEF_PROTO = "tcp";
        }
        return DEF_PROTO;
    }

    public static String getBrokerName() {
        // For example, app id 3 gives "lisa3".
        return BROKER_NAME_BASE + Environment.getAppId();
    }

    public static String getDefaultRegistryUrl() {
        String defRegistryTarget = TestRegistry.DEF_REGISTRY_TARGET;
        if ((defRegistryTarget != null) && defRegistryTarget.contains("://")) {
            return defRegistryTarget;
        }
        return getDefaultProto() +
            "://" +
            NetConstants.getOurHostName() +
            ":" +
            getDefaultPort(3) +
            "/" +
            defRegistryTarget;
    }

    public static String getOurServerBaseUri() {
        return getDefaultProto() + "://" + getOurHostName() + ":" + getOurPort();
    }

    public static void setOurPrimaryName(ServiceName sn) {
        serviceName = sn;
        // From now on the default protocol follows the primary name.
        DEF_PROTO = sn.getProtocol();
    }

    /** The primary name is our service name in the registry */
    public static ServiceName getOurPrimaryName() {
        return serviceName;
    }

    static boolean isPrimaryNameSet() {
        return serviceName != null;
    }

    public static int getOurPort() {
        // A port below 1 in the name counts as unset.
        if ((serviceName != null) && (serviceName.getPort() >= 1)) {
            return serviceName.getPort();
        }
        return getDefaultPort(Environment.getAppId());
    }

    public static String getOurHostName() {
        String extIP = System.getProperty("lisa.net.bindToAddress", "");
        if (!StrUtil.isEmpty(extIP) && !extIP.equals("0.0.0.0") && !extIP.equalsIgnoreCase("localhost") && !extIP.startsWith("127.")) {
            return extIP;
        }
        if (serviceName == null) {
            return OSUtils.getHostName();
        }
        return serviceName.getHost();
    }

    public static int getDefaultPort(int appId) {
        String key = "lisa.net." + appId + ".port";
        // For example, app id 3 reads "lisa.net.3.port"; 2010 is used when it is absent.
        return StrUtil.safeIntValue(System.getProperty(key), 2010);
    }

    public static void setRegistryUrl(String url) {
        System.setProperty(REGISTRY_URL_PROP, url);
    }

    public static String getRegistryUrl() {
        return getRegistryName().getFullURL();
    }

    public static ServiceName getRegistryName() {
        String url = System.getProperty(REGISTRY_URL_PROP);
        if (url == null) {
            return new ServiceName(getDefaultRegistryUrl());
        }
        // An explicit URL is passed together with app id 3's default port.
        return new ServiceName(url, getDefaultPort(3));
    }

    /**
     * @param sn
     *            ServiceName of a server
     * @return boolean whether given server is running in this VM
     */
    public static boolean isServerLocal(ServiceName sn) {

        if (alwaysRemote) {
            return false;
        }
        // A VM that serves nothing has no primary name (registerTarget sets it), so no server
        // runs here whatever the default port says.
        if (!isPrimaryNameSet()) {
            return false;
        }
        // Local when host (ignoring case) and port match our own.
        String ourHostName = getOurHostName();
        int ourPort = getOurPort();
        // Plain string comparison. A server named by IP when we are known by host name, or the
        // other way round, counts as remote.
        return sn.getHost().equalsIgnoreCase(ourHostName) && (sn.getPort() == ourPort);
    }

    /** Whether the host name names this host: a loopback address or one of its interfaces'. */
    public static boolean isThisHost(String host) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            // May perform a DNS lookup. An unknown host, or an interface lookup failure, returns
            // false.
            return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A convenience method so all can avoid the single JVM case even if they
     * aren't connecting by hostname.
     * 
     * @param alwaysRemoteNewValue
     *            boolean new value
     */
    public static void setAlwaysRemote(boolean alwaysRemoteNewValue) {
        // Affects every isServerLocal call in this VM.
        alwaysRemote = alwaysRemoteNewValue;
    }
}
