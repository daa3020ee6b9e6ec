/*
 * Describes one HTTP endpoint (host, port, SSL flag and optional keystore) and serializes it to
 * and from JSON, along with a saved hash of the last validated state. validate gathers keystore
 * messages when SSL is on and, for target endpoints, the result of a reachability check. That
 * check sends a request only when stateHash differs from the saved hash, and stores the new hash
 * afterwards, so unchanged settings are not probed again. The saved hash travels in the JSON, so a
 * reloaded config keeps that memory.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpEndpointConfig implements Serializable
{
	// Keys for serialization
    	@NonNls private static final String HOST = "host";
    	@NonNls private static final String PORT = "port";
    	@NonNls private static final String USE_SSL = "useSSL";
    	@NonNls private static final String SSL_CONFIG = "sslConfig";
    	@NonNls private static final String HASH = "hash";
    	@NonNls private static final String HTTP_PROTO = "http";
    	@NonNls private static final String HTTPS_PROTO = "https";

    // misc constants
    private static final int    VALIDATION_TIMEOUT	= 3000;   // ms
    @NonNls public static final String CLIENT_ALL_HOST = "All";
    @NonNls public static final String ALL_HOST = "*";

    private static final Log    log	= LogFactory.getLog(HttpEndpointConfig.class.getName());

    private String host = "localhost";
    /**
     * -1 means no port was set; validateTarget treats any port of zero or below as unspecified.
     */
    private int port = -1;
    private boolean useSSL;
    private KeystoreConfig keystoreConfig;
    private int savedHash;
    /**
     * Fixed at construction; only target endpoints get the network check in validate.
     */
    private boolean isTarget = false;
    
    public HttpEndpointConfig (boolean target) {
	isTarget = target;	
    }
    
    public String getHost() {
	return host;
    }

    public void setHost(String host) {
	this.host = host;
    }

    public int getPort() {
	return port;
    }

    public void setPort(int port) {
	this.port = port;
    }

    public boolean isUseSSL() {
	return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
	this.useSSL = useSSL;
    }

    public KeystoreConfig getKeystoreConfig() {
	return keystoreConfig;
    }

    public void setKeystoreConfig(KeystoreConfig config) {
	keystoreConfig = config;
    }

    public int getSavedHash() {
	return savedHash;
    }

    private void setSavedHash(int hash) {
	savedHash = hash;
    }

    public boolean isTarget() {
	return isTarget;
    }

    public JSONObject toJSONObject() throws JSONException {
	JSONObject json = new JSONObject();
	json.put(HOST, getHost());
	json.put(PORT, getPort());
	json.put(USE_SSL, isUseSSL());
	// A null keystore makes put drop the sslConfig key, so initialize then leaves the keystore
	// field untouched.
	json.put(SSL_CONFIG, getKeystoreConfig() == null ? null : getKeystoreConfig().toJSONObject());
	json.put(HASH, getSavedHash());
	return json;
    }

    public void initialize(JSONObject json) throws JSONException {
	if (json == null) {
	    return;
	}

	if (json.has(HOST)) {
	    setHost(json.optString(HOST));
	}
	if (json.has(PORT)) {
	    setPort(json.optInt(PORT));
	}
	if (json.has(USE_SSL)) {
	    setUseSSL(json.optBoolean(USE_SSL));
	}
	// Any sslConfig key replaces the keystore with a fresh KeystoreConfig built from that value.
	if (json.has(SSL_CONFIG)) {
	    KeystoreConfig kc = new KeystoreConfig();
	    kc.initialize(json.optJSONObject(SSL_CONFIG));
	    setKeystoreConfig(kc);
	}
	// Restoring the hash lets validateTarget skip a recheck when the loaded settings match what
	// was last validated.
	if (json.has(HASH)) {
	    setSavedHash(json.optInt(HASH));
	}
    }
    
    public List<VSRecordingValidationMessage> validate() {
	List<VSRecordingValidationMessage> msgs = new ArrayList<VSRecordingValidationMessage>();
	// Keystore messages are collected only when SSL is on and a keystore is present.
	if (keystoreConfig != null && isUseSSL()) {
	    msgs.addAll(keystoreConfig.validate());
	}
	if (isTarget()) {
	    // validateTarget returns null when the state is unchanged, and that null is added to the
	    // list as it is.
	    msgs.add(validateTarget());	    
	}
	return msgs;
    }
    
    public void updateLocalKeystore(File keystoreDir) throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
	// Writes the keystore bytes into keystoreDir only when SSL is enabled and a keystore is
	// configured; otherwise it does nothing.
	if (isUseSSL()) {
	    KeystoreConfig ksconfig = getKeystoreConfig();
	    if (ksconfig != null) {
		ksconfig.writeKeystoreBytes(keystoreDir);
	    }	
	}
    }	
    
    /**
     * Returns null when the saved hash equals stateHash(), so a repeated call on the same state
     * makes no network request.
     */
    private VSRecordingValidationMessage validateTarget() {
	if (getSavedHash() == stateHash()) {
	    return null;
	}
	   
        // Resetting the saved hash to 0 means the next call checks again once a host and a
        // positive port are given.
        if ((getHost() == null) || (getPort() <= 0)) {
            setSavedHash(0);
            return new VSRecordingValidationMessage("WARNING", "targetURLValidation",
        	    "unspecified targetHost or targetPort");			
        }

        try {
            LisaURL target = new LisaURL(getHost());
            target.setPort(getPort());
            target.setProtocol(useSSL ? HTTPS_PROTO : HTTP_PROTO);

            boolean success = validateTargetUrl(target.toURL(null), VALIDATION_TIMEOUT);
            if (success) {
        	return new VSRecordingValidationMessage("INFO", "targetURLValidation", "target validated");			        
            } else {
        	return new VSRecordingValidationMessage("ERROR", "targetURLValidation", "target failed validation");			
            }
        } catch (IOException ioe) {
    	    return new VSRecordingValidationMessage("ERROR", "targetURLValidation", ioe.toString());			        	    	
        } finally {
            // Runs after success, failure or IOException alike, so a target that failed is not
            // retried until the host, port, SSL flag or keystore change.
            setSavedHash(stateHash());
        }			
    }

    /**
     * Combines the fields with multiplier 31. For a null host, port 8080, no SSL and no keystore,
     * h goes 0, then 8080, then 250480, and the method returns 7764880.
     */
    private int stateHash() {
	int h = host == null ? 0 : host.hashCode();
	h = 31 * h + port;
	h = 31 * h + (useSSL ? 1 : 0);
	return 31 * h + (keystoreConfig == null ? 0 : keystoreConfig.hashCode());
    }
    
    private boolean validateTargetUrl (URL targetUrl, int timeout)
    throws IOException
    {
	TestExec ts = TestExec.makeSimpleTestExec();
	// Both the socket and connection timeouts get the given value in milliseconds, which is 3000
	// when called from validateTarget.
	ts.setStateValue("lisa.http.timeout.socket", Integer.valueOf(timeout));
	ts.setStateValue("lisa.http.timeout.connection", Integer.valueOf(timeout));
	if (log.isDebugEnabled()) log.debug("setting validateTargetUrl timeout: "+timeout);    
	
	if (isUseSSL()) {
	    KeystoreConfig ksConfig = getKeystoreConfig();
	    if (ksConfig != null) {
		// With SSL on and a keystore present, its local file, passwords and alias are placed in
		// the test state that CommTrans is built from.
		ts.setStateValue("ssl.client.cert.path", ksConfig.getLocalFilename());        
		ts.setStateValue("ssl.client.cert.pass.encrypted", ksConfig.getPassword());        
		ts.setStateValue("ssl.client.key.pass.encrypted", ksConfig.getAliasPassword());        
		ts.setStateValue("ssl.client.alias", ksConfig.getAlias());        
		if (log.isDebugEnabled()) 
		{
		    log.debug("setting validateTargetUrl clientCertPath: "+ksConfig.getLocalFilename());        
		    log.debug("setting validateTargetUrl clientCertKeyAlias: "+ksConfig.getAlias());
		}
	    }	    
	}
	
	CommTrans ct = new CommTrans(ts);
	ct.sendGET(targetUrl);
	int rc = ct.getResponseCodeInt();
	if (log.isDebugEnabled()) 
	{
	    log.debug("validating url: "+ct.getThisURL());
	    log.debug("validating ms: "+ct.getTimeTook());
	    log.debug("validating rc: "+rc);
	}
	
	// Any 1xx, 2xx or 3xx code counts as reachable; for example 302 gives true and 404 gives
	// false.
	return rc >= 100 && rc < 400;      
    }
    
}
