package com.obvelor.lisa.editor;

/**
 * This is a handler class for the list editor. Callbacks are called
 * at key points.
 */
public interface ListEditorHandler {
    /**
     * This method is called on a save, it should return null on 
     * success, or the error message on a failure
     * @return String
     */
    String isEditorValid();

    /**
     * Display this element in the editor area.
     * Your handler should cast Object to something specific.
     * @param o Object
     */
    void displayInEditor(Object o);

    /**
     * For lists, this should return just the name used for display.
     * @param o Object
     * @return String
     */
    String makeLE(Object o);

    /**
     * Return the new element, or null if none has been created.
     * @return Object
     */
    Object newOne();

    /**
     * Save this object (from the editor) to the internal object.
     * Your handler should cast Object to something specific.
     * @param o Object
     */
    void saveFromEditor(Object o);
}
