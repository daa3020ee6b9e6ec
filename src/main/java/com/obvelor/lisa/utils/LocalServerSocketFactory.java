package com.obvelor.lisa.utils;

import com.obvelor.util.StreamHelp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.server.RMIServerSocketFactory;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.TrustMaterial;

/**
 * Provides server sockets to a serving RMI object.  Creates server sockets using whatever settings
 * {@link RMIServiceFactory} dictates.  It will create the socket through a {@link LocalSSLServer}
 * if <em>RMI_USE_SSL</em> is true, or a default {@link ServerSocket} if it is false.
 */
class LocalServerSocketFactory implements RMIServerSocketFactory, java.io.Serializable {
    private static final Log LOG = LogFactory.getLog("com.obvelor.lisa.utils.LocalServerSocketFactory");
    private static final long serialVersionUID = -3859372829772185083L;
    /**
     * Transient so it is never serialized; after deserialization it is null and
     * getSSLServerSocketFactory rebuilds it from the copied settings on first use.
     */
    private transient LocalSSLServer server = null;
    private boolean doSSL = false;
    private String name = null;
    private String keystore = null;
    private String keystorePass = null;
    private String keyPass = null;
    private String alias = null;
    private String truststore = null;
    private String truststorePass = null;
    private String bindAddr = null;
    private boolean clientAuth = false;
    private boolean onlyTrustLocal = false;
    private boolean checkHostname = false;
    private boolean checkExpiry = true;
    private boolean checkCRL = true;
    private int backlog = 0;


    /**
     * Create a new LocalServerSocketFactory
     *
     * @param name the name to call this socket the object (can be a hostname or anything like that, basically
     *             for labeling and logging).
     */
    public LocalServerSocketFactory(String name) {
        this.name = name;
        init();
    }


    /**
     * Initializes the server side SSL properties from the configuration, and sets member variables.
     */
    protected void init() {
        // Settings are copied once at construction, so later changes to the RMIServiceFactory
        // statics do not reach an existing factory, nor the copy a remote side deserializes.
        doSSL = RMIServiceFactory.RMI_USE_SSL;
        keystore = RMIServiceFactory.RMI_SERVER_KEYSTORE;
        keystorePass = RMIServiceFactory.RMI_SERVER_KEYSTORE_PASS;
        keyPass = RMIServiceFactory.RMI_SERVER_KEY_PASS;
        alias = RMIServiceFactory.RMI_SERVER_SSL_ALIAS;
        truststore = RMIServiceFactory.RMI_SERVER_TRUSTSTORE;
        truststorePass = RMIServiceFactory.RMI_SERVER_TRUSTSTORE_PASS;
        clientAuth = RMIServiceFactory.RMI_USE_CLIENT_AUTH;
        onlyTrustLocal = RMIServiceFactory.RMI_TRUST_LOCAL_CERT_ONLY;
        checkHostname = RMIServiceFactory.RMI_VERIFY_CERT_HOSTNAME;
        checkExpiry = RMIServiceFactory.RMI_VERIFY_CERT_EXPIRY;
        checkCRL = RMIServiceFactory.RMI_VERIFY_CERT_CRL;
        bindAddr = RMIServiceFactory.RMI_PORT_BIND_ADDRESS;
        backlog = RMIServiceFactory.RMI_PORT_BACKLOG;
    }


