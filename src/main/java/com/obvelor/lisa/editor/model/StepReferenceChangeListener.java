package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.StepConnection;

/**
 * Any type of editor that needs to be notified when subflow or external rest step references change should implement
 * this
 */
public interface StepReferenceChangeListener {
    // constants
    /** Property name for step reference changes */
    @NonNls
    String STEP_REFERENCE_PROPERTY = "StepReferenceProperty";

    /**
     * A step reference has changed
     *
     * @param stepConnection the step connection affected
     * @param oldRef         the old reference
     */
    void stepReferenceChanged(StepConnection stepConnection, String oldRef);
}
