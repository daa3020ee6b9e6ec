/*
 * Talks to a remote licensing service over HTTP and also builds licenses from files or XML
 * strings. Each service operation passes its command to processRequest. That method builds a
 * URL-encoded form holding credentials, product details, client runtime metrics and any queued
 * feedback pairs, encrypts it with DESEncrypt, posts it through sendPost, then decrypts the reply
 * and parses it as XML. Feedback pairs and their callbacks are static state shared across threads
 * and guarded by feedbackLock. They ride along with the next request and are cleared only after
 * that post succeeds.
 */
package com.obvelor.util.license;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.http.LisaHttpClient;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.DESEncrypt;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.LisaNegotiateWithNtlmSchemeFactory;
import org.apache.http.impl.auth.LisaNtlmSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is the Lisa Licensing subsystem. It uses HTTP or filesystem based
 * communication to get required licenses from a (possibly internal) license
 * server.
 */
public class LicenseFactory {
	/**
	 * Receives the debug output of sendPost, including the decrypted-before-parsing response body;
	 * its level is set once at class load from the laf.log.level system property, with error as
	 * the default.
	 */
	private static Logger liclog = Logger.getLogger("laf");
	protected static Log log = LogFactory.getLog(LicenseFactory.class.getName());

	/**
	 * getProductMode returns only LEGACY_SERVICE_MODE, so this value is never produced by the
	 * shown code.
	 */
	public static final int ACTIVATION_SERVICE_MODE = 1;
	public static final int LEGACY_SERVICE_MODE = 2;

	@NonNls
	public static String SYS_KEY = "lic.mode";

