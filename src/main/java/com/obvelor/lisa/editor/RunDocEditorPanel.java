package com.obvelor.lisa.editor;

import com.obvelor.lisa.coordinator.RunInfo;

import javax.swing.JPanel;

/**
 * Superclass for pieces of the RunDocEditor
 */
public abstract class RunDocEditorPanel extends JPanel {
    /**
     * This is the owning editor. Only panels given it through setRunDocEditor have a non-null
     * value.
     */
    protected RunDocEditor rde;

    /**
     * Set reference to RunInfo object
     * @param ri the run info to edit
     */
    public abstract void setRunInfo(RunInfo ri);

    /**
     * Update the GUI with the info from the run info object
     */
    public abstract void display();

    /**
     * @return null if ok, otherwise an error
     */
    public abstract String validateEditor();

    /**
     * Save from the GUI to objects
     */
    public abstract void save();

    /** @return true if this editor contains a table */
    public boolean isTablePanel() {
        // The default is false. Subclasses that hold a table return true.
        return false;
    } // isTablePanel

    /** release resources */
    public void destroy() {
    } // destroy

    /**
     * Sets the reference to the runDocEditor that we belong to
     */
    public void setRunDocEditor(RunDocEditor rde) {
        this.rde = rde;
    }

    /**
     * @return the runDocEditor that we belong to
     */
    public RunDocEditor getRunDocEditor() {
        return rde;
    }
} // RunDocEditorPanel
