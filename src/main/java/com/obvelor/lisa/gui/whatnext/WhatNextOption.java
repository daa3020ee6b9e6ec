package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.gui.WizardStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description of the What Next Top level wizard option.
 * <p/>
 * This Object is used when designing WhatNext wizards. It models an option in
 * the first screen of a WhatNext wizard.
 * </p>
 * It contains an option Name, the explanation as a html formatted block that
 * will be shown when this option is picked. Finally, it contains a List of
 * WizardSteps that will be used for this option, injected
 * into the top level wiz pane.
 * </p>
 */

public class WhatNextOption {
    // the radio button name
    private String option;
    // the html to explain what selecting this op does
    private String explainOption;
    // the steps that are inserted to do the work
    private List<WizardStep> doItSteps;
    private WhatNextWizard wp;

    public WhatNextOption(WhatNextWizard wp, String optionName, String explainOption) {

        this.option = optionName;
        this.explainOption = explainOption;
        this.wp = wp;
    }

    /**
     * The given panels are copied into a new list; a null array makes Collections.addAll throw.
     */
    public WhatNextOption(WhatNextWizard wp, String optionName, String explainOption, WhatNextWizPanel[] doIt) {
        this.option = optionName;
        this.explainOption = explainOption;
        this.wp = wp;
        setDoitSteps(doIt);
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getExplainOption() {
        return explainOption;
    }

    public void setExplainOption(String explainOption) {
        this.explainOption = explainOption;
    }

    /**
     * Get the list of wizardsteps used by this option.
     * May return null if no steps were set.
     * 
     * @return List of WizardStep instances
     */
    public List<WizardStep> getDoitSteps() {
        return doItSteps;
    }

    public void setDoitSteps(List<WizardStep> doitSteps) {
        this.doItSteps = doitSteps;
    }

    /**
     * Replaces any earlier steps with a new list holding the panels in array order.
     */
    public void setDoitSteps(WhatNextWizPanel[] doitSteps) {
        doItSteps = new ArrayList<WizardStep>();
        Collections.addAll(doItSteps, doitSteps);
    }

    public WhatNextWizard getWizardPanel() {
        return wp;
    }
}
