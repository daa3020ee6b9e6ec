package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;

/**
 * This class is a plugin for editing a string Payload.  We remember the last values entered to allow the user to
 * select them again.  These values are saved in the LISA preferences.
 */
public final class PrefillComboPlugin extends AbstractLisaPrefPrefillComboPlugin {

    /** the payload associated with this editor */
    private StringPayload payload;

    /**
     * Create the editor.
     *
     * @param context   the context for this plugin
     * @param payload   the payload to associate with this plugin
     * @param prefPath  the preferences path to read/write to
     */
    public PrefillComboPlugin(AssetContext context, StringPayload payload, String prefPath) {
        // The preference path is handled by the superclass; this class only maps the combo value
        // to and from the string payload.
        super(context, prefPath);
        this.payload = payload;
    }

    /**
     * Create the editor.
     *
     * @param context   the context for this plugin
     * @param payload   the payload to associate with this plugin
     * @param prefPath  the preferences path to read/write to
     * @param len       number of columns to use for text field in combo box. Size gets computed
     *                  based on this. 
     */
    public PrefillComboPlugin(final AssetContext context, StringPayload payload, String prefPath, final int len) {
        // The superclass sizes the combo's text field from len columns.
        super(context, prefPath, len);
        this.payload = payload;
    }

    /** {@inheritDoc} */
    protected String getPayloadValue() {
        // Reads straight from the payload on every call, so the editor sees changes made to the
        // payload elsewhere.
        return payload.getString();
    }

    /** {@inheritDoc} */
    protected void setPayloadValue(final String val) {
        payload.setString(val);
    }

}
