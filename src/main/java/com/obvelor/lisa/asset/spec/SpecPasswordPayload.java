/*
 * Password spec built on SpecEncryptedPayload. It fixes the value type to java.lang.String and the
 * payload class to PasswordStringPayload. Storage and encryption are left to the superclass.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.payload.generic.PasswordStringPayload;
import com.obvelor.lisa.test.LisaException;

public class SpecPasswordPayload extends SpecEncryptedPayload {
    public SpecPasswordPayload() {
    }

    public SpecPasswordPayload(@NonNls String tag, String name, String description, String category) {
        super(tag, "java.lang.String", name, description, category, PasswordStringPayload.class);
    }

    public SpecPasswordPayload(SpecPasswordPayload template) {
        super(template);
    }


    /**
     * Only passes the call to the superclass, adding no behavior.
     */
    public void setValueInstance(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws LisaException {
        super.setValueInstance(context, value, callback);
    }
}
