/*
 * HTTP client built on DefaultHttpClient with two setups chosen by constructor. The constructors
 * without a connection manager register an https scheme on port 443 with a socket factory from
 * SSLSocketFactoryHelper and keep the standard request processor. The constructor taking a
 * connection manager sets a flag so createHttpProcessor builds a processor with LisaRequestContent
 * in place of the standard content interceptor. Every setup uses LisaBasicCookieStore as its
 * cookie store.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.RequestAuthCache;
import org.apache.http.client.protocol.RequestClientConnControl;
import org.apache.http.client.protocol.RequestDefaultHeaders;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.client.protocol.RequestTargetAuthentication;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public class LisaHttpClient extends DefaultHttpClient {
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
   private static Log LOGGER = LogFactory.getLog(LisaHttpClient.class.getName());
   /**
    * Read by createHttpProcessor; true only for clients built with a caller-supplied connection
    * manager.
    */
   private boolean overwriteRequestContent = false;

   public LisaHttpClient() {
      this.initForDefaultConnectionManager();
   }

   public LisaHttpClient(HttpParams params) {
      super(params);
      this.initForDefaultConnectionManager();
   }

   /**
    * getConnectionManager here is the default one the parent creates; a failure to build the SSL
    * factory is only logged, so the client is still usable for other schemes.
    */
   private void initForDefaultConnectionManager() {
      this.overwriteRequestContent = false;

      try {
         Scheme https = new Scheme("https", 443, SSLSocketFactoryHelper.createSslSocketFactory(false, false, false));
         this.getConnectionManager().getSchemeRegistry().register(https);
      } catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
         LOGGER.warn("An error occurred setting the Https scheme", e);
      }

   }

   /**
    * No https scheme is registered here, so the caller's connection manager must already carry one
    * if it is needed.
    */
   public LisaHttpClient(ClientConnectionManager conman, HttpParams params) {
      super(conman, params);
      this.overwriteRequestContent = true;
   }

   @Override
   protected BasicHttpProcessor createHttpProcessor() {
      // Interceptors run in the order they are added, so the custom content interceptor runs right
      // after default headers and before target host, connection control and the rest.
      if (this.overwriteRequestContent) {
         BasicHttpProcessor httpproc = new BasicHttpProcessor();
         httpproc.addInterceptor(new RequestDefaultHeaders());
         httpproc.addInterceptor(new LisaRequestContent());
         httpproc.addInterceptor(new RequestTargetHost());
         httpproc.addInterceptor(new RequestClientConnControl());
         httpproc.addInterceptor(new RequestUserAgent());
         httpproc.addInterceptor(new RequestExpectContinue());
         httpproc.addInterceptor(new RequestAddCookies());
         httpproc.addInterceptor(new ResponseProcessCookies());
         httpproc.addInterceptor(new RequestAuthCache());
         httpproc.addInterceptor(new RequestTargetAuthentication());
         httpproc.addInterceptor(new RequestProxyAuthentication());
         return httpproc;
      } else {
         return super.createHttpProcessor();
      }
   }

   /**
    * Callers can cast the client's cookie store to LisaBasicCookieStore to reach the
    * expired-cookie list.
    */
   protected CookieStore createCookieStore() {
      return new LisaBasicCookieStore();
   }
}
