package com.obvelor.lisa.testing;

import javax.swing.JPanel;

/**
 * This class is used to show editors for the various SuiteEditor bits of
 * functionality. They all basically work off of a SuiteInfo to get and
 * display data. All of them are contained by the overall SuiteEditor panel.
 */

public abstract class SuiteEditorPanel extends JPanel {

	/** set the SuiteInfo object for this SuiteEditorPanel */
	public abstract void setSuiteInfo(SuiteInfo loadMe);

	/** display the loaded data */
	public abstract void display();

	/** is the editor valid? */
	public abstract String validateEditor();

	/** store the edited data */
	public abstract void save();

	/** table panels are quite special */
	public boolean isTablePanel() {
		return (false);
	}

	/** called prior to removal for final callbacks */
	public void destroy() {
		;
	}
}
