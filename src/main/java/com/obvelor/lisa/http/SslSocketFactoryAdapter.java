/*
 * Presents an Apache HttpClient SSL socket factory through the JDK SSLSocketFactory API, so JDK
 * code expecting the standard factory gets sockets built by the wrapped one. Cipher suite lists
 * are read once at class load from the JVM default factory, and each query returns a fresh copy.
 * Host and port overloads create an unconnected socket, then connect it with empty parameters.
 * InetAddress overloads turn the address into a host name and call the matching string overload.
 */
package com.obvelor.lisa.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Adapts an Apache HttpClient SSLSocketFactory to the
 * {@link SSLSocketFactory} API
 *
 */
public class SslSocketFactoryAdapter extends SSLSocketFactory {
	static {
		
		// Runs once at class load; the cipher lists come from the JVM default factory, not from
		// the wrapped factory.
		SSLSocketFactory s = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SUPPORTED_CIPHERS = s.getSupportedCipherSuites();
		DEFAULT_CIPHERS = s.getDefaultCipherSuites();
	}	private static final String[] SUPPORTED_CIPHERS;
	private static final String[] DEFAULT_CIPHERS ;
	private org.apache.http.conn.ssl.SSLSocketFactory httpClientSslSocketFactory;

	public SslSocketFactoryAdapter(
			org.apache.http.conn.ssl.SSLSocketFactory httpClientSslSocketFactory)
	{
		this.httpClientSslSocketFactory = httpClientSslSocketFactory;		
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		// Adds TLS over the already connected socket s; autoClose sets whether closing the TLS
		// socket also closes s.
		return httpClientSslSocketFactory.createLayeredSocket(s, host, port, autoClose);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Returns a copy so callers cannot change the shared static array.
		String[] s = new String[DEFAULT_CIPHERS.length];
		System.arraycopy(DEFAULT_CIPHERS, 0, s, 0, s.length);
		return s;	
	}

	@Override
	public String[] getSupportedCipherSuites() {
		String[] s = new String[SUPPORTED_CIPHERS.length];
		System.arraycopy(SUPPORTED_CIPHERS, 0, s, 0, s.length);
		return s;	
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		// A new empty parameter set is built on each call, so no HttpClient settings are carried
		// into the connect.
		HttpParams emptyParams = new BasicHttpParams();
		Socket s = httpClientSslSocketFactory.createSocket(emptyParams);
		// A null local address and port 0 leave the local binding unspecified.
		return httpClientSslSocketFactory.connectSocket(s, host, port, null, 0, emptyParams);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// getHostName may do a reverse DNS lookup, and the name is resolved again on connect.
		return createSocket(host.getHostName(), port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort) throws IOException, UnknownHostException {
		HttpParams emptyParams = new BasicHttpParams();
		Socket s = httpClientSslSocketFactory.createSocket(emptyParams);
		return httpClientSslSocketFactory.connectSocket(s, host, port, localAddress, localPort, emptyParams);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return createSocket(address.getHostName(), port, localAddress, localPort);
	}
}
