package com.obvelor.lisa.vse;

import java.util.List;

/**
 * Intended to Identify if an object uses local ports for recordings, proxies, etc.
 * Also implement ListenPortSuggest to suggest a used port.
 */
public interface LocalPortUsage {

    /**
     * Returns the local ports in use; the list is empty when there are none.
     */
    List<Integer> getLocalPortsUsed();
}
