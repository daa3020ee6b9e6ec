package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.swing.CutCopyPasteHelper;

import java.awt.Toolkit;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An instance of this class contains all the cut-copy-paste (CCP) actions for each component (target) that
 * participates in CCP between different LISA object types.
 */
public final class CCPHelper implements FlavorListener {
	/** A list of all the helper classes that are active in the VM. */
    private static final List<CCPHelper> HELPERS = new LinkedList<CCPHelper>();
	/** Copyright message. */
	@NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved"; //$NON-NLS-1$

	/**
	 * Refreshes paste state for every live helper, across all their registered targets.
	 */
	static void updateAllPasteEnabled() {
		for (final CCPHelper helper : HELPERS) {
			helper.updatePasteEnabled();
		}
	}

	/** The currently active Swing components helped by this class. */
	private Map<ActionListener, CCPActions> registeredActions;

    /**
     * Constructor.
     */
	public CCPHelper() {
		// Each helper registers itself globally and on the clipboard; cleanup must be called or
		// the helper stays reachable and keeps receiving events.
		HELPERS.add(this);
		registeredActions = new HashMap<ActionListener, CCPActions>();
		Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(this);
	}

    public CCPActions getActionsFor(ActionListener target) {
		CCPActions result = registeredActions.get(target);
		if (result == null) {
			// One actions object per target, created on first request and reused after that.
			registeredActions.put(target, result = new CCPActions(target));
		}
		return result;
	}

	private void updatePasteEnabled() {
		boolean enabled = false;
		for (final CCPActions actions : registeredActions.values()) {
			actions.updatePasteEnabled();
			if (actions.getPasteAction().isEnabled()) {
				enabled = true;
			}
		}
        // if none enabled, do not setEnabled(false), just leave it at what it was:
		if (enabled) {
            // Enabling the global paste only when some target can paste avoids disabling a state
            // owned by another helper.
            CutCopyPasteHelper.getPasteAction().setEnabled(enabled);
        }
	}

	public void flavorsChanged(FlavorEvent event) {
		updatePasteEnabled();
	}

	public void cleanup() {
		HELPERS.remove(this);
		Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(this);
	}
}
