package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.LisaException;

import java.awt.Component;

/**
 * <p>Title: ControllerFactory</p>
 * <p>Description: Generic interface for providing a new controller</p>
 */
public interface ControllerFactory
{
	/**
	 * Provide a new controller
	 *
	 * @param wrapper Where on the container it is to be place
	 * @return Controller The new controller
	 * @throws LisaException Thrown if for any reason the controller cannot be provided
	 */
	public Controller makeNewOne(Component wrapper, TestCaseInfo tc, TestNodeInfo parNode) throws LisaException;
}
