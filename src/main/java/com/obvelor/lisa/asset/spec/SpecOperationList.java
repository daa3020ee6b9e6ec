/*
 * Lists SpecOperation entries. A value matches a template spec when the value's class is that
 * spec's operation class or a subtype. Templates are registered under their own tag.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.operation.Operation;

public class SpecOperationList<M, O extends Operation<M>> extends SpecList<SpecOperationList<M, O>, SpecOperation<M, O>, O> {
    public SpecOperationList(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
    }

    public SpecOperationList(SpecOperationList<M, O> template) {
        super(template);
    }

    boolean specMatchesValue(SpecOperation<M, O> spec, O value) {
        return spec.getOperationClass().isAssignableFrom(value.getClass());
    }

    public void addTemplate(SpecOperation<M, O> template) {
        super.addTemplate(template.getTag(), template);
    }
}
