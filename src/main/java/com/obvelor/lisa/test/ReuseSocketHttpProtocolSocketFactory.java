/*
 * Plain HTTP socket factory that turns on address reuse and TCP no-delay for every socket it
 * creates, and that rethrows a bind failure during connect as an IOException naming the socket and
 * both addresses. Both createSocket overloads pass the socket from the superclass through one
 * helper, which changes it in place and returns it.
 */
package com.obvelor.lisa.test;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class ReuseSocketHttpProtocolSocketFactory extends PlainSocketFactory {
    private static Logger LOGGER = Logger.getLogger(ReuseSocketHttpProtocolSocketFactory.class.getName());

    @Override
    public Socket connectSocket(final Socket socket,
    							final InetSocketAddress remoteAddress,
                                final InetSocketAddress localAddress, 
                                final HttpParams params) throws IOException {
        // BindException is itself an IOException, so rewrapping keeps the declared exception type
        // but adds the socket and both addresses to the message, with the original kept as the
        // cause.
        try {
            return super.connectSocket(socket,remoteAddress,localAddress,params);
        } catch (BindException e) {
            String msg = "Error connecting [socket=" + socket
                                      + "], [remoteAddress=" + remoteAddress 
                                      + "], [localAddress=" + localAddress + "]";
            throw new IOException(msg, e);
        }
    }

    @Override
    public Socket createSocket(final HttpParams params) {
        // Both overloads route through modified, so a socket from either path gets the same two
        // options.
        return modified(super.createSocket(params));
    }
    
    @Override
    public Socket createSocket() {
        return modified(super.createSocket());
    }

    /* 
     * Modify an existing socket. This method always returns the same socket it 
     * receives as an argument.
     */
    private Socket modified(final Socket s) {
          // Each option is set in its own try block, so if one fails the other is still applied;
          // the failure is only logged at info level and the socket is returned either way.
          try {
              s.setReuseAddress(true);
              if(LOGGER.isDebugEnabled()) { 
                  LOGGER.debug("modified socket setReuseAddress: true " + s); 
              } 
          } catch (IOException ioe) {
              LOGGER.info("Unable to set socket param reuseAddress: true");
          }
          try { 
              s.setTcpNoDelay(true); 
              if(LOGGER.isDebugEnabled()) { 
                  LOGGER.debug("modified socket tcpNoDelay: true " + s); 
              } 
          } catch (IOException ioe) {
              LOGGER.info("Unable to set socket param tcpNoDelay: true"); 
          }
          return s;
    }

}
