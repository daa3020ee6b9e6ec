package com.obvelor.lisa.test;

/**
 * Listen for external changes that could affect the name of a TestStep reference
 *
 */
public interface StepNameChangeListener {

    /**
     * Called with the old and new step names after a step is renamed.
     */
    void stepNameChanged(String oldName, String newName);
}
