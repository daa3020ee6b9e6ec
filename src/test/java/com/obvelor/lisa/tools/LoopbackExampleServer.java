package com.obvelor.lisa.tools;

import com.obvelor.lisa.remoteproxy.example.rmi.ExampleServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Starts ExampleServer (its main, with the same arguments) in a JVM whose RMI server sockets
 * listen on the loopback address only.
 */
public final class LoopbackExampleServer {

    private LoopbackExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // Set before ExampleServer.main, so every server socket RMI opens afterwards binds to the
        // loopback address.
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                // 50 is the accept backlog, the same as ServerSocket's default.
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
        ExampleServer.main(args);
    }
}
