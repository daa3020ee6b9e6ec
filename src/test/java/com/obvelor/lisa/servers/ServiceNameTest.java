package com.obvelor.lisa.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.NetConstants;

/**
 * The service names the servers and command lines are given (tcp://host:port/Name and the short
 * forms), and which of them the RPC layer takes for a server in this JVM.
 */
public class ServiceNameTest {

    @Test
    public void fullAndShortFormsParse() {
        // The full form splits into protocol, host, port and name, and getFullURL gives back the
        // same string.
        ServiceName full = new ServiceName("tcp://somehost:4567/MyVSE");
        assertEquals("tcp", full.getProtocol());
        assertEquals("somehost", full.getHost());
        assertEquals(4567, full.getPort());
        assertEquals("MyVSE", full.getName());
        assertEquals("tcp://somehost:4567/MyVSE", full.getFullURL());
        // Two names parsed from the same string are equal.
        assertEquals(full, new ServiceName("tcp://somehost:4567/MyVSE"));

        assertEquals("ssl", new ServiceName("ssl://somehost:4567/MyVSE").getProtocol());

        // a bare server name takes that server's default port, on this host
        ServiceName bare = new ServiceName("Simulator");
        assertEquals(2014, bare.getPort());
        assertEquals(NetConstants.getOurHostName(), bare.getHost());
        assertEquals("Simulator", bare.getName());

        // name:port, on this host
        ServiceName named = new ServiceName("sim:2099");
        assertEquals(2099, named.getPort());
        assertEquals("sim", named.getName());
        assertEquals(NetConstants.getOurHostName(), named.getHost());

        // a child service lives on its parent's broker
        ServiceName child = full.makeServiceNameFromParent("CVS");
        // The child takes host and port from its parent; only the name is the one passed in.
        assertEquals("somehost", child.getHost());
        assertEquals(4567, child.getPort());
        assertEquals("CVS", child.getName());
    }

    @Test
    public void aJvmServingNothingHasNoLocalServer() {
        // only meaningful while no server object has been registered in this JVM
        assumeTrue(NetConstants.getOurPrimaryName() == null);
        ServiceName onOurDefaultPort = new ServiceName("tcp://" + NetConstants.getOurHostName() + ":"
                + NetConstants.getOurPort() + "/Registry");
        // With nothing registered, even our own host on our default port does not count as local.
        assertFalse(NetConstants.isServerLocal(onOurDefaultPort));
    }
}
