package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;

import javax.swing.JCheckBox;

/**
 * <p> All checkboxes shown in spec payload editor can be associated with a FieldValueSpec
 * </p>
 *
 * @param <C> Type of {@link FieldValueSpec} associated with the checkbox
 */
@SuppressWarnings("serial")
class SpecCheckBox<C extends FieldValueSpec<?>>
extends JCheckBox {

    private final C value;
    
    public SpecCheckBox(final C value) {
        // The spec's name becomes the label and its description the tooltip.
        super(value.getName());
        AssetEditorUtils.setToolTip(this, value.getDescription());
        // Holds the spec so listeners can map a checkbox event back to its field value.
        this.value = value;
    }
    
    /**
     * @return spec field value
     */
    public C getValue() {
        return value;
    }
}
