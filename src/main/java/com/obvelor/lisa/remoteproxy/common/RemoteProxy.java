package com.obvelor.lisa.remoteproxy.common;

/**
 * Marker interface extended by every generated remote proxy interface, so a value can be told to
 * stand for an object living in a remote container.
 */
public interface RemoteProxy {
}
