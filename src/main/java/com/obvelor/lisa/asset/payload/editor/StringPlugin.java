package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;

/**
 * This class is a plugin for editing a string Payload.
 *
 */
public final class StringPlugin extends AbstractStringPlugin {

    /**
     * Compares the original Payload string with that in the editor
     *
     * @param payloadStr Persisted string in payload
     * @param editorStr  String edited in current editor
     * @return true if the strings (ignoring newline characters) are different
     */
    public static boolean areDifferent(String payloadStr, String editorStr) {
        // Treats null and empty as equal, so clearing an already empty payload is not a change.
        if (StrUtil.isEmpty(payloadStr) && StrUtil.isEmpty(editorStr)) {
            return false;
        }
        // Exactly one side empty is always a change, whatever the other side contains.
        if ((StrUtil.isEmpty(payloadStr) && !StrUtil.isEmpty(editorStr)) ||
            (!StrUtil.isEmpty(payloadStr) && StrUtil.isEmpty(editorStr))) {
            return true;
        }

        /* Ignore newline chars \r & \n for compare. */
        return !StrUtil.equalsIgnoreNewlines(payloadStr, editorStr);
    }

    /** the payload associated with the editor */
    private StringPayload payload;

    /**
     * Create the editor.
     *
     * @param payload the payload to associate with this plugin
     */
    public StringPlugin(AssetContext context, StringPayload payload) {
        // Zero columns is passed on to the superclass, which decides the field width.
        super(context, 0);
        this.payload = payload;
    }

    /**
     * Create the editor.
     *
     * @param payload the payload to associate with this plugin
     * @param len number of columns in text field
     */
    public StringPlugin(AssetContext context, StringPayload payload, int len) {
        super(context, len);
        this.payload = payload;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.AbstractStringPlugin#getPayloadValue()
     */
    protected String getPayloadValue() {
        return payload.getString();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.AbstractStringPlugin#setPayloadValue(java.lang.String)
     */
    protected void setPayloadValue(String s) {
        payload.setString(s);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.editor.AbstractStringPlugin#isPayloadEmpty()
     */
    protected boolean isPayloadEmpty() {
        // Delegates to the payload's own notion of empty rather than testing the string.
        return payload.isEmpty();
    }
}
