/*
 * Builds the J2EE connection wizard panel and opens a JNDI context for a server. Both panel
 * factories end in the longer overload, which hands its arguments to J2EEConnectWizPanel.
 * getContext loads the named factory class through the environment's class loader, fills a JNDI
 * environment with that factory and an optional provider URL, then asks a new factory instance for
 * the context.
 */
package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.core.helpers.EJBWizardStep;
import com.obvelor.lisa.core.helpers.JEEHelper;
import com.obvelor.lisa.dynexec.J2EEConnectWizPanel;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The core module's JNDI connection for the Java execution step's remote objects, and the panel
 * that asks for it.
 */
public class JEEHelperImpl implements JEEHelper {

    private static final Log log = LogFactory.getLog(JEEHelperImpl.class);

    public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tci, TestExec te, String serverType,
            String serverHost, String serverPort, String jndiFactory, String jndiServerURL) {
        // The shorter overload sends null for package prefixes, user and password, so the panel
        // gets only the URL, factory and server details.
        return createJ2EEConnectWizPanel(wp, tci, te, serverType, serverHost, serverPort, jndiFactory, jndiServerURL, null, null, null);
    }

    public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tci, TestExec te, String serverType,
            String serverHost, String serverPort, String jndiFactory, String jndiServerURL, String jndiPkgPrefixes, String user,
            String password) {
        // The panel takes its arguments in its own order (exec, URL, factory, prefixes, user,
        // password, then type, host, port), which differs from this method's parameter order.
        return new J2EEConnectWizPanel(te, jndiServerURL, jndiFactory, jndiPkgPrefixes, user, password, serverType, serverHost,
                serverPort);
    }

    /**
     * The JNDI context of the server: made by the named factory, loaded through the class loader
     * of the hot-deployed libraries, at the server URL when one is given.
     */
    public Context getContext(TestExec exec, String serverType, String serverHost, String serverPort, String jndiFactory,
            String jndiServerURL) throws NamingException, ClassNotFoundException {
        // Loading with initialize set to true runs the factory's static initializers; an unknown
        // class name surfaces as the declared ClassNotFoundException.
        Class<?> factoryClass = Class.forName(jndiFactory, true, Environment.getClassLoader());
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
        // An empty or null URL leaves PROVIDER_URL unset, so the factory uses its own default
        // location.
        if (!StrUtil.isEmpty(jndiServerURL)) {
            env.put(Context.PROVIDER_URL, jndiServerURL);
        }
        try {
            // The factory is created directly from the loaded class rather than through new
            // InitialContext, so the class from Environment's loader is the one used.
            return ((InitialContextFactory) factoryClass.newInstance()).getInitialContext(env);
        } catch (InstantiationException e) {
            // Both reflection failures are rewrapped as NamingException with the cause kept, so
            // callers only handle the two declared exception types.
            throw (NamingException) new NamingException("Cannot make the JNDI factory " + jndiFactory).initCause(e);
        } catch (IllegalAccessException e) {
            throw (NamingException) new NamingException("Cannot make the JNDI factory " + jndiFactory).initCause(e);
        }
    }
}
