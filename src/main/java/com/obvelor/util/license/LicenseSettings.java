package com.obvelor.util.license;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

/**
 * Class used to represent license settings.
 *
 *
 */
public class LicenseSettings {

	/** This property key refers to the system property used to override the default LAF URL. */
	public static final String LAF_DEFAULT_URL_PROP = "laf.default.url";
	
	/**
	 * <p> 
	 * Fully qualified URL to LAF Server.
	 * <p> 
	 * This value can be overridden by the system property
	 * named {@link LicenseSettings#LAF_DEFAULT_URL_PROP}.
	 * <p> 
	 */
	@NonNls
	private static final String LAF_DEFAULT_URL = "http://license.example";

	/**
	 * The default value used to represent the fact that the
	 * port for the client proxy server will be chosen by the
	 * system.
	 *
	 * @see #setHttpProxyPort(int)
	 */
	public static final int DEFAULT_PROXY_PORT_SETTING = -1;

	/**
	 * The system property is read when the object is created. Changing it later does not affect
	 * existing instances.
	 */
	private String url = System.getProperty(LAF_DEFAULT_URL_PROP, LAF_DEFAULT_URL);
	private String domain;
	private String userName;
	private String password;
	private String groupName;
	private String groupPassword;
	private boolean useHttpProxy = false;
	private String httpProxyServer;
	/**
	 * -1 means the system picks the proxy port.
	 */
	private int httpProxyPort = DEFAULT_PROXY_PORT_SETTING;
	private String httpProxyDomain;
	private String httpProxyUserName;
	private String httpProxyPassword;
	private boolean httpProxyPreemptiveType = false;
	
	/** Indicates if this {@link LicenseSettings} was sourced from a properties file. */
	private boolean fromProperties;

	/**
	 * Creates an empty {@link LicenseSettings} instance.
	 */
	public LicenseSettings() {
		super();
	}

	/**
	 * Copy constructor.
	 *
	 * @param base the data to copy
	 */
	public LicenseSettings(LicenseSettings base) {
		// The groupName, groupPassword and fromProperties fields are not copied, so a copy can
		// differ under equals.
		url = base.getUrl();
		
		httpProxyServer = base.getHttpProxyServer();
		httpProxyPort = base.getHttpProxyPort();
		
		domain = base.getDomain();
		userName = base.getUserName();
		password = base.getPassword();
		
		useHttpProxy = base.useHttpProxy();
		httpProxyDomain = base.getHttpProxyDomain();
		httpProxyUserName = base.getHttpProxyUserName();
		if (httpProxyUserName != null) {
			int loc = httpProxyUserName.indexOf("\\");
			if (loc > -1) {
				httpProxyDomain = httpProxyUserName.substring(0, loc);
				httpProxyUserName = httpProxyUserName.substring(loc + 1);
			}
		}

		httpProxyPassword = base.getHttpProxyPassword();
		httpProxyPreemptiveType = base.isHttpProxyPreemptiveType();
	}

	public LicenseSettings(final String url
			, final String domain
			, final String userName 
			, final String password
	) {
		// No proxy is used, and the port is left to the system.
		this(url, domain, userName, password
				, false, null, -1, null, null, null, false);
	}
	
	/**
	 * @param url url
	 * @param domain domain
	 * @param userName userName
	 * @param password password
	 * @param useHttpProxyServer useHttpProxyServer
	 * @param httpProxyServer httpProxyServer
	 * @param httpProxyPort httpProxyPort
	 * @param httpProxyDomain httpProxyDomain
	 * @param httpProxyUserName httpProxyUserName
	 * @param httpProxyPassword httpProxyPassword
	 * @param httpProxyPreemptiveType httpProxyPreemptiveType
	 */
	public LicenseSettings(String url
			, String domain
			, String userName 
			, String password
			, boolean useHttpProxyServer
			, String httpProxyServer
			, int httpProxyPort
			, String httpProxyDomain
			, String httpProxyUserName
			, String httpProxyPassword
			, boolean httpProxyPreemptiveType
	) {
		this(url, domain, userName, password, null, null, useHttpProxyServer, httpProxyServer
			, httpProxyPort, httpProxyDomain, httpProxyUserName, httpProxyPassword, httpProxyPreemptiveType);
	}
	
