package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class AbstractPrefillComboPlugin extends
    AbstractEditorPluginState
{
    private PrefillCombo editor;

    /**
     * Create the plugin
     * 
     * @param assetContext
     *            it's context
     */
    protected AbstractPrefillComboPlugin(final AssetContext assetContext)
    {
        super(assetContext);
    }

    /**
     * This method should create and initialize the prefill combo editor.
     * 
     * @return The {@link PrefillCombo}.
     */
    protected abstract PrefillCombo createPrefillCombo();

    /**
     * Get the payload value.
     * @return payload value as text
     */
    protected abstract String getPayloadValue();

    /**
     * Set the payload value.
     * @param value
     *                new value
     */
    protected abstract void setPayloadValue(final String value);

    /**
     * These flags are guarded by the plugin's monitor; history is saved only once an update
     * happened and focus has left.
     */
    boolean hasFocus;
    boolean hasUpdated;

    /**
     * Get the prefill combo, creating if required.
     * 
     * @return The editor.
     */
    protected synchronized PrefillCombo getEditor()
    {
        // Lazy creation under the lock ensures only one combo is ever created and wired.
        if (editor == null)
        {
            editor = createPrefillCombo();
            // Read-only applies only through editability; the combo stays enabled unless the panel
            // is disabled.
            editor.setEditable(!isReadOnly());
            // Pass the enablement of the component on to the combo.
            editor.getComponent().addPropertyChangeListener(
                    new PropertyChangeListener()
            {
                @Override
                public void propertyChange(final PropertyChangeEvent evt)
                {
                    if ("enabled".equals(evt.getPropertyName()))
                    {
                        final Boolean enabled = (Boolean) evt.getNewValue();
                        editor.setEnabled(enabled.booleanValue());
                    }
                }
            });
            // The initial text is set before any listener is registered, so it fires no change
            // event.
            editor.setText(getPayloadValue());
        }
        return editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return getText();
    }

    /**
     * Get the text of the editor.
     * 
     * @return The text of the editor.
     */
    public String getText()
    {
        return getEditor().getText();
    }

    /**
     * Set the text of the editor.
     * 
     * @param text
     *            The text of the editor.
     */
    public void setValue(final String text)
    {
        getEditor().setText(text);
    }

    /**
     * Register the listener for the editor.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void registerFireChange()
    {
        // Called at most once through gotComponent, so each listener below is added only once.
        final PrefillCombo editor = getEditor();

        // We consider a combo item change to be the same as
        // typing, even though they may be equal.
        final ItemListener comboItemListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent e)
            {
                fireChange();
            }
        };
        // A selection from the history list fires a change even if it equals the typed text.
        editor.addItemListener(comboItemListener);

        final DocumentListener docListener = new DocumentListener()
        {
            @Override
            public void insertUpdate(final DocumentEvent e)
            {
                fireChange();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removeUpdate(final DocumentEvent e)
            {
                fireChange();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void changedUpdate(final DocumentEvent e)
            {
                fireChange();
            }
        };
        editor.addDocumentListener(docListener);

        editor.addFocusListener(new FocusListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void focusGained(final FocusEvent e)
            {
                synchronized (AbstractPrefillComboPlugin.this)
                {
                    hasFocus = true;
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void focusLost(final FocusEvent e)
            {
                synchronized (AbstractPrefillComboPlugin.this)
                {
                    hasFocus = false;
                    // Saving to history is deferred until focus leaves, so partial typing is not
                    // recorded.
                    checkSave();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent()
    {
        return (JComponent) getEditor().getComponent();
    }

    /**
     * @return <code>true</code> if empty.
     */
    protected boolean isEmpty()
    {
        return StrUtil.isEmpty(getPayloadValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChanged()
    {
        // Compares the stored payload with the live text; getText creates the combo if needed.
        return StringPlugin.areDifferent(getPayloadValue(), getText());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updatePayload()
    {
        String text = getText();
        // Empty text is stored as null, and anything else is trimmed, so "  a " is stored as "a".
        if (StrUtil.isEmpty(text))
            text = null;
        else
            text = text.trim();

        setPayloadValue(text);

        // Mark the entry as updated; it is saved to the history
        // once the editor does not have the focus.
        synchronized (this)
        {
            hasUpdated = true;
            // Saves to history now if the combo has no focus; otherwise the save happens at
            // focusLost.
            checkSave();
        }
    }

    /**
     * Runs only when the combo exists, lacks focus and has an unsaved update, then clears the
     * update flag.
     */
    private synchronized void checkSave()
    {
        if (editor != null && !hasFocus && hasUpdated)
        {
            editor.saveCurrentEntry();
            hasUpdated = false;
        }
    }
}
