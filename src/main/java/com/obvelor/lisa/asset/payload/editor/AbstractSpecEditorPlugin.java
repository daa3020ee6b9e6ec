package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;

import javax.swing.JComponent;

/**
 * Basic implementation and set of utility methods.
 */
public class AbstractSpecEditorPlugin extends AbstractEditorPlugin implements
    SpecPayloadEditorPlugin
{
    /**
     * Build the base spec editor.
     * 
     * @param context
     *            AssetContext to use.
     */
    public AbstractSpecEditorPlugin(final AssetContext context)
    {
        super(context);
    }

    /**
     * Build the base spec editor.
     * 
     * @param assetContext
     *            The AssetContext.
     * @param readOnly
     *            True if this is read-only.
     */
    public AbstractSpecEditorPlugin(final AssetContext assetContext,
        final boolean readOnly)
    {
        super(assetContext, readOnly);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent getComponent()
    {
        // Spec editors build their UI through getOuterControl and addToGrid, so there is no plain
        // component; getComponent(boolean) returns null here.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getOuterControl(final boolean darkBackground)
    {
        // The default has no outer control; subclasses override this to provide one.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProSupported()
    {
        return false;
    }

    /**
     * No-op implementation.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setPro(final boolean pro)
    {
    }

    /**
     * No-op implementation.
     * 
     * {@inheritDoc}
     */
    @Override
    public void addToGrid(final MutableGridManager gridMgr)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChanged()
    {
        // The default never reports a change, so updatePayload is a no-op.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePayload()
    {
    }
}