	/**
	 * Create an instance with the given parameters.
	 * 
	 * @param url The URL for the LAF server.
	 * @param domain The domain to associate with messages sent to the LAF server.
	 * @param userName Name of the user.
	 * @param password Password of the user.
	 * @param groupName Name of the group.
	 * @param groupPassword Password for the group.
	 * @param useHttpProxyServer Whether or not to use an HTTP proxy.
	 * @param httpProxyServer Name of the HTTP proxy server to use when communicating with the LAF Server.
	 * @param httpProxyPort The port associated with the proxy server.
	 * @param httpProxyDomain The domain associated with the proxy server.
	 * @param httpProxyUserName The user name known to the proxy server.
	 * @param httpProxyPassword The password associated with <code>httpProxyUserName</code>.
	 * @param httpProxyPreemptiveType Whether or not to request authentication pre-emptively.
	 */
	public LicenseSettings(String url
			, String domain
			, String userName 
			, String password
			, String groupName
			, String groupPassword
			, boolean useHttpProxyServer
			, String httpProxyServer
			, int httpProxyPort
			, String httpProxyDomain
			, String httpProxyUserName
			, String httpProxyPassword
			, boolean httpProxyPreemptiveType
	) {
		// Setters run in this order, so a domain embedded in the proxy user name overrides
		// httpProxyDomain. Swapping setHttpProxyUserName and setHttpProxyDomain would change which
		// value wins.
		setUrl(url);
		
		setDomain(domain);
		setUserName(userName); 
		setPassword(password);
		setGroupName(groupName);
		setGroupPassword(groupPassword);

		setUseHttpProxy(useHttpProxyServer);
		setHttpProxyServer(httpProxyServer);
		setHttpProxyPort(httpProxyPort);
		setHttpProxyDomain(httpProxyDomain);
		setHttpProxyUserName(httpProxyUserName);
		setHttpProxyPassword(httpProxyPassword);
		setHttpProxyPreemptiveType(httpProxyPreemptiveType);
	}

	/**
	 * Returns whether this {@link LicenseSettings} instance contains the minimal set of fields
	 * to allow for a license lookup.
	 * 
	 * @return Whether the minimal subset of fields has been populated for a license lookup.
	 * @see #minimumSetForGroup()
	 */
	public boolean minimumSetForLicense() {
		// Empty strings count as missing, just like null values.
		return !(StrUtil.isEmpty(url)
				|| StrUtil.isEmpty(domain)
				|| StrUtil.isEmpty(userName)
				|| StrUtil.isEmpty(password)
				);
	}

	/**
	 * Returns whether this {@link LicenseSettings} instance contains the minimal set of fields
	 * to allow for an individual license, given a group, lookup.
	 * 
	 * @return Whether the minimal subset of fields has been populated for a license lookup.
	 * @see #minimumSetForLicense()
	 */
	public boolean minimumSetForGroup() {
		return !(StrUtil.isEmpty(url)
				|| StrUtil.isEmpty(domain)
				|| StrUtil.isEmpty(groupName)
				|| StrUtil.isEmpty(groupPassword)
				);
	}

	/**
	 * @return url url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url. If null is submitted a system-wide default URL will be
	 * used.
	 * @param url The url.
	 */
	public void setUrl(String url) {
		if (url == null) {
			// A null value falls back to the system property, then to the built-in URL, so url is
			// never null after this call.
			this.url = System.getProperty(LAF_DEFAULT_URL_PROP, LAF_DEFAULT_URL);
		} else {
			this.url = url;
		}
	}

	/**
	 * @return domain domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @param domain domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	/**
	 * @return userName user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName user name
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * @return The password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password The password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return The group name
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName group name
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * @return The group password
	 */
	public String getGroupPassword() {
		return groupPassword;
	}

	/**
	 * @param groupPassword The group password
	 */
	public void setGroupPassword(String groupPassword) {
		this.groupPassword = groupPassword;
	}

	/**
	 * Returns if http proxy setting should be used or not
	 *
	 * @return whether this info is to be used
	 */
	public boolean useHttpProxy() {
		return useHttpProxy;
	}

	/**
	 * Sets if http proxy setting should be used or not
	 *
	 * @param useHttpProxyServer flag flag to act on
	 */
	public void setUseHttpProxy(boolean useHttpProxyServer) {
		this.useHttpProxy = useHttpProxyServer;
	}

	/**
	 * @return the proxyServer
	 */
	public String getHttpProxyServer() {
		return httpProxyServer;
	}

	/**
	 * @param httpProxyServer the httpProxyServer
	 */
	public void setHttpProxyServer(String httpProxyServer) {
		this.httpProxyServer = httpProxyServer;
	}

	/**
	 * @return the proxyPort
	 */
	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	/**
	 * @param httpProxyPort the httpProxyPort
	 */
	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	/**
	 * @return the proxyServerDomain
	 */
	public String getHttpProxyDomain() {
		return httpProxyDomain;
	}

	/**
	 * @param httpProxyDomain the httpProxyDomain
	 */
	public void setHttpProxyDomain(String httpProxyDomain) {
		this.httpProxyDomain = httpProxyDomain;
	}