	/**
	 * Names a system property whose value addToUrl appends after the service URL; StringBuffer
	 * appends the text null when the property is unset.
	 */
	@NonNls
	private static final String LAF_REQUEST = "laf.request";
	@NonNls
	public static final String DEF_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)";
	@NonNls
	public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
	/**
	 * In milliseconds, and used three ways in sendPost: the wait for a pooled connection, the
	 * socket connect timeout, and the overall wait on the request thread.
	 */
	public static final int CONNECT_TIMEOUT = 15000;

	/**
	 * Formats with no fraction digits and no grouping, so a memory figure of 1023.6 MB is sent as
	 * 1024.
	 */
	@NonNls // this sort of number is universal, actually
	private static final DecimalFormat numFmt = new DecimalFormat("#0");

	// allow anyone to post data as feedback to the licensing service,
	// as long as they have an instance of PushCallback so that once
	// we send the data, they can be notified to delete it from the
	// memory of their original instance
	private static final Map<String, String> feedbackData = new LinkedHashMap();
	/**
	 * A set, so a callback registered with several items is notified once; like feedbackData it is
	 * read and written only while feedbackLock is held.
	 */
	private static final Set<PushCallback> feedbackParties = new HashSet<PushCallback>();
	/**
	 * processRequest holds this for the whole encrypt-and-post sequence, so postFeedbackData
	 * called from another thread blocks until the in-flight request finishes.
	 */
	private static final Lock feedbackLock = new ReentrantLock();

	static {
		liclog.setLevel(Level.toLevel(System.getProperty("laf.log.level", "error")));
	}

	/**
	 * Post the passed data as a name/value pair, to be sent along
	 * with all other requests to the license service until sent
	 * once. You may provide a PushCallback to be notified when
	 * the data has been successfully sent, or null if you want
	 * to handle it later.
	 * @param name the name of the data item
	 * @param value the value of the data item
	 */
	public static void postFeedbackData(PushCallback callback, String name, String value) {
		// Trimming comes first, so a whitespace-only name or value is rejected below; a repeated
		// name replaces the queued value but keeps its original position in the LinkedHashMap.
		if (name != null) {
			name = name.trim();
		}
		if (value != null) {
			value = value.trim();
		}
		if (name == null || name.length() == 0 || value == null || value.length() == 0) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.util.license.LicenseFactory.str.4"));
		}
		// A null callback still queues the data, but nobody is told when it has been sent.
		feedbackLock.lock();
		try {
			feedbackData.put(name, value);
			if (callback != null) {
				feedbackParties.add(callback);
			}
		} finally {
			feedbackLock.unlock();
		}
	}

	/**
	 * Get the license to use for this app, loaded from the given license file.
	 * @param filePath the path to the license file
	 * @param product the product id
	 * @param app the app to be licensed
	 * @param forceNewClient whether a new client is requested
	 */
	public static ILicense getLicense(String filePath, String product, LicEnabled app, boolean forceNewClient) throws Exception {
		ILicense lic = null;
		getProductMode(product);

		lic = getLicense(filePath);
		return lic;
	}

	public static ILicense getLicense(String filePath) throws Exception {
		// The stream from StreamHelp is handed to License, which reads the license from it.
		InputStream is = StreamHelp.fileOpener(filePath);
		ILicense lic = new License(is);
		return lic;
	}

	/**
	 * Return the license service mode for the given product; always legacy mode.
	 * @param product the product from which we were started
	 */
	public static int getProductMode(String product) {
		return LEGACY_SERVICE_MODE;
	}

	/**
	 * Passes true for exceptionOnFalseResult, so a rejection surfaces as LicenseException and
	 * success returns nothing.
	 */
	public static void verifyCredentials(LicenseSettings licenseSettings, String productAppName, String productVersion,
			String productBuildNumber) throws Exception {
		processRequest(licenseSettings, "verifycredentials", null, productAppName, productVersion, productBuildNumber,
				true);
	}

	public static boolean isLicenseStillValid(LicenseSettings licenseSettings, ILicense license, String productAppName,
			String productVersion, String productBuildNumber) throws Exception {
		// Passes false so a false result comes back as a document instead of an exception; any
		// result other than false, compared ignoring case, counts as valid, while a missing result
		// counts as invalid.
		Document document = processRequest(licenseSettings, "validcheck", license.getId(), productAppName,
				productVersion, productBuildNumber, false);

		Element root = document.getDocumentElement();
		String result = XMLUtils.getAttributeOrChildText(root, "result");
		if (result != null && !result.equalsIgnoreCase("false")) {
			return true;
		}

		return false;
	}

	public static ILicense refreshLicense(LicenseSettings licenseSettings, ILicense currentLicense,
			String productAppName, String productVersion, String productBuildNumber) throws Exception {
		License license = new License();
		// Sends the current license id as checkoutKey and returns a new License built from the
		// reply.
		license.loadLicense(processRequest(licenseSettings, "refresh", currentLicense.getId(), productAppName,
				productVersion, productBuildNumber, true));
		return license;
	}

	public static void checkinLicense(LicenseSettings licenseSettings, ILicense license, String productAppName,
			String productVersion, String productBuildNumber) throws Exception {
		// Sends the license id as checkoutKey; a false result raises LicenseException.
		processRequest(licenseSettings, "checkin", license.getId(), productAppName, productVersion, productBuildNumber,
				true);
	}

	public static ILicense getLicense(LicenseSettings licenseSettings, String productAppName, String productVersion,
			String productBuildNumber) throws Exception {
		License license = new License();
		// Checkout sends no checkoutKey, so the service identifies the request only by credentials
		// and product fields.
		Document document = processRequest(licenseSettings, "checkout", null, productAppName, productVersion,
				productBuildNumber, true);
		license.loadLicense(document);
		return license;
	}

	public static LicenseGroup getLicenseGroup(LicenseSettings licenseSettings) throws Exception {
		LicenseGroup lg = new LicenseGroup();
		// Product details come from the running Environment rather than the caller, and
		// processRequest swaps in the group credentials for this command.
		Document document = processRequest(licenseSettings, "getgroup", null, Environment.getAppName(),
				Environment.getVersionNumber(), Environment.getBuildNumber(), true);
		lg.load(document);
		return lg;
	}

	protected static String addToUrl(LicenseSettings licenseSettings) {
		StringBuffer sbUrl = new StringBuffer(licenseSettings.getUrl());
		if (sbUrl.charAt(sbUrl.length() - 1) != '/') {
			sbUrl.append("/");
		}

		sbUrl.append(System.getProperty(LAF_REQUEST));
		return sbUrl.toString();
	}

	private static void makeLenient(HttpParams params) {
		// Turns off the single cookie header and strict transfer-encoding checks on this client's
		// parameters.
		params.setBooleanParameter("http.protocol.single-cookie-header", false);
		params.setBooleanParameter(CoreProtocolPNames.STRICT_TRANSFER_ENCODING, false);
	}

	protected static String sendPost(LicenseSettings licenseSettings, String requestBody) throws Exception {
		java.lang.String strURL = addToUrl(licenseSettings);
		HttpPost post = new HttpPost(strURL);

		// fill the body of the post and get an entity building
		post.setEntity(new StringEntity(requestBody, CONTENT_TYPE_FORM_URLENCODED, "UTF-8"));

		// set all the properties of the thing.
		HttpParams params = new BasicHttpParams();
		makeLenient(params);
		// The connection-manager timeout is a long millisecond wait for a connection, distinct
		// from the socket connect timeout set next.
		params.setLongParameter(ConnManagerPNames.TIMEOUT, (long) CONNECT_TIMEOUT);
		params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
		// Without Expect: 100-continue the encrypted body is sent straight away instead of waiting
		// for an interim response.
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		params.setParameter(CoreProtocolPNames.USER_AGENT, DEF_USER_AGENT);

		AbstractHttpClient httpclient = new LisaHttpClient(params);

		// no kerberos or negotiate
		httpclient.getAuthSchemes().unregister(AuthPolicy.KERBEROS);
		httpclient.getAuthSchemes().unregister(AuthPolicy.SPNEGO);
		// The stock NTLM and SPNEGO factories are removed, then replaced below by the project's
		// NTLM and negotiate-with-NTLM factories; Kerberos stays unregistered.
		httpclient.getAuthSchemes().unregister(AuthPolicy.NTLM);

		// in with our LISA overloaded version of NTLM and its negotiate buddy
		httpclient.getAuthSchemes().register(AuthPolicy.NTLM, new LisaNtlmSchemeFactory());
		httpclient.getAuthSchemes().register(AuthPolicy.SPNEGO, new LisaNegotiateWithNtlmSchemeFactory());

		final HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				// Returning false for every failure means an I/O error on the first attempt ends
				// the request, and the caller sees that error.
				return false;
			}
		};

		// no implicit retry
		httpclient.setHttpRequestRetryHandler(myRetryHandler);

		HttpResponse response = null;
		try {

			// set up the proxy if we have one.
			if (licenseSettings.useHttpProxy()) {
				// The proxy becomes the client's default route, so every request from this client
				// goes through it.
				HttpHost proxy = new HttpHost(licenseSettings.getHttpProxyServer(),
						licenseSettings.getHttpProxyPort());
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

				String userName = licenseSettings.getHttpProxyUserName();
				String password = licenseSettings.getHttpProxyPassword();
				// With both a user name and a password, NT credentials scoped to the proxy host
				// and port are stored, with the local host name as workstation and a missing
				// domain turned into an empty one; otherwise blank NT credentials are stored for
				// the same scope.
				if (userName != null && password != null) {

					// ntlm domain not necessarily used by some proxies.
					String proxyDomain = licenseSettings.getHttpProxyDomain();
					if (proxyDomain == null) {
						proxyDomain = "";
					}
					httpclient.getCredentialsProvider().setCredentials(
							new AuthScope(proxy.getHostName(), proxy.getPort()),
							new NTCredentials(userName, password, OSUtils.getHostName(), proxyDomain));
				} else {
					// init the credentials to something non-null
					httpclient.getCredentialsProvider().setCredentials(
							new AuthScope(proxy.getHostName(), proxy.getPort()),
							new NTCredentials("", "", OSUtils.getHostName(), ""));
				}
			}

			// run the request on its own thread so the timeout is enforced
			// even when the client does not respect its connection timeout
			ExecutorService executorService = Executors.newFixedThreadPool(1);
			// Captures the effectively final post and httpclient so the execute call can run on
			// the pool thread.
			class LicensePost implements Callable<HttpResponse> {
				public HttpResponse call() throws Exception {
					HttpResponse response = httpclient.execute(post);
					return response;
				}
			}
			LicensePost licensePost = new LicensePost();
			Future<HttpResponse> future = executorService.submit(licensePost);
			try {
				// Waits at most CONNECT_TIMEOUT; a timeout becomes an Exception with a localised
				// message wrapping the TimeoutException, while a failure inside execute arrives
				// wrapped in an ExecutionException.
				response = future.get(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				throw new Exception(ModuleCore.resources.get("autogen.util.license.LicenseFactory.str.5", CONNECT_TIMEOUT), e);
			} finally {
				// Runs on success, failure and timeout alike, interrupting the worker if it is
				// still running and discarding the one-thread pool made for this request.
				executorService.shutdownNow();
			}

			// Any status other than 200, including other 2xx codes, throws with the full status
			// line in the message.
			int result = response.getStatusLine().getStatusCode();
			liclog.debug("Response status code: " + result);
			if (result != 200) {
				throw new Exception(ModuleCore.resources.get("autogen.util.license.LicenseFactory.str.6", response.getStatusLine().toString()));
			} else {
				liclog.debug("Response body: ");
				// EntityUtils decodes with the entity's declared charset, falling back to
				// ISO-8859-1 when none is given.
				String responseBody = EntityUtils.toString(response.getEntity());
				liclog.debug(responseBody);
				return responseBody;
			}
		} finally {
			// After toString the entity is already read, so this mainly drains the body on the
			// error-status path; I/O errors while draining are ignored so they cannot hide the
			// original exception.
			if (response != null) {
				try {
					EntityUtils.consume(response.getEntity()); // close the stream
				} catch (IOException ignore) {
				}
			}
			post.releaseConnection();
		}
	}

	private static Document processRequest(LicenseSettings licenseSettings, String cmd, String checkoutKey,
			String productAppName, String productVersion, String productBuildNumber, boolean exceptionOnFalseResult)
			throws Exception {
		StringBuilder request = new StringBuilder();
		// Field order is domain, user, password, clientVersion, cmd, optional product fields,
		// build number, metrics, then queued feedback.
		append(request, "domain", licenseSettings.getDomain());

		String name = licenseSettings.getUserName();
		String password = licenseSettings.getPassword();
		// Only getgroup authenticates with the group name and password instead of the user's.
		if (cmd.equals("getgroup")) {
			name = licenseSettings.getGroupName();
			password = licenseSettings.getGroupPassword();
		}
		append(request, "user", name);
		append(request, "password", password);
		// The client protocol version is always sent as 3.
		append(request, "clientVersion", String.valueOf(3));
		append(request, "cmd", cmd);
		if (productVersion != null) {
			append(request, "productVersion", productVersion);
		}

		if (productAppName != null) {
			append(request, "productAppName", productAppName);
		}

		if (checkoutKey != null) {
			append(request, "checkoutKey", checkoutKey);
		}
		// Unlike the optional fields above, the build number is appended even when null.
		append(request, "productBuildNumber", productBuildNumber);

		/**
		 * add relevant metrics each call saying where we are and how long up
		 */
		addMetricsInfo(request);

		// The same DESEncrypt instance encrypts the request and later decrypts the reply.
		DESEncrypt desEncrypt = new DESEncrypt();
		String encryptedRequest;
		String responseBody = null;

		// Feedback is read, sent and cleared under one lock hold, so pairs queued by another
		// thread cannot be cleared without having been sent.
		feedbackLock.lock();
		try {
			for (Iterator<Map.Entry<String, String>> i = feedbackData.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, String> entry = i.next();
				append(request, entry.getKey(), entry.getValue());
			}
			// The complete form string, feedback included, is encrypted as one unit and becomes
			// the whole POST body.
			encryptedRequest = desEncrypt.Encrypt(request.toString(), "LICENSE_KEY_PLACEHOLDER", false);
			responseBody = sendPost(licenseSettings, encryptedRequest);

			// Reached only if sendPost returned, so after a failed post the queued pairs and
			// callbacks stay for the next request.
			feedbackData.clear();
			for (Iterator<PushCallback> i = feedbackParties.iterator(); i.hasNext();) {
				PushCallback callback = i.next();
				// Callbacks run on the requesting thread while the lock is held, so other threads
				// calling postFeedbackData wait until every callback returns.
				callback.dataPushed();
			}
			feedbackParties.clear();
		} finally {
			feedbackLock.unlock();
		}

		// Decryption and parsing happen after the lock is released.
		String decodedResponse = desEncrypt.DecryptToString(responseBody, "LICENSE_KEY_PLACEHOLDER");
		Document document = XMLUtils.openXMLDocFromStrBuffer(decodedResponse, false);

		// validate the result for a common case.
		Element root = document.getDocumentElement();
		String result = XMLUtils.getAttributeOrChildText(root, "result");
		// A false result throws only when the caller asked for it, using the server's exception
		// text; a missing result, or any other value, returns the document.
		if (result != null && result.equalsIgnoreCase("false") && exceptionOnFalseResult) {
			String exception = XMLUtils.getAttributeOrChildText(root, "exception");
			throw new LicenseException(exception);
		}
		return document;
	}

	private static final void append(StringBuilder request, String name, String value) {
		// Null values are normalised by StrUtil before encoding.
		value = StrUtil.safeString(value);

		// An ampersand goes only between pairs: appending domain "a b" and then user "x" gives
		// domain=a+b&user=x, since URLEncoder turns spaces into plus signs; names are not encoded.
		if (request.length() > 0) {
			request.append('&');
		}

		request.append(name).append('=');

		try {
			// Every Java platform supports UTF-8, so the catch is not reached and each name is
			// followed by its encoded value.
			request.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException uee) {
		}
	}

	/**
	 * Appends runtime metrics about this client (host, JVM, OS, memory,
	 * uptime, threads, CPU time) to the request.
	 */
	private static final void addMetricsInfo(StringBuilder request) {
		// The date pattern comes from a localised resource, after ResourceLoader undoes
		// pseudo-localisation.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.util.license.LicenseFactory.str.7")));
		final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		final InetAddress host = OSUtils.getHost();

		final long maxMemory = Runtime.getRuntime().maxMemory();
		final long totalMemory = Runtime.getRuntime().totalMemory();
		final long freeMemory = Runtime.getRuntime().freeMemory();

		// Used memory is measured within the current heap, not against the maximum heap size.
		final long usedMemory = totalMemory - freeMemory;
		final long upTime = runtime.getUptime();
		// For example, a 256 MB heap with 64 MB free gives 192 MB used and 75 percent.
		final double percentUsed = usedMemory * 100.0 / totalMemory;

		long[] ids = threads.getAllThreadIds();
		long totalCPUTime = 0;

		if (threads.isThreadCpuTimeSupported()) {
			for (long id : ids) {
				// getThreadCpuTime returns -1 for a thread that has ended or when measurement is
				// disabled, so only non-negative times are added.
				long time = threads.getThreadCpuTime(id);
				if (time >= 0) {
					totalCPUTime += time;
				}
			}
			// Converts nanoseconds to milliseconds with integer division, so 2,500,000,000 ns
			// becomes 2500.
			totalCPUTime /= 1000000;
		}

		append(request, "login", System.getProperty("user.name"));

		if (host != null) {
			// Sent as host name and address separated by a slash; omitted entirely when OSUtils
			// finds no host.
			String name = host.getHostName() + '/' + host.getHostAddress();
			append(request, "machineInfo", name);
		}

		append(request, "countryCode", System.getProperty("user.country"));

		append(request, "tzOffset", dateFormatter.format(new Date()));

		append(request, "jvmInfo", System.getProperty("java.runtime.name") + '/'
				+ System.getProperty("java.runtime.version") + '/' + System.getProperty("java.vm.name") + '/'
				+ System.getProperty("java.vendor"));

		append(request, "osInfo", System.getProperty("os.name") + '/' + System.getProperty("os.version") + '/'
				+ System.getProperty("os.arch") + '/' + Runtime.getRuntime().availableProcessors());

		// Sizes are megabytes rounded by numFmt, giving for example 1024/256/192/75% for max,
		// total, used and percent.
		append(request, "memInfo", numFmt.format(maxMemory / 1024.0 / 1024.0) + '/'
				+ numFmt.format(totalMemory / 1024.0 / 1024.0) + '/' + numFmt.format(usedMemory / 1024.0 / 1024.0) + '/'
				+ numFmt.format(percentUsed) + '%');

		// rawUpTime is JVM uptime in milliseconds, while upTime is the formatted version.
		append(request, "rawUpTime", String.valueOf(upTime));

		append(request, "upTime", formatUpTime(upTime));

		append(request, "threadCount", String.valueOf(ids.length));

		// cpuUsage is sent only when the JVM supports per-thread CPU timing, matching the check
		// that filled totalCPUTime.
		if (threads.isThreadCpuTimeSupported()) {
			append(request, "cpuUsage", String.valueOf(totalCPUTime));
		}
	}

	/**
	 * Each unit is taken from the total before the remainders are applied. For example,
	 * 788,645,000 ms gives 788645 s, 13144 min, 219 h, 9 days and 1 week; the remainders are 5 s,
	 * 4 min, 3 h and 2 days. The result is 1 and the week label, then 2 and the day label, then
	 * 3:04:05 followed by a colon.
	 */
	private static final String formatUpTime(long upTime) {
		final StringBuilder buffer = new StringBuilder();
		long seconds = upTime / 1000L;
		long minutes = seconds / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;
		long weeks = days / 7L;

		seconds = seconds % 60L;
		minutes = minutes % 60L;
		hours = hours % 24L;
		days = days % 7L;

		// Weeks and days appear only when non-zero, with localised labels from the resources.
		if (weeks > 0L) {
			buffer.append(weeks).append(ModuleCore.resources.get("autogen.util.license.LicenseFactory.str.8"));
		}

		if (days > 0L) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(days).append(ModuleCore.resources.get("autogen.util.license.LicenseFactory.str.9"));
		}

		// Separates the day or week part from the clock part only when one was written.
		if (buffer.length() > 0) {
			buffer.append(", ");
		}

		// Hours are not padded, while minutes and seconds are padded to two digits.
		buffer.append(hours).append(':');
		if (minutes < 10) {
			buffer.append('0');
		}
		buffer.append(minutes).append(':');
		if (seconds < 10) {
			buffer.append('0');
		}
		buffer.append(seconds).append(':');

		return buffer.toString();
	}

	/**
	 * Creates a copy of the given license by round-tripping it through its XML form.
	 */
	public static ILicense copyLicense(ILicense license) throws Exception {
		// The copy is a new License parsed from the original's XML, so it carries only what toXml
		// writes.
		return getLicenseFromXml(license.toXml());
	}

	/**
	 * Get a license from the given xml string.
	 */
	public static ILicense getLicenseFromXml(String xml) throws Exception {
		// Unlike processRequest, this uses the single-argument XML open on the given string.
		Document document = XMLUtils.openXMLDocFromStrBuffer(xml);
		License license = new License();
		license.loadLicense(document);
		return license;
	}

	/**
	 * Implemented by callers of postFeedbackData; dataPushed fires once after a successful post
	 * that carried their queued data.
	 */
	public interface PushCallback {
		void dataPushed();
	}
}
