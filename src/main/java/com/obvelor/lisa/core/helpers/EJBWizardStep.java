/*
 * Abstract wizard step that exposes application-server and JNDI connection settings. Every value
 * is a String, including the port, except the boolean built-in-server option.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.gui.WizardStep;

public abstract class EJBWizardStep extends WizardStep {
	public abstract boolean getBuiltInServerOption();
	public abstract String getAppServerType();
	public abstract String getAppServerHost();
	public abstract String getAppServerPort();
	public abstract String getJndiFactory();
	public abstract String getJndiServerURL();
	public abstract String getJndiPkgPrefixes();
	public abstract String getUser();
	public abstract String getPassword();
}
