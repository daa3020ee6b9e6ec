/*
 * Runs a local HTTP proxy that records the traffic passing through it. start builds a Jetty server
 * on localhost whose only servlet is a RecordingServlet. For each proxied request, two Recorder
 * transformers copy the request and response bodies into that request's Exchange as the bytes
 * stream past, and they forward the bytes unchanged. When the server's response completes,
 * makeTrans builds a ProxyTrans from the headers and the copied bodies and hands it to the
 * listener; failures go to the listener as errors or warnings. Set the upstream proxy before
 * start; stop shuts the server down and may be called more than once.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.proxy.AsyncMiddleManServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * The HTTP proxy of the web recorder: a browser (or any HTTP client) set to use it on a port of
 * this machine gets its pages through it, and each request with its response is handed to the
 * listener as a {@link ProxyTrans}. The proxying itself is Jetty's proxy servlet.
 */
public class RecordingProxy {

    private static final Log log = LogFactory.getLog(RecordingProxy.class);

    /**
     * The request attribute name under which each client request keeps its Exchange, so both
     * transformers and the completion callback find the same buffers.
     */
    @NonNls private static final String EXCHANGE_ATTR = RecordingProxy.class.getName() + ".exchange";
    @NonNls private static final String POST = "POST";
    @NonNls private static final String HTML = "text/html";
    @NonNls private static final String GZIP = "gzip";
    @NonNls private static final String UTF8 = "UTF-8";

    private final ProxyListener listener;
    /**
     * When true, makeTrans drops every response whose Content-Type does not begin with text/html,
     * so the listener never hears of images, scripts or styles.
     */
    private final boolean htmlOnly;
    /**
     * Read when the servlet builds its HTTP client; an empty or null host means traffic goes
     * straight to the target servers.
     */
    private String upstreamHost;
    private int upstreamPort;
    private Server server;

    /**
     * @param htmlOnly record only the transactions answered with an HTML page
     */
    public RecordingProxy(ProxyListener listener, boolean htmlOnly) {
        this.listener = listener;
        this.htmlOnly = htmlOnly;
    }

    /** Sends the recorded traffic on through another proxy. */
    public void setUpstreamProxy(String host, int port) {
        this.upstreamHost = host;
        this.upstreamPort = port;
    }

