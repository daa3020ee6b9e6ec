package com.obvelor.lisa.swing;

import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;

import java.awt.Component;

/**
 * Used to customize a parameter in the TestExecParameterPanel
 */
public interface ParameterCustomEditor {

    /**
     * called to set it 
     */
    void setParameter(Parameter p);

    /**
     * return the component to display in the left column ... typically a label
     */
    Component getLeftComponent(Style s);

    /**
     * return the component to display in the center column
     */
    Component getCenterComponent(Style s);

    /**
     * return the component to display in the right column. typically null or a button
     */
    Component getRightComponent(Style s);

    /**
     * called to display the parameter
     */
    void display();

    /**
     * validate the parameter and return a string that will be displayed upon error
     */
    String validate();

    /**
     * called to save the parameter just before its released or the window closes
     */
    void save();

    /**
     * Sets the controller used by the editor.
     */
    void setController(ControllerBase ctr);
}
