package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Contains logic that figures out what to display on the Help panel
 * based on the focussed component.
 */
public class ContextHelpMgr implements PulseCallback {
	// error logging
	/** the category for this class */
	protected static Log cat = LogFactory.getLog(ContextHelpMgr.class.getName());

	Component topWin;
	String lastHelp;
	String defHelp;
	
	int count=0;
	boolean paused=false;
	
	/** constructor that prepares itself to display context senstive help */
	public ContextHelpMgr(Component topWin, String defHelp) {
		this.defHelp=defHelp;
		this.topWin=topWin;
		
		// Registers for periodic pulse() calls; the argument 1 is passed through as given.
		Pulse.addSwingObject(this,1);
	}
	
	/**
	 * Looks up the resource text for the ID, then shows it and holds it until cleared.
	 */
	public synchronized void setHelpTextIDUntilCleared(String helpID) {
		setHelpTextUntilCleared(ModuleLegacy.resources.get(helpID, new String[0]));
	}
	
	public synchronized void setHelpTextUntilCleared(String help) {
		displayHelp(help);
		// Set after displaying so later pulses leave this text alone until clearSetHelpText.
		paused=true;
	}
	
	public synchronized void clearSetHelpText() {
		paused=false;
		lastWin=null;
	}
	
	public synchronized String getLastHelp() {
		return lastHelp;
	}

	/** ona pulse, figure out what to display */
	public synchronized void pulse() {
		try {
			if (paused) return;

			// getHelpString returns null only when lastHelp is null and nothing has focus.
			String newHelp=getHelpString();
			
			if (newHelp==null) {
				newHelp=defHelp;
			}
			
			// quick equality check
			if (lastHelp!=null && newHelp.equals(lastHelp)) return;
			
			displayHelp(newHelp);
		} catch(Exception ex) {
			cat.error(ex);
		}
	}
	
	// must be synchronized
	private synchronized void displayHelp(String help) {
		// Only the text shown has {0} replaced; lastHelp keeps the raw text so the comparison in
		// pulse still matches.
		String disHelp=ClientUtils.replaceString(help, "{0}", Environment.LISA_HOME);
		HelpfulHintsPanel.setViewContent(disHelp);
		lastHelp=help;
	}

	private Component lastWin=null;
	public synchronized String getHelpString() {
		try {
			// only look from the top of the GUI, otherwise moodal dialogs
			// will not be referenced properly
			Component c=SwingUtilities.findFocusOwner(topWin);
			
			Component p=c;
			// no focussed component
			if (c==null) {
				lastWin=null;
				return lastHelp;
			}
			
			// last focused component is still under focus
			if (lastWin!=null && lastWin.equals(c)) {
				return lastHelp;
			}
			
			while(c!=null && !c.equals(topWin)) {
				if (c instanceof ContextHelpSupport) {
					ContextHelpSupport helper=(ContextHelpSupport)c;
					// Caches the focus owner itself, not the helper ancestor, so the check above
					// matches next time.
					lastWin=p;
					return helper.getHelpString();
				}
				c=c.getParent();
			}
			lastWin=null;
			return defHelp;
		} catch(Exception ex) {
			cat.debug(ex);
			return defHelp;
		}
	}
}
