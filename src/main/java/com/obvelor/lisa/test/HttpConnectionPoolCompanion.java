/*
 * Sets up one asynchronous HTTP client with a pooled connection manager, kept in a static field so
 * that later tests reuse it, and hands it to each test through the execution state. getParameters
 * makes sure the per-host connection setting exists, with a default of 10. testStarting reads that
 * setting, creates and starts the client under a class-wide lock only if none exists yet, and then
 * stores the client and an async flag in the TestExec state. testEnded does nothing, so the client
 * stays running after the test ends.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.nio.client.DefaultHttpAsyncClient;
import org.apache.http.impl.nio.conn.PoolingClientAsyncConnectionManager;
import org.apache.http.nio.conn.ClientAsyncConnectionManager;
import org.apache.http.nio.reactor.IOReactorException;

@Companion(
nameKey = "com.obvelor.lisa.test.HttpConnectionPoolCompanion.name", 
descriptionKey = "com.obvelor.lisa.test.HttpConnectionPoolCompanion.description",
moduleKey = "com.obvelor.lisa.core.ModuleCore",
category = "knowncomps",
controller = "com.obvelor.lisa.editor.CompanionController",
editor = "com.obvelor.lisa.editor.SimpleCompanionEditor")
public class HttpConnectionPoolCompanion extends SimpleCompanion implements Serializable {
    
    private static final long serialVersionUID = 1L;

    // Type name for the class
    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.httpPool.typeNameMsg");
    
    /**
     * Used both as the parameter's initial value and as the fallback passed to safeIntValue when
     * the stored value is read back.
     */
    private static final int DEFAULT_CONNECTIONS_PER_HOST = 10;
    
    // Our log for this class
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.HttpConnectionPoolCompanion");
    
    // Parameter lookup
    @NonNls private static final String CONNECTIONS_PER_HOST_TAG = "ConnectionsPerTargetHost";
    
    private static final String DISPLAY_NAME = ModuleLegacy.resources.get("test.httpPool.connectionsPerTargetHost");
    
    public String getTypeName() {
        return TYPE_NAME;
    }
    
    /**
     * Add "ConnectionsPerTargetHost" to the list of parameters
     */
    @Override
    public ParameterList getParameters() {
        
        ParameterList pl = super.getParameters();

        // The parameter is added only once. On later calls the stored value is kept and only the
        // display name is refreshed from the resources.
        if ( pl.containsKey(CONNECTIONS_PER_HOST_TAG) == false ) {
            pl.addParameter(
                new Parameter(
                        DISPLAY_NAME,
                        CONNECTIONS_PER_HOST_TAG,
                        String.valueOf(DEFAULT_CONNECTIONS_PER_HOST),
                        Integer.class
                        )
                    );
        } else {
            // Just update its name
            Parameter p = pl.getParameter(CONNECTIONS_PER_HOST_TAG);
            p.setName(DISPLAY_NAME);
        }
        
        return pl;
    }

    /**
     * Create the shared async http client and its connection pool
     */
    protected synchronized void testStarting(ParameterList pl, TestExec te)
            throws TestRunException
    {
        int maxSocketsPerServerHost = StrUtil.safeIntValue(
                pl.getParameter(CONNECTIONS_PER_HOST_TAG).getValue(),
                DEFAULT_CONNECTIONS_PER_HOST
                );
        
        // The class lock, not the instance lock taken by the synchronized method, guards the
        // static client, so companions in different tests can't both create it. Only the first
        // creation applies a pool size; later tests reuse the existing pool whatever their own
        // setting is.
        synchronized (HttpConnectionPoolCompanion.class) {
        if ( asyncHttpClient == null ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug("Creating shared static async http client");
            }
            
            try {
                asyncHttpClient = new DefaultHttpAsyncClient();            
                
                ClientAsyncConnectionManager mgr = asyncHttpClient.getConnectionManager();
                // If the manager isn't the pooling kind, sizing is skipped and its own limits
                // apply.
                if ( mgr instanceof PoolingClientAsyncConnectionManager ) {
                    PoolingClientAsyncConnectionManager pmgr = (PoolingClientAsyncConnectionManager)mgr;
                    
                    pmgr.setDefaultMaxPerRoute(maxSocketsPerServerHost);
                    // The total cap is five times the per-host cap, so 10 per host gives 50
                    // sockets overall.
                    pmgr.setMaxTotal(maxSocketsPerServerHost * 5);
                    
                    if ( logger.isDebugEnabled() ) {
                        logger.debug("Setting up an async http pool with "+maxSocketsPerServerHost+" sockets max per host");
                    }
                }
                
                // An IOReactorException from construction or start is rethrown as a
                // TestRunException, which stops the test from starting.
                asyncHttpClient.start();
                
            } catch (IOReactorException e) {
                throw new TestRunException(ModuleCore.resources.get("autogen.test.HttpConnectionPoolCompanion.str.0"), e);
            }
            
        }
        
        }
        logger.debug("Setting up the testExec to use async http v4 library");
        
        // Both entries go into the test's state by name; the client is stored under the public
        // LISA_ASYNC_HTTP_CLIENT_OBJECT key.
        te.setStateObject("lisa.http.async", "true");
        te.setStateObject(LISA_ASYNC_HTTP_CLIENT_OBJECT, asyncHttpClient);
        setLongMsg(true, ModuleCore.resources.get("autogen.test.HttpConnectionPoolCompanion.str.1", maxSocketsPerServerHost));
    }
    
    /**
     * Leaves the shared client running for later tests.
     */
    public void testEnded(ParameterList pl, TestExec te)
    {
    }
    
    public static final String LISA_ASYNC_HTTP_CLIENT_OBJECT = "lisa.http.async.client";
    
    /**
     * Declared volatile so that the read after the synchronized block sees the value written by
     * whichever thread created the client.
     */
    private static volatile DefaultHttpAsyncClient asyncHttpClient = null;
    
}
