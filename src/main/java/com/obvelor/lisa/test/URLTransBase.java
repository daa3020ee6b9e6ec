package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.util.Base64;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.YouRL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides the common functionality of URL transactions
 *
 */
@SuppressWarnings("deprecation")
public abstract class URLTransBase extends TestNode {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";

	private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);

	@NonNls
	public static final String URL_TAG_NAME = "url";
	@NonNls
	private static final String OLD_POST_TAG_NAME = "post";
	@NonNls
	public static final String POST_TAG_NAME = "postList";
	@NonNls
	public static final String POST_CONTENT_TYPE_TAG = "postEnc";
	@NonNls
	public static final String ENCODING_TAG = "encoding";
	@NonNls
	public static final String UNICODE_TAG = "params-saved-as-unicode";
	@NonNls
	public static final String IMAGES_TAG_NAME = "images";
	@NonNls
	public static final String HEADERFIELD_TAG_NAME = "header";
	@NonNls
	public static final String HEADERFIELD_NAME_NAME = "field";
	@NonNls
	public static final String HEADERFIELD_VALUE_NAME = "value";
	@NonNls
	public static final String HEADERFIELD_PERSIST_NAME = "persist";
	@NonNls
	public static final String REGEX_TAG = "regex";
	@NonNls
	public static final String REGEX_ASSERT_TRUE_TAG = "assertTrue";
	@NonNls
	public static final String REGEX_THEN_TAG = "regexThen";

	private StringBuffer baseURL;
	private ParameterList postArgs;
	private String postFullContentType;
	private transient String postContentType;
	private transient String postCharset;
	private boolean fetchImages;
	private ParameterList headerFields;
	private ParameterList pHeaderFields;
	private SSLInfo sslInfo;
	private String requestCharset = Charset.defaultCharset().displayName();
	private boolean usesUnicode = false;

	public URLTransBase() {
	}

	public String getURL() {
		if (baseURL == null) {
			return ("");
		}
		return (baseURL.toString());
	}

	public void setURL(String url) {
		if (baseURL == null) {
			baseURL = new StringBuffer();
		}
		baseURL.setLength(0);
		baseURL.append(url);
	}

	public String getPostArgs() {
		if (postArgs == null) {
			return (null);
		}
		return (postArgs.toString());
	}

	public ParameterList getPostArgsList() {
		return (postArgs);
	}

	public void setPostArgs(ParameterList post) {
		if (postArgs == null) {
			postArgs = new ParameterList();
		}
		// A non-empty list is copied into the held list and not shared; a null or empty one drops
		// the held list so the test reverts to GET.
		if ((post == null) || (post.size() == 0)) {
			postArgs = null;
		}
		else {
			postArgs.clear();
			postArgs.addAll(post);
		}
	}

	public void setFetchImages(boolean b) {
		fetchImages = b;
	}

	public boolean isFetchImages() {
		return (fetchImages);
	}

	public String getFullPostContentType() {
		return (postFullContentType);
	}

	public String getPostContentType() {
		if (postContentType == null) {
			parseFull();
		}
		return (postContentType);
	}

	public void setFullPostContentType(String contentType) {
		postFullContentType = contentType;
		parseFull();
	}

	public String getPostCharset() {
		if (postCharset == null) {
			parseFull();
		}
		return (postCharset);
	}

	public SSLInfo getSslInfo() {
		return (sslInfo);
	}

	public void setSslInfo(SSLInfo sslInfo) {
		this.sslInfo = sslInfo;
	}

	/**
	 * Returns the requestCharset.
	 * @return String
	 */
	public String getRequestCharset() {
		return requestCharset;
	}

	/**
	 * Sets the requestCharset.
	 * @param requestCharset The requestCharset to set
	 */
	public void setRequestCharset(String requestCharset) {
		this.requestCharset = requestCharset;
	}

	/**
	 * Gets whether unicode should be used when saving
	 * or loading the XML.
	 */
	public boolean usesUnicode() {
		return usesUnicode;
	}

	/**
	 * Sets whether to use unicode when the XML
	 * is saved or loaded.
	 */
	public void setUsesUnicode(boolean usesUnicode) {
		this.usesUnicode = usesUnicode;
	}

	/**
	 * Both fields are transient, so they are rebuilt lazily from postFullContentType after
	 * deserialization.
	 */
	private void parseFull() {
		final String[] full = HttpResponseUtils.parseOutContentTypeAndCharset(postFullContentType);
		postContentType = full[0];
		postCharset = full[1];
	}

	/**
	 * Determine the HTTP method to use. Only two options: <Code>GET</Code> and
	 * <Code>POST</Code>
	 * @return int 0 for <CODE>GET</CODE> (no post arguments) or 1 for <CODE>POST</CODE>
	 */
	public int getMethod() {
		// Any non-null postArgs means POST; setPostArgs leaves the list null when given no
		// arguments.
		if (postArgs == null) {
			return (0);
		}
		return (1);
	}

	public ParameterList getHeaderFields() {
		return headerFields;
	}

	public void setHeaderFields(ParameterList headers) {
		headerFields = headers;
	}

	public ParameterList getPersistentHeaderFields() {
		return pHeaderFields;
	}

	public void setPersistentHeaderFields(ParameterList headers) {
		pHeaderFields = headers;
	}

	/**
	 * @param node to build from
	 * @throws TestDefException if anything goes wrong
	 */
	public void initialize(TestCase test, Element node) throws TestDefException {
		try {
			YouRL url = null;

			final String unicodeString = XMLUtils.findChildGetItsText(node, UNICODE_TAG);
			if (StrUtil.isNotEmpty(unicodeString)) {
				usesUnicode = Boolean.parseBoolean(unicodeString);
			}

			// See if we have old style or full URL
			final Element urlE = XMLUtils.findChildElement(node, URL_TAG_NAME);
			// A url element with a host child is in the structured form; otherwise its text holds
			// the full URL.
			if (XMLUtils.findChildElement(urlE, "host") != null) {
				url = YouRL.initialize(urlE);
			}
			else {
				url = new YouRL(XMLUtils.getChildText(urlE));
			}

			if (url == null) {
				throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.needurl"), null);
			}

			final String charset = XMLUtils.findChildGetItsText(node, ENCODING_TAG);
			if (StrUtil.isNotEmpty(charset)) {
				requestCharset = charset;
			}

			String t = url.toString();

			if (usesUnicode) {
				if (t != null) {
					t = XMLUtils.decodeString(t);
				}
			}

			// Doubling the capacity leaves room for the URL to grow after state values are parsed
			// in.
			baseURL = new StringBuffer(t.length() * 2);
			baseURL.append(t);

			// The older flat post element takes precedence over postList when both are present.
			t = XMLUtils.findChildGetItsText(node, OLD_POST_TAG_NAME);
			if (t != null) {
				postArgs = new ParameterList(t);
			}
			else {
				final Element pe = XMLUtils.findChildElement(node, POST_TAG_NAME);
				if (pe != null) {
					postArgs = new ParameterList(pe);
				}
			}

			if (usesUnicode) {
				if (postArgs != null) {
					postArgs.decodeParamsFromUnicode();
				}
			}

			postFullContentType = XMLUtils.findChildGetItsText(node, POST_CONTENT_TYPE_TAG);

			fetchImages = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, IMAGES_TAG_NAME), false);

			// look for and parse out <header> tag
			final NodeList nl = node.getElementsByTagName(HEADERFIELD_TAG_NAME);
			// Both header lists are always allocated here, so sendHeaders can use them without
			// null checks after initialize.
			headerFields = new ParameterList(); // always allocate non null

			pHeaderFields = new ParameterList();
			for (int i = 0;;i++) {
				final Node n = nl.item(i);
				if (n == null) {
					break;
				}
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					final Element e = (Element) n;
					final String field = e.getAttribute(HEADERFIELD_NAME_NAME);
					String value = e.getAttribute(HEADERFIELD_VALUE_NAME);
					if (value == null) {
						value = "";
					}
					final boolean persist = TestExec.convertStateBoolean(e.getAttribute(HEADERFIELD_PERSIST_NAME), false);
					// A header with no field name makes the whole definition invalid.
					if ((field == null) || (field.length() == 0)) {
						throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.fieldhasnoname"), null);
					}
					if (persist) {
						pHeaderFields.addParameter(new Parameter(field, value));
					}
					else {
						headerFields.addParameter(new Parameter(field, value));
					}
				}
			}

			sslInfo = new SSLInfo(node);

		} catch (final TestDefException def) {
			throw def;
		} catch (final Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.urltb.badbuild"), ex);
		}
	}

	public abstract HtmlResponseWrapper doWebTrans(TestExec ts, URL url, byte postArgs[],
			String contentType) throws Exception;

	/**
	 * Runs the test
	 * @param ts TestExec to run test in
	 */
	public void execute(TestExec ts) throws TestRunException {
		String actualURL = null;
		byte actualPostArgs[] = null;
		if (baseURL == null) {
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.urltb.nourl"));
			return;
		}

		try {
			actualURL = makeReadyURL(ts, baseURL);
			if (postArgs != null) {
				actualPostArgs = genActualPost(ts);
			}
			final URL url = new URL(actualURL);

			// add global HTTP header fields to TestExec
			CommTrans.addThesePersistentFields(ts, pHeaderFields);

			final long s = System.currentTimeMillis();

			final HtmlResponseWrapper res = doWebTrans(ts, url, actualPostArgs, postFullContentType);
			if (res == null) {
				ts.raiseEvent(TestEvent.EVENT_ERROR, name, ModuleLegacy.resources.get("test.urltb.nores"));
				return;
			}

			// Timing and size events are raised here only when CommTrans is not collecting its own
			// stats.
			if (!CommTrans.DO_CT_STATS) {
				final long exec = System.currentTimeMillis() - s;
				ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
				// The reported size is URL length plus post bytes plus response length.
				ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, name,
						String.valueOf(actualURL.length() + (actualPostArgs == null ? 0 : actualPostArgs.length) + res.length()),
						false, quiet);
			}

			ts.setLastHtmlResponse(res);
			ts.setLastResponse(res.getBody());
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res.getBody(), false);
		} catch (final Throwable ex) {
			final String exmsg = LisaException.exceptionToString("HTTP", name, ex.toString(), ex);
			ts.setLastResponse(exmsg);
			cat.info(exmsg);
			cat.info("Raising EVENT_ERROR");
			ts.raiseEvent(TestEvent.EVENT_ERROR, name, exmsg, ex);
		}
	}

	/**
	 * Build the URL string to use, with state values parsed in and
	 * path and query parameters processed.
	 * @param ts TestExec used for state
	 * @param urls the base URL
	 * @throws Throwable if problem
	 */
	private String makeReadyURL(TestExec ts, StringBuffer urls) throws Throwable {
		try {
			// parse now and update the state
			String base = ts.parseInState(urls.toString());
			// State is parsed in before the URL is split, so variables may expand into path or
			// query parts; the result is parsed again after the parameters are rebuilt.
			final LisaURL lurl = new LisaURL(base, false);

			ParameterList pl = lurl.getPathParameterList();
			processParams(ts, pl, true);
			lurl.applyPathParameterList(pl);

			// process the embbeded query string, which might be encoded
			pl = lurl.getQueryParameterList();
			// Query parameter encoding can be turned off with the system property
			// lisa.urltrans.encode.queryparams; it defaults to true.
			processParams(ts, pl, true, StrUtil.safeBooleanValue(System.getProperty("lisa.urltrans.encode.queryparams"), true));
			lurl.applyQueryParameterList(pl);

			String rurl = lurl.toString();
			rurl = ts.parseInState(rurl);

			return (rurl);
		} catch (final Throwable tw) {
			cat.error(ModuleLegacy.resources.get("test.urltb.genactokprob"), tw);
			throw tw;
		}
	}

	private byte[] genActualPost(TestExec ts) throws Throwable {
		// make sure the stuff is initialized
		getPostContentType();
		getPostCharset();

		try {
			// build the post according to the type
			if (StrUtil.isEmpty(postContentType) || postContentType.equals("application/x-www-form-urlencoded")) {
				// The saved list is cloned so substitution never alters the stored post arguments,
				// and each run starts again from the unsubstituted values.
				final ParameterList pl = (ParameterList) postArgs.clone();
				// do variable substitution in post args
				processParams(ts, pl, true);
				String post3 = pl.toEncodedArgumentString();
				post3 = ts.parseInState(post3);
				// convert to byte array and add to send bytes
				final byte buffer[] = post3.getBytes();
				return (buffer);
			}
			else if (postContentType.equals("multipart/form-data") || postContentType.startsWith("multipart/form-data")) {
				// The boundary comes from the full content type, so the same marker appears in the
				// header and in the body built below.
				final String boundary = HTTP_WEB_HELPER.parseRequestForBoundary(postFullContentType);
				final ParameterList pl = (ParameterList) postArgs.clone();
				processParams(ts, pl, false); // no encoding
				final byte mpBytes[] = buildMultiPart(pl, boundary);
				return (mpBytes);
			}
			else {
				final String generic = ts.parseInState(postArgs.toArgumentString());
				return (generic.getBytes());
			}
		} catch (final Throwable tw) {
			cat.error(ModuleLegacy.resources.get("test.urltb.genactokprob"), tw);
			throw tw;
		}
	}

	/**
	 * Build a multipart message from a ParameterList and a boundary marker
	 * @param pl the ParameterList
	 * @param boundary to use
	 * @return a byte array containing the complete multipart message
	 */
	private static byte[] buildMultiPart(ParameterList pl, String boundary) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
		try {
			for (int i = 0; i < pl.size(); i++) {
				final Parameter p = pl.get(i);
				// The type of a multipart parameter is expected to be a ParameterList of part
				// attributes; keys starting with "lisa:" control how the part is built and are not
				// written as part headers.
				final ParameterList typeAttribs = (ParameterList) p.getType();
				// write the mpart beginning
				buffer.write("--".getBytes()); // NON-NLS
				buffer.write(boundary.getBytes());
				buffer.write("\r\n".getBytes()); // NON-NLS

				// now write in the disposition elements for the parameter

				// write the base
				buffer.write("Content-disposition: form-data; name=\"".getBytes()); // NON-NLS
				buffer.write(p.getKey().getBytes());
				buffer.write("\"".getBytes()); // NON-NLS

				// next check for the special tag for file name
				if (typeAttribs != null) {
					final String filename = typeAttribs.get("lisa:content-disposition[filename]");
					if (filename != null) {
						buffer.write("; filename=\"".getBytes()); // NON-NLS
						buffer.write(filename.getBytes());
						buffer.write("\"".getBytes()); // NON-NLS
					}
				}

				buffer.write("\r\n".getBytes()); // NON-NLS

				boolean encoded = false;
				// if there are any type parameters, write them out (except for the lisa: ones)
				if (typeAttribs != null) {
					final int sz = typeAttribs.size();
					for (int j = 0; j < sz; j++) {
						final Parameter attrib = typeAttribs.get(j);
						final String key = attrib.getKey();

						if (!key.toLowerCase().startsWith("lisa:")) {
							buffer.write(key.getBytes());
							buffer.write(": ".getBytes()); // NON-NLS
							buffer.write(attrib.getValue().getBytes());
							buffer.write("\r\n".getBytes()); // NON-NLS
						}
					}
				}

				// The blank line ends the part headers; the body of the part follows it.
				buffer.write("\r\n".getBytes()); // NON-NLS

				// A base64 attribute, when present, replaces the parameter value with its decoded
				// bytes, which allows binary file content.
				final String encodedValue = typeAttribs == null ? null : typeAttribs.getParameterValue("lisa:content-disposition[base64]"); // NON-NLS
				if (encodedValue != null) {
					final byte[] decodedBytes = Base64.decode(encodedValue);
					buffer.write(decodedBytes);
				}
				else {
					// finally, write out the value
					buffer.write(p.getValue().getBytes());
				}
				buffer.write("\r\n".getBytes()); // NON-NLS
			}

			// write the mpart end
			buffer.write("--".getBytes()); // NON-NLS
			buffer.write(boundary.getBytes());
			buffer.write("--".getBytes()); // NON-NLS
			buffer.write("\r\n".getBytes()); // NON-NLS
		} catch (final IOException ioe) {
			// return whatever was written so far
		}
		final byte ret[] = buffer.toByteArray();
		return (ret);
	}

	/**
	 * Take a ParameterList, and run var's thru
	 * each key and value, after applying type conversions.  Each will be HTML encoded
	 * so they can be added into a POST or PUT request.
	 * 
	 *<br /><br /><b>Backward compatibility note</b>: parameters that were saved already encoded
	 * don't need decoding here. Use doEncode false to support this.
	 *
	 * @param ts TestExec used for var's
	 * @param reEncode if true, the values will be reencoded from the ParameterList.
	 */
	private void processParams(TestExec ts, ParameterList pl, boolean reEncode) {
		processParams(ts, pl, reEncode, true);
	}

	/**
	 * @param doEncode if true, encode parameters found in ParameterList
	 */
	private void processParams(TestExec ts, ParameterList pl, boolean reEncode, boolean doEncode) {
		// A null list is ignored; an empty list passes through unchanged.
		if (pl == null) {
			return;
		}
		if (pl.size() > 0) {

			// build map of param to type
			final HashMap types = new HashMap();
			Enumeration enumeration = pl.terms();
			while (enumeration.hasMoreElements()) {
				final Parameter p = (Parameter) enumeration.nextElement();
				final Object t = p.getType();
				if (t != null) {
					types.put(p.getKey(), t);
				}
			}

			// fixup for dupes
			if (pl.getMergeDupesDelimiter() != null) {
				// The merge-dupes delimiter is swapped for a temporary one so state values can be
				// substituted into the merged string; the list is then rebuilt with merging off,
				// leaving each duplicate key as its own parameter.
				pl.setMergeDupesDelimiter("{{|}}"); // use a temporary delimiter first
				String temp = pl.toEncodedArgumentString();
				temp = ts.parseInState(temp);
				pl.clear();
				pl.addParameters(temp);
				temp = pl.toEncodedArgumentString();
				pl.clear();
				pl.setMergeDupesDelimiter(null);
				pl.addParameters(temp);
			}
			// iterate over it and clean out values
			enumeration = pl.terms();
			while (enumeration.hasMoreElements()) {
				final Parameter p = (Parameter) enumeration.nextElement();
				final String key = p.getKey();
				if (doEncode) {
					// Keys are decoded, have state substituted, then re-encoded in the request
					// charset, so a key stored already encoded is not encoded a second time.
					String dkey = HtmlUtils.encodeDecodeString(key, 0, getRequestCharset(), true);
					dkey = ts.parseInState(dkey);
					dkey = HtmlUtils.encodeDecodeString(dkey, 1, getRequestCharset(), false);
					// do parameter fixup here
					p.setKey(dkey);
				}
				else {
					// already encoded
					String dkey = ts.parseInState(key);
					// do parameter fixup here
					p.setKey(dkey);
				}

				// Types were collected under the original keys before substitution, so the lookup
				// uses the old key even though the parameter may now carry a rewritten one.
				if (types.containsKey(key)) {
					p.setType(types.get(key));
				}

				// skip single parameters
				if (p.isSingle()) {
					continue;
				}

				if (doEncode) {
					// Values follow the same decode, substitute and encode round trip; with
					// reEncode false, as for multipart bodies, the substituted value stays
					// decoded.
					String value = HtmlUtils.encodeDecodeString(p.getValue(), 0, getRequestCharset(), /*decode-forms*/true);
					// do parameter fixup here
					value = ts.parseInState(value);
					if (reEncode) {
						value = HtmlUtils.encodeDecodeString(value, 1, getRequestCharset(), /*decode-forms*/false);
					}
					p.setValue(value);
				}
				else {
					// already encoded
					String value = ts.parseInState(p.getValue());
					p.setValue(value);
				}
			}
		}
	}

	public void writeSubXML(PrintWriter pw) {
		writeSubXML(pw, getURL(), isFetchImages(), getPostArgsList(), getFullPostContentType(),
				getHeaderFields(), getPersistentHeaderFields(), sslInfo, getRequestCharset(),
				Boolean.valueOf(usesUnicode()));
	}

	public static void writeSubXML(PrintWriter ps, String baseURL, boolean fetchImgs, ParameterList post,
			String postEncode, ParameterList thisHeaders, ParameterList globalHeaders, SSLInfo sslInfo,
			String requestCharset, Boolean usesUnicode) {

		final LisaURL url = new LisaURL(StrUtil.safeString(baseURL));
		// Unicode encoding is applied to the query and to a non-empty reference only; the rest of
		// the URL is written as it stands.
		if (usesUnicode) {
			url.setQuery(XMLUtils.encodeString(url.getQuery()));
			if (StrUtil.isNotEmpty(url.getRef())) {
				url.setRef(XMLUtils.encodeString(url.getRef()));
			}
		}
		url.writeXML(ps, usesUnicode);
		XMLUtils.streamTagAndChild(ps, IMAGES_TAG_NAME, String.valueOf(fetchImgs));
		if ((post != null) && (post.size() > 0)) {
			XMLUtils.streamOpenTag(ps, POST_TAG_NAME);
			if (usesUnicode) {
				// A clone is encoded so the live post list keeps its decoded values.
				final ParameterList copyPost = (ParameterList) post.clone();
				copyPost.encodeParamsToUnicode();
				copyPost.writeXML(ps, 0x04, false, usesUnicode.booleanValue());
			}
			else {
				post.writeXML(ps, 0x04, false, usesUnicode.booleanValue());
			}
			XMLUtils.streamCloseTag(ps, POST_TAG_NAME);
			// A missing content type is saved as form-urlencoded.
			XMLUtils.streamTagAndChild(ps, POST_CONTENT_TYPE_TAG,
					(postEncode == null ? "application/x-www-form-urlencoded" : postEncode));
		}

		// add instance <header> fields
		sendHeaders(ps, thisHeaders, false);

		// add global <header> fields.
		sendHeaders(ps, globalHeaders, true);

		if (sslInfo != null) {
			sslInfo.writeXML(ps);
		}

		// add <encoding> field
		XMLUtils.streamTagAndChild(ps, ENCODING_TAG, requestCharset);

		// add unicode flag
		XMLUtils.streamTagAndChild(ps, UNICODE_TAG, Boolean.toString(usesUnicode));

		ps.flush();
	}

	public static void sendHeaders(PrintWriter ps, ParameterList headers, boolean persist) {
		// headers must not be null.
		final Enumeration e = headers.terms();
		while (e.hasMoreElements()) {
			final Parameter p = (Parameter) e.nextElement();
			ps.print("      <"); // NON-NLS
			ps.print(HEADERFIELD_TAG_NAME);
			ps.print(" "); // NON-NLS
			ps.print(HEADERFIELD_NAME_NAME);
			ps.print("=\""); // NON-NLS
			ps.print(XMLUtils.encodeString(p.getKey()));
			ps.print("\" "); // NON-NLS
			ps.print(HEADERFIELD_VALUE_NAME);
			ps.print("=\""); // NON-NLS
			ps.print(XMLUtils.encodeString(p.getValue()));
			ps.print("\" "); // NON-NLS
			ps.print(HEADERFIELD_PERSIST_NAME);
			ps.print("=\""); // NON-NLS
			if (persist) {
				ps.print("true"); // NON-NLS
			}
			else {
				ps.print("false"); // NON-NLS
			}
			ps.println("\" />"); // NON-NLS
		}
	}

	public String toString() {
		return (ModuleLegacy.resources.get("test.urlt.typeNameMsg") + " -- " + getURL());
	}
}
