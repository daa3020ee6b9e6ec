package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.MaxPreferredWidthTextField;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base support for implementing single-entry property field editing, which in
 * this case edits a single string.
 */
public abstract class AbstractStringPlugin extends AbstractEditorPluginState
{
    private JTextField editor;
    /**
     * Zero or less selects MaxPreferredWidthTextField instead of a fixed column count.
     */
    private final int columns;

    /**
     * Build base property field editor.
     * 
     * @param assetContext
     *            Asset context
     */
    public AbstractStringPlugin(final AssetContext assetContext)
    {
        // Zero columns selects the width-capped text field.
        this(assetContext, 0);
    }

    /**
     * Build base property field editor.
     * 
     * @param assetContext
     *            Asset context
     * @param columns
     *            The number of columns in the payload editor.
     */
    public AbstractStringPlugin(final AssetContext assetContext,
        final int columns)
    {
        super(assetContext);
        this.columns = columns;
    }

    /**
     * Get the payload value.
     * @return payload value
     */
    protected abstract String getPayloadValue();

    /**
     * Set the payload value.
     * @param value payload value
     */
    protected abstract void setPayloadValue(final String value);

    /**
     * Check if the payload is empty for read-only purpose only.
     * @return <code>true</code> if empty
     */
    protected abstract boolean isPayloadEmpty();

    /**
     * Get the editor, creating if required.
     * 
     * @return The editor.
     */
    private JTextField getEditor()
    {
        if (editor == null)
        {
            // A positive column count fixes the width; otherwise MaxPreferredWidthTextField is
            // used.
            editor = columns > 0 ? new JTextField(columns) :
            	new MaxPreferredWidthTextField();
            // Always editable; the read-only flag is not applied to this field.
            editor.setEditable(true);
            // Set before any document listener exists, so the initial text fires no change.
            editor.setText(getPayloadValue());
            // We start at caret position of zero, otherwise when user
            // launches editor, you can never see the beginning...
            editor.setCaretPosition(0);
        }
        return editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return getEditor().getText();
    }

    /**
     * Set the value of the string editor.
     * 
     * @param text
     *            The new text for the string editor.
     */
    public void setValue(final String text)
    {
        getEditor().setText(text);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void registerFireChange()
    {
        final JTextField editor = getEditor();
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
        // Listens on the document, so programmatic setValue calls also fire changes.
        editor.getDocument().addDocumentListener(docListener);
    }

    /**
     * Check if the payload is empty.
     * 
     * @return <code>true</code> if empty.
     */
    protected boolean isEmpty()
    {
        // Reports the payload, not the field text, so the compact view can show the empty label.
        return isPayloadEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent()
    {
        return getEditor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChanged()
    {
        // getEditor builds the field if needed, so this can be called before getComponent.
        return StringPlugin.areDifferent(getPayloadValue(), getEditor()
            .getText());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePayload()
    {
        // The field is not created here; if it was never built, the payload value is kept.
        String text = editor == null ? getPayloadValue() : editor.getText();
        if (StrUtil.isEmpty(text))
        {
            // Empty text is stored as null; anything else is trimmed, so " x " becomes "x".
            text = null;
        }
        else
        {
            text = text.trim();
        }
        setPayloadValue(text);
    }
}
