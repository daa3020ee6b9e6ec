/*
 * Adds a current value and change listeners to the editor plugin contract; the payload editor
 * dialog rechecks isEditorValid whenever a listener fires.
 */
package com.obvelor.lisa.asset.payload.editor;

import java.util.EventListener;

public interface PayloadEditorPluginState extends PayloadEditorPlugin {
    public interface Listener extends EventListener {
        public void valueChanged(Object source, Object newValue);
    }

    public Object getValue();

    public void addListener(Listener l);

    public void removeListener(Listener l);
}
