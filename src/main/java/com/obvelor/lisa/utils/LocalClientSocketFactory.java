/*
 * Creates the client-side sockets for RMI, either plain or SSL, as the static settings in
 * RMIServiceFactory choose. Socket options are applied afterwards, each only when its flag is set.
 * Settings are copied into transient fields by init, both at construction and after
 * deserialization. As a result, only the name travels with a serialized factory, and the receiving
 * JVM uses its own settings. The SSL client is built once on first use, under a lock, and then
 * reused for every later SSL socket. Every instance equals every other instance of the same class,
 * whatever its name.
 */
package com.obvelor.lisa.utils;

import com.obvelor.util.StreamHelp;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.SSLClient;
import org.apache.commons.ssl.TrustMaterial;

/**
 * Socket factory for the RMI client
 */
class LocalClientSocketFactory implements RMIClientSocketFactory,Serializable
{
	private static final Log LOG = LogFactory.getLog(LocalClientSocketFactory.class);
	
	private static final long serialVersionUID = -5099400101489358141L;

	/**
	 * The only serialized state; it is handed to the SSL handshake wrapper.
	 */
	private String  name = null;
	
	// created once and reused
	private transient SSLClient client = null;
	
	private transient boolean ssl = false;
	private transient String keystore = null;
	private transient String keystorePass = null;
	private transient String keyPass = null;
	private transient String alias = null;
	
	private transient String truststore = null;
	private transient String truststorePass = null;
	
	private transient boolean checkHostname = true;
	private transient boolean checkExpiry = true;
	private transient boolean checkCRL = true;
	
	/**
	 * When true, the default trust material is left out, so only the configured truststores are
	 * trusted.
	 */
	private transient boolean onlyTrustLocal = false;
	
	public LocalClientSocketFactory()
	{
		init();
	}

	public LocalClientSocketFactory(String name)
	{
		this.name = name;
		
		init();
	}
	
	/**
	 * Constructors and readObject call this, so the transient copies always reflect this JVM's
	 * RMIServiceFactory values.
	 */
	protected void init() {
		ssl = RMIServiceFactory.RMI_USE_SSL;
        keystore = RMIServiceFactory.RMI_CLIENT_KEYSTORE; 
        keystorePass = RMIServiceFactory.RMI_CLIENT_KEYSTORE_PASS; 
        keyPass = RMIServiceFactory.RMI_CLIENT_KEY_PASS; 
        alias = RMIServiceFactory.RMI_CLIENT_SSL_ALIAS;
        
        truststore = RMIServiceFactory.RMI_CLIENT_TRUSTSTORE; 
        truststorePass = RMIServiceFactory.RMI_CLIENT_TRUSTSTORE_PASS; 

        checkHostname = RMIServiceFactory.RMI_VERIFY_CERT_HOSTNAME; 
        checkExpiry = RMIServiceFactory.RMI_VERIFY_CERT_EXPIRY; 
        checkCRL = RMIServiceFactory.RMI_VERIFY_CERT_CRL; 
        
        onlyTrustLocal = RMIServiceFactory.RMI_TRUST_LOCAL_CERT_ONLY;
        
	}
	
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
	
		// Deserialization does not run field initializers, so transient fields arrive as false or
		// null. Without init the certificate checks would be off and SSL would be disabled; the
		// client also starts out null, so it is rebuilt on first use.
		in.defaultReadObject();
		
