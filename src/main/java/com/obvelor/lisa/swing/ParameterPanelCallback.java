package com.obvelor.lisa.swing;

/**
 * Supplies custom editors for parameters and reports errors to the user.
 */
public interface ParameterPanelCallback {
    /**
     * Returns a custom ParameterCustomEditor for a Parameter or null if a default editor should be used if the Object is null, then the default editor is
     * returned.
     * 
     * @param typ the Parameter object
     * @return the editor
     */
    ParameterCustomEditor getParameterCustomEditor(Object typ);

    /**
     * Show an error message dialog.
     * 
     * @param msg the message
     */
    void showErrorMsg(String msg);
}
