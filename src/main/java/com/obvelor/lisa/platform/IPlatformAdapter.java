package com.obvelor.lisa.platform;

import com.obvelor.lisa.gui.LisaMainPanel;

import java.util.Set;

/**
 * Gives callers access to editors and panels of the main window without depending on the concrete
 * implementation.
 */
public interface IPlatformAdapter {
    /**
     * Gets the current editor of the given class.  
     * @return  the current editor.  Null is returned 
     * if the current active app panel is not of the given class
     */
    public < T > T getCurrentEditor( LisaMainPanel master, Class<T> editorClass ) ;
    
    /**
     * Gets the curren editor component.  
     * @param master
     * @param editorClass
     * @return current editor component or null if the class does not match.
     */
    public < T > T getCurrentEditorComponent( LisaMainPanel master, Class<T> editorClass ) ;    
    
    /**
     * closes the Test case editor for the given test file
     * @param fileName
     * @param master lisa main panel.
     */
    public void closeTestCaseEditor( String fileName, LisaMainPanel master );

    /**
     * Display the report viewer
     */
    public void displayReportViewer(LisaMainPanel master);
    
    /**
     * Gets a set of all nodes being edited by all Test Case Editors.  
     * @return the names of the nodes
     */
    public Set< String > getAllTestNodesBeingEdited( LisaMainPanel master );    
}
