package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;

import java.util.List;

/**
 * The editor context gives the editors access to a parent environment 
 * such as a TestCase Editor
 */
public interface EditorContext {

	/**
	 * Get the current test case info object.
	 * @return the active test case info
	 */
	public TestCaseInfo getTestCaseInfo();

	/**
	 * Get the configuration list, also know as the 'scope' list for the asset.  It is the test exec and 
	 * all its ancestors.
	 * In this case where the editor context is used, there is a test exec available.  If the test exec is 
	 * not available, null will be returned
	 * @return the active list
	 */
	public List<Configuration> getConfigurationList();
	
	/**
	 * Get the tree body carrier instance.  It may be null if the tree is not available.
	 * @return the active body carrier
	 */
	public IBodyCarrier getBodyCarrier();
}
