package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.ContextHelpSupport;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.StepConnection;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Interface for model data elements in store.
 */
public interface Controller extends IWriteXML, ContextHelpSupport {

    /** get the underlying model data element */
    public Intersections getIntersections();

    /** get the controller factory */
    public ControllerFactory getControllerFactory();

    /** set the target of the controller to be edited */
    public void setEditorTarget(TestCaseInfo tci, TestNodeInfo ti);

    /**
     * Returns the test node this controller edits, or null when it is not bound to one.
     */
    public TestNodeInfo getTestNode();

    /** 2nd level set of the target of the controller to be edited */
    public void migrate(Object obj);

    /** set the type of editor from the Editors */
    public void setType(String type);

    /** write my state out to the xml document */
    public void writeXML(PrintWriter pw);

    /**
     * Get the name of the editor.
     * 
     * @return string representation of the object
     */
    public String getEditorName();

    /**
     * Get the name of the editor for display. Must be RIGHT-TO-LEFT safe.
     * 
     * @return string representation of the object
     */
    public String getDisplayName();

    /**
     * Get if renaming is allowed.
     * 
     * @return whether or not renaming is allowed
     */
    public boolean isRenamingAllowed();

    /**
     * Get the name of the element being edited.
     * 
     * @return the String identifying the name of the object in the tree
     */
    public String getElementName();

    /**
     * Do a rename.
     * 
     * @param newName the new name to set the object to
     */
    public void renameElement(String newName);

    /**
     * Make a panel to work with the objects data.
     * 
     * @return the CustomEditor to use
     */
    public CustomEditor makeEditor();

    /**
     * Show the editor; us usually used to show modal or dialog-based editors.
     * 
     * @return the CustomEditor to use
     */
    public CustomEditor showEditor();

    /**
     * Retuens true if the editor is an inline editor. false if its a series of
     * tabbed panels.
     * 
     * @return whether or not this editor is compact
     */
    public boolean isEditorCompact();

    /**
     * If the editor knows that some data has changed.
     * 
     * @return whether or not the editor has changed
     */
    public boolean hasChanged();

    /**
     * Return the error message indicating any problem. <code>null</code> if
     * legitimate.
     * 
     * @return String error message if editor is in invalid state; null
     * otherwise
     */
    public String isEditorValid();

    /**
     * Save the editor state. also checks to see if the ID has changed.
     */
    public void save();

    /**
     * Whether the editor is in an invalid state.
     * 
     * @return true if the editor is in an invalid state; false otherwise
     */
    public boolean isInInvalidState();

    /**
     * Returns true if this editor must confirm deletion of an object.
     * 
     * @return whether or not this editor must confirm deletion of an object
     */
    public boolean confirmDelete();

    /**
     * Notify the controller that the object it is associated with was deleted.
     * Nothing else needs to happen after that; the tree structure will be
     * notified.
     */
    public void objectDeleted();

    /**
     * Destroy the controller and any references to other objects. Across the
     * board, we might want to just release any resources held and keep other
     * resources in memory in case they are needed again. But objects that are
     * interconnected binder style will have to be notified and thus need a
     * destory() method. All controllers listening to any event that might
     * affect them should deregister all such listeners and clear the list of
     * them.
     */
    public void destroy();

    /**
     * Scan nodes below and add all found connections.
     * 
     * @param stepConnections the collection of connections to populate
     */
    public void gatherStepConnections(Collection<StepConnection> stepConnections);

    /**
     * Get properties this <code>Intersections</code> somehow references.
     *
     * @return A collection of property keys ( <code>String</code> ) whose values matter to the <code>Intersections</code>
     */
    public Collection getPropertiesReferenced();

    /**
     * Get properties this <code>Intersections</code> will alter.
     *
     * @return A collection of property keys ( <code>String</code> ) whose values might be set by the {@link Intersections}
     */
    public Collection getPropertiesSet();

    /**
     * Get the reason for an invalid editor state.
     * 
     * @return String
     */
    public String getLastErrorMessage();

    /**
     * Export any assets in a zip file if supported by the controller.
     */
    public void exportAssets();

}