		// reset the local values
		init();
	}
	
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket s = null;
        
        if(this.ssl) {
        	try {
	        	SSLSocketFactory f = getSSLClientSocketFactory();
	        	
	        	SSLSocket ssl = (SSLSocket)f.createSocket(host, port);
	        	
	        	s = ssl;
	        	
        	} catch(Exception e) {
        		// When SSL setup fails the error is logged and reported to the caller as an IOException;
        		// an IOException, such as a refused connection, is passed on as it is.
        		LOG.error("error creating client rmi socket",e);

        		if(s != null) {
        			s.close();
        		}
        		throw e instanceof IOException ? (IOException)e : new IOException("error creating client rmi socket", e);
        	}
        	
        } else {        
            // With SSL off, a plain TCP socket is opened directly.
            s = new Socket(host, port);
        }
        
        // debug sockets settings
        if (RMIServiceFactory.RMI_CLIENT_SOCK_DEBUG) {
            // These values are logged before the configured options below are applied, so they
            // show the socket's initial settings.
            LOG.info("rmi client - local port: " + s.getLocalPort());
            LOG.info("rmi client - remote port: " + s.getPort());
            LOG.info("rmi client - keep alive: " + s.getKeepAlive());
            LOG.info("rmi client - receive buf size: " + s.getReceiveBufferSize());
            LOG.info("rmi client - reuse address: " + s.getReuseAddress());
            LOG.info("rni client - send buf size: " + s.getSendBufferSize());
            LOG.info("rmi client - SO_LINGER: " + s.getSoLinger());
            LOG.info("rmi client - SO_TIMEOUT: " + s.getSoTimeout());
            LOG.info("rmi client - TCP_NO_DELAY: " + s.getTcpNoDelay());
        }

        // keep alive
        if (RMIServiceFactory.RMI_CLIENT_SOCK_KEEP_ALIVE_FLAG) {
            // Each option is changed only when its flag is set; otherwise the socket keeps its
            // default.
            s.setKeepAlive(RMIServiceFactory.RMI_CLIENT_SOCK_KEEP_ALIVE);
        }
        
        if (RMIServiceFactory.RMI_CLIENT_SOCK_NO_DELAY_FLAG) {
            s.setTcpNoDelay(RMIServiceFactory.RMI_CLIENT_SOCK_NO_DELAY);
        }
        
        if (RMIServiceFactory.RMI_CLIENT_SOCK_REUSE_FLAG) {
            s.setReuseAddress(RMIServiceFactory.RMI_CLIENT_SOCK_REUSE);
        }
        
        if (RMIServiceFactory.RMI_CLIENT_SOCK_RCV_BUF_FLAG) {
            s.setReceiveBufferSize(RMIServiceFactory.RMI_CLIENT_SOCK_RCV_BUF);
        }
        
        if (RMIServiceFactory.RMI_CLIENT_SOCK_SND_BUF_FLAG) {
            s.setSendBufferSize(RMIServiceFactory.RMI_CLIENT_SOCK_SND_BUF);
        }
        
        if (RMIServiceFactory.RMI_CLIENT_SOCK_SO_LINGER_FLAG) {
            // Linger is turned on with the configured timeout in seconds.
            s.setSoLinger(true, RMIServiceFactory.RMI_CLIENT_SOCK_SO_LINGER);
        }
        
        if (RMIServiceFactory.RMI_CLIENT_SOCK_SO_TIMEOUT_FLAG) {
            // The read timeout is in milliseconds, and zero means reads block without limit.
            s.setSoTimeout(RMIServiceFactory.RMI_CLIENT_SOCK_SO_TIMEOUT);
        }
        
        return s;
    }

	/**
	 * Builds the SSL client on the first call and returns the same instance afterwards;
	 * synchronized so that concurrent createSocket calls share one client.
	 */
	private synchronized SSLSocketFactory getSSLClientSocketFactory() throws GeneralSecurityException,IOException 
	{        
		if(client == null) {
			client = new SSLClient();
			
			client.useStrongCiphers();

			// these may not be called on the client
			client.setCheckHostname(checkHostname);
			client.setCheckExpiry(checkExpiry);
			client.setCheckCRL(checkCRL);
			
			client.setSSLWrapperFactory( new SSLHandshakeWrapper(name) );
            
			// selective listings
			if(RMIServiceFactory.RMI_PROTOCOL_LIST != null) {
				client.setEnabledProtocols(RMIServiceFactory.RMI_PROTOCOL_LIST);
			}
    
			if(RMIServiceFactory.RMI_CIPHER_LIST != null) {
				client.setEnabledCiphers(RMIServiceFactory.RMI_CIPHER_LIST);
			}
			
			// trusts
	
			// if we add the trust at this point we always get the secure trust list
			if(!onlyTrustLocal) {
				// The default trust list is added before any configured truststores.
				client.addTrustMaterial(TrustMaterial.DEFAULT);
			}
			
			// each file needs its password or null if no password
			// allows more than one
			if(truststore != null && truststore.length() > 0) {
				// Store paths and passwords are paired by index. For example, three stores with
				// two passwords logs a warning and loads only the first two.
				String[] trusts = RMIServiceFactory.ParseCDL(truststore);
				String[] pass = RMIServiceFactory.ParseCDL(truststorePass);
				
				if(trusts.length != pass.length) {
			    	LOG.warn("rmi.server.truststore length != rmi.server.truststore.password length " +
			    			"-- only including first " + Math.min(trusts.length, pass.length) + " trusts");
				}
				
				for(int i=0; i<trusts.length && i<pass.length; i++) {

					// The stream is closed once its trust material has been read.
					try (InputStream in = StreamHelp.fileOpener(trusts[i])) {
						client.addTrustMaterial(new TrustMaterial(in,
								pass[i] == null ? null : pass[i].toCharArray()));
					}					
				}
			}
			
			// key
			if(keystore != null && keystore.length() > 0) {
				// single password
				try (InputStream in = StreamHelp.fileOpener(keystore)) {						
					// The keystore password unlocks the store and the key password unlocks the
					// key; a missing password is passed as null.
					client.setKeyMaterial(new KeyMaterial(in,
							keystorePass == null ? null : keystorePass.toCharArray()
							,keyPass == null ? null : keyPass.toCharArray()));
				}				
			}
		}

		return client;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            // Equality depends only on the class, so differently named factories compare equal;
            // hashCode matches by using the class's hash.
            return getClass().equals(obj.getClass());
        }
    }
    
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
