/*
 * Edits a short payload through a JSpinner. The spinner model is seeded from the payload once, in
 * the constructor. registerFireChange forwards model changes to fireChange, hasChanged compares
 * the model with the payload, and updatePayload commits any typed text before writing the model's
 * number back.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.ShortPayload;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a plugin for editing a short payload.
 *
 */
public final class ShortPlugin
    extends AbstractEditorPluginState {

    /** the model associated with the editor */
    private SpinnerNumberModel model;

    /** the payload associated with the editor */
    private ShortPayload payload;

    /** the editor component */
    private JSpinner editor;

    /**
     * Create the editor.
     *
     * @param payload the payload to associate with this plugin
     */
    public ShortPlugin(AssetContext context, ShortPayload payload) {
        super(context);
        this.payload = payload;
        // The bounds are the full short range and the step is one, so the arrows move by 1 between
        // -32768 and 32767.
        model = new SpinnerNumberModel(
                payload.getNumber(),
                new Short(Short.MIN_VALUE),
                new Short(Short.MAX_VALUE),
                new Short((short)1));
        // Overriding createEditor installs a NumberEditor with pattern "0", so the field shows
        // plain digits without grouping, e.g. 1200 rather than 1,200.
        editor = new JSpinner(model) {
                        protected JComponent createEditor(SpinnerModel smodel) {
                            return new NumberEditor(this, "0");
                        }
                    };
        ((JSpinner.DefaultEditor)editor.getEditor()).getTextField().setColumns(5);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState#getComponent()
     */
    public JComponent getComponent() {
        return editor;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState#getValue()
     */
    public Object getValue() {
        return editor.getValue();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState#registerFireChange()
     */
    protected void registerFireChange() {
        // Every model change, whether from the arrows or from a committed text edit, is passed on
        // to fireChange.
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin#hasChanged()
     */
    public boolean hasChanged() {
        // Only the model is compared, so text typed into the field but not yet committed does not
        // count as a change.
        return IntegerPlugin.areDifferent(payload.getNumber(), model.getNumber());

    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin#updatePayload()
     */
    public void updatePayload() {
        if (editor != null) {
            try {
                // Moves typed text into the model; text that will not parse is ignored and the
                // model keeps its last valid value.
                editor.commitEdit();
            } catch (ParseException e) {
            }
        }
        Number i = model == null ? null : model.getNumber();
        // With no model or no number, zero is stored.
        if (i == null) {
            i = new Short((short)0);
        }
        payload.setValue(i.shortValue());
    }
}
