package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Handles the non-compact details.
 */
public abstract class AbstractNoncompactEditorPlugin extends
    AbstractEditorPlugin
{
    private String title;
    /**
     * Stays true once a committed edit changed the payload, so hasChanged reports a change even if
     * a later dialog is cancelled.
     */
    private boolean changed;
    /**
     * Only true once the real editor component exists and has not been cleared by a cancel.
     */
    private boolean gotComponent;

    /**
     * Ctor.
     * 
     * @param assetContext
     *            The AssetContext.
     */
    protected AbstractNoncompactEditorPlugin(final AssetContext assetContext)
    {
        super(assetContext);
    }

    /**
     * Ctor.
     * 
     * @param assetContext
     *            The AssetContext.
     * @param readOnly
     *            True for readOnly.
     */
    protected AbstractNoncompactEditorPlugin(
        final AssetContext assetContext, final boolean readOnly)
    {
        super(assetContext, readOnly);
    }

    /**
     * Get the component.  This method is only called when <code>compact</code> is
     * <code>false</code> in {@link #getComponent(boolean)}.
     * 
     * @return The component to use in the {@link PayloadEditorDialog}.
     */
    protected abstract JComponent getComponent();

    /**
     * Clears the component.  Called when the dialog was cancelled.
     */
    protected abstract void clearComponent();

    /**
     * Check if the component has been changed since it was gotten.
     * This method is only called if the component has been
     * retrieved and {@link #clearComponent()} hasn't been called.
     * 
     * @return <code>true</code> if the payload has changed since it was gotten.
     * @see #getComponent()
     * @see #clearComponent()
     */
    protected abstract boolean doHasChanged();

    /**
     * Update the payload from the component.  This method is only called if the
     * component has been retrieved and {@link #clearComponent()} hasn't been
     * called.
     * 
     * @see #getComponent()
     * @see #clearComponent()
     */
    protected abstract void doUpdatePayload();

    /**
     * Check if component is valid.  This method is only called if the
     * component has been retrieved and {@link #clearComponent()} hasn't been
     * called.
     * 
     * @return An error message, or <code>null</code> if the component
     *         is ok.
     * @see #getComponent()
     * @see #clearComponent()
     */
    protected abstract String doIsEditorValid();

    /**
     * Is the underling component emtpy.  Not called unless this is read only.
     * 
     * This impl just returns <code>false</code>.
     * 
     * @return <code>true</code> if it is empty.
     */
    protected boolean isEmpty()
    {
        // Subclasses override this so a read-only empty payload shows a disabled label instead of
        // a launch button.
        return false;
    }

    /**
     * Called after the editor dialog was cancelled and the component
     * has been cleared.  This impl does nothing.
     */
    protected void fireChange()
    {
    }

    /**
     * The title to use for the editor dialog.
     * 
     * @return The title or NULL for the default.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the title.
     * 
     * @param title
     *            The title of the dialog window to use or NULL for the
     *            default.
     */
    public void setTitle(final String title)
    {
        this.title = title;
    }

    /**
     * Check if the actual underlying component has been created.
     * 
     * @return <code>true</code> if the component has been gotten.
     */
    protected boolean isGotComponent()
    {
        return gotComponent;
    }

    /**
     * Set whether the component has been gotten.
     *
     * @param gotComponent
     *            The new state.
     */
    protected void setGotComponent(final boolean gotComponent)
    {
        // Subclasses override this to wire listeners when the flag turns true.
        this.gotComponent = gotComponent;
    }

    /**
     * Check if the value has changed.
     * 
     * {@inheritDoc}
     */
    @Override
    public final boolean hasChanged()
    {
        // No reason to do anything on non-compact view if this was not
        // even gotten because it clearly could not have been edited
        // then.
        return isGotComponent() && (changed || doHasChanged());
    }

    /**
     * Save the payload if it has changed.
     * 
     * {@inheritDoc}
     */
    @Override
    public final void updatePayload()
    {
        // Without a gotten component the user cannot have edited anything, so there is nothing to
        // save.
        if (isGotComponent())
            doUpdatePayload();

    }

    /**
     * @see com.obvelor.lisa.asset.payload.editor.AbstractEditorPlugin#isEditorValid()
     */
    @Override
    public final String isEditorValid()
    {
        // An editor that was never opened is valid.
        return !isGotComponent() ? null : doIsEditorValid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent(final boolean compact)
    {
        // Non-compact callers, such as the dialog, embed the real component directly.
        if (!compact)
        {
            // Get the contained component and mark it as gotten.
            final JComponent component = getComponent();
            setGotComponent(true);
            return component;
        }

        // This is "compact" so just put a button which will launch
        // a dialog conaining the actual component.
        if (isReadOnly() && isEmpty())
        {
            // No reason for the button in this case, just display some text.
            final JLabel label =
                new JLabel(
                    ModuleAsset.resources.get(
                        "autogen.asset.payload.editor.AbstractEditorPlugin.str.0",
                        new String[0]));
            // The label is disabled so it reads as a placeholder rather than a value.
            label.setEnabled(false);
            return label;
        }
        final JButton button =
            new JButton(isReadOnly() ? ModuleAsset.resources
                .get("payload.viewer.launch.button.label", new String[0])
                : ModuleAsset.resources
                    .get("payload.editor.launch.button.label", new String[0]));
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // An explicit title wins; otherwise the default title depends on read-only mode.
                final String title =
                    AbstractNoncompactEditorPlugin.this.title != null ? AbstractNoncompactEditorPlugin.this.title
                        : isReadOnly() ? ModuleAsset.resources
                            .get("payload.editor.view.title", new String[0])
                            : ModuleAsset.resources
                                .get("payload.editor.edit.title", new String[0]);

                // The dialog calls getComponent(false) on this plugin, which sets gotComponent.
                final boolean committed =
                    PayloadEditorDialog.showDialog(
                        SwingMisc.getOwnerWindow(button), title,
                        AbstractNoncompactEditorPlugin.this, isReadOnly());
                // Read-only viewing never changes the payload, so the dialog result is ignored.
                if (!isReadOnly())
                {
                    if (committed)
                    {
                        // hasChanged is final here, so it checks gotComponent and then the changed
                        // flag or doHasChanged.
                        final boolean tempChanged = hasChanged();
                        if (tempChanged)
                        {
                            updatePayload();
                            // Now we set the changed so that if they bring up the
                            // editor again and cancel and this payload was
                            // changed then we will report a change.
                            changed = true;
                        }
                    }
                    else
                    {
                        // Since it was cancelled, then get rid of the component.
                        clearComponent();
                        // Need to now notify everone that the value is not the
                        // old one.
                        setGotComponent(false);
                        // Runs after the clear, so listeners see the reverted value.
                        fireChange();
                    }
                }
            }
        });

        // The panel passes its enablement on to the button.
        final JPanel p = new BaselinePanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.add(button);
        // Enabling or disabling the wrapper panel is passed on to the button; the new value is
        // assumed to be a non-null Boolean.
        p.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(final PropertyChangeEvent evt)
            {
                if ("enabled".equals(evt.getPropertyName()))
                {
                    final Boolean enabled = (Boolean) evt.getNewValue();
                    button.setEnabled(enabled.booleanValue());
                }
            }
        });
        return p;
    }
}
