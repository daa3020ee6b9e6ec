package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import javax.swing.JComponent;

/**
 * Base class.  Saves requisite fields and provides axillary methods.
 */
public abstract class AbstractEditorPlugin implements PayloadEditorPlugin
{
    /**
     * Fixed at construction; only the two-argument constructor can make the editor read-only.
     */
    private final boolean readOnly;
    protected AssetContext assetContext;

    /**
     * Ctor.
     * 
     * @param assetContext
     *            The AssetContext.
     */
    protected AbstractEditorPlugin(final AssetContext assetContext)
    {
        // The one-argument form always builds an editable editor.
        this(assetContext, false);
    }

    /**
     * Ctor.
     * 
     * @param assetContext
     *            The AssetContext.
     * @param readOnly
     *            True if read-only.
     */
    protected AbstractEditorPlugin(final AssetContext assetContext,
        final boolean readOnly)
    {
        this.assetContext = assetContext;
        this.readOnly = readOnly;
    }

    /**
     * Check if the editor is read-only.
     * 
     * @return <code>true</code> if read-only.
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void assetContextChanged(final AssetContext newContext)
    {
        // Replaces the context in place; subclasses that read assetContext later see the new one.
        assetContext = newContext;
    }

    /**
     * Get the component.  The implementation of {@link #getComponent(boolean)}
     * in this class returns it regardless of <code>compact</code>.
     * 
     * @return The {@link JComponent} used by the editor.
     */
    protected abstract JComponent getComponent();

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent(final boolean compact)
    {
        // We can give back the basic component; no
        // need to contain it.
        return getComponent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String isEditorValid()
    {
        // A null result means valid; subclasses return an error message to block the editor.
        return null;
    }
}
