package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;

/**
 * Meta data for a java.lang.String parameter.  The display type chooses the editor: a one line
 * field, or the editor of the payload itself.
 */
public class SpecStringPayload extends SpecSimplePayload<String> {

    /** How the value is edited. */
    public enum DisplayType {
        /** a one line text field */
        FIELD,
        /** the payload's own editor */
        DEFAULT
    }

    private DisplayType displayType = DisplayType.DEFAULT;

    public SpecStringPayload(@NonNls String tag, String name, String description, String category, boolean requiresValue,
                             Class<? extends Payload<? extends String>> defaultPayloadClass, FieldValueSpec<? extends String> defaultFieldValue,
                             DisplayType displayType) {
        super(tag, "java.lang.String", name, description, category, requiresValue, defaultPayloadClass, defaultFieldValue);
        // A null display type becomes DEFAULT, so the field is never null.
        this.displayType = displayType != null ? displayType : DisplayType.DEFAULT;
    }

    /**
     * Copy constructor.
     */
    public SpecStringPayload(SpecStringPayload template) {
        super(template);
        // The display type is copied with the rest of the spec.
        this.displayType = template.displayType;
    }

    /**
     * In FIELD mode a plain string payload is edited in a one line field.
     */
    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        if (displayType == DisplayType.FIELD) {
            Payload<? extends String> payload = getOrPopulateValue(context, true);
            // Only an exact StringPayload gets the one line field. Subclasses and other payloads
            // use the inherited editor, even in FIELD mode.
            if (payload != null && payload.getClass() == StringPayload.class) {
                return new StringPlugin(context, (StringPayload) payload);
            }
        }
        return super.getEditorPlugin(context);
    }
}
