package com.obvelor.util.license;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * Represents a single license within a group.
 * 
 */
public final class LicenseGroupItem {

	/**
	 * Every setter calls invalidate on the owning group, so an item must never outlive or move
	 * between groups.
	 */
	private LicenseGroup parent;
	private String domain;
	/**
	 * Starts empty rather than null so that the group's username comparator does not fail on a
	 * newly created item. A load can still set it to null.
	 */
	private String username = ""; //$NON-NLS-1$
	private String password;
	private String type;
	private Set<String> options = new HashSet<String>();

	/** String format for generating a check string for the digital signature functionality. */
	@NonNls
	private static final String LS_CHECK_STR_FMT_DOMAIN = "domain="; //$NON-NLS-1$
	/** String format for generating a check string for the digital signature functionality. */
	@NonNls
	private static final String LS_CHECK_STR_FMT_USERNAME = ", username="; //$NON-NLS-1$
	/** String format for generating a check string for the digital signature functionality. */
	@NonNls
	private static final String LS_CHECK_STR_FMT_PASSWORD = ", password="; //$NON-NLS-1$
	/** String format for generating a check string for the digital signature functionality. */
	@NonNls
	private static final String LS_CHECK_STR_FMT_TYPE = ", type="; //$NON-NLS-1$
	/** String format for generating a check string for the digital signature functionality. */
	@NonNls
	private static final String LS_CHECK_STR_FMT_OPTIONS = ", options="; //$NON-NLS-1$

	/**
	 * Constructor, stores the owning group.
	 * @param parent Parent
	 */
	LicenseGroupItem(LicenseGroup parent) {
		this.parent = parent;
	}
	
	/**
	 * @return domain of this license
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the domain, can be blank if it is to apply to any domain.
	 *
	 * @param domain the domain to use
	 */
	public void setDomain(String domain) {
		// Invalidates the parent before storing the value, so the group's signature no longer
		// matches once any item field changes.
		parent.invalidate();
		this.domain = domain;
	}


	/**
	 * @return username for user this license is used for
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username.
	 * @param name name
	 */
	public void setUsername(String name) {
		parent.invalidate();
		this.username = name;
	}

	/**
	 * Returns the password for this group item. Can be an empty
	 * String but will default to null otherwise.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password for this license.
	 * @param password the password
	 */
	public void setPassword(String password) {
		parent.invalidate();
		this.password = password;
	}

	/**
	 * @return license type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type Type (set by license)
	 */
	public void setType(String type) {
		parent.invalidate();
		this.type = type;
	}

	/**
	 * Returns the options for this license.
	 *
	 * @return the options
	 */
	public Set<String> getOptions() {
		// Returns the live set. Adding to it directly skips parent.invalidate(), unlike addOption.
		return options;
	}

	/**
	 * Add a single option.
	 *
	 * @param option the new option
	 * @return true if the set changed
	 */
	public boolean addOption(String option) {
		parent.invalidate();
		return options.add(option);
	}
	
	/**
	 * Loads the data into this object using the given LicenseGroupItem element
	 * of a parsed license file.
	 *
	 * @param le The element, non-null
	 */
	public void load(Element le) {
		// Replaces every field, including options, with the element's content. Tags that are
		// absent become null, and a missing licenseOptions tag becomes an empty set.
		parent.invalidate();
		domain = XMLUtils.findChildGetItsText(le, "domain"); //$NON-NLS-1$
		username = XMLUtils.findChildGetItsText(le, "username"); //$NON-NLS-1$
		password = XMLUtils.findChildGetItsText(le, "password"); //$NON-NLS-1$
		
		type = XMLUtils.findChildGetItsText(le, "type"); //$NON-NLS-1$

		Element loe = XMLUtils.findChildElement(le, "licenseOptions"); //$NON-NLS-1$
		if (loe == null) {
			options = new HashSet<String>();
		} else {
			String[] optionArray = XMLUtils.findChildrenGetTheirText(loe, "option"); //$NON-NLS-1$
			options = new HashSet<String>(Arrays.asList(optionArray));
		}
	}

	/**
	 * Makes an XML representation of this group item for the group file.
	 *
	 * @return xml, String, non-null
	 */
	public String toXml() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		XMLUtils.streamOpenTag(pw, "license"); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "domain", domain); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "username", username); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "password", password); //$NON-NLS-1$
		XMLUtils.streamTagAndChild(pw, "type", type); //$NON-NLS-1$
		XMLUtils.streamOpenTag(pw, "licenseOptions"); //$NON-NLS-1$
		// Sorted so the output is the same on every run, whatever order the HashSet iterates in.
		for (String option : getSortedOptions()) {
			XMLUtils.streamTagAndChild(pw, "option", option); //$NON-NLS-1$
		}
		XMLUtils.streamCloseTag(pw, "licenseOptions"); //$NON-NLS-1$
		XMLUtils.streamCloseTag(pw, "license"); //$NON-NLS-1$

		return sw.toString();
	}
	
	/**
	 * Returns a String representing this license group item for debugging or logging purposes. 
	 *
	 * @return the debug str, non-null
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("domain=").append(domain). //$NON-NLS-1$
			append(", username=").append(username). //$NON-NLS-1$
			append(", password=").append("******"). //$NON-NLS-1$ //$NON-NLS-2$
			append(", type=").append(type). //$NON-NLS-1$
			append(", options=").append(getSortedOptions()); //$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * @return options sorted
	 */
	private SortedSet<String> getSortedOptions() {
		return Collections.unmodifiableSortedSet(new TreeSet<String>(options));
	}
}
