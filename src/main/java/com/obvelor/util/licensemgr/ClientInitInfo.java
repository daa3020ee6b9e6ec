package com.obvelor.util.licensemgr;

import java.io.Serializable;

/**
 * The settings a license client starts with: who it is, which license server it talks to, and
 * the HTTP proxy to reach that server through. Filled in by the setup dialog or the command line.
 */
public class ClientInitInfo implements Serializable
{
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

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public String getPasswd() { return passwd; }

    public void setPasswd(String passwd) { this.passwd = passwd; }

    public String getDomain() { return domain; }

    public void setDomain(String domain) { this.domain = domain; }

    public String getServiceName() { return serviceName; }

    public void setServiceName(String serviceName) { this.serviceName = serviceName; }

    public String getServerUrl() { return serverUrl; }

    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public String getProxyHost() { return proxyHost; }

    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }

    public int getProxyPort() { return proxyPort; }

    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

    public String getProxyUser() { return proxyUser; }

    public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }

    public String getProxyPassword() { return proxyPassword; }

    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }

    public String toString()
    {
        // the passwords stay out of logs
        return "ClientInitInfo[user=" + user + ", domain=" + domain + ", service=" + serviceName + ", server=" + serverUrl
                + ", proxy=" + proxyHost + ":" + proxyPort + "]";
    }
}
