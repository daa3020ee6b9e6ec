package com.obvelor.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;

import org.w3c.dom.Element;

/**
 * A URL held as its text parts, so that any part may hold text a java.net.URL would refuse, such
 * as property references (<code>http://{{host}}:{{port}}/app</code>). The parts are protocol,
 * user info, host, port, path, path parameters (after the first ';' of the path), query (after
 * '?') and reference (after '#'); a part that is absent is null.
 */
public class YouRL implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String protocol;
    private String userInfo;
    private String host;
    private String port;
    private String path;
    private String pathParams;
    private String query;
    private String ref;

    public YouRL(URL url) {
        this(url.getProtocol(), url.getUserInfo(), url.getHost(),
                url.getPort() < 0 ? null : String.valueOf(url.getPort()), url.getPath(), url.getQuery(), url.getRef());
    }

    /**
     * @param file the path, which may carry path parameters and a query
     */
    public YouRL(String protocol, String host, String port, String file) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        setFile(file);
    }

    public YouRL(String protocol, String userInfo, String host, String port, String path, String query, String ref) {
        this.protocol = protocol;
        this.userInfo = emptyToNull(userInfo);
        this.host = host;
        this.port = emptyToNull(port);
        setPath(path);
        this.query = query;
        this.ref = ref;
    }

    /** Parses a full URL; text without a protocol starts with the host. */
    public YouRL(String spec) {
        this(spec, false);
    }

    /**
     * @param spec          the URL text
     * @param maybeRelative when true, text without "protocol://" is a relative URL (a path, query
     *                      and reference); otherwise it starts with the host
     */
    public YouRL(String spec, boolean maybeRelative) {
        parse(spec == null ? "" : spec.trim(), maybeRelative);
    }

    /**
     * Builds a URL from the structured form of a url element: child elements protocol, host, port,
     * file and ref.
     *
     * @return the URL, or null when the element has no host
     */
    public static YouRL initialize(Element urlE) {
        String host = XMLUtils.findChildGetItsText(urlE, "host");
        if (host == null) {
            return null;
        }
        YouRL url = new YouRL(XMLUtils.findChildGetItsText(urlE, "protocol"), host,
                emptyToNull(XMLUtils.findChildGetItsText(urlE, "port")), XMLUtils.findChildGetItsText(urlE, "file"));
        url.ref = emptyToNull(XMLUtils.findChildGetItsText(urlE, "ref"));
        return url;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    private void parse(String s, boolean maybeRelative) {
        int hash = s.indexOf('#');
        if (hash >= 0) {
            ref = s.substring(hash + 1);
            s = s.substring(0, hash);
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            query = s.substring(q + 1);
            s = s.substring(0, q);
        }
        int scheme = s.indexOf("://");
        if (scheme > 0 && s.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            protocol = s.substring(0, scheme);
            s = s.substring(scheme + 3);
        } else if (maybeRelative) {
            setPath(s);
            return;
        }
        int slash = s.indexOf('/');
        String authority = slash < 0 ? s : s.substring(0, slash);
        setPath(slash < 0 ? null : s.substring(slash));
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        int colon = portColon(authority);
        if (colon >= 0) {
            port = emptyToNull(authority.substring(colon + 1));
            authority = authority.substring(0, colon);
        }
        host = authority;
    }

    /** @return the index of the ':' before the port, outside "[...]" and "{{...}}", or -1 */
    private static int portColon(String authority) {
        int depth = 0;
        int found = -1;
        for (int i = 0; i < authority.length(); i++) {
            char c = authority.charAt(i);
            if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            else if (c == ':' && depth == 0) found = i;
        }
        return found;
    }

    private void setFile(String file) {
        if (file != null) {
            int q = file.indexOf('?');
            if (q >= 0) {
                query = file.substring(q + 1);
                file = file.substring(0, q);
            }
        }
        setPath(file);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** @return "user:password", or null */
    public String getUserInfo() {
        return userInfo;
    }

    /** @return the user of the user info, or null */
    public String getUser() {
        if (userInfo == null) {
            return null;
        }
        int c = userInfo.indexOf(':');
        return c < 0 ? userInfo : userInfo.substring(0, c);
    }

    /** @return the password of the user info, or null */
    public String getPassword() {
        if (userInfo == null) {
            return null;
        }
        int c = userInfo.indexOf(':');
        return c < 0 ? null : userInfo.substring(c + 1);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** @return the port as written, or null when none is */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = emptyToNull(port);
    }

    public void setPort(int port) {
        this.port = port < 0 ? null : String.valueOf(port);
    }

    /** @return the path without its path parameters, or null */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path; path parameters (after the first ';') are split off from it.
     */
    public void setPath(String path) {
        pathParams = null;
        if (path != null) {
            int semi = path.indexOf(';');
            if (semi >= 0) {
                pathParams = path.substring(semi + 1);
                path = path.substring(0, semi);
            }
        }
        this.path = path;
    }

    /** @return the path with its path parameters and query, as java.net.URL.getFile() gives it */
    public String getFile() {
        StringBuilder sb = new StringBuilder();
        appendPath(sb);
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /** @return the query as a parameter list ("a=1&amp;b=2") */
    public ParameterList getQueryParameterList() {
        return new ParameterList(query == null ? "" : query);
    }

    /** Makes the query from the parameter list; an empty list leaves no query. */
    public void applyQueryParameterList(ParameterList pl) {
        query = pl == null ? null : emptyToNull(pl.toArgumentString());
    }

    /** @return the path parameters as a parameter list ("a=1;b=2") */
    public ParameterList getPathParameterList() {
        return new ParameterList(pathParams == null ? "" : pathParams, null, ";");
    }

    /** Makes the path parameters from the parameter list; an empty list leaves none. */
    public void applyPathParameterList(ParameterList pl) {
        if (pl == null || pl.size() == 0) {
            pathParams = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Parameter p : pl) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(p.toString());
        }
        pathParams = sb.toString();
    }

    private void appendPath(StringBuilder sb) {
        if (path != null) {
            sb.append(path);
        }
        if (pathParams != null) {
            sb.append(';').append(pathParams);
        }
    }

    /**
     * Writes the URL as a url element. With unicode, characters outside ASCII are written as
     * character references, so the file holds only ASCII.
     */
    public void writeXML(PrintWriter ps, boolean unicode) {
        String s = XMLUtils.encodeString(toString());
        if (unicode) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c > 127) {
                    sb.append("&#").append(s.codePointAt(i)).append(';');
                    if (Character.isHighSurrogate(c)) {
                        i++;
                    }
                } else {
                    sb.append(c);
                }
            }
            s = sb.toString();
        }
        ps.print("<url>");
        ps.print(s);
        ps.println("</url>");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        if (userInfo != null) {
            sb.append(userInfo).append('@');
        }
        if (host != null) {
            sb.append(host);
        }
        if (port != null) {
            sb.append(':').append(port);
        }
        if (path != null && path.length() > 0 && !path.startsWith("/") && sb.length() > 0) {
            sb.append('/');
        }
        appendPath(sb);
        if (query != null) {
            sb.append('?').append(query);
        }
        if (ref != null) {
            sb.append('#').append(ref);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YouRL && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
