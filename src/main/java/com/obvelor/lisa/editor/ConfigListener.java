package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.Configuration;

import java.util.EventListener;

/**
 * Notified when a Configuration changes.
 */
public interface ConfigListener extends EventListener {
    /**
     * just what the name says
     * @param c
     */
    public void configChanged(Configuration c);
}//ConfigListener
