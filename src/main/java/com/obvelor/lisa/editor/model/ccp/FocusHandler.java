package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.editor.model.Graph;
import com.obvelor.util.swing.CutCopyPasteHelper;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Handle focus events for a target component.  If the component gains focus update the cut/copy/paste
 * actions using the states defined by the component.
 *
 * @see com.obvelor.lisa.editor.model.ccp.CCPActions
 * @see com.obvelor.util.swing.CutCopyPasteHelper
 */
final class FocusHandler implements FocusListener {
    private CCPActions actions;

    FocusHandler(CCPActions actions) {
        this.actions = actions;
    }

    /**
     * Focus gain copies this component's action states onto the shared global actions.
     */
    public void focusGained(FocusEvent focusEvent) {
		// setup cut action
		CutCopyPasteHelper.getCutAction().setEnabled(actions.getCutAction().isEnabled());
		
		// setup copy action
		CutCopyPasteHelper.getCopyAction().setEnabled(actions.getCopyAction().isEnabled());
		
		// setup paste action
		CutCopyPasteHelper.getPasteAction().setEnabled(actions.getPasteAction().isEnabled());
	}
	
    /**
     * On focus loss the global actions are disabled, unless focus moved to the graph.
     */
    public void focusLost(FocusEvent focusEvent) {
		boolean isGraphFocused = false;

        // we need to handle the case for the graph differently.  When the graph has focus its
        // actions keep the states of this component's actions
        if (CutCopyPasteHelper.getCopyAction() instanceof CutCopyPasteHelper.CutCopyAction) {
            CutCopyPasteHelper.CutCopyAction copyAction =
                    (CutCopyPasteHelper.CutCopyAction) CutCopyPasteHelper.getCopyAction();
            Component focus = copyAction.getFocusedComponent();
            // When the graph takes focus it keeps this component's states, so actions stay usable
            // for the graph.
            if (focus instanceof Graph) {
			// setup cut action
			CutCopyPasteHelper.getCutAction().setEnabled(actions.getCutAction().isEnabled());
			
			// setup copy action
			CutCopyPasteHelper.getCopyAction().setEnabled(actions.getCopyAction().isEnabled());
			
			// setup paste action
			CutCopyPasteHelper.getPasteAction().setEnabled(actions.getPasteAction().isEnabled());

			isGraphFocused = true;
		}
        }

		// With no graph focus, all three global actions are turned off so nothing acts on a
		// component that lost focus.
		if (!isGraphFocused) {
			// setup cut action
			CutCopyPasteHelper.getCutAction().setEnabled(false);
			
			// setup copy action
			CutCopyPasteHelper.getCopyAction().setEnabled(false);
			
			// setup paste action
			CutCopyPasteHelper.getPasteAction().setEnabled(false);
		}
	}
}
