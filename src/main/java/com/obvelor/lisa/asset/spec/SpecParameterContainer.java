/*
 * Gives access to the spec parameters a component holds.
 */
package com.obvelor.lisa.asset.spec;

import java.util.List;

public interface SpecParameterContainer {
    List<? extends SpecParameter<?, ?>> getSpecParameters();
}
