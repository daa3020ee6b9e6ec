package com.obvelor.lisa.gui.dnd;

import java.awt.Point;

/**
 * The drag and drop source interface.
 * 
 */
public interface DragSource
{
    /**
     * Returns the object to drag. The offset is passed in so you can continue to know where to paint from.
     */
    public Object getObjectToDrag( Point p, Point offset );

    /**
     * Returns the pane to use for dragging
     */
    public Class<? extends DragPane> getDragPaneClass( Object dragObject );

    /**
     * Deletes the dragged object after it was moved. This is only called when not doing an internal drag
     */
    public void deleteDraggedObject( Object dragObject );

    /**
     * Called when the drag and drop has ended
     * 
     * @param didSomethingDrop whether or not something dropped
     */
    public void dragEnded( boolean didSomethingDrop );
}
