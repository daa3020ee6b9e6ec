package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * Basic implementation providing listener handling code for compact and
 * non-compact plugins.
 * 
 * This implementation registers the change handling via
 * {@link #registerFireChange()} when:
 * <ol>
 * <li>The {@link #gotComponent()} method is called while listeners exist.
 * <li>The first listener is added after the component is gotten.
 * </ol>
 * 
 * {@link #getComponent(boolean)} calls {@link #gotComponent()} after
 * retrieving the component.  Change events are only fired once the
 * component has been gotten.
 */
public abstract class AbstractEditorPluginState extends AbstractEditorPlugin
    implements PayloadEditorPluginState
{
    /**
     * Created lazily on the first addListener, so null means no listener was ever added; removing
     * every listener does not reset it to null.
     */
    private EventListenerList listenerList;
    /**
     * Set at most once and never cleared, so registerFireChange runs at most once through
     * gotComponent.
     */
    private boolean gotComponent;

    /**
     * Ctor.
     * 
     * @param assetContext
     *            The context to use.
     */
    protected AbstractEditorPluginState(final AssetContext assetContext)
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
    protected AbstractEditorPluginState(final AssetContext assetContext,
        final boolean readOnly)
    {
        super(assetContext, readOnly);
    }

    /**
     * Register the listener for the component now that it has been created.
     * The {@link Listener#valueChanged(Object, Object)}
     * method should be called when either the user changes or modifies the value.
     * I.e. This method should register a private listener with the component,
     * and when it is activated via user interaction it should fire the listeners
     * via {@link #fireChange()}.
     */
    protected void registerFireChange()
    {
        // Default impl is no-op.
    }

    /**
     * Get the source of the {@link PayloadEditorPluginState.Listener#valueChanged(Object, Object)}
     * event.
     * 
     * @return The source of the event, this by default.
     */
    protected Object getSource()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent(final boolean compact)
    {
        final JComponent component = super.getComponent(compact);
        // Marks the component as gotten after the subclass built it, so registerFireChange can
        // find the component it wires up.
        gotComponent();
        return component;
    }

    /**
     * This method is to be called once the component has
     * been created.  Any listeners will then be correctly notified via
     * {@link PayloadEditorPluginState.Listener#valueChanged(Object, Object)}
     * when the payload value changes.
     */
    protected void gotComponent()
    {
        synchronized (this)
        {
            // Guards against repeated getComponent calls registering the change listener more than
            // once.
            if (!gotComponent)
            {
                // With no listeners yet, registration is deferred to addListener.
                if (listenerList != null)
                {
                    registerFireChange();
                }
                gotComponent = true;
            }
        }
    }

    /**
     * Fire the event using {@link #getSource()} for the source, and
     * {@link #getValue()} for the new value.
     */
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
            // Events raised while the component is being built, such as the initial setText, are
            // dropped.
            if (!gotComponent)
            {
                return;
            }
        }

        synchronized (this)
        {
            if (listenerList == null)
            {
                return;
            }
            // The listeners are copied under the lock and called outside it, so a listener can add
            // or remove listeners without deadlocking.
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
            // Registers only when the first listener arrives after the component exists;
            // gotComponent covers the opposite order.
            if (gotComponent)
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
    protected boolean hasListeners()
    {
        // Stays true after every listener is removed, because listenerList is never reset.
        return listenerList != null;
    }
}
