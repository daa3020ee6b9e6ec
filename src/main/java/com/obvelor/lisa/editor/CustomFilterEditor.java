package com.obvelor.lisa.editor;

import com.obvelor.util.ParameterList;

import java.awt.Component;

/**
 * Interface that represents the most base functionality of a custom filter editor.
 */
public interface CustomFilterEditor {
    
    /**
     * Return the component that will be used to edit the filter
     */
    public Component getComponent();
    
    /**
     * When 'save' is pressed, this method shall verify that the fields on
     * if the panel are valid.
     *
     * When cancel is pressed this method is not called.
     * @return an error message, or null
     */
    public String isEditorValid();
    
    /**
     * Fills the given list with the current state of the editor.
     *
     * @param toview list to populate
     */
    public void getStateParameters(ParameterList toview);
    
    /**
     * This will be called each time the editor will be shown
     */
    public void display();
    
    /**
     * Stores the values edited in this editor.
     */
    public void save();
    
    /**
     * Sets the test case, result node and filter settings for this editor.
     * @param tcase test case in question
     * @param rtni  Result Info
     * @param filterParms Filter settings
     */
    public void setFilterInfo(TestCaseInfo tcase, TestNodeInfo rtni,
            ParameterList filterParms);
    
}
