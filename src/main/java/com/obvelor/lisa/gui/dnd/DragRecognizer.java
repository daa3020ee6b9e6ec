package com.obvelor.lisa.gui.dnd;

import com.obvelor.lisa.core.ModuleCore;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Tracks mouse presses and drags on components. If a component is registered that implements {@link DragSource}, then
 * the fun may begin.
 * 
 */
public final class DragRecognizer extends MouseAdapter implements MouseMotionListener
{
    private MouseEvent first;

    /**
     * Registers a component as a drag surface
     */
    public void register( final Component c )
    {
        if ( c != null )
        {
            // Only DragSource components may register, because the cast in mouseDragged relies on
            // it.
            if ( !( c instanceof DragSource ) )
                throw new IllegalArgumentException(
                        ModuleCore.resources.get("autogen.gui.dnd.DragRecognizer.str.0",new String[0])  );

            c.addMouseListener( this );
            c.addMouseMotionListener( this );
        }
    }

    /**
     * UnRegisters the given component as a drag source
     */
    public void unregister( final Component c )
    {
        if ( c != null )
        {
            c.removeMouseListener( this );
            c.removeMouseMotionListener( this );
        }
    }

    @Override
    public void mousePressed( final MouseEvent e )
    {
        if ( SwingUtilities.isLeftMouseButton( e ) || SwingUtilities.isRightMouseButton( e ) )
        {
            first = e;
            // The press is consumed so other listeners do not also act on the start of a drag.
            first.consume();
        }
    }

    @Override
    public void mouseReleased( final MouseEvent e )
    {
        first = null;
    }

    @Override
    public void mouseMoved( final MouseEvent e )
    {
    }

    @Override
    public void mouseDragged( final MouseEvent e )
    {
        if ( first != null )
        {
            // A drag starts only after the mouse moves more than 4 pixels on either axis. For
            // example, a 5 pixel move starts it and a 4 pixel move does not.
            if ( StrictMath.abs( e.getX() - first.getX() ) > 4 || StrictMath.abs( e.getY() - first.getY() ) > 4 )
            {
                // process the gesture
                final DragSource source = ( DragSource ) e.getComponent();
                final Point offset = new Point();
                final Object object = source.getObjectToDrag( first.getPoint(), offset );

                if ( object != null )
                {
                    final Class<? extends DragPane> c = source.getDragPaneClass( object );
                    // A left-button drag is a move, and holding Alt makes it a copy. A
                    // right-button drag is always a copy.
                    boolean move = SwingUtilities.isLeftMouseButton( first );

                    if ( move )
                    {
                        if ( ( e.getModifiersEx() & InputEvent.ALT_DOWN_MASK ) == InputEvent.ALT_DOWN_MASK )
                        {
                            move = false;
                        }
                    }

                    try
                    {
                        // The drag pane class needs an accessible no-argument constructor; any
                        // failure quietly drops the gesture.
                        final DragPane pane = c.newInstance();
                        pane.startDrag( e.getComponent(), object, first.getPoint(), offset, move );
                    }
                    catch ( final Throwable t )
                    {
                        first = null;
                    }
                }

                // nuke first either way. we may be doing a drag and drop or we may be whiffed, either way
                // mousePressed method needs to be called to get us back in business
                first = null;

                // eat event
                e.consume();
            }
        }
    }
}
