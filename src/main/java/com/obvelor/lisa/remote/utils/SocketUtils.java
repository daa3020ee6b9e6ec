package com.obvelor.lisa.remote.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Network helpers of the agent layer.
 */
public final class SocketUtils {

    private SocketUtils() {
    }

    /**
     * Finds the first address of this machine that is not a loopback address.
     *
     * @param numeric true for the IP address, false for the host name
     * @return the host name or address; the local host's if there is no other
     */
    public static String getFirstNonLoopbackHostName(boolean numeric) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down or loopback, and loopback and link-local
                // addresses (169.254.x.x, fe80::) on the rest.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        // The first match in the order the system lists interfaces wins.
                        // getCanonicalHostName may do a reverse lookup and return the address
                        // itself if that fails.
                        return numeric ? addr.getHostAddress() : addr.getCanonicalHostName();
                    }
                }
            }
        } catch (SocketException e) {
            // fall back to the local host below
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            return numeric ? local.getHostAddress() : local.getCanonicalHostName();
        } catch (UnknownHostException e) {
            // Last resort when even the local host can't be resolved.
            return "localhost";
        }
    }
}