	/**
	 * @return the httpProxyUserName
	 */
	public String getHttpProxyUserName() {
		return httpProxyUserName;
	}

	/**
	 * @param proxyServerUserName the httpProxyUserName
	 */
	public void setHttpProxyUserName(String proxyServerUserName) {
		this.httpProxyUserName = proxyServerUserName;
		
		if (httpProxyUserName != null) {
			// Splits on the first backslash only. For "a\b\c", the domain is "a" and the user is
			// "b\c". A leading backslash gives an empty domain.
			int loc = httpProxyUserName.indexOf("\\");
			if (loc > -1) {
				httpProxyDomain = httpProxyUserName.substring(0, loc);
				httpProxyUserName = httpProxyUserName.substring(loc + 1);
			}
		}
	}

	/**
	 * @return the proxyServerPassword
	 */
	public String getHttpProxyPassword() {
		return httpProxyPassword;
	}

	/**
	 * @param proxyServerPassword the httpProxyPassword
	 */
	public void setHttpProxyPassword(String proxyServerPassword) {
		this.httpProxyPassword = proxyServerPassword;
	}

	/**
	 * @return arg
	 */
	public boolean isHttpProxyPreemptiveType() {
		return httpProxyPreemptiveType;
	}

	/**
	 * @param httpProxyPreemptiveType arg
	 */
	public void setHttpProxyPreemptiveType(boolean httpProxyPreemptiveType) {
		this.httpProxyPreemptiveType = httpProxyPreemptiveType;
	}

	/**
	 * Returns if this element is from a properties file or not.
	 * 
	 * @return Whether this element is from a properties file or not.
	 */
	public boolean isFromProperties() {
		return fromProperties;
	}

	/**
	 * Records whether this element was sourced from a properties file.
	 * 
	 * @param fromProperties If this {@link LicenseSettings} was sourced from a properties file.
	 */
	public void setFromProperties(boolean fromProperties) {
		this.fromProperties = fromProperties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Subclass instances can compare equal here. fromProperties is left out on purpose,
		// matching hashCode.
		if (o == null || !(o instanceof LicenseSettings)) return false;

		LicenseSettings that = (LicenseSettings)o;

		return (url == null
						? that.url == null : url.equals(that.url)
					)
				&& (domain == null
						? that.domain == null : domain.equals(that.domain)
					)
				&& (userName == null
						? that.userName == null : userName.equals(that.userName)
					)
				&& (password == null
						? that.password == null : password.equals(that.password)
					)
				&& (groupName == null
						? that.groupName == null : groupName.equals(that.groupName)
					)
				&& (groupPassword == null
						? that.groupPassword == null : groupPassword.equals(that.groupPassword)
					)
				&& useHttpProxy == that.useHttpProxy
				&& (httpProxyServer == null
						? that.httpProxyServer == null : httpProxyServer.equals(that.httpProxyServer)
					)
				&& httpProxyPort == that.httpProxyPort
				&& (httpProxyDomain == null
						? that.httpProxyDomain == null : httpProxyDomain.equals(that.httpProxyDomain)
				)
				&& (httpProxyUserName == null
						? that.httpProxyUserName == null : httpProxyUserName.equals(that.httpProxyUserName)
				)
				&& (httpProxyPassword == null
						? that.httpProxyPassword == null : httpProxyPassword.equals(that.httpProxyPassword)
				)
				&& httpProxyPreemptiveType == that.httpProxyPreemptiveType;
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals, so equal objects always produce equal hash codes.
		int result = 0;

		result = 29 * result + (url != null ? url.hashCode() : 0);
		result = 29 * result + (domain != null ? domain.hashCode() : 0);
		result = 29 * result + (userName != null ? userName.hashCode() : 0);
		result = 29 * result + (password != null ? password.hashCode() : 0);
		result = 29 * result + (groupName != null ? groupName.hashCode() : 0);
		result = 29 * result + (groupPassword != null ? groupPassword.hashCode() : 0);
		result = 29 * result + Boolean.valueOf(useHttpProxy).hashCode();
		result = 29 * result + (httpProxyServer != null ? httpProxyServer.hashCode() : 0);
		result = 29 * result + httpProxyPort;
		result = 29 * result + (httpProxyDomain != null ? httpProxyDomain.hashCode() : 0);
		result = 29 * result + (httpProxyUserName != null ? httpProxyUserName.hashCode() : 0);
		result = 29 * result + (httpProxyPassword != null ? httpProxyPassword.hashCode() : 0);
		result = 29 * result + Boolean.valueOf(httpProxyPreemptiveType).hashCode();
		
		return result;
	}
}
