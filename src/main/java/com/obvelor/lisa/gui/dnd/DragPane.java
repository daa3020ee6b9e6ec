/*
 * Draws drag feedback by installing itself as the root pane's glass pane and listening to the
 * source component's mouse events until the button is released. startDrag records the drag state
 * and installs the pane. Each mouseDragged converts the point, finds the DropTarget under it that
 * accepts the object, and repaints only the union of the old and new dirty rectangles.
 * mouseReleased drops onto the accepting target if there is one, tells the DragSource the drag
 * ended, and restores the original glass pane. Subclasses supply the drawing through render and
 * getVisibleFeedbackBounds.
 */
package com.obvelor.lisa.gui.dnd;

import com.obvelor.lisa.core.ModuleCore;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * The pane used during dragging. If you need to add your own stuff here, and it requires substantial UI, this could be
 * a good place to do things
 * 
 */
public class DragPane extends JComponent implements MouseListener, MouseMotionListener
{
    private static final Icon COPY = ModuleCore.resources.getIcon("autogen.gui.dnd.DragPane.str.0",new Object[0]);

    private static final Stroke WIDE_STROKE = new BasicStroke( 3.0f );

    /**
     * The source component must be both a JComponent and a DragSource, because startDrag casts it
     * to JComponent and mouseReleased casts it to DragSource.
     */
    private JComponent component;
    private Component originalGlassPane;
    private boolean originalGlassPaneVisibility;
    private Object object;
    private Point offset;
    private boolean move;

    private Point mouse;
    /**
     * aboutToRenderRect is the dirty region for the newest mouse point, and lastRenderedRect is
     * the region of the last paint. Repainting their union erases the old feedback and draws the
     * new.
     */
    private Rectangle aboutToRenderRect;
    private Rectangle lastRenderedRect;

    private DropTarget currentDropTarget;

    public void startDrag( final Component c, final Object object, final Point point, final Point offset, final boolean move )
    {
        this.component = ( JComponent ) c;
        this.originalGlassPane = component.getRootPane().getGlassPane();
        this.originalGlassPaneVisibility = originalGlassPane.isVisible();
        this.object = object;
        this.offset = offset;
        this.move = move;
        this.currentDropTarget = null;

        // If a subclass returns false, a copy is turned into a move; for example, an Alt-drag with
        // move false becomes a move. A drag that is already a move is unchanged.
        if ( !prepareForDragging( object ) && !move )
        {
            this.move = true;
        }

        c.addMouseListener( this );
        c.addMouseMotionListener( this );

        // Now we replace the glass pane with this
        component.getRootPane().setGlassPane( this );
        setVisible( false );
        // mouse is set while the pane is hidden, so paint, which reads mouse, has a point once the
        // pane becomes visible.
        setMousePoint( point );
        setVisible( true );
    }

    /**
     * Hook for subclasses to prepare for dragging the given object. Returning false turns a copy into a move.
     */
    protected boolean prepareForDragging( final Object orginalObject )
    {
        return true;
    }

    @Override
    public void paint( final Graphics g )
    {
        // component is null outside a drag, because mouseReleased clears it, so nothing is painted
        // then.
        if ( component != null )
        {
            final Graphics2D g2 = (Graphics2D) g;
            lastRenderedRect = calculateDirtyRegion();
            render( g2, mouse.x + offset.x, mouse.y + offset.y );

            if ( !move )
            {
                COPY.paintIcon( this, g2, mouse.x, mouse.y - COPY.getIconHeight() - 4 );
            }

            if ( currentDropTarget == null )
            {
                // With no accepting target, draws an 18-pixel red no-drop circle centred on the
                // cursor (9 is half of 18), with a diagonal bar across it.
                final int x = mouse.x - 9;
                final int y = mouse.y - 9;
                g2.setColor( Color.red.darker() );
                g2.setStroke( WIDE_STROKE );
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.drawOval( x, y, 18, 18 );
                g2.drawLine( x + 3, y + 16, x + 16, y + 3 );
            }
        }
    }

    private Rectangle calculateDirtyRegion()
    {
        // Starts from the 18x18 square around the cursor, adds the copy icon area when copying and
        // the subclass feedback bounds, then grows the result by 2 pixels on each side to cover
        // the 3-pixel stroke. For example, mouse (100,50) with no extras gives (91,41,18,18),
        // which grows to (89,39,22,22).
        Rectangle rect = new Rectangle( mouse.x - 9, mouse.y - 9, 18, 18 );
        final Rectangle r2 = getVisibleFeedbackBounds( mouse.x + offset.x, mouse.y + offset.y );

        if ( !move )
        {
            final Rectangle r3 = new Rectangle( mouse.x, mouse.y - COPY.getIconWidth() - 4, COPY.getIconWidth(), COPY.getIconHeight() );
            rect = rect.union( r3 );
        }

        if ( r2 != null )
        {
            rect = rect.union( r2 );
        }

        rect.grow( 2, 2 );
        return rect;
    }

