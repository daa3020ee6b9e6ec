/*
 * Loads web proxy settings (plain and SSL host, port and non-proxy hosts, plus domain, account,
 * credential, simple-host exclusion and preemptive auth type) from a companion XML element. At
 * test start it publishes them as lisa.http.webProxy.* state values. initialize fills the fields,
 * writeSubXML writes them back under the same tag names, and testStarting resolves each value
 * through the test state before storing it. The credential is read and written through the
 * encrypted XML helpers. Domain, account and credential reach the state through
 * setEncryptedStateValue. testEnded does nothing.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.XMLUtils;

import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Companion to set the web proxy for all HTTP nodes in a test
 * 
 */

@Companion
(
        nameKey         = "com.obvelor.lisa.test.WebProxyCompanion.name",
        descriptionKey  = "com.obvelor.lisa.test.WebProxyCompanion.description",
        moduleKey       = "com.obvelor.lisa.core.ModuleCore",
        category        = "knowncomps",
        controller      = "com.obvelor.lisa.editor.CompanionController",
        editor          = "com.obvelor.lisa.editor.WebProxyCompEditor"
)
public class WebProxyCompanion
    extends CompanionBase
    implements Serializable {

    // Used only by getPort, to warn when a port value cannot be parsed as an integer.
    private static final Log cat = LogFactory.getLog(WebProxyCompanion.class.getName());
    @NonNls
    public static final String HOST = "host";
    @NonNls
    public static final String NONPROXYHOSTS = "nonProxyHosts";
    @NonNls
    public static final String PORT = "port";
    @NonNls
    public static final String SSLHOST = "sslHost";

    @NonNls
    public static final String SSL_NONPROXYHOSTS = "sslNonProxyHosts";
    @NonNls
    public static final String SSLPORT = "sslPort";
    @NonNls
    public static final String ACCOUNT = "account";
    @NonNls
    public static final String DOMAIN = "domain";
    @NonNls
    public static final String CREDENTIAL = "credential";
    // Tag for the encrypted form of the credential; initialize and writeSubXML pass both this and
    // CREDENTIAL to the encrypted XML helpers.
    @NonNls
    public static final String CREDENTIAL_ENC = "credential_enc";

    @NonNls
    public static final String EXCLUDE_SIMPLE = "excludeSimpleHostNames";

    @NonNls
    public static final String PREEMPTIVE_AUTH_TYPE = "preemptiveAuthenticationType";
    // BASIC and NTLM are the stored values of PT_BASIC and PT_NTLM; PT_WAIT stores the empty
    // string.
    public static final String BASIC = "basic";
    public static final String NTLM = "ntlm";

    private String host;
    private String port;

    private String sslHost;
    private String sslPort;

    private String account;
    private String credential;

    private String nonProxyHosts;
    private String sslNonProxyHosts;

    private String domain;

    private boolean excludeSimpleHostNames = true;
    // The empty-string default equals PT_WAIT's value, and initialize keeps this field non-null.
    private String preemptiveAuthenticationType = "";

    private static final long serialVersionUID = 4003944536496791275L;

    /**
     * Preemptive auth types
     */
    
    public static class PreemtiveType
        extends TypeSafeEnum {

        /**
         * The first argument is resource display text; the second is the value kept in
         * preemptiveAuthenticationType and written to XML.
         */
        public static PreemtiveType PT_WAIT = new PreemtiveType(ModuleCore.resources.get("autogen.test.WebProxyCompanion.PreemtiveType.str.0"),"");
        public static PreemtiveType PT_BASIC = new PreemtiveType(ModuleCore.resources.get("autogen.test.WebProxyCompanion.PreemtiveType.str.1"),BASIC);
        public static PreemtiveType PT_NTLM = new PreemtiveType(ModuleCore.resources.get("autogen.test.WebProxyCompanion.PreemtiveType.str.2"),NTLM);

        private PreemtiveType(String display, @NonNls String value) {
            super(display,value);
        }

        /**
         * Returns null instead of throwing when the value matches none of the three types, so
         * callers must handle null.
         */
        public static PreemtiveType valueOf(@NonNls String value) {
            try {
                return (PreemtiveType) resolve(PreemtiveType.class, value);
            } catch (InvalidObjectException e) {
                return null;
            }
        }
    }

    public static final PreemtiveType[] PREEMTIVE_TYPES = {
        PreemtiveType.PT_WAIT,
        PreemtiveType.PT_BASIC,
        PreemtiveType.PT_NTLM
    };

    /**
     * give me a type name
     *
     * @return the type name
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.webprox.typeNameMsg");
    }

    // Optional children fall back to defaults: "" for the non-proxy lists, domain and auth type,
    // and "true" for the exclusion flag. Host, port, SSL host, SSL port and account get no
    // default.
    public void initialize(Element compEl)
        throws TestDefException {
        host = XMLUtils.findChildGetItsText(compEl, HOST);
        nonProxyHosts = XMLUtils.findChildGetItsText(compEl, NONPROXYHOSTS, "");

        port = XMLUtils.findChildGetItsText(compEl, PORT);

        sslHost = XMLUtils.findChildGetItsText(compEl, SSLHOST);
        sslNonProxyHosts = XMLUtils.findChildGetItsText(compEl, SSL_NONPROXYHOSTS, "");
        sslPort = XMLUtils.findChildGetItsText(compEl, SSLPORT);

        domain = XMLUtils.findChildGetItsText(compEl, DOMAIN, "");
        account = XMLUtils.findChildGetItsText(compEl, ACCOUNT);
        credential = XMLUtils.findEncryptedChildGetItsText(compEl, CREDENTIAL_ENC, CREDENTIAL);
        // Boolean.valueOf is true only for "true" in any case, so text such as "yes" or "1" turns
        // exclusion off, while a missing tag gives true.
        String x = XMLUtils.findChildGetItsText(compEl, EXCLUDE_SIMPLE, "true");
        excludeSimpleHostNames = Boolean.valueOf(x);
        preemptiveAuthenticationType = XMLUtils.findChildGetItsText(compEl, PREEMPTIVE_AUTH_TYPE, "");
        // Guards against null despite the "" default, so later parseInState and XML writes always
        // get a string for the auth type.
        if(preemptiveAuthenticationType == null)
        	preemptiveAuthenticationType = "";

    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSSLHost() {
        return sslHost;
    }

    public void setSSLHost(String sslHost) {
        this.sslHost = sslHost;
    }

    public String getSSLPort() {
        return sslPort;
    }

    public void setSSLPort(String sslPort) {
        this.sslPort = sslPort;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    // Builds a String from the array's characters; later changes to the array do not affect the
    // stored credential.
    public void setCredential(char[] credential) {
        this.credential = new String(credential);
    }

    /**
     * @return non proxy hosts
     */
    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    /**
     * @param nonProxyHosts the non proxy hosts to be set
     */
    public void setNonProxyHosts(String nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    /**
     * @return ssl none proxy hosts
     */
    public String getSslNonProxyHosts() {
        return sslNonProxyHosts;
    }

    /**
     * @param sslNonProxyHosts the ssl non proxy hosts
     */
    public void setSslNonProxyHosts(String sslNonProxyHosts) {
        this.sslNonProxyHosts = sslNonProxyHosts;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isExcludeSimpleHostNames() {
        return excludeSimpleHostNames;
    }

    public void setExcludeSimpleHostNames(boolean excludeSimpleHostNames) {
        this.excludeSimpleHostNames = excludeSimpleHostNames;
    }

    /**
     * @return Returns preemptive authentication type.
     */
    public String getPreemptiveAuthenticationType() {
        return preemptiveAuthenticationType;
    }
    /**
     * @param preemptiveAuthenticationType The preemptive authentication type to set.
     */
    public void setPreemptiveAuthenticationType(String preemptiveAuthenticationType) {
        this.preemptiveAuthenticationType = preemptiveAuthenticationType;

    }

    // Every value is passed through parseInState first, so property references in the settings
    // resolve per run. Ports are stored as text of an int, with -1 when unparsable. Any Throwable
    // is wrapped in a TestRunException that names this companion's type.
    public void testStarting(TestExec ts) throws TestRunException {
        try {
            ts.setStateValue("lisa.http.webProxy.host", ts.parseInState(host));
            ts.setStateValue("lisa.http.webProxy.nonProxyHosts", ts.parseInState(nonProxyHosts));
            ts.setStateValue("lisa.http.webProxy.port", String.valueOf(getPort(ts, port)));

            ts.setStateValue("lisa.http.webProxy.ssl.host", ts.parseInState(sslHost));
            ts.setStateValue("lisa.http.webProxy.ssl.nonProxyHosts", ts.parseInState(sslNonProxyHosts));
            ts.setStateValue("lisa.http.webProxy.ssl.port", String.valueOf(getPort(ts, sslPort)));

            ts.setEncryptedStateValue("lisa.http.webProxy.host.domain", "lisa.http.webProxy.host.domain.encrypted", ts.parseInState(domain));
            ts.setEncryptedStateValue("lisa.http.webProxy.host.account", "lisa.http.webProxy.host.account.encrypted", ts.parseInState(account));
            ts.setEncryptedStateValue("lisa.http.webProxy.host.credential", "lisa.http.webProxy.host.credential.encrypted", ts.parseInState(credential));
            // Stored as a Boolean object rather than as text, unlike the other proxy values.
            ts.setStateValue("lisa.http.webProxy.nonProxyHosts.excludeSimple", Boolean.valueOf(excludeSimpleHostNames));

            //Preemtive Authentication
            ts.setStateValue("lisa.http.webProxy.preemptiveAuthenticationType", ts.parseInState(preemptiveAuthenticationType));
            // The log message uses the raw field values, not the parsed ones, and leaves out
            // domain, credential and the non-proxy lists.
            String msg = ModuleCore.resources.get("autogen.test.WebProxyCompanion.str.9",host, port, sslHost, sslPort, account);
            ts.raiseEvent(TestEvent.EVENT_LOGMSG, getTypeName(), msg);
            setLongMsg(true, msg);
        } catch (Throwable tw) {
            throw new TestRunException(ModuleLegacy.resources.get("test.webprox.badexec") + " " + getTypeName(), tw);
        }
    }

    // Resolves the setting, then parses it as an int. For example, "8080" gives 8080, a reference
    // that resolves to "3128" gives 3128, and "" or "abc" logs a warning and gives -1.
    private int getPort(TestExec ts, String portkey) {
        int port = -1;
        String sport = ts.parseInState(portkey);
        try {
            port = Integer.parseInt(sport);
        } catch (Exception ex) {
            cat.warn(ModuleLegacy.resources.get("test.webprox.badport",sport));
        }
        return port;
    }

    // NO OP

    public void testEnded(TestExec ts) throws TestRunException {
    }

    // Writes the same tags initialize reads, so a save and reload keeps every setting, and the
    // credential goes through the encrypted writer.
    public void writeSubXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, HOST, getHost());
        XMLUtils.streamTagAndChild(ps, NONPROXYHOSTS, getNonProxyHosts());
        XMLUtils.streamTagAndChild(ps, PORT, getPort());
        XMLUtils.streamTagAndChild(ps, SSLHOST, getSSLHost());
        XMLUtils.streamTagAndChild(ps, SSL_NONPROXYHOSTS, getSslNonProxyHosts());
        XMLUtils.streamTagAndChild(ps, SSLPORT, getSSLPort());
        XMLUtils.streamTagAndChild(ps, DOMAIN, getDomain());
        XMLUtils.streamTagAndChild(ps, ACCOUNT, getAccount());
        XMLUtils.streamTagAndEncryptedChild(ps, CREDENTIAL_ENC, CREDENTIAL, getCredential());
        XMLUtils.streamTagAndChild(ps, PREEMPTIVE_AUTH_TYPE, getPreemptiveAuthenticationType());
        // Writes "true" or "false", which initialize's Boolean.valueOf reads back unchanged.
        XMLUtils.streamTagAndChild(ps, EXCLUDE_SIMPLE, Boolean.toString(isExcludeSimpleHostNames()));
    }
}