    /**
     * Starts listening on localhost.
     *
     * @param port the port; 0 takes a free one
     */
    public void start(int port) throws Exception {
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("WebRecorderProxy");
        // Daemon threads mean a proxy that is still running does not keep the JVM alive.
        pool.setDaemon(true);
        server = new Server(pool);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        // Port 0 lets the system choose a free port; getPort then reports the port actually bound.
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new RecordingServlet());
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/*");
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            // A failed start still stops the partly built server and clears the field before the
            // exception reaches the caller, so no threads or sockets stay open.
            stop();
            throw e;
        }
    }

    /** @return the port it listens on */
    public int getPort() {
        // Valid only after start: the connector added there is the only one, so index 0 is always
        // it.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            log.warn("Could not stop the recording proxy", e);
        }
        // Cleared even when stopping failed, so a second stop or a later start begins from
        // nothing.
        server = null;
    }

    /** What is known of one request and its response while it passes. */
    private static final class Exchange {
        /**
         * Each buffer collects every chunk of its body in order, because transform is called once
         * per chunk until finished.
         */
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        final ByteArrayOutputStream response = new ByteArrayOutputStream();
    }

    /** Keeps a copy of the content passing through, and passes it on unchanged. */
    private static final class Recorder implements AsyncMiddleManServlet.ContentTransformer {
        private final ByteArrayOutputStream copy;

        Recorder(ByteArrayOutputStream copy) {
            this.copy = copy;
        }

        public void transform(ByteBuffer input, boolean finished, List<ByteBuffer> output) {
            // Reading from a slice leaves the position of input untouched, so the same buffer can
            // still be forwarded whole afterwards.
            ByteBuffer b = input.slice();
            byte[] bytes = new byte[b.remaining()];
            b.get(bytes);
            // Writes to one copy are made under its lock, so chunks appended from different
            // threads do not interleave.
            synchronized (copy) {
                copy.write(bytes, 0, bytes.length);
            }
            output.add(input);
        }
    }

    private final class RecordingServlet extends AsyncMiddleManServlet {
        private static final long serialVersionUID = 1L;

        /**
         * Creates the Exchange on first use and stores it on the request; being synchronized on
         * the servlet, two callbacks that ask at the same moment still get one shared Exchange
         * instead of two.
         */
        private synchronized Exchange exchange(HttpServletRequest clientRequest) {
            Exchange e = (Exchange) clientRequest.getAttribute(EXCHANGE_ATTR);
            if (e == null) {
                e = new Exchange();
                clientRequest.setAttribute(EXCHANGE_ATTR, e);
            }
            return e;
        }

        @Override
        protected HttpClient createHttpClient() throws javax.servlet.ServletException {
            HttpClient client = super.createHttpClient();
            // The upstream proxy becomes part of the servlet's client, so every forwarded request
            // goes through it.
            if (!StrUtil.isEmpty(upstreamHost)) {
                client.getProxyConfiguration().getProxies().add(new HttpProxy(upstreamHost, upstreamPort));
            }
            return client;
        }

        @Override
        protected ContentTransformer newClientRequestContentTransformer(HttpServletRequest clientRequest, Request proxyRequest) {
            return new Recorder(exchange(clientRequest).request);
        }

        @Override
        protected ContentTransformer newServerResponseContentTransformer(HttpServletRequest clientRequest, HttpServletResponse proxyResponse,
                Response serverResponse) {
            return new Recorder(exchange(clientRequest).response);
        }

        @Override
        protected void onProxyResponseSuccess(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse) {
            try {
                // The transaction is built before the superclass finishes the exchange with the
                // client, while the request and its attribute are still readable. A failure to
                // build it is reported as an error, and the browser still gets its page.
                ProxyTrans pt = makeTrans(clientRequest, serverResponse, exchange(clientRequest));
                if (pt != null) {
                    listener.newTrans(pt);
                }
            } catch (Exception e) {
                listener.error(rewriteTarget(clientRequest), e);
            }
            super.onProxyResponseSuccess(clientRequest, proxyResponse, serverResponse);
        }

        @Override
        protected void onProxyResponseFailure(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse,
                Throwable failure) {
            // The failure is passed on to the superclass first, and the listener is only warned;
            // no transaction is recorded for that request.
            super.onProxyResponseFailure(clientRequest, proxyResponse, serverResponse, failure);
            listener.warning(rewriteTarget(clientRequest), failure);
        }

        /** @return the transaction; null when it is not an HTML page and only pages are recorded */
        private ProxyTrans makeTrans(HttpServletRequest clientRequest, Response serverResponse, Exchange e) throws IOException {
            String contentType = serverResponse.getHeaders().get(HttpHeader.CONTENT_TYPE);
            // The test ignores case and parameters, so "Text/HTML; charset=UTF-8" counts as a
            // page.
            boolean textHTML = contentType != null && contentType.toLowerCase().startsWith(HTML);
            if (htmlOnly && !textHTML) {
                return null;
            }
            ProxyTrans pt = new ProxyTrans();
            pt.url = rewriteTarget(clientRequest);
            pt.responseUrl = pt.url;
            pt.referer = clientRequest.getHeader(HttpHeader.REFERER.asString());
            pt.textHTML = textHTML;
            // the charset the URL and form arguments are decoded in when they become a step
            pt.setRequestCharset(clientRequest.getCharacterEncoding() == null ? UTF8 : clientRequest.getCharacterEncoding());
            if (POST.equalsIgnoreCase(clientRequest.getMethod())) {
                // 1 marks a POST; the recorder displays 0 as GET and any other value as POST.
                pt.method = 1;
                pt.postEnc = clientRequest.getContentType();
                // The copied request body is decoded in the request charset and parsed as form
                // arguments, e.g. "a=1&b=2" gives two parameters.
                pt.postArgs = new ParameterList(decode(e.request.toByteArray(), pt.getRequestCharset()));
            }

            // Comes from the charset parameter of the Content-Type, e.g. "text/html;
            // charset=ISO-8859-1" gives ISO-8859-1. With no parameter it is null, and decode then
            // falls back to UTF-8.
            String charset = MimeTypes.getCharsetFromContentType(contentType);
            pt.setResponseCharset(charset);
            byte[] body = e.response.toByteArray();
            // When the server declared gzip encoding, the copy is unzipped before decoding, so the
            // stored body is text and not compressed bytes.
            if (GZIP.equalsIgnoreCase(serverResponse.getHeaders().get(HttpHeader.CONTENT_ENCODING))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = IO.readBytes(in);
                }
            }
            HtmlResponseWrapper response = new HtmlResponseWrapper();
            // Rebuilds the raw header block: a status line such as "HTTP/1.1 200 OK", then CRLF
            // and the response header fields.
            response.setHeaders(serverResponse.getVersion() + " " + serverResponse.getStatus() + " " + StrUtil.safeString(serverResponse.getReason())
                    + "\r\n" + serverResponse.getHeaders());
            response.setBody(decode(body, charset));
            pt.setResponse(response);
            // Only HTML pages are parsed for a step name; other responses keep whatever name
            // ProxyTrans gives them.
            if (textHTML) {
                pt.parseResponseForName();
            }
            return pt;
        }
    }

    private static String decode(byte[] bytes, String charset) {
        Charset cs = StandardCharsets.UTF_8;
        // A missing, empty or unsupported charset name falls back to UTF-8 instead of failing, so
        // a bad server header still yields readable text.
        if (!StrUtil.isEmpty(charset) && Charset.isSupported(charset)) {
            cs = Charset.forName(charset);
        }
        return new String(bytes, cs);
    }
}
