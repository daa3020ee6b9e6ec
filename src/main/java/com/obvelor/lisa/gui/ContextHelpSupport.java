package com.obvelor.lisa.gui;

/**
 * To add support for context sensitive help, a component just has to
 * implemented this interface.  When a focus changes, the most
 * narrowly implementing (closesst ContextHelpSupporting container) is
 * asked for the text to display
 */
public interface ContextHelpSupport {
	/** return a string to put in the help panel */
	public String getHelpString();
}
