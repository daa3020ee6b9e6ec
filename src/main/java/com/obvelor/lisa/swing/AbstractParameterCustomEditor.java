package com.obvelor.lisa.swing;

import com.obvelor.lisa.editor.ControllerBase;

/**
 * Base class for parameter editors that holds the controller.
 */
public abstract class AbstractParameterCustomEditor implements ParameterCustomEditor {

    /**
     * Null until setController is called; subclasses must handle a missing controller.
     */
    private ControllerBase controllerBase;

    public void setController(ControllerBase ctr) {
        controllerBase = ctr;
    }

    public ControllerBase getController() {
        return controllerBase;
    }
}
