/*
 * A spec that also carries a typed value of its own.
 */
package com.obvelor.lisa.asset.spec;

public interface FieldValueSpec<T> extends Spec {

    T getValue();
}
