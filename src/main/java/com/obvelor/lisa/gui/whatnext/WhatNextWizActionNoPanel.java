package com.obvelor.lisa.gui.whatnext;

import java.awt.Component;

/**
 * A wizard step without a panel of its own; it moves straight on to the next step.
 */

public abstract class WhatNextWizActionNoPanel extends WhatNextWizPanel {
    WhatNextWizard wp;

    public WhatNextWizActionNoPanel(WhatNextWizard wp) {
        super(wp, "");
        this.wp = wp;
    }

    /**
     * Final so that subclasses cannot show a page; the step passes straight on to the next one, so
     * its work must happen outside activate.
     */
    public final void activate() {
        wp.next(false);
    }

    protected final Component getBodyPanel() {
        return null;
    }
}