    /**
     * Returning null means the subclass feedback adds nothing to the dirty region.
     */
    protected Rectangle getVisibleFeedbackBounds( final int x, final int y )
    {
        return null;
    }

    protected void render( final Graphics2D g2, final int x, final int y )
    {
        // For subclasses who want it
    }

    @Override
    public void mousePressed( final MouseEvent e )
    {
    }

    @Override
    public void mouseReleased( final MouseEvent e )
    {
        // Tests again at the release point, so the drop goes to the target under the cursor at
        // that moment.
        doDropTest();

        if ( currentDropTarget != null )
        {
            doDrop();
        }

        ( ( DragSource ) component ).dragEnded( currentDropTarget != null );
        component.removeMouseListener( this );
        component.removeMouseMotionListener( this );
        // The root pane's glass pane is still this pane here, so its visibility is set to the
        // saved value before the original glass pane is put back.
        component.getRootPane().getGlassPane().setVisible( originalGlassPaneVisibility );
        component.getRootPane().setGlassPane( originalGlassPane );
        currentDropTarget = null;
        component = null;
        object = null;
        offset = null;
        mouse = null;
    }

    @Override
    public void mouseClicked( final MouseEvent e )
    {
    }

    @Override
    public void mouseEntered( final MouseEvent e )
    {
    }

    @Override
    public void mouseExited( final MouseEvent e )
    {
    }

    @Override
    public void mouseMoved( final MouseEvent e )
    {
    }

    @Override
    public void mouseDragged( final MouseEvent e )
    {
        setMousePoint( e.getPoint() );
        doDropTest();

        // lastRenderedRect is null until the first paint, so a drag event before then skips the
        // repaint.
        if ( lastRenderedRect != null )
        {
            repaint( lastRenderedRect.union( aboutToRenderRect ) );
        }
    }

    private void setMousePoint( final Point p )
    {
        this.mouse = convert( p );
        aboutToRenderRect = calculateDirtyRegion();
    }

    protected Point convert( final Point p )
    {
        return SwingUtilities.convertPoint( component, p, this );
    }

    private void doDropTest()
    {
        DropTarget target = getCurrentDropTarget();

        if ( target != null )
        {
            // A target under the cursor that rejects the object counts as no target.
            if ( !target.canDrop( object, getDropPoint( target ), move ) )
            {
                target = null;
            }
        }

        // dropScopeLost is called on the previous target only when the target changes, including a
        // change to none. Staying over the same target calls nothing.
        if ( currentDropTarget != null && !currentDropTarget.equals( target ) )
        {
            currentDropTarget.dropScopeLost();
        }

        currentDropTarget = target;
    }

    private void doDrop()
    {
        DropTarget target = getCurrentDropTarget();
        // internalDrop is true when dropping back onto the source component. In that case a move
        // does not call deleteDraggedObject.
        boolean internalDrop = target.equals( component );
        target.drop( object, getDropPoint( target ), move, internalDrop );
        target.dropScopeLost();

        if ( move && !internalDrop )
        {
            ( ( DragSource ) component ).deleteDraggedObject( object );
        }
    }

    private DropTarget getCurrentDropTarget()
    {
        // The search starts at the layered pane, which does not contain the glass pane, so it
        // cannot find this pane.
        final JLayeredPane layers = component.getRootPane().getLayeredPane();
        final Point p = SwingUtilities.convertPoint( this, mouse, layers );
        return locateDropTarget( layers, p.x, p.y );
    }

    private DropTarget locateDropTarget( final Component c, final int x, final int y )
    {
        // Returns the first visible component containing the point that is a DropTarget. A parent
        // is checked before its children, and children are checked in getComponents order with the
        // coordinates moved to each child's origin.
        if ( c.isVisible() && c.contains( x, y ) )
        {
            if ( c instanceof DropTarget )
            {
                return ( ( DropTarget ) c );
            }

            if ( c instanceof Container )
            {
                final Component[] all = ( ( Container ) c ).getComponents();

                for ( int i = 0; i < all.length; i++ )
                {
                    final DropTarget target = locateDropTarget( all[ i ], x - all[ i ].getX(), y - all[ i ].getY() );

                    if ( target != null )
                    {
                        return target;
                    }
                }
            }
        }

        return null;
    }

    private Point getDropPoint( final DropTarget target )
    {
        // Converts the point into the target's own coordinates. The cast holds for targets found
        // by locateDropTarget, since they are all Components.
        return SwingUtilities.convertPoint( this, mouse, ( Component ) target );
    }
}
