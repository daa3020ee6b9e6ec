/*
 * Maps string keys to SpecOperation entries, with each key carried in a TemplateEntry. A value
 * matches a template when its class is assignable to the template's operation class. The map key
 * is pushed into the operation's name in two places: when a value is stored, and again each time
 * getSpecParameters lists the entries. This keeps names in line with keys that changed later.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.util.KeyValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpecOperationMap<M, O extends Operation<M>> extends SpecMap<SpecOperationMap<M, O>, SpecOperation<M, O>, O, SpecOperationMap.TemplateEntry<M, O>> {
    public SpecOperationMap(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
    }

    public SpecOperationMap(SpecOperationMap<M, O> template) {
        super(template);
    }

    public void addTemplate(SpecOperation<M, O> specOperation) {
        addTemplate(new TemplateEntry<M, O>(specOperation));
    }

    boolean specMatchesValue(SpecOperation<M, O> spec, O value) {
        return spec.getOperationClass().isAssignableFrom(value.getClass());
    }

    @Override
    public void setValue(TemplateEntry<M, O> key, SpecOperation<M, O> value) {
        // getOperation may create the operation here, so even a fresh instance gets the key as its
        // name.
        O op = value.getOperation();
        if (op != null) {
            op.setName(key.getMapKey());
        }
        super.setValue(key, value);
    }

    public List<SpecOperation<M, O>> getSpecParameters() {
        // An unset backing list gives an empty immutable list.
        if (mapList == null) {
            return Collections.emptyList();
        }

        List<SpecOperation<M, O>> list = new ArrayList<SpecOperation<M, O>>(mapList.size());
        for (KeyValuePair<TemplateEntry<M, O>, SpecOperation<M, O>> entry : mapList) {
            String key = entry.getKey().getMapKey();
            SpecOperation<M, O> specOp = entry.getValue();
            // Renaming on every listing picks up keys changed through TemplateEntry.setKey after
            // the value was stored.
            if (key != null && specOp.getOperation() != null) {
                specOp.getOperation().setName(key);
            }
            list.add(specOp);
        }
        // Callers get their own copy, so changing it does not touch mapList.
        return new ArrayList<SpecOperation<M, O>>(list);
    }

    public static class TemplateEntry<M, O extends Operation<M>> extends SpecMap.TemplateEntry<SpecOperation<M, O>, O, TemplateEntry<M, O>> {
        public TemplateEntry(SpecOperation<M, O> templateParameter) {
            super(templateParameter);
        }

        public TemplateEntry(String key, String templateKey, SpecOperation<M, O> templateParameter) {
            super(key, templateKey, templateParameter);
        }

        public void setKey(String key) {
            super.setKey(key);
        }
    }
}
