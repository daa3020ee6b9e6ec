package com.obvelor.util.license;

/**
 * Marker interface for license-enabled objects
 */
public interface LicEnabled {
}
