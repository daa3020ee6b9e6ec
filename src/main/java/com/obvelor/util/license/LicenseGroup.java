package com.obvelor.util.license;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.SignatureSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container of multiple licenses. Also contains domain name, username, contact and validity.
 * Methods that cause a change in the data causes invalidate() to be called. This method
 * causes the embedded serial-key (if its a loaded file) to drop such that a new key can be generated
 * and saved (via toXML()) into the file once more.
 * 
 */
public final class LicenseGroup {

	/** Format string for the issue date and valid until dates. */
	@NonNls
	public static final String DATE_FORMAT_STRING = "MM/dd/yy HH:mm:ss Z"; //$NON-NLS-1$

	/** Used to parse and format the issue date and valid until dates. */
	private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING);

	/** Compares LicenseGroupItems by username. */
	private final Comparator<LicenseGroupItem> lgiUsernameComparator = new Comparator<LicenseGroupItem>() {
		// Returns 0 for two items with the same username, so the TreeSet built by
		// getSortedLicenses keeps only one of them. Items with equal usernames therefore collapse
		// in toString and toXml. A null username throws NullPointerException here.
		public int compare(LicenseGroupItem lgi1, LicenseGroupItem lgi2) {
			return lgi1.getUsername().compareTo(lgi2.getUsername());
		}
	};
	
	private String domain;
	private String username;
	private String contact;
	/**
	 * Dates are held as formatted strings, so the signed text carries exactly what is written to
	 * the file. Both default to the time of construction.
	 */
	private String issueDate = sdf.format(new Date());
	private String validUntilDate = sdf.format(new Date());

	/**
	 * Items are compared by identity because LicenseGroupItem defines no equals. Order comes only
	 * from getSortedLicenses.
	 */
	private Set<LicenseGroupItem> licenses = new HashSet<LicenseGroupItem>();
	/**
	 * Becomes true only after a signature check succeeds in load. Every mutator clears it through
	 * invalidate.
	 */
	private boolean valid = false;
	
	/**
	 * @return the domainName of this license group
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the domain of this license group
	 * @param domain The domain.
	 */
	public void setDomain(String domain) {
		// Clears validity before the change, so an edited group never keeps a serial that was
		// checked against the old contents.
		invalidate();
		this.domain = domain;
	}

	/**
	 * @return the username of this license group
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Set the username 
	 * @param username the username
	 */
	public void setUsername(String username) {
		invalidate();
		this.username = username;
	}

	/**
	 * @return the contact name of this license group
	 */
	public String getContact() {
		return contact;
	}

	/**
	 * @param contact the contact name.
	 */
	public void setContact(String contact) {
		invalidate();
		this.contact = contact;
	}

	/**
	 * @return the date this license group was issued
	 */
	@NonNls
	public Date getIssueDate() throws LicenseException {		
		return parseDate(issueDate, "issueDate"); //$NON-NLS-1$
	}

	/**
	 * @param issueDate The date this license group was issued
	 */
	public void setIssueDate(Date issueDate) {
		invalidate();
		// Formatting drops milliseconds, so the value read back from getIssueDate can be up to a
		// second earlier than the one passed in. A null date throws here, after validity has
		// already been cleared.
		this.issueDate = sdf.format(issueDate);
	}

	/**
	 * @return the date this license group expires
	 */
	@NonNls
	public Date getValidUntilDate() throws LicenseException {
		return parseDate(validUntilDate, "validUntilDate"); //$NON-NLS-1$
	}

	/**
	 * @param validUntilDate sets the date this license group expires
	 */
	public void setValidUntilDate(Date validUntilDate) {
		invalidate();
		this.validUntilDate = sdf.format(validUntilDate);
	}

	/**
	 * @return the set of licenses (will be unmodifiable, see Collections.unmodifiableSet)
	 */
	public Set<LicenseGroupItem> getLicenses() {
		// This wrapper stops adds and removes through the returned set. The items themselves can
		// still be changed, and their setters invalidate this group.
		return Collections.unmodifiableSet(licenses);
	}
	
	/**
	 * Finds all licenses that have the given type and also a given option. Specify a blank
	 * string to eliminate the check for that parameter.
	 *
	 * @param type the type to match
	 * @param option the specific option
	 * @return a list of matched licenses, possibly empty, or null if either argument is null
	 */
	public List<LicenseGroupItem> findLicenses(String type, String option) {
		// Null means "bad call", while an empty string means "match anything". For example,
		// findLicenses("", "") returns every license.
		if (type == null || option == null) {
			return null;
		}

		List<LicenseGroupItem> lgis = new ArrayList<LicenseGroupItem>();
		for (Iterator<LicenseGroupItem> it = licenses.iterator(); it.hasNext();) {
			LicenseGroupItem lgi = it.next();
			if ((StrUtil.isEmpty(type) || type.equals(lgi.getType())) && (StrUtil.isEmpty(option) || lgi.getOptions().contains(option))) {
				lgis.add(lgi);
			}
		}

		return Collections.unmodifiableList(lgis);
	}
	
	/**
	 * Creates a new empty license and adds it to this group.
	 * @return the newly created license
	 */
	public LicenseGroupItem createLicense() {
		invalidate();
		LicenseGroupItem lgi = new LicenseGroupItem(this);
		licenses.add(lgi);
		return lgi;
	}

	/**
	 * Determines if this license group has a valid security key. Also check for
	 * date expiration. If the date argument is null, the group is reported as not valid.
	 * @param date The date to check the valid until date against.
	 * @return Flag indicating validity.
	 */
	public boolean isValid(Date date) {
		// Checks the signature state first, so an unsigned or edited group is never reported
		// valid, whatever the date.
		if (!valid) {
			return false;
		}
		
		if ((date == null) || (validUntilDate == null)) {
			return false;
		}
		
		try {
			// Uses a strict after, so a date exactly equal to the valid-until time still counts as
			// valid.
			if (date.after(getValidUntilDate())) {
				return false;
			}
		} catch (LicenseException le) {
			// An unparseable valid-until string is treated as expired rather than passed on to the
			// caller.
			return false;
		}

		return true;
	}

	/**
	 * Load a LicenseGroup from a file.
	 * @param in the file handle
	 * @throws LicenseException If the stream cannot be parsed or the license is not valid.
	 */
	public void load(InputStream in) throws LicenseException {
		load(in, true);
	}

	/**
	 * Load a LicenseGroup from a String.
	 * @param s the file as a str
	 * @throws LicenseException If the String cannot be converted to a Document.
	 */
	public void load(String s) throws LicenseException {
		load(s, true);
	}

	/**
	 * Load a LicenseGroup from a Document.
	 * @param doc The parsed document.
	 * @throws LicenseException if there is a problem with the license configuration in the file.
	 */
	public void load(Document doc) throws LicenseException {
		load(doc, true);
	}

	/**
	 * Load a LicenseGroup from a file.
	 * @param in the file handle
	 * @param validate true if to validate the file
	 * @throws LicenseException If anything goes wrong using the input stream.
	 */
	private void load(InputStream in, boolean validate) throws LicenseException {
		Document doc;

		try {
			doc = XMLUtils.openXMLDoc(in, false);
		} catch (Exception e) {
			throw new LicenseException(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.1", new String[0]), e); //$NON-NLS-1$
		}
		
		load(doc, validate);
	}

	/**
	 * Load a LicenseGroup from a String.
	 * @param s the file as a str
	 * @param validate true if to validate the file
	 * @throws LicenseException If the String cannot be converted to a Document.
	 */
	private void load(String s, boolean validate) throws LicenseException {
		Document doc;

		try {
			doc = XMLUtils.openXMLDocFromStrBuffer(s, false);
		} catch (Exception e) {
			throw new LicenseException(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.2", new String[0]), e); //$NON-NLS-1$
		}
		
		load(doc, validate);
	}

	/**
	 * Load a LicenseGroup from a Document.
	 * @param doc The parsed document.
	 * @param validate Whether to validate the signature.
	 * @throws LicenseException if there is a problem with the license configuration in the file.
	 */
	private void load(Document doc, boolean validate) throws LicenseException {
		// Fields are overwritten in place, so a failed load leaves the group partly replaced.
		// Missing child tags give null values.
		Element root = doc.getDocumentElement();

		domain = XMLUtils.findChildGetItsText(root, "domain"); //$NON-NLS-1$
		username = XMLUtils.findChildGetItsText(root, "username"); //$NON-NLS-1$
		contact = XMLUtils.findChildGetItsText(root, "contact"); //$NON-NLS-1$
		
		issueDate = XMLUtils.findChildGetItsText(root, "issuedate"); //$NON-NLS-1$
		validUntilDate = XMLUtils.findChildGetItsText(root, "validuntil"); //$NON-NLS-1$

		licenses.clear();
		Element[] licenseElements = XMLUtils.findChildElements(root, "license"); //$NON-NLS-1$
		for (Element le : licenseElements) {
			// Each item goes through createLicense, which keeps valid false until the signature
			// check below runs.
			LicenseGroupItem lgi = createLicense();
			lgi.load(le);
		}

		if (validate) {
			String serial = XMLUtils.findChildGetItsText(root, "serial"); //$NON-NLS-1$
			if (serial == null) {
				throw new LicenseException(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.3", new String[0])); //$NON-NLS-1$
			}

			// The signature is checked against toString(). So that text must be built exactly as
			// it was when toXml signed it, including field order and the username sort.
			valid = validate(serial);
			if (!valid) {
				// On failure, domain, username and licenses are cleared. Contact and dates keep
				// the values just read.
				domain = null;
				username = null;
				licenses = new HashSet<LicenseGroupItem>();

				throw new LicenseException(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.4", new String[0])); //$NON-NLS-1$
			}
		}
	}

	private Date parseDate(String dateString, String fieldName) throws LicenseException {
		if (dateString == null) {
			throw new LicenseException(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.5", new String[]{fieldName})); //$NON-NLS-1$
		}
		
		try {
			// sdf is a shared SimpleDateFormat, which is not thread-safe. Concurrent parse or
			// format calls on one group can corrupt results.
			Date date = sdf.parse(dateString);
			return date;
		} catch (ParseException e) {
			throw new LicenseException(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.6", new String[]{fieldName}), e); //$NON-NLS-1$
		}
	}
	
	private boolean validate(String serial) {
		return SignatureSupport.verifyDataSigned("com.obvelor.util.itkoKeys.res", "itkoKeys", License.licenseKeyName, serial, toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	/**
	 * Used to invalidate the serial number retrieved from the file so another may
	 * be generated.
	 */
	public void invalidate() {
		valid = false;
	}
	
	/**
	 * Convert to a XML representation
	 * @return xml, String
	 */
	public String toXml() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		XMLUtils.streamXMLHeader(pw);
		pw.println(ModuleCore.resources.get("autogen.util.license.LicenseGroup.str.7", new String[]{new Date().toString()})); //$NON-NLS-1$
		XMLUtils.streamOpenTag(pw, "LISALicenseGroup"); //$NON-NLS-1$

		XMLUtils.streamTagAndChild(pw, "domain", domain); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "username", username); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "contact", contact); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "issuedate", issueDate); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "validuntil", validUntilDate); //$NON-NLS-1$

		for (LicenseGroupItem lgi : getSortedLicenses()) {
			pw.print(lgi.toXml());
		}
		
		// The signature covers toString(), not the XML text. Any field added to the file must also
		// go into toString, or it will not be signed.
		String serial = SignatureSupport.generateSignature("com.obvelor.util.itkoKeys.res", "itkoKeys", License.licenseKeyName, "KEYSTORE_PASSWORD", toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		XMLUtils.streamTagAndChild(pw, "serial", serial); //$NON-NLS-1$

		XMLUtils.streamCloseTag(pw, "LISALicenseGroup"); //$NON-NLS-1$

		return sw.toString();
	}
	
	/**
	 * Returns a String representing this license group useful for a digital
	 * signature.
	 *
	 * @return the check str, non-null
	 */
	@NonNls
	public String toString() {
		// Changing this format, or the order of its fields, makes every file signed before the
		// change fail validation. Passwords from the items appear only masked, since the item
		// toString masks them.
		StringBuilder sb = new StringBuilder();

		sb.append("domain=").append(domain). //$NON-NLS-1$
			append(", username=").append(username). //$NON-NLS-1$
			append(", contact=").append(contact). //$NON-NLS-1$
			append(", issuedate=").append(issueDate). //$NON-NLS-1$
			append(", validuntil=").append(validUntilDate). //$NON-NLS-1$
			append(", licenses=").append(getSortedLicenses()); //$NON-NLS-1$
		
		return sb.toString();
	}

	/**
	 * @return LicenseGroupItems sorted by username
	 */
	private SortedSet<LicenseGroupItem> getSortedLicenses() {
		// Sorting by username makes the signed text the same whatever order the HashSet iterates
		// in.
		SortedSet<LicenseGroupItem> sortedLicenses = new TreeSet<LicenseGroupItem>(lgiUsernameComparator);
		sortedLicenses.addAll(licenses);
		
		return Collections.unmodifiableSortedSet(sortedLicenses);
	}
}
