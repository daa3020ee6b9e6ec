/*
 * Builds Apache HttpClient SSL socket factories in two forms: one that presents a client
 * certificate chosen from a keystore, and one with no key material. Both accept a certificate
 * chain only through one TrustStrategy. That strategy accepts every chain whose certificates pass
 * the expiry and CRL checks the flags turn on, so with both flags off every chain passes. A flag
 * picks a strict or an accept-all hostname verifier. The client-certificate form wraps the JSSE
 * key manager in a dynamic proxy so that chooseClientAlias returns a fixed alias, and it applies
 * KNOWN_PROTOCOLS to each socket it prepares.
 */
package com.obvelor.lisa.http;

import com.obvelor.util.SecurityUtils;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.Certificates;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SSLSocketFactoryHelper {
	
	/** A Constant logger. */
	private static Log LOGGER = LogFactory
			.getLog(SSLSocketFactoryHelper.class.getName());

	/**
	 * Both fallback lists hold the same value, so the default chosen below is
	 * TLSv1.2,TLSv1.1,TLSv1 whichever branch runs.
	 */
	private static final String TLS_SSLv3_SSLv2 = "TLSv1.2,TLSv1.1,TLSv1";
	private static final String TLS_SSLv3 = "TLSv1.2,TLSv1.1,TLSv1";
	
	/**
	 * Computed once at class load and applied by setupSocket. When set, the https.protocols system
	 * property replaces the default, e.g. TLSv1.2 gives the one-element array [TLSv1.2]. Names are
	 * split on commas without trimming, so a space after a comma stays part of the name.
	 */
	public static String [] KNOWN_PROTOCOLS;
	
	static {
		Class<?> sunJVMClass = null;
		try {
			sunJVMClass = Class.forName("sun.security.ssl.ProtocolVersion");
		} catch (ClassNotFoundException clnfex) {
			// this is ok - will be null
		}
		if (sunJVMClass != null) {
			KNOWN_PROTOCOLS = System.getProperty("https.protocols", TLS_SSLv3_SSLv2).split(","); 
		} else {
			KNOWN_PROTOCOLS = System.getProperty("https.protocols", TLS_SSLv3).split(","); 
		}
	}
	
	/**
	 * Creates an Apache SSLSocketFactory that presents the client certificate
	 * selected by the given alias from the keystore.
	 */
	@SuppressWarnings("unchecked")
	public static SSLSocketFactory createSslSocketFactory(
			KeyStore keystore, String keystorePassword, boolean checkHostName, boolean checkExpiry, boolean checkCrl, String clientAlias)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {

		// Setup KeyManager to use Client Certs
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());
		// A null keystorePassword throws NullPointerException here, and this one password must
		// also unlock the private key entries.
		kmf.init(keystore, keystorePassword.toCharArray());
		// determine selected key/cert pair alias
		KeyManager keyManager = setClientAlias(kmf.getKeyManagers()[0], SecurityUtils.determineAlias(keystore, clientAlias));
		
		// Use the default JSSE Provider for SSLContext
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Only the first key manager from the factory is proxied and installed. Server chains are
		// judged by LisaTrustManager, not by the JVM default trust store.
		sslContext.init(new KeyManager[] { keyManager },
				new TrustManager[] { new LisaTrustManager(checkExpiry, checkCrl) }, new SecureRandom());
		// javax socket factory
		javax.net.ssl.SSLSocketFactory sf = sslContext.getSocketFactory();
		// Apache HttpClient socket factory wrapping it
		return new SSLSocketFactory(sf, getHostNameVerifier(checkHostName))
		{
			// Runs Apache's own socket preparation first, so the protocol and cipher settings from
			// setupSocket are the last ones applied before the handshake.
			@Override
			protected void prepareSocket(SSLSocket s) throws IOException {
				super.prepareSocket(s);
				setupSocket(s);
			}
		};
	}


	/**
	 * Updates the TLS protocols to use and re-sets the cipher suites
	 * 
	 * @param s
	 *            {@link SSLSocket} to customize
	 */
	public static void setupSocket(SSLSocket s)
	{
	    // If any name is unsupported, setEnabledProtocols rejects the whole array; the error is
	    // logged and the socket keeps its current protocols, but the cipher suites below are still
	    // widened.
	    try {
	    	s.setEnabledProtocols(KNOWN_PROTOCOLS);
		} catch (IllegalArgumentException iae) {
			LOGGER.error("Unable to set default SSL Protocols to " + Arrays.toString(KNOWN_PROTOCOLS) + " typically because of an invalid protocol", iae);
		}
		// enable all supported cipher suites
		s.setEnabledCipherSuites( s.getSupportedCipherSuites() );
	}
	
	/**
	 * This is a factory method and can be used for simplified SSL
	 * scenarios where no client certs are used.
	 * 
	 * The parms will be used to decide if a hostname compare is done 
	 */
	public static SSLSocketFactory createSslSocketFactory(boolean checkHostName, boolean checkExpiry, boolean checkCrl)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {
		
		// isTrusted returns true or throws, never false. This factory does not override
		// prepareSocket, so the settings from setupSocket are not applied to its sockets.
		return new SSLSocketFactory( getTrustAllTrustStrategy(checkExpiry, checkCrl), getHostNameVerifier(checkHostName));
	}

	/**
	 * Loading a KeyStore from a null stream leaves it initialised with no entries; any checked
	 * failure is rethrown as a RuntimeException without its cause.
	 */
	private static KeyStore getEmptyTrustStore() throws KeyStoreException {
		KeyStore trustStore = KeyStore
				.getInstance(KeyStore.getDefaultType());

		try {
			trustStore.load(null, null);
		} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new RuntimeException(
					"Error loading empty certs into trust store");
		}

		return trustStore;
	}

	/**
	 * Each certificate is checked in turn, and the first failure is logged and rethrown, which
	 * ends the loop. An empty chain yields true.
	 */
	private static TrustStrategy getTrustAllTrustStrategy(final boolean checkExpiry, final boolean checkCrl) {
		return new TrustStrategy() {
			private boolean lCheckCrl = checkCrl;
			private boolean lCheckExpiry = checkExpiry;

			@Override
			public boolean isTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				for (int i = 0; i < chain.length; i++) {
					try {
						X509Certificate c = chain[i];
						if (lCheckExpiry) {
							c.checkValidity();
						}
						if (lCheckCrl) {
							Certificates.checkCRL(c);
						}
					} catch (CertificateException e)
					{
						LOGGER.info("Invalid Certificate", e);
						throw e;
					}
				}
				return true;
			}
		};
	}

	private static X509HostnameVerifier getHostNameVerifier(boolean checkHostName)
	{
		if (checkHostName) {
			return new StrictHostnameVerifier();
		} else {
			return new AllowAllHostnameVerifier();
		}
	}
	
	/**
	 * All six overloads go to the same strategy and ignore the Socket and SSLEngine arguments, so
	 * host name checks rest only on the Apache verifier.
	 */
	private static class LisaTrustManager extends X509ExtendedTrustManager {

		private TrustStrategy trustStrategy;
		LisaTrustManager(boolean checkExpiry, boolean checkCrl) {
			trustStrategy = SSLSocketFactoryHelper.getTrustAllTrustStrategy(checkExpiry, checkCrl);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			trustStrategy.isTrusted(chain, authType);			
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
			trustStrategy.isTrusted(chain, authType);			
		}
		
		
	}
	
	/**
	 * An empty alias becomes null, so the proxy's chooseClientAlias returns null, which JSSE takes
	 * as no client certificate to send.
	 */
	private static KeyManager setClientAlias(KeyManager keyManager,
			String clientAlias) {
		if (clientAlias != null && clientAlias.length() == 0) {
			clientAlias = null;
		}
		Class<?>[] params = new Class<?>[] { String[].class, Principal[].class, Socket.class };
		return interceptMethod(keyManager, "chooseClientAlias", params, clientAlias);
	}
	
	/**
	 * Calls to the method named name, with exactly params, return retval without reaching the
	 * target; all other calls, including equals, hashCode and toString, are forwarded to it. The
	 * result implements only interfaces, so it cannot be cast to the target's class.
	 */
	private static <T> T interceptMethod(T target, String name, Class<?>[] params, Object retval) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends T> clazz = (Class<? extends T>) target.getClass();
			Method method = clazz.getMethod(name, params);
			Interceptor interceptor = new Interceptor(target, method, retval);
			Class<?>[] ifaces = getInterfaces(clazz);
			@SuppressWarnings("unchecked")
			T proxy = (T) Proxy.newProxyInstance(clazz.getClassLoader(),
					ifaces, interceptor);
			return proxy;
		} catch (NoSuchMethodException wrongMethod) {
			LOGGER.error(name + "() method could not be found on " + target, wrongMethod);
			throw new RuntimeException(
					name + "() method could not be found on " + target,
					wrongMethod);
		}
	}

	/**
	 * Class.getInterfaces lists only directly declared interfaces, so the loop climbs the
	 * superclasses. The LinkedHashSet drops duplicates, which Proxy rejects, and keeps their
	 * order.
	 */
	private static Class<?>[] getInterfaces(Class<?> clazz) {
		LinkedHashSet<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c
				.getSuperclass())
			ifaces.addAll(Arrays.asList(c.getInterfaces()));
		return ifaces.toArray(new Class[ifaces.size()]);
	}
	
	private static class Interceptor implements InvocationHandler {
		private Object target;
		private Method method;
		private Object retval;

		Interceptor(Object target, Method method, Object retval) {
			this.target = target;
			this.method = method;
			this.retval = retval;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
			Object retval = this.retval;
			if (! isCompatible(this.method, method)) {
				retval = method.invoke(target, args);
			}
			return retval;
		}

		/**
		 * Matching uses name, parameter types and return type rather than Method.equals. The proxy
		 * passes the interface's Method while this.method comes from the concrete class, and
		 * Method.equals also compares the declaring class.
		 */
		private boolean isCompatible(Method m1, Method m2) {
			boolean compatible = m1.getName().equals(m2.getName());
			if (compatible) {
				compatible = Arrays.asList(m1.getParameterTypes()).equals(Arrays.asList(m2.getParameterTypes()));
				if (compatible) {
					compatible = m1.getReturnType().equals(m2.getReturnType());
				}
			}
			return compatible;
		}
	}
}
