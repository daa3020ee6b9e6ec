package com.obvelor.lisa.gui;

import com.obvelor.lisa.web.SelectChangeHandler;

/**
 * Base class for the different kinds of HTML views, allows other GUI code to
 * interact with these objects
 */
public abstract class ViewHTMLResults extends ViewResultsPanel implements SelectChangeHandler {
    /**
     * Subclasses supply the view and the reset behavior; this class adds only the shared type.
     */
    public ViewHTMLResults(ViewResultMasterPanel mp) {
        super(mp);
    }

    /**
     * Resets the web view.
     */
    public abstract void forceWebViewReset();
}
