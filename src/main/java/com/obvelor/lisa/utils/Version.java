/*
 * Holds build metadata for a module and renders it as space-separated name="value" pairs, either
 * as a string or as one self-closing XML element. The constructor sets every field except source,
 * which stays null until setSource is called. Both renderers use the same attribute-name constants
 * and a date pattern read from the same resource.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to hold version info for LISA modules
 */
public class Version implements Serializable {
	private static final long serialVersionUID = 704478694905556814L;

	/**
	 * Attribute names used by both toString and writeXML.
	 */
	@NonNls
	public static final String VERSION = "version";
	@NonNls
	public static final String BUILD_NUMBER = "buildNumber";
	@NonNls
	public static final String AUTHOR = "author";
	@NonNls
	public static final String DATE = "date";
	@NonNls
	public static final String HOST = "host";
	
	@NonNls
	public static final String SOURCE = "source";

	private String versionNumber = null;
	private String buildNumber = null;
	private String author = null;
	private Date date = null;
	private String hostName = null;
	/**
	 * Not set by the constructor.
	 */
	private String source = null;

	/**
	 * ctor
	 * 
	 * @param versionNumber
	 *            string representation of number, like "3.7r6"
	 * @param buildNumber
	 *            string representation of build number, like "56"
	 * @param author
	 *            author of the version being generated
	 * @param date
	 *            the build date
	 * @param hostName
	 *            the host on which the build compiled
	 */
	public Version(String versionNumber, String buildNumber, String author, Date date, String hostName) {
		this.versionNumber = versionNumber;
		this.buildNumber = buildNumber;
		this.author = author;
		this.date = date;
		this.hostName = hostName;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * to string
	 * 
	 * @return all of this objects properties
	 */
	public String toString() {

		// The pattern comes from a resource string passed through ResourceLoader.undoPseudoL10N;
		// formatting needs a non-null date.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.24")));

		// Every field is written, including source, which prints as "null" when unset.
		return new StringBuilder().append(VERSION).append("=\"").append(versionNumber).append("\" ").append(
				BUILD_NUMBER).append("=\"").append(buildNumber).append("\" ").append(AUTHOR).append("=\"").append(
				author).append("\" ").append(DATE).append("=\"").append(simpleDateFormat.format(date)).append("\" ")
				.append(HOST).append("=\"").append(hostName).append("\" ").append(SOURCE).append("=\"").append(source)
				.append("\" ").toString();
	}

	/**
	 * write out to an xml file
	 * 
	 * @param ps
	 *            printstream
	 * @param type
	 *            tag type
	 */
	public void writeXML(PrintWriter ps, String type) {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.24")));

		StringBuilder xml = new StringBuilder();
		xml.append("   <").append(type).append(" ");
		appendAttribute(xml, VERSION, versionNumber);
		appendAttribute(xml, BUILD_NUMBER, buildNumber);
		// Only the author is passed through XMLUtils.encodeString; every other value goes into the
		// element as is.
		appendAttribute(xml, AUTHOR, XMLUtils.encodeString(author));
		appendAttribute(xml, DATE, simpleDateFormat.format(date));
		appendAttribute(xml, HOST, hostName);
		// Unlike toString, writeXML leaves out the source attribute when it is null.
		if (source != null) {
			appendAttribute(xml, SOURCE, source);
		}
		xml.append("/>");
		ps.println(xml.toString());
	}

	private void appendAttribute(StringBuilder xml, String attrName, String value) {
		// Each attribute ends with a space, so the element ends as `... host="h" />`.
		xml.append(attrName).append("=\"").append(value).append("\" ");
	}
}
