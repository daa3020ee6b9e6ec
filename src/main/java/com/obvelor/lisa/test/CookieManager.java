package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that takes Cookie requests/responses and manages state
 */
public class CookieManager 
{	

	
	/** Returns true if the header line is a Set-Cookie header line.
	 */
	public boolean isSetCookieHeader(String headerLine) {
		// A null, empty or malformed line gives an empty name, which never matches.
		String[] hdr = parseHeaderLine(headerLine);
		if(hdr[0].equalsIgnoreCase(SET_COOKIE_HEADER_FIELD)){
			return true;
		}
		return false;
	}
	/**
	 * This method does not test if the header line is
	 * of the form "Set-Cookie: LanguageCode=en;Domain=.sun.com;Path=/". 
	 * It is expected that the isSetCookieHeader() method would be 
	 * called before this method is called.
	 */
	public void saveCookies(String host, int port, String cookieHeaderLine){
		// Assumes a valid Set-Cookie line: the value starts with name=value and may carry a Domain
		// attribute.
		String[] hdr = parseHeaderLine(cookieHeaderLine);
		// a cookie to save
		Parameter p = parseSetCookieHeader(host, port, hdr[1]);
		// now look for the cookie in the store. Update it if found.
		Parameter existing = findCookie(host, port, p.getKey());
		// A cookie is the same when domain, port and name all match; only the value is replaced,
		// and the stored domain is kept.
		if(existing == null){	
			hostCookies.add(p);
			if(cat.isDebugEnabled()){
				cat.debug("New Cookie to save on " + p.getName() +  ": " + p.getKey());
			}
		}else{
			if(cat.isDebugEnabled()){
				cat.debug("Updating cookie " + p.getKey());
			}	
			existing.setValue(p.getValue());
		}
	}
	
	/**
	 * This method examines the cookie store and returns
	 * any cookies that match the host passed.
	 * @param forHost The forHost should be a complete 
	 *  domain name, not just an extension of the domain.
	 *  Examples: Should use www.acme.com, .acme.com, should
	 *  NOT use just ACME.
 	 */
	public String getCookiesForRequest(String forHost, int port){
		forHost = "." + forHost;
		StringBuffer sb = new StringBuffer(128);
		boolean firstTime = true;
		Iterator i = hostCookies.iterator();
		while(i.hasNext()){
			Parameter p = (Parameter)i.next();
			// The port is stored in the Parameter type; only an exact port match is sent.
			int portnum = ((Integer)p.getType()).intValue();
			String domain = p.getName();
			if(forHost.endsWith(domain) && portnum == port){
				if(! firstTime){
					sb.append("; ");
				}else{
					firstTime = false;
				}
				sb.append(p.getKey()).append("=").append(p.getValue());
			}
		}
		// No matching cookie gives null rather than an empty string, so callers can leave out the
		// header.
		if(firstTime){
			return null;
		}
		return sb.toString();
	}

	/**
	 * returns null if there are no cookies for this host or 
	 * the actual Cookie header line
	 * Cookie: name=value; name2=value2 
	 */
	public String getCookieLineForRequest(String forHost, int port){
		StringBuffer sb = new StringBuffer(128);
		sb.append(COOKIE_HEADER_FIELD).append(": ");
		String cookies = getCookiesForRequest(forHost, port);
		if(cookies == null){
			return null;
		}
		sb.append(cookies);
		return sb.toString();
	}
	
	
	/**
	 * Merges the cookies of a header line into the store for the given
	 * host and port. Existing cookies are only updated if updateExisting
	 * is true.
	 * Pass the actual header string that looks like:
	 * Cookie: name1=value1; name2=value2
	 */
	public void mergeCookiesIntoManager(String forHost, 
		int port, String cookieHeaderLine, boolean updateExisting){
		String[] hdr = parseHeaderLine(cookieHeaderLine);
		// Pairs are split on spaces, so each token may end with the ';' separator that is trimmed
		// below. A token without '=' yields an empty name and value.
		StringTokenizer st = new StringTokenizer(hdr[1], " ", false);
		while(st.hasMoreTokens()){
			String spec = st.nextToken();
			String[] nv = getNameValue(spec);
			if(nv[1].endsWith(";")){
				nv[1] = nv[1].substring(0, nv[1].length() - 1 );
			}
			Parameter existing = findCookie(forHost, port, nv[0]);
			if(existing == null){
				Parameter p = new Parameter(forHost, nv[0], nv[1]);
				p.setType(new Integer(port));
				hostCookies.add(p);
			}else{
				// A new cookie is always added under the request host; an existing one changes
				// only when updateExisting is set.
				if(updateExisting){
					existing.setValue(nv[1]);
				}
			}
		}
	}
	/**
	 * Finds a stored cookie with the given key whose domain matches
	 * the host and whose port matches the given port.
	 */
	private Parameter findCookie(String forHost, int port, String key){
		forHost = "." + forHost;
		Iterator i = hostCookies.iterator();
		while(i.hasNext()){
			Parameter p = (Parameter)i.next();
			// the port is stored in the type
			int portnum = ((Integer)p.getType()).intValue();
			if(forHost.endsWith(p.getName()) && (p.getKey().equals(key) && portnum == port)){
				return p;
			}
		}
		return null;
	}
	
