package com.obvelor.lisa.app.helpers;

/**
 * The services of the core that the other modules use.
 */
public interface LisaCoreHelper extends ModuleHelper {
}
