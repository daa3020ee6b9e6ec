package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.http.HttpClientConstants;
import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.http.LisaBasicCookieStore;
import com.obvelor.lisa.http.LisaHttpClient;
import com.obvelor.lisa.http.SSLSocketFactoryHelper;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.tools.HttpTransaction;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP connection of a running test. One lives in each test's state (under
 * {@link #COMMTRANS_KEY}) so that consecutive HTTP steps share cookies and keep-alive
 * connections. A request is sent with sendGET / sendPOST / sendHEAD and its response read with
 * getResult. Header fields kept in the state under {@link #PERSISTENT_HEADER_KEY} go with every
 * request; the response code and headers of the last response are put into the state.
 * A web proxy is used when lisa.http.webProxy.host (and lisa.http.webProxy.ssl.host for https) is
 * set in the test's state.
 */
public class CommTrans {
    private static final Log cat = LogFactory.getLog(CommTrans.class);

    @NonNls public static final String COMMTRANS_KEY = "lisa.http.obj";
    @NonNls public static final String PERSISTENT_HEADER_KEY = "lisa.http.persistentHeader";
    @NonNls public static final String HTTP_RESPONSE_HEADER_KEY = "lisa.http.responseHeader";
    @NonNls public static final String HTTP_RESP_CODE_KEY = "lisa.http.responseCode";
    @NonNls public static final String HTTP_RESP_MSG_KEY = "lisa.http.responseMsg";
    @NonNls public static final String PROXY_HTTP_HOST = "lisa.http.webProxy.host";
    @NonNls public static final String PROXY_HTTP_PORT = "lisa.http.webProxy.port";
    @NonNls public static final String PROXY_HTTP_SSLHOST = "lisa.http.webProxy.ssl.host";
    @NonNls public static final String PROXY_HTTP_SSLPORT = "lisa.http.webProxy.ssl.port";

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_HEAD = 2;

    /**
     * Whether each transaction measures its own network and server times (through the socket
     * tracker, see {@link CommTransStats}); off unless lisa.commtrans.stats is true.
     */
    public static final boolean DO_CT_STATS = StrUtil.safeBooleanValue(System.getProperty("lisa.commtrans.stats"), false);

    /**
     * One list shared by every connection and returned as is by getDefaultHeader, so a change to
     * it reaches every later request.
     */
    private static final ParameterList DEFAULT_HEADER = new ParameterList();
    static {
        DEFAULT_HEADER.addParameter(new Parameter("User-Agent", HttpClientConstants.DEF_USER_AGENT));
        DEFAULT_HEADER.addParameter(new Parameter("Accept", "*/*"));
        DEFAULT_HEADER.addParameter(new Parameter("Accept-Language", "en-us"));
        DEFAULT_HEADER.addParameter(new Parameter("Accept-Encoding", HttpClientConstants.GZIP_ENCODING));
    }

    private final TestExec ts;
    private final LisaHttpClient client = new LisaHttpClient();
    private SslCertInfo sslCertInfo;
    private boolean sslConfigured;

    private URL thisURL;
    private URL lastURL;
    private HttpRequestBase request;
    private byte[] requestBody;
    private HttpResponse response;
    private byte[] rawBody;
    private String charset;
    /**
     * Two slots: [0] the content type, [1] the charset.
     */
    private String[] contentTypeAndCharset = new String[2];
    private String respCode;
    private String respMsg;
    private long startTime;
    private long timeTook;
    private CommTransStats stats;

    /**
     * Makes a connection for the test; it is not put into the test's state (see
     * {@link #getCommTrans(TestExec)}).
     */
    public CommTrans(TestExec ts) {
        this.ts = ts;
        // Each connection has its own cookie store, so two tests never share cookies.
        client.setCookieStore(new LisaBasicCookieStore());
    }

    // ------------------------------------------------------------------ per test

    /** @return the test's connection, made when it has none */
    public static CommTrans getCommTrans(TestExec ts) {
        return getCommTrans(ts, true);
    }

    /**
     * @param create whether to make the connection when the test has none
     * @return the test's connection, or null
     */
    public static CommTrans getCommTrans(TestExec ts, boolean create) {
        // Locking on the test stops two of its threads from each making and storing a connection.
        synchronized (ts) {
            Object o = ts.getStateObject(COMMTRANS_KEY);
            // Anything else stored under the key counts as no connection and, with create, is
            // replaced.
            if (o instanceof CommTrans) {
                return (CommTrans) o;
            }
            if (!create) {
                return null;
            }
            CommTrans c = new CommTrans(ts);
            ts.setStateObject(COMMTRANS_KEY, c);
            return c;
        }
    }

    /**
     * Closes the test's connection and takes it out of the test's state.
     */
    public static void destroyCommTrans(TestExec ts) {
        // create is false so that no connection is made only to be closed.
        CommTrans c = getCommTrans(ts, false);
        if (c != null) {
            c.destroy();
        }
    }

    /** @return the header fields every request of the test carries (never null) */
    public static ParameterList getPersistentHeaders(TestExec ts) {
        // The same lock as getCommTrans. The new list is stored, so fields added to it later stay
        // for the rest of the test.
        synchronized (ts) {
            Object o = ts.getStateObject(PERSISTENT_HEADER_KEY);
            if (o instanceof ParameterList) {
                return (ParameterList) o;
            }
            ParameterList pl = new ParameterList();
            ts.setStateObject(PERSISTENT_HEADER_KEY, pl);
            return pl;
        }
    }

    /**
     * Adds header fields to those every request of the test carries, replacing fields of the same
     * name.
     */
    public static void addThesePersistentFields(TestExec ts, ParameterList fields) {
        if (fields == null) {
            return;
        }
        ParameterList pl = getPersistentHeaders(ts);
        // Locks the list itself, so concurrent adds and removes on the same test do not
        // interleave.
        synchronized (pl) {
            for (Parameter p : fields) {
                if (pl.containsKey(p.getKey())) {
                    // An existing field keeps its place and only takes the new value.
                    pl.getParameter(p.getKey()).setValue(p.getValue());
                } else {
                    // A new Parameter is stored rather than p, so later changes to the caller's
                    // list do not reach the persistent fields.
                    pl.addParameter(new Parameter(p.getKey(), p.getValue()));
                }
            }
        }
    }

    /**
     * Removes header fields, by name, from those every request of the test carries.
     */
    public static void removeThesePersistentFields(TestExec ts, ParameterList fields) {
        if (fields == null) {
            return;
        }
        ParameterList pl = getPersistentHeaders(ts);
        synchronized (pl) {
            for (Parameter p : fields) {
                pl.removeParameter(p.getKey());
            }
        }
    }

    /** @return the header fields of the test's last response, or null */
    public static ParameterList getResponseHeaders(TestExec ts) {
        Object o = ts.getStateObject(HTTP_RESPONSE_HEADER_KEY);
        return o instanceof ParameterList ? (ParameterList) o : null;
    }

    /** @return the header fields a request carries by default */
    public static ParameterList getDefaultHeader() {
        return DEFAULT_HEADER;
    }

    // ------------------------------------------------------------------ simple fetches

    /** @return the content of a URL */
    public static byte[] fetchAURLAsBytes(URL url) throws IOException, TestRunException {
        // A test of its own and a fresh connection, so no running test's state or cookies are
        // touched.
        CommTrans c = new CommTrans(TestExec.makeSimpleTestExec());
        try {
            c.sendGET(url);
            c.getResult();
            // A response without a body gives an empty array, never null.
            return c.rawBody == null ? new byte[0] : c.rawBody;
        } finally {
            c.close();
        }
    }

    /**
     * @param charset the charset of the content; null for the one the response names
     * @return the content of a URL as text
     */
    public static String fetchAURLAsString(URL url, Charset charset) throws IOException, TestRunException {
        CommTrans c = new CommTrans(TestExec.makeSimpleTestExec());
        try {
            c.sendGET(url);
            String body = c.getResult();
            // A given charset wins over the one the response names.
            if (charset != null && c.rawBody != null) {
                return new String(c.rawBody, charset);
            }
            return body;
        } finally {
            c.close();
        }
    }

    /**
     * Reads a line, without its line end; a carriage return is dropped.
     *
     * @return the line, or null at the end of the input
     */
    public static String readLine(Reader in) throws IOException {
        return HttpTransaction.readLine(in);
    }

    // ------------------------------------------------------------------ sending

    /**
     * Sets the client certificate of the https requests that follow; null for none.
     */
    public void setSSLCertInfo(SslCertInfo info) {
        this.sslCertInfo = info;
        // Cleared so the next https request registers the new certificate; once set, setupSsl does
        // nothing until this is called again.
        this.sslConfigured = false;
    }

    public void sendGET(URL url) throws IOException {
        sendGET(url, null);
    }

    public void sendGET(URL url, ParameterList moreHeaderFields) throws IOException {
        send(url, new HttpGet(url.toString()), METHOD_GET, null, null, moreHeaderFields);
    }

    public void sendHEAD(URL url, ParameterList moreHeaderFields) throws IOException {
        send(url, new HttpHead(url.toString()), METHOD_HEAD, null, null, moreHeaderFields);
    }

    /**
     * @param contentType the type of the body; form URL-encoded when null
     */
    public void sendPOST(URL url, byte[] body, String contentType, ParameterList moreHeaderFields) throws IOException {
        HttpPost post = new HttpPost(url.toString());
        post.setEntity(new ByteArrayEntity(body == null ? new byte[0] : body));
        String type = StrUtil.isEmpty(contentType) ? HttpClientConstants.CONTENT_TYPE_FORM_URLENCODED : contentType;
        send(url, post, METHOD_POST, body, type, moreHeaderFields);
    }

    private void send(URL url, HttpRequestBase req, int method, byte[] body, String contentType,
            ParameterList moreHeaderFields) throws IOException {
        // The previous URL becomes lastURL, which is sent below as the Referer.
        lastURL = thisURL;
        thisURL = url;
        request = req;
        requestBody = body;
        // The previous response's results are cleared first, so a failing execute leaves none
        // behind and getResult then throws.
        response = null;
        rawBody = null;
        respCode = null;
        respMsg = null;
        charset = null;
        contentTypeAndCharset = new String[2];

        // Set or removed on every request, since the proxy values in the state can change between
        // steps.
        setupProxy(url);
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            setupSsl();
        }

        // setHeader replaces a field of the same name, so later sets win: defaults, then Referer,
        // then persistent fields, then this request's fields, and finally Content-Type and
        // Authorization.
        setHeaders(req, DEFAULT_HEADER);
        if (lastURL != null) {
            req.setHeader("Referer", lastURL.toString());
        }
        if (ts != null) {
            setHeaders(req, getPersistentHeaders(ts));
        }
        setHeaders(req, moreHeaderFields);
        if (contentType != null) {
            req.setHeader(HttpClientConstants.CONTENT_TYPE_HEADER, contentType);
        }
        // User info in the URL becomes Basic authentication; "u:p" gives "Basic dTpw".
        if (!StrUtil.isEmpty(url.getUserInfo())) {
            req.setHeader(HttpClientConstants.AUTHORIZATION_HEADER,
                    "Basic " + org.apache.commons.codec.binary.Base64.encodeBase64String(url.getUserInfo().getBytes(Charset.forName("UTF-8"))));
        }

        if (DO_CT_STATS && ts != null) {
            stats = new CommTransStats();
            stats.setupForNewTrans(ts, url, method, false);
        }
        // The timing covers the request and reading the whole body, as timeTook is taken after the
        // body is read.
        startTime = System.currentTimeMillis();
        try {
            response = client.execute(req);
        } catch (IOException e) {
            // A failed request still records its time, and is flagged in the stats before the
            // exception goes on.
            timeTook = System.currentTimeMillis() - startTime;
            if (stats != null) {
                stats.setIoFailed(true);
            }
            cat.debug(ModuleLegacy.resources.get("test.commt.ioex") + " " + url, e);
            throw e;
        }
        respCode = String.valueOf(response.getStatusLine().getStatusCode());
        respMsg = response.getStatusLine().getReasonPhrase();
        rawBody = response.getEntity() == null ? new byte[0] : HttpResponseUtils.getCurrentPageRawContent(response);
        timeTook = System.currentTimeMillis() - startTime;
        if (stats != null) {
            stats.captureStats(response, true);
        }
        contentTypeAndCharset = HttpResponseUtils.getContentTypeAndCharset(response, rawBody);
        // Falls back to DEF_CHARSET when the response names no charset.
        charset = contentTypeAndCharset == null || StrUtil.isEmpty(contentTypeAndCharset[1])
                ? HttpClientConstants.DEF_CHARSET : contentTypeAndCharset[1];
        if (ts != null) {
            ts.setStateValue(HTTP_RESP_CODE_KEY, respCode);
            // per step too, where the response code assertion reads it
            if (ts.getCurrentNodeName() != null) {
                // A step named "Login" gets lisa.Login.http.responseCode.
                ts.setStateValue("lisa." + ts.getCurrentNodeName() + ".http.responseCode", respCode);
            }
            ts.setStateValue(HTTP_RESP_MSG_KEY, StrUtil.safeString(respMsg));
            ts.setStateObject(HTTP_RESPONSE_HEADER_KEY, HttpResponseUtils.getResponseHeaders(response));
        }
        if (response.getEntity() != null) {
            // Consuming the entity frees the connection, so the next request can reuse it.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /** Sets the header fields on the request, their values with the test's properties parsed in. */
    private void setHeaders(HttpRequestBase req, ParameterList fields) {
        if (fields == null) {
            return;
        }
        for (Parameter p : fields) {
            String key = p.getKey();
            // A key written as "Cookie:" is sent as "Cookie".
            if (key.endsWith(":")) {
                key = key.substring(0, key.length() - 1);
            }
            req.setHeader(key.trim(), ts == null ? p.getValue() : ts.parseInState(p.getValue()));
        }
    }

    private void setupProxy(URL url) {
        if (ts == null) {
            return;
        }
        boolean ssl = "https".equalsIgnoreCase(url.getProtocol());
        // An https URL uses only the ssl proxy keys, so with only the plain proxy set it goes
        // direct. Ports default to 443 and 80.
        String host = ts.getStateString(ssl ? PROXY_HTTP_SSLHOST : PROXY_HTTP_HOST, "");
        if (StrUtil.isEmpty(host)) {
            // Removed so that a proxy from an earlier request does not stay in place.
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            return;
        }
        int port = ts.getStateInt(ssl ? PROXY_HTTP_SSLPORT : PROXY_HTTP_PORT, ssl ? 443 : 80);
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
    }

    /**
     * Presents the client certificate set with {@link #setSSLCertInfo(SslCertInfo)}, read from
     * its key store, on the https connections.
     */
    private void setupSsl() throws IOException {
        if (sslConfigured || sslCertInfo == null) {
            return;
        }
        // With a test, the certificate settings are evaluated against its state each time this
        // runs.
        SslCertInfo info = ts == null ? sslCertInfo : sslCertInfo.cloneAndEvaluate(ts);
        if (!info.isConfigured()) {
            // A certificate that is not configured also counts as done, so nothing is checked
            // again until setSSLCertInfo.
            sslConfigured = true;
            return;
        }
        String path = info.getKeystorePath();
        String lower = path.toLowerCase();
        // "client.PFX" or "client.p12" is read as PKCS12; any other name uses the JVM's default
        // key store type.
        String type = lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12" : KeyStore.getDefaultType();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(type);
            char[] pw = info.getKeystorePassword() == null ? null : info.getKeystorePassword().toCharArray();
            ks.load(in, pw);
            // An empty key password falls back to the key store password.
            String keyPw = StrUtil.isEmpty(info.getKeyPassword()) ? info.getKeystorePassword() : info.getKeyPassword();
            // Registered for https on port 443, in place of this client's existing https scheme.
            Scheme https = new Scheme("https", 443, SSLSocketFactoryHelper.createSslSocketFactory(ks, keyPw, false, false,
                    false, StrUtil.isEmpty(info.getAlias()) ? null : info.getAlias()));
            client.getConnectionManager().getSchemeRegistry().register(https);
            sslConfigured = true;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to use the client certificate in " + path + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ the response

    /**
     * @return the body of the last response as text
     * @throws TestRunException when no request was answered
     */
    public String getResult() throws IOException, TestRunException {
        // There is no response both before the first request and after a failed one.
        if (response == null) {
            throw new TestRunException(ModuleLegacy.resources.get("test.commt.noresponse"), null);
        }
        return HttpResponseUtils.convertRawContent(response, rawBody, charset);
    }

    /**
     * Writes the request sent (request line, header fields and body) to req, and the status line
     * and header fields of the response to resp.
     *
     * @return the body of the last response as text
     */
    public String getResult(ByteArrayOutputStream req, ByteArrayOutputStream resp) throws IOException, TestRunException {
        String body = getResult();
        StringBuilder sb = new StringBuilder(512);
        sb.append(request.getRequestLine().toString()).append("\r\n");
        for (Header h : request.getAllHeaders()) {
            sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
        // A blank line ends the request's header fields. The text in resp ends after its last
        // header field, with no blank line and no body.
        sb.append("\r\n");
        req.write(sb.toString().getBytes(Charset.forName("UTF-8")));
        if (requestBody != null) {
            req.write(requestBody);
        }
        sb.setLength(0);
        sb.append(response.getStatusLine().toString()).append("\r\n");
        for (Header h : response.getAllHeaders()) {
            sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
        resp.write(sb.toString().getBytes(Charset.forName("UTF-8")));
        return body;
    }

    public URL getThisURL() {
        return thisURL;
    }

    public String getResponseCode() {
        return respCode;
    }

    /** @return the status code of the last response, -1 when there is none */
    public int getResponseCodeInt() {
        // "404" gives 404; no response code gives -1.
        return StrUtil.safeIntValue(respCode, -1);
    }

    /** @return the charset of the last response's body */
    public String getCharset() {
        return charset;
    }

    /** @return the content type and the charset of the last response */
    public String[] getContentTypeAndCharset() {
        // Never null.
        return contentTypeAndCharset == null ? new String[2] : contentTypeAndCharset;
    }

    /** @return the milliseconds the last request took */
    public long getTimeTook() {
        return timeTook;
    }

    /** @return the measurements of the last transaction (see {@link #DO_CT_STATS}) */
    public CommTransStats getStats() {
        // An empty object is made rather than returning null.
        if (stats == null) {
            stats = new CommTransStats();
        }
        return stats;
    }

    /** @return the cookies of this connection */
    public CookieStore getHTTPClientCookies() {
        return client.getCookieStore();
    }

    /** Replaces the cookies of this connection. */
    public void resetCookies(CookieStore store) {
        // null gives a fresh, empty cookie store.
        client.setCookieStore(store == null ? new LisaBasicCookieStore() : store);
    }

    // ------------------------------------------------------------------ closing

    /** Closes the connections kept open. */
    public void close() {
        // Only idle pooled connections are closed; the client can still send.
        client.getConnectionManager().closeIdleConnections(0, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Closes the connection and takes it out of its test's state. */
    public void destroy() {
        // After shutdown this connection cannot send again.
        client.getConnectionManager().shutdown();
        if (ts != null) {
            synchronized (ts) {
                // Removed only if the state still holds this connection, so a newer one stored
                // there stays.
                if (ts.getStateObject(COMMTRANS_KEY) == this) {
                    ts.removeState(COMMTRANS_KEY);
                }
            }
        }
    }
}
