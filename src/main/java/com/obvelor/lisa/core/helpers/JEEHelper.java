/*
 * Declares JEE services reached as a ModuleHelper: building an EJB connection wizard step and
 * obtaining a JNDI Context. The implementation is named only by a string. getContext can fail with
 * NamingException or ClassNotFoundException, and callers must handle both.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.test.TestExec;

import javax.naming.Context;
import javax.naming.NamingException;

public interface JEEHelper extends ModuleHelper {

	/**
	 * The class instance is loaded from a specific module
	 */
	public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.ejb.helpers.JEEHelperImpl";

	public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tci, TestExec te, String serverType,
			String serverHost, String serverPort, String jndiFactory, String jndiServerURL);

	/**
	 * This overload adds package prefixes, user and password to the first form's arguments.
	 */
	public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tci, TestExec te, String serverType,
			String serverHost, String serverPort, String jndiFactory, String jndiServerURL, String jndiPkgPrefixes, String user,
			String password);

	/**
	 * The port is passed as a String, matching the EJBWizardStep getters.
	 */
	public Context getContext(TestExec exec, String serverType, String serverHost, String serverPort, String jndiFactory,
			String jndiServerURL) throws NamingException, ClassNotFoundException;
}
