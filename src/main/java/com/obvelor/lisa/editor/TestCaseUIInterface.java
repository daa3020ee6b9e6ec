package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.ContextHelpSupport;

/**
 * A general way of providing access to the UI of the different document types.
 */
public interface TestCaseUIInterface extends ContextHelpSupport {
	public void setTestCase(TestCaseInfo tc) ;
	public String isEditorValid();
	/**
	 * Writes the user's changes back to the document model.
	 */
	public void save();
	
}
