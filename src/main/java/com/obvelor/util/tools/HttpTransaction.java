/*
 * Sends HTTP/1.0 GET and POST requests over a raw socket and parses the reply by hand. A send
 * method first calls setupForNewTrans, which resolves the host, opens or reuses a plain or TLS
 * socket (directly or to a configured proxy) and clears the previous response state; it then
 * writes the request line and headers. The caller must then call getResult, which reads the status
 * line and the headers into headerFields and reads the body either by Content-Length or until end
 * of stream. After a successful read, cleanUp keeps the socket for reuse only when keep-alive is
 * on and the response asked for it. The socket, the parsed headers and the last URL (sent as
 * Referer) are instance state shared across calls, so one instance handles one exchange at a time.
 */
package com.obvelor.util.tools;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpTransaction {
    
    /**
     * Its get method returns its argument unchanged, so any lookup through it yields the key text
     * itself.
     */
    private static class Strings {
        public static String get(String key){
            return key;
        }
    }
    
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.CommTrans");

    /**
     * send treats any method value other than METHOD_GET as a POST.
     */
    public final static int METHOD_GET = 0;
    public final static int METHOD_POST = 1;

    /** key for the commtrans */
    public final static String COMMTRANS_KEY = "lisa.http.obj";
    /** key for the headers persistent across calls */
    public final static String PERSISTENT_HEADER_KEY = "lisa.http.persistentHeader";
    /** key for the returned headers */
    public final static String HTTP_RESPONSE_HEADER_KEY = "lisa.http.responseHeader";
    /** key for the returned response code */
    public final static String HTTP_RESP_CODE_KEY = "lisa.http.responseCode";
    /** key for the returned response msg */
    public final static String HTTP_RESP_MSG_KEY = "lisa.http.responseMsg";
    /** key for the html parser */
    public final static String HTML_PARSER = "lisa.http.htmlParser";

    private final static boolean ENABLE_WEPROXY_SUPPORT = true;
    /** user can explicitly set the host */
    public final static String PROXY_HTTP_HOST = "lisa.http.webProxy.host";
    /**
     * An empty proxy host means connect directly; setupForNewTrans picks the proxy only when the
     * host for the URL's scheme is non-empty.
     */
    private String webProxyHost = "";
    /** user can explicitly set the port */
    public final static String PROXY_HTTP_PORT = "lisa.http.webProxy.port";
    private int webProxyPort = 80;
    /** user can explicitly set the host for SSL */
    public final static String PROXY_HTTP_SSLHOST = "lisa.http.webProxy.ssl.host";
    private String webProxySSLHost = "";
    /** user can explicitly set the port for SSL */
    public final static String PROXY_HTTP_SSLPORT = "lisa.http.webProxy.ssl.port";
    private int webProxySSLPort = 443;

    public final static String HTTP_HEADER_FIELD_BASE = "lisa.http.header.";

    public final static String REFERER_KEY = "lisa.http.referer";

    /**
     * Caps the size of each read call; at Integer.MAX_VALUE the 48K buffer length is the effective
     * cap.
     */
    private int simMaxReadSize = Integer.MAX_VALUE;

    @NonNls
    private final static String KEEP_ALIVE_HEADER_FIELD = "Connection";
    @NonNls
    private final static String KEEP_ALIVE_HEADER_VALUE = "Keep-Alive";
    @NonNls
    private final static String CONTENT_LENGTH_HEADER_FIELD = "Content-Length";

    /**
     * readLine ends a line at this LF and drops CR characters, so both CRLF and a bare LF end a
     * line.
     */
    private final static char NEWLINE = (char) 10;

    @NonNls
    private final static String CRLF = "\r\n";

    /**
     * Outlives a single transaction when keep-alive applies; makeSocket returns it unchanged when
     * the next request targets the same resolved address and port.
     */
    private Socket sock = null;

    InetAddress thisHost = null;
    URL thisURL = null;

    /**
     * Set by makeSocketWithProxySupport; it makes the request line carry the absolute URL instead
     * of only the path.
     */
    private boolean thisTransProxying = false;

    /**
     * Response headers of the latest transaction, with keys lower-cased by processHeaderLine;
     * emptied at the start of every send.
     */
    ParameterList headerFields = new ParameterList();
    /**
     * Stays -1 until a Content-Length header is parsed; -1 makes getResult read the body until end
     * of stream.
     */
    int contentLength;

    /**
     * Set only by cleanUp after a successful read; lastURL becomes the Referer of the next
     * request.
     */
    InetAddress lastHost;
    URL lastURL;

    private String respCode;
    private String respMsg;

    /**
     * Lazily allocated by getCharBuffer and reused by every body read of this instance.
     */
    char[] pageBuff = null;

    private String pageString;

    private final static int BUFFER_SIZE = 48 * 1024;

    /**
     * When true, requests carry "Connection: Keep-Alive" and the socket may be reused between
     * transactions.
     */
    private boolean keepAliveOn = true;

    /**
     * Shared by all instances and created lazily on the first HTTPS connection.
     */
    private static SSLContext sslContext;

    /**
     * Null arguments to init give the default key managers, trust managers and random source. A
     * failure is logged, not thrown.
     */
    static void setupSSL() {
        try {
            if (sslContext != null)
                return;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
        } catch (Throwable tw) {
            cat.error(ModuleLegacy.resources.get("test.commt.badsslsetup", new String[0]), tw);
        }
    }

    /**
     * Returns null if SSLContext.getInstance itself failed during setup.
     */
    public static SSLContext getSSLContext() {
        if (sslContext == null)
            setupSSL();
        return sslContext;
    }

    //////////////////////////////////////////////////////////////////////////
    /// public methods
    //////////////////////////////////////////////////////////////////////////

    /** create a new HttpTransaction */
    public HttpTransaction() {

        // Resets both proxy hosts to empty and the ports to 80 and 443, so a new instance starts
        // without a proxy.
        if (ENABLE_WEPROXY_SUPPORT) {
            webProxyHost = "";
            webProxySSLHost = "";

            webProxyPort = 80;
            webProxySSLPort = 443;
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /** create and send a GET request. client must then call getResult() */
    public void sendGET(URL url) throws IOException {
        send(url, METHOD_GET, null, null, false, null);
    }

    /** create and send a GET request. client must then call getResult() */
    public void sendGET(URL url, ParameterList moreHeaderFields) throws IOException {
        // The extra header fields are written after Host and before the Connection header.
        send(url, METHOD_GET, null, null, false, moreHeaderFields);
    }

    //////////////////////////////////////////////////////////////////////////

    @NonNls
    public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";

    /** create and send a form POST request. client must then call getResult() */
    public void sendFORMPOST(URL url, String postParams, ParameterList moreHeaderFields) throws IOException {
        // encode is passed as false, so postParams must already be URL-encoded.
        sendPOST(url, postParams, CONTENT_TYPE_FORM_URLENCODED, false, moreHeaderFields);
    }

    /** create and send a POST request. client must then call getResult() */
    public void sendPOST(URL url, String postParams, String contentType, boolean encode, ParameterList moreHeaderFields)
	    throws IOException {
        send(url, METHOD_POST, postParams, contentType, encode, moreHeaderFields);
    }

    //////////////////////////////////////////////////////////////////////////

    private void send(URL url, int method, String postParams, String postContentType, boolean urlencode,
	    ParameterList moreHeaderFields) throws IOException {

        // Everything is buffered in the PrintWriter on the socket stream; nothing reaches the
        // server until the flush at the end.
        PrintWriter pw = null;
        try {
            // Must run first: it sets sock and thisTransProxying and resets contentLength and
            // headerFields for this exchange.
            setupForNewTrans(url);
            pw = new PrintWriter(sock.getOutputStream());
            String fl = "";
            if (thisTransProxying) {
                // if proxying, the fully qualified URL must be in the header
                // in such an instance, we might as well use the toString()
                fl = url.toString();
            } else {
                fl = url.getFile();
            }
            if (fl == null || fl.length() == 0)
                fl = "/";
            if (method == METHOD_GET)
                pw.print("GET ");
            else
                pw.print("POST "); // must be post
            pw.print(fl);
            // Under HTTP/1.0 a connection closes after each response unless Keep-Alive is
            // negotiated, hence the Connection header below.
            pw.print(" HTTP/1.0");
            pw.print(CRLF);

            // Points at the URL of the last transaction that completed in getResult.
            if (lastURL != null) {
                pw.print("Referer: ");
                pw.print(lastURL.toString());
                pw.print(CRLF);
            }

            pw.print("Host: " + url.getHost() + "");
            pw.print(CRLF); // host should be only host
	    
	    sendHTTPHeaders(pw, moreHeaderFields);

            if (keepAliveOn) {
                pw.print(KEEP_ALIVE_HEADER_FIELD + ": " + KEEP_ALIVE_HEADER_VALUE);
                pw.print(CRLF);
            }

            if (!StrUtil.isEmpty(url.getUserInfo()))
                doBasicAuthHeaders(pw, url.getUserInfo());

            // postParams must be non-null here because its bytes are counted below; the content
            // type defaults to form-urlencoded.
            if (method == METHOD_POST) {
                pw.print("Content-type: ");
                if (postContentType == null)
                    postContentType = CONTENT_TYPE_FORM_URLENCODED;
                if (urlencode)
                    postParams = HtmlUtils.encodeForPOST(postParams);
                pw.print(postContentType);
                pw.print(CRLF);

                // Counts bytes in the platform default charset, so "a=1&b=2" gives 7, and a
                // non-ASCII character may count as several bytes.
                pw.print("Content-length: " + postParams.getBytes().length + "");
                pw.print(CRLF);

                pw.print(CRLF);
                pw.print(postParams);
                pw.print(CRLF);
            }

            // For a GET this blank line is what ends the header block.
            pw.print(CRLF);
            pw.flush();
            sock.getOutputStream().flush();
        } catch (ConnectException ce) {
            cat.debug(ModuleLegacy.resources.get("test.commt.badconnect", new String[0]) + " " + url.toString());
            throw ce;
        } catch (IOException ioe) {
            cat.debug(ModuleLegacy.resources.get("test.commt.ioex", new String[0]), ioe);
            throw ioe;
        }
    }

    @NonNls
    public static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Writes "Authorization: BASIC " followed by the Base64 of the user info in the default
     * charset, so "user:pw" becomes "dXNlcjpwdw==".
     */
    private void doBasicAuthHeaders(PrintWriter pw, String userInfo) {
        pw.print(AUTHORIZATION_HEADER);
        pw.print(": BASIC ");
        String s = new String(Base64.encodeBase64(userInfo.getBytes()));
        pw.print(s);
        pw.print(CRLF);
    }

    /**
     * Reverses doBasicAuthHeaders: the field name and the "basic " prefix match
     * case-insensitively, so "Basic dXNlcjpwdw==" decodes to "user:pw". Any other header gives
     * null.
     */
    public static String parseBasicAuthHeader(String headerField, String headerValue) throws IOException {
	if (AUTHORIZATION_HEADER.equalsIgnoreCase(headerField) && headerValue.toLowerCase().startsWith("basic ")) {
	    String value = headerValue.substring("basic ".length());
	    value = value.trim();
	    return new String(Base64.decodeBase64(value.getBytes()));
	}
	return null;
    }

    /**
     * Writes the fields in enumeration order; a null list writes nothing.
     */
    private void sendHTTPHeaders(PrintWriter pw, ParameterList moreHeaderFields) {

	if (moreHeaderFields != null) {
	    Enumeration e = moreHeaderFields.terms();
	    while (e.hasMoreElements())
		sendHeaderField(pw, (Parameter) e.nextElement());
	}
    }

    /**
     * A key already ending in a colon only gets a space, so both "X-A:" and "X-A" produce "X-A:
     * v".
     */
    private void sendHeaderField(PrintWriter pw, Parameter p) {
        String key = p.getKey();
        String s = p.getValue();
        String value = null;
        value = s;
        pw.print(key);
        if (key.endsWith(":"))
            pw.print(" ");
        else
            pw.print(": ");
        pw.print(value);
        pw.print(CRLF);
        if (cat.isDebugEnabled())
            cat.debug("sent header field " + key + "=" + value);
    }

    public String getResult() throws Exception {
        return getResult(false);
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Parse the response and return only the body, or headers and body based on the given flag.
     * 
     * @param withHeaders whether the status line and headers are included in the result
     * @return the response text, or null if it could not be read
     * @throws Exception
     */
    public String getResult(boolean withHeaders) throws Exception {
        // Any failure, including a bad status line, is logged at info level and yields null;
        // pageString is cleared first, so a failed read never returns the previous page.
        try {
            pageString = null;
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
            // contentLength was reset to -1 by setupForNewTrans and is only set by header parsing
            // below, so a fresh transaction starts with the 48K capacity.
            CharArrayWriter car = new CharArrayWriter(contentLength > 0 ? contentLength + 256 : BUFFER_SIZE);
            // 48K default - * 2 bytes = 96K
            String fLine = readLine(in);
            if (withHeaders) {
                car.write(fLine);
                car.write(NEWLINE);
            }
            // firstLine also records respCode and respMsg as a side effect.
            if (!firstLine(fLine)) {
                throw new Exception(ModuleLegacy.resources.get("test.commt.badhhtpresp", new String[0]) + " " + fLine, null);
            }
            boolean c = false;
            // Header lines are appended with LF only, and only when withHeaders is set; the loop
            // stops on a blank line, at end of stream or on a line starting with a space.
            do {
                String l = readLine(in);
                if (withHeaders) {
                    car.write(l);
                    car.write(NEWLINE);

                }
                c = processHeaderLine(thisURL.getHost(), l);
            } while (!c);
            // ok we read everything - grab the page
            CharArrayWriter body = new CharArrayWriter();
            // With no Content-Length the body runs to end of stream; otherwise exactly
            // contentLength chars are read.
            if (contentLength < 0)
                readUntilDone(in, body);
            else
                readFully(in, body);
            // ISO-8859-1 maps each byte to one char, so this restores the raw bytes and decodes
            // them in the default charset; a UTF-8 "é" read as two chars becomes one "é" when the
            // default is UTF-8.
            car.write(new String(body.toString().getBytes("ISO-8859-1")));
            pageString = car.toString();
            // Runs only on the success path, so a failed read skips the draining, the Referer
            // update and the socket close.
            cleanUp();
        } catch (Exception ex) {
            cat.info(ModuleLegacy.resources.get("test.commt.badread", new String[0]), ex);
        }
        return pageString;
    }

    /**
     * Each read is capped by the buffer, by simMaxReadSize and by what remains; for a
     * Content-Length of 100000 the reads are at most 49152, 49152 and 1696. A short stream ends
     * the loop early without error.
     */
    private void readFully(Reader in, CharArrayWriter writeTo) throws IOException {
        char buff[] = getCharBuffer();
        int read = 0, sofar;
        for (sofar = 0; sofar < contentLength;) {
            int maxRead = Math.min(buff.length, simMaxReadSize);
            // make sure we don't over-read
            maxRead = Math.min(maxRead, contentLength - sofar);
            read = in.read(buff, 0, maxRead);
            if (read == -1)
                break;
            writeTo.write(buff, 0, read);
            sofar += read;
        }
    }

    /**
     * Returns only when the stream reports its end, so it depends on the server closing the
     * connection.
     */
    private void readUntilDone(Reader in, CharArrayWriter writeTo) throws IOException {
        char buff[] = getCharBuffer();
        int read = 0;
        do {
            int maxRead = Math.min(buff.length, simMaxReadSize);
            read = in.read(buff, 0, maxRead);
            if (read == -1)
                break;
            writeTo.write(buff, 0, read);
        } while (read != -1);
    }

    /**
     * Returns the live list, which the next send empties.
     */
    public ParameterList getResponseHeaders() {
        return headerFields;
    }

    /**
     * Errors on close are ignored; sock becomes null, so the next send opens a fresh socket.
     */
    public void close() {
        try {
            if (sock != null)
                sock.close();
            sock = null;
        } catch (Exception e) {
        }
    }

    public String getResponseCode() {
        return respCode;
    }

    public String getResponseMsg() {
        return respMsg;
    }

    /**
     * Requires a parsed status line, since respCode is null before one is read; only the exact
     * code "200" counts as good.
     */
    public boolean isGoodResponse() {
        return getResponseCode().equals("200");
    }

    /**
     * An exception takes priority; otherwise the code selects a resource such as
     * "test.commt.resp404", and when the lookup is empty or starts with the base key, the text
     * "test.commt.resp 404" is returned.
     */
    public String explainWhatHappened(URL url, Exception ex) {
        if (ex != null) {
            if (ex instanceof ConnectException) {
                return ModuleLegacy.resources.get("test.commt.badconnect", new String[0]) + " " + url.toString();
            } else if (ex instanceof IOException) {
                return ModuleLegacy.resources.get("test.commt.ioex", new String[0]) + ": " + ex.getMessage();
            }
            return ModuleLegacy.resources.get("test.commt.ex", new String[0]) + ": " + ex.getMessage();
        }

        // now try response code
        String respCode = getResponseCode();
        if (StrUtil.isEmpty(respCode))
            return ModuleLegacy.resources.get("test.commt.ex", new String[0]);

        String commtBaseKey = "test.commt.resp";
        String foundMsg = ModuleLegacy.resources.get(commtBaseKey + respCode, new String[0]);
	
        // if not found, return the respCode
        if (StrUtil.isEmpty(foundMsg) || foundMsg.startsWith(commtBaseKey)) {
            return commtBaseKey + " " + respCode;
        }
        return foundMsg;
    }

    /**
     * The target host is resolved even when a proxy is used, so an unresolvable host fails here
     * before any connection.
     */
    private void setupForNewTrans(URL url) throws IOException {
	
	thisURL = url;
	thisHost = InetAddress.getByName(url.getHost());
	thisTransProxying = false;
	boolean ssl = url.getProtocol().equalsIgnoreCase("https");
	
	if ((ssl && webProxySSLHost.length() > 0) || (!ssl && webProxyHost.length() > 0)) {
	    makeSocketWithProxySupport(ssl);
	} else {
	    makeSocketNonProxy(url, ssl);
	}
	contentLength = -1;
	// Cleared only after the socket is ready, so a connection failure leaves the previous response
	// headers in place.
	headerFields.removeAllParameters();
    }

    /**
     * A URL without an explicit port uses 443 for https and 80 otherwise.
     */
    private void makeSocketNonProxy(URL url, boolean ssl) throws IOException {
	int port = url.getPort();
	if (port == -1) {
	    if (ssl)
		port = 443;
	    else
		port = 80;
	}
	
	sock = makeSocket(keepAliveOn, sock, url.getHost(),port, ssl);

    }
    
    private void makeSocketWithProxySupport(boolean ssl) throws IOException {
	if (ssl)
	    sock = makeSocket(keepAliveOn, sock, webProxySSLHost, webProxySSLPort, ssl);
	else
	    sock = makeSocket(keepAliveOn, sock, webProxyHost, webProxyPort, ssl);

	thisTransProxying = true;
    
    }

    /**
     * A socket is reused only if keep-alive is on and both the resolved address and the port
     * match; otherwise the old socket is closed, with errors ignored, and a new one is made.
     */
    private static Socket makeSocket(boolean keepAliveOn, Socket lastSock, String host, int port, boolean ssl) throws IOException, UnknownHostException {
	Socket sock = null;
	InetAddress hostAddress = InetAddress.getByName(host);
	if (keepAliveOn && lastSock != null) {
	    if (lastSock.getInetAddress().equals(hostAddress) && lastSock.getPort() == port) {
		return lastSock;
	    }
	}
	    
	if (lastSock != null) {
	    try {
		lastSock.close();
		lastSock = null;
	    } catch (Throwable tw) {
	    }
	}
	
	if (ssl) {
	    if (sslContext == null)
		setupSSL();    
	    SocketFactory factory = sslContext.getSocketFactory();
	    sock = factory.createSocket(host, port);
	    SSLParameters params = ((SSLSocket) sock).getSSLParameters();
	    // Turning on HTTPS endpoint identification makes the TLS handshake check the server
	    // certificate against the host name.
	    params.setEndpointIdentificationAlgorithm("HTTPS");
	    ((SSLSocket) sock).setSSLParameters(params);
	} else {
	    sock = new Socket(hostAddress, port);
	}
	cat.debug("We're CREATING A NEW a socket.");
	// SO_LINGER of 2 lets close wait up to two seconds for unsent data; TCP_NODELAY turns off
	// Nagle buffering, so small request writes go out at once.
	sock.setSoLinger(true, 2);
	sock.setTcpNoDelay(true);
	return sock;
    }
    
    
    /**
     * Records this transaction as the last one, for the next Referer.
     */
    private void cleanUp() throws IOException {
        lastHost = thisHost;
        lastURL = thisURL;
        // kill the socket input stream - if data is available
        try {
            // Drains bytes already waiting, so leftovers cannot be read as the start of the next
            // response on a kept socket.
            while (sock.getInputStream().available() > 0)
                sock.getInputStream().read();
        } catch (Exception ex) {
        }

        // The socket is kept only when keep-alive is on and the response's Connection value equals
        // "Keep-Alive" ignoring case.
        boolean closeIt = true;
        if (keepAliveOn) {
            String v = headerFields.getParameterValue("Connection");
            if (v != null && v.equalsIgnoreCase("Keep-Alive")) {
                closeIt = false;
            }
        }
	
        if (closeIt) {
            if (sock != null)
                sock.close();
            sock = null;
            cat.debug("We closed the socket.");
        } else {
            cat.debug("We're Keeping a socket.");
        }
    }

    private char[] getCharBuffer() {
        if (pageBuff == null)
            pageBuff = new char[BUFFER_SIZE];
        return pageBuff;
    }

    /**
     * "HTTP/1.1 404 Not Found" yields respCode "404" and respMsg "Not", since only the third token
     * is kept. A line like "HTTP/1.0 " holds one token and is accepted with respCode and respMsg
     * unchanged.
     */
    boolean firstLine(String l) {

        String rc, rm;
        if (l.startsWith("HTTP") && l.indexOf(' ') != -1) {
            StringTokenizer st = new StringTokenizer(l, " ");
            if (st.countTokens() < 2) {
                // not a problem
                cat.debug("Unable to determine HTTP response code and message from: " + l);
                return true;
            }

            st.nextElement(); // first element eat it

            rc = (String) st.nextElement();
            rm = "";
            
	    if (st.hasMoreTokens())
                rm = (String) st.nextElement();

            respCode = rc;
            respMsg = rm;
            return true;

        }
        return false;
    }

    /**
     * Returns true to end the header block. The line is split at its first colon, so
     * "Content-Length: 120" sets contentLength to 120 and stores ("content-length", "120"); lines
     * with no colon are skipped.
     */
    boolean processHeaderLine(String host, String l) {
        if (l == null || l.length() == 0 || Character.isSpaceChar(l.charAt(0))) {
            return true;
        }
        if (l.indexOf(':') != -1) {
            String key = l.substring(0, l.indexOf(':'));
            String value = l.substring(l.indexOf(':') + 1).trim();
            if (value.endsWith(" "))
                value = value.trim(); // some servers have trailing
            if (key.equalsIgnoreCase("Content-Length")) {
                // A non-numeric value throws NumberFormatException, which getResult's catch turns
                // into a null result.
                contentLength = Integer.parseInt(value);
            }
            headerFields.addParameter(new Parameter(key.toLowerCase(), value));
        }
        return false;
    }

    /**
     * Reads one char at a time, so nothing beyond the line is consumed from the reader; "HTTP/1.0
     * 200 OK\r\n" gives "HTTP/1.0 200 OK", and end of stream gives null only when no chars were
     * read.
     */
    public static String readLine(Reader in) throws IOException {
        StringBuffer s = new StringBuffer(64);
        char thisChar = 0;
        int ichar = 0;

        for (;;) {
            ichar = in.read();
            if (ichar == -1) {
                if (s.length() > 0) {
                    return s.toString();
                } else {
                    return null;
                }
            }
            thisChar = (char) ichar;
            if (ichar == -1 || thisChar == NEWLINE)
                return s.toString();
            // ignore return chars
            if (thisChar == '\r')
                continue;
            s.append((char) ichar);
        }
    }

    /**
     * Same rules as the Reader version, with each byte taken directly as a char, as ISO-8859-1
     * would decode it.
     */
    public static String readLine(InputStream in) throws IOException {
	StringBuffer s = new StringBuffer(64);
	char thisChar = 0;
	int ichar = 0;

	for (;;) {
	    ichar = in.read();
	    if (ichar == -1) {
		if (s.length() > 0) {
		    return s.toString();
		} else {
		    return null;
		}
	    }
	    thisChar = (char) ichar;
	    if (ichar == -1 || thisChar == NEWLINE)
		return s.toString();
	    // ignore return chars
	    if (thisChar == '\r')
		continue;
	    s.append((char) ichar);
	}
    }

}
