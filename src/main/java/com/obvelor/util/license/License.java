package com.obvelor.util.license;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.SignatureSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single license, read from a license file or from a license server reply, and the terms it
 * holds. A license is valid only while its serial is a signature, by the license key, of the
 * terms it holds (see {@link #toString()}); the check is made again on every validity question,
 * so a license whose terms were changed after loading, or which carries no serial, is reported as
 * tampered. No serial is ever made here.
 * <p>
 * The XML form: a root element with the child elements id, company, contact, product, type,
 * issuedate, validuntil (both as {@link LicenseGroup#DATE_FORMAT_STRING}), versions (comma
 * separated; "*" for all), activations, maxresources (with a "label" attribute),
 * maxvirtualservices, maxvirtualtrans, any number of term elements (attributes "name" and "id",
 * the value as text) and serial. A reply whose root holds a "license" element is read from that
 * element.
 */
public class License implements ILicense {

	private static final long serialVersionUID = -2208215834790345526L;

	/** alias of the license key in the key store */
	@NonNls
	public static final String licenseKeyName = "licenseKey"; //$NON-NLS-1$

	@NonNls
	private static final String KEY_STORE = "com.obvelor.util.itkoKeys.res"; //$NON-NLS-1$
	@NonNls
	private static final String KEY_STORE_PASSWORD = "itkoKeys"; //$NON-NLS-1$

	/** serials of the licenses in use in this VM, see ensureUniqueSerial */
	private static final Set<String> serialsInUse = new HashSet<String>();

	private String id;
	private String company;
	private String contact;
	private String product;
	private String type;
	private Date issueDate;
	private Date validUntilDate;
	private String versions;
	private int activations;
	private String maxResourcesLabel;
	private int maxResources;
	private int maxVirtualServices;
	private int maxVirtualTransCount;
	/** term name -> value; each term is also kept under its id */
	private final Map<String, String> terms = new TreeMap<String, String>();
	/** term name -> id, in the order of the file */
	private final Map<String, String> termIds = new TreeMap<String, String>();
	private String serial;

	/** the signed text last checked, and its result; never serialized */
	private transient String checkedText;
	private transient boolean checkedResult;

	public License() {
	}

	/**
	 * Reads a license file.
	 */
	public License(InputStream in) throws Exception {
		try {
			loadLicense(XMLUtils.openXMLDoc(in, false));
		} finally {
			// The stream is closed even when parsing or loading fails, so the caller must not read
			// it afterwards.
			in.close();
		}
	}

	/**
	 * Reads the license from a parsed license file or license server reply, replacing every term.
	 *
	 * @throws LicenseException if the document holds no license
	 */
	public void loadLicense(Document doc) throws LicenseException {
		// Covers both a missing document and one without a root element.
		if (doc == null || doc.getDocumentElement() == null) {
			throw new LicenseException("The license document is empty"); //$NON-NLS-1$
		}
		Element root = doc.getDocumentElement();
		Element inner = XMLUtils.findChildElement(root, "license"); //$NON-NLS-1$
		if (inner != null) {
			root = inner;
		}

		id = XMLUtils.findChildGetItsText(root, "id"); //$NON-NLS-1$
		company = XMLUtils.findChildGetItsText(root, "company"); //$NON-NLS-1$
		contact = XMLUtils.findChildGetItsText(root, "contact"); //$NON-NLS-1$
		product = XMLUtils.findChildGetItsText(root, "product"); //$NON-NLS-1$
		type = XMLUtils.findChildGetItsText(root, "type"); //$NON-NLS-1$
		issueDate = parseDate(XMLUtils.findChildGetItsText(root, "issuedate"), "issuedate"); //$NON-NLS-1$ //$NON-NLS-2$
		validUntilDate = parseDate(XMLUtils.findChildGetItsText(root, "validuntil"), "validuntil"); //$NON-NLS-1$ //$NON-NLS-2$
		versions = XMLUtils.findChildGetItsText(root, "versions"); //$NON-NLS-1$
		activations = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(root, "activations"), 0); //$NON-NLS-1$
		Element mr = XMLUtils.findChildElement(root, "maxresources"); //$NON-NLS-1$
		// An absent label attribute gives an empty string; the label is null only when there is no
		// maxresources element.
		maxResourcesLabel = (mr == null) ? null : mr.getAttribute("label"); //$NON-NLS-1$
		maxResources = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(root, "maxresources"), 0); //$NON-NLS-1$
		maxVirtualServices = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(root, "maxvirtualservices"), 0); //$NON-NLS-1$
		maxVirtualTransCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(root, "maxvirtualtrans"), 0); //$NON-NLS-1$

		// Terms are cleared so a reload replaces them instead of adding to them; a leftover term
		// would change the signed text and make the license count as tampered.
		terms.clear();
		termIds.clear();
		for (Element te : XMLUtils.findChildElements(root, "term")) { //$NON-NLS-1$
			String value = XMLUtils.getChildText(te);
			// An absent name or id attribute comes back as an empty string, never null.
			putTerm(te.getAttribute("name"), te.getAttribute("id"), value); //$NON-NLS-1$ //$NON-NLS-2$
		}

		serial = XMLUtils.findChildGetItsText(root, "serial"); //$NON-NLS-1$
		// Having an id or a serial is enough to load; the signature is not checked here, so a
		// loaded license may still be invalid.
		if (StrUtil.isEmpty(id) && StrUtil.isEmpty(serial)) {
			throw new LicenseException("The document holds no license"); //$NON-NLS-1$
		}
	}

	/**
	 * A missing or empty date gives null, and a null valid-until date later makes the license
	 * count as past its date.
	 */
	private static Date parseDate(String s, String field) throws LicenseException {
		if (StrUtil.isEmpty(s)) {
			return null;
		}
		try {
			// A new format per call, since SimpleDateFormat keeps state while parsing and must not
			// be shared between threads.
			return new SimpleDateFormat(LicenseGroup.DATE_FORMAT_STRING).parse(s.trim());
		} catch (ParseException e) {
			throw new LicenseException("Bad date in license field " + field + ": " + s, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String formatDate(Date d) {
		return d == null ? null : new SimpleDateFormat(LicenseGroup.DATE_FORMAT_STRING).format(d);
	}

	// ------------------------------------------------------------------ validity

	/**
	 * True only when the serial is a signature of the current terms by the license key.
	 */
	private synchronized boolean isSignatureValid() {
		// Without a serial nothing is verified and the answer is always false.
		if (StrUtil.isEmpty(serial)) {
			return false;
		}
		// The text is rebuilt on every call so changes made through the setters are caught;
		// verification runs again only when the text differs from the one last checked.
		String text = toString();
		if (!text.equals(checkedText)) {
			checkedResult = SignatureSupport.verifyDataSigned(KEY_STORE, KEY_STORE_PASSWORD, licenseKeyName, serial, text);
			checkedText = text;
		}
		return checkedResult;
	}

	public int getNotValidCause(Date today, String productCode) {
		// The signature is checked first, so a tampered license that has also expired reports
		// tampered.
		if (!isSignatureValid()) {
			return INVALID_CAUSE_TAMPERED;
		}
		// A null today or a missing valid-until date counts as expired; after() is strict, so on
		// the valid-until instant itself the license is still valid.
		if (today == null || validUntilDate == null || today.after(validUntilDate)) {
			return INVALID_CAUSE_PAST_VALID_UNTIL_DATE;
		}
		// A null product code skips the version check.
		if (productCode != null && !isVersionSupported(productCode)) {
			return INVALID_CAUSE_NOT_LICENSED_FOR_VERSION;
		}
		return INVALID_CAUSE_VALID;
	}

	public boolean isLicenseValid(Date today) {
		return getNotValidCause(today, null) == INVALID_CAUSE_VALID;
	}

	public boolean isLicenseValid(Date today, String productCode) {
		return getNotValidCause(today, productCode) == INVALID_CAUSE_VALID;
	}

	/**
	 * Whole days from today until the end of the valid-until day's 24 hours; negative once past,
	 * 0 when the license holds no valid-until date.
	 */
	public int getDaysUntilExpires(Date today) {
		if (validUntilDate == null || today == null) {
			return 0;
		}
		long ms = validUntilDate.getTime() - today.getTime();
		// Division truncates toward zero: 36 hours left gives 1, and 12 hours past gives 0; only a
		// full day past gives -1.
		long days = ms / (24L * 60L * 60L * 1000L);
		return (int) days;
	}

	/**
	 * A version is supported when versions is "*", or one of its comma separated entries equals
	 * the version, is a leading part of it ("6" covers "6.1.2"), or ends in "*" and prefixes it.
	 * A license naming no versions supports none.
	 */
	public boolean isVersionSupported(String version) {
		if (StrUtil.isEmpty(versions) || version == null) {
			return false;
		}
		// Entries may be separated by commas, spaces or semicolons.
		StringTokenizer st = new StringTokenizer(versions, ", ;");
		while (st.hasMoreTokens()) {
			String v = st.nextToken().trim();
			// "6" covers "6" and "6.1.2" through the added dot, but not "60".
			if (v.equals("*") || v.equals(version) || version.startsWith(v + ".")) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			// "6.1*" covers "6.1.2" and also "6.10", since only the text before the star must
			// match.
			if (v.endsWith("*") && version.startsWith(v.substring(0, v.length() - 1))) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs selfDestruct when another license with the same serial is already in use in this VM;
	 * otherwise records this serial as in use.
	 */
	public void ensureUniqueSerial(Runnable selfDestruct) {
		// Without a serial the id is used, so two unsigned licenses with the same id clash; with
		// neither, nothing is recorded.
		String key = StrUtil.isEmpty(serial) ? id : serial;
		if (key == null) {
			return;
		}
		boolean clash;
		synchronized (serialsInUse) {
			// A set add returns false when the key is already there; this class never removes a
			// key, so it stays in use for the life of the VM.
			clash = !serialsInUse.add(key);
		}
		// Run outside the lock, so the callback does not block other licenses checking their
		// serials.
		if (clash && selfDestruct != null) {
			selfDestruct.run();
		}
	}

	// ------------------------------------------------------------------ terms

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContact() {
		return contact;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getProduct() {
		return product;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setValidUntilDate(Date validUntilDate) {
		this.validUntilDate = validUntilDate;
	}

	public Date getValidUntilDate() {
		return validUntilDate;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean isNonCommerical() {
		// "Non-Commercial", "non commercial" and "NONCOMMERCIAL" all match, since hyphens, spaces
		// and case are ignored.
		return "noncommercial".equalsIgnoreCase(StrUtil.safeString(type).replace("-", "").replace(" ", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	public void setMaxResources(String type, int maxResCnt) {
		this.maxResourcesLabel = type;
		this.maxResources = maxResCnt;
	}

	public String getMaxResourcesLabel() {
		return maxResourcesLabel;
	}

	public int getMaxResources() {
		return maxResources;
	}

	public void setMaxVirtualServices(int maxVirtualServiceCnt) {
		this.maxVirtualServices = maxVirtualServiceCnt;
	}

	public void setMaxVirtualTransCount(int maxVirtualTransCnt) {
		this.maxVirtualTransCount = maxVirtualTransCnt;
	}

	public int getMaxVirtualServices() {
		return maxVirtualServices;
	}

	public int getMaxVirtualTransCount() {
		return maxVirtualTransCount;
	}

	public void setVersions(String versions) {
		this.versions = versions;
	}

	public String getVersions() {
		return versions;
	}

	public void setActivations(int activations) {
		this.activations = activations;
	}

	public int getActivations() {
		return activations;
	}

	public void setCustomLicenseTerm(String background, String id, String value) {
		putTerm(background, id, value);
	}

	private void putTerm(String name, String termId, String value) {
		// Only a named term is listed, written to XML and part of the signed text; a term with
		// just an id can be looked up but is none of these.
		if (!StrUtil.isEmpty(name)) {
			terms.put(name, value);
			termIds.put(name, StrUtil.safeString(termId));
		}
		// The value is stored a second time under a differing id, so lookup works by either name
		// or id.
		if (!StrUtil.isEmpty(termId) && !termId.equals(name)) {
			terms.put(termId, value);
		}
	}

	public String getCustomLicenseTerm(String background) {
		// A TreeMap ordered by its keys throws on a null key, hence the guard.
		return background == null ? null : terms.get(background);
	}

	/**
	 * The names of the custom terms.
	 */
	public Enumeration allLicenseTerms() {
		// Names come sorted, as termIds is a TreeMap.
		return Collections.enumeration(termIds.keySet());
	}

	// ------------------------------------------------------------------ text forms

	/**
	 * The XML form, carrying the serial as it was read.
	 */
	public String toXml() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		XMLUtils.streamXMLHeader(pw);
		XMLUtils.streamOpenTag(pw, "License"); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "id", id); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "company", company); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "contact", contact); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "product", product); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "type", type); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "issuedate", formatDate(issueDate)); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "validuntil", formatDate(validUntilDate)); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "versions", versions); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "activations", String.valueOf(activations)); //$NON-NLS-1$
		// Written directly so the element can carry the label attribute.
		pw.println("<maxresources label=\"" + XMLUtils.encodeString(StrUtil.safeString(maxResourcesLabel)) + "\">" //$NON-NLS-1$ //$NON-NLS-2$
				+ maxResources + "</maxresources>"); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "maxvirtualservices", String.valueOf(maxVirtualServices)); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "maxvirtualtrans", String.valueOf(maxVirtualTransCount)); //$NON-NLS-1$
		for (Map.Entry<String, String> e : termIds.entrySet()) {
			pw.println("<term name=\"" + XMLUtils.encodeString(e.getKey()) + "\" id=\"" + XMLUtils.encodeString(e.getValue()) + "\">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ XMLUtils.encodeString(StrUtil.safeString(terms.get(e.getKey()))) + "</term>"); //$NON-NLS-1$
		}
		// A license without a serial is written without a serial element.
		if (serial != null) {
			XMLUtils.streamTagAndChild(pw, "serial", serial); //$NON-NLS-1$
		}
		XMLUtils.streamCloseTag(pw, "License"); //$NON-NLS-1$
		pw.flush();
		return sw.toString();
	}

	/**
	 * The text the serial signs. Changing its format or field order makes every signed license
	 * fail validation.
	 */
	@NonNls
	public String toString() {
		// A null field is appended as the text "null", so the serial must have been made over that
		// same text.
		StringBuilder sb = new StringBuilder();
		sb.append("id=").append(id) //$NON-NLS-1$
			.append(", company=").append(company) //$NON-NLS-1$
			.append(", contact=").append(contact) //$NON-NLS-1$
			.append(", product=").append(product) //$NON-NLS-1$
			.append(", type=").append(type) //$NON-NLS-1$
			.append(", issuedate=").append(formatDate(issueDate)) //$NON-NLS-1$
			.append(", validuntil=").append(formatDate(validUntilDate)) //$NON-NLS-1$
			.append(", versions=").append(versions) //$NON-NLS-1$
			.append(", activations=").append(activations) //$NON-NLS-1$
			.append(", maxresources=").append(maxResourcesLabel).append(':').append(maxResources) //$NON-NLS-1$
			.append(", maxvirtualservices=").append(maxVirtualServices) //$NON-NLS-1$
			.append(", maxvirtualtrans=").append(maxVirtualTransCount); //$NON-NLS-1$
		// Terms follow the sorted order of termIds, so their order in the file does not change the
		// signed text.
		for (Map.Entry<String, String> e : termIds.entrySet()) {
			sb.append(", term ").append(e.getKey()).append('/').append(e.getValue()) //$NON-NLS-1$
				.append('=').append(terms.get(e.getKey()));
		}
		return sb.toString();
	}
}
