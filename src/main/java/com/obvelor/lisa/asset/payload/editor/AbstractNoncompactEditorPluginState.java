package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import javax.swing.event.EventListenerList;

/**
 * Adds listener support to the non-compact plugin; change wiring is tied to the gotComponent flag
 * instead of a one-time flag.
 */
public abstract class AbstractNoncompactEditorPluginState extends
    AbstractNoncompactEditorPlugin implements PayloadEditorPluginState
{
    private EventListenerList listenerList;

    /**
     * Create the plugin
     * 
     * @param assetContext
     *            Asset context associated with this payload.
     */
    protected AbstractNoncompactEditorPluginState(final AssetContext assetContext)
    {
        super(assetContext);
    }

    /**
     * Create the plugin
     * 
     * @param assetContext
     *            Asset context associated with this payload.
     * @param readOnly
     *            True if this is read only.
     */
    protected AbstractNoncompactEditorPluginState(
        final AssetContext assetContext, final boolean readOnly)
    {
        super(assetContext, readOnly);
    }

    /**
     * Implementation should register listener for the component that fires
     * the event.  This method will only be invoked when the component exists and
     * someone has registered an event listener.
     */
    protected abstract void registerFireChange();

    /**
     * Get the source of the event.
     * 
     * @return The source of the event.
     */
    protected abstract Object getSource();

    /**
     * Implements registerFireChange stuff if it comes in
     * with <code>true</code> and there are listeners.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void setGotComponent(final boolean gotComponent)
    {
        // Acts only on a real transition, so repeated gets do not register duplicate listeners.
        if (gotComponent != isGotComponent())
        {
            super.setGotComponent(gotComponent);
            // A cleared component (false) registers nothing; a later reopen builds a new component
            // and registers on it.
            if (gotComponent)
            {
                // Locks on this, the same monitor as addListener, so registration cannot race with
                // the first listener being added.
                synchronized (this)
                {
                    if (hasListeners())
                    {
                        registerFireChange();
                    }
                }
            }
        }
    }

    /**
     * Send notifications that the component has been edited.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void fireChange()
    {
        fireChange(getSource(), getValue());
    }

    /**
     * Fire the event. 
     * 
     * @param source
     *            The source.
     * @param value
     *            The new value.
     */
    protected void fireChange(final Object source, final Object value)
    {
        PayloadEditorPluginState.Listener[] list = null;

        synchronized (this)
        {
            // Unlike the compact variant, this does not check gotComponent, so the notice after a
            // cancel reaches listeners even though the component is cleared.
            if (listenerList == null)
            {
                return;
            }
            // The copy is taken under the lock and listeners are called outside it, so callbacks
            // may change the listener list.
            list =
                listenerList
                    .getListeners(PayloadEditorPluginState.Listener.class);
        }

        for (final PayloadEditorPluginState.Listener listener : list)
        {
            listener.valueChanged(source, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addListener(
        final PayloadEditorPluginState.Listener listener)
    {
        if (listenerList == null)
        {
            listenerList = new EventListenerList();
            // If the component already exists when the first listener is added, wiring happens
            // here; otherwise setGotComponent(true) does it later.
            if (isGotComponent())
            {
                registerFireChange();
            }
        }
        listenerList.add(PayloadEditorPluginState.Listener.class, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void removeListener(
        final PayloadEditorPluginState.Listener listener)
    {
        if (listenerList != null)
        {
            listenerList.remove(PayloadEditorPluginState.Listener.class,
                listener);
        }
    }

    /**
     * Check if any listeners have been registered.
     * 
     * @return <code>true</code> if any listeners.
     */
    protected synchronized boolean hasListeners()
    {
        return listenerList != null;
    }
}
