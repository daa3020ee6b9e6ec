/*
 * Listens on a server socket bound by default to the loopback address and serves one client
 * connection at a time. Each line a client sends has the form "type,filename"; it opens a test
 * case, stage document or suite document in TestManager. run loops forever around listenSocket,
 * which blocks on accept and reads lines until the client closes its side. parse stores type and
 * filename in fields that the read loop then dispatches on.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.gui.TestManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EclipseServerSocket implements Runnable{
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.test.EclipseServerSocket"); //$NON-NLS-1$
	private Socket client = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private String input;
	private ServerSocket socket;
	private String filename;
	String type;
	
	public EclipseServerSocket() throws IOException{
		// Default port 8546, bound to loopback. A backlog of 0 makes ServerSocket use its own
		// default queue length.
		init(8546, 0, InetAddress.getLoopbackAddress());
	}

	public EclipseServerSocket(int port, int backlog) throws IOException {
		init(port, backlog, InetAddress.getLoopbackAddress());
	}

	/**
	 * If the bind fails, the error is only logged and socket stays null, so run logs and returns
	 * without serving anything.
	 */
	private void init(int port, int backlog, InetAddress bindAddr) {
        try { 
            socket= new ServerSocket(port, backlog, bindAddr);
        } catch (IOException e) {
        	log.error("Socket caught a IOException when initializing: ", e); //$NON-NLS-1$
        	
        }
	}
	
	public EclipseServerSocket(int port) throws IOException {
		init(port, 0, InetAddress.getLoopbackAddress());
	}
	
	public EclipseServerSocket(int port, int backlog, InetAddress bindAddr)throws IOException {
		init(port, backlog, bindAddr);
	}
	
	private void listenSocket() {
		try {
			// Blocks until a client connects; the accepted socket replaces any previous client.
			client = socket.accept();
        } catch (IOException e) {
        	log.error("Socket couldn't accept the client connection: ", e); //$NON-NLS-1$
        	
        }
		
		try {
	        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
	        // Autoflush is on, so each println reaches the client at once.
	        out = new PrintWriter(client.getOutputStream(), true);
		} catch (IOException e) {
			log.error("Socket couldn't create the readers and writers: ", e); //$NON-NLS-1$
			
		}
		
    	
        try {

			// readLine returns null when the client closes its output, which ends this connection.
			// Types other than the three below, including the empty type that parse sets for a
			// line with no comma, are ignored.
			while ((input = in.readLine()) != null) {
				parse(input);

			    if (type.equals("case")) { //$NON-NLS-1$
			    	TestManager.openTTfromEclipse(filename);
			    	
			    } else if (type.equals("stage")) { //$NON-NLS-1$
			    	TestManager.openRunDocfromEclipse(filename);
			    	
			    } else if (type.equals("suite")){ //$NON-NLS-1$
			    	TestManager.openSuiteDocfromEclipse(filename);
			    }
			}
			client.close();	
		} catch (IOException e) {
			log.error("Socket couldn't read the client input: ", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Splits at the first comma only: "suite,a,b" gives type "suite" and filename "a,b". A line
	 * with no comma sets both fields to "".
	 */
	private void parse (String input){
		if (input.indexOf(",") < 0) { //$NON-NLS-1$
			type = ""; //$NON-NLS-1$
			filename = ""; //$NON-NLS-1$
			return;
		}
		type = input.substring(0, input.indexOf(",")); //$NON-NLS-1$
		filename = input.substring(input.indexOf(",")+1, input.length()); //$NON-NLS-1$
	}

	
	protected void finalize() {
		try {
			in.close();
			out.close();
			socket.close();
		} catch (IOException e) {
			log.error("Socket could not close the server socket: ", e); //$NON-NLS-1$
			
		}
	}
	
	/**
	 * Serves clients one after another without end; it returns only when the socket could not be
	 * created.
	 */
	public void run(){
		if (socket != null) {
			while(true){
				listenSocket();
			}
		}
		else{
			log.error("Eclipse Server Socket is null"); //$NON-NLS-1$
			return;
		}
	}
			
}