	public List getAllCookies(){
		return hostCookies;
	}
	
	/**
	 * array consisting of 0-name, 1-value
	 */
	public static String[] parseHeaderLine(String headerLine){
		String[] hdr = {"", ""};
		// A leading space marks a folded continuation line, not a header.
		if(headerLine == null || headerLine.length() == 0 || Character.isSpaceChar(headerLine.charAt(0))){
			return hdr;
		}
		// The value starts after the colon, with or without a space, as in "Name: value" or
		// "Name:value". A colon at the end yields empty parts.
		if(headerLine.indexOf(':') == -1 || headerLine.indexOf(':') + 1 >= headerLine.length()){
			return hdr;
		}
		String key = headerLine.substring(0, headerLine.indexOf(':'));
		String value = headerLine.substring(headerLine.indexOf(':') + 1);
		value = value.trim();
		hdr[0] = key;
		hdr[1] = value;
		return hdr;
	}
	
	/**
	 * Note that when this call is made, we do not yet know if
	 * the domain format is correct and the complete domain of the host of 
	 * the request is included.
	 *
	 * This method in effect assumes the entire string up to a ';' is the 
	 * cookie name and value.
	 */
	public static Parameter parseSetCookieHeader(String host, int port, String value){
		StringBuffer sb = new StringBuffer(128);
		int s = 0;
		// Only the text up to the first ';' or line break is the name and value. Spaces inside are
		// dropped, so "a = b" becomes name "a", value "b".
		while(value.length() > s
				&& value.charAt(s) != ';' 
				&& value.charAt(s) != '\n'
				&& value.charAt(s) != '\r') {
			if(!Character.isSpaceChar(value.charAt(s))){
				sb.append(value.charAt(s));
			}
			s++;
		}
		String[] kv = getNameValue(sb.toString());
		Parameter p = new Parameter(getDomain(host, value), kv[0], kv[1]);
		p.setType(new Integer(port));
		return p;
	}
	
	/**
	 * Returns the domain given in the set cookie value, or the request
	 * host prefixed with a '.' if the value defines no domain that the
	 * request host belongs to.
	 */
	private static String getDomain(String host, String cvalue){
		String domain = "." + host;
		StringTokenizer st = new StringTokenizer(cvalue, ";");
		while(st.hasMoreTokens()){
			String token = StrUtil.trimBoth(st.nextToken());
            if (StrUtil.startsWithIgnoreCase(token, DOMAINEQUALS))
            {
				String candidate = token.substring(DOMAINEQUALS.length());
				// A domain without a leading dot gets one, so "x.com" is handled as ".x.com".
				if (!candidate.startsWith(".")) {
					candidate = "." + candidate;
				}
				// A domain the host does not belong to, or an empty one, is ignored and the
				// host-based default stays. Only the first matching attribute is looked at.
				if (candidate.length() > 1 && domainMatches(host, candidate)) {
					domain = candidate;
				}
                break;
			}
		}
		return domain;
	}

	/**
	 * Returns true if the host equals the dot-prefixed domain or lies below it.
	 */
	private static boolean domainMatches(String host, String domain) {
		String dotHost = "." + host;
		int offset = dotHost.length() - domain.length();
		return offset >= 0 && dotHost.regionMatches(true, offset, domain, 0, domain.length());
	}
	
	/**
	 * return 0-key, 1-value
	 */
	private static String[] getNameValue(String spec){
		String[] set = {"", ""};
		int equals = spec.indexOf('=');
		if(equals == -1){
			return set;
		}
		set[0] = spec.substring(0, equals);
		set[1] = spec.substring(equals + 1);
		return set;
	}
	
	
	// test example
	@NonNls
	public static void main(String[] args){
        String header = "Set-cookie: LanguageCode=en;Domain=.sun.com;Path=/";
		CookieManager cm = new CookieManager();
		String[] parts = parseHeaderLine(header);
		System.out.println("key->"+parts[0]);
		System.out.println("value->"+parts[1]);
		cm.saveCookies("www.vendor.example", 80, header);
		String domain = CookieManager.getDomain(parts[0], parts[1]);
		System.out.println("domain->" + domain);
	}
	
	private static Log cat = 
		LogFactory.getLog("com.obvelor.lisa.test.CookieManager");
    @NonNls
    private static final String SET_COOKIE_HEADER_FIELD = "Set-Cookie";
    @NonNls
    private static final String COOKIE_HEADER_FIELD = "Cookie";
    private static final String DOMAINEQUALS = ModuleCore.resources.get("autogen.util.license.LicenseGroupItem.str.0", new String[0]);
	
	/**
	 * Each entry has the domain as name, the cookie name as key, the cookie value as value and the
	 * port as type.
	 */
	private List hostCookies = new ArrayList(); // cookie stores
}
