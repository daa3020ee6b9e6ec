package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.spec.FieldValueSpec;

import javax.swing.JRadioButton;

/**
 * <p>
 * A radio button on spec tree node in payload editor
 * </p>
 *
 * @param <C> Type of {@link FieldValueSpec} associated with the radio button
 */
@SuppressWarnings("serial")
class SpecRadioButton<C extends FieldValueSpec<?>>
extends JRadioButton {

    C value;
    public SpecRadioButton(final C value) {
        // The spec's name becomes the label; unlike SpecCheckBox, no tooltip is set.
        super(value.getName());
        this.value = value;
    }
    
    /**
     * @return spec field value
     */
    public C getValue() {
        return value;
    }
}
