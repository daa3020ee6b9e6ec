package com.obvelor.lisa.gui;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * The superclass for GUI elements that are to be components of the WizardPanel.
 * Each subclass gets some unique portion of window space and handles an entry
 * aspects of whatever is being configured. The getHeaderComponent() is what
 * pops into the top portion of the wizard's right side to act as a guide. The
 * step itself is added to the CardLayout of subcomponent panels.
 * 
 * 
 * @see WizardPanel
 * 
 */
public abstract class WizardStep extends JPanel {
	/**
	 * provide a view of stuff which will be seen
	 * 
	 * @return the header component, or null for none
	 */
	public abstract Component getHeaderComponent();

	/**
	 * self activate if any state is needed in above components (called on page
	 * view)
	 */
	public abstract void activate();

	/**
	 * save everything (called on page forward) true -&gt; OK to go forward false
	 * -&gt; stop here
	 */
	public abstract boolean save();

	/**
	 * return the top header element, if you don't override it, the wiz will not
	 * show it
	 * 
	 * @return null for none
	 */
	public Component getTitleComponent() {
		return null;
	}
}
