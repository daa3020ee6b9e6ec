/*
 * Edits a BytePayload with a spinner bounded to the signed byte range of -128 to 127 in steps of
 * 1, starting at the payload's number; the value is written back only by updatePayload.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.BytePayload;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class BytePlugin extends AbstractEditorPluginState {

    private SpinnerNumberModel model;

    private BytePayload payload;

    private JSpinner editor;

    public BytePlugin(
            AssetContext context,
            BytePayload payload) {
        super(context);
        this.payload = payload;
        model = new SpinnerNumberModel(
                payload.getNumber(),
                new Byte((byte) -128),
                new Byte((byte) 127),
                new Byte((byte) 1));
        editor = new JSpinner(model);
        ((JSpinner.DefaultEditor) editor.getEditor()).getTextField().setColumns(3);
    }

 
    public JComponent getComponent() {
        return editor;
    }


    protected void registerFireChange() {
        // Every accepted spinner change, typed or stepped, fires a change.
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                fireChange();
            }
        });
    }

    public Object getValue() {
        return model.getNumber();
    }

    public boolean hasChanged() {
        // The payload's stored number is compared with the spinner's current number through
        // IntegerPlugin's helper.
        return IntegerPlugin.areDifferent(payload.getNumber(), model.getNumber());
    }

    public void updatePayload() {
        // Falls back to 0 when the model or its number is missing. byteValue then narrows to the
        // payload's type, which keeps the value exact because the spinner's bounds match the byte
        // range.
        Number text = (model == null) ? null : model.getNumber();
        if (text == null) {
            text = new Byte((byte) 0);
        }
        payload.setValue(text.byteValue());
    }

}
