/*
 * Closing wizard step with no header. Activating it returns the wizard to its first step, and save
 * always returns false.
 */
package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.gui.WizardStep;

import java.awt.Component;

class EmptyOption extends WizardStep {
    private WhatNextWizard wp;

    EmptyOption(WhatNextWizard wp) {
        this.wp = wp;
    }

    public Component getHeaderComponent() {
        return null;
    }

    /** Sends the wizard back to its first step. */
    public void activate() {
        wp.first(true);
    }

    public boolean save() {
        return false;
    }
}
