package com.obvelor.lisa.swing.server.utils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

/**
 * A dialog that automatically enforces its minimum size when resized. 
 */
public class AutoSizeJDialog extends JDialog {
    
    /**
     * Null means no override, so getMinimumSize defers to the superclass.
     */
    private Dimension minimumSize;
    
    /**
     * Constructs a new dialog that is initially invisible.
     *
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog() throws HeadlessException {
        super();
        addComponentListener();
    }

    /**
     * Creates a modeless dialog with the specified <code>Dialog</code> as its
     * owner and an empty title.
     *
     * @param owner the <code>Dialog</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Dialog owner) throws HeadlessException {
        super(owner);
        addComponentListener();
    }

    /**
     * Creates a dialog with the specified owner <code>Dialog</code> and
     * modality.
     * 
     * @param owner the <code>Dialog</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @param modal True for a modal dialog, false for one that allows 
     *        other windows to be active at the same time.
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Dialog owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        addComponentListener();
    }

    /**
     * Creates a modeless dialog with the specified <code>Dialog</code> as its
     * owner and the specified title.
     *
     * @param owner the <code>Dialog</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @param title  the <code>String</code> to display in the dialog's
     *               title bar
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Dialog owner, String title) throws HeadlessException {
        super(owner, title);
        addComponentListener();
    }

    /**
     * Creates a dialog with the specified owner, title and modality.
     * 
     * @param owner the <code>Dialog</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @param title the <code>String</code> to display in the dialog's title bar
     * @param modal true for a modal dialog, false for one that allows
     *        others windows to be active at the same time
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        addComponentListener();
    }

    /**
     * Creates a dialog with the specified owner, title, modality and
     * <code>GraphicsConfiguration</code>.
     *
     * @param owner the owner of the dialog
     * @param title the title of the dialog
     * @param modal true for a modal dialog, false for one that allows
     *        other windows to be active at the same time.
     * @param gc the <code>GraphicsConfiguration</code> of the target screen
     * @throws  HeadlessException if <code>GraphicsEnvironment.isHeadless</code>
     *                            returns true.
     */
    public AutoSizeJDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
        super(owner, title, modal, gc);
        addComponentListener();
    }

    /**
     * Creates a non-modal dialog without a title and with the specified
     * <code>Frame</code> as its owner.
     *
     * @param owner the <code>Frame</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Frame owner) throws HeadlessException {
        super(owner);
        addComponentListener();
    }

    /**
     * Creates a dialog with the specified owner <code>Frame</code> and
     * modality.
     * 
     * @param owner the <code>Frame</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @param modal true for a modal dialog, false for one that allows
     *        the rest of the application to remain active
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        addComponentListener();
    }

    /**
     * Creates a non-modal dialog with the specified title and with 
     * the specified owner frame.
     *
     * @param owner the <code>Frame</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @param title the <code>String</code> to display in the dialog's
     *   title bar or <code>null</code> if the dialog has no title
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        addComponentListener();
    }

    /**
     * Creates a dialog with the specified title, owner <code>Frame</code>
     * and modality.
     * 
     * @param owner the <code>Frame</code> from which the dialog is displayed
     *   or <code>null</code> if this dialog has no owner
     * @param title the <code>String</code> to display in the dialog's title bar
     *   or <code>null</code> if the dialog has no title
     * @param modal true for a modal dialog, false for one that allows
     *   others windows to be active at the same time
     * @exception  HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public AutoSizeJDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        addComponentListener();
    }

    /**
     * Creates a dialog with the specified title, owner <code>Frame</code>,
     * modality and <code>GraphicsConfiguration</code>.
     *
     * @param owner the Frame from which the dialog is displayed
     * @param title the String to display in the dialog's title bar
     * @param modal true for a modal dialog, false for one that allows
     *       others windows to be active at the same time
     * @param gc the <code>GraphicsConfiguration</code> of the target screen
     */
    public AutoSizeJDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        addComponentListener();
    }
    
    /**
     * Sets the minimum size of this dialog to a constant
     * value.  Subsequent calls to <code>getMinimumSize</code> will always
     * return this value.
     *
     * @param minimumSize the new minimum size of this dialog
     */
    public void setMinimumSize(Dimension minimumSize) {
        this.minimumSize = minimumSize;
    }
    
    /**
     * For internal use only.
     * 
     * @return The minimum size or <code>super.getMinimumSize()</code> if the set 
     *   minimum size is <code>null</code>.
     * 
     */
    public Dimension getMinimumSize() {
        // The stored Dimension itself is returned, so a caller that changes it also changes the
        // enforced minimum.
        if (minimumSize != null) {
            return minimumSize;
        } else {
            return super.getMinimumSize();
        }
    }
    
    /**
     * Adds component listener that enforces the auto resize of the dialog. 
     */
    protected void addComponentListener() {
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // getSize returns a fresh Dimension, so changing its fields does not resize the
                // dialog until setSize is called.
                Dimension dimension = getSize();
                Dimension minimumSize = getMinimumSize();
                boolean needsResizing = false;
                // Each axis is clamped on its own; for example 300x100 with a 200x150 minimum
                // becomes 300x150.
                if (dimension.width < minimumSize.width) {
                    dimension.width = minimumSize.width;
                    needsResizing = true;
                }
                if (dimension.height < minimumSize.height) {
                    dimension.height = minimumSize.height;
                    needsResizing = true;
                }
                // setSize is called only when a clamp happened; the resize it causes then meets
                // the minimum and does not trigger another setSize.
                if (needsResizing) {
                    setSize(dimension);
                }
            }
        });
    }
}
