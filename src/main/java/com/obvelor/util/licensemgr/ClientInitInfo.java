package com.obvelor.util.licensemgr;

import java.io.Serializable;

/**
 * The settings a license client starts with: who it is, which license server it talks to, and
 * the HTTP proxy to reach that server through. Filled in by the setup dialog or the command line.
 */
public class ClientInitInfo implements Serializable
{
    /**
     * Fixed so settings serialized earlier still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = -4630587112399618012L;

    private String user;
    private String passwd;
    private String domain;
    private String serviceName;
    private String serverUrl;
    private String proxyHost;
    /** -1 when no proxy port is set */
    private int proxyPort = -1;
    private String proxyUser;
    private String proxyPassword;

    public void setUser(String user) { this.user = user; }

    public void setPasswd(String passwd) { this.passwd = passwd; }

    public void setDomain(String domain) { this.domain = domain; }

    public void setServiceName(String serviceName) { this.serviceName = serviceName; }

    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }

    /**
     * Any int is kept as given; -1, the starting value, means no proxy port is set.
     */
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

    /**
     * The proxy user and password are kept apart from the user and password of the license client
     * itself.
     */
    public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }

    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
}
