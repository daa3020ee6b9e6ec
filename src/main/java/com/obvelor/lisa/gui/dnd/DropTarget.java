package com.obvelor.lisa.gui.dnd;

import java.awt.Point;

/**
 * The drop target interface.
 * 
 */
public interface DropTarget
{
    /**
     * Called to determine whether or not we can perform this drop
     * 
     * @param point
     *            the point where we are dragging over on this component
     * @param isMove
     *            is this a move operation
     */
    public boolean canDrop( Object itemBeingDragged, Point point, boolean isMove );

    /**
     * Drop the item on this drop target at point p. You've been told previously if a move is happening and if this is
     * an internal drag.
     */
    public void drop( Object object, Point point, boolean isMove, boolean isInternalDrag );

    /**
     * Called on the last scope of this drag and drop when the drag pointer has left the drop target area
     */
    public void dropScopeLost();
}
