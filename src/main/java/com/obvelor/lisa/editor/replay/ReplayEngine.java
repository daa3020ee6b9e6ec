package com.obvelor.lisa.editor.replay;

import com.obvelor.lisa.test.TestExec;

/**
 * This is the "current" engine in the frame work for the whole debugging session. It acts as the central point for state
 * keeping during debugging. It is also a port for connecting the visual bits of information to underlying replay
 * engines.
 */
public abstract class ReplayEngine {

	/**
	 * Get the TestExec associated with the data in this point in time
	 * 
	 * @return the TestExec or <code>null</code> if no data for one yet
	 */
	public abstract TestExec getTestExec();

	/**
	 * Can be canceled by the user
	 * 
	 * @return true if the current replay engine has been canceled by the user
	 */
	public abstract boolean isCanceled();

}
