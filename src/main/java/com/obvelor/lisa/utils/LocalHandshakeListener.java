package com.obvelor.lisa.utils;

import java.io.Serializable;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener for SSL Handshake event
 */
class LocalHandshakeListener implements HandshakeCompletedListener, Serializable
{
	private static final Log LOG = LogFactory.getLog(LocalHandshakeListener.class);
	
	private String ident;
	private boolean isClient;
	
	private static final long serialVersionUID = 18172986843965628L;

    /**
     * constructor
     * 
     * @param ident to identify connection
     * @param isClient true if client has established connection
     */
    public LocalHandshakeListener(String ident,boolean isClient) {
        this.ident = ident;
        this.isClient = isClient;
    }
    
    /**
     * Implements a diagnostic output for SSL handshakes
     *
     * @param event connection being made
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        try {
            // The first certificate in the peer chain is the peer's own, and its subject name is
            // logged.
            X509Certificate cert = (X509Certificate) event.getPeerCertificates()[0];
            String peer = cert.getSubjectDN().getName();

            // no point in doing this if we are not going to display anything
            if(RMIServiceFactory.RMI_DISPLAY_HANDSHAKE) {
	            if(isClient) {
	                LOG.info(ident + " -> Connect To " + peer);
	            } else {
	                LOG.info(ident + " -> Connect From " + peer);
	            }
            }
            
        } catch(SSLPeerUnverifiedException pue) {
        	if(RMIServiceFactory.RMI_DISPLAY_HANDSHAKE) {
        		LOG.info(ident + ": Peer unverified");
        	}
        }

    	// The cipher suite is logged whether or not the peer was verified.
    	if(RMIServiceFactory.RMI_DISPLAY_HANDSHAKE) {
    		LOG.info(ident + ": cipher chosen = " + event.getCipherSuite());
    	}
	}
	
}
