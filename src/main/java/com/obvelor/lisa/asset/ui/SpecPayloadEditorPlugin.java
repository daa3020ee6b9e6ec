package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

import javax.swing.JComponent;

/**
 * <p>Enhanced interface for payload editor plugins that can integrate their components
 * into the grid of another display, allowing a parent editor to embed child editors
 * along with its own editing controls.</p>
 */
public interface SpecPayloadEditorPlugin extends PayloadEditorPlugin {

    /**
     * @param darkBackground whether the component will be shown on a dark background
     * @return an additional component to draw on the same line as where this component is shown,
     *         or null if there is no additional outer control
     */
    JComponent getOuterControl(boolean darkBackground);

    /**
     * @return whether the editor supports pro mode
     */
    boolean isProSupported();

    /**
     * Updates whether the underlying editor is pro
     * @param pro true if the underlying editor is pro
     */
    void setPro(boolean pro);

    /**
     * Adds this editor's components to the grid of the given manager.
     *
     * @param manager the manager of the grid to add to
     */
    void addToGrid(MutableGridManager manager);
}
