/*
 * Adds a handshake listener to SSL sockets: wrap(Socket) registers a LocalHandshakeListener built
 * from the stored name and true on any SSLSocket and hands the same socket back; other sockets and
 * null pass through unchanged.
 */
package com.obvelor.lisa.utils;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.ssl.SSL;
import org.apache.commons.ssl.SSLWrapperFactory;

class SSLHandshakeWrapper implements SSLWrapperFactory {
	private String name;

	public SSLHandshakeWrapper(String name) {
		super();
		this.name = name;
	}

	public Socket wrap(Socket sslsocket) throws IOException {
		if (sslsocket != null && sslsocket instanceof SSLSocket) {
			SSLSocket s = (SSLSocket) sslsocket;
			s.addHandshakeCompletedListener(new LocalHandshakeListener(this.name, true));
		}
		return sslsocket;
	}

	public SSLServerSocket wrap(SSLServerSocket sslserversocket, SSL ssl)
			throws IOException {
		return null;
	}
}
