package com.obvelor.lisa.app.helpers;

/**
 * A service one module offers the others. Each kind of helper is an interface extending this one;
 * its implementation is found by {@link ModuleUtils#getModuleHelper(Class)}.
 */
public interface ModuleHelper {
}
