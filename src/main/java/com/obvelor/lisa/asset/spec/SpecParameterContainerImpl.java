/*
 * Holds a list of spec parameters fixed at construction.
 */
package com.obvelor.lisa.asset.spec;

import java.util.Arrays;
import java.util.List;

public class SpecParameterContainerImpl implements SpecParameterContainer {
    private final List<SpecParameter<?, ?>> list;

    public SpecParameterContainerImpl(SpecParameter<?, ?>... list) {
        // Arrays.asList wraps the varargs array, so the list has a fixed size and writes go
        // through to that array.
        this.list = Arrays.<SpecParameter<?, ?>>asList(list);
    }

    public List<? extends SpecParameter<?, ?>> getSpecParameters() {
        return list;
    }
}
