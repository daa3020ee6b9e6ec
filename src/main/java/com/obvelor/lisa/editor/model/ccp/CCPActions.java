package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.CutCopyPasteHelper;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A class which represents the cut/copy/paste actions for one target Swing component.  The actions
 * are enabled based on what data flavor(s) the user wants to paste.
 */
public final class CCPActions {
    @NonNls public static final String CUT_CMD = "cut"; //$NON-NLS-1$
    @NonNls public static final String COPY_CMD = "copy"; //$NON-NLS-1$
    @NonNls public static final String PASTE_CMD = "paste"; //$NON-NLS-1$

    // target
    private ActionListener target;

	// actions
	private Action cut;
	private Action copy;
	private Action paste;

	// keep flavors so the actions can be enabled/disabled accordingly
	private DataFlavor[] flavorsWeLike;

    /**
     * Constructor.
     * @param target who we need to notify of actions taken by the user
     */
    CCPActions(ActionListener target) {
		// control of standard cut/copy/paste actions
		this.target = target;

    	// The cut and copy label keys are shared with other components, so the labels match the
    	// rest of the UI.
    	cut = new CCPAction(ModuleCore.resources.get("autogen.util.swing.CutCopyPasteHelper.str.5"), //$NON-NLS-1$
                ModuleCore.resources.getIcon("autogen.editor.model.ccp.CCPActions.str.3"), CUT_CMD);
    	copy = new CCPAction(ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.4"), //$NON-NLS-1$
                ModuleCore.resources.getIcon("autogen.editor.model.ccp.CCPActions.str.4"), COPY_CMD);
    	paste = new CCPAction(ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.5"), //$NON-NLS-1$
                ModuleCore.resources.getIcon("autogen.editor.model.ccp.CCPActions.str.5"), PASTE_CMD);
    	// With no flavors set, paste stays disabled until a caller states what it accepts.
    	flavorsWeLike = null;

		// start the various objects off with the clipboard disabled
		setCutEnabled(false);
		setCopyEnabled(false);

		// Paste is computed from the current clipboard rather than forced off, so a component
		// created after a copy can paste at once.
		updatePasteEnabled();
        // Only components can gain focus, so plain listeners get no focus tracking and never touch
        // the shared global actions.
        if (target instanceof JComponent) {
            ((JComponent) target).addFocusListener(new FocusHandler(this));
        }
	}

	public Action getCutAction() {
		return cut;
	}

	public Action getCopyAction() {
		return copy;
	}

	public Action getPasteAction() {
		return paste;
	}

	public void setCutEnabled(boolean b) {
		cut.setEnabled(b);
		// The shared global actions are mirrored only for component targets, keeping menu state in
		// step with the focused component.
		if (target instanceof JComponent) {
			CutCopyPasteHelper.getCutAction().setEnabled(b);
		}
	}

	public void setCopyEnabled(boolean b) {
		copy.setEnabled(b);
		if (target instanceof JComponent) {
			CutCopyPasteHelper.getCopyAction().setEnabled(b);
		}
	}

	// all the possible data flavors we want to include in a paste operation
    public void setFlavorWeLike(DataFlavors flavor) {
		setFlavorsWeLike(new DataFlavor[] { flavor.getFlavor() });
	}
    public void setFlavorsWeLike(DataFlavors... flavors) {
    	DataFlavor[] allowed = new DataFlavor[flavors.length];
    	for (int i = 0; i < allowed.length; i++) {
    		allowed[i] = flavors[i].getFlavor();
    	}
    	setFlavorsWeLike(allowed);
    }
    public void setFlavorWeLike(DataFlavor flavor) {
		setFlavorsWeLike(new DataFlavor[] { flavor });
	}
	/**
	 * Registering the flavors with the shared helper and then refreshing keeps paste state
	 * consistent with the new list.
	 */
	public void setFlavorsWeLike(DataFlavor[] flavors) {
		flavorsWeLike = flavors;
        if (target instanceof JComponent) {
            CutCopyPasteHelper.registerDataFlavors((JComponent) target, flavors);
        }
		updatePasteEnabled();
	}

    /**
     * Check to see if any of the flavors we are looking for are on the clipboard. If one is present
     * then enable the paste button; disable it otherwise.
     */
	void updatePasteEnabled() {
		paste.setEnabled(atLeastOneFlavorAvailable());
		if (target instanceof JComponent) {
            CutCopyPasteHelper.getPasteAction().setEnabled(paste.isEnabled());
        }
	}

	/**
	 * Returns true when any accepted flavor is on the clipboard; checks are in the order of the
	 * accepted list and stop at the first match.
	 */
	private boolean atLeastOneFlavorAvailable() {
        try {
            if (flavorsWeLike != null) {
                // scan for the first flavor we "like"
                final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                DataFlavor[] available = clipboard.getAvailableDataFlavors();
                for (DataFlavor like : flavorsWeLike) {
                    for (DataFlavor flavor : available) {
                        if (like.equals(flavor)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (final IllegalArgumentException e) {
            // clipboard not readable: treat as nothing to paste
            return false;
        } catch (final IllegalStateException e) {
            // An unavailable clipboard is read as empty only when the message matches the known
            // text; any other state error is rethrown.
            final String msg = e.getMessage();
            // only the known clipboard-unavailable message is tolerated
            if (!msg.contains(ModuleCore.resources.get("autogen.util.swing.CutCopyPasteHelper.str.9"))) //$NON-NLS-1$
            {
                throw e;
            }
            return false;
        }
	}

    /**
     * The no-argument form needs exactly one accepted flavor; zero or several make the request
     * ambiguous and throw.
     */
    public BaseCarrier getClipboardData() {
		// only valid if one and only one flavor we like has been defined
        if ((flavorsWeLike != null) && (flavorsWeLike.length == 1)) {
            return getClipboardData(flavorsWeLike[0]);
		} else {
			throw new IllegalStateException(
					ModuleCore.resources.get("autogen.editor.model.ccp.CCPActions.str.6")); //$NON-NLS-1$
		}
	}

    public BaseCarrier getClipboardData(DataFlavor flavor) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Unreadable or foreign contents yield null rather than an exception, so callers need
		// check only for null.
		Transferable data = clipboard.getContents(null);
        if (data != null) {
            try {
                return (BaseCarrier) data.getTransferData(flavor);
            } catch (final UnsupportedFlavorException e) {
                return null;
            } catch (final IOException e) {
                return null;
            }
		}
		return null;
	}

    /**
     * Copy the data passed in to the clipboard.
     *
     * @param carrier data object
     */
    public void copyToClipboard(BaseCarrier carrier) {
        if (carrier != null) {
			// put on clipboard
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// No owner is passed, so this code receives no notice when another program replaces
			// the contents.
			clipboard.setContents(carrier, null);

			// tell right away everyone that might be listening
			CCPHelper.updateAllPasteEnabled();
		}
	}

    /**
     * Private class designed to hide the action listener interface from everyone else.
     */
    private final class CCPAction extends AbstractAction {
        CCPAction(String name, Icon icon, String command) {
            super(name, icon);
            putValue(ACTION_COMMAND_KEY, command);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            target.actionPerformed(actionEvent);
        }
    }
}