    /**
     * Calls {@link #createServerSocket(int, int)} with whatever backlog is in the settings.
     *
     * @param port the port this server's socket will be running on
     *
     * @throws IOException if there is an error creating this socket
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return createServerSocket(port, backlog);
    }


    /**
     * Creates a server socket based on whether or not SSL is on, the RMI settings for the server, the passed in port
     * and the given backlog settings.
     *
     * @param port    the port to bind to
     * @param backlog size of the backlog
     *
     * @return the SSL or plain {@link ServerSocket} based on the SSL settings in {@link RMIServiceFactory}
     *
     * @throws IOException if there is an error creating this server socket
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        // A null address makes the socket bind to all local interfaces.
        InetAddress addr = null;

        if (bindAddr != null && bindAddr.length() > 0) {
            try {
                addr = InetAddress.getByName(bindAddr);
            } catch (UnknownHostException uhe) {
                // An unresolvable bind address is logged and falls back to all interfaces rather
                // than failing the export.
                LOG.error("Unable to bind RMI socket to: " + bindAddr + ", binding to all interfaces");
                addr = null;
            }
        }

        return createServerSocket(port, backlog, addr);
    }


    /**
     * Creates a server socket based on whether or not SSL is on, the RMI settings for the server, the passed in port
     * and the given backlog settings.
     *
     * @param port    the port to bind to
     * @param backlog size of the backlog
     * @param addr    the address to bind to
     *
     * @return the SSL or plain {@link ServerSocket} based on the SSL settings in {@link RMIServiceFactory}
     *
     * @throws IOException if there is an error creating this server socket
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws IOException {
        ServerSocket ss = null;

        if (doSSL) {
            try {
                // A GeneralSecurityException from the SSL setup is logged and rethrown as an
                // IOException carrying it as the cause.
                ss = getSSLServerSocketFactory().createServerSocket(port, backlog, addr);
            } catch (GeneralSecurityException gse) {
                LOG.error(gse);
                throw new IOException(gse);
            }
        } else {
            ss = new ServerSocket(port, backlog, addr);
        }

        if (RMIServiceFactory.RMI_SERVER_SOCK_DEBUG) {
            LOG.info("rmi server - local port: " + ss.getLocalPort());
            LOG.info("rmi server - receive buffer size: " + ss.getReceiveBufferSize());
            LOG.info("rmi server - reuse address: " + ss.getReuseAddress());
            LOG.info("rmi server - SO_TIMEOUT: " + ss.getSoTimeout());
        }

        // Each socket option is applied only when its flag is set; otherwise the platform default
        // stays in place.
        if (RMIServiceFactory.RMI_SERVER_SOCK_SO_TIMEOUT_FLAG) {
            ss.setSoTimeout(RMIServiceFactory.RMI_SERVER_SOCK_SO_TIMEOUT);
        }

        if (RMIServiceFactory.RMI_SERVER_SOCK_RCV_BUF_FLAG) {
            ss.setReceiveBufferSize(RMIServiceFactory.RMI_SERVER_SOCK_RCV_BUF);
        }

        if (RMIServiceFactory.RMI_SERVER_SOCK_REUSE_FLAG) {
            ss.setReuseAddress(RMIServiceFactory.RMI_SERVER_SOCK_REUSE);
        }

        return ss;
    }


    /**
     * Gets the SSLServerSocketFactory for the RMI server from the {@link LocalSSLServer}, creating and
     * configuring it on first use.
     *
     * @return the correct SSLServerSocketFactory
     *
     * @throws GeneralSecurityException if the SSL setup fails
     * @throws IOException              if there is an error opening the trust or key stores
     */
    private synchronized SSLServerSocketFactory getSSLServerSocketFactory() throws GeneralSecurityException, IOException {
        // The server is built once and reused for every later SSL socket from this factory.
        if (server == null) {
            server = new LocalSSLServer(name);
            server.useStrongCiphers();
            server.setCheckHostname(checkHostname);
            server.setCheckExpiry(checkExpiry);
            server.setCheckCRL(checkCRL);
            server.setNeedClientAuth(clientAuth);

            if (RMIServiceFactory.RMI_PROTOCOL_LIST != null) {
                server.setEnabledProtocols(RMIServiceFactory.RMI_PROTOCOL_LIST);
            }

            if (RMIServiceFactory.RMI_CIPHER_LIST != null) {
                server.setEnabledCiphers(RMIServiceFactory.RMI_CIPHER_LIST);
            }

            // When onlyTrustLocal is false the default trust material is added first, and the
            // configured truststore below adds to it rather than replacing it.
            if (!onlyTrustLocal) {
                server.addTrustMaterial(TrustMaterial.DEFAULT);
            }

            // A null or empty truststore path adds nothing; a null password is passed as null
            // rather than converted.
            if (truststore != null && truststore.length() > 0) {
                try (InputStream in = StreamHelp.fileOpener(truststore)) {
                    server.addTrustMaterial(new TrustMaterial(in,
                            truststorePass == null ? null : truststorePass.toCharArray()));
                }
            }

            // With no keystore configured no key material is set on the server.
            if (keystore != null && keystore.length() > 0) {
                try (InputStream in = StreamHelp.fileOpener(keystore)) {
                    server.setKeyMaterial(new KeyMaterial(in, keystorePass == null ? null : keystorePass.toCharArray(),
                            keyPass == null ? null : keyPass.toCharArray()));
                }
            }
        }

        return server;
    }


    /**
     * Calculates the hash code for this object, based solely on the <code>class</code> hash code.
     */
    @Override
    public int hashCode() {
        // Matches equals: every instance of this class hashes alike, since the configured settings
        // take no part in either.
        return getClass().hashCode();
    }


    /**
     * Determines if this socket factory is equal to the parameter passed.
     * <p/>
     * Equality is determined solely by whether this object is of the same <code>class</code> as the one passed in
     * as an argument.
     *
     * @param obj the object to compare to
     *
     * @return is this object equal to the parameter object
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Equality ignores name and all SSL settings, so any two factories of the same class
        // compare equal.
        return getClass().equals(obj.getClass());
    }
}
