package com.obvelor.lisa.asset.payload.editor;

import javax.swing.JComponent;

/**
 * This interface defines all functions for displaying a payload.
 */
public interface PayloadViewerPlugin {

    /**
     * get the Component for this plugin.  This method should be fast and is called by the API multiple
     * times.  This
     * component allows editing only if <code>editable</code> is <code>true</code>.
     *
     * @param editable if <code>true</code>, the component allows editing
     * @return the editable component corresponding to the payload format
     */
    public JComponent getComponent(boolean editable);

}
