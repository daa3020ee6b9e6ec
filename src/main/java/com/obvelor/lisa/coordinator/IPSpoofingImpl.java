/*
 * Chooses a local source address for an outgoing Apache HTTP client connection, from the IP
 * addresses the current test case's spoofing settings select on the configured interfaces.
 * spoofIPAddress returns quietly when the test, the parameters or the settings are missing or
 * spoofing is disabled; spoof resolves the address list, picks one at random or in round-robin
 * order, logs the choice to the test and stores it as the route's local address.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestExec;

import java.net.InetAddress;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class IPSpoofingImpl {

    private static final Logger logger = Logger.getLogger(IPSpoofingImpl.class);

    private static final Random random = new Random();
    /**
     * Shared by every instance, so round-robin order continues across tests rather than restarting
     * for each one.
     */
    private static final AtomicInteger spoofedIPAddressCounter = new AtomicInteger();

    /**
     * Each missing input only logs and returns, so the request then goes out with the client's
     * default local address.
     */
    public void spoofIPAddress(final TestExec testExec, final HttpParams params) throws RemoteException, SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: checking whether IP spoofing is enabled");
        }

        if (testExec == null) {
            if (logger.isInfoEnabled()) {
                logger.info("testExec parameter is null");
            }
            return;
        }

        if (params == null) {
            if (logger.isInfoEnabled()) {
                logger.info("http parameter is null");
            }
            return;
        }

        final IPSpoofingInfo ipSpoofingInfo = testExec.getTestCase().getIPSpoofingInfo();
        if (ipSpoofingInfo != null) {
            if (ipSpoofingInfo.isIPSpoofingEnabled()) {
                spoof(testExec, params, ipSpoofingInfo);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("IP Spoofing: disabled");
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: no info provided, spoofing will be ignored");
            }
        }
    }

    private void spoof(final TestExec testExec,
                       final HttpParams params,
                       final IPSpoofingInfo ipSpoofingInfo) throws SocketException {
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: enabled, info=" + ipSpoofingInfo.toString());
        }

        // The interface list comes from the running test, and null means the default interfaces,
        // as the log message below shows.
        final String commaSeparatedInterfaces = IPSpoofingInfo.getCommaSeparatedInterfaces(testExec);

        final List<InetAddress> ipAddresses = IPSpoofingInfo.getIPAddresses(ipSpoofingInfo, commaSeparatedInterfaces);
        if (logger.isDebugEnabled()) {
            logger.debug("IP Spoofing: IP address set=" + ipAddresses);
        }

        // With an empty list no parameter is set and only an info message is logged.
        if (!ipAddresses.isEmpty()) {
            final InetAddress selectedAddress;
            switch (ipSpoofingInfo.getSelectionAlgorithm()) {
                case RANDOM:
                    selectedAddress = ipAddresses.get(random.nextInt(ipAddresses.size()));
                    break;
                default:
                    /* RoundRobin */
                    selectedAddress = ipAddresses.get((spoofedIPAddressCounter.getAndIncrement() & Integer.MAX_VALUE) % ipAddresses.size());
                    break;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("IP Spoofing: ***IP address spoofed.*** Spoofed IP address=" + selectedAddress);
            }
            testExec.log(ModuleCore.resources.get("autogen.coordinator.IPSpoofingImpl.str.0", new String[0]), ModuleCore.resources.get("autogen.coordinator.IPSpoofingImpl.str.1",
                    new Object[] { selectedAddress, ipSpoofingInfo }));

            // The Apache HTTP client reads "http.route.local-address" as the address to bind the
            // outgoing socket to.
            params.setParameter("http.route.local-address", selectedAddress);
        } else if (logger.isInfoEnabled()) {
            logger.info("IP Spoofing: ***IP address not spoofed.***  No IP addresses could be found for spoofing from the specified interfaces: " +
                    (commaSeparatedInterfaces == null ? "[default]" : commaSeparatedInterfaces));
        }
    }

}
